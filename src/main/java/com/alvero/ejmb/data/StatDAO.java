/*
 * Computes forum statistics for display and for the daily history table. statVisits recounts
 * visits, topics, replies and users, stores them with the cached board count in the shared
 * baseStatInfo map, and also writes them as the previous day's row of ejmb_visit_stat.
 * getVisitStatInfo pages through those rows grouped by month and turns the cumulative monthly
 * maxima into per-month growth. The other methods rank cached boards by topics and replies, count
 * topics per board over the last 30 days, list the top 15 topics from the same period, and list
 * admin, super and moderator users. Each database method opens its own connection and closes it in
 * a finally block.
 */
package com.alvero.ejmb.data;

import com.alvero.ejmb.common.AppContext;
import com.alvero.ejmb.common.CacheManager;
import com.alvero.ejmb.data.BoardDAO.BoardVO;
import com.alvero.ejmb.util.AppUtils;
import com.alvero.ejmb.util.PageUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 统计信息相关的操作
 */
public class StatDAO extends EntityDAO {
	/** 本DAO实例 */
	private static StatDAO instance = null;
	/** 本次缓存过的基本统计信息 */
	private HashMap<String, String> baseStatInfo;

	/**
	 * 构造方法-设定为不可外部调用
	 */
	protected StatDAO() {
		super();
		// The map starts empty; getBaseStatInfo treats an empty map as "not yet computed".
		baseStatInfo = new HashMap<String, String>();
	}

	/**
	 * 获得本类的唯一实例
	 * 
	 * @return 本类实例
	 */
	public static StatDAO getInstance() {
		// Created on the first call and reused afterwards, so every caller shares the same cached
		// statistics map.
		if (instance == null) {
			instance = new StatDAO();
		}
		return instance;
	}

	/**
	 * 获取当前缓存基本信息
	 * 
	 * @return 缓存基本信息
	 * @throws SQLException
	 *             数据库操作异常
	 */
	public HashMap<String, String> getBaseStatInfo() throws SQLException {
		// Computed lazily only once; after that the same map is returned until statVisits is
		// called again, which overwrites its entries in place.
		if (baseStatInfo.size() == 0) {
			statVisits();
		}
		return baseStatInfo;
	}

	/**
	 * 统计基本信息并缓存
	 * 
	 * @throws SQLException
	 *             数据库操作异常
	 */
	public void statVisits() throws SQLException {
		// 变量定义
		PreparedStatement pStmt = null;

		// 数据更新
		Connection dbConn = dbUtil.getConnection();
		try {
			CacheManager cacheMgr = CacheManager.getInstance();
			// 获取版块数量并缓存
			int boardCount = cacheMgr.getBoards().size();
			baseStatInfo.put("boards", String.valueOf(boardCount));

			// 统计信息缓存
			Calendar now = Calendar.getInstance();
			// The row is dated the day before the run, so the totals counted at run time are
			// recorded under the previous day's yyyy-MM-dd string.
			now.add(Calendar.DATE, -1);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String calenderTime = sdf.format(now.getTime());

			// The visits and replies queries are SUM expressions, but they are read through the
			// same count helper as the COUNT(*) queries, so each result is taken as an int.
			int visitCount = execSelectCountSql(sqlAdapter.VisitStat_GetTopicVisits, null, dbConn);
			int topicCount = execSelectCountSql(sqlAdapter.VisitStat_GetTopics, null, dbConn);
			int replyCount = execSelectCountSql(sqlAdapter.VisitStat_GetReplies, null, dbConn);
			int userCount = execSelectCountSql(sqlAdapter.VisitStat_GetUsers, null, dbConn);
			baseStatInfo.put("visits", String.valueOf(visitCount));
			baseStatInfo.put("topics", String.valueOf(topicCount));
			baseStatInfo.put("replies", String.valueOf(replyCount));
			baseStatInfo.put("users", String.valueOf(userCount));
			baseStatInfo.put("statTime", AppUtils.getCurrentTimeStr());

			// 每日统计数据变更至数据库
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(calenderTime);
			// Deleting the row for that date before inserting means a second run on the same day
			// replaces the day's row instead of adding another.
			execUpdateSql(sqlAdapter.VisitStat_Delete, params, dbConn);
			pStmt = dbConn.prepareStatement(sqlAdapter.VisitStat_Insert);
			// Parameter order follows the VisitStat_Insert column list (statDate, topics, replies,
			// users, visits), so visitCount is bound last.
			pStmt.setString(1, calenderTime);
			pStmt.setInt(2, topicCount);
			pStmt.setInt(3, replyCount);
			pStmt.setInt(4, userCount);
			pStmt.setInt(5, visitCount);
			pStmt.executeUpdate();
		} finally {
			// 连接资源释放
			dbUtil.closePStatement(pStmt);
			dbUtil.closeConnection(dbConn);
		}
	}

