/*
 * Carries every field of the email settings page as posted Strings, filled by Struts through the
 * setters by parameter name and read by MailUtilities when it validates and saves. mailType says
 * which part is being saved. The incoming and outgoing mail options and auth types pick which
 * per-server field groups apply: Java mail, EWS or Graph, each with basic and OAuth variants. Only
 * the two auth type setters alter what they are given; every other accessor stores and returns the
 * value unchanged. Apart from the auth types and sampleContent, every field starts null.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Fields of the email settings page (incoming, outgoing, mail parser and delimiter tabs).
 * The auth types are never null: "" when not posted.
 */
public class EMailDefForm extends ActionForm {
    private String addEmailSetting;
    private String altOutgoingHost;
    /**
     * disableNewRequest and the other checkbox fields are saved by setCommonMailProperties: "on"
     * or "true" in any case stores "true", and anything else, null included, stores "false".
     */
    private String disableNewRequest;
    private String editEmailSetting;
    /**
     * Saved as the maildebug setting, true only for "on" or "true".
     */
    private String enableDebug;
    /**
     * Saved trimmed as ERRORFOLDERNAME; when null, the stored name is left unchanged.
     */
    private String errorFolderName;
    /**
     * Saved as ERRORFOLDERENABLED under the same checkbox rule.
     */
    private String errorFolderOption;
    /**
     * Kept as text and saved trimmed as ERRORMAILSTHRESHOLD, with no number check on the way.
     */
    private String errorFolderThreshold;
    /**
     * Saved as ERRORMAILNOTIFICATIONENABLED, true only for "on" or "true" in any case.
     */
    private String errorNotification;
    private String ewsReplyAddress;
    private String ewsSendersName;
    /**
     * Saved trimmed as exceptionlist in CommonMailProperties; null leaves the stored list as it
     * was.
     */
    private String exceptionList;
    /**
     * Saved trimmed as fetchinterval; a null value is not written, so the previous interval stays.
     */
    private String fetchInterval;
    private String fromEmail;
    /**
     * Starts as "" rather than null, and its setter keeps it non-null, so MailAuthType.fromValue
     * in validateEmailForm always receives a string; only a value that parses to BASIC selects the
     * basic-auth fields.
     */
    private String incAuthType = "";
    private String incEwsBasicProxyEnabled;
    private String incEwsOauthAuthUrl;
    private String incEwsOauthClientId;
    private String incEwsOauthClientSecret;
    private String incEwsOauthConnectUrl;
    /**
     * Holds the incoming aliases when the incoming option is ews and the auth type is not basic;
     * validateEmailForm refuses a duplicate with error 416.
     */
    private String incEwsOauthEmail;
    private String incEwsOauthProxyEnabled;
    private String incEwsOauthScope;
    private String incEwsOauthTokenUrl;
    private String incEwsOauthUsername;
    private String incGraphEmail;
    private String incGraphEndpoint;
    private String incGraphOauthAuthUrl;
    /**
     * With the incoming option graph, this is compared after trimming with the client id stored
     * for the outgoing Graph server; a match is refused with error 415.
     */
    private String incGraphOauthClientId;
    private String incGraphOauthClientSecret;
    private String incGraphOauthProxyEnabled;
    private String incGraphOauthScope;
    private String incGraphOauthTokenUrl;
    private String incJavaBasicProxyEnabled;
    private String incJavaOauthAuthUrl;
    private String incJavaOauthClientId;
    private String incJavaOauthClientSecret;
    /**
     * Incoming aliases when the option is neither graph nor ews and the auth type is not basic.
     */
    private String incJavaOauthEmail;
    private String incJavaOauthHost;
    private String incJavaOauthPort;
    private String incJavaOauthProto;
    private String incJavaOauthProxyEnabled;
    private String incJavaOauthScope;
    private String incJavaOauthTls;
    private String incJavaOauthTokenUrl;
    private String incJavaOauthUsername;
    private String incomingEmailType;
    /**
     * Incoming aliases for the ews option with basic authentication.
     */
    private String incomingEwsEmailAddress;
    private String incomingEwsPassword;
    /**
     * Checked only with basic auth on the incoming ews option: a value containing office365.com or
     * outlook.office.com in any case is refused with 417.
     */
    private String incomingEwsUrl;
    private String incomingEwsUsername;
    /**
     * Under basic auth with the incoming javamail option, checked for the same two Exchange Online
     * host names as the EWS URL.
     */
    private String incomingHost;
    /**
     * Compared with "graph", "ews" and "javamail"; any other value counts as neither graph nor ews
     * when picking aliases, and it skips the host check.
     */
    private String incomingMailOption;
    private String incomingPort;
    /**
     * Only "incoming" or "outgoing" are validated; any other value passes validateEmailForm
     * without a check.
     */
    private String mailType;
    /**
     * Same "" default and setter rule as incAuthType, read for the outgoing direction.
     */
    private String outAuthType = "";
    private String outEwsBasicProxyEnabled;
    private String outEwsOauthAuthUrl;
    private String outEwsOauthClientId;
    private String outEwsOauthClientSecret;
    private String outEwsOauthConnectUrl;
    private String outEwsOauthEmail;
    private String outEwsOauthProxyEnabled;
    private String outEwsOauthScope;
    private String outEwsOauthSenderName;
    private String outEwsOauthTokenUrl;
    private String outEwsOauthUsername;
    private String outGraphEmail;
    private String outGraphEndpoint;
    private String outGraphOauthAuthUrl;
    /**
     * With the outgoing option graph, compared after trimming with the incoming Graph server's
     * stored client id; equal ids give error 415.
     */
    private String outGraphOauthClientId;
    private String outGraphOauthClientSecret;
    private String outGraphOauthProxyEnabled;
    private String outGraphOauthScope;
    private String outGraphOauthTokenUrl;
    private String outJavaBasicProxyEnabled;
    private String outJavaOauthAltHost;
    private String outJavaOauthAuthUrl;
    private String outJavaOauthClientId;
    private String outJavaOauthClientSecret;
    private String outJavaOauthEmail;
    private String outJavaOauthHost;
    private String outJavaOauthPort;
    private String outJavaOauthProto;
    private String outJavaOauthProxyEnabled;
    private String outJavaOauthScope;
    private String outJavaOauthSenderName;
    private String outJavaOauthTls;
    private String outJavaOauthTokenUrl;
    private String outJavaOauthUsername;
    private String outgoingEmailType;
    private String outgoingEwsPassword;
    /**
     * Checked under basic auth on the outgoing ews option for the Exchange Online host names, with
     * 417 on a match.
     */
    private String outgoingEwsUrl;
    private String outgoingEwsUsername;
    private String outgoingHost;
    /**
     * Picks the outgoing checks: ews tests the outgoing EWS URL and graph tests the client id;
     * aliases are never checked for outgoing.
     */
    private String outgoingMailOption;
    private String outgoingPort;
    private String outgoingTlsEnabled;
    private String parseDelimiter;
    private String parseEnabled;
    private String requireAuthentication;
    private String retainMailOnServer;
    /**
     * Starts as a fifteen-line sample, one ##NAME=value## pair per line joined by \n, and is
     * returned until a setter call replaces it.
     */
    private String sampleContent = "##OPERATION=AddRequest##\n##CATEGORY=Hardware##\n##SUBCATEGORY=Printer##\n##ITEM=Toner##\n##LEVEL=Tier 1##\n##MODE=E-Mail##\n##PRIORITY=High##\n##URGENCY=High##\n##IMPACT=High##\n##GROUP=Hardware Problems##\n##REQUESTER=Guest##\n##REQUESTTYPE=Incident##\n##ASSET=Printer HP LaserJet##\n##TECHNICIAN=administrator##\n##REQUESTTEMPLATE=Default Request##";
    private String senderName;
    private String smtpPassword;
    private String smtpUserName;
    /**
     * Saved as ERRORSTOPMAILFETCHING under the same checkbox rule as the other error folder flags.
     */
    private String stopMailFetching;
    private String titleString;
    private String tlsEnabled;
    /**
     * Incoming aliases for basic auth on any option other than graph or ews, checked for
     * duplicates ignoring case.
     */
    private String toEmail;
    private String userName;
    private String userPwd;

