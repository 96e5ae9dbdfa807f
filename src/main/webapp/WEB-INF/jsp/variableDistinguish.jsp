<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.database.variableDistinguish.VariableDistinguishTable,org.springframework.web.util.HtmlUtils" %>
<%-- The distinctions of a view's variables, as GetVariableDistinguishAction puts them in the request --%>
<div class="<%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("messageType"))) %>"><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("message"))) %></div>
<table class="variable-distinguish">
<% List<VariableDistinguishTable> distinctions = (List<VariableDistinguishTable>) request.getAttribute("alVariableDistinguish");
   if (distinctions != null) for (VariableDistinguishTable distinction : distinctions) { %>
    <tr>
        <td><%= HtmlUtils.htmlEscape(String.valueOf(distinction.getVariableName())) %></td>
        <td><%= distinction.getVariableValueEscapeXml() %></td>
        <td><%= distinction.getViewVariableViewType() %></td>
        <td><%= distinction.getViewVariableFormat() %></td>
        <td><%= distinction.getViewColor() %></td>
        <td><%= distinction.getImagePathIcon() %></td>
        <td><%= distinction.getVariableDistinguishLink() %></td>
    </tr>
<% } %>
</table>
