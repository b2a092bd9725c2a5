/*
 * CacheManager tests on a started TestApp with two boards whose moderator lists overlap and four
 * topics, one of them in state R. They cover IP area lookup, reply IP stamps, the merged moderator
 * list, and the hot-topic lists, including how those lists follow the display settings.
 */
package com.alvero.ejmb;

import static org.junit.Assert.*;

import com.alvero.ejmb.common.BoardSetting;
import com.alvero.ejmb.common.CacheManager;
import com.alvero.ejmb.data.BoardDAO;

import org.junit.BeforeClass;
import org.junit.Test;

public class CacheTest {
	static CacheManager cache = CacheManager.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		BoardDAO.getInstance().addBoard("b1");
		BoardDAO.getInstance().addBoard("b2");
		TestApp.sql("update ejmb_board set moderator='a,b' where boardName='b1';\n"
			+ "update ejmb_board set moderator='b,c' where boardName='b2';\n"
			+ "insert into ejmb_topic(topicID,title,boardName,replies) values(1,'t1','b1',5);\n"
			+ "insert into ejmb_topic(topicID,title,boardName,replies) values(2,'t2','b1',3);\n"
			+ "insert into ejmb_topic(topicID,title,boardName,replies,state) values(3,'t3','b1',7,'R');\n"
			+ "insert into ejmb_topic(topicID,title,boardName,replies) values(4,'t4','b2',9)");
		cache.loadBoards();
	}

	@Test
	public void ipAreaFromGbkFile() {
		// A listed address maps to its area name, and an unlisted one gives null.
		assertEquals("本机", cache.getIPArea("127.0.0.1"));
		assertNull(cache.getIPArea("8.8.8.8"));
	}

	@Test
	public void replyIPStampsCountUp() throws Exception {
		cache.addReplyIPToCache("1.2.3.4");
		cache.addReplyIPToCache("1.2.3.4");
		// Adding the same IP twice makes its stamp end with _2.
		assertTrue(cache.getReplyIPStamp("1.2.3.4").endsWith("_2"));
	}

	@Test
	public void moderatorsOfAllBoards() {
		cache.loadModerators();
		// a,b and b,c merge into one comma-wrapped list with b appearing once.
		assertEquals(",a,b,c,", cache.getModerators());
	}

	@Test
	public void hotTopics() throws Exception {
		// Board b1 lists t1 (5 replies) before t2 (3) and leaves out t3, which is in state R. ALL
		// has 3 topics, led by t4 with 9 replies.
		assertEquals("t1", cache.getHotTopics("b1").get(0).title);
		assertEquals(2, cache.getHotTopics("b1").size());
		assertEquals("t4", cache.getHotTopics("ALL").get(0).title);
		assertEquals(9, cache.getHotTopics("ALL").get(0).replies);
		assertEquals(3, cache.getHotTopics("ALL").size());

		// With hotTopicCount 1, the reloaded ALL list holds one topic.
		BoardSetting.getInstance().setValues("display", TestApp.form("hotTopicCount", "1"));
		assertTrue(cache.loadAllHotTopics());
		assertEquals(1, cache.getHotTopics("ALL").size());
		TestApp.sql("delete from ejmb_topic where topicID=4");
		// After topic 4 is deleted from the table, the cache still returns t4, so the lists change
		// only when they are reloaded.
		assertEquals("t4", cache.getHotTopics("ALL").get(0).title);

		BoardSetting.getInstance().setValues("display", TestApp.form("showHotTopics", "no"));
		assertTrue(cache.loadAllHotTopics());
		// With showHotTopics set to no, the reloaded list still has entries, now led by t1.
		assertEquals("t1", cache.getHotTopics("ALL").get(0).title);
	}
}