    public String getAddEmailSetting() {
        return addEmailSetting;
    }

    public void setAddEmailSetting(String addEmailSetting) {
        this.addEmailSetting = addEmailSetting;
    }

    public String getAltOutgoingHost() {
        return altOutgoingHost;
    }

    public void setAltOutgoingHost(String altOutgoingHost) {
        this.altOutgoingHost = altOutgoingHost;
    }

    public String getDisableNewRequest() {
        return disableNewRequest;
    }

    public void setDisableNewRequest(String disableNewRequest) {
        this.disableNewRequest = disableNewRequest;
    }

    public String getEditEmailSetting() {
        return editEmailSetting;
    }

    public void setEditEmailSetting(String editEmailSetting) {
        this.editEmailSetting = editEmailSetting;
    }

    public String getEnableDebug() {
        return enableDebug;
    }

    public void setEnableDebug(String enableDebug) {
        this.enableDebug = enableDebug;
    }

    public String getErrorFolderName() {
        return errorFolderName;
    }

    public void setErrorFolderName(String errorFolderName) {
        this.errorFolderName = errorFolderName;
    }

    public String getErrorFolderOption() {
        return errorFolderOption;
    }

    public void setErrorFolderOption(String errorFolderOption) {
        this.errorFolderOption = errorFolderOption;
    }

