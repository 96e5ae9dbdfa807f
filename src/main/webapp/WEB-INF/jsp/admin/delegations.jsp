<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.valdador.pwfl.administration.substitution.SubstitutionDto,org.springframework.web.util.HtmlUtils" %>
<%-- The substitutions, as DeleteDelegationAction puts them in the request, with its message --%>
<html>
<body>
<p class="${messageType}"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></p>
<table>
<% for (SubstitutionDto substitution : (List<SubstitutionDto>) request.getAttribute("alDelegations")) { %>
    <tr><td><%= HtmlUtils.htmlEscape(substitution.getSubstituted()) %></td><td><%= HtmlUtils.htmlEscape(substitution.getSubstitute()) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(substitution.getProcessDefId())) %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(substitution.getRoleName())) %></td>
        <td><%= substitution.getStartDate() %></td><td><%= substitution.getFinishDate() %></td></tr>
<% } %>
</table>
</body>
</html>
