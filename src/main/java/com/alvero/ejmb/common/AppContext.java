/*
 * Starts the application from the servlet context. It finds the web root, loads
 * WEB-INF/conf/config.xml, and sets up the SQL adapter, database, thread pool and board settings.
 * It then creates the admin user and schedules a recurring timer task; destroy later releases the
 * database pool, thread pool and scheduler. Steps run in a fixed order because later ones read
 * what earlier ones stored, and a failure is logged and rethrown as a RuntimeException.
 */
package com.alvero.ejmb.common;

import com.alvero.common.util.DBManager;
import com.alvero.common.util.MyLogger;
import com.alvero.common.util.ThreadManager;
import com.alvero.common.util.XMLUtils;
import com.alvero.ejmb.data.SqlAdapter;
import com.alvero.ejmb.data.UserDAO;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;

/**
 * 此類在伺服器啟動時與應用程序建立時執行生命週期事件。
 */
public class AppContext {
	
	private static Logger logger = null;
	
	private static AppContext instance = null;
	
	private String realPath = null;
	
	private String adminUser = null;
	
	private Element configElement = null;
	
	private Element miscConfig = null;
	
	private SqlAdapter sqlAdapter = null;
	
	/**
	 * Three-thread scheduler built with the instance and shared with the timer task below.
	 */
	private final ScheduledExecutorService scheduler =
		Executors.newScheduledThreadPool(3);
	
	private final MyTimerTask timerTask = new MyTimerTask(scheduler);
	
	protected AppContext() {
	}
	
	public static AppContext getInstance() {
		if (instance == null) {
			instance = new AppContext();
		}
		return instance;
	}
	
	public void init(ServletContext context) throws RuntimeException {
		try {
			realPath = context.getRealPath("/");
			
			logger = MyLogger.getLogger(AppContext.class.getName());
			
			configElement = XMLUtils.loadXMLFile(realPath + "WEB-INF/conf/config.xml");
			miscConfig = XMLUtils.getSubElement(configElement, "misc");
			Element systemSection = XMLUtils.getSubElement(configElement, "system");
			adminUser = systemSection.getAttribute("adminUser");
			
			Element dbSection = XMLUtils.getSubElement(configElement, "database");
			String url = dbSection.getAttribute("url");
			int pos = url.indexOf("jdbc:hsqldb:file:/");
			if (pos >= 0) {
				// Makes a file-based HSQLDB path relative to the web root by dropping the
				// 18-character prefix: jdbc:hsqldb:file:/db/board becomes jdbc:hsqldb:file:
				// followed by realPath and db/board. The rewritten URL is stored back so
				// DBManager.init sees it.
				url = "jdbc:hsqldb:file:" + realPath + url.substring(18);
				dbSection.setAttribute("url", url);
			}
			
			String adapterClass = dbSection.getAttribute("sqlAdapter");
			// The attribute must be a simple class name in com.alvero.ejmb.data that implements
			// SqlAdapter. Any failure here is wrapped by the catch below.
			sqlAdapter = (SqlAdapter)Class.forName("com.alvero.ejmb.data." +
				adapterClass).newInstance();
			sqlAdapter.init();
			DBManager.getInstance().init(dbSection);
			
			ThreadManager.getInstance().init();
			// BoardSetting reads realPath and miscConfig from this instance, so it must load after
			// both are set.
			BoardSetting boardSetting = BoardSetting.getInstance();
			boardSetting.loadForumSetting();
			UserDAO.getInstance().initAdminUser(adminUser,
				boardSetting.getString(BoardSetting.BASEINFO, "adminMailAddr"));
			
			// The flag keeps a repeated init from scheduling the task a second time.
			if (!timerTask.isScheduled) {
				// First run after 1200 seconds, then every 1200 seconds, that is every 20 minutes.
				scheduler.scheduleAtFixedRate(timerTask, 20 * 60, 20 * 60, TimeUnit.SECONDS);
				timerTask.isScheduled = true;
			}
			
			System.out.println("EasyJMBoard context initialized: " + realPath);
			logger.log(Level.INFO, "EasyJMBoard context initialized: " + realPath);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "EasyJMsgBoard AppContext : error in init().", ex);
			// Only the message is passed on; the stack trace is only in the log entry above.
			throw new RuntimeException(ex.getMessage());
		}
	}
	
	public Element getMiscConfig() {
		
		return miscConfig;
	}
	
	public String getAdminUser() {
		return adminUser;
	}
	
	public String getRealPath() {
		return realPath;
	}
	
	public SqlAdapter getSqlAdapter() {
		return sqlAdapter;
	}
	
	/**
	 * 系統退出時調用，用來關閉線程池與定時器
	 */
	public void destroy() {
		
		DBManager.getInstance().closeConnectionPool();
		
		ThreadManager.getInstance().shutdown();
		
		// After shutdown, no further periodic runs of the timer task are started.
		scheduler.shutdown();
		
		logger.log(Level.INFO, "EasyJMBoard AppContext: destroyed.");
	}
}
