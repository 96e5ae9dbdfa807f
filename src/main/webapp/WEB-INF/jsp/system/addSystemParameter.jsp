<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The form of a new system parameter; it posts JSON to the dispatcher's /api/system/parameters/create --%>
<html>
<body>
<form id="addSystemParameter">
    <input name="categoryName"/> <input name="parameterKey"/> <input name="parameterType"/> <input name="value"/>
</form>
</body>
</html>
