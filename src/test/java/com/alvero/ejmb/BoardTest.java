/*
 * Tests of BoardDAO and the board cache on a started TestApp. They cover adding boards with
 * rejection of duplicate names, per-board statistics and their recount, renaming a board along
 * with its topics and trash rows, checking moderators against user accounts, and deleting a board
 * with everything under it. The tests share one database and one cache, so each uses its own board
 * names and topic IDs.
 */
package com.alvero.ejmb;

import static org.junit.Assert.*;

import com.alvero.ejmb.common.CacheManager;
import com.alvero.ejmb.data.BoardDAO;
import com.alvero.ejmb.data.BoardDAO.BoardVO;

import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class BoardTest {
	static BoardDAO dao;
	static CacheManager cache = CacheManager.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		dao = BoardDAO.getInstance();
	}

	/**
	 * createTime is spliced in as SQL text, so callers pass either a quoted literal or NOW().
	 */
	static void addTopic(int id, String board, int replies, String createTime) throws SQLException {
		TestApp.sql("insert into ejmb_topic(topicID,title,boardName,replies,state,lastPostTime,createTime) values("
			+ id + ",'t" + id + "','" + board + "'," + replies + ",'N',NOW()," + createTime + ")");
	}

	@Test
	public void addBoardsAndListTheirStatistics() throws Exception {
		dao.addBoard("b1");
		try {
			dao.addBoard("b1");
			fail();
		} catch (SQLException e) {
			assertEquals("版块名称不能重复", e.getMessage());
		}
		// Topic 10 has a fixed past creation time, while 11 and 12 are created now.
		addTopic(10, "b1", 1, "'2020-01-01 00:00:00'");
		addTopic(11, "b1", 2, "NOW()");
		addTopic(12, "b1", 0, "NOW()");
		// Two replies in state N and one in state R, all on topic 11.
		TestApp.sql("insert into ejmb_reply(topicID,state,createTime) values(11,'N',NOW());\n"
			+ "insert into ejmb_reply(topicID,state,createTime) values(11,'N',NOW());\n"
			+ "insert into ejmb_reply(topicID,state,createTime) values(11,'R',NOW())");
		cache.loadBoards();
		BoardVO board = cache.getBoard("b1");
		// Worked numbers: 3 topics; replies 1 + 2 + 0 = 3 from the topic rows; 4 posts today from
		// topics 11 and 12 plus the two N replies, with the R reply not counted; topic 12 is the
		// last topic.
		assertEquals(3, board.topics);
		assertEquals(3, board.replies);
		assertEquals(4, board.todayPosts);
		assertEquals("12", board.lastTopicID);
		assertEquals("t12", board.lastTopicTitle);
		assertNotNull(board.lastTopicTime);
		// The default board exists after start and has no topics.
		assertEquals(0, cache.getBoard("综合讨论").topics);
		cache.resetBoardTodayPosts();
		// The reset changes the same cached object, so the reference taken earlier sees 0.
		assertEquals(0, board.todayPosts);

		// statBoardInfo recounts the replies that are not removed
		TestApp.sql("update ejmb_topic set replies=9 where topicID=11");
		dao.statBoardInfo();
		assertEquals("2", TestApp.query("select replies from ejmb_topic where topicID=11"));
		assertEquals("0", TestApp.query("select replies from ejmb_topic where topicID=10"));
		assertEquals(2, board.replies);
	}

	@Test
	public void renameMovesTopicsAndTrash() throws Exception {
		dao.addBoard("old");
		dao.addBoard("taken");
		addTopic(20, "old", 0, "NOW()");
		TestApp.sql("insert into ejmb_trash_box(topicID,replyID,boardName) values(21,0,'old')");
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("oldBoardName", "old");
		request.addParameter("boardName", "taken");
		try {
			// Renaming onto an existing board name must throw SQLException.
			dao.updateBoard(request);
			fail();
		} catch (SQLException e) {
		}
		request.setParameter("boardName", "new");
		request.addParameter("brief", "brief");
		request.addParameter("viewStyle", "blue");
		// The rename moves topics and trash rows, removes the old board row, and saves the brief
		// and style.
		dao.updateBoard(request);
		assertEquals("new", TestApp.query("select boardName from ejmb_topic where topicID=20"));
		assertEquals("new", TestApp.query("select boardName from ejmb_trash_box where topicID=21"));
		assertEquals("0", TestApp.query("select COUNT(*) from ejmb_board where boardName='old'"));
		assertEquals("brief", TestApp.query("select brief from ejmb_board where boardName='new'"));
		assertEquals("blue", TestApp.query("select viewStyle from ejmb_board where boardName='new'"));
		// the same name only saves the brief and style
		request.setParameter("oldBoardName", "new");
		request.setParameter("viewStyle", "red");
		dao.updateBoard(request);
		assertEquals("red", TestApp.query("select viewStyle from ejmb_board where boardName='new'"));
	}

	@Test
	public void moderatorsMustBeUsers() throws Exception {
		// The list includes an empty entry. The result names the first missing user, and nothing
		// is saved, as the null moderator shows.
		assertEquals("用户名不存在：nobody", dao.modifyModerator("综合讨论", "admin,,nobody"));
		assertNull(TestApp.query("select moderator from ejmb_board where boardName='综合讨论'"));
		// A valid list is saved to both the table and the cache.
		assertEquals("OK", dao.modifyModerator("综合讨论", "admin"));
		assertEquals("admin", TestApp.query("select moderator from ejmb_board where boardName='综合讨论'"));
		assertEquals("admin", cache.getBoard("综合讨论").moderator);
	}

	@Test
	public void deleteTakesTopicsAndTrash() throws Exception {
		dao.addBoard("gone");
		// Loaded first so that the cache holds the board; the final null then shows that
		// deleteBoard removes it from the cache.
		cache.loadBoards();
		addTopic(30, "gone", 0, "NOW()");
		TestApp.sql("insert into ejmb_trash_box(topicID,replyID,boardName) values(31,0,'gone')");
		dao.deleteBoard("gone");
		assertEquals("0", TestApp.query("select COUNT(*) from ejmb_topic where boardName='gone'"));
		assertEquals("0", TestApp.query("select COUNT(*) from ejmb_trash_box where boardName='gone'"));
		assertEquals("0", TestApp.query("select COUNT(*) from ejmb_board where boardName='gone'"));
		assertNull(cache.getBoard("gone"));
	}
}
