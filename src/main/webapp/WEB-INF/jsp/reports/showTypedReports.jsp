<%@ page contentType="text/html; charset=UTF-8" import="com.talrarex.database.ReportsTable" %>
<%-- The reports of the chosen type, with their (translated) names and descriptions --%>
<html>
<body>
<h1>${type}</h1>
<table>
<% for (Object item : (java.util.List<?>) request.getAttribute("alReports")) { ReportsTable report = (ReportsTable) item; %>
<tr><td><%= report.getId() %></td><td><%= report.getReportName() %></td><td><%= report.getReportDescr() %></td></tr>
<% } %>
</table>
</body>
</html>
