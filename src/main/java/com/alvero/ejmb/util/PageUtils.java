package com.alvero.ejmb.util;

import com.alvero.common.util.MyLogger;
import com.alvero.ejmb.common.AppException;
import com.alvero.ejmb.common.BoardSetting;
import com.alvero.ejmb.common.CacheManager;
import com.alvero.ejmb.data.BoardDAO;
import com.alvero.ejmb.data.GroupDAO;
import com.alvero.ejmb.data.UserDAO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 页面信息处理类
 */
public class PageUtils {
	/**
	 * Shared by every static method; log sends its warnings through it.
	 */
	private static Logger logger = MyLogger.getLogger(PageUtils.class.getName());
	/**
	 * Empty-string sentinel returned by the parameter helpers in place of null, and used when
	 * decoding fails.
	 */
	private static String EMPTY = "";
	
	/**
	 * 统一在此用logger输出
	 */
	public static void log(HttpServletRequest request, String title, String text, Throwable e) {
		// The request and title arguments are not used. The throwable is logged at WARNING and,
		// when the mailEvents setting contains "error", its toString is also mailed to the admin.
		logger.log(Level.WARNING, text, e);
		BoardSetting setting = BoardSetting.getInstance();
		String resultStr = setting.getString(BoardSetting.FUNCTIONS, "mailEvents");
		if (resultStr.indexOf("error") >= 0) {
			AppUtils.sendMail2Admin("EasyJMBoard error info", e.toString());
		}
	}

	public static String getVersion() {
		return "2.0";
	}
	
	/**
	 * @param title
	 * @return	title + " - " + AppendTitle
	 */
	public static String getTitle(String title) {
		BoardSetting setting = BoardSetting.getInstance();
		// An empty appendTitle setting leaves the title unchanged. For example, "Index" with
		// appendTitle "MyBoard" gives "Index - MyBoard".
		StringBuilder result = new StringBuilder(title);
		String forumTitle = setting.getString(BoardSetting.SEO, "appendTitle");
		if (forumTitle.length() > 0) {
			result.append(" - ").append(forumTitle);
		}
		return result.toString();
	}

	public static String getHeader(HttpServletRequest request, String forumName) {
		BoardSetting setting = BoardSetting.getInstance();
		// The name shown always comes from BoardSetting, whatever forumName the caller passes in.
		forumName = setting.getForumName();
		String forumURL = PageUtils.getForumURL(request);
		StringBuilder result = new StringBuilder();
		result.append("<H2><A href=\"").append(forumURL).append("\">")
		.append(forumName).append("控制台</A>");
		result.append("</H2>");
		return result.toString();
	}

