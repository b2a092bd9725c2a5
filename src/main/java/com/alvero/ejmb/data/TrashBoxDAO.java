/*
 * Manages the forum's recycle bin table ejmb_trash_box. addTrashes records deleted topics and
 * replies on a connection the caller supplies, and searchTrashBox pages through the bin. The
 * delete and restore methods either purge the underlying topics and replies for good or mark them
 * live again. The bulk methods share buildTrashFilter, which turns request parameters into one
 * WHERE clause plus its ordered bind values, so their select and delete hit the same rows.
 * deleteTrashes, deleteTrash, restoreTrashes and restoreTrash each do their work in one
 * transaction and roll back on SQLException, with dialect-specific SQL and paging taken from
 * sqlAdapter.
 */
package com.alvero.ejmb.data;

import com.alvero.ejmb.common.BoardSetting;
import com.alvero.ejmb.common.CacheManager;
import com.alvero.ejmb.util.PageUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 回收站管理
 * 
 */
public class TrashBoxDAO extends EntityDAO {
	/**
	 * Rows per page for searchTrashBox, passed both to the dialect paging SQL and to the page-link
	 * HTML.
	 */
	private final static int PS_COUNT = 15;

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static TrashBoxDAO instance = null;

	protected TrashBoxDAO() {
	}

	public static TrashBoxDAO getInstance() {
		if (instance == null)
			instance = new TrashBoxDAO();
		return instance;
	}

