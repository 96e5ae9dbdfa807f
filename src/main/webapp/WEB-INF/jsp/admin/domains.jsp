<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.database.DomainTable,org.springframework.web.util.HtmlUtils" %>
<%-- The directory domains, as DomainsAction puts them in the request --%>
<html>
<body>
<table class="domains">
<% for (DomainTable domain : (List<DomainTable>) request.getAttribute("alDomains")) { %>
    <tr><td><%= domain.getId() %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(domain.getDomainName())) %></td></tr>
<% } %>
</table>
</body>
</html>
