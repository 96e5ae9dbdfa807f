<%@ page contentType="text/html; charset=UTF-8" import="org.springframework.web.util.HtmlUtils" %>
<%-- The host page of the goods-receipt (PZ) module (its GWT module is not part of this program): what
     P0031ProcFak_ShowPzModule puts in the request --%>
<html>
<body>
<table class="pzModule">
<% for (String name : new String[] { "ActivityID", "ProcessID", "DocIds", "NumerDostawcy", "contextPath", "Spolka", "wartoscZFaktury",
        "sumarycznaWartoscNetto", "tolerancja", "limitDlaTolerancji" }) { %>
    <tr><td><%= name %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute(name))) %></td></tr>
<% } %>
</table>
</body>
</html>