    public String getErrorFolderThreshold() {
        return errorFolderThreshold;
    }

    public void setErrorFolderThreshold(String errorFolderThreshold) {
        this.errorFolderThreshold = errorFolderThreshold;
    }

    public String getErrorNotification() {
        return errorNotification;
    }

    public void setErrorNotification(String errorNotification) {
        this.errorNotification = errorNotification;
    }

    public String getEwsReplyAddress() {
        return ewsReplyAddress;
    }

    public void setEwsReplyAddress(String ewsReplyAddress) {
        this.ewsReplyAddress = ewsReplyAddress;
    }

    public String getEwsSendersName() {
        return ewsSendersName;
    }

    public void setEwsSendersName(String ewsSendersName) {
        this.ewsSendersName = ewsSendersName;
    }

    public String getExceptionList() {
        return exceptionList;
    }

    public void setExceptionList(String exceptionList) {
        this.exceptionList = exceptionList;
    }

    public String getFetchInterval() {
        return fetchInterval;
    }

    public void setFetchInterval(String fetchInterval) {
        this.fetchInterval = fetchInterval;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }

    public String getIncAuthType() {
        return incAuthType;
    }

    public void setIncAuthType(String incAuthType) {
        // A null argument is stored as "", so the field is never null after any call.
        this.incAuthType = incAuthType == null ? "" : incAuthType;
    }

    public String getIncEwsBasicProxyEnabled() {
        return incEwsBasicProxyEnabled;
    }

    public void setIncEwsBasicProxyEnabled(String incEwsBasicProxyEnabled) {
        this.incEwsBasicProxyEnabled = incEwsBasicProxyEnabled;
    }

    public String getIncEwsOauthAuthUrl() {
        return incEwsOauthAuthUrl;
    }

    public void setIncEwsOauthAuthUrl(String incEwsOauthAuthUrl) {
        this.incEwsOauthAuthUrl = incEwsOauthAuthUrl;
    }

    public String getIncEwsOauthClientId() {
        return incEwsOauthClientId;
    }

    public void setIncEwsOauthClientId(String incEwsOauthClientId) {
        this.incEwsOauthClientId = incEwsOauthClientId;
    }

    public String getIncEwsOauthClientSecret() {
        return incEwsOauthClientSecret;
    }

    public void setIncEwsOauthClientSecret(String incEwsOauthClientSecret) {
        this.incEwsOauthClientSecret = incEwsOauthClientSecret;
    }

    public String getIncEwsOauthConnectUrl() {
        return incEwsOauthConnectUrl;
    }

    public void setIncEwsOauthConnectUrl(String incEwsOauthConnectUrl) {
        this.incEwsOauthConnectUrl = incEwsOauthConnectUrl;
    }

