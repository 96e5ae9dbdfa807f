<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,org.springframework.web.util.HtmlUtils" %>
<%-- The users of a group, as DeleteUserFromGroupAction puts them in the request, with its message --%>
<html>
<body>
<p class="${messageType}"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></p>
<ul>
<% for (Object user : (List<?>) request.getAttribute("userList")) { %>
    <li><%= HtmlUtils.htmlEscape(String.valueOf(user)) %></li>
<% } %>
</ul>
</body>
</html>
