<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.database.UserSearchViewTable,com.talrarex.database.workflow.activities.ActivityStatusExtended,org.springframework.web.util.HtmlUtils" %>
<%-- The views of a type, or the statuses of the user's tasks, as ShowUserViewsAction puts them in the request --%>
<html>
<body>
<table class="user-views">
<% if ("true".equals(request.getAttribute("completedTasksView"))) { %>
    <caption><%= request.getAttribute("totalCount") %></caption>
<%     for (ActivityStatusExtended status : (List<ActivityStatusExtended>) request.getAttribute("statuses")) { %>
    <tr><td><%= HtmlUtils.htmlEscape(String.valueOf(status.getProcessName())) %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(status.getActivityName())) %></td><td><%= status.getCreateDate() %></td><td><%= status.getStatusType() %></td></tr>
<%     } %>
<% } else { %>
<%     for (UserSearchViewTable view : (List<UserSearchViewTable>) request.getAttribute("alUserViews")) { %>
    <tr><td><%= view.getId() %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(view.getViewName())) %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(view.getViewDescr())) %></td></tr>
<%     } %>
<% } %>
</table>
</body>
</html>
