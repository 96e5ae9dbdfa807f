<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.database.UserSearchViewTable,org.springframework.web.util.HtmlUtils" %>
<%-- The views that the user may open, as GetUserViewsListAction puts them in the request --%>
<html>
<body>
<table class="user-views">
<% for (UserSearchViewTable view : (List<UserSearchViewTable>) request.getAttribute("alUserViews")) { %>
    <tr><td><%= view.getId() %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(view.getViewName())) %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(view.getViewDescr())) %></td></tr>
<% } %>
</table>
</body>
</html>
