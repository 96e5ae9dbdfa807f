<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,org.springframework.web.util.HtmlUtils" %>
<%-- The activities of a process definition (id, translated name), as NewNotificationActivityAction and NewProcessEmailNotificationAction put them in the request --%>
<html>
<body>
<select name="activityId">
<% List<String[]> activities = (List<String[]>) request.getAttribute("activities");
   if (activities != null) for (String[] activity : activities) { %>
    <option value="<%= HtmlUtils.htmlEscape(activity[0]) %>"><%= HtmlUtils.htmlEscape(String.valueOf(activity[1])) %></option>
<% } %>
</select>
</body>
</html>
