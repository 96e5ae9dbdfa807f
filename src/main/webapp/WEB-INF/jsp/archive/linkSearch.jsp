<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.database.LinkIndexTable,com.talrarex.struts.action.ShowIndexesForLinkSearchAction.DocClassCheckbox,org.springframework.web.util.HtmlUtils" %>
<%-- The search form of a link, as ShowIndexesForLinkSearchAction puts it in the request and session: its indexes and its document classes --%>
<html>
<body>
<h1><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("linkName"))) %></h1>
<form>
    <input type="hidden" name="linkId" value="<%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("linkId"))) %>"/>
<% for (LinkIndexTable index : (List<LinkIndexTable>) request.getAttribute("indexFilters")) { %>
    <label><%= HtmlUtils.htmlEscape(String.valueOf(index.getIndexDescription())) %> <input name="index_<%= index.getId() %>"/></label>
<% } %>
<% for (DocClassCheckbox checkbox : (List<DocClassCheckbox>) session.getAttribute("alDocClasses")) { %>
    <label><input type="checkbox" name="docClass" value="<%= checkbox.getDocumentClass().getId() %>"<%= checkbox.isDisabled() ? " disabled" : "" %>/>
        <%= HtmlUtils.htmlEscape(String.valueOf(checkbox.getDocumentClass().getName())) %></label>
<% } %>
    <input type="submit"<%= Boolean.TRUE.equals(request.getAttribute("preventSearch")) ? " disabled" : "" %>/>
</form>
</body>
</html>
