/*
 * Tests BoardSetting's saving and reloading of forum settings, GroupDAO's rights form and
 * PageUtils' IP checks, on one copy of the app made in start. Every test writes through the shared
 * setting, so values set in one test remain for the rest.
 */
package com.alvero.ejmb;

import static org.junit.Assert.*;

import com.alvero.ejmb.common.AppException;
import com.alvero.ejmb.common.BoardSetting;
import com.alvero.ejmb.common.CacheManager;
import com.alvero.ejmb.data.GroupDAO;
import com.alvero.ejmb.util.PageUtils;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/** Forum settings, user groups and the IP lists. */
public class SettingTest {
	static BoardSetting setting;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		setting = BoardSetting.getInstance();
	}

	@Test
	public void groupRightsFromForm() throws Exception {
		// The copied database has three groups; modifyRights joins r1 and r2 into the rights
		// string 10, ignoring the other fields, and updates the cached group too.
		assertEquals(3, GroupDAO.getInstance().getAllGroups().size());
		GroupDAO.getInstance().modifyRights(TestApp.form("act", "save", "groupID", "M", "r1", "1", "submit", "OK", "r2", "0", "fromPath", "/x"));
		assertEquals("10", TestApp.query("select rights from ejmb_group where groupID='M'"));
		assertEquals("10", CacheManager.getInstance().getGroup('M').rights);
	}

	@Test
	public void setValuesSavesAndReloads() throws Exception {
		// act and submit must not reach setting.xml; a [chk] name stores its values joined by
		// commas.
		MockHttpServletRequest request = TestApp.form("act", "save", "submit", "OK", "website", "MyBoard", "sysMailPasswd", "secret");
		request.addParameter("[chk]options", "error", "backup");
		setting.setValues("baseinfo", request);
		// The section name ignores case, and an empty sysMailPasswd leaves secret in place.
		setting.setValues("BaseInfo", TestApp.form("sysMailPasswd", ""));
		setting.setValues("display", TestApp.form("hotTopicCount", "100"));
		setting.setValues("functions", TestApp.form("maxPostLength", "+5"));
		setting.setValues("functions", TestApp.form("maxPostLength", "", "trashKeepMonths", "x", "logKeepMonths", "3"));
		assertEquals("MyBoard_留言板", setting.getForumName());

		// loadForumSetting rereads setting.xml, so these checks prove what was written: 100 became
		// 50, "+5" then "" left 10, x left 5, and 3 was kept.
		setting.loadForumSetting();
		assertEquals("MyBoard_留言板", setting.getForumName());
		assertEquals("secret", setting.getString(BoardSetting.BASEINFO, "sysMailPasswd"));
		assertEquals("error,backup", setting.getString(BoardSetting.BASEINFO, "options"));
		assertEquals(50, setting.getInt(BoardSetting.DISPLAY, "hotTopicCount"));
		assertEquals(10, setting.getInt(BoardSetting.FUNCTIONS, "maxPostLength"));
		assertEquals(5, setting.getInt(BoardSetting.FUNCTIONS, "trashKeepMonths"));
		assertEquals(3, setting.getInt(BoardSetting.FUNCTIONS, "logKeepMonths"));
		String saved = new String(java.nio.file.Files.readAllBytes(new File(TestApp.realPath + "WEB-INF/conf/setting.xml").toPath()), "UTF-8");
		assertTrue(saved.contains("<website>MyBoard</website>"));
		assertFalse(saved.contains("<act>") || saved.contains("<submit>"));
	}

	@Test
	public void censorWordsAndStyles() throws Exception {
		// Lines are name=value, with spaces around = trimmed.
		setting.setOptions(BoardSetting.CENSOR, "bad=***\nworse = ####");
		assertEquals("worse", setting.getCensorWords()[1].name);
		assertEquals("####", setting.getCensorWords()[1].value);
		new File(TestApp.realPath + "styles/blue").mkdir();
		new File(TestApp.realPath + "styles/green").mkdir();
		setting.setOptions(BoardSetting.STYLES, "1_default=默认\n0_blue=蓝色");
		assertEquals("1_default", setting.getStyles()[0].name);
		assertEquals("默认", setting.getStyles()[0].value);
		// Listing alone does not decide: 1_green passes though unlisted, while blue, listed as
		// 0_blue and with a folder, fails under both prefixes.
		assertTrue(setting.isExistedStyle("1_default"));
		assertTrue(setting.isExistedStyle("1_green"));
		assertFalse(setting.isExistedStyle("0_blue"));
		assertFalse(setting.isExistedStyle("1_blue"));
		setting.loadForumSetting();
		assertEquals("bad", setting.getCensorWords()[0].name);
		assertEquals(3, setting.getStyles().length);
	}

	/**
	 * Uses a fresh session on each call, so no earlier pass is remembered.
	 */
	static boolean ipAllowed(String ip) throws Exception {
		try {
			PageUtils.checkIP(ip, new MockHttpSession());
			return true;
		} catch (AppException e) {
			return false;
		}
	}

	@Test
	public void ipLists() throws Exception {
		// With empty lists any address passes, but an empty one is refused.
		assertTrue(ipAllowed("10.0.0.5"));
		assertFalse(ipAllowed(""));
		setting.setValues("access", TestApp.form("ipBanned", "10.0.\n192.168.1."));
		assertArrayEquals(new String[] {"10.0.", "192.168.1."}, setting.getBannedIPs());
		assertFalse(ipAllowed("10.0.0.5"));
		assertTrue(ipAllowed("10.1.0.5"));
		setting.setValues("access", TestApp.form("ipAllowed", "127.0.0.\n10.0."));
		assertTrue(ipAllowed("10.0.0.5"));
		assertFalse(ipAllowed("8.8.8.8"));
		// a session that passed once is not checked again
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("ipOK", 1);
		PageUtils.checkIP("8.8.8.8", session);

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("10.9.9.9");
		// With no admin list any address is let in; with 127. only matching ones are.
		PageUtils.checkAdminIP(request);
		setting.setValues("access", TestApp.form("ipAdminAllowed", "127."));
		try {
			PageUtils.checkAdminIP(request);
			fail();
		} catch (AppException e) {
		}
		request.setRemoteAddr("127.0.0.1");
		PageUtils.checkAdminIP(request);
	}
}
