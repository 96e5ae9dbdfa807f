<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.util.NotificationInfo,org.springframework.web.util.HtmlUtils" %>
<%-- The e-mail notifications of a process definition, as ChangeNotificationAction puts them in the request, with its message --%>
<html>
<body>
<p class="${messageType}"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></p>
<table>
<% List<NotificationInfo> notifications = (List<NotificationInfo>) request.getAttribute("alNotificationInfo");
   if (notifications != null) for (NotificationInfo notification : notifications) { %>
    <tr><td><%= HtmlUtils.htmlEscape(String.valueOf(notification.getM_sNotificationDefName())) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(notification.getM_sNotificationDefSubject())) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(notification.getM_sNotificationDefConditionTypeDisp())) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(notification.getM_sNotificationDefConditionVarNameDisp())) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(notification.getM_sNotificationDefActivityDefIds())) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(notification.getM_sNotificationDefRecipients())) %></td></tr>
<% } %>
</table>
</body>
</html>
