<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.util.operationPanel.OperationPanelView,org.springframework.web.util.HtmlUtils" %>
<%-- The elements of an operation panel, as SaveOperationPanelParametersAction puts them in the request --%>
<html>
<body>
<div class="<%= request.getAttribute("messageType") %>"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></div>
<table class="operation-panel">
<% for (OperationPanelView element : (List<OperationPanelView>) request.getAttribute("alOperationPanelParams")) { %>
    <tr><td><%= HtmlUtils.htmlEscape(String.valueOf(element.getName())) %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(element.getElementViewName())) %></td></tr>
<% } %>
</table>
</body>
</html>
