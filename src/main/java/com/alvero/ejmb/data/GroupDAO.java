/*
 * Reads and updates forum user groups, each keyed by a single-character group ID. After each
 * rights change in the database it also updates the cached group object.
 */
package com.alvero.ejmb.data;

import com.alvero.ejmb.common.CacheManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class GroupDAO extends EntityDAO {
	private static GroupDAO instance = null;
	
	protected GroupDAO() {
		super();
	}
	public static GroupDAO getInstance() {
		if (instance == null) instance = new GroupDAO();
		return instance;
	}
	
	/**
	 * 修改用户组的权限信息
	 * 
	 * @param request
	 * @throws SQLException
	 */
	public void modifyRights(HttpServletRequest request) throws SQLException {
		// Every request parameter except act, submit, groupID and fromPath (matched ignoring case)
		// is taken as a rights entry. Their values are joined with no separator, in the order the
		// request enumerates them, e.g. values "a" and "c" give "ac".
		Enumeration<String> ns = request.getParameterNames();
		StringBuilder rights = new StringBuilder();
		String paramName = null;
		while (ns.hasMoreElements()) {
			paramName = ns.nextElement();
			if (paramName.equalsIgnoreCase("act")
					|| paramName.equalsIgnoreCase("submit")
					|| paramName.equalsIgnoreCase("groupID")
					|| paramName.equalsIgnoreCase("fromPath"))
				continue;
			rights.append(request.getParameter(paramName));
		}
		
		String groupID = request.getParameter("groupID");
		
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(rights.toString());
		params.add(groupID);
		execUpdateSql(sqlAdapter.Group_ModRights, params);
		
		CacheManager cm = CacheManager.getInstance();
		// After the database update, the cached group is found by the first character of groupID
		// and given the same rights string.
		GroupVO group = cm.getGroup(groupID.charAt(0));
		group.rights = rights.toString();
	}
		
	/**
	 * 列出所有用户组列表
	 * @throws SQLException
	 */
	public ArrayList<GroupVO> getAllGroups() throws SQLException {
		Connection conn = null;
		PreparedStatement psmt = null;
		ResultSet rs = null;
		try {
			conn = dbUtil.getConnection();
			psmt = conn.prepareStatement(sqlAdapter.Group_SelectAll);
			rs = psmt.executeQuery();
			ArrayList<GroupVO> groups = new ArrayList<GroupVO>();
			GroupVO group = null;
			while (rs.next()) {
				group = new GroupVO();
				// Only the first character of the stored ID is kept, which is the char key the
				// cache uses.
				group.groupID = rs.getString("groupID").charAt(0);
				group.groupName = rs.getString("groupName");
				group.rights = rs.getString("rights");
				groups.add(group);
			}
			return groups;
		} finally {
			dbUtil.closeResultSet(rs);
			dbUtil.closePStatement(psmt);
			dbUtil.closeConnection(conn);
		}
	}
	
	// ==Static Class==
	/** 论坛用户组 */
	public static class GroupVO {
		/**
		 * Stays 'G' until a loaded row sets it.
		 */
		public char groupID = 'G';
		public String groupName = null;
		public String rights = null;
	}
}