	public static String[] getHeaderMenu(HttpServletRequest request, UserDAO.UserInfo user) {
		StringBuilder resultBuf = new StringBuilder();
		StringBuilder menuBuf = null;
		// Only slots 0 and 1 are filled. Slot 0 holds the left menu bar; slot 1 holds the
		// statistics popup for group 'A' users and stays null for anyone else.
		String[] result = new String[3];
		String contextPath = request.getContextPath();
		
		resultBuf.append("<DIV id=headermenu><UL>"); 		//左边的控制条
		if (user != null) {
			HttpSession session = request.getSession(false);
			String sid = null;
			if (session != null) {
				// The session token is appended to the logout link as sid when the session holds
				// one. getSession(false) means no session is created just to build the menu.
				sid = (String) session.getAttribute("token");
			}
			resultBuf.append("<LI class=txt>").append(user.userID).append("</LI>\n");
			resultBuf.append("<LI><A href=\"").append(contextPath).append("/perform.jsp?act=lgt");
			if (sid != null) {
				resultBuf.append("&sid=").append(sid);
			}
			resultBuf.append("\">退出</A></LI>\n");
			resultBuf.append("<LI><A href=\"").append(contextPath).append("/advsearch.jsp")
			.append("\">搜索</A></LI>\n");
			resultBuf.append("<LI><A href=\"").append(contextPath).append("/my_profile.jsp")
			.append("\">个人资料</A></LI>\n");
			// The statistics dropdown and the admin link appear only for group 'A'. The id "stats"
			// pairs with the popup id "stats_menu" built below for showMenu.
			if (user.groupID == 'A') {
				resultBuf.append("<LI class=dropmenu id=stats onmouseover='showMenu(this.id)'")
				.append(" style='BACKGROUND-POSITION:93%'><A href=\"")
				.append(contextPath).append("/stat/baseinfo.jsp")
				.append("\">统计</A></LI>\n");
				resultBuf.append("<LI><A href=\"").append(contextPath)
				.append("/admin/index.htm").append("\" target=\"_blank\">后台管理")
				.append("</A></LI>\n");
			}
		}
		resultBuf.append("<LI><A href=\"").append(contextPath).
		append("/help/index.jsp").append("\">帮助</A></LI>");
		resultBuf.append("</UL></DIV>\n");
		result[0] = resultBuf.toString();

		if (user != null && user.groupID == 'A') {
			menuBuf = new StringBuilder();
			menuBuf.append("<UL class=\"popmenu_popup headermenu_popup\"")
			.append(" id=stats_menu style=\"DISPLAY: none;\">\n");
			menuBuf.append("<LI><A href=\"").append(contextPath).
			append("/stat/baseinfo.jsp").append("\">基本概况</A> </LI>\n");
			menuBuf.append("<LI><A href=\"").append(contextPath).
			append("/stat/flux.jsp").append("\">访问量记录</A> </LI>\n");
			menuBuf.append("<LI><A href=\"").append(contextPath).
			append("/stat/top_boards.jsp").append("\">版块排行</A> </LI>\n");
			menuBuf.append("<LI><A href=\"").append(contextPath).
			append("/stat/top_topics.jsp").append("\">主题排行</A> </LI>\n");
			menuBuf.append("<LI><A href=\"").append(contextPath).
			append("/stat/admins.jsp").append("\">管理团队</A> </LI>");
			menuBuf.append("</UL>");
			result[1] = menuBuf.toString();
		}
		return result;
	}

	public static String getFooter(HttpServletRequest request) {
		BoardSetting setting = BoardSetting.getInstance();
		String siteURL = setting.getString(BoardSetting.BASEINFO, "siteUrl");
		String forumEmail = setting.getString(BoardSetting.BASEINFO, "footerMailAddr");
		String certCode = setting.getString(BoardSetting.BASEINFO, "certCode");
		String timeZone = setting.getString(BoardSetting.BASEINFO, "timezone");
		String dateFormat = setting.getString(BoardSetting.BASEINFO, "dateFormat");
		
		// The configured format is taken to use "mm" for month. SimpleDateFormat reads "mm" as
		// minutes, so it becomes "MM"; " HH:mm" is then appended to show the time.
		dateFormat = dateFormat.replace("mm", "MM");
		SimpleDateFormat fmt = new SimpleDateFormat(
				dateFormat + " HH:mm");
		StringBuilder result = new StringBuilder();
		result.append("<DIV id=footer><DIV class=wrap><DIV id=footlinks>");

		result.append("<P>当前时区&nbsp;GMT");
		// A timezone value without '-' gets an explicit '+', so "8" renders as GMT+8 and "-5"
		// renders as GMT-5.
		if (timeZone.indexOf('-') < 0) {
			result.append("+");
		}
		result.append(timeZone).append(", 现在时间是&nbsp;");
		result.append(fmt.format(new Date())).append("</P>\n<P>");
		// The flag is true until a link has been written. Each later item checks it to put a " - "
		// separator before itself, so no separator leads the line.
		boolean lastLinkdone = true;
		
		if (forumEmail.length() > 0) {
			result.append("<A href=\"mailto:");
			result.append(forumEmail);
			result.append("\">联系我们</A>");
			lastLinkdone = false;
		}
		
		if (siteURL.length() > 0) {
			if (lastLinkdone == false) {
				result.append("&nbsp;-&nbsp;");
			}
			result.append("<A href=\"");
			result.append(siteURL);
			result.append("\" target=_blank>").append(setting.getString(
					BoardSetting.BASEINFO, "website")).append("</A>");
			lastLinkdone = false;
		}
		
		if (certCode.length() > 0) {
			if (lastLinkdone == false) {
				result.append("&nbsp;-&nbsp;");
			}
			result.append("<A href=\"http://www.miibeian.gov.cn\" target=_blank>")
			.append(certCode).append("</A>");
			lastLinkdone = false;
		}

		// The TOP control gets a separator only if at least one of the mail, site or certificate
		// links was written.
		if (lastLinkdone == false) {
			result.append("&nbsp;-&nbsp;");
		}
		result.append("<span class=\"scrolltop\" title=\"顶部\" onclick=\"");
		result.append("window.scrollTo(0,0);\">TOP</span>");
		
		result.append("</P></DIV>\n");

		result.append("<P id=copyright> Powered by <STRONG><A href=\"");
		result.append("http://www.board-project.example/\" target=_blank>");
		result.append("EasyJMBoard</A></STRONG> <EM>").append(
				getVersion()).append("</EM> &copy; 2005-").append(
						Calendar.getInstance().get(Calendar.YEAR));
		result.append(" <A\n href=\"http://www.software-maker.example/\"").append(
		" target=_blank>Example Software</A></P>");

		result.append("</DIV></DIV>");
		return result.toString();
	}

