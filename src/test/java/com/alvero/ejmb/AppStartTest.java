/*
 * Checks the state after a plain TestApp start: the settings, the administrator row and the groups
 * are loaded, the log file has been written, and the reply insert statement yields a first reply
 * ID of 1.
 */
package com.alvero.ejmb;

import static org.junit.Assert.*;

import com.alvero.ejmb.common.AppContext;
import com.alvero.ejmb.common.BoardSetting;
import com.alvero.ejmb.common.CacheManager;
import com.alvero.ejmb.data.TopicDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppStartTest {
	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Test
	public void startLoadsSettingsAdminAndGroups() throws Exception {
		assertEquals("Forum_留言板", BoardSetting.getInstance().getForumName());
		assertEquals("A", TestApp.query("select groupID from ejmb_user where userID='admin'"));
		assertEquals("admin@localhost", TestApp.query("select email from ejmb_user where userID='admin'"));
		CacheManager cache = CacheManager.getInstance();
		assertEquals("管理员", cache.getGroup('A').groupName);
		assertNotNull(cache.getGroup('M'));
		assertNotNull(cache.getGroup('G'));
		// A non-empty file under WEB-INF/log shows that the file handler was installed during
		// start.
		assertTrue(new File(TestApp.realPath + "WEB-INF/log/ejmb_java.log").length() > 0);
	}

	@Test
	public void firstReplyIdIsAboveZero() throws Exception {
		// The six values are bound in order to Reply_Insert. Any EntityDAO subclass can run the
		// statement, so TopicDAO is used here.
		ArrayList<Object> values = new ArrayList<Object>(Arrays.asList(1, "127.0.0.1", "admin", "admin", "", "text"));
		TopicDAO.getInstance().execUpdateSql(AppContext.getInstance().getSqlAdapter().Reply_Insert, values);
		// A minimum of 1 shows that reply IDs start at 1 rather than 0.
		assertEquals("1", TestApp.query("select min(replyID) from ejmb_reply"));
	}
}
