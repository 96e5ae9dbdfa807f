<%@ page contentType="text/html; charset=UTF-8" import="org.springframework.web.util.HtmlUtils,org.springframework.web.util.JavaScriptUtils" %>
<%-- The values of a combo box parameter, as EditComboBoxParameterAction puts them in the request (JSON) --%>
<html>
<body>
<h1><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("key"))) %></h1>
<script>var values = JSON.parse("<%= JavaScriptUtils.javaScriptEscape(String.valueOf(request.getAttribute("values"))) %>");</script>
</body>
</html>
