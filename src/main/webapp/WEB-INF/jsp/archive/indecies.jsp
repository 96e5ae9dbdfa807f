<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.database.IndexTable,org.springframework.web.util.HtmlUtils" %>
<%-- The indexes of a document class, as ChangeIndexAction puts them in the request, with its message --%>
<html>
<body>
<p class="${messageType}"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></p>
<table>
<% for (IndexTable index : (List<IndexTable>) request.getAttribute("alIndecies")) { %>
    <tr><td><%= HtmlUtils.htmlEscape(String.valueOf(index.getIndexName())) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(index.getIndexDescription())) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(index.getIndexType())) %></td></tr>
<% } %>
</table>
</body>
</html>
