<%@ page contentType="text/html; charset=UTF-8" import="com.talrarex.util.HistoryVariable,com.talrarex.util.Tools,org.springframework.web.util.HtmlUtils" %>
<%-- A process's history, as ShowProcessHistoryAction puts it in the session and the request --%>
<html>
<body>
<h2><%= HtmlUtils.htmlEscape(String.valueOf(session.getAttribute("procName"))) %> (<%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("viewtasks"))) %>)</h2>
<ul>
<% for (HistoryVariable activity : (HistoryVariable[]) session.getAttribute("activitiesHistory")) { %>
    <li><%= HtmlUtils.htmlEscape(activity.getActivityName() + " " + activity.getActivityCreateTime() + " - " + activity.getActivityFinishTime() + " " + activity.getActivityPerformer() + " " + Tools.ChangeStateName(Integer.parseInt(activity.getActivityState()), false)) %></li>
<% } %>
</ul>
</body>
</html>