    public String getIncEwsOauthEmail() {
        return incEwsOauthEmail;
    }

    public void setIncEwsOauthEmail(String incEwsOauthEmail) {
        this.incEwsOauthEmail = incEwsOauthEmail;
    }

    public String getIncEwsOauthProxyEnabled() {
        return incEwsOauthProxyEnabled;
    }

    public void setIncEwsOauthProxyEnabled(String incEwsOauthProxyEnabled) {
        this.incEwsOauthProxyEnabled = incEwsOauthProxyEnabled;
    }

    public String getIncEwsOauthScope() {
        return incEwsOauthScope;
    }

    public void setIncEwsOauthScope(String incEwsOauthScope) {
        this.incEwsOauthScope = incEwsOauthScope;
    }

    public String getIncEwsOauthTokenUrl() {
        return incEwsOauthTokenUrl;
    }

    public void setIncEwsOauthTokenUrl(String incEwsOauthTokenUrl) {
        this.incEwsOauthTokenUrl = incEwsOauthTokenUrl;
    }

    public String getIncEwsOauthUsername() {
        return incEwsOauthUsername;
    }

    public void setIncEwsOauthUsername(String incEwsOauthUsername) {
        this.incEwsOauthUsername = incEwsOauthUsername;
    }

    /**
     * Returned as posted; getAliasesAsString turns such a value into a lower-case, comma-joined
     * list.
     */
    public String getIncGraphEmail() {
        return incGraphEmail;
    }

    public void setIncGraphEmail(String incGraphEmail) {
        this.incGraphEmail = incGraphEmail;
    }

    public String getIncGraphEndpoint() {
        return incGraphEndpoint;
    }

    public void setIncGraphEndpoint(String incGraphEndpoint) {
        this.incGraphEndpoint = incGraphEndpoint;
    }

    public String getIncGraphOauthAuthUrl() {
        return incGraphOauthAuthUrl;
    }

    public void setIncGraphOauthAuthUrl(String incGraphOauthAuthUrl) {
        this.incGraphOauthAuthUrl = incGraphOauthAuthUrl;
    }

    /**
     * Returned untrimmed; validateEmailForm trims it only for the comparison.
     */
    public String getIncGraphOauthClientId() {
        return incGraphOauthClientId;
    }

    public void setIncGraphOauthClientId(String incGraphOauthClientId) {
        this.incGraphOauthClientId = incGraphOauthClientId;
    }

    public String getIncGraphOauthClientSecret() {
        return incGraphOauthClientSecret;
    }

    public void setIncGraphOauthClientSecret(String incGraphOauthClientSecret) {
        this.incGraphOauthClientSecret = incGraphOauthClientSecret;
    }

    public String getIncGraphOauthProxyEnabled() {
        return incGraphOauthProxyEnabled;
    }

    public void setIncGraphOauthProxyEnabled(String incGraphOauthProxyEnabled) {
        this.incGraphOauthProxyEnabled = incGraphOauthProxyEnabled;
    }

    public String getIncGraphOauthScope() {
        return incGraphOauthScope;
    }

    public void setIncGraphOauthScope(String incGraphOauthScope) {
        this.incGraphOauthScope = incGraphOauthScope;
    }

    public String getIncGraphOauthTokenUrl() {
        return incGraphOauthTokenUrl;
    }

    public void setIncGraphOauthTokenUrl(String incGraphOauthTokenUrl) {
        this.incGraphOauthTokenUrl = incGraphOauthTokenUrl;
    }

    public String getIncJavaBasicProxyEnabled() {
        return incJavaBasicProxyEnabled;
    }

    public void setIncJavaBasicProxyEnabled(String incJavaBasicProxyEnabled) {
        this.incJavaBasicProxyEnabled = incJavaBasicProxyEnabled;
    }

    public String getIncJavaOauthAuthUrl() {
        return incJavaOauthAuthUrl;
    }

    public void setIncJavaOauthAuthUrl(String incJavaOauthAuthUrl) {
        this.incJavaOauthAuthUrl = incJavaOauthAuthUrl;
    }

    public String getIncJavaOauthClientId() {
        return incJavaOauthClientId;
    }

