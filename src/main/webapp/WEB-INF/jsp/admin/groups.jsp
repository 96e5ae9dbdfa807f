<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.util.GroupInfo,org.springframework.web.util.HtmlUtils" %>
<%-- The engine's groups, as GroupAdminAction puts them in the request --%>
<html>
<body>
<table class="groups">
<% for (GroupInfo group : (List<GroupInfo>) request.getAttribute("groupsInfo")) { %>
    <tr><td><%= HtmlUtils.htmlEscape(String.valueOf(group.getM_sGroupName())) %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(group.getM_sGroupDescription())) %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(group.getM_sSubGroups())) %></td></tr>
<% } %>
</table>
</body>
</html>