	public static String getMsgFooter(HttpServletRequest request) {
		StringBuilder result = new StringBuilder();
		result.append("<DIV id=footlinks_msg>");
		result.append("<A href=\"http://www.board-project.example/\" title=\"");
		result.append("Powered by EasyJMBoard ").append(getVersion());
		result.append("\" target=_blank>");
		result.append("- EJMB -</A></DIV>");
		return result.toString();
	}

	public static String getPostHeader(HttpServletRequest request) {
		BoardSetting setting = BoardSetting.getInstance();
		// maxPostLength is emitted as a page-level JavaScript global next to a fixed 'GBK'
		// encoding for client-side scripts.
		int maxLength = setting.getInt(BoardSetting.FUNCTIONS, "maxPostLength");
		StringBuilder result = new StringBuilder();
		result.append("<A href=\"http://www.board-project.example\"")
			.append(" target=_blank><IMG src=\"")
			.append("images/post.gif\"");
		result.append(" alt=\"EasyJMBoard\" align=\"absmiddle\" border=\"0\"></A>");
		
		result.append("<SCRIPT type=text/javascript>")
		.append("var maxPostLength = ").append(maxLength).append(";")
		.append("var encoding = 'GBK';")
		.append("</SCRIPT>");
		return result.toString();
	}

	/**
	 * 用于管理后台的页脚版权声明
	 */
	public static String getAdminFooter(HttpServletRequest request) {
		StringBuilder result = new StringBuilder();
		result.append("<DIV class=footer><HR width=\"100%\" noShade size=0>\n");
		result.append("Powered by <A style=\"color:#666666\" href=\"");
		result.append("http://www.board-project.example/\" target=_blank>");
		result.append("<B>EasyJMBoard</B></A> ").append(
				getVersion()).append(" &nbsp;&copy; 2005-").append(
						Calendar.getInstance().get(Calendar.YEAR));
		result.append(" <A\n style=\"color:#666666\" href=\"http://www.software-maker.example/\"").append(
		" target=_blank>Example Software</A></DIV>");
		return result.toString();
	}
	
	public static String getSysMailFooter(HttpServletRequest request) {
		StringBuilder result = new StringBuilder();
		result.append("<br><br>\n<a href=\"").append(PageUtils.getForumURL(request))
			.append("\" target=\"_blank\">").append(BoardSetting.getInstance().getForumName())
			.append("</a><br>").append(AppUtils.getCurrentDateStr()).append("\n");
		return result.toString();
	}
	
