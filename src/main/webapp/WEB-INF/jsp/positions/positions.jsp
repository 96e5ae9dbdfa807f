<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.valdador.pwfl.administration.structure.Position,org.springframework.web.util.HtmlUtils" %>
<%-- The positions, as PositionsAction puts them in the request, and the message of the last change --%>
<div class="<%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("messageType"))) %>"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></div>
<table class="positions">
<% List<Position> positions = (List<Position>) request.getAttribute("positions");
   if (positions != null) for (Position position : positions) { %>
    <tr>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(position.getSymbol())) %></td>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(position.getName())) %></td>
        <td><%= position.getUser() == null ? "" : HtmlUtils.htmlEscape(position.getUser().getUserName()) %></td>
        <td><%= position.getOrganizationalUnit() == null ? "" : HtmlUtils.htmlEscape(String.valueOf(position.getOrganizationalUnit().getName())) %></td>
        <td><%= position.getHigherPosition() == null ? "" : HtmlUtils.htmlEscape(String.valueOf(position.getHigherPosition().getName())) %></td>
    </tr>
<% } %>
</table>
