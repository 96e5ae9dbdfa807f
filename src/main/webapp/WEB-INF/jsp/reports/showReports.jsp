<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The reports page before a type is chosen: whether the user may create a report, and which lists to offer --%>
<html>
<body>
<p>canCreateRaport: ${canCreateRaport}</p>
<% if ("true".equals(request.getAttribute("ReportPrivate"))) { %><p><a href="ShowReports.do?type=private">private</a></p><% } %>
<% if ("true".equals(request.getAttribute("ReportPublic"))) { %><p><a href="ShowReports.do?type=public">public</a></p><% } %>
</body>
</html>
