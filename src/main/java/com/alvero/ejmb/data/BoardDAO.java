/*
 * Reads and writes forum boards through SQL held in sqlAdapter, and fills in per-board statistics.
 * Writes that touch several tables (delete, merge) run in one transaction that is rolled back on
 * SQLException. A rename in updateBoard chains addBoard, mergeBoards and a final update, each on
 * its own connection. getBoardStatInfo is the shared statistics routine: getAllBoards passes it
 * freshly loaded boards, and statBoardInfo passes it the cached board objects, so their counts
 * change in place. modifyModerator and deleteBoard update CacheManager only after their database
 * writes succeed.
 */
package com.alvero.ejmb.data;

import com.alvero.ejmb.common.CacheManager;
import com.alvero.ejmb.util.AppUtils;
import com.alvero.ejmb.util.PageUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class BoardDAO extends EntityDAO {
	/**
	 * Single shared instance, created lazily on the first getInstance call.
	 */
	private static BoardDAO instance = null;
	
	protected BoardDAO() {
		super();
	}
	public static BoardDAO getInstance() {
		if (instance == null) instance = new BoardDAO();
		return instance;
	}
	
	/**
	 * Reads the boardName request parameter and hands it to addBoard(String).
	 */
	public void addBoard(HttpServletRequest req) throws SQLException {
		String boardName = PageUtils.getParam(req, "boardName");
		addBoard(boardName);
	}
	public void addBoard(String boardName) throws SQLException {
		Connection conn = null;
		try {
			conn = dbUtil.getConnection();

			// The name check and the insert use the same connection, and a duplicate name aborts
			// with an SQLException before anything is written.
			if (isExistedName(boardName, conn)) {
				throw new SQLException("版块名称不能重复");
			}
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(boardName);
			
			execUpdateSql(sqlAdapter.Board_Insert, params, conn);
		} finally {
			dbUtil.closeConnection(conn);
		}
	}
	
	/**
	 * The name counts as taken when the first column of the first row is 1 or more, and an empty
	 * result counts as free. Uses the caller's connection but does not close it.
	 */
	public boolean isExistedName(String boardName, Connection conn) throws SQLException {
		PreparedStatement psmt = null;
		ResultSet rs = null;
		try {
			psmt = conn.prepareStatement(sqlAdapter.Board_IsExistedName);
			psmt.setString(1, boardName);

			rs = psmt.executeQuery();
			boolean isExisted = false;
			if (rs.next() && rs.getInt(1) >= 1) {
				isExisted = true;
			}
			return isExisted;
		} finally {
			dbUtil.closeResultSet(rs);
			dbUtil.closePStatement(psmt);
		}
	}
	
	public void updateBoard(HttpServletRequest req) throws SQLException {
		Connection conn = null;
		PreparedStatement psmt = null;
		try {
			String boardName = PageUtils.getParam(req, "boardName");
			String oldBoardName = PageUtils.getParam(req, "oldBoardName");
			
			// On a rename, the new board row is inserted first, which fails if that name already
			// exists. mergeBoards then moves trash and topics onto it and deletes the old row, so
			// the update below targets a board that exists under the new name.
			if (!boardName.equals(oldBoardName)) {
				// 合并主题和垃圾箱旧版块到新版块
				addBoard(req);
				mergeBoards(oldBoardName, boardName);
			}
			
			conn = dbUtil.getConnection();
			psmt = conn.prepareStatement(sqlAdapter.Board_Update);
			// Parameters follow Board_Update's order: brief, viewStyle, then the board name as the
			// key.
			psmt.setString(1, PageUtils.getParam(req, "brief"));
			psmt.setString(2, PageUtils.getParam(req, "viewStyle"));
			psmt.setString(3, boardName);
			
			psmt.executeUpdate();
		} finally {
			dbUtil.closePStatement(psmt);
			dbUtil.closeConnection(conn);
		}
	}

	/**
	 * 成功返回OK；用户名不存在时返回：用户名不存在：????
	 * @param boardName 版块名称
	 * @param moderator 版主名称，多个以逗号分隔
	 * @throws SQLException
	 */
	public String modifyModerator(String boardName, String moderator) throws SQLException {
		Connection conn = null;
		try {
			// Blank entries are skipped, and the first unknown name returns the error text without
			// writing anything. Names are checked as split, without trimming, while the whole
			// original string is stored as the moderator value.
			String[] names = moderator.split(",");
			
			conn = dbUtil.getConnection();
			for (int i = 0; i < names.length; i++) {
				if (names[i].trim().length() <= 0) continue;
				if (!UserDAO.getInstance().isExistedID(names[i], conn)) {
					return "用户名不存在：" + names[i];
				}
			}
			
			ArrayList<Object> param = new ArrayList<Object>();
			param.add(moderator);
			param.add(boardName);
			
			execUpdateSql(sqlAdapter.Board_ModModerator, param, conn);
			
			// The cached board object is changed in place after the database write, so later cache
			// reads see the new moderators.
			CacheManager cm = CacheManager.getInstance();
			BoardVO bd = cm.getBoard(boardName);
			bd.moderator = moderator;
			
			return "OK";
		} finally {
			dbUtil.closeConnection(conn);
		}
	}
	
	public void deleteBoard(String boardName) throws SQLException {
		ArrayList<Object> param = new ArrayList<Object>();
		param.add(boardName);

		Connection conn = dbUtil.getConnection();
		try {
			// 需要放到事务中统一执行
			conn.setAutoCommit(false);
			//清空版块中的垃圾箱
			execUpdateSql(sqlAdapter.Board_RemoveTrashs, param, conn);
			
			//清空版块中的主题
			execUpdateSql(sqlAdapter.Board_RemoveTopics, param, conn);
			
			//删除版块名
			execUpdateSql(sqlAdapter.Board_Delete, param, conn);
			
			// Trash, topics and the board row are removed in that order and committed together, so
			// a board is never left half-deleted.
			conn.commit();
			
			//删除Cache中的缓存值
			CacheManager cm = CacheManager.getInstance();
			// The cache entry is dropped only after the commit succeeds.
			cm.deleteBoard(boardName);
		} catch (SQLException e) {
			// An SQLException from any of the three statements undoes all of them and is rethrown
			// to the caller.
			conn.rollback();
			throw e;
		} finally {
			dbUtil.closeConnection(conn);
		}
	}
	
	public void mergeBoards(String oldBoardName, String newBoardName) throws SQLException {
		// The two move statements take the new name, then the old one, e.g. ("B", "A") moves A's
		// trash and topics to B. The list is then cleared so that Board_Delete gets only the old
		// name.
		ArrayList<Object> param = new ArrayList<Object>();
		param.add(newBoardName);
		param.add(oldBoardName);
		
		Connection conn = dbUtil.getConnection();
		try {
			// 需要放到事务中统一执行
			//将旧版块的垃圾箱移到新版块
			conn.setAutoCommit(false);
			execUpdateSql(sqlAdapter.Board_MoveTrashs, param, conn);
			
			//将旧版块的主题移到新版块
			execUpdateSql(sqlAdapter.Board_MoveTopics, param, conn);
			param.clear();
			
			//删除旧版块名
			param.add(oldBoardName);
			execUpdateSql(sqlAdapter.Board_Delete, param, conn);
			
			// The moves and the delete of the old row commit together, and on SQLException all
			// three are rolled back.
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			dbUtil.closeConnection(conn);
		}
	}
	
	/**
	 * 根据缓存的版块对象，给各版块的信息（主题数、回复数、今日帖子数、最后主题）赋值
	 * @param boardMap 缓存中的版块对象MAP
	 * @param conn
	 * @throws SQLException
	 */
	public void getBoardStatInfo(HashMap<String, BoardVO> boardMap, Connection conn) throws SQLException {
		PreparedStatement psmt = null, psmtLastTopic = null;
		ResultSet rs = null;
		try {
			// 1、根据主题和回复的统计情况，分别给对应的版块更新相应数据；并且统计出所有有主题的版块上的最后主题编号
			// 2、将统计出来的所有最后主题编号，添加到查询获取最后主题详细信息的sql中，然后一次性去取出每个版块中最后一条主题的编号、标题和时间
			String topicStatSql = sqlAdapter.Board_StatTopics;
			// IN list of last-topic IDs, built up while reading the topic statistics and appended
			// to Board_GetLastTopic in step 2.
			StringBuilder lastTopicIDSql = new StringBuilder(" (");	//查询主题sql中IN表达式
			
			// Names of boards that appeared in the topic statistics; every other board in the map
			// is reset further down.
			HashSet<String> boardIDSet = new HashSet<String>(); 	//已经更新了的版块名

			// 1、第一步
			psmt = conn.prepareStatement(topicStatSql);
			rs = psmt.executeQuery();
			while (rs.next()) {
				String boardName = rs.getString(1);
				BoardVO boardInfo = boardMap.get(boardName);
				if (boardInfo != null) {
					boardInfo.topics = rs.getInt(2);	//版块中总主题数
					boardInfo.replies = rs.getInt(3);	//版块中总回复数
					// Starts at 0 for boards with topic statistics, so the two today queries below
					// can set it and then add to it.
					boardInfo.todayPosts = 0;
					
					// 存在主题
					if (boardInfo.topics > 0) {
						// The builder starts as " (" with length 2, so any greater length means an
						// ID is already in it and a comma must come first, e.g. " (1,2".
						if (lastTopicIDSql.length() > 2) {
							lastTopicIDSql.append(",");
						}
						// Column 4 is used as the board's last topic ID and goes unquoted into the
						// numeric IN list.
						lastTopicIDSql.append(rs.getString(4));
					}
					
					boardIDSet.add(boardName);
				}
			}
			// Closes the list; with no IDs it is " ()", length 3, which step 2 checks for.
			lastTopicIDSql.append(")");
			
			dbUtil.closeResultSet(rs);
			dbUtil.closePStatement(psmt);
			
			// 更新版块中的今日帖子数
			String currentDateStr = AppUtils.getCurrentDateStr();
			psmt = conn.prepareStatement(sqlAdapter.Board_StatTodayTopics);
			// Date.valueOf expects the yyyy-mm-dd form, and the same date is used for both the
			// topic and the reply query.
			psmt.setObject(1, Date.valueOf(currentDateStr));
			rs = psmt.executeQuery();
			while (rs.next()) {
				BoardVO boardInfo = boardMap.get(rs.getString(1));
				if (boardInfo != null) {
					// Today's topic count replaces the value, and today's replies are added next,
					// e.g. 3 topics and 5 replies give 8.
					boardInfo.todayPosts = rs.getInt(2);
				}
			}
			dbUtil.closeResultSet(rs);
			dbUtil.closePStatement(psmt);
			
			psmt = conn.prepareStatement(sqlAdapter.Board_StatTodayReplies);
			psmt.setObject(1, Date.valueOf(currentDateStr));
			rs = psmt.executeQuery();
			while (rs.next()) {
				BoardVO boardInfo = boardMap.get(rs.getString(1));
				if (boardInfo != null) {
					boardInfo.todayPosts += rs.getInt(2);
				}
			}
			
			// 未统计到的版块清空统计信息
			if (boardIDSet.size() != boardMap.size()) {
				Iterator<Map.Entry<String, BoardVO>> it = boardMap.entrySet().iterator();
				BoardVO boardInfo = null;
				while (it.hasNext()) {
					Map.Entry<String, BoardVO> entry = it.next();
					if (boardIDSet.contains(entry.getKey())) continue;
					
					boardInfo = entry.getValue();
					boardInfo.topics = 0;
					boardInfo.replies = 0;
					boardInfo.todayPosts = 0;
					boardInfo.lastTopicID = null;
					boardInfo.lastTopicTitle = null;
					boardInfo.lastTopicTime = null;
				}
			}
			
			// 2、第二步
			if (lastTopicIDSql.length() > 3) {
				dbUtil.closeResultSet(rs);
				psmtLastTopic = conn.prepareStatement(sqlAdapter.Board_GetLastTopic + lastTopicIDSql.toString());
				rs = psmtLastTopic.executeQuery();
				while (rs.next()) {
					BoardVO boardInfo = boardMap.get(rs.getString(1));
					if (boardInfo != null) {
						boardInfo.lastTopicID = rs.getString(2);
						boardInfo.lastTopicTitle = rs.getString(3);
						boardInfo.lastTopicTime = AppUtils.formatSQLTimeStr(rs.getTimestamp(4));
					}
				}
			}
		} finally {
			dbUtil.closeResultSet(rs);
			dbUtil.closePStatement(psmtLastTopic);
			dbUtil.closePStatement(psmt);
		}
	}
	
	/** 统计每个主题的回复总数和每个版块的主题总数 */
	public void statBoardInfo() throws Exception {
		Connection conn = dbUtil.getConnection();
		try {
			statBoardInfo(conn);
		} finally {
			dbUtil.closeConnection(conn);
		}
	}
	/**
	 * Returns without doing anything when the cache holds no board list. The map is keyed by board
	 * name over the cached objects, so the statistics are written straight into the cache.
	 */
	public void statBoardInfo(Connection conn) throws Exception {
		CacheManager cm = CacheManager.getInstance();
		ArrayList<BoardVO> boards = cm.getBoards();
		if (boards == null) return;
		
		HashMap<String, BoardVO> map = new HashMap<String, BoardVO>(); 
		
		BoardVO bdInfo = null;
		for (int i = 0; i < boards.size(); i++) {
			bdInfo = boards.get(i);
			map.put(bdInfo.boardName, bdInfo);
		}
		
		// Topic_StatAllReplies runs on the same connection before the board statistics are read.
		execUpdateSql(sqlAdapter.Topic_StatAllReplies, null, conn);
		getBoardStatInfo(map, conn);
	} 
	
	/** 获取所有版块列表及其统计信息 */
	public ArrayList<BoardVO> getAllBoards() throws SQLException {
		Connection conn = null;
		PreparedStatement psmt = null;
		ResultSet rs = null;
		try {
			// The list keeps the row order of Board_SelectAll, while the map holds the same
			// objects by name, so getBoardStatInfo fills in the list entries.
			ArrayList<BoardVO> boardList = new ArrayList<BoardVO>();
			BoardVO bdVO = null;
			
			// 获取版块中的主题总数、今日帖子数
			HashMap<String, BoardVO> boardMap = new HashMap<String, BoardVO>();
			
			conn = dbUtil.getConnection();
			
			// 列出所有版块
			psmt = conn.prepareStatement(sqlAdapter.Board_SelectAll);
			rs = psmt.executeQuery();
			while (rs.next()) {
				bdVO = new BoardVO();
				bdVO.boardName = rs.getString("boardName");
				bdVO.brief = rs.getString("brief");
				bdVO.moderator = rs.getString("moderator");
				bdVO.viewStyle = rs.getString("viewStyle");
				boardList.add(bdVO);
				
				boardMap.put(bdVO.boardName, bdVO);
			}
			
			getBoardStatInfo(boardMap, conn);
			
			return boardList;
		} finally {
			dbUtil.closeResultSet(rs);
			dbUtil.closePStatement(psmt);
			dbUtil.closeConnection(conn);
		}
	}
	
	// ==Static Class==
	/** 论坛版块 */
	public static class BoardVO {
		public String boardName = null; 	//版块名称
		public String brief = null; 		//版块简介
		public String moderator = null; 	//版主名称
		public String viewStyle = null; 	//主题正文显示样式
		
		/**
		 * These counters and the last-topic fields are set by getBoardStatInfo, not by the board
		 * query.
		 */
		public int topics = 0; 				//主题总数
		public int replies = 0;				//回复总数
		public int todayPosts = 0;			//今日帖子数
		public String lastTopicID = null; 	//最后一个主题的编号
		public String lastTopicTitle = null; //最后一次发表主题标题
		/**
		 * Holds the timestamp already formatted by AppUtils.formatSQLTimeStr.
		 */
		public String lastTopicTime = null;	//最后一次发表时间
	}
}
