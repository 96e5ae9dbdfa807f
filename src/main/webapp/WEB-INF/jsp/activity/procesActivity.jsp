<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map,com.valdador.pwfl.workflow.activity.Activity,org.springframework.web.util.HtmlUtils" %>
<%-- The opened activity and its variables, or why it could not be opened, as ProcesActivityAction puts them in the request --%>
<% Activity activity = (Activity) request.getAttribute("activity");
   if (request.getAttribute("error") != null) { %>
<div class="error"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("error"))) %></div>
<% } else { %>
<h2><%= HtmlUtils.htmlEscape(String.valueOf(activity.getName())) %></h2>
<table class="activity-variables">
<% for (Map.Entry<String, Object> variable : ((Map<String, Object>) request.getAttribute("variables")).entrySet()) { %>
    <tr><td><%= HtmlUtils.htmlEscape(variable.getKey()) %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(variable.getValue())) %></td></tr>
<% } %>
</table>
<% } %>