	/**
	 * Returns the group for a user. 'A' users get group A. A user whose id appears comma-bounded
	 * in the cached moderator string gets group M. Everyone else, including a null user, gets
	 * group G.
	 */
	public static GroupDAO.GroupVO getGroupVO(UserDAO.UserInfo user) {
		CacheManager manager = CacheManager.getInstance();
		
		if (user != null) {
			if (user.groupID == 'A') {
				return manager.getGroup('A');
			} else {
				String moderators = manager.getModerators();
				// The id must be surrounded by commas to match, so a partial id such as "an" does
				// not match inside ",ann,".
				if (moderators.indexOf("," + user.userID + ",") >= 0) {
					return manager.getGroup('M');
				}
			}
		}
		return manager.getGroup('G');
	}

	/**
	 * Same decision as the UserInfo variant, but from a raw id and group. A null or empty id means
	 * a guest (G) even when groupID is 'A'.
	 */
	public static GroupDAO.GroupVO getGroupVO(String userID, char groupID) {
		CacheManager manager = CacheManager.getInstance();
		GroupDAO.GroupVO result = null;
		if (userID == null || userID.length() == 0) {
			result = manager.getGroup('G');
		} else {
			if (groupID == 'A') {
				result = manager.getGroup('A');
			} else {
				String moderators = manager.getModerators();
				if (moderators.indexOf("," + userID + ",") >= 0) {
					result = manager.getGroup('M');
				} else {
					result = manager.getGroup('G');
				}
			}
		}
		return result;
	}

	public static GroupDAO.GroupVO getGroupVO(UserDAO.UserInfo user, BoardDAO.BoardVO board) {
		CacheManager manager = CacheManager.getInstance();
		if (user != null) {
			if (user.groupID == 'A') {
				return manager.getGroup('A');
			} else {
				// The board's moderator list is wrapped in commas so its first and last names can
				// match too. For example, "tom,ann" becomes ",tom,ann," and then contains ",ann,".
				String moderators = "," + board.moderator + ",";
				if (moderators.indexOf("," + user.userID + ",") >= 0) {
					return manager.getGroup('M');
				}
			}
		}

		return manager.getGroup('G');
	}

	/**
	 * Always returns at least 1. Null, "", "abc" (parse failure is swallowed) and "-3" all give 1,
	 * while "7" gives 7.
	 */
	public static int getPageNo(String pageIndex) {
		int result = 1;
		if (pageIndex == null || pageIndex.equals(EMPTY)) {
			pageIndex = "1";
		}
		try {
			result = Integer.parseInt(pageIndex);
		} catch (Exception e) {
		}
		if (result < 1) {
			result = 1;
		}
		return result;
	}

	/**
	 * 生成分页导航，页码链接调用javascript的viewPage函数，因此页面需要提供该函数
	 * 
	 * @param count
	 *            标题数
	 * @param pageIndex
	 *            当前页码
	 * @param pageSize
	 *            每页条数
	 * @param maxPage
	 *            最大页数，0表示不限制
	 * @return	分页导航的HTML
	 */
	public static String getPageHTMLStr(int count, int pageIndex, int pageSize,
			int maxPage) {
		// Integer ceiling division: count 95 with pageSize 10 gives 10 pages. count 0 gives
		// (−1)/10+1 = 1 page, and a pageSize of 0 throws ArithmeticException.
		int pageCount = (count - 1) / pageSize + 1;
		int firstPage = 1;
		// Shows a window of at most ten page numbers. From page 11 onward the current page is the
		// last in the window, e.g. page 15 shows pages 6 to 15.
		if (pageIndex > 10) {
			firstPage = pageIndex - 9;
		}
		// maxPage caps the total before the window is clipped, so a window can never pass the cap.
		if (pageCount > maxPage && maxPage != 0) {
			pageCount = maxPage;
		}
		int lastPage = firstPage + 9;
		if (lastPage > pageCount) {
			lastPage = pageCount;
		}

		StringBuilder result = new StringBuilder("<DIV class=pages>");
		result.append("<EM>&nbsp;").append(count).append("&nbsp;</EM>");
		if (pageIndex > 1) {
			result.append("<a href=\"javascript:viewPage('").append(pageIndex - 1)
			.append("');\" class=\"prev\">&nbsp;&lsaquo;&lsaquo;&nbsp;</a>");

		}
		
		for (int i = firstPage; i <= lastPage; i++) {
			if (i == pageIndex) {
				result.append("<strong>&nbsp;").append(i).append("&nbsp;</strong>");
			} else {
				result.append("<a href=\"javascript:viewPage('").append(i).append("');\">&nbsp;");
				result.append(i).append("&nbsp;</a>");
			}
		}
		// When pages exist past the window, a jump link to the last page is added. With 300 items,
		// 10 per page, on page 15, "...30" follows page 15.
		if (lastPage < pageCount) {
			result.append("<a href=\"javascript:viewPage('").append(pageCount)
			.append("');\">...&nbsp;").append(pageCount).append("&nbsp;</a>");
		}
		if (pageIndex < pageCount) {
			result.append("<a href=\"javascript:viewPage('").append(pageIndex + 1)
			.append("');\" class=\"next\">&nbsp;&rsaquo;&rsaquo;&nbsp;</a>");
		}

		result.append("</DIV>");
		return result.toString();
	}