    public void setIncJavaOauthClientId(String incJavaOauthClientId) {
        this.incJavaOauthClientId = incJavaOauthClientId;
    }

    public String getIncJavaOauthClientSecret() {
        return incJavaOauthClientSecret;
    }

    public void setIncJavaOauthClientSecret(String incJavaOauthClientSecret) {
        this.incJavaOauthClientSecret = incJavaOauthClientSecret;
    }

    public String getIncJavaOauthEmail() {
        return incJavaOauthEmail;
    }

    public void setIncJavaOauthEmail(String incJavaOauthEmail) {
        this.incJavaOauthEmail = incJavaOauthEmail;
    }

    public String getIncJavaOauthHost() {
        return incJavaOauthHost;
    }

    public void setIncJavaOauthHost(String incJavaOauthHost) {
        this.incJavaOauthHost = incJavaOauthHost;
    }

    public String getIncJavaOauthPort() {
        return incJavaOauthPort;
    }

    public void setIncJavaOauthPort(String incJavaOauthPort) {
        this.incJavaOauthPort = incJavaOauthPort;
    }

    public String getIncJavaOauthProto() {
        return incJavaOauthProto;
    }

    public void setIncJavaOauthProto(String incJavaOauthProto) {
        this.incJavaOauthProto = incJavaOauthProto;
    }

    public String getIncJavaOauthProxyEnabled() {
        return incJavaOauthProxyEnabled;
    }

    public void setIncJavaOauthProxyEnabled(String incJavaOauthProxyEnabled) {
        this.incJavaOauthProxyEnabled = incJavaOauthProxyEnabled;
    }

    public String getIncJavaOauthScope() {
        return incJavaOauthScope;
    }

    public void setIncJavaOauthScope(String incJavaOauthScope) {
        this.incJavaOauthScope = incJavaOauthScope;
    }

    public String getIncJavaOauthTls() {
        return incJavaOauthTls;
    }

    public void setIncJavaOauthTls(String incJavaOauthTls) {
        this.incJavaOauthTls = incJavaOauthTls;
    }

    public String getIncJavaOauthTokenUrl() {
        return incJavaOauthTokenUrl;
    }

    public void setIncJavaOauthTokenUrl(String incJavaOauthTokenUrl) {
        this.incJavaOauthTokenUrl = incJavaOauthTokenUrl;
    }

    public String getIncJavaOauthUsername() {
        return incJavaOauthUsername;
    }

    public void setIncJavaOauthUsername(String incJavaOauthUsername) {
        this.incJavaOauthUsername = incJavaOauthUsername;
    }

    public String getIncomingEmailType() {
        return incomingEmailType;
    }

    public void setIncomingEmailType(String incomingEmailType) {
        this.incomingEmailType = incomingEmailType;
    }

    public String getIncomingEwsEmailAddress() {
        return incomingEwsEmailAddress;
    }

    public void setIncomingEwsEmailAddress(String incomingEwsEmailAddress) {
        this.incomingEwsEmailAddress = incomingEwsEmailAddress;
    }

    public String getIncomingEwsPassword() {
        return incomingEwsPassword;
    }

    public void setIncomingEwsPassword(String incomingEwsPassword) {
        this.incomingEwsPassword = incomingEwsPassword;
    }

    public String getIncomingEwsUrl() {
        return incomingEwsUrl;
    }

    public void setIncomingEwsUrl(String incomingEwsUrl) {
        this.incomingEwsUrl = incomingEwsUrl;
    }

    public String getIncomingEwsUsername() {
        return incomingEwsUsername;
    }

    public void setIncomingEwsUsername(String incomingEwsUsername) {
        this.incomingEwsUsername = incomingEwsUsername;
    }

    public String getIncomingHost() {
        return incomingHost;
    }

    public void setIncomingHost(String incomingHost) {
        this.incomingHost = incomingHost;
    }

    public String getIncomingMailOption() {
        return incomingMailOption;
    }

    public void setIncomingMailOption(String incomingMailOption) {
        this.incomingMailOption = incomingMailOption;
    }

    public String getIncomingPort() {
        return incomingPort;
    }