	/**
	 * 获取编年统计信息-月度
	 * 
	 * @param pageNo
	 *            页码
	 * @param pageSize
	 *            每页记录数
	 * @return 0:分页信息HTML，1:月度统计信息
	 * @throws SQLException
	 *             数据库操作异常
	 */
	public Object[] getVisitStatInfo(int pageNo, int pageSize)
			throws SQLException {
		// 返回值定义
		Object[] resultInfo = new Object[2];

		// 变量定义
		String sql = sqlAdapter.VisitStat_GetList;
		String sqlCnt = sqlAdapter.VisitStat_GetMonths;
		int recordCount = 0;

		// 数据获取
		Connection dbConn = null;
		PreparedStatement pStmt = null;
		ResultSet dbRset = null;

		try {
			dbConn = dbUtil.getConnection();
			// 统计月份数
			pStmt = dbConn.prepareStatement(sqlCnt);
			dbRset = pStmt.executeQuery();
			// The month query returns one row per year-month group, so counting its rows gives the
			// number of months used for paging.
			while (dbRset.next()) {
				++recordCount;
			}
			// 结果集为1以上时，进行数据获取处理
			if (recordCount > 0) {
				dbUtil.closeResultSet(dbRset);
				dbUtil.closePStatement(pStmt);
				// 获取月度统计数据
				pStmt = dbConn.prepareStatement(sql);
				dbRset = pStmt.executeQuery();
				// 变量定义
				ArrayList<HashMap> resultList = new ArrayList<HashMap>();
				HashMap rowInfo = null;
				int[] baseStatInfo = new int[4];
				// Rows are numbered from 1. Row startNo is the last month of the previous page and
				// only supplies the baseline, and rows startNo+1 to startNo+pageSize are output.
				// Example: pageNo 2, pageSize 12 gives startNo 12, so row 12 sets the baseline and
				// rows 13 to 24 are returned.
				int startNo = (pageNo - 1) * pageSize;
				int currNo = 0;
				// 每行获取
				while (dbRset.next()) {
					++currNo;
					if (currNo >= startNo && currNo <= startNo + pageSize) {
						// 上一页最后一条记录，作为差值基准
						if (currNo == startNo) {
							baseStatInfo[0] = dbRset.getInt("tc");
							baseStatInfo[1] = dbRset.getInt("rc");
							baseStatInfo[2] = dbRset.getInt("uc");
							baseStatInfo[3] = dbRset.getInt("vc");
							continue;
						} else {
							// 正常记录
							rowInfo = new HashMap();
							// The first month has no earlier row to subtract, so its baseline is
							// zero and it shows its full totals.
							if (currNo == 1) {
								baseStatInfo[0] = 0;
								baseStatInfo[1] = 0;
								baseStatInfo[2] = 0;
								baseStatInfo[3] = 0;
							}
							rowInfo.put("statMonth", dbRset.getString("ym"));
							// The stored values are running totals, so subtracting the previous
							// month's maximum gives the month's growth, e.g. topics 120 after 100
							// shows 20.
							rowInfo.put("topics", dbRset.getInt("tc")
									- baseStatInfo[0]);
							rowInfo.put("replies", dbRset.getInt("rc")
									- baseStatInfo[1]);
							rowInfo.put("users", dbRset.getInt("uc")
									- baseStatInfo[2]);
							rowInfo.put("visits", dbRset.getInt("vc")
									- baseStatInfo[3]);

							// 插入结果
							resultList.add(rowInfo);

							// 取出本次结果值
							baseStatInfo[0] = dbRset.getInt("tc");
							// This month's values become the baseline for the next row.
							baseStatInfo[1] = dbRset.getInt("rc");
							baseStatInfo[2] = dbRset.getInt("uc");
							baseStatInfo[3] = dbRset.getInt("vc");
						}
					}
				}
				// When there are no months this stays null, as does the paging HTML.
				resultInfo[1] = resultList;
			}
		} finally {
			// 连接资源释放
			dbUtil.closeResultSet(dbRset);
			dbUtil.closePStatement(pStmt);
			dbUtil.closeConnection(dbConn);
		}

		// 存在记录时计算分页
		if (recordCount > 0) {
			// Ceiling division: 25 months with pageSize 12 gives (24)/12+1 = 3 pages. Paging HTML
			// is produced only when there is more than one page.
			int pageCount = (recordCount - 1) / pageSize + 1;
			// 分页超过1页时处理
			if (pageCount > 1) {
				String pageHTML = PageUtils.getPageHTMLStr(recordCount, pageNo,
						pageSize, 0);
				resultInfo[0] = pageHTML;
			}
		}

		// 返回结果集
		return resultInfo;
	}

