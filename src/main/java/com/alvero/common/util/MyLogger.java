/*
 * Hands out java.util.logging loggers and remembers each one, so that a file handler installed
 * later can be attached to all of them at once. getLogger and initMyHandler share the static
 * handler and logger list under the class lock. Loggers taken before initMyHandler get the file
 * handler when it is installed, and loggers taken afterwards get it on their first request.
 */
package com.alvero.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * 系統日誌：提供 java.util.logging 的 Logger，
 * 並可將這些 Logger 的記錄輸出到指定的日誌文件。
 */
public class MyLogger {
	
	private static Handler handler = null;
	
	private static ArrayList<Logger> loggers = new ArrayList<Logger>();
	
	/**
	 * 取得指定名稱的 Logger，已設定日誌文件時同時輸出到該文件。
	 */
	public static synchronized Logger getLogger(String name) {
		Logger logger = Logger.getLogger(name);
		// Logger.getLogger returns the same object for a name, so each logger is added once and
		// never gets the handler twice.
		if (!loggers.contains(logger)) {
			loggers.add(logger);
			if (handler != null) {
				logger.addHandler(handler);
			}
		}
		return logger;
	}
	
	/**
	 * 將所有由本類取得的 Logger 的記錄輸出到 dir/fileName，目錄不存在時建立。
	 */
	public static synchronized void initMyHandler(String dir, String fileName) {
		try {
			new File(dir).mkdirs();
			// The second argument opens the file in append mode, so records from earlier runs are
			// kept.
			FileHandler fileHandler = new FileHandler(new File(dir, fileName).getPath(), true);
			fileHandler.setFormatter(new SimpleFormatter());
			fileHandler.setEncoding("UTF-8");
			// The old handler is detached from every logger before the new one is added, and it is
			// closed only afterwards, so no logger is left writing to a closed handler.
			for (Logger logger : loggers) {
				if (handler != null) {
					logger.removeHandler(handler);
				}
				logger.addHandler(fileHandler);
			}
			if (handler != null) {
				handler.close();
			}
			handler = fileHandler;
		}
		catch (Exception ex) {
			// On failure the previous handler stays attached and in use.
			Logger.getLogger(MyLogger.class.getName()).log(Level.SEVERE,
				"Can not open log file: " + dir + "/" + fileName, ex);
		}
	}
}