	/**
	 * 解码所有页面参数<br/>
	 * 先trim处理再做转换
	 */
	public static String decodeParam(String param, HttpServletRequest request) {
		String result = EMPTY;
		if (param != null) {
			// The value is trimmed before decoding, so a value of only spaces returns as an empty
			// string without decoding.
			result = param.trim();
			String encoding = request.getCharacterEncoding();
			// When the container decoded the parameter as ISO-8859-1, or reported no encoding, the
			// chars map one-to-one back to the raw bytes. Those bytes are then re-read as GBK.
			// With any other encoding the trimmed value is returned as is.
			if (encoding == null || encoding.equalsIgnoreCase("ISO-8859-1")) {
				if (result.length() > 0)
				try {
					result = new String(result.getBytes("ISO-8859-1"), "GBK");
				} catch (Exception e) {
					// An unsupported charset or other failure yields the empty string, not the raw
					// value.
					result = EMPTY;
				}
			}
		}
		return result;
	}
	
	/**
	 * see {@link PageUtils#decodeParam(String, HttpServletRequest)}
	 * @see PageUtils#decodeParam(String, HttpServletRequest)
	 * 
	 */
	public static String getParam(HttpServletRequest request, String name) {
		String param = request.getParameter(name);
		return decodeParam(param, request);
	}

	/**
	 * 对参数做UTF-8的转码
	 */
	public static String getUTF8Param(HttpServletRequest request, String name) {
		// Unlike decodeParam, this always re-reads the ISO-8859-1 bytes as UTF-8, whatever
		// encoding the request reports.
		String result = EMPTY;
		String param = request.getParameter(name);
		if (param != null) {
			result = param.trim();
			if (result.length() > 0)
			try {
				result = new String(result.getBytes("ISO-8859-1"), "UTF-8");
			} catch (Exception e) {
				result = EMPTY;
			}
		}
		return result;
	}

	/**
	 * 把参数中的<、>、"全部转换成Html格式，以方便在Html中显示<br />
	 * see {@link PageUtils#decodeParam(String, HttpServletRequest)}.
	 * 
	 * @return 处理后的参数
	 * @see PageUtils#decodeParam(String, HttpServletRequest)
	 */
	public static String getHTMLParam(HttpServletRequest request, String name) {
		String result = decodeParam(request.getParameter(name), request);
		// Runs after decoding, so the escaped characters are the real decoded ones. An absent
		// parameter comes back as an empty string, not null.
		result = result.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		return result;
	}

