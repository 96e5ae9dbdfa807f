<%@ page contentType="text/html; charset=UTF-8" import="org.springframework.web.util.HtmlUtils" %>
<%-- The error message that an action puts in the request --%>
<html>
<body>
<p class="error"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></p>
</body>
</html>
