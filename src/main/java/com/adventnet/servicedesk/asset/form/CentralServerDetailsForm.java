/*
 * Holds the posted settings for reaching a central server from a site as a Struts form bean: site,
 * server name, port and protocol, secure connection flag, API key, proxy settings, user agent and
 * IP address. Struts fills it through the setters by matching request parameter names to property
 * names, and the action reads it through the getters. Every value stays the String as posted, with
 * no parsing, trimming or checking in this class.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

public class CentralServerDetailsForm extends ActionForm {

    /**
     * Every field starts null, so a getter returns null for any property Struts did not set; reset
     * is inherited from ActionForm unchanged, so nothing here clears a value between populations
     * of the same instance.
     */
    private String submit = null;
    private String fetch = null;
    private String site = null;
    private String siteName = null;
    private String serverName = null;
    /**
     * Ports are kept as strings: "8080" and "abc" are stored alike, and any conversion to a number
     * is left to whoever reads the value.
     */
    private String serverPort = null;
    private String serverProtocol = null;
    private String secureConnection = null;
    private String apiKey = null;
    /**
     * The property itself is named isProxyEnabled, so its parameter and accessors carry the is
     * prefix (getIsProxyEnabled, setIsProxyEnabled) and hold the posted text rather than a
     * boolean.
     */
    private String isProxyEnabled = null;
    private String proxyServerName = null;
    private String proxyServerPort = null;
    private String proxyUserName = null;
    private String proxyPassword = null;
    private String userAgent = null;
    private String ipaddress = null;

    public String getSubmit() {
        return submit;
    }

    public void setSubmit(String submit) {
        this.submit = submit;
    }

    public String getFetch() {
        return fetch;
    }

    public void setFetch(String fetch) {
        this.fetch = fetch;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerProtocol() {
        return serverProtocol;
    }

    public void setServerProtocol(String serverProtocol) {
        this.serverProtocol = serverProtocol;
    }

    public String getSecureConnection() {
        return secureConnection;
    }

    public void setSecureConnection(String secureConnection) {
        this.secureConnection = secureConnection;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getIsProxyEnabled() {
        return isProxyEnabled;
    }

    public void setIsProxyEnabled(String isProxyEnabled) {
        this.isProxyEnabled = isProxyEnabled;
    }

    public String getProxyServerName() {
        return proxyServerName;
    }

    public void setProxyServerName(String proxyServerName) {
        this.proxyServerName = proxyServerName;
    }

    public String getProxyServerPort() {
        return proxyServerPort;
    }

    public void setProxyServerPort(String proxyServerPort) {
        this.proxyServerPort = proxyServerPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }
}
