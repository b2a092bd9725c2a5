/*
 * Runs the maintenance jobs against a copy of the app from TestApp and a local GreenMail SMTP
 * server: backup tasks, closing topics over the reply limit, purging old logs, fetching the newest
 * version, and one pass of MyTimerTask over the reply IP and hot topic caches. start points the
 * forum's mail host and port at GreenMail, so each mail the app sends is kept in greenMail, where
 * waitForMail finds it by subject. The tests share one database and one BoardSetting, and
 * closeTopicsOverReplyLimit puts back the limit it changes.
 */
package com.alvero.ejmb;

import static org.junit.Assert.*;

import com.alvero.common.util.XMLUtils;
import com.alvero.ejmb.common.AppContext;
import com.alvero.ejmb.common.BoardSetting;
import com.alvero.ejmb.common.CacheManager;
import com.alvero.ejmb.common.MyTimerTask;
import com.alvero.ejmb.data.ActionLogDAO;
import com.alvero.ejmb.data.BackupDAO;
import com.alvero.ejmb.data.TopicDAO;
import com.alvero.ejmb.util.AppUtils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that MyTimerTask runs, and the mail that tells the admin of them. */
public class MaintenanceTest {
	static GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);

	@BeforeClass
	public static void start() throws Exception {
		greenMail.start();
		TestApp.start();
		// Must follow TestApp.start, which creates the app and the settings this writes; from then
		// on, mail to the admin goes to GreenMail.
		setValues("baseinfo", "sysMailHost", "127.0.0.1", "sysMailPort", String.valueOf(ServerSetupTest.SMTP.getPort()));
	}

	@AfterClass
	public static void stop() {
		greenMail.stop();
	}

	static void setValues(String section, String... values) throws Exception {
		BoardSetting.getInstance().setValues(section, TestApp.form(values));
	}

	/** @return the first mail received whose subject holds the text, waiting up to 10 seconds */
	static MimeMessage waitForMail(String subject) throws Exception {
		// Checks every 100 ms until 10 seconds pass; the sleep is the loop's update step, so a
		// match on the first scan returns at once, and a timeout returns null, which the callers
		// here use directly.
		for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(100)) {
			for (MimeMessage msg : greenMail.getReceivedMessages()) {
				if (msg.getSubject().contains(subject)) return msg;
			}
		}
		return null;
	}

	@Test
	public void mailToAdmin() throws Exception {
		AppUtils.sendMail2Admin("测试", "内容");
		MimeMessage msg = waitForMail("测试");
		assertEquals("admin@localhost", msg.getAllRecipients()[0].toString());
		assertEquals("内容", msg.getContent());
	}

	@Test
	public void backupTaskWritesZip() throws Exception {
		// The weekly task, with sendmail Y, zips styles to a path under realPath; the daily task
		// must not run when only W tasks are executed.
		TestApp.sql("insert into ejmb_backup_task(inputFile,outputFile,runAt,sendmail) values('styles','WEB-INF/backup/styles.zip','W','Y');\n"
			+ "insert into ejmb_backup_task(inputFile,outputFile,runAt,sendmail) values('WEB-INF/ip_areas.txt','" + TestApp.realPath + "daily.zip','D','N')");
		BackupDAO.getInstance().execBackupTasks("W");
		ZipFile zip = new ZipFile(TestApp.realPath + "WEB-INF/backup/styles.zip");
		assertNotNull(zip.getEntry("styles/default/style.css"));
		zip.close();
		assertNotNull(TestApp.query("select runStamp from ejmb_backup_task where runAt='W'"));
		assertNull(TestApp.query("select runStamp from ejmb_backup_task where runAt='D'"));
		assertFalse(new File(TestApp.realPath + "daily.zip").exists());
		assertTrue(waitForMail("Backup task").getContent().toString().contains("styles.zip"));
	}

	@Test
	public void closeTopicsOverReplyLimit() throws Exception {
		// 101 has exactly 1000 replies and 102 one fewer; with the limit at 1000, only 101 is
		// closed, to state C.
		TestApp.sql("insert into ejmb_topic(topicID,boardName,replies,state) values(101,'综合讨论',1000,'N');\n"
			+ "insert into ejmb_topic(topicID,boardName,replies,state) values(102,'综合讨论',999,'N')");
		TopicDAO.getInstance().closeOverflowTopics();
		assertEquals("C", TestApp.query("select state from ejmb_topic where topicID=101"));
		assertEquals("N", TestApp.query("select state from ejmb_topic where topicID=102"));
		// A limit of 0 turns closing off, so even 5000 replies leave 102 open.
		setValues("functions", "maxTopicReplies", "0");
		TestApp.sql("update ejmb_topic set replies=5000 where topicID=102");
		TopicDAO.getInstance().closeOverflowTopics();
		assertEquals("N", TestApp.query("select state from ejmb_topic where topicID=102"));
		setValues("functions", "maxTopicReplies", "1000");
	}

	@Test
	public void cleanOldLogs() throws Exception {
		for (String table : new String[] {"ejmb_moderator_log", "ejmb_report_log", "ejmb_censor_log"}) {
			TestApp.sql("insert into " + table + "(reason,createTime) values('old','2000-01-01 00:00:00');\n"
				+ "insert into " + table + "(reason,createTime) values('new',NOW())");
		}
		ActionLogDAO.getInstance().cleanExpiredLogs();
		for (String table : new String[] {"ejmb_moderator_log", "ejmb_report_log", "ejmb_censor_log"}) {
			assertEquals("new", TestApp.query("select reason from " + table));
			assertEquals("1", TestApp.query("select COUNT(*) from " + table));
		}
	}

	@Test
	public void newestVersionFromVersionUrl() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/version.txt", exchange -> {
			// The length 4 is the byte count of "2.1\n"; getAppVersion must return the text
			// without its newline.
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("2.1\n".getBytes());
			exchange.close();
		});
		server.start();
		try {
			// The app's in-memory versionUrl is pointed at this server; port 0 above let the
			// system pick a free port, read back here.
			XMLUtils.getSubElement(AppContext.getInstance().getMiscConfig(), "versionUrl")
				.setTextContent("http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt");
			assertEquals("2.1", AppUtils.getAppVersion());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void timerTaskCleansReplyIPsAndLoadsHotTopics() throws Exception {
		// replyIPStamps is private, so reflection adds a stamp of the form millis_4 dated 21
		// minutes ago, which addReplyIPToCache cannot backdate.
		Field field = CacheManager.class.getDeclaredField("replyIPStamps");
		field.setAccessible(true);
		((Map<String, String>) field.get(CacheManager.getInstance())).put("5.6.7.8", (System.currentTimeMillis() - 21 * 60 * 1000) + "_4");
		CacheManager.getInstance().addReplyIPToCache("1.2.3.4");
		TestApp.sql("insert into ejmb_topic(topicID,title,boardName,replies,state) values(201,'hot','综合讨论',7,'N')");
		// One pass must drop the 21-minute-old stamp, keep the fresh one and load the hot topics.
		new MyTimerTask(null).run();
		assertNull(CacheManager.getInstance().getReplyIPStamp("5.6.7.8"));
		assertNotNull(CacheManager.getInstance().getReplyIPStamp("1.2.3.4"));
		// The topic row is deleted before the check, so the title can only come from the cache the
		// timer filled.
		TestApp.sql("delete from ejmb_topic where topicID=201");
		assertEquals("hot", CacheManager.getInstance().getHotTopics("ALL").get(0).title);
	}
}
