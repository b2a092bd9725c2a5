/*
 * Tests StatDAO's totals, visit recording, monthly history, top boards and topics, and admin list
 * on one copy of the app, seeded in start with boards b1 and b2 and three topics: two in b1
 * created now and one in b2 from 2020. Counts include the board and the admin user the copied
 * database already has.
 */
package com.alvero.ejmb;

import static org.junit.Assert.*;

import com.alvero.ejmb.common.CacheManager;
import com.alvero.ejmb.data.BoardDAO;
import com.alvero.ejmb.data.BoardDAO.BoardVO;
import com.alvero.ejmb.data.StatDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class StatTest {
	static StatDAO dao;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		dao = StatDAO.getInstance();
		BoardDAO.getInstance().addBoard("b1");
		BoardDAO.getInstance().addBoard("b2");
		TestApp.sql("insert into ejmb_topic(topicID,title,boardName,visits,replies,createTime) values(1,'t1','b1',5,1,NOW());\n"
			+ "insert into ejmb_topic(topicID,title,boardName,visits,replies,createTime) values(2,'t2','b1',1,9,NOW());\n"
			+ "insert into ejmb_topic(topicID,title,boardName,visits,replies,createTime) values(3,'t3','b2',100,0,'2020-01-01 00:00:00')");
		// Refreshes the board cache after the direct inserts.
		CacheManager.getInstance().loadBoards();
	}

	@Test
	public void baseStatistics() throws Exception {
		// Replies sum to 1 + 9 + 0 = 10 and visits to 5 + 1 + 100 = 106.
		HashMap<String, String> stat = dao.getBaseStatInfo();
		assertEquals("3", stat.get("boards"));
		assertEquals("3", stat.get("topics"));
		assertEquals("10", stat.get("replies"));
		assertEquals(TestApp.query("select COUNT(*) from ejmb_user"), stat.get("users"));
		assertEquals("106", stat.get("visits"));
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
		assertEquals("106", TestApp.query("select visits from ejmb_visit_stat where statDate='" + yesterday + "'"));
		// Yesterday's row already exists, and statVisits must not add a second.
		dao.statVisits();
		assertEquals("1", TestApp.query("select COUNT(*) from ejmb_visit_stat where statDate='" + yesterday + "'"));
	}

	@Test
	public void monthlyHistoryOverPages() throws Exception {
		// Rows for 2024-01 to 2025-01 hold i*10, i*20, i and i*i; 12 months per page leaves
		// 2025-01 alone on page 2.
		for (int i = 1; i <= 13; i++) {
			String month = i == 13 ? "2025-01" : String.format("2024-%02d", i);
			TestApp.sql("insert into ejmb_visit_stat values('" + month + "-15'," + i * 10 + "," + i * 20 + "," + i + "," + i * i + ")");
		}
		Object[] page1 = dao.getVisitStatInfo(1, 12);
		assertTrue(((String) page1[0]).contains("viewPage('2')"));
		HashMap first = ((ArrayList<HashMap>) page1[1]).get(0);
		assertEquals("2024-01", first.get("statMonth"));
		assertEquals(10, first.get("topics"));
		Object[] page2 = dao.getVisitStatInfo(2, 12);
		// The rows are running totals and each month shows its rise over the one before: 130 - 120
		// = 10 topics, 260 - 240 = 20 replies, 13 - 12 = 1 user; 2024-01 has none before and shows
		// its own 10.
		HashMap month13 = ((ArrayList<HashMap>) page2[1]).get(0);
		assertEquals("2025-01", month13.get("statMonth"));
		assertEquals(10, month13.get("topics"));
		assertEquals(20, month13.get("replies"));
		assertEquals(1, month13.get("users"));
		assertEquals(169 - 144, month13.get("visits"));
	}

	@Test
	public void topBoardsAndTopics() throws Exception {
		Object[] boards = dao.getTopBoardsInfo();
		assertEquals("b1", ((ArrayList<BoardVO>) boards[0]).get(0).boardName);
		assertEquals("b1", ((ArrayList<BoardVO>) boards[1]).get(0).boardName);
		ArrayList<HashMap> recent = (ArrayList<HashMap>) boards[2];
		assertEquals(1, recent.size());
		assertEquals("2", recent.get(0).get("ct"));

		// a removed topic stays out of both lists
		TestApp.sql("insert into ejmb_topic(topicID,title,boardName,visits,replies,state,createTime) values(4,'t4','b1',50,50,'R',NOW())");
		// Topic 4 would lead both lists, so its absence proves state R is left out; it is deleted
		// right away.
		Object[] topics = dao.getTopTopicsInfo();
		TestApp.sql("delete from ejmb_topic where topicID=4");
		ArrayList<HashMap> byVisits = (ArrayList<HashMap>) topics[0];
		assertEquals(2, byVisits.size());
		// Topic 3 stays out despite 100 visits; it differs from topics 1 and 2 in board and in its
		// 2020 createTime.
		assertEquals("1", byVisits.get(0).get("TOPICID"));
		assertEquals("2", ((ArrayList<HashMap>) topics[1]).get(0).get("TOPICID"));
	}

	@Test
	public void adminUsers() throws Exception {
		ArrayList<HashMap> admins = dao.getAdminUsersInfo();
		assertEquals(1, admins.size());
		assertEquals("admin", admins.get(0).get("USERID"));
		TestApp.sql("insert into ejmb_user(userID,groupID) values('tom','G')");
		BoardDAO.getInstance().modifyModerator("b2", "tom");
		CacheManager.getInstance().loadModerators();
		assertEquals(2, dao.getAdminUsersInfo().size());
	}
}
