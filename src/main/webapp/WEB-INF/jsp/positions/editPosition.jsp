<%@ page contentType="text/html; charset=UTF-8" import="com.valdador.pwfl.administration.structure.Position,com.valdador.pwfl.administration.structure.Role,org.springframework.web.util.HtmlUtils" %>
<%-- The position's edit screen, as EditPositionAction puts the position in the request, with its roles --%>
<% Position position = (Position) request.getAttribute("position"); %>
<form action="ChangePosition.do" method="post">
    <input type="hidden" name="positionId" value="<%= position.getId() %>"/>
    <input name="positionName" value="<%= HtmlUtils.htmlEscape(String.valueOf(position.getName())) %>"/>
    <input name="positionSymbol" value="<%= HtmlUtils.htmlEscape(String.valueOf(position.getSymbol())) %>"/>
    <input name="positionHigherPosition" value="<%= position.getHigherPosition() == null ? "" : position.getHigherPosition().getId() %>"/>
    <input name="positionOrganizationalUnit" value="<%= position.getOrganizationalUnit() == null ? "" : position.getOrganizationalUnit().getId() %>"/>
</form>
<ul class="roles">
<% for (Role role : position.getRoles()) { %>
    <li><%= HtmlUtils.htmlEscape(String.valueOf(role.getRoleName())) %></li>
<% } %>
</ul>
