/*
 * Static helpers for the board. It mails the administrator using SMTP settings from BoardSetting
 * on a background thread, reads the newest version string from a configured address, formats the
 * current time and SQL times, and decodes Base32 text as UTF-8. Mail failures are only logged:
 * errors while reading settings are logged in the caller's thread, and errors while sending are
 * logged in the worker thread.
 */
package com.alvero.ejmb.util;

import com.alvero.common.util.MyLogger;
import com.alvero.common.util.ThreadManager;
import com.alvero.ejmb.common.BoardSetting;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base32;

/**
 * 应用程序通用工具：管理员邮件、版本检查、时间格式与编码
 */
public class AppUtils {
	/**
	 * Taken through MyLogger, so its records also go to the log file once one is installed.
	 */
	private static Logger logger = MyLogger.getLogger(AppUtils.class.getName());
	
	/**
	 * 通过基本设定中的SMTP服务器给管理员发邮件，在后台线程中发送，失败时只记录日志
	 */
	public static void sendMail2Admin(final String subject, final String text) {
		// The settings are read in the caller's thread and captured as final locals, so the worker
		// sends with the values as they were at call time.
		try {
			BoardSetting setting = BoardSetting.getInstance();
			final String to = setting.getAdminMailAddr();
			final String from = setting.getString(BoardSetting.BASEINFO, "sysMailFrom");
			final String user = setting.getString(BoardSetting.BASEINFO, "sysMailUser");
			final String passwd = setting.getString(BoardSetting.BASEINFO, "sysMailPasswd");
			final Properties props = new Properties();
			props.put("mail.smtp.host", setting.getString(BoardSetting.BASEINFO, "sysMailHost"));
			props.put("mail.smtp.port", setting.getString(BoardSetting.BASEINFO, "sysMailPort"));
			
			// The method returns before the message is sent, so the caller never learns the
			// outcome.
			ThreadManager.getInstance().execute(new Runnable() {
				public void run() {
					try {
						MimeMessage msg = new MimeMessage(Session.getInstance(props));
						msg.setFrom(new InternetAddress(from));
						msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
						msg.setSubject(subject, "UTF-8");
						msg.setText(text, "UTF-8");
						msg.setSentDate(new Date());
						// An empty sysMailUser sends without logging in. Otherwise the transport
						// logs in with the user and password.
						if (user.length() > 0) {
							Transport.send(msg, user, passwd);
						} else {
							Transport.send(msg);
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Failed to send mail to admin: " + subject, e);
					}
				}
			});
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to send mail to admin: " + subject, e);
		}
	}
	
	public static void sendMsg2Admin(String text) {
		sendMail2Admin("System message", text);
	}
	
	/**
	 * 从 misc 设定的 versionUrl 读取最新版本号
	 */
	public static String getAppVersion() throws Exception {
		// Only the first line of the response is used; it is trimmed, and the result is null when
		// the response is empty.
		URL url = new URL(BoardSetting.getInstance().getString(BoardSetting.MISC, "versionUrl"));
		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
		try {
			String version = reader.readLine();
			logger.log(Level.INFO, "Newest version: " + version);
			return version == null ? null : version.trim();
		} finally {
			reader.close();
		}
	}
	
	/** @return yyyy-MM-dd */
	public static String getCurrentDateStr() {
		// A new SimpleDateFormat is made on each call because the class is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
	
	/** @return yyyy-MM-dd HH:mm:ss */
	public static String getCurrentTimeStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
	
	/** @return yyyy-MM-dd HH:mm:ss，null时返回null */
	public static String formatSQLTimeStr(Timestamp time) {
		// Null passes through, so nullable columns can be formatted without a check.
		if (time == null) return null;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
	}
	
	/** Base32 解码为字符串 */
	public static String decode32(String text) throws Exception {
		// The text must be valid Base32; the decoded bytes are read as UTF-8.
		return new String(new Base32().decode(text), "UTF-8");
	}
}
