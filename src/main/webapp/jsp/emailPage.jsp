<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.SecurityUtil" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="f" value="${EMailDefForm}"/>
<c:set var="edit" value="${editEmailForm == 'true'}"/>
<html>
<head><title>${fn:escapeXml(tabName)} - Mail Server Settings</title></head>
<body>
<p>
    <a href="/EMailDef.do?mailType=incoming">Incoming</a> |
    <a href="/EMailDef.do?mailType=outgoing">Outgoing</a> |
    <a href="/EMailDef.do?mailType=mailparser">Mail Parser</a> |
    <a href="/EMailDef.do?mailType=delimiter">Delimiter</a>
</p>
<c:forEach var="alert" items="${mailAlerts}">
    <p class="alert-${alert.type}">${fn:escapeXml(alert.message)}</p>
</c:forEach>

<c:if test="${mailType != 'delimiter'}">
<form method="post" action="/EMailDef.do" data-encrypt-form>
    <input type="hidden" name="mailType" value="${fn:escapeXml(mailType)}">
    <input type="hidden" name="mode" value="${edit || mailType == 'mailparser' ? 'update' : 'add'}">
    <input type="hidden" name="${edit || mailType == 'mailparser' ? 'editEmailSetting' : 'addEmailSetting'}" value="true">
    <c:if test="${mailType != 'incoming'}"><input type="hidden" name="incAuthType" value="${empty f.incAuthType ? 'basic' : fn:escapeXml(f.incAuthType)}"></c:if>
    <c:if test="${mailType != 'outgoing'}"><input type="hidden" name="outAuthType" value="${empty f.outAuthType ? 'basic' : fn:escapeXml(f.outAuthType)}"></c:if>

