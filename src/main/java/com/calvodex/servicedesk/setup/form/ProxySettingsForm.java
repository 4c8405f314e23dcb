/*
 * Struts form bean for proxy settings: Struts fills it by matching posted parameter names to the
 * setters, and every property starts null, so a field missing from the post stays null.
 */
package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class ProxySettingsForm extends ActionForm {

    private Long proxyId = null;
    private String proxyHost = null;
    /**
     * The port is kept as the posted text; any conversion to a number is left to the code that
     * reads it.
     */
    private String proxyPort = null;
    private String proxyUserName = null;
    private String proxyPassword = null;

    public Long getProxyId() {
        return proxyId;
    }

    public void setProxyId(Long proxyId) {
        this.proxyId = proxyId;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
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
}
