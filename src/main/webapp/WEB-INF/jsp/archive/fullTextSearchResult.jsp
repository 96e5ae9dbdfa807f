<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,org.apache.lucene.document.Document,org.springframework.web.util.HtmlUtils" %>
<%-- The files that the full-text search found, as FullTextSearchResultAction puts them in the request, with the message of the action before it --%>
<html>
<body>
<p class="${messageType}"><%= request.getAttribute("message") %></p>
<ul>
<% for (Document document : (List<Document>) request.getAttribute("alDocuments")) { %>
    <li><%= document.get("physical_id") %> <%= document.get("document_id") %> <%= HtmlUtils.htmlEscape(String.valueOf(document.get("name"))) %></li>
<% } %>
</ul>
</body>
</html>
