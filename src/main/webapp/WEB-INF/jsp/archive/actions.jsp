<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.database.ActionTable,org.springframework.web.util.HtmlUtils" %>
<%-- The actions of a document class, as DeleteActionAction puts them in the request, with its message --%>
<html>
<body>
<p class="${messageType}"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></p>
<table>
<% for (ActionTable action : (List<ActionTable>) request.getAttribute("alActions")) { %>
    <tr><td><%= HtmlUtils.htmlEscape(String.valueOf(action.getActionName())) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(action.getActionSource())) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(action.getActionType())) %></td></tr>
<% } %>
</table>
</body>
</html>
