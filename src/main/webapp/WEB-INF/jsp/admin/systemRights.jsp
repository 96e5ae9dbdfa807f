<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.database.authorization.Right,org.springframework.web.util.HtmlUtils" %>
<%-- The system rights of the users and groups, as DeleteSystemProtectionAction puts them in the request, with its message --%>
<html>
<body>
<p class="${messageType}"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></p>
<table>
<% for (Right right : (List<Right>) request.getAttribute("alSystemProtection")) { %>
    <tr><td><%= HtmlUtils.htmlEscape(right.getResourceId()) %></td><td><%= right.getGroup() %></td>
        <td><%= HtmlUtils.htmlEscape(right.getLevel()) %></td></tr>
<% } %>
</table>
</body>
</html>
