/*
 * Tests cookie quick login and page login checks through PageUtils. Two users are inserted with a
 * login expiry one hour ahead, one of them in state S, and requests carry a Base32 cookie built
 * from the expiry and user ID. The tests also cover forwarding to the login page and group
 * resolution for administrators, moderators and guests.
 */
package com.alvero.ejmb;

import static org.junit.Assert.*;

import com.alvero.ejmb.data.BoardDAO;
import com.alvero.ejmb.data.UserDAO.UserInfo;
import com.alvero.ejmb.util.PageUtils;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Base32;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LoginTest {
	/**
	 * One hour ahead in milliseconds, shared by setup and the tests so that the cookie matches the
	 * stored loginExpire.
	 */
	static long expire = System.currentTimeMillis() + 3600000;

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
		TestApp.sql("insert into ejmb_user(userID,groupID,state,loginExpire,lastVisited) values('tom','G','N'," + expire
			+ ",'2020-01-01 00:00:00');\ninsert into ejmb_user(userID,groupID,state,loginExpire) values('bad','G','S'," + expire + ")");
	}

	static MockHttpServletRequest cookieRequest(long expire, String userID) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The cookie value is the Base32 form of the expiry and user ID joined by a bar; for
		// example, expire 5000 and user tom give 5000|tom before encoding.
		request.setCookies(new Cookie("ejmb_lsessid", new Base32().encodeAsString((expire + "|" + userID).getBytes())));
		return request;
	}

	@Test
	public void quickLoginFromCookie() throws Exception {
		MockHttpServletRequest request = cookieRequest(expire, "tom");
		UserInfo user = PageUtils.getSessionUser(request);
		assertEquals("tom", user.userID);
		assertEquals('G', user.groupID);
		assertSame(user, request.getSession().getAttribute("userinfo"));
		// lastVisited started as a fixed past value; after login it holds a new time, so it no
		// longer has the old prefix.
		assertTrue(TestApp.query("select lastVisited from ejmb_user where userID='tom'").startsWith("20"));
		assertFalse(TestApp.query("select lastVisited from ejmb_user where userID='tom'").startsWith("2020"));
		// the session's user is used without the cookie
		MockHttpServletRequest next = new MockHttpServletRequest();
		// The second request shares the session but has no cookie, so it gets the user stored in
		// the session.
		next.setSession(request.getSession());
		assertSame(user, PageUtils.getSessionUser(next));
	}

	@Test
	public void quickLoginRefused() throws Exception {
		// Refused cases in order: expiry off by one, a user in state S, an expiry in the past, and
		// an unknown user.
		assertNull(PageUtils.getSessionUser(cookieRequest(expire + 1, "tom")));
		assertNull(PageUtils.getSessionUser(cookieRequest(expire, "bad")));
		assertNull(PageUtils.getSessionUser(cookieRequest(System.currentTimeMillis() - 1000, "tom")));
		assertNull(PageUtils.getSessionUser(cookieRequest(expire, "nobody")));
	}

	@Test
	public void loginedUserForwardsToLoginPage() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ejmb/my_profile.jsp");
		request.setQueryString("a=1");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// With no user, the result is null, the request is forwarded to /login.jsp, and fromPath
		// keeps the path and query.
		assertNull(PageUtils.getLoginedUser(request, response));
		assertEquals("/login.jsp", response.getForwardedUrl());
		assertEquals("/ejmb/my_profile.jsp?a=1", request.getAttribute("fromPath"));
	}

	@Test
	public void groupOfAdminModeratorAndGuest() throws Exception {
		// Making tom a moderator of the default board puts him in group M.
		BoardDAO.getInstance().modifyModerator("综合讨论", "tom");
		UserInfo user = new UserInfo();
		user.userID = "tom";
		assertEquals('M', PageUtils.getGroupVO(user).groupID);
		user.groupID = 'A';
		// Group A takes precedence over moderator status, null gives a guest, and an empty user
		// name gives G even when group A is passed.
		assertEquals('A', PageUtils.getGroupVO(user).groupID);
		assertEquals('G', PageUtils.getGroupVO(null).groupID);
		assertEquals('M', PageUtils.getGroupVO("tom", 'G').groupID);
		assertEquals('G', PageUtils.getGroupVO("", 'A').groupID);
	}
}
