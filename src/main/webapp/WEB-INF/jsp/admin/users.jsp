<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.util.UserInfo,org.springframework.web.util.HtmlUtils" %>
<%-- The system's users, as ImportLDAPUserAction puts them in the request (a page of iPageSize of iMaxPageSize), with the import's message --%>
<html>
<body>
<p class="${messageType}"><%= request.getAttribute("message") %></p>
<p>${iMaxPageSize} / ${iPageSize}</p>
<ul>
<% for (UserInfo user : (List<UserInfo>) request.getAttribute("usersInfo")) { %>
    <li><%= HtmlUtils.htmlEscape(user.getM_sUserName()) %></li>
<% } %>
</ul>
</body>
</html>
