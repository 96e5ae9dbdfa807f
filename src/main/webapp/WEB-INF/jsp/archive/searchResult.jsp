<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.database.files.ExtendedDocumentData,org.springframework.web.util.HtmlUtils" %>
<%-- The documents that the archive's search found, as SearchDocClassesAction puts them in the request, with the message of the action before it --%>
<html>
<body>
<p class="${messageType}"><%= request.getAttribute("message") %></p>
<ul>
<% for (ExtendedDocumentData document : (List<ExtendedDocumentData>) request.getAttribute("alDocuments")) { %>
    <li><%= document.getLFileId() %></li>
<% } %>
</ul>
</body>
</html>
