/*
 * User account access. It creates the administrator account at start when that account is missing,
 * tests whether a user ID exists, and performs cookie-based quick login. Quick login checks a
 * stored expiry value and the account state before it puts the user into the session and stamps
 * the last visit.
 */
package com.alvero.ejmb.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class UserDAO extends EntityDAO {
	private static UserDAO instance = null;
	
	protected UserDAO() {
		super();
	}
	public static UserDAO getInstance() {
		if (instance == null) instance = new UserDAO();
		return instance;
	}
	
	/**
	 * 管理员账户不存在时创建该账户（管理员组，状态正常，密码为空）
	 * @param adminUser 管理员用户名
	 * @param adminMail 管理员邮箱
	 * @throws SQLException
	 */
	public void initAdminUser(String adminUser, String adminMail) throws SQLException {
		Connection conn = null;
		try {
			conn = dbUtil.getConnection();
			// Returning here still closes the connection in the finally block.
			if (isExistedID(adminUser, conn)) return;
			
			ArrayList<Object> params = new ArrayList<Object>();
			// The order of these eight values must match the placeholders of User_Insert.
			params.add(adminUser);	//userID
			params.add(adminUser);	//nickname
			params.add("");			//pwd
			params.add(adminMail);	//email
			params.add(null);		//icq
			params.add(null);		//brief
			params.add("A");		//groupID
			params.add("N");		//state
			execUpdateSql(sqlAdapter.User_Insert, params, conn);
		} finally {
			dbUtil.closeConnection(conn);
		}
	}
	
	public boolean isExistedID(String userID, Connection conn) throws SQLException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(userID);
		return execSelectCountSql(sqlAdapter.User_IsExistedID, params, conn) > 0;
	}
	
	/**
	 * 根据cookie中的过期时间快速登录：与数据库中的loginExpire一致且用户未被停用时，
	 * 将用户信息放入session并更新最近访问时间
	 * @return 登录的用户信息；校验不通过时返回null
	 * @throws SQLException
	 */
	public UserInfo doQuickLogin(String userID, long expire, HttpServletRequest request) throws SQLException {
		Connection conn = null;
		try {
			conn = dbUtil.getConnection();
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(userID);
			ArrayList<HashMap> rows = execSelectSql(sqlAdapter.User_QuickLogin, params, conn);
			if (rows.size() == 0) return null;
			
			HashMap row = rows.get(0);
			String state = (String) row.get("STATE");
			// The cookie expiry is compared as decimal text with the stored LOGINEXPIRE text, so
			// 1700000000000 matches only the string 1700000000000. Users whose state is A or S are
			// refused even when the expiry matches.
			if (!String.valueOf(expire).equals(row.get("LOGINEXPIRE"))
					|| "A".equals(state) || "S".equals(state)) {
				return null;
			}
			UserInfo user = new UserInfo();
			user.userID = userID;
			// Only the first character of the group column is kept.
			user.groupID = ((String) row.get("GROUPID")).charAt(0);
			request.getSession().setAttribute("userinfo", user);
			
			// The parameter list, which holds only the user ID, is reused for the last-visited
			// update.
			execUpdateSql(sqlAdapter.User_ModLastVisited, params, conn);
			return user;
		} finally {
			dbUtil.closeConnection(conn);
		}
	}
	
	// ==Static Class==
	/** 登录用户 */
	public static class UserInfo {
		public String userID = null;	//用户名
		/**
		 * Users built without a group are in group G.
		 */
		public char groupID = 'G';		//用户组
	}
}