    public void setIncomingPort(String incomingPort) {
        this.incomingPort = incomingPort;
    }

    public String getMailType() {
        return mailType;
    }

    public void setMailType(String mailType) {
        this.mailType = mailType;
    }

    public String getOutAuthType() {
        return outAuthType;
    }

    public void setOutAuthType(String outAuthType) {
        // Null becomes "", as in setIncAuthType.
        this.outAuthType = outAuthType == null ? "" : outAuthType;
    }

    public String getOutEwsBasicProxyEnabled() {
        return outEwsBasicProxyEnabled;
    }

    public void setOutEwsBasicProxyEnabled(String outEwsBasicProxyEnabled) {
        this.outEwsBasicProxyEnabled = outEwsBasicProxyEnabled;
    }

    public String getOutEwsOauthAuthUrl() {
        return outEwsOauthAuthUrl;
    }

    public void setOutEwsOauthAuthUrl(String outEwsOauthAuthUrl) {
        this.outEwsOauthAuthUrl = outEwsOauthAuthUrl;
    }

    public String getOutEwsOauthClientId() {
        return outEwsOauthClientId;
    }

    public void setOutEwsOauthClientId(String outEwsOauthClientId) {
        this.outEwsOauthClientId = outEwsOauthClientId;
    }

    public String getOutEwsOauthClientSecret() {
        return outEwsOauthClientSecret;
    }

    public void setOutEwsOauthClientSecret(String outEwsOauthClientSecret) {
        this.outEwsOauthClientSecret = outEwsOauthClientSecret;
    }

    public String getOutEwsOauthConnectUrl() {
        return outEwsOauthConnectUrl;
    }

    public void setOutEwsOauthConnectUrl(String outEwsOauthConnectUrl) {
        this.outEwsOauthConnectUrl = outEwsOauthConnectUrl;
    }

    public String getOutEwsOauthEmail() {
        return outEwsOauthEmail;
    }

    public void setOutEwsOauthEmail(String outEwsOauthEmail) {
        this.outEwsOauthEmail = outEwsOauthEmail;
    }

    public String getOutEwsOauthProxyEnabled() {
        return outEwsOauthProxyEnabled;
    }

    public void setOutEwsOauthProxyEnabled(String outEwsOauthProxyEnabled) {
        this.outEwsOauthProxyEnabled = outEwsOauthProxyEnabled;
    }

    public String getOutEwsOauthScope() {
        return outEwsOauthScope;
    }

    public void setOutEwsOauthScope(String outEwsOauthScope) {
        this.outEwsOauthScope = outEwsOauthScope;
    }

    public String getOutEwsOauthSenderName() {
        return outEwsOauthSenderName;
    }

    public void setOutEwsOauthSenderName(String outEwsOauthSenderName) {
        this.outEwsOauthSenderName = outEwsOauthSenderName;
    }

    public String getOutEwsOauthTokenUrl() {
        return outEwsOauthTokenUrl;
    }

    public void setOutEwsOauthTokenUrl(String outEwsOauthTokenUrl) {
        this.outEwsOauthTokenUrl = outEwsOauthTokenUrl;
    }

    public String getOutEwsOauthUsername() {
        return outEwsOauthUsername;
    }

    public void setOutEwsOauthUsername(String outEwsOauthUsername) {
        this.outEwsOauthUsername = outEwsOauthUsername;
    }

    public String getOutGraphEmail() {
        return outGraphEmail;
    }

    public void setOutGraphEmail(String outGraphEmail) {
        this.outGraphEmail = outGraphEmail;
    }

    public String getOutGraphEndpoint() {
        return outGraphEndpoint;
    }

    public void setOutGraphEndpoint(String outGraphEndpoint) {
        this.outGraphEndpoint = outGraphEndpoint;
    }

    public String getOutGraphOauthAuthUrl() {
        return outGraphOauthAuthUrl;
    }

    public void setOutGraphOauthAuthUrl(String outGraphOauthAuthUrl) {
        this.outGraphOauthAuthUrl = outGraphOauthAuthUrl;
    }

    public String getOutGraphOauthClientId() {
        return outGraphOauthClientId;
    }

