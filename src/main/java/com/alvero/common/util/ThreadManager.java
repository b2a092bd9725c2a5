/*
 * Holds one shared thread pool that the application hands background tasks to through execute.
 * init must run before execute or shutdown, because the executor and logger stay null until then.
 * shutdown stops new tasks and lets submitted ones finish.
 */
package com.alvero.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

/**
 * 這個類為應用系統提供一個插口，使它可以
 * 將一些預知的任務交給後台線程來處理。
 */
public class ThreadManager {
	
	private static Logger logger = null;
	
	private static ThreadManager instance = null;
	
	private Executor executor = null;
	
	protected ThreadManager() {
	}
	
	public static ThreadManager getInstance() {
		if (instance == null) {
			instance = new ThreadManager();
		}
		return instance;
	}
	
	public void init() {
		// The cached pool hands tasks over without queuing, so once the maximum of 20 threads set
		// below are busy, a further task is rejected by the default policy instead of waiting.
		executor = Executors.newCachedThreadPool();
		((ThreadPoolExecutor)executor).setMaximumPoolSize(20);
		logger = MyLogger.getLogger(ThreadManager.class.getName());
		logger.fine("ThreadManager is initialized.");
	}
	
	/**
	 * 將任務送到后台線程中處理。
	 * 
	 * @param runnable 將要處理的任務
	 * @throw Exception 線程池未初始化
	 */
	public void execute(Runnable runnable) throws Exception {
		executor.execute(runnable);
	}
	
	/**
	 * 系統關閉時調用，用來關閉線程池
	 */
	public void shutdown() {
		try {
			((ThreadPoolExecutor)executor).shutdown();
			logger.fine("ThreadManager is shutdown.");
		}
		catch (Exception ex) {
			logger.warning("ThreadManager is not shutdown normally.");
		}
	}

}
