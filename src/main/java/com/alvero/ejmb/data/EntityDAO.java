/*
 * Base class of the data-access classes. It gives each subclass the shared connection pool and the
 * SQL statements of the configured database, and it runs parameterised update, select and count
 * statements. Each execute method has a form that borrows and returns its own pooled connection
 * and a form that runs on the caller's connection, so several statements can share one connection.
 * The forms that take a connection close only the statement and result set, never the connection.
 */
package com.alvero.ejmb.data;

import com.alvero.common.util.DBManager;
import com.alvero.ejmb.common.AppContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 所有DAO的基类：数据库连接管理与SQL适配器，以及通用的SQL执行方法
 */
public abstract class EntityDAO {
	/** 数据库连接管理 */
	protected DBManager dbUtil = DBManager.getInstance();
	/** 当前数据库的SQL语句 */
	protected SqlAdapter sqlAdapter = AppContext.getInstance().getSqlAdapter();
	
	/**
	 * The adapter is read when a DAO is constructed, so the application context must be ready
	 * before any subclass's getInstance is called.
	 */
	protected EntityDAO() {
	}
	
	/** 按顺序绑定参数，params 可为 null */
	private PreparedStatement prepare(String sql, ArrayList<Object> params, Connection conn) throws SQLException {
		PreparedStatement psmt = conn.prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				// JDBC parameter indexes start at 1, so list element i binds to placeholder i + 1.
				psmt.setObject(i + 1, params.get(i));
			}
		}
		return psmt;
	}
	
	public int execUpdateSql(String sql, ArrayList<Object> params) throws SQLException {
		Connection conn = dbUtil.getConnection();
		try {
			// The finally block returns the connection to the pool even when the statement throws.
			return execUpdateSql(sql, params, conn);
		} finally {
			dbUtil.closeConnection(conn);
		}
	}
	
	/** @return 更新的记录数 */
	public int execUpdateSql(String sql, ArrayList<Object> params, Connection conn) throws SQLException {
		PreparedStatement psmt = null;
		try {
			psmt = prepare(sql, params, conn);
			return psmt.executeUpdate();
		} finally {
			dbUtil.closePStatement(psmt);
		}
	}
	
	public ArrayList<HashMap> execSelectSql(String sql, ArrayList<Object> params) throws SQLException {
		Connection conn = dbUtil.getConnection();
		try {
			return execSelectSql(sql, params, conn);
		} finally {
			dbUtil.closeConnection(conn);
		}
	}
	
	/** @return 每行一个HashMap：大写的列名 -> 字符串值 */
	public ArrayList<HashMap> execSelectSql(String sql, ArrayList<Object> params, Connection conn) throws SQLException {
		PreparedStatement psmt = null;
		ResultSet rs = null;
		try {
			psmt = prepare(sql, params, conn);
			rs = psmt.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			ArrayList<HashMap> rows = new ArrayList<HashMap>();
			while (rs.next()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Example: the column label boardName becomes the key BOARDNAME. Every value
					// is read with getString, so numbers arrive as text and SQL NULL arrives as
					// null. Labels that differ only in case end up under one key.
					row.put(meta.getColumnLabel(i).toUpperCase(), rs.getString(i));
				}
				rows.add(row);
			}
			return rows;
		} finally {
			// The result set is closed before its statement.
			dbUtil.closeResultSet(rs);
			dbUtil.closePStatement(psmt);
		}
	}
	
	/** @return 第一列的整数值，NULL 时为 0 */
	public int execSelectCountSql(String sql, ArrayList<Object> params, Connection conn) throws SQLException {
		PreparedStatement psmt = null;
		ResultSet rs = null;
		try {
			psmt = prepare(sql, params, conn);
			rs = psmt.executeQuery();
			// Returns 0 when there is no row. JDBC getInt also gives 0 for SQL NULL.
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			dbUtil.closeResultSet(rs);
			dbUtil.closePStatement(psmt);
		}
	}
}