    public void setOutGraphOauthClientId(String outGraphOauthClientId) {
        this.outGraphOauthClientId = outGraphOauthClientId;
    }

    public String getOutGraphOauthClientSecret() {
        return outGraphOauthClientSecret;
    }

    public void setOutGraphOauthClientSecret(String outGraphOauthClientSecret) {
        this.outGraphOauthClientSecret = outGraphOauthClientSecret;
    }

    public String getOutGraphOauthProxyEnabled() {
        return outGraphOauthProxyEnabled;
    }

    public void setOutGraphOauthProxyEnabled(String outGraphOauthProxyEnabled) {
        this.outGraphOauthProxyEnabled = outGraphOauthProxyEnabled;
    }

    public String getOutGraphOauthScope() {
        return outGraphOauthScope;
    }

    public void setOutGraphOauthScope(String outGraphOauthScope) {
        this.outGraphOauthScope = outGraphOauthScope;
    }

    public String getOutGraphOauthTokenUrl() {
        return outGraphOauthTokenUrl;
    }

    public void setOutGraphOauthTokenUrl(String outGraphOauthTokenUrl) {
        this.outGraphOauthTokenUrl = outGraphOauthTokenUrl;
    }

    public String getOutJavaBasicProxyEnabled() {
        return outJavaBasicProxyEnabled;
    }

    public void setOutJavaBasicProxyEnabled(String outJavaBasicProxyEnabled) {
        this.outJavaBasicProxyEnabled = outJavaBasicProxyEnabled;
    }

    public String getOutJavaOauthAltHost() {
        return outJavaOauthAltHost;
    }

    public void setOutJavaOauthAltHost(String outJavaOauthAltHost) {
        this.outJavaOauthAltHost = outJavaOauthAltHost;
    }

    public String getOutJavaOauthAuthUrl() {
        return outJavaOauthAuthUrl;
    }

    public void setOutJavaOauthAuthUrl(String outJavaOauthAuthUrl) {
        this.outJavaOauthAuthUrl = outJavaOauthAuthUrl;
    }

    public String getOutJavaOauthClientId() {
        return outJavaOauthClientId;
    }

    public void setOutJavaOauthClientId(String outJavaOauthClientId) {
        this.outJavaOauthClientId = outJavaOauthClientId;
    }

    public String getOutJavaOauthClientSecret() {
        return outJavaOauthClientSecret;
    }

    public void setOutJavaOauthClientSecret(String outJavaOauthClientSecret) {
        this.outJavaOauthClientSecret = outJavaOauthClientSecret;
    }

    public String getOutJavaOauthEmail() {
        return outJavaOauthEmail;
    }

    public void setOutJavaOauthEmail(String outJavaOauthEmail) {
        this.outJavaOauthEmail = outJavaOauthEmail;
    }

    public String getOutJavaOauthHost() {
        return outJavaOauthHost;
    }

    public void setOutJavaOauthHost(String outJavaOauthHost) {
        this.outJavaOauthHost = outJavaOauthHost;
    }

    public String getOutJavaOauthPort() {
        return outJavaOauthPort;
    }

    public void setOutJavaOauthPort(String outJavaOauthPort) {
        this.outJavaOauthPort = outJavaOauthPort;
    }

    public String getOutJavaOauthProto() {
        return outJavaOauthProto;
    }

    public void setOutJavaOauthProto(String outJavaOauthProto) {
        this.outJavaOauthProto = outJavaOauthProto;
    }

    public String getOutJavaOauthProxyEnabled() {
        return outJavaOauthProxyEnabled;
    }

    public void setOutJavaOauthProxyEnabled(String outJavaOauthProxyEnabled) {
        this.outJavaOauthProxyEnabled = outJavaOauthProxyEnabled;
    }

    public String getOutJavaOauthScope() {
        return outJavaOauthScope;
    }

    public void setOutJavaOauthScope(String outJavaOauthScope) {
        this.outJavaOauthScope = outJavaOauthScope;
    }

    public String getOutJavaOauthSenderName() {
        return outJavaOauthSenderName;
    }

