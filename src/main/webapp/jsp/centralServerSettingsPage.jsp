<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="f" value="${CentralServerDetailsForm}"/>
<html>
<head><title>${fn:escapeXml(tabName)}</title></head>
<body>
<h1>Central server settings</h1>
<c:if test="${not empty operation_succeeded}"><p id="operation_succeeded">${fn:escapeXml(operation_succeeded)}</p></c:if>
<c:if test="${not empty operation_failed}"><p id="operation_failed">${fn:escapeXml(operation_failed)}</p></c:if>
<form method="post" action="/CentralServerDetails.do">
<input type="hidden" name="fetch" value="false">
<p>Site: <input type="text" name="siteName" value="${fn:escapeXml(siteName)}">
<label><input type="checkbox" name="site" value="0"> No site</label></p>
<p>Server name: <input type="text" name="serverName" value="${fn:escapeXml(f.serverName)}"></p>
<p>Port: <input type="text" name="serverPort" value="${fn:escapeXml(f.serverPort)}"></p>
<p>Protocol: <select name="serverProtocol">
<option value="http"<c:if test="${f.serverProtocol == 'http'}"> selected</c:if>>http</option>
<option value="https"<c:if test="${f.serverProtocol == 'https'}"> selected</c:if>>https</option>
</select></p>
<p>API key: <input type="text" name="apiKey" value="${fn:escapeXml(f.apiKey)}"></p>
<p><label><input type="checkbox" name="secureConnection"<c:if test="${f.secureConnection == 'true'}"> checked</c:if>> Trust the central server's certificate</label></p>
<p><label><input type="checkbox" name="isProxyEnabled" value="true"<c:if test="${isProxyEnabled == 'true'}"> checked</c:if>> Use a proxy</label></p>
<p>Proxy server: <input type="text" name="proxyServerName" value="${fn:escapeXml(f.proxyServerName)}"></p>
<p>Proxy port: <input type="text" name="proxyServerPort" value="${fn:escapeXml(f.proxyServerPort)}"></p>
<p>Proxy user name: <input type="text" name="proxyUserName" value="${fn:escapeXml(f.proxyUserName)}"></p>
<p>Proxy password: <input type="password" name="proxyPassword" value="${fn:escapeXml(f.proxyPassword)}"></p>
<p><input type="submit" name="submit" value="Save"></p>
</form>
</body>
</html>