	/**
	 * 获取参数处理后的值
	 * 对每个参数值调用decodeParam(String param, HttpServletRequest request)得到
	 * @see PageUtils#decodeParam(String, HttpServletRequest)
	 * @see HttpServletRequest#getParameterValues(String name)
	 */
	public static String[] getParamValues(HttpServletRequest request, String name) {
		// The array from getParameterValues is decoded in place and returned. A missing parameter
		// returns null rather than an empty array.
		String[] result = request.getParameterValues(name);
		if (result != null) {
			for (int i = 0; i < result.length; i++) {
				result[i] = decodeParam(result[i], request);
			}
		}
		return result;
	}

	/**
	 * 生成页面间传递需要的参数
	 */
	public static String getQueryFields(HttpServletRequest request)
	throws Exception {
		StringBuilder result = new StringBuilder();
		String name = null;
		String value = null;
		String[] values = null;
		Enumeration e = request.getParameterNames();
		while (e.hasMoreElements()) {
			name = (String) e.nextElement();
			// "page" is left out so the receiving form can set its own page number. Every other
			// non-empty value becomes a hidden input that carries the current query forward.
			if (name.equals("page")) {
				continue;
			}
			values = request.getParameterValues(name);
			if (values == null || values.length <= 0) {
				continue;
			}
			for (int i = 0; i < values.length; i++) {
				value = (values[i] == null) ? EMPTY : values[i];
				if (value.length() <= 0) {
					continue;
				}
				// Only double quotes are escaped in the name and the decoded value, since both sit
				// inside double-quoted attributes.
				result.append("<input type=hidden name=\"").append(name.replace("\"", "&quot;")).append("\"")
				.append(" value=\"").append(decodeParam(value, request).replace("\"", "&quot;")).append("\">\n");
			}
		}
		return result.toString();
	}

	/**
	 * 保证trim过的字串小于指定长度
	 */
	public static String trimToSize(String orgStr, int size) {
		String result = null;
		if (orgStr != null) {
			// String.getBytes uses the platform default charset, so whether a string passes
			// unchanged depends on that charset.
			if (orgStr.getBytes().length <= size) {
				return orgStr;
			}
			StringBuilder strBuf = new StringBuilder();
			// Counting starts at 1, not 0. Chars above 128 and uppercase ASCII letters cost 2,
			// other chars cost 1, and the loop stops once the total reaches size. For example,
			// "abcdefg" with size 5 returns "abcd".
			int byteCount = 1;
			char singleChar = 0;
			for (int i = 0; i < orgStr.length(); i++) {
				singleChar = orgStr.charAt(i);
				strBuf.append(singleChar);
				if (singleChar > 128 || singleChar >= 'A' && singleChar <= 'Z') {
					byteCount += 2;
				} else {
					byteCount++;
				}
				if (byteCount >= size) {
					break;
				}
			}
			result = strBuf.toString();
		}
		return result;
	}

	/**
	 * 获取相对路径
	 */
	public static String getRelativePath(String sourceURL) {
		String result = null;

		int index = sourceURL.indexOf("://");
		if (index > 0) {
			index = sourceURL.indexOf("/", index + 3);
			if (index > 0) {
				result = sourceURL.substring(index);
			} else {
				result = "/";
			}
		} else {
			result = sourceURL;
		}

		return result;
	}

	/**
	 * 获取站点的根目录
	 */
	public static String getRootPath(String sourceURL) {
		String result = null;
		int index = sourceURL.indexOf("://");
		if (index > 0) {
			index = sourceURL.indexOf("/", index + 3);
			if (index > 0) {
				result = sourceURL.substring(0, index);
			} else {
				result = sourceURL;
			}
		} else {
			result = EMPTY;
		}
		return result;
	}

	/**
	 * 论坛地址取自本次请求，不把某个请求的 Host 头存为全站共用
	 */
	public static String getForumURL(HttpServletRequest request) {
		String forumUrl = null;
		if (request != null) {
			forumUrl = new StringBuilder(getRootPath(request.getRequestURL().toString()))
				.append(request.getContextPath()).append("/").toString();
				
		}
		return forumUrl;
	}

	/**
	 * 获取根路径中的主机名，去掉协议、用户信息和端口
	 */
	private static String getHostName(String rootPath) {
		return rootPath.replaceFirst("^[^:/]*://([^/@]*@)?", "").replaceFirst(":\\d*$", "");
	}

