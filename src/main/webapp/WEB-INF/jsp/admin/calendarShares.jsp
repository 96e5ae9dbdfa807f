<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.database.CalendarShareTable,org.springframework.web.util.HtmlUtils" %>
<%-- The shares of the user's calendars, as DeleteUserCalendarShareAction puts them in the request --%>
<html>
<body>
<div class="<%= request.getAttribute("messageType") %>"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></div>
<ul>
<% for (CalendarShareTable share : (List<CalendarShareTable>) request.getAttribute("alSharedUser")) { %>
    <li><%= HtmlUtils.htmlEscape(String.valueOf(share.getShareUserId())) %></li>
<% } %>
</ul>
</body>
</html>
