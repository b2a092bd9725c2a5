/*
 * Checks, with no database, the SQL each adapter builds: paging wrappers around one query, and
 * statements that init fills in with each dialect's sequences and date functions.
 */
package com.alvero.ejmb;

import static org.junit.Assert.*;

import com.alvero.ejmb.data.SqlAdapter;
import com.alvero.ejmb.data.sql.HsqldbAdapter;
import com.alvero.ejmb.data.sql.MysqlAdapter;
import com.alvero.ejmb.data.sql.OracleAdapter;
import com.alvero.ejmb.data.sql.SqlServerAdapter;

import org.junit.Test;

public class SqlAdapterTest {
	/**
	 * 15 rows per page over a query ordered by c DESC; rows is the total, which in these outputs
	 * only SQL Server's last page uses.
	 */
	static String page(SqlAdapter adapter, int page, int rows) {
		return adapter.getPageQuerySql(new StringBuilder("select a from t order by c DESC"), page, 15, rows);
	}

	@Test
	public void hsqldbAndMysqlPaging() {
		assertEquals("select a from t order by c DESC limit 15 offset 0", page(new HsqldbAdapter(), 1, 40));
		assertEquals("select a from t order by c DESC limit 15 offset 30", page(new HsqldbAdapter(), 3, 40));
		// MySQL takes offset,count, so page 2 starts at 15.
		assertEquals("select a from t order by c DESC limit 0,15", page(new MysqlAdapter(), 1, 40));
		assertEquals("select a from t order by c DESC limit 15,15", page(new MysqlAdapter(), 2, 40));
	}

	@Test
	public void oraclePagingAndStatements() throws Exception {
		OracleAdapter adapter = new OracleAdapter();
		// ROWNUM keeps rows up to page*15 = 45, then those past 30.
		assertEquals("select * from (select page_a.*, ROWNUM as page_row from (select a from t order by c DESC) page_a"
			+ " where ROWNUM <= 45) where page_row > 30", page(adapter, 3, 40));
		// Oracle ids come from ejmb_*_seq.NEXTVAL and times from SYSDATE.
		adapter.init();
		assertEquals("insert into ejmb_board(boardID,boardName,createTime) values(ejmb_board_seq.NEXTVAL,?,SYSDATE)", adapter.Board_Insert);
		assertTrue(adapter.BackupTask_Insert.contains("(taskID,inputFile") && adapter.BackupTask_Insert.contains("values(ejmb_backup_task_seq.NEXTVAL,?"));
		assertEquals("select ym from (select SUBSTR(statDate,1,7) ym from ejmb_visit_stat) a group by ym", adapter.VisitStat_GetMonths);
		assertTrue(adapter.VisitStat_GetList.contains("SUBSTR(statDate,1,7) ym"));
		assertFalse(adapter.User_Insert.contains("NOW()"));
	}

	@Test
	public void sqlServerPagingAndStatements() throws Exception {
		SqlServerAdapter adapter = new SqlServerAdapter();
		assertEquals("select TOP 15 a from t order by c DESC", page(adapter, 1, 40));
		// TOP page*15 rows, the last 15 of those taken by reversed order, then the original order
		// restored; page 3 has only 40 - 30 = 10 rows left.
		assertEquals("select * from (select TOP 15 * from (select TOP 30 a from t order by c DESC) page_a order by c ASC)"
			+ " page_b order by c DESC", page(adapter, 2, 40));
		assertEquals("select * from (select TOP 10 * from (select TOP 45 a from t order by c DESC) page_a order by c ASC)"
			+ " page_b order by c DESC", page(adapter, 3, 40));
		adapter.init();
		assertEquals("update ejmb_user set lastVisited=GETDATE() where userID=?", adapter.User_ModLastVisited);
	}
}
