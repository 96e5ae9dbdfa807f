<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The kinds of views that the navigation offers the user, as ShowUserViewsAction puts them in the request --%>
<html>
<body>
<ul class="user-views">
    <li>private: <%= request.getAttribute("ViewPrivate") %></li>
    <li>public: <%= request.getAttribute("ViewPublic") %></li>
    <li>all: <%= request.getAttribute("ViewAll") %></li>
</ul>
</body>
</html>
