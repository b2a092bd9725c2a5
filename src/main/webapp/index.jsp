<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="java.util.HashMap,com.alvero.ejmb.common.CacheManager,com.alvero.ejmb.data.StatDAO,com.alvero.ejmb.data.BoardDAO.BoardVO,com.alvero.ejmb.util.PageUtils" %>
<% HashMap<String, String> stat = StatDAO.getInstance().getBaseStatInfo(); %>
<html>
<head><title><%= PageUtils.getTitle("首页") %></title></head>
<body>
<%= PageUtils.getHeader(request, null) %>
<table border="1">
<tr><th>版块</th><th>主题</th><th>回复</th><th>今日帖子</th><th>最后主题</th></tr>
<% for (BoardVO board : CacheManager.getInstance().getBoards()) { %>
<tr><td><%= board.boardName %></td><td><%= board.topics %></td><td><%= board.replies %></td>
<td><%= board.todayPosts %></td><td><%= board.lastTopicTitle == null ? "" : board.lastTopicTitle %></td></tr>
<% } %>
</table>
<p>版块 <%= stat.get("boards") %>，主题 <%= stat.get("topics") %>，回复 <%= stat.get("replies") %>，
用户 <%= stat.get("users") %>，访问 <%= stat.get("visits") %>（统计时间 <%= stat.get("statTime") %>）</p>
<%= PageUtils.getFooter(request) %>
</body>
</html>
