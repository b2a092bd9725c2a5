/*
 * Ties the application's lifetime to the servlet container: on start it sets up file logging under
 * WEB-INF/log in the web root and then initializes AppContext, and on shutdown it destroys
 * AppContext.
 */
package com.alvero.ejmb.common;

import com.alvero.common.util.MyLogger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {

	private ServletContext servletContext = null;

	public void contextDestroyed(ServletContextEvent event) {
		log("EasyJMBoard context destroyed.");
		AppContext.getInstance().destroy();
		this.servletContext = null;
	}
	public void contextInitialized(ServletContextEvent event) {
		log("EasyJMBoard context initialized.");
		this.servletContext = event.getServletContext();
		// Set up before AppContext.init, so log output during init can use this handler.
		MyLogger.initMyHandler(this.servletContext.getRealPath("/")+"WEB-INF/log", "ejmb_java.log");
		AppContext.getInstance().init(this.servletContext);
	}
	/**
	 * Falls back to standard output when no context is held, which is why the startup message,
	 * logged before the context is stored, goes there.
	 */
	private void log(String msg) {
		if (this.servletContext != null)
			this.servletContext.log("ContextListener: " + msg);
		else 
			System.out.println("ContextListener: " + msg);
	}

}
