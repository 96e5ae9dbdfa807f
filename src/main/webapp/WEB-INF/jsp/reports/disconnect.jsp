<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Shown when the request has no signed-in user --%>
<html>
<body>
<p>The session has ended: sign in again.</p>
</body>
</html>
