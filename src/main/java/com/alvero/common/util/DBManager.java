/*
 * Holds one process-wide pool of JDBC connections built from a configuration element, hands
 * connections out from it, and offers close helpers that accept null and ignore any exception from
 * close. init must run before getConnection, because the pool field stays null until then, and
 * closeConnectionPool shuts the pool down when the system stops.
 */
package com.alvero.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.w3c.dom.Element;

/**
 * 數據庫連接池管理，連接池的設定取自 config.xml 的 database 元素。
 */
public class DBManager {
	
	/**
	 * Created on the first getInstance call and reused by every later one.
	 */
	private static DBManager instance = null;
	
	private BasicDataSource dataSource = null;
	
	protected DBManager() {
	}
	
	public static DBManager getInstance() {
		if (instance == null) {
			instance = new DBManager();
		}
		return instance;
	}
	
	/**
	 * 依 database 元素的 driver、url、user、password 屬性建立連接池。
	 */
	public void init(Element database) {
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName(database.getAttribute("driver"));
		ds.setUrl(database.getAttribute("url"));
		ds.setUsername(database.getAttribute("user"));
		ds.setPassword(database.getAttribute("password"));
		dataSource = ds;
	}
	
	public Connection getConnection() throws SQLException {
		// Throws NullPointerException if init has not run yet.
		return dataSource.getConnection();
	}
	
	public void closeConnection(Connection conn) {
		try {
			// Null is accepted so that callers can close in a finally block even when getting the
			// connection failed.
			if (conn != null) {
				conn.close();
			}
		}
		catch (Exception ex) {
		}
	}
	
	public void closePStatement(PreparedStatement psmt) {
		try {
			if (psmt != null) {
				psmt.close();
			}
		}
		catch (Exception ex) {
		}
	}
	
	public void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * 系統關閉時調用，關閉連接池中的所有連接
	 */
	public void closeConnectionPool() {
		try {
			if (dataSource != null) {
				dataSource.close();
			}
		}
		catch (Exception ex) {
		}
	}
}
