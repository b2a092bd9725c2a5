package com.alvero.ejmb;

import static org.junit.Assert.*;

import com.alvero.ejmb.common.BoardSetting;
import com.alvero.ejmb.common.CacheManager;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppStartTest {
	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Test
	public void startLoadsSettingsAdminAndGroups() throws Exception {
		assertEquals("EasyJMBoard_留言板", BoardSetting.getInstance().getForumName());
		assertEquals("A", TestApp.query("select groupID from ejmb_user where userID='admin'"));
		assertEquals("admin@localhost", TestApp.query("select email from ejmb_user where userID='admin'"));
		CacheManager cache = CacheManager.getInstance();
		assertEquals("管理员", cache.getGroup('A').groupName);
		assertNotNull(cache.getGroup('M'));
		assertNotNull(cache.getGroup('G'));
		assertTrue(new File(TestApp.realPath + "WEB-INF/log/ejmb_java.log").length() > 0);
	}
}