	/**
	 * 获取最热版块,参与人最多的版块
	 * 
	 * @return Object[] 0:主题最多的版块信息,1:回复最多的版块信息,2:30天内的版块发帖信息
	 * @throws SQLException
	 *             数据库操作异常
	 */
	public Object[] getTopBoardsInfo() throws SQLException {
		// 返回值初始化
		Object[] topInfo = new Object[3];

		// 基本版块信息取得
		CacheManager cacheMgr = CacheManager.getInstance();
		ArrayList<BoardVO> boards = cacheMgr.getBoards();
		// 变量定义
		int idx0 = 0, idx1 = 0;
		BoardVO board = null;
		ArrayList<BoardVO> topicTops = new ArrayList<BoardVO>();
		ArrayList<BoardVO> replyTops = new ArrayList<BoardVO>();

		// Insertion sort into two descending lists. Because the scan stops at the first entry the
		// board equals or exceeds, a board whose count ties with earlier ones is placed before
		// them; e.g. counts 5,3 followed by another 3 give 5,3(new),3.
		for (int i = 0; i < boards.size(); i++) {
			idx0 = 0;
			idx1 = 0;
			board = boards.get(i);
			// 主题最多的版块处理
			for (; idx0 < topicTops.size(); idx0++) {
				if (board.topics >= topicTops.get(idx0).topics) {
					break;
				}
			}
			topicTops.add(idx0, board);
			// 回复最多的版块处理
			for (; idx1 < replyTops.size(); idx1++) {
				if (board.replies >= replyTops.get(idx1).replies) {
					break;
				}
			}
			replyTops.add(idx1, board);
		}
		topInfo[0] = topicTops;
		topInfo[1] = replyTops;

		// 变量定义
		PreparedStatement pStmt = null;
		ResultSet dbRset = null;
		Connection dbConn = null;
		// 获取需要查询待显示的数据
		try {
			Calendar now = Calendar.getInstance();
			// The cut-off is 30 days before the current moment, time of day included.
			now.add(Calendar.DATE, -30);
			dbConn = dbUtil.getConnection();
			pStmt = dbConn
					.prepareStatement(sqlAdapter.VisitStat_30DaysTopBoards);
			pStmt.setDate(1, new Date(now.getTimeInMillis()));
			dbRset = pStmt.executeQuery();

			ArrayList<HashMap> boardInfo = new ArrayList<HashMap>();
			HashMap rowInfo = null;
			while (dbRset.next()) {
				String boardName = dbRset.getString("boardName");
				board = cacheMgr.getBoard(boardName);
				// Boards named in topics but absent from the cache are left out of the result.
				if (board != null) {
					rowInfo = new HashMap();
					rowInfo.put("boardName", board.boardName);
					rowInfo.put("ct", dbRset.getString("ct"));
					boardInfo.add(rowInfo);
				}
			}
			topInfo[2] = boardInfo;
		} finally {
			dbUtil.closeResultSet(dbRset);
			dbUtil.closePStatement(pStmt);
			dbUtil.closeConnection(dbConn);
		}

		// 返回
		return topInfo;
	}

