<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html>
<head><title>Not authorised</title></head>
<body>
<h1>Not authorised</h1>
<p>You are not authorised to open this page<c:if test="${not empty param.module}"> (${fn:escapeXml(param.module)})</c:if>.</p>
</body>
</html>
