/*
 * Runnable driven by a ScheduledExecutorService: each run sweeps stale reply IPs, reloads hot
 * topics at most every two hours, and in early-morning windows runs daily and then weekly
 * maintenance. Last-run times held in fields keep each window to one pass, provided the same
 * instance is reused between runs. Each task fails alone, logged and mailed, without stopping the
 * rest; a ThreadDeath shuts the executor down.
 */
package com.alvero.ejmb.common;

import com.alvero.common.util.MyLogger;
import com.alvero.ejmb.data.ActionLogDAO;
import com.alvero.ejmb.data.BackupDAO;
import com.alvero.ejmb.data.BoardDAO;
import com.alvero.ejmb.data.StatDAO;
import com.alvero.ejmb.data.TopicDAO;
import com.alvero.ejmb.data.TrashBoxDAO;
import com.alvero.ejmb.util.AppUtils;

import java.util.Calendar;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MyTimerTask implements Runnable {
	private static Logger logger = null;
	/**
	 * Cleared only when a ThreadDeath shuts the executor down.
	 */
	public boolean isScheduled = false;
	
	private ScheduledExecutorService executor = null;
	/**
	 * Start at zero, so the first run inside a window always qualifies.
	 */
	private long lastDailyRun = 0;
	private long lastWeeklyRun = 0;
	private long lastHotTopicsLoad = 0;

	public MyTimerTask(ScheduledExecutorService s){
		executor = s;
	}
	
	@Override
	public void run() {
		if(logger == null)
			logger = MyLogger.getLogger(MyTimerTask.class.getName());
		try{
			CacheManager cacheMgr = CacheManager.getInstance();
			cacheMgr.cleanReplyIPs();
			
			Calendar cal = Calendar.getInstance();
			long curTime = cal.getTimeInMillis();
			// On the first run lastHotTopicsLoad is zero, so hot topics are loaded at once.
			if(curTime - lastHotTopicsLoad > 2*60*60*1000){//2小时
				lastHotTopicsLoad = curTime;				
				cacheMgr.loadAllHotTopics();
			}

			int hour = cal.get(Calendar.HOUR_OF_DAY);
			// The 8-hour gap keeps runs within the 00:00–03:00 window from repeating: with runs at
			// 00:05 and 00:10, only the first does the work; the return skips the weekly check for
			// that call.
			if(hour >= 0 && hour < 3 && (curTime-lastDailyRun) > 8*60*60*1000){//8小时
				lastDailyRun = curTime;
				cacheMgr.resetBoardTodayPosts();
				runTask("closeOverflowTopics");//关闭超出数量的主题
				runTask("statVisits");
				runTask("execDailyBackup");
				return;
			}
			// lastWeeklyRun is set before the day is checked, so on days other than Saturday and
			// Monday the window is used up with nothing run.
			if(hour >= 3 && hour < 6 && (curTime-lastWeeklyRun) > 8*60*60*1000){//8小时
				lastWeeklyRun = curTime;
				int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
				if(dayOfWeek == Calendar.SATURDAY){
					runTask("cleanExpiredTrashes");//清空过期的被删除帖
					runTask("cleanExpiredLogs");//清空过期的日志
					runTask("statBoardInfo");
					runTask("execWeeklyBackup");
					return;
				}else if(dayOfWeek == Calendar.MONDAY){
					runTask("fetchNewVersion");
					return;
				}
			}
		}catch(Throwable t){
			// Only ThreadDeath stops further scheduling; any other throwable is logged and mailed,
			// and the next run goes ahead.
			if(t instanceof ThreadDeath){
				logger.log(Level.SEVERE, "MyTimerTask.run():"+ThreadDeath.class.getSimpleName(), t);
				AppUtils.sendMail2Admin("EasyJMBoard error info", t.toString());
				isScheduled = false;
				executor.shutdown();
			}else{
				logger.log(Level.SEVERE, "MyTimerTask.run()", t);
				AppUtils.sendMail2Admin("EasyJMBoard error info", t.toString());
			}
		}
	}
	
	/**
	 * Dispatches on the name; an unknown name runs nothing but still logs the end-of-call line,
	 * and catching here lets later tasks in the same run still execute.
	 */
	private static void runTask(String task){
		try{
			if(task.equals("closeOverflowTopics"))
				TopicDAO.getInstance().closeOverflowTopics();
			else if(task.equals("statVisits"))
				StatDAO.getInstance().statVisits();
			else if(task.equals("cleanExpiredTrashes"))
				TrashBoxDAO.getInstance().cleanExpiredTrashes();
			else if(task.equals("cleanExpiredLogs"))
				ActionLogDAO.getInstance().cleanExpiredLogs();
			else if(task.equals("statBoardInfo"))
				BoardDAO.getInstance().statBoardInfo();
			else if(task.equals("fetchNewVersion"))
				AppUtils.getAppVersion();
			else if(task.equals("execDailyBackup"))	
				BackupDAO.getInstance().execBackupTasks("D");
			else if(task.equals("execWeeklyBackup"))
				BackupDAO.getInstance().execBackupTasks("W");
			logger.log(Level.INFO, "MyTimerTask - end of call:"+task);
		}catch(Exception e){
			logger.log(Level.SEVERE, "MyTimerTask - call:"+task, e);
			AppUtils.sendMail2Admin("EasyJMBoard timer task error: call "+task, e.toString());
		}
	}
	
}
