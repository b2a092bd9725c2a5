/*
 * Tests TrashBoxDAO on one copied app: recording deleted topics and replies in ejmb_trash_box,
 * searching it, restoring rows to topics, replies and board counters, deleting them for good, and
 * purging old ones. A row with replyID 0 stands for a whole topic, any other for one reply. Each
 * test uses its own board or topic ids, so rows from one don't reach another's assertions.
 */
package com.alvero.ejmb;

import static org.junit.Assert.*;

import com.alvero.common.util.DBManager;
import com.alvero.ejmb.common.CacheManager;
import com.alvero.ejmb.data.BoardDAO;
import com.alvero.ejmb.data.TrashBoxDAO;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class TrashBoxTest {
	static TrashBoxDAO dao;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		dao = TrashBoxDAO.getInstance();
	}

	/**
	 * addTrashes takes one array per column; this repeats one board, title and IP to the length of
	 * the id arrays and closes the connection afterwards.
	 */
	static void trash(String[] topicIDs, String[] replyIDs, String board, String title, String ip, String user) throws Exception {
		String[] boards = new String[topicIDs.length], titles = new String[topicIDs.length], ips = new String[topicIDs.length];
		java.util.Arrays.fill(boards, board);
		java.util.Arrays.fill(titles, title);
		java.util.Arrays.fill(ips, ip);
		Connection con = DBManager.getInstance().getConnection();
		try {
			dao.addTrashes(topicIDs, replyIDs, boards, titles, ips, user, con);
		} finally {
			con.close();
		}
	}

	@Test
	public void addTrashesBindsEachColumn() throws Exception {
		Connection con = DBManager.getInstance().getConnection();
		// Every column differs between the two rows, so a value in the wrong column would show in
		// a query below.
		dao.addTrashes(new String[] {"1", "2"}, new String[] {"0", "10"}, new String[] {"ba", "bb"},
			new String[] {"topic one", "topic two"}, new String[] {"1.1.1.1", "2.2.2.2"}, "admin", con);
		con.close();
		assertEquals("ba", TestApp.query("select boardName from ejmb_trash_box where topicID=1 and replyID=0"));
		assertEquals("topic one", TestApp.query("select topicTitle from ejmb_trash_box where topicID=1"));
		assertEquals("10", TestApp.query("select replyID from ejmb_trash_box where topicID=2"));
		assertEquals("bb", TestApp.query("select boardName from ejmb_trash_box where topicID=2"));
		assertEquals("topic two", TestApp.query("select topicTitle from ejmb_trash_box where topicID=2"));
		assertEquals("2.2.2.2", TestApp.query("select remoteIP from ejmb_trash_box where topicID=2"));
		assertEquals("admin", TestApp.query("select deleteUser from ejmb_trash_box where topicID=2"));
	}

	@Test
	public void searchWithFiltersAndPages() throws Exception {
		// 17 replies of topic 300 by mod1 and topic 301 by admin; without trashType only reply
		// rows are listed, 17 in all, 15 on page 1 and 2 on page 2, and trashType topic gives the
		// replyID 0 row.
		String[] topics = new String[17], replies = new String[17];
		for (int i = 0; i < 17; i++) {
			topics[i] = "300";
			replies[i] = String.valueOf(3000 + i);
		}
		trash(topics, replies, "s", "hello world", "10.0.0.1", "mod1");
		trash(new String[] {"301"}, new String[] {"0"}, "s", "a topic", "10.0.0.2", "admin");
		Object[] page2 = dao.searchTrashBox(TestApp.form("boardName", "s"), 2);
		assertEquals(2, ((ArrayList<HashMap>) page2[1]).size());
		assertTrue(((String) page2[0]).contains("&nbsp;17&nbsp;"));
		Object[] topic = dao.searchTrashBox(TestApp.form("boardName", "s", "trashType", "topic"), 1);
		assertEquals("301", ((ArrayList<HashMap>) topic[1]).get(0).get("TOPICID"));
		// topicTitle matches any part of the title, while remoteIP and deleteUser match whole
		// values unless a trailing * makes them prefixes, so 10.0.0 and mod find nothing.
		assertEquals(15, ((ArrayList<HashMap>) dao.searchTrashBox(TestApp.form("boardName", "s", "topicTitle", "lo wor",
			"remoteIP", "10.0.*", "deleteUser", "mod*"), 1)[1]).size());
		assertNull(dao.searchTrashBox(TestApp.form("boardName", "s", "remoteIP", "10.0.0"), 1)[1]);
		assertNull(dao.searchTrashBox(TestApp.form("boardName", "s", "deleteUser", "mod"), 1)[1]);
		assertNull(dao.searchTrashBox(TestApp.form("boardName", "s", "topicTitle", "bye"), 1)[1]);
		// days=3 finds what was deleted two days ago or earlier
		assertNull(dao.searchTrashBox(TestApp.form("boardName", "s", "days", "3"), 1)[1]);
		// The rows just trashed are too recent for days=3; a row from 2000 is the first it finds.
		TestApp.sql("insert into ejmb_trash_box(topicID,replyID,boardName,createTime) values(302,5,'s','2000-01-01 00:00:00')");
		assertEquals("302", ((ArrayList<HashMap>) dao.searchTrashBox(TestApp.form("boardName", "s", "days", "3"), 1)[1]).get(0).get("TOPICID"));
	}

	@Test
	public void restoreOneReplyAndOneTopic() throws Exception {
		// Board r is created and cached first, so restoring can update its cached counters.
		BoardDAO.getInstance().addBoard("r");
		CacheManager.getInstance().loadBoards();
		// Topic 50 is open with reply 500 removed and 501 live; topic 51 is removed whole.
		TestApp.sql("insert into ejmb_topic(topicID,boardName,replies,state) values(50,'r',1,'N');\n"
			+ "insert into ejmb_topic(topicID,boardName,replies,state) values(51,'r',0,'R');\n"
			+ "insert into ejmb_reply(replyID,topicID,state,createTime) values(500,50,'R',NOW());\n"
			+ "insert into ejmb_reply(replyID,topicID,state,createTime) values(501,50,'N',NOW())");
		trash(new String[] {"50", "51"}, new String[] {"500", "0"}, "r", "t", "1.1.1.1", "admin");
		int replies = CacheManager.getInstance().getBoard("r").replies;
		// Restoring reply 500 sets it to N, takes topic 50 from 1 to 2 replies and adds one to the
		// cached board.
		dao.restoreTrash(TestApp.form("tid", "50", "rid", "500", "bid", "r"));
		assertEquals("N", TestApp.query("select state from ejmb_reply where replyID=500"));
		assertEquals("2", TestApp.query("select replies from ejmb_topic where topicID=50"));
		assertEquals(replies + 1, CacheManager.getInstance().getBoard("r").replies);
		// rid 0 restores the topic itself; the cached board then has 2 topics and no trash rows of
		// r remain.
		dao.restoreTrash(TestApp.form("tid", "51", "rid", "0", "bid", "r"));
		assertEquals("N", TestApp.query("select state from ejmb_topic where topicID=51"));
		assertEquals(2, CacheManager.getInstance().getBoard("r").topics);
		assertEquals("0", TestApp.query("select COUNT(*) from ejmb_trash_box where boardName='r'"));
	}

	@Test
	public void restoreByFilter() throws Exception {
		// Both replies of topic 60 start removed, with the topic's replies at 0.
		TestApp.sql("insert into ejmb_topic(topicID,boardName,replies,state) values(60,'综合讨论',0,'N');\n"
			+ "insert into ejmb_reply(replyID,topicID,state) values(600,60,'R');\n"
			+ "insert into ejmb_reply(replyID,topicID,state) values(601,60,'R')");
		trash(new String[] {"60", "60"}, new String[] {"600", "601"}, "综合讨论", "t", "1.1.1.1", "admin");
		MockHttpServletRequest request = TestApp.form("boardName", "综合讨论");
		request.setCharacterEncoding("UTF-8");
		// Restores every row matching the form; with UTF-8 declared the Chinese board name is
		// taken as given.
		dao.restoreTrashes(request);
		assertEquals("2", TestApp.query("select COUNT(*) from ejmb_reply where topicID=60 and state='N'"));
		assertEquals("2", TestApp.query("select replies from ejmb_topic where topicID=60"));
		assertEquals(2, CacheManager.getInstance().getBoard("综合讨论").replies);
		assertEquals("0", TestApp.query("select COUNT(*) from ejmb_trash_box where topicID=60"));
	}

	@Test
	public void deleteForGood() throws Exception {
		// Replies 700 and 701 belong to topic 71, which has no ejmb_topic row, so deleting them
		// works from the trash rows alone.
		TestApp.sql("insert into ejmb_topic(topicID,boardName,state) values(70,'d','R');\n"
			+ "insert into ejmb_reply(replyID,topicID,state) values(700,71,'R');\n"
			+ "insert into ejmb_reply(replyID,topicID,state) values(701,71,'R')");
		trash(new String[] {"70"}, new String[] {"0"}, "d", "t", "1.1.1.1", "admin");
		trash(new String[] {"71", "71"}, new String[] {"700", "701"}, "d", "t", "1.1.1.1", "admin");
		dao.deleteTrash(TestApp.form("tid", "70", "rid", "0"));
		assertNull(TestApp.query("select topicID from ejmb_topic where topicID=70"));
		// Deleting by board removes the remaining rows of d and the replies they name.
		dao.deleteTrashes(TestApp.form("boardName", "d"));
		assertNull(TestApp.query("select replyID from ejmb_reply where topicID=71"));
		assertEquals("0", TestApp.query("select COUNT(*) from ejmb_trash_box where boardName='d'"));
	}

	@Test
	public void cleanExpiredTrashes() throws Exception {
		// The trash row for 80 is from 2000 and for 81 from now, so only 80 is purged with its
		// topic; reply 800, whose topic 82 has neither a topic nor a trash row, is removed as
		// well.
		TestApp.sql("insert into ejmb_topic(topicID,boardName,state) values(80,'e','R');\n"
			+ "insert into ejmb_topic(topicID,boardName,state) values(81,'e','R');\n"
			+ "insert into ejmb_reply(replyID,topicID,state) values(800,82,'R');\n"
			+ "insert into ejmb_trash_box(topicID,replyID,boardName,createTime) values(80,0,'e','2000-01-01 00:00:00');\n"
			+ "insert into ejmb_trash_box(topicID,replyID,boardName,createTime) values(81,0,'e',NOW())");
		dao.cleanExpiredTrashes();
		assertNull(TestApp.query("select topicID from ejmb_topic where topicID=80"));
		assertEquals("81", TestApp.query("select topicID from ejmb_trash_box where boardName='e'"));
		assertEquals("81", TestApp.query("select topicID from ejmb_topic where topicID=81"));
		assertNull(TestApp.query("select replyID from ejmb_reply where replyID=800"));
	}
}
