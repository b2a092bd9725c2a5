package com.alvero.ejmb;

import org.junit.BeforeClass;

/** OracleAdapter on HSQLDB in its Oracle mode, the stand-in for an Oracle server. */
public class OracleTest extends AdapterTestBase {
	@BeforeClass
	public static void start() throws Exception {
		// Oracle syntax mode lets oracle.sql and the adapter's statements run on an in-memory
		// database.
		start("jdbc:hsqldb:mem:ora;sql.syntax_ora=true", "SA", "", "sql.OracleAdapter", "src/main/webapp/WEB-INF/db/oracle.sql");
	}
}
