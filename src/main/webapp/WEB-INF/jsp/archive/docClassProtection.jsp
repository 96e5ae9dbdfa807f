<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.util.DocClassProtection,org.springframework.web.util.HtmlUtils" %>
<%-- The users' and groups' rights to a document class, as DocClassProtectionAction puts them in the request (the flags come as images) --%>
<html>
<body>
<h2><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("docClassName"))) %></h2>
<table>
<% for (DocClassProtection right : (List<DocClassProtection>) request.getAttribute("alDocClassProtection")) { %>
    <tr><td><%= HtmlUtils.htmlEscape(String.valueOf(right.getUserName())) %></td><td><%= right.getIsGroup() %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(right.getRightLevel())) %></td><td><%= right.getAddDocumentInArchive() %></td>
        <td><%= right.getAddDocumentInProcess() %></td><td><%= right.getPrintingRights() %></td>
        <td><%= right.getShowAllDocumentsRight() %></td><td><%= right.getConditionalRights() %></td></tr>
<% } %>
</table>
</body>
</html>
