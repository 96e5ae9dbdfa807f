<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.talrarex.struts.form.AddDocClassesForm,com.valdador.pwfl.archive.Directory,org.springframework.web.util.HtmlUtils" %>
<%-- A document class to change, as EditDocClassAction puts it in the request (its form and the directories) --%>
<% AddDocClassesForm docClass = (AddDocClassesForm) request.getAttribute("addDocClassesForm"); %>
<html>
<body>
<form>
    <input name="docclassName" value="<%= HtmlUtils.htmlEscape(String.valueOf(docClass.getDocclassName())) %>"/>
    <select name="directoryName">
    <% for (Directory directory : (List<Directory>) request.getAttribute("alDirectories")) { %>
        <option value="<%= directory.getId() %>"><%= HtmlUtils.htmlEscape(String.valueOf(directory.getDirectoryName())) %></option>
    <% } %>
    </select>
</form>
</body>
</html>
