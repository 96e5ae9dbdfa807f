<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.valdador.pwfl.administration.structure.OrganizationalUnit,org.springframework.web.util.HtmlUtils" %>
<%-- The organizational units, as OrganizationalUnitsAction puts them in the request, and the message of the last change --%>
<div class="<%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("messageType"))) %>"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></div>
<table class="organizationalUnits">
<% for (OrganizationalUnit unit : (List<OrganizationalUnit>) request.getAttribute("organizationalUnits")) { %>
    <tr>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(unit.getSymbol())) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(unit.getName())) %></td>
        <td><%= unit.getHigherOrganizationalUnit() == null ? "" : HtmlUtils.htmlEscape(String.valueOf(unit.getHigherOrganizationalUnit().getName())) %></td>
        <td><%= unit.getDirectorPosition() == null ? "" : HtmlUtils.htmlEscape(String.valueOf(unit.getDirectorPosition().getName())) %></td>
    </tr>
<% } %>
</table>
