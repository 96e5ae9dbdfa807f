<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.database.UserSearchViewProtectionTable,org.springframework.web.util.HtmlUtils" %>
<%-- The shares of a view, as DeleteUserViewsShareAction puts them in the request --%>
<html>
<body>
<div class="<%= request.getAttribute("messageType") %>"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></div>
<ul>
<% for (UserSearchViewProtectionTable share : (List<UserSearchViewProtectionTable>) request.getAttribute("alSharedUser")) { %>
    <li><%= HtmlUtils.htmlEscape(String.valueOf(share.getShareUserId())) %></li>
<% } %>
</ul>
</body>
</html>
