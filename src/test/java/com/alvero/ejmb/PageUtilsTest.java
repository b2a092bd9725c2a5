/*
 * Tests PageUtils: page-link HTML, parameter decoding and escaping, string trimming, URL
 * splitting, referer and user-agent checks, and the header, title, footer and menu fragments.
 * TestApp.start runs once first, since the fragments read the copied settings.
 */
package com.alvero.ejmb;

import static org.junit.Assert.*;

import com.alvero.ejmb.data.UserDAO.UserInfo;
import com.alvero.ejmb.util.PageUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class PageUtilsTest {
	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Test
	public void pageLinks() {
		// 100 rows at 15 per page make 7 pages, so page 8 is never linked; the total sits in EM,
		// the current page 3 in strong, with prev and next pointing to 2 and 4.
		String html = PageUtils.getPageHTMLStr(100, 3, 15, 0);
		assertTrue(html.contains("<EM>&nbsp;100&nbsp;</EM>"));
		assertTrue(html.contains("viewPage('2');\" class=\"prev\""));
		assertTrue(html.contains("<strong>&nbsp;3&nbsp;</strong>"));
		assertTrue(html.contains("viewPage('4');\" class=\"next\""));
		assertFalse(html.contains("viewPage('8')"));
		assertFalse(PageUtils.getPageHTMLStr(10, 1, 15, 0).contains("prev"));
		// With last argument 50, the link after the ellipsis is page 50, not the 100 pages that
		// 1000 rows at 10 make; around page 12 the links start at page 3.
		html = PageUtils.getPageHTMLStr(1000, 12, 10, 50);
		assertTrue(html.contains("viewPage('3')"));
		assertTrue(html.contains("...&nbsp;50&nbsp;"));
		assertFalse(html.contains("viewPage('2')"));
	}

	@Test
	public void parameters() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// GBK bytes read as ISO-8859-1, as a container without a request encoding hands them over;
		// getParam must rebuild 中文 and trim the spaces.
		request.addParameter("name", new String(" 中文 ".getBytes("GBK"), "ISO-8859-1"));
		request.addParameter("html", "<b>\"x\"</b>");
		request.addParameter("page", "2");
		request.addParameter("empty", "");
		assertEquals("中文", PageUtils.getParam(request, "name"));
		assertEquals("", PageUtils.getParam(request, "missing"));
		assertEquals("&lt;b&gt;&quot;x&quot;&lt;/b&gt;", PageUtils.getHTMLParam(request, "html"));
		// page and the empty parameter are left out, and only quotes are escaped, so <b> stays
		// raw.
		assertEquals("<input type=hidden name=\"name\" value=\"中文\">\n"
			+ "<input type=hidden name=\"html\" value=\"<b>&quot;x&quot;</b>\">\n", PageUtils.getQueryFields(request));
		// Once UTF-8 is declared, getParam takes the value as given.
		request.setCharacterEncoding("UTF-8");
		request.setParameter("name", "中文");
		assertEquals("中文", PageUtils.getParam(request, "name"));
	}

	@Test
	public void stringsAndPaths() {
		// Each Chinese character counts as more than one unit, so 中文字符 at 5 gives 中文; a longer
		// string is cut below the limit (abcdef at 4 gives abc), while abc at 3 fits whole.
		assertEquals("abc", PageUtils.trimToSize("abc", 3));
		assertEquals("abc", PageUtils.trimToSize("abcdef", 4));
		assertEquals("中文", PageUtils.trimToSize("中文字符", 5));
		assertNull(PageUtils.trimToSize(null, 5));
		assertEquals("http://host:8080", PageUtils.getRootPath("http://host:8080/ejmb/a.jsp?x=1"));
		assertEquals("http://host", PageUtils.getRootPath("http://host"));
		assertEquals("", PageUtils.getRootPath("/ejmb/a.jsp"));
		assertEquals("/ejmb/a.jsp?x=1", PageUtils.getRelativePath("http://host:8080/ejmb/a.jsp?x=1"));
		assertEquals("/", PageUtils.getRelativePath("http://host"));
		assertEquals("a.jsp", PageUtils.getRelativePath("a.jsp"));
	}

	@Test
	public void refererAndUserAgent() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("board.local");
		PageUtils.checkReferer(request);
		assertFalse(PageUtils.isUserAgent(request));
		request.addHeader("referer", "http://board.local/ejmb/index.jsp");
		PageUtils.checkReferer(request);
		assertTrue(PageUtils.isUserAgent(request));
		// A host that only begins with board.local counts as foreign, like any other host:
		// checkReferer throws and the path falls back to /.
		for (String referer : new String[] {"http://board.local.other.site/x?a=1", "http://other.site/x"}) {
			request = new MockHttpServletRequest();
			request.setServerName("board.local");
			request.addHeader("referer", referer);
			try {
				PageUtils.checkReferer(request);
				fail();
			} catch (Exception e) {
				assertEquals("Illegal request", e.getMessage());
			}
			assertEquals("/", PageUtils.getPathFromReferer(request));
		}
		MockHttpServletRequest own = new MockHttpServletRequest();
		own.setServerName("board.local");
		own.addHeader("referer", "http://Board.Local:8080/ejmb/a.jsp?x=1");
		PageUtils.checkReferer(own);
		assertEquals("/ejmb/a.jsp?x=1", PageUtils.getPathFromReferer(own));
		// request still holds the last foreign referer, which gives false; adding a User-Agent
		// header makes it true.
		assertFalse(PageUtils.isUserAgent(request));
		request.addHeader("User-Agent", "Mozilla/5.0");
		assertTrue(PageUtils.isUserAgent(request));
	}

	@Test
	public void fragmentsCarrySettings() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ejmb/index.jsp");
		request.setContextPath("/ejmb");
		MockHttpServletRequest other = new MockHttpServletRequest("GET", "/ejmb/index.jsp");
		other.setContextPath("/ejmb");
		other.setServerName("other.site");
		assertTrue(PageUtils.getHeader(other, null).contains("http://other.site/ejmb/"));
		assertEquals("<H2><A href=\"http://localhost/ejmb/\">Forum_留言板控制台</A></H2>", PageUtils.getHeader(request, null));
		assertEquals("首页 - Forum", PageUtils.getTitle("首页"));
		String footer = PageUtils.getFooter(request);
		assertTrue(footer.contains("GMT+8"));
		assertTrue(footer.contains("mailto:admin@localhost"));
		assertTrue(footer.contains("<A href=\"http://localhost:8080/ejmb/\" target=_blank>Forum</A>"));

		assertFalse(PageUtils.getHeaderMenu(request, null)[0].contains("退出"));
		assertNull(PageUtils.getHeaderMenu(request, null)[1]);
		UserInfo user = new UserInfo();
		user.userID = "tom";
		// The logout link carries this session token as sid.
		request.getSession().setAttribute("token", "T1");
		String[] menu = PageUtils.getHeaderMenu(request, user);
		assertTrue(menu[0].contains("<LI class=txt>tom</LI>"));
		assertTrue(menu[0].contains("/ejmb/perform.jsp?act=lgt&sid=T1"));
		assertFalse(menu[0].contains("后台管理"));
		user.groupID = 'A';
		menu = PageUtils.getHeaderMenu(request, user);
		assertTrue(menu[0].contains("后台管理"));
		assertTrue(menu[1].contains("/ejmb/stat/flux.jsp"));
	}
}