<c:if test="${mailType == 'incoming'}">
    <h2>Incoming mail server</h2>
    <p>Server type:
        <c:forEach var="o" items="javamail,ews,graph"><label><input type="radio" name="incomingMailOption" value="${o}" ${f.incomingMailOption == o ? 'checked' : ''}> ${o}</label></c:forEach>
        Authentication:
        <c:forEach var="o" items="basic,oauth"><label><input type="radio" name="incAuthType" value="${o}" ${(empty f.incAuthType ? 'basic' : f.incAuthType) == o ? 'checked' : ''}> ${o}</label></c:forEach>
    </p>
    <fieldset><legend>Java mail, basic</legend>
        Server <input name="incomingHost" value="${fn:escapeXml(f.incomingHost)}">
        User name <input name="userName" value="${fn:escapeXml(f.userName)}">
        Password <input type="password" name="userPwd" data-encrypt>
        <label><input type="checkbox" name="changePwd" value="true" ${edit ? '' : 'checked'}> change password</label><br>
        Email addresses <input name="toEmail" value="${fn:escapeXml(f.toEmail)}">
        Protocol <select name="incomingEmailType" data-port="incomingPort" data-auth="basic">
            <c:forEach var="o" items="pop3,pop3s,imap,imaps"><option ${f.incomingEmailType == o ? 'selected' : ''}>${o}</option></c:forEach></select>
        Port <input name="incomingPort" value="${not empty incomingPort ? incomingPort : fn:escapeXml(f.incomingPort)}">
        <label><input type="checkbox" name="tlsEnabled" value="true" ${f.tlsEnabled == 'true' ? 'checked' : ''}> TLS</label>
        <label><input type="checkbox" name="retainMailOnServer" value="true" ${f.retainMailOnServer == 'true' ? 'checked' : ''}> keep mails on the server</label>
        <label><input type="checkbox" name="incJavaBasicProxyEnabled" value="on" ${f.incJavaBasicProxyEnabled == 'on' ? 'checked' : ''}> proxy</label>
    </fieldset>
    <fieldset><legend>Java mail, OAuth</legend>
        Server <input name="incJavaOauthHost" value="${fn:escapeXml(f.incJavaOauthHost)}">
        User name <input name="incJavaOauthUsername" value="${fn:escapeXml(f.incJavaOauthUsername)}">
        Email addresses <input name="incJavaOauthEmail" value="${fn:escapeXml(f.incJavaOauthEmail)}"><br>
        Protocol <select name="incJavaOauthProto" data-port="incJavaOauthPort" data-auth="oauth">
            <c:forEach var="o" items="pop3,pop3s,imap,imaps"><option ${f.incJavaOauthProto == o ? 'selected' : ''}>${o}</option></c:forEach></select>
        Port <input name="incJavaOauthPort" value="${not empty incJavaOauthPort ? incJavaOauthPort : fn:escapeXml(f.incJavaOauthPort)}">
        <label><input type="checkbox" name="incJavaOauthTls" value="true" ${f.incJavaOauthTls == 'true' ? 'checked' : ''}> TLS</label>
        <label><input type="checkbox" name="incJavaOauthProxyEnabled" value="on" ${f.incJavaOauthProxyEnabled == 'on' ? 'checked' : ''}> proxy</label><br>
        <c:set var="p" value="incJavaOauth"/><%@ include file="emailOauthFields.jspf" %>
    </fieldset>
    <fieldset><legend>EWS, basic</legend>
        URL <input name="incomingEwsUrl" value="${fn:escapeXml(f.incomingEwsUrl)}">
        User name <input name="incomingEwsUsername" value="${fn:escapeXml(f.incomingEwsUsername)}">
        Password <input type="password" name="incomingEwsPassword" data-encrypt>
        Email addresses <input name="incomingEwsEmailAddress" value="${fn:escapeXml(f.incomingEwsEmailAddress)}">
        <label><input type="checkbox" name="incEwsBasicProxyEnabled" value="on" ${f.incEwsBasicProxyEnabled == 'on' ? 'checked' : ''}> proxy</label>
    </fieldset>
    <fieldset><legend>EWS, OAuth</legend>
        URL <input name="incEwsOauthConnectUrl" value="${fn:escapeXml(f.incEwsOauthConnectUrl)}">
        User name <input name="incEwsOauthUsername" value="${fn:escapeXml(f.incEwsOauthUsername)}">
        Email addresses <input name="incEwsOauthEmail" value="${fn:escapeXml(f.incEwsOauthEmail)}">
        <label><input type="checkbox" name="incEwsOauthProxyEnabled" value="on" ${f.incEwsOauthProxyEnabled == 'on' ? 'checked' : ''}> proxy</label><br>
        <c:set var="p" value="incEwsOauth"/><%@ include file="emailOauthFields.jspf" %>
    </fieldset>
    <fieldset><legend>Microsoft Graph</legend>
        Endpoint <input name="incGraphEndpoint" value="${fn:escapeXml(f.incGraphEndpoint)}">
        Email addresses <input name="incGraphEmail" value="${fn:escapeXml(f.incGraphEmail)}">
        <label><input type="checkbox" name="incGraphOauthProxyEnabled" value="on" ${f.incGraphOauthProxyEnabled == 'on' ? 'checked' : ''}> proxy</label><br>
        <c:set var="p" value="incGraphOauth"/><%@ include file="emailOauthFields.jspf" %>
    </fieldset>
    <fieldset><legend>Fetching</legend>
        Fetch every <input name="fetchInterval" value="${fn:escapeXml(f.fetchInterval)}"> minutes
        Exception list <input name="exceptionList" value="${fn:escapeXml(f.exceptionList)}">
        <label><input type="checkbox" name="disableNewRequest" value="true" ${f.disableNewRequest == 'true' ? 'checked' : ''}> no new requests from mails</label>
        <label><input type="checkbox" name="enableDebug" value="true" ${f.enableDebug == 'true' ? 'checked' : ''}> debug</label><br>
        <label><input type="checkbox" name="errorFolderOption" value="true" ${f.errorFolderOption == 'true' ? 'checked' : ''}> move failed mails to folder</label>
        <input name="errorFolderName" value="${fn:escapeXml(f.errorFolderName)}">
        <label><input type="checkbox" name="stopMailFetching" value="true" ${f.stopMailFetching == 'true' ? 'checked' : ''}> stop fetching after</label>
        <input name="errorFolderThreshold" value="${fn:escapeXml(f.errorFolderThreshold)}"> failed mails
        <label><input type="checkbox" name="errorNotification" value="true" ${f.errorNotification == 'true' ? 'checked' : ''}> notify on failed mails</label>
    </fieldset>
</c:if>

