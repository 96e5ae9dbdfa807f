<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.database.DocumentTemplateTable,org.springframework.web.util.HtmlUtils" %>
<%-- The document templates of a process definition, as DeleteDocumentTemplateAction puts them in the request, with its message --%>
<html>
<body>
<p class="${messageType}"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></p>
<table>
<% for (DocumentTemplateTable template : (List<DocumentTemplateTable>) request.getAttribute("alDocumentTemplates")) { %>
    <tr><td><%= HtmlUtils.htmlEscape(String.valueOf(template.getTemplateName())) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(template.getTemplatePath())) %></td></tr>
<% } %>
</table>
</body>
</html>
