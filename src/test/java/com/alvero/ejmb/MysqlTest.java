/*
 * Runs AdapterTestBase's checks on the MySQL adapter against the server at EJMB_MYSQL_URL,
 * skipping the class when that variable is unset.
 */
package com.alvero.ejmb;

import java.sql.DriverManager;

import org.junit.Assume;
import org.junit.BeforeClass;

/** MysqlAdapter on a MariaDB server; EJMB_MYSQL_URL says where it is (.ci/run sets it). */
public class MysqlTest extends AdapterTestBase {
	@BeforeClass
	public static void start() throws Exception {
		String url = System.getenv("EJMB_MYSQL_URL");
		Assume.assumeNotNull(url);
		// Drops the forum's tables first so mysql.sql builds them on an empty database.
		TestApp.sql(DriverManager.getConnection(url, "ejmb", "ejmb"), "DROP TABLE IF EXISTS ejmb_group, ejmb_user, ejmb_board, ejmb_topic,"
			+ " ejmb_reply, ejmb_trash_box, ejmb_moderator_log, ejmb_report_log, ejmb_censor_log, ejmb_visit_stat, ejmb_backup_task");
		start(url, "ejmb", "ejmb", "sql.MysqlAdapter", "src/main/webapp/WEB-INF/db/mysql.sql");
	}
}
