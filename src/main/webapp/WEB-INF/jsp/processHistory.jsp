<%@ page contentType="text/html; charset=UTF-8" import="com.talrarex.util.HistoryVariable,org.springframework.web.util.HtmlUtils" %>
<%-- A process's history, as ShowProcessHistoryAction puts it in the session and the request --%>
<html>
<body>
<h1><%= HtmlUtils.htmlEscape(String.valueOf(session.getAttribute("procName"))) %> (<%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("processDefId"))) %>)</h1>
<p><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("viewtasks"))) %></p>
<table class="process-history">
<% HistoryVariable[] history = (HistoryVariable[]) session.getAttribute("activitiesHistory");
   for (int i = 0; history != null && i < history.length; i++) { %>
    <tr><td><%= HtmlUtils.htmlEscape(String.valueOf(history[i].getActivityName())) %></td><td><%= history[i].getActivityCreateTime() %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(history[i].getActivityPerformer())) %></td><td><%= history[i].getActivityState() %></td></tr>
<% } %>
</table>
</body>
</html>