	/**
	 * 得到板块控制的样式
	 */
	public static String getForumStyle(HttpServletRequest request, BoardDAO.BoardVO board) {
		String result = null;
		// A null board, or a null or empty viewStyle, falls back to the configured default style.
		if (board != null && board.viewStyle != null) {
			result = board.viewStyle;
		}

		if (result == null || result.length() == 0) {
			result = BoardSetting.getInstance().getDefaultStyle();
		}

		return result;
	}

	/**
	 * 从Request referer中获取相对路径用于返回页面使用
	 */
	public static String getPathFromReferer(HttpServletRequest request) {
		String path = null;
		String referer = request.getHeader("referer");
		if (referer != null) {
			path = getRootPath(referer);
			// Only a Referer whose host equals the server name, ignoring case, keeps its own path.
			// Any other host, or a missing Referer, sends the user back to "/".
			if (getHostName(path).equalsIgnoreCase(request.getServerName())) {
				path = getRelativePath(referer);
			} else {
				path = "/";
			}
		} else {
			path = "/";
		}
		return path;
	}

	/**
	 * 验证跳转到本页面的上一页面是否被允许
	 */
	public static void checkReferer(HttpServletRequest request)
	throws Exception {
		String refer = request.getHeader("referer");
		// A request without a Referer passes. A Referer lacking "://" has an empty host, so it
		// fails the comparison and throws.
		if (refer != null) {
			String rootPath = getRootPath(refer);
			// 主机名须与本站相同，仅包含本站名的外站不算
			if (!getHostName(rootPath).equalsIgnoreCase(request.getServerName())) {
				throw new Exception("Illegal request");
			}
		}
	}

	/**
	 * 验证浏览器是否被允许 如果header中有User-Agent且User-Agent中有Mozilla字样 或者refer包含有ServerName
	 * 则返回true
	 */
	public static boolean isUserAgent(HttpServletRequest request) {
		boolean result = false;
		String userAgent = request.getHeader("User-Agent");
		// Any User-Agent containing "Mozilla" is accepted. Otherwise the Referer's root path only
		// has to contain the server name as a substring, a looser test than the exact host match
		// in checkReferer.
		if (userAgent != null && userAgent.indexOf("Mozilla") >= 0) {
			result = true;
		} else {
			String refer = request.getHeader("referer");
			if (refer != null && refer.length() > 0) {
				String rootPath = getRootPath(refer);
				if (rootPath.indexOf(request.getServerName()) >= 0) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 验证IP是否被允许访问
	 * 
	 */
	public static void checkIP(String ip, HttpSession session) throws Exception {
		boolean result = true;
		// A null or empty IP is always rejected, and that invalidates the session.
		if (ip == null || ip.length() == 0) {
			result = false;
		} else {
			// A session already marked ipOK skips the list checks, so list changes take effect
			// only for new sessions.
			Integer status = (Integer) session.getAttribute("ipOK");
			if (status == null) {
				result = false;
				BoardSetting setting = BoardSetting.getInstance();
				String[] allowedIPs = setting.getAllowedIPs();
				if (allowedIPs.length <= 0 || allowedIPs[0].length() <= 0) {
					String[] bannedIPs = setting.getBannedIPs();
					result = true;
					for (int i = 0; i < bannedIPs.length; i++) {
						if (bannedIPs[i].length() <= 0) {
							continue;
						}
						if (ip.startsWith(bannedIPs[i])) {
							result = false;
							break;
						}
					}
				} else {
					for (int i = 0; i < allowedIPs.length; i++) {
						if (allowedIPs[i].length() <= 0) {
							continue;
						}
						if (ip.startsWith(allowedIPs[i])) {
							result = true;
							break;
						}
					}
				}
				if (result) {
					session.setAttribute("ipOK", 1);
				}
			}
		}

		if (result == false) {
			// On rejection the whole session is discarded before the exception is thrown, so a
			// later request starts with a fresh session.
			session.invalidate();
			throw new AppException("此 IP 地址对本留言板的访问已被禁止");
		}
	}

	/**
	 * 验证IP是否被允许访问后台管理
	 * 
	 */
	public static void checkAdminIP(HttpServletRequest request) throws Exception {
		BoardSetting setting = BoardSetting.getInstance();
		String[] allowedIPs = setting.getAllowedAdminIPs();
		// With no admin allow list configured, or a blank first entry, every address passes. Blank
		// entries are skipped.
		if (allowedIPs.length > 0 && allowedIPs[0].length() > 0) {
			boolean result = false;
			String ip = request.getRemoteAddr();
			for (int i = 0; i < allowedIPs.length; i++) {
				if (allowedIPs[i].length() <= 0) {
					continue;
				}
				if (ip.startsWith(allowedIPs[i])) {
					result = true;
					break;
				}
			}
			if (!result) {
				throw new AppException("此 IP 地址对后台管理的访问已被禁止");
			}
		}
	}

	/**
	 * 获取指定名字的cookie
	 */
	public static Cookie getCookie(HttpServletRequest request, String id) {
		Cookie result = null;
		// Returns the first cookie whose name matches exactly, or null when none match or the
		// request has no cookies.
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equals(id)) {
					return cookies[i];
				}
			}
		}
		return result;
	}