    public void setOutJavaOauthSenderName(String outJavaOauthSenderName) {
        this.outJavaOauthSenderName = outJavaOauthSenderName;
    }

    public String getOutJavaOauthTls() {
        return outJavaOauthTls;
    }

    public void setOutJavaOauthTls(String outJavaOauthTls) {
        this.outJavaOauthTls = outJavaOauthTls;
    }

    public String getOutJavaOauthTokenUrl() {
        return outJavaOauthTokenUrl;
    }

    public void setOutJavaOauthTokenUrl(String outJavaOauthTokenUrl) {
        this.outJavaOauthTokenUrl = outJavaOauthTokenUrl;
    }

    public String getOutJavaOauthUsername() {
        return outJavaOauthUsername;
    }

    public void setOutJavaOauthUsername(String outJavaOauthUsername) {
        this.outJavaOauthUsername = outJavaOauthUsername;
    }

    public String getOutgoingEmailType() {
        return outgoingEmailType;
    }

    public void setOutgoingEmailType(String outgoingEmailType) {
        this.outgoingEmailType = outgoingEmailType;
    }

    public String getOutgoingEwsPassword() {
        return outgoingEwsPassword;
    }

    public void setOutgoingEwsPassword(String outgoingEwsPassword) {
        this.outgoingEwsPassword = outgoingEwsPassword;
    }

    public String getOutgoingEwsUrl() {
        return outgoingEwsUrl;
    }

    public void setOutgoingEwsUrl(String outgoingEwsUrl) {
        this.outgoingEwsUrl = outgoingEwsUrl;
    }

    public String getOutgoingEwsUsername() {
        return outgoingEwsUsername;
    }

    public void setOutgoingEwsUsername(String outgoingEwsUsername) {
        this.outgoingEwsUsername = outgoingEwsUsername;
    }

    public String getOutgoingHost() {
        return outgoingHost;
    }

    public void setOutgoingHost(String outgoingHost) {
        this.outgoingHost = outgoingHost;
    }

    public String getOutgoingMailOption() {
        return outgoingMailOption;
    }

    public void setOutgoingMailOption(String outgoingMailOption) {
        this.outgoingMailOption = outgoingMailOption;
    }

    public String getOutgoingPort() {
        return outgoingPort;
    }

    public void setOutgoingPort(String outgoingPort) {
        this.outgoingPort = outgoingPort;
    }

    public String getOutgoingTlsEnabled() {
        return outgoingTlsEnabled;
    }

    public void setOutgoingTlsEnabled(String outgoingTlsEnabled) {
        this.outgoingTlsEnabled = outgoingTlsEnabled;
    }

    public String getParseDelimiter() {
        return parseDelimiter;
    }

    public void setParseDelimiter(String parseDelimiter) {
        this.parseDelimiter = parseDelimiter;
    }

    public String getParseEnabled() {
        return parseEnabled;
    }

    public void setParseEnabled(String parseEnabled) {
        this.parseEnabled = parseEnabled;
    }

    public String getRequireAuthentication() {
        return requireAuthentication;
    }

    public void setRequireAuthentication(String requireAuthentication) {
        this.requireAuthentication = requireAuthentication;
    }

    public String getRetainMailOnServer() {
        return retainMailOnServer;
    }

    public void setRetainMailOnServer(String retainMailOnServer) {
        this.retainMailOnServer = retainMailOnServer;
    }

    public String getSampleContent() {
        return sampleContent;
    }

    public void setSampleContent(String sampleContent) {
        this.sampleContent = sampleContent;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public String getSmtpUserName() {
        return smtpUserName;
    }

    public void setSmtpUserName(String smtpUserName) {
        this.smtpUserName = smtpUserName;
    }

    public String getStopMailFetching() {
        return stopMailFetching;
    }

    public void setStopMailFetching(String stopMailFetching) {
        this.stopMailFetching = stopMailFetching;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public String getTlsEnabled() {
        return tlsEnabled;
    }

    public void setTlsEnabled(String tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
    }

    public String getToEmail() {
        return toEmail;
    }

    public void setToEmail(String toEmail) {
        this.toEmail = toEmail;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }
}
