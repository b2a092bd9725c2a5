package com.alvero.ejmb;

import org.junit.BeforeClass;

/** SqlServerAdapter on HSQLDB in its SQL Server mode, with GETDATE() from stubs/. */
public class SqlServerTest extends AdapterTestBase {
	@BeforeClass
	public static void start() throws Exception {
		// The stub script runs after the schema script.
		start("jdbc:hsqldb:mem:mss;sql.syntax_mss=true", "SA", "", "sql.SqlServerAdapter",
			"src/main/webapp/WEB-INF/db/sqlserver.sql", "stubs/sqlserver_getdate.sql");
	}
}