	/**
	 * 根据session判断用户是否登录
	 * 
	 */
	public static UserDAO.UserInfo getSessionUser(HttpServletRequest request)
	throws Exception {
		// getSession() creates a session if needed, because checkIP reads and may write its ipOK
		// marker there.
		HttpSession session = request.getSession();
		String ip = request.getRemoteAddr();
		checkIP(ip, session);
		UserDAO.UserInfo result = (UserDAO.UserInfo) (session.getAttribute("userinfo"));
		if (result == null) {
			try {
				Cookie co = getCookie(request, "ejmb_lsessid");
				if (co != null) {
					// The remember-me cookie is decoded with AppUtils.decode32 and must split on
					// '|' into exactly two parts: an expiry in epoch milliseconds and an id passed
					// to doQuickLogin. Any parse or login exception is swallowed, so the result
					// stays null.
					String info = AppUtils.decode32(co.getValue());
					String[] val = info.split("\\|");
					if (val.length == 2) {
						long expire = Long.parseLong(val[0]);
						if (expire > System.currentTimeMillis()) {
							String lsessid = val[1];
							UserDAO dao = UserDAO.getInstance();
							result = dao.doQuickLogin(lsessid, expire, request);
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * 获取普通登录用户 如果用户没有登录跳转到登录页面，并返回null
	 */
	public static UserDAO.UserInfo getLoginedUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		PageUtils.checkReferer(request);
		UserDAO.UserInfo result = getSessionUser(request);
		if (result == null) {
			// The original URI and query string are saved as fromPath for the login page. After
			// the forward the caller gets null and must stop writing its own response.
			String returnPage = request.getRequestURI();
			String queryStr = request.getQueryString();
			if (queryStr != null) {
				returnPage += "?" + queryStr;
			}
			request.setAttribute("fromPath", returnPage);
			request.getRequestDispatcher("/login.jsp").forward(request,
					response);
		}
		return result;
	}

	/**
	 * 获取后台管理用户 如果用户没有登录跳转到登录页面，并返回null
	 * 
	 * 如果是组管理员等级，同时还需要验证是否是ip段里的一个
	 */
	public static UserDAO.UserInfo getAdminUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		PageUtils.checkReferer(request);
		UserDAO.UserInfo result = getSessionUser(request);
		if (result == null) {
			// Unlike getLoginedUser, no fromPath is kept, so the login page has no return target
			// after an admin login.
			request.removeAttribute("fromPath");
			request.getRequestDispatcher("/login.jsp").forward(request,
					response);
		} else if (result.groupID == 'A') {
			PageUtils.checkAdminIP(request);
		}
		return result;
	}

}
