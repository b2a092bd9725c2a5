/*
 * Topic queries and maintenance. It builds the hot-topic list from a base statement with an
 * optional board filter and a row limit, closes topics whose reply count has reached a configured
 * maximum, and recounts one topic's replies and last reply time. Settings are read from
 * BoardSetting on each call, so a change takes effect on the next call.
 */
package com.alvero.ejmb.data;

import com.alvero.ejmb.common.BoardSetting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class TopicDAO extends EntityDAO {
	private static TopicDAO instance = null;
	
	protected TopicDAO() {
		super();
	}
	public static TopicDAO getInstance() {
		if (instance == null) instance = new TopicDAO();
		return instance;
	}
	
	/**
	 * 获取回复最多的主题，数量由显示设定 hotTopicCount 决定
	 * @param boardName 版块名称，"ALL"表示所有版块
	 * @throws SQLException
	 */
	public ArrayList<TopicInfo> getHotTopics(String boardName) throws SQLException {
		ArrayList<Object> params = new ArrayList<Object>();
		StringBuilder dql = new StringBuilder(sqlAdapter.Topic_GetListBySpec);
		// ALL is compared exactly and with case. Example: for board b1 the statement becomes the
		// base text plus and boardName=? order by replies DESC with one parameter, while ALL adds
		// only the ordering. Since the text is appended with and, the base statement must already
		// end inside a where clause.
		if (!boardName.equals("ALL")) {
			dql.append(" and boardName=?");
			params.add(boardName);
		}
		dql.append(" order by replies DESC");
		int size = BoardSetting.getInstance().getInt(BoardSetting.DISPLAY, "hotTopicCount");
		
		// The adapter supplies the paging form, so the limit syntax matches the configured
		// database.
		ArrayList<HashMap> rows = execSelectSql(sqlAdapter.getPageQuerySql(dql, 1, size, size), params);
		ArrayList<TopicInfo> topics = new ArrayList<TopicInfo>();
		for (int i = 0; i < rows.size(); i++) {
			HashMap row = rows.get(i);
			TopicInfo topic = new TopicInfo();
			topic.boardName = (String) row.get("BOARDNAME");
			topic.topicID = (String) row.get("TOPICID");
			topic.title = (String) row.get("TITLE");
			// REPLIES arrives as a string because execSelectSql reads every column with getString.
			topic.replies = Integer.parseInt((String) row.get("REPLIES"));
			topics.add(topic);
		}
		return topics;
	}
	
	/** 关闭回复数达到功能设定 maxTopicReplies 的主题，不大于 0 时不关闭 */
	public void closeOverflowTopics() throws SQLException {
		int maxReplies = BoardSetting.getInstance().getInt(BoardSetting.FUNCTIONS, "maxTopicReplies");
		// Zero or a negative value turns closing off.
		if (maxReplies <= 0) return;
		
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(maxReplies);
		execUpdateSql(sqlAdapter.Topic_CheckReplies, params);
	}
	
	/** 重新统计主题的已审核回复数与最后回复时间 */
	public void statTopicPosts(String topicID, Connection conn) throws SQLException {
		PreparedStatement psmt = null;
		ResultSet rs = null;
		try {
			psmt = conn.prepareStatement(sqlAdapter.Topic_StatReplies);
			psmt.setString(1, topicID);
			rs = psmt.executeQuery();
			// When the statistics query returns no row, nothing is updated. The update runs on the
			// caller's connection while this result set is still open.
			if (rs.next()) {
				ArrayList<Object> params = new ArrayList<Object>();
				params.add(rs.getInt(1));
				// The parameter order (count, time, topic ID) must match the placeholders of
				// Topic_ModReplies.
				params.add(rs.getTimestamp(2));
				params.add(topicID);
				execUpdateSql(sqlAdapter.Topic_ModReplies, params, conn);
			}
		} finally {
			dbUtil.closeResultSet(rs);
			dbUtil.closePStatement(psmt);
		}
	}
	
	// ==Static Class==
	/** 主题 */
	public static class TopicInfo {
		public String boardName = null;	//版块名称
		public String topicID = null;	//主题编号
		public String title = null;		//主题标题
		public int replies = 0;			//回复数
	}
}
