package com.alvero.ejmb;

import com.alvero.common.util.DBManager;
import com.alvero.common.util.XMLUtils;
import com.alvero.ejmb.common.ContextListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.stream.Stream;

import javax.servlet.ServletContextEvent;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Element;

/**
 * Starts the web app as Tomcat does: a copy of src/main/webapp in a temporary folder, and
 * ContextListener with a ServletContext whose real path ends with a separator.
 */
public class TestApp {
	public static String realPath;

	/** @param database name, value, ... of config.xml's database attributes to change */
	public static void start(String... database) throws Exception {
		Path src = Paths.get("src/main/webapp");
		Path dir = Files.createTempDirectory("ejmb");
		try (Stream<Path> files = Files.walk(src)) {
			for (Iterator<Path> it = files.iterator(); it.hasNext();) {
				Path p = it.next();
				// Files.walk yields a folder before its contents, so copying a folder creates it
				// before its files arrive. The root is skipped because the temp folder already
				// exists.
				if (!p.equals(src)) Files.copy(p, dir.resolve(src.relativize(p).toString()));
			}
		}
		// The trailing separator lets the app append paths such as "WEB-INF/conf/config.xml"
		// directly.
		realPath = dir.toString() + File.separator;
		File config = new File(realPath + "WEB-INF/conf/config.xml");
		Element root = XMLUtils.loadXMLFile(config);
		// Name/value pairs: an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < database.length; i += 2) {
			XMLUtils.getSubElement(root, "database").setAttribute(database[i], database[i + 1]);
		}
		XMLUtils.saveXMLDocToFile(root.getOwnerDocument(), config);
		MockServletContext context = new MockServletContext() {
			// Every path maps to the copy's root.
			public String getRealPath(String path) {
				return realPath;
			}
		};
		// Each call makes a new copy and restarts the app. realPath points at the latest copy.
		new ContextListener().contextInitialized(new ServletContextEvent(context));
	}

	/** @return a request with the given parameter names and values */
	public static MockHttpServletRequest form(String... values) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		for (int i = 0; i < values.length; i += 2) request.addParameter(values[i], values[i + 1]);
		return request;
	}

	/** Runs each statement, split at ";\n" (a schema file's text works too), on the given or the app's database. */
	public static void sql(Connection conn, String statements) throws SQLException {
		if (conn == null) conn = DBManager.getInstance().getConnection();
		try {
			// Splits at ';' followed by a line break, so a ';' within a line doesn't split. Pieces
			// holding only "--" comment lines are skipped.
			for (String s : statements.split(";\\s*\n")) {
				if (s.replaceAll("(?m)^--.*$", "").trim().length() > 0) conn.createStatement().execute(s);
			}
		} finally {
			// A connection passed in is closed as well.
			conn.close();
		}
	}

	public static void sql(String statements) throws SQLException {
		// The added terminator makes the last statement split like the others.
		sql(null, statements + ";\n");
	}

	/** @return the first column of the first row, or null */
	public static String query(String sql) throws SQLException {
		Connection conn = DBManager.getInstance().getConnection();
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			// Also null when the first column holds SQL NULL, which the runStamp checks rely on.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			conn.close();
		}
	}
}