	/**
	 * 获取近30天内访问最多及回复最多的主题
	 * 
	 * @return Object[] 0:最近一月最热主题 ，1:最近一月主题回复最多,
	 * @throws SQLException
	 *             数据库操作异常
	 */
	public Object[] getTopTopicsInfo() throws SQLException {
		// 返回值初始化
		Object[] topInfo = new Object[2];

		// 变量定义
		Connection dbConn = null;

		try {
			// 时间设定
			Calendar now = Calendar.getInstance();
			now.add(Calendar.DATE, -30);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String calenderTime = sdf.format(now.getTime());

			// 获取需要查询待显示的数据
			ArrayList<Object> params = new ArrayList<Object>();
			// Formatting to yyyy-MM-dd and parsing back drops the time of day, so the cut-off is
			// the start of the day 30 days ago. The same one-parameter list serves both queries.
			params.add(Date.valueOf(calenderTime));
			dbConn = dbUtil.getConnection();
			// 访问量最高的主题
			String sql = sqlAdapter.getPageQuerySql(new StringBuilder(
					sqlAdapter.VisitStat_TopVisitsTopics), 1, 15, 15);
			// Page 1 with size 15 asks the adapter for a query covering the first 15 rows of the
			// ordered result.
			topInfo[0] = execSelectSql(sql, params, dbConn);
			// 回复最多的主题
			sql = sqlAdapter.getPageQuerySql(new StringBuilder(
					sqlAdapter.VisitStat_TopRepliesTopics), 1, 15, 15);
			topInfo[1] = execSelectSql(sql, params, dbConn);
		} finally {
			// 资源释放
			dbUtil.closeConnection(dbConn);
		}
		// 返回
		return topInfo;
	}

	/**
	 * 获取管理用户的信息
	 * 
	 * @return 管理用户信息集合
	 * @throws SQLException
	 *             数据库操作异常
	 */
	public ArrayList<HashMap> getAdminUsersInfo() throws SQLException {
		String moderators = null;
		// 获取版主账户列表
		CacheManager cacheMgr = CacheManager.getInstance();
		moderators = cacheMgr.getModerators();
		// The moderator string is comma-separated, and empty segments are skipped so that doubled
		// or trailing commas add no placeholder; e.g. "a,,b" yields " (?,?)" with params a and b.
		String[] adminUsers = moderators.split(",");
		ArrayList<Object> params = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder();
		sb.append(" (");
		for (int i = 0; i < adminUsers.length; i++) {
			if (adminUsers[i].length() != 0) {
				// The builder starts as " (" (length 2), so a greater length means a placeholder
				// is already present and a comma is needed.
				if (sb.length() > 2) {
					sb.append(",");
				}
				sb.append("?");
				params.add(adminUsers[i]);
			}
		}
		// With no moderators the configured admin user fills the list, so the IN list appended
		// below is never empty.
		if (sb.length() == 2) {
			AppContext appCtx = AppContext.getInstance();
			sb.append("?");
			params.add(appCtx.getAdminUser());
		}
		// Appended directly to VisitStat_AdminUsers, whose text ends with "in".
		sb.append(")");
		// 获取管理用户数据
		return execSelectSql(sqlAdapter.VisitStat_AdminUsers + sb.toString(),
				params);
	}
}
