<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The system parameters by category, as SystemParametersConfigurationAction puts them in the request (JSON, escaped for a JavaScript string) --%>
<html>
<body>
<script>var categories = JSON.parse("<%= request.getAttribute("categories") %>");</script>
</body>
</html>
