/*
 * Deletes moderation, report and audit log rows older than a configured number of months. It
 * computes one cutoff date and runs the three delete statements on one shared connection.
 */
package com.alvero.ejmb.data;

import com.alvero.ejmb.common.BoardSetting;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 版主、举报与审核日志管理
 */
public class ActionLogDAO extends EntityDAO {
	private static ActionLogDAO instance = null;
	
	protected ActionLogDAO() {
	}
	public static ActionLogDAO getInstance() {
		if (instance == null) instance = new ActionLogDAO();
		return instance;
	}
	
	/**
	 * 清除早于功能设定 logKeepMonths 个月的日志，不大于 0 时不清除
	 * @throws Exception
	 */
	public void cleanExpiredLogs() throws Exception {
		int months = BoardSetting.getInstance().getInt(BoardSetting.FUNCTIONS, "logKeepMonths");
		if (months <= 0) return;
		
		Connection con = dbUtil.getConnection();
		try {
			Calendar cal = Calendar.getInstance();
			// For example, with logKeepMonths 3 the cutoff is three months before now, formatted
			// as yyyy-MM-dd. Calendar carries the change across a year boundary.
			cal.add(Calendar.MONTH, -1 * months);
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
			// The same one-element parameter list is bound to all three deletes, and a failure
			// stops the deletes that follow.
			execUpdateSql(sqlAdapter.ModerateLog_Delete, params, con);
			execUpdateSql(sqlAdapter.ReportLog_Delete, params, con);
			execUpdateSql(sqlAdapter.CensorLog_Delete, params, con);
		} finally {
			dbUtil.closeConnection(con);
		}
	}
}