<c:if test="${mailType == 'outgoing'}">
    <h2>Outgoing mail server</h2>
    <p>Server type:
        <c:forEach var="o" items="javamail,ews,graph"><label><input type="radio" name="outgoingMailOption" value="${o}" ${f.outgoingMailOption == o ? 'checked' : ''}> ${o}</label></c:forEach>
        Authentication:
        <c:forEach var="o" items="basic,oauth"><label><input type="radio" name="outAuthType" value="${o}" ${(empty f.outAuthType ? 'basic' : f.outAuthType) == o ? 'checked' : ''}> ${o}</label></c:forEach>
    </p>
    <fieldset><legend>Java mail, basic</legend>
        Server <input name="outgoingHost" value="${fn:escapeXml(f.outgoingHost)}">
        Alternate server <input name="altOutgoingHost" value="${fn:escapeXml(f.altOutgoingHost)}">
        Sender name <input name="senderName" value="${fn:escapeXml(f.senderName)}">
        Reply-to address <input name="fromEmail" value="${fn:escapeXml(f.fromEmail)}"><br>
        Protocol <select name="outgoingEmailType" data-port="outgoingPort" data-auth="basic">
            <c:forEach var="o" items="smtp,smtps,tls"><option ${f.outgoingEmailType == o ? 'selected' : ''}>${o}</option></c:forEach></select>
        Port <input name="outgoingPort" value="${not empty outgoingPort ? outgoingPort : fn:escapeXml(f.outgoingPort)}">
        <label><input type="checkbox" name="outgoingTlsEnabled" value="true" ${f.outgoingTlsEnabled == 'true' ? 'checked' : ''}> TLS</label>
        <label><input type="checkbox" name="outJavaBasicProxyEnabled" value="on" ${f.outJavaBasicProxyEnabled == 'on' ? 'checked' : ''}> proxy</label><br>
        <label><input type="checkbox" name="requireAuthentication" value="true" ${f.requireAuthentication == 'true' ? 'checked' : ''}> requires authentication</label>
        User name <input name="smtpUserName" value="${fn:escapeXml(f.smtpUserName)}">
        Password <input type="password" name="smtpPassword" data-encrypt>
        <label><input type="checkbox" name="changePwdSmtp" value="true" ${edit ? '' : 'checked'}> change password</label>
    </fieldset>
    <fieldset><legend>Java mail, OAuth</legend>
        Server <input name="outJavaOauthHost" value="${fn:escapeXml(f.outJavaOauthHost)}">
        Alternate server <input name="outJavaOauthAltHost" value="${fn:escapeXml(f.outJavaOauthAltHost)}">
        User name <input name="outJavaOauthUsername" value="${fn:escapeXml(f.outJavaOauthUsername)}">
        Sender name <input name="outJavaOauthSenderName" value="${fn:escapeXml(f.outJavaOauthSenderName)}">
        Reply-to address <input name="outJavaOauthEmail" value="${fn:escapeXml(f.outJavaOauthEmail)}"><br>
        Protocol <select name="outJavaOauthProto" data-port="outJavaOauthPort" data-auth="oauth">
            <c:forEach var="o" items="smtp,smtps,tls"><option ${f.outJavaOauthProto == o ? 'selected' : ''}>${o}</option></c:forEach></select>
        Port <input name="outJavaOauthPort" value="${not empty outJavaOauthPort ? outJavaOauthPort : fn:escapeXml(f.outJavaOauthPort)}">
        <label><input type="checkbox" name="outJavaOauthTls" value="true" ${f.outJavaOauthTls == 'true' ? 'checked' : ''}> TLS</label>
        <label><input type="checkbox" name="outJavaOauthProxyEnabled" value="on" ${f.outJavaOauthProxyEnabled == 'on' ? 'checked' : ''}> proxy</label><br>
        <c:set var="p" value="outJavaOauth"/><%@ include file="emailOauthFields.jspf" %>
    </fieldset>
    <fieldset><legend>EWS, basic</legend>
        URL <input name="outgoingEwsUrl" value="${fn:escapeXml(f.outgoingEwsUrl)}">
        User name <input name="outgoingEwsUsername" value="${fn:escapeXml(f.outgoingEwsUsername)}">
        Password <input type="password" name="outgoingEwsPassword" data-encrypt>
        Sender name <input name="ewsSendersName" value="${fn:escapeXml(f.ewsSendersName)}">
        Reply-to address <input name="ewsReplyAddress" value="${fn:escapeXml(f.ewsReplyAddress)}">
        <label><input type="checkbox" name="outEwsBasicProxyEnabled" value="on" ${f.outEwsBasicProxyEnabled == 'on' ? 'checked' : ''}> proxy</label>
    </fieldset>
    <fieldset><legend>EWS, OAuth</legend>
        URL <input name="outEwsOauthConnectUrl" value="${fn:escapeXml(f.outEwsOauthConnectUrl)}">
        User name <input name="outEwsOauthUsername" value="${fn:escapeXml(f.outEwsOauthUsername)}">
        Sender name <input name="outEwsOauthSenderName" value="${fn:escapeXml(f.outEwsOauthSenderName)}">
        Reply-to address <input name="outEwsOauthEmail" value="${fn:escapeXml(f.outEwsOauthEmail)}">
        <label><input type="checkbox" name="outEwsOauthProxyEnabled" value="on" ${f.outEwsOauthProxyEnabled == 'on' ? 'checked' : ''}> proxy</label><br>
        <c:set var="p" value="outEwsOauth"/><%@ include file="emailOauthFields.jspf" %>
    </fieldset>
    <fieldset><legend>Microsoft Graph</legend>
        Endpoint <input name="outGraphEndpoint" value="${fn:escapeXml(f.outGraphEndpoint)}">
        Reply-to address <input name="outGraphEmail" value="${fn:escapeXml(f.outGraphEmail)}">
        <label><input type="checkbox" name="outGraphOauthProxyEnabled" value="on" ${f.outGraphOauthProxyEnabled == 'on' ? 'checked' : ''}> proxy</label><br>
        <c:set var="p" value="outGraphOauth"/><%@ include file="emailOauthFields.jspf" %>
    </fieldset>