	/**
	 * 批量新增回收主题/回复
	 * 
	 * @param topicID
	 * @param replyID
	 * @param boardID
	 * @param topicTitle
	 * @param remoteIP
	 * @param deleteUser
	 * @throws SQLException
	 */
	public void addTrashes(String[] topicID, String[] replyID,
			String[] boardID, String[] topicTitle, String[] remoteIP,
			String deleteUser, Connection con) throws SQLException {
		PreparedStatement ps = null;
		try {
			// One prepared statement is reused for every row and sent as a single batch; the
			// caller owns con, so commit or rollback is left to it.
			ps = con.prepareStatement(sqlAdapter.TrashBox_Insert);
			// All arrays are read in parallel by index and topicID's length sets the count, so
			// replyID, topicTitle, remoteIP and a non-null boardID must be at least as long.
			for (int i = 0; i < topicID.length; i++) {
				ps.setString(1, topicID[i]);
				ps.setString(2, replyID[i]);
				// A null boardID array stores "0" as the board for every row.
				if (boardID == null) {
					ps.setString(3, "0");
				} else {
					ps.setString(3, boardID[i]);
				}
				ps.setString(4, topicTitle[i]);
				ps.setString(5, remoteIP[i]);
				ps.setString(6, deleteUser);
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			dbUtil.closePStatement(ps);
		}
	}

	/**
	 * 批量删除回收站中的主题/回复（彻底删除）
	 * 
	 * @param request
	 * @throws Exception
	 */
	public void deleteTrashes(HttpServletRequest request) throws Exception {
		ArrayList<Object> dqlParams = new ArrayList<Object>();
		String where = buildTrashFilter(request, dqlParams);

		Connection con = dbUtil.getConnection();
		try {
			con.setAutoCommit(false);
			// The matching rows must be read before the delete below removes them, since their ids
			// are what deleteTrashedItems needs.
			ArrayList<HashMap> rs = execSelectSql(
					"select topicID,replyID from ejmb_trash_box" + where,
					dqlParams, con);
			// Uses the same where text and bind list as the select, so exactly the selected rows
			// are removed from the bin.
			execUpdateSql("delete from ejmb_trash_box" + where, dqlParams, con);
			if (rs != null && rs.size() > 0) {
				deleteTrashedItems(rs, con); // 批量删除主题、回复
			}
			con.commit();
		} catch (SQLException e) {
			con.rollback();
			throw e;
		} finally {
			dbUtil.closeConnection(con);
		}
	}

	/**
	 * 彻底删除回收站中的一个主题/回复
	 * 
	 * @param request
	 * @throws Exception
	 */
	public void deleteTrash(HttpServletRequest request) throws Exception {
		String topicID = request.getParameter("tid");
		String replyID = request.getParameter("rid");
		ArrayList<Object> dqlParams = new ArrayList<Object>();
		String where = " where topicID=? and replyID=?";
		dqlParams.add(topicID);
		dqlParams.add(replyID);
		// A hand-built record with the same upper-case keys that deleteTrashedItems reads from
		// query results, so the single item goes through the bulk path.
		ArrayList<HashMap> trashes = new ArrayList<HashMap>();
		HashMap<String, Object> record = new HashMap<String, Object>();
		record.put("TOPICID", topicID);
		record.put("REPLYID", replyID);
		trashes.add(record);

		Connection con = dbUtil.getConnection();
		try {
			con.setAutoCommit(false);
			execUpdateSql("delete from ejmb_trash_box" + where, dqlParams, con);
			deleteTrashedItems(trashes, con); // 删除主题、回复
			con.commit();
		} catch (SQLException e) {
			con.rollback();
			throw e;
		} finally {
			dbUtil.closeConnection(con);
		}
	}

	/**
	 * 清除回收站中过期的记录 - 彻底删除
	 * 
	 * @throws Exception
	 */
	public void cleanExpiredTrashes() throws Exception {
		// Number of months to keep bin entries; zero or less turns cleaning off.
		int keepMonths = BoardSetting.getInstance().getInt(BoardSetting.FUNCTIONS, "trashKeepMonths");
		if (keepMonths <= 0) // 不大于 0 时表示不清除回收站
			return;

		Connection con = dbUtil.getConnection();
		try {
			Calendar cal = Calendar.getInstance();
			// Cutoff is now minus keepMonths months, e.g. 3 months before 2024-06-15 gives
			// "2024-03-15".
			cal.add(Calendar.MONTH, -keepMonths);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(cal.getTime());
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(date);
			// The three statements run in order on the same connection: the dated clean-up takes
			// the cutoff string, while the topic and reply removals take no parameters.
			execUpdateSql(sqlAdapter.TrashBox_CleanExpired, params, con);
			execUpdateSql(sqlAdapter.TrashBox_RemoveTopic, null, con);
			execUpdateSql(sqlAdapter.TrashBox_RemoveReply, null, con);
		} finally {
			dbUtil.closeConnection(con);
		}
	}

	/**
	 * 批量还原回收站中的主题/回复
	 * 
	 * @param request
	 * @throws Exception
	 */
	public void restoreTrashes(HttpServletRequest request) throws Exception {
		ArrayList<Object> dqlParams = new ArrayList<Object>();
		String where = buildTrashFilter(request, dqlParams);

		Connection con = dbUtil.getConnection();
		try {
			con.setAutoCommit(false);
			// Read before delete, as in deleteTrashes, so the restore still has the ids.
			ArrayList<HashMap> rs = execSelectSql(
					"select topicID,replyID from ejmb_trash_box" + where,
					dqlParams, con);
			execUpdateSql("delete from ejmb_trash_box" + where, dqlParams, con);
			if (rs != null && rs.size() > 0) {
				restoreTrashedItems(rs, con); // 批量更新主题、回复并更新版面信息
				// Board topic and reply counts are recalculated once, after all items are
				// restored, on the same connection so they see the uncommitted changes.
				BoardDAO.getInstance().statBoardInfo(con);
			}
			con.commit();
		} catch (SQLException e) {
			con.rollback();
			throw e;
		} finally {
			dbUtil.closeConnection(con);
		}
	}

	/**
	 * 还原回收站中的一个主题/回复
	 * 
	 * @param request
	 * @throws Exception
	 */
	public void restoreTrash(HttpServletRequest request) throws Exception {
		String topicID = request.getParameter("tid");
		String replyID = request.getParameter("rid");

		ArrayList<Object> dqlParams = new ArrayList<Object>();
		String where = " where topicID=? and replyID=?";
		dqlParams.add(topicID);
		dqlParams.add(replyID);
		ArrayList<HashMap> trashes = new ArrayList<HashMap>();
		HashMap<String, Object> record = new HashMap<String, Object>();
		record.put("TOPICID", topicID);
		record.put("REPLYID", replyID);
		trashes.add(record);

		Connection con = dbUtil.getConnection();
		try {
			con.setAutoCommit(false);
			// The ids come straight from the request, so unlike the bulk path no select is needed
			// before the bin row is deleted.
			restoreTrashedItems(trashes, con); // 更新主题、回复
			execUpdateSql("delete from ejmb_trash_box" + where, dqlParams, con);

			String bid = PageUtils.getParam(request, "bid");
			CacheManager cm = CacheManager.getInstance();
			BoardDAO.BoardVO board = cm.getBoard(bid);
			// 更新缓存中版面的主题/回复数
			if (replyID == null || replyID.equals("0")) {
				if (board != null) {
					HashMap boards = new HashMap();
					boards.put(board.boardName, board);
					BoardDAO.getInstance().getBoardStatInfo(boards, con);
				}
			} else { // 还原主题的回复时
				TopicDAO.getInstance().statTopicPosts(topicID, con);
				if (board != null) {
					// Locks the shared cached board object so that concurrent increments of
					// replies are not lost.
					synchronized (board) {
						board.replies++;
					}
				}
			}
			con.commit();
		} catch (SQLException e) {
			con.rollback();
			throw e;
		} finally {
			dbUtil.closeConnection(con);
		}
	}

	/**
	 * 批量彻底删除回收站中的主题和回复项
	 * 
	 * @param result
	 * @param con
	 * @throws SQLException
	 */
	private void deleteTrashedItems(ArrayList<HashMap> result, Connection con)
			throws SQLException {
		// Each statement is prepared only when the first item of its kind appears, so a list of
		// only replies never prepares the topic statement.
		PreparedStatement psTopic = null, psReply = null;
		try {
			int topicID, replyID;
			for (int i = 0; i < result.size(); i++) {
				HashMap record = result.get(i);
				topicID = Integer.parseInt((String) record.get("TOPICID"));
				replyID = Integer.parseInt((String) record.get("REPLYID"));
				// A positive replyID marks a reply entry and replyID 0 marks a whole topic; both
				// ids must parse as integers.
				if (replyID > 0) {
					if (psReply == null)
						psReply = con.prepareStatement(sqlAdapter.Reply_Remove);
					psReply.setInt(1, replyID);
					psReply.addBatch();
				} else {
					if (psTopic == null)
						psTopic = con.prepareStatement(sqlAdapter.Topic_Remove);
					psTopic.setInt(1, topicID);
					psTopic.addBatch();
				}
			}
			// The topic batch runs before the reply batch.
			if (psTopic != null)
				psTopic.executeBatch();
			if (psReply != null)
				psReply.executeBatch();
		} finally {
			dbUtil.closePStatement(psTopic);
			dbUtil.closePStatement(psReply);
		}
	}

	/**
	 * 批量恢复已删除的主题和回复项
	 * 
	 * @param result
	 * @param con
	 * @throws SQLException
	 */
	private void restoreTrashedItems(ArrayList<HashMap> result, Connection con)
			throws SQLException {
		PreparedStatement psTopic = null, psReply = null, psIncRp = null;
		try {
			int topicID, replyID;
			for (int i = 0; i < result.size(); i++) {
				HashMap record = result.get(i);
				topicID = Integer.parseInt((String) record.get("TOPICID"));
				replyID = Integer.parseInt((String) record.get("REPLYID"));
				if (replyID > 0) {
					if (psReply == null)
						psReply = con.prepareStatement(sqlAdapter.Reply_ModState);
					psReply.setString(1, "N");
					psReply.setInt(2, replyID);
					psReply.addBatch();
					// Every restored reply adds one increment for its topic, so a topic with three
					// restored replies gets three Topic_IncReplies entries in the batch.
					if (psIncRp == null)
						psIncRp = con.prepareStatement(sqlAdapter.Topic_IncReplies);
					psIncRp.setInt(1, topicID);
					psIncRp.addBatch();
				} else {
					if (psTopic == null)
						psTopic = con.prepareStatement(sqlAdapter.Topic_ModState);
					psTopic.setString(1, "N");
					psTopic.setInt(2, topicID);
					psTopic.addBatch();
				}
			}
			if (psTopic != null)
				psTopic.executeBatch();
			if (psReply != null)
				psReply.executeBatch();
			if (psIncRp != null)
				psIncRp.executeBatch();
		} finally {
			dbUtil.closePStatement(psTopic);
			dbUtil.closePStatement(psReply);
			dbUtil.closePStatement(psIncRp);
		}
	}

	private static String buildTrashFilter(HttpServletRequest request,
			ArrayList<Object> dqlParams) {

		// "1=1" lets each optional condition start with " and"; bind values are appended to
		// dqlParams in the same order as their placeholders.
		StringBuilder where = new StringBuilder(" where 1=1");
		String trashType = PageUtils.getParam(request, "trashType");
		// Only "topic" selects topic entries (replyID=0); any other value, or none, selects reply
		// entries.
		if (trashType != null && trashType.equals("topic")) {
			where.append(" and replyID=0");
		} else {
			where.append(" and replyID>0");
		}
		String boardName = PageUtils.getParam(request, "boardName");
		// An empty value or "all" adds no board condition.
		if (boardName != null && boardName.length() > 0
				&& !boardName.equals("all")) { // 版面
			where.append(" and boardName=?");
			dqlParams.add(boardName);
		}
		String topicTitle = PageUtils.getParam(request, "topicTitle");
		if (topicTitle != null && topicTitle.length() > 0) {
			where.append(" and topicTitle like ?");
			// The title match is a substring search.
			dqlParams.add("%" + topicTitle + "%");
		}
		String remoteIP = PageUtils.getParam(request, "remoteIP"); // IP 地址
		if (remoteIP != null && remoteIP.length() > 0) {
			// A '*' turns the value into a LIKE pattern, e.g. "10.0.*" becomes "10.0.%"; without
			// one the match is exact.
			if (remoteIP.indexOf('*') >= 0) {
				where.append(" and remoteIP like ?");
				dqlParams.add(remoteIP.replace('*', '%'));
			} else {
				where.append(" and remoteIP=?");
				dqlParams.add(remoteIP);
			}
		}
		String deleteUser = PageUtils.getParam(request, "deleteUser"); // 删帖用户
		if (deleteUser != null && deleteUser.length() > 0) {
			// Same wildcard rule as the IP filter.
			if (deleteUser.indexOf('*') >= 0) {
				where.append(" and deleteUser like ?");
				dqlParams.add(deleteUser.replace('*', '%'));
			} else {
				where.append(" and deleteUser=?");
				dqlParams.add(deleteUser);
			}
		}
		// 只查询 (days - 1) 天前及更早的记录
		String days = PageUtils.getParam(request, "days"); // 删帖时间
		if (days != null && days.length() > 0) {
			// A non-numeric days value throws inside this try, and the date condition is then left
			// out.
			try {
				Calendar cd = Calendar.getInstance();
				// The cutoff is now plus (1 - days) days: days=1 keeps the cutoff at now, and
				// days=7 moves it back 6 days.
				int d = -1 * Integer.parseInt(days) + 1;
				cd.add(Calendar.DATE, d);
				Date deleteTime = new Date(cd.getTimeInMillis());
				where.append(" and createTime<=?");
				dqlParams.add(deleteTime);
			} catch (Exception e) {
				// ignore exceptions
			}
		}
		return where.toString();
	}

	/**
	 * 查询回收站
	 * 
	 * @param request
	 * @param page
	 * @return
	 * @throws SQLException
	 */
	public Object[] searchTrashBox(HttpServletRequest request, int page)
			throws SQLException {
		// result[0] holds the page-link HTML and result[1] the row list; both stay null when
		// nothing matches.
		Object[] result = new Object[2];
		ArrayList<Object> dqlParams = new ArrayList<Object>();

		String where = buildTrashFilter(request, dqlParams);

		String countSql = "select COUNT(*) from ejmb_trash_box" + where;
		String dql = "select * from ejmb_trash_box" + where;
		int count = 0;
		Connection con = null;
		try {
			con = dbUtil.getConnection();
			count = execSelectCountSql(countSql, dqlParams, con);
			// The paged select is skipped when the count is zero.
			if (count > 0) {
				String sql = dql + " order by createTime DESC";
				// The adapter wraps the ordered select in its own paging syntax; the SQL Server
				// adapter relies on the "order by" appended just above.
				sql = sqlAdapter.getPageQuerySql(new StringBuilder(sql), page, PS_COUNT, count);
				result[1] = execSelectSql(sql, dqlParams);
			}
		} finally {
			dbUtil.closeConnection(con);
		}

		if (count > 0)
			result[0] = PageUtils.getPageHTMLStr(count, page, PS_COUNT, 0);
		return result;
	}

}
