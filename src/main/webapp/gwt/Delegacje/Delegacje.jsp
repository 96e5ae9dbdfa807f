<%@ page contentType="text/html; charset=UTF-8" import="org.springframework.web.util.HtmlUtils" %>
<%-- The host page of the delegations module (its GWT module is not part of this program): what
     P0031ProcRozDel_ShowDelegationModule puts in the request --%>
<html>
<body>
<table class="delegacje">
<% for (String name : new String[] { "ActivityID", "ProcessID", "ImieNazwisko", "celWyjazdu", "NrDelegacji", "dataOdjazdu", "dataPowrotu",
        "miastoDocelowe", "krajDocelowy", "spolka", "dataKursu" }) { %>
    <tr><td><%= name %></td><td><%= HtmlUtils.htmlEscape(String.valueOf(request.getAttribute(name))) %></td></tr>
<% } %>
</table>
</body>
</html>
