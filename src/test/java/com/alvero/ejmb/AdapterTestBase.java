/*
 * Abstract JUnit suite that runs the same board, trash-box and statistics checks against another
 * database. A subclass calls start with a JDBC URL, credentials, an adapter name and schema files,
 * and the inherited tests then use the DAOs and caches on that database. The tests insert fixed
 * topic IDs into one shared database.
 */
package com.alvero.ejmb;

import static org.junit.Assert.*;

import com.alvero.common.util.DBManager;
import com.alvero.ejmb.common.CacheManager;
import com.alvero.ejmb.data.BoardDAO;
import com.alvero.ejmb.data.BoardDAO.BoardVO;
import com.alvero.ejmb.data.StatDAO;
import com.alvero.ejmb.data.TrashBoxDAO;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** The board's statements on another database: each subclass starts the web app with its adapter. */
public abstract class AdapterTestBase {
	/** Loads the schema files into the database, then starts the web app on it. */
	static void start(String url, String user, String password, String adapter, String... schemas) throws Exception {
		// Each schema file is read whole as UTF-8 and passed to TestApp.sql with a fresh
		// DriverManager connection, before the app starts.
		for (String schema : schemas) {
			TestApp.sql(DriverManager.getConnection(url, user, password), new String(Files.readAllBytes(Paths.get(schema)), "UTF-8"));
		}
		// The driver class name comes from the driver that DriverManager finds for the URL, so the
		// pool uses the same driver that loaded the schema.
		TestApp.start("url", url, "user", user, "password", password, "sqlAdapter", adapter,
			"driver", DriverManager.getDriver(url).getClass().getName());
	}

	@Test
	public void boardsAndTheirStatistics() throws Exception {
		BoardDAO.getInstance().addBoard("b1");
		BoardDAO.getInstance().addBoard("b2");
		// Both topics are in b1 and created now, with 2 and 1 replies, so the board shows 2
		// topics, 3 replies and 2 posts today. Board b2 has none.
		TestApp.sql("insert into ejmb_topic(topicID,title,boardName,visits,replies,state,lastPostTime,createTime) values(1,'t1','b1',3,2,'N',NOW(),NOW());\n"
			+ "insert into ejmb_topic(topicID,title,boardName,visits,replies,state,lastPostTime,createTime) values(2,'t2','b1',8,1,'N',NOW(),NOW())");
		CacheManager.getInstance().loadBoards();
		BoardVO board = CacheManager.getInstance().getBoard("b1");
		assertEquals(2, board.topics);
		assertEquals(3, board.replies);
		assertEquals(2, board.todayPosts);
		assertEquals("t2", board.lastTopicTitle);
		assertEquals(0, CacheManager.getInstance().getBoard("b2").topics);

		// top[0] is expected to be led by topic 2, which has more visits (8 against 3), and top[1]
		// by topic 1, which has more replies (2 against 1).
		Object[] top = StatDAO.getInstance().getTopTopicsInfo();
		assertEquals("2", ((ArrayList<HashMap>) top[0]).get(0).get("TOPICID"));
		assertEquals("1", ((ArrayList<HashMap>) top[1]).get(0).get("TOPICID"));
	}

	@Test
	public void trashBoxPage2() throws Exception {
		// Seventeen trash rows in board t with reply IDs 100 to 116; the assertions imply a first
		// page of 15, leaving 2 rows for page 2.
		String[] topics = new String[17], replies = new String[17], boards = new String[17];
		Arrays.fill(topics, "9");
		Arrays.fill(boards, "t");
		for (int i = 0; i < 17; i++) replies[i] = String.valueOf(100 + i);
		Connection con = DBManager.getInstance().getConnection();
		TrashBoxDAO.getInstance().addTrashes(topics, replies, boards, boards, boards, "admin", con);
		// Closed by hand because addTrashes runs on the caller's connection.
		con.close();
		Object[] page2 = TrashBoxDAO.getInstance().searchTrashBox(TestApp.form("boardName", "t"), 2);
		assertEquals(2, ((ArrayList<HashMap>) page2[1]).size());
		assertEquals("t", ((ArrayList<HashMap>) page2[1]).get(0).get("BOARDNAME"));
	}

	@Test
	public void monthlyHistory() throws Exception {
		// Three rows spread over two months; the monthly list is expected to hold two entries in
		// ascending month order.
		TestApp.sql("insert into ejmb_visit_stat(statDate,topics,replies,users,visits) values('2026-10-05',1,2,3,4);\n"
			+ "insert into ejmb_visit_stat(statDate,topics,replies,users,visits) values('2026-11-05',5,6,7,8);\n"
			+ "insert into ejmb_visit_stat(statDate,topics,replies,users,visits) values('2026-11-20',6,8,9,10)");
		ArrayList<HashMap> months = (ArrayList<HashMap>) StatDAO.getInstance().getVisitStatInfo(1, 12)[1];
		assertEquals(2, months.size());
		assertEquals("2026-10", months.get(0).get("statMonth"));
		assertEquals("2026-11", months.get(1).get("statMonth"));
		assertEquals(5, months.get(1).get("topics"));
		assertEquals(6, months.get(1).get("visits"));
	}
}