</c:if>

<c:if test="${mailType == 'incoming' || mailType == 'outgoing'}">
    <p><label><input type="checkbox" name="changeClientSecret" value="true" ${edit ? '' : 'checked'}> change client secret</label></p>
</c:if>

<c:if test="${mailType == 'mailparser'}">
    <h2>Mail parser</h2>
    <label><input type="checkbox" name="parseEnabled" value="on" ${f.parseEnabled == 'true' ? 'checked' : ''}> enabled</label>
    Subject <input name="titleString" value="${fn:escapeXml(f.titleString)}">
    Delimiter <input name="parseDelimiter" value="${fn:escapeXml(f.parseDelimiter)}">
    <h3>Sample content</h3>
    <pre id="sampleContent">${fn:escapeXml(f.sampleContent)}</pre>
</c:if>
    <p><input type="submit" value="Save"></p>
</form>
</c:if>

<c:if test="${mailType == 'delimiter'}">
    <h2>Base delimiter</h2>
    <form method="post" action="/EMailDef.do" id="delimiterForm">
        <input type="hidden" name="mailType" value="delimiter">
        <input type="hidden" name="mode" value="updateDelimiters">
        Delimiter <input name="basedelimiter" value="${fn:escapeXml(basedelimiter)}" maxlength="10"> (1 to 10 of ! @ # $ % ^ &amp;)
        <input type="submit" value="Save">
    </form>
    <p>Used by:</p>
    <ul><c:forEach var="m" items="${enabledmodulelist}"><li>${fn:escapeXml(m.key)}: ${fn:escapeXml(m.value)}</li></c:forEach></ul>
</c:if>

<script>
var mailPorts = ${empty mailPortDetails ? '{}' : mailPortDetails};
var rsaPublicKey = "<%= SecurityUtil.getInstance().getRSAPublicKey() %>";
document.querySelectorAll("select[data-port]").forEach(function (select) {
    var port = document.getElementsByName(select.dataset.port)[0];
    var fill = function () { var p = (mailPorts[select.dataset.auth] || {})[select.value]; if (p) port.value = p.port; };
    select.addEventListener("change", fill);
    if (!port.value) fill();
});
document.querySelectorAll("form[data-encrypt-form]").forEach(function (form) {
    form.addEventListener("submit", async function (event) {
        event.preventDefault();
        var der = Uint8Array.from(atob(rsaPublicKey), function (ch) { return ch.charCodeAt(0); });
        var key = await crypto.subtle.importKey("spki", der, {name: "RSA-OAEP", hash: "SHA-256"}, false, ["encrypt"]);
        for (var field of form.querySelectorAll("input[data-encrypt]")) {
            if (field.value) {
                var data = new Uint8Array(await crypto.subtle.encrypt({name: "RSA-OAEP"}, key, new TextEncoder().encode(field.value)));
                field.value = btoa(String.fromCharCode.apply(null, data));
            }
        }
        form.submit();
    });
});
var delimiterForm = document.getElementById("delimiterForm");
if (delimiterForm) {
    delimiterForm.addEventListener("submit", async function (event) {
        event.preventDefault();
        var answer = await fetch(delimiterForm.action, {method: "POST", body: new URLSearchParams(new FormData(delimiterForm))});
        if (answer.redirected) { location.href = answer.url; return; }
        alert(await answer.text());
        if (answer.ok) location.reload();
    });
}
</script>
</body>
</html>
