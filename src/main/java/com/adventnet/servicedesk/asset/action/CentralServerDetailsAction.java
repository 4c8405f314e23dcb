/*
 * Serves the admin page for the central server connection settings. When the form carries a fetch
 * value it saves the submitted host, port, protocol, API key, site, secure-connection flag and
 * proxy details, and then it reloads the stored values into the form and forwards to the settings
 * page. addCentralServerDetails builds ServerConfiguration rows, replaces the stored ones and then
 * adjusts the custom trust store for the DistributedAssetScan module, while setServerDetails reads
 * the saved properties back. Both depend on the bnd bundle, which execute sets before saving, and
 * the form carries the caller's user agent and address into the trust-store calls.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.CentralServerDetailsForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class CentralServerDetailsAction extends Action {

    private Logger logger = Logger.getLogger(CentralServerDetailsAction.class.getName());
    private static final int BUFLEN = 1024;
    /**
     * Reassigned on each execute call and read by addCentralServerDetails to find the localized
     * no-site label, so execute must set it before any save runs.
     */
    SDResourceBundle bnd = null;

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {


    	CentralServerDetailsForm eiForm = (CentralServerDetailsForm) form;
		// The user agent and remote address are kept on the form so that addCentralServerDetails
		// can send them as user_agent and ip_address with every trust-store change.
		String userAgent = request.getHeader("user-Agent");
		if(userAgent != null) {
			eiForm.setUserAgent(userAgent);
		}
		String ipAddress = request.getRemoteAddr();
		if(ipAddress != null) {
			eiForm.setIpaddress(ipAddress);
		}
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        bnd = new SDResourceBundle(request);
        eiForm.getSubmit();
        String fetch = eiForm.getFetch();
       // This check comes before any save or read, so when AssetUtil.isRemote is false nothing is
       // stored and the form is not filled from the stored properties.
       if(!AssetUtil.isRemote){
        return mapping.findForward("AuthError");
       }
        try {
            // Any non-null fetch value triggers a save. A value of "true" also sets fetchSite and
            // turns formSaved back to "false"; any other value leaves formSaved as "true".
            if (fetch != null) {
                boolean messageAdded = false;
                try {
                    addCentralServerDetails(eiForm);
                    request.setAttribute("formSaved", "true");
                    if("true".equalsIgnoreCase(fetch)){
                        request.setAttribute("formSaved", "false");
                        request.setAttribute("fetchSite", "true");
                    }
                } catch (ServiceDeskException sde) {
                    logger.log(Level.SEVERE, "Exception : ", sde);
                    Hashtable ht=new Hashtable();
                    ht.put("ER_PASSWORD_ENCRYPT_FAILED",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"));
					ht.put("Default_Message", "Error while update the central server settings.");
                    AssetUtil.handleException(sde.getErrorCode(), request, ht);
                    messageAdded = true;
                } catch (Exception ae) {
                    ae.printStackTrace();
                    String message = "Problem while adding central server details " + ae.getMessage();
                    ServiceDeskUtil.addFailureMessage(request, message, true);
                    messageAdded = true;
                }
                // The success message is added only when neither catch block ran.
                if (!messageAdded) {
                    String message = "Central server details added successfully.";
                    ServiceDeskUtil.addSuccessMessage(request, message);
                }
            }
            System.out.println("before setting server details");
            // Runs whether or not a save happened or failed. It overwrites form fields with stored
            // values only where those values are non-empty, so a field whose stored value is empty
            // keeps what was submitted.
            setServerDetails(eiForm, request);
            System.out.println("after setting server details");
            return mapping.findForward("centralServerSettingsPage");
        } catch (Exception e) {
            e.printStackTrace();
            request.setAttribute("operation_failed", "Problem while fetching central server details : " + e.getMessage());
            return mapping.findForward("centralServerSettingsPage");
        }
    }

    /**
     * Copies the stored server properties onto the form for display. Empty or missing values leave
     * the form field untouched, except for site name and secure connection, which are always set.
     * Proxy fields come from ProxySettingsUtil, and only the IsProxyEnabled flag comes from the
     * properties.
     */
    private void setServerDetails(CentralServerDetailsForm csdForm, HttpServletRequest request) throws Exception {
        Properties serverProps = ExportImportUtil.getInstance().getServerProps(false);
        String serverName = SecurityUtil.getInstance().removeURLCharacters((String) serverProps.get("ServerName"));
        if (serverName != null && !serverName.equals("")) {
            csdForm.setServerName(serverName);
        }
        String serverPort = (String) serverProps.get("ServerPort");
        if (serverPort != null && !serverPort.equals("")) {
            // The parsed value is discarded: the call only rejects a non-numeric port by throwing
            // before the form field is set.
            Long.parseLong(serverPort);
            csdForm.setServerPort(serverPort);
        }
        String serverProtocol = (String) serverProps.get("ServerProtocol");
        if (serverProtocol != null && !serverProtocol.equals("")) {
            // Any stored protocol other than exactly "http" is shown as "https", so "HTTP"
            // displays as https.
            if (serverProtocol.equals("http")) {
                csdForm.setServerProtocol("http");
            } else {
                csdForm.setServerProtocol("https");
            }
        }
        String apiKey = (String) serverProps.get("apiKey");
        if (apiKey != null && !apiKey.equals("")) {
            csdForm.setApiKey(apiKey);
        }

        String siteName = (String) serverProps.get("SiteName");
        // A missing site is shown as the localized no-site label. addCentralServerDetails
        // recognises that label through indexOf and stores no SiteName row for it, so the label
        // survives a reload and save unchanged.
        if (siteName == null || siteName.equals("")) {
            siteName = ResourcesUtil.getInstance().getResourceBundle(request).getString("common.site.nosite");
        }
        request.setAttribute("siteName", siteName);
        csdForm.setSiteName(siteName);
        String secureConnection = (String) serverProps.get("secureConnection");
        // The stored flag and the form flag are inverted. A stored "false" or a missing value
        // gives the form "true", and a stored "true" gives null. This matches the save step, where
        // a non-empty form value is stored as "false".
        if (secureConnection == null || secureConnection != null && secureConnection.equals("false")) {
            csdForm.setSecureConnection("true");
        } else {
            csdForm.setSecureConnection(null);
        } 
        // Any non-empty IsProxyEnabled property turns the proxy section on. The host, port, user
        // name and password are then loaded from the separate proxy settings.
        String isProxyEnabled = (String) serverProps.get("IsProxyEnabled");
        if (isProxyEnabled != null && !isProxyEnabled.equals("")) {
            csdForm.setIsProxyEnabled("true");
            ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
            String proxyServerName = SecurityUtil.getInstance().removeURLCharacters(proxyForm.getProxyHost());
            if (proxyServerName != null && !proxyServerName.equals("")) {
                csdForm.setProxyServerName(proxyServerName);
            }
            String proxyServerPort = proxyForm.getProxyPort();
            if (proxyServerPort != null && !proxyServerPort.equals("")) {
                Long.parseLong(proxyServerPort);
                csdForm.setProxyServerPort(proxyServerPort);
            }
            String proxyUserName = proxyForm.getProxyUserName();
            if (proxyUserName != null && !proxyUserName.equals("")) {
                csdForm.setProxyUserName(proxyUserName);
            }
            String proxyPassword = proxyForm.getProxyPassword();
            if (proxyPassword != null && !proxyPassword.equals("")) {
                csdForm.setProxyPassword(proxyPassword);
            }
            request.setAttribute("isProxyEnabled", "true");

        }
    }

    /**
     * Collects the submitted settings into new ServerConfiguration rows, each holding a
     * SERVERPARAMETER name and a VALUE. It deletes the rows the criteria selects, adds the new set
     * and then updates the DistributedAssetScan trust store to match the protocol. Proxy details
     * go to ProxySettingsUtil and not into these rows.
     */
    private void addCentralServerDetails(CentralServerDetailsForm csdForm) throws Exception {
        boolean toAdd = false;
        DataObject serverConfigDO = ResourcesUtil.getInstance().constructDataObject();
        String serverName = SecurityUtil.getInstance().removeURLCharacters(csdForm.getServerName());
        if (serverName != null && !serverName.equals("")) {
            Row serverConfigurationRow = new Row("ServerConfiguration");
            serverConfigurationRow.set("SERVERPARAMETER", "ServerName");
            serverConfigurationRow.set("VALUE", serverName);
            serverConfigDO.addRow(serverConfigurationRow);
            toAdd = true;
        }
        String serverPort = csdForm.getServerPort();
        if (serverPort != null && !serverPort.equals("")) {
            // Validation only: a non-numeric port throws here, before any delete or add, so the
            // stored configuration is left unchanged.
            Long.parseLong(serverPort);
            Row serverConfigurationRow = new Row("ServerConfiguration");
            serverConfigurationRow.set("SERVERPARAMETER", "ServerPort");
            serverConfigurationRow.set("VALUE", serverPort);
            serverConfigDO.addRow(serverConfigurationRow);
            toAdd = true;
        }
        String serverProtocol = csdForm.getServerProtocol();
        String secure = csdForm.getSecureConnection();
        if (serverProtocol != null && !serverProtocol.equals("")) {
            Row serverConfigurationRow = new Row("ServerConfiguration");
            serverConfigurationRow.set("SERVERPARAMETER", "ServerProtocol");
            serverConfigurationRow.set("VALUE", serverProtocol);
            serverConfigDO.addRow(serverConfigurationRow);
            toAdd = true;
        }
        // Any non-empty form value, for example "on", is stored as secureConnection "false", and
        // an empty or null value is stored as "true". These two branches cover every value of
        // secure, so toAdd is always true after them.
        if (secure != null && !secure.equals("")) {
            Row serverConfigurationTrustRow = new Row("ServerConfiguration");
            serverConfigurationTrustRow.set("SERVERPARAMETER", "secureConnection");
            serverConfigurationTrustRow.set("VALUE", "false");
            serverConfigDO.addRow(serverConfigurationTrustRow);
            toAdd = true;
        } else if(secure == null || secure.equals("")){
            Row serverConfigurationTrustRow = new Row("ServerConfiguration");
            serverConfigurationTrustRow.set("SERVERPARAMETER", "secureConnection");
            serverConfigurationTrustRow.set("VALUE", "true");
            serverConfigDO.addRow(serverConfigurationTrustRow);
            toAdd = true;
        }

        String apiKey = csdForm.getApiKey();
        if (apiKey != null && !apiKey.equals("")) {
            Row serverConfigurationRow = new Row("ServerConfiguration");
            serverConfigurationRow.set("SERVERPARAMETER", "apiKey");
            // Only the API key is trimmed before it is stored; the other values are stored as
            // submitted.
            serverConfigurationRow.set("VALUE", apiKey.trim());
            serverConfigDO.addRow(serverConfigurationRow);
            toAdd = true;
        }

        String siteName = csdForm.getSiteName();
        // A site selection of "0" drops the site name, so no SiteName row is written.
        if(csdForm.getSite() != null && csdForm.getSite().equals("0")){	
                siteName = null;
        }
        // A name that contains the localized no-site label is skipped. For example, a display
        // value that includes that label writes no SiteName row.
        if (siteName != null && siteName.indexOf(bnd.getString("common.site.nosite")) == -1) {
            Row serverConfigurationRow = new Row("ServerConfiguration");
            serverConfigurationRow.set("SERVERPARAMETER", "SiteName");
            serverConfigurationRow.set("VALUE", siteName);
            serverConfigDO.addRow(serverConfigurationRow);
            toAdd = true;
        }
        String isProxyEnabled = csdForm.getIsProxyEnabled();
        JSONObject proxyJson = new JSONObject();
        if (isProxyEnabled != null && !isProxyEnabled.equals("")) {
            String proxyServerName = csdForm.getProxyServerName();
            {
                Row serverConfigurationRow = new Row("ServerConfiguration");
                serverConfigurationRow.set("SERVERPARAMETER", "IsProxyEnabled");
                serverConfigurationRow.set("VALUE", "true");
                serverConfigDO.addRow(serverConfigurationRow);
            }
            Map proxyDetails = new HashMap();

            if (proxyServerName != null && !proxyServerName.equals("")) {
                proxyDetails.put("proxyHost", proxyServerName);
                proxyJson.put("proxy_host",proxyServerName);
                toAdd = true;
            }
            String proxyServerPort = csdForm.getProxyServerPort();
            if (proxyServerPort != null && !proxyServerPort.equals("")) {
                Long.parseLong(proxyServerPort);
                proxyDetails.put("proxyPort", proxyServerPort);
                proxyJson.put("proxy_port",proxyServerPort);
                toAdd = true;
            }
            String proxyUserName = csdForm.getProxyUserName();
            if (proxyUserName != null && !proxyUserName.equals("")) {
                proxyDetails.put("proxyUserName", proxyUserName);
                proxyJson.put("proxy_username",proxyUserName);
                toAdd = true;
            }
            String proxyPassword = csdForm.getProxyPassword();
            if (proxyPassword != null && !proxyPassword.equals("")) {
                proxyDetails.put("proxyPassword", proxyPassword);
                proxyJson.put("proxy_password",proxyPassword);
                toAdd = true;

            }
            // Proxy details are saved through ProxySettingsUtil before the ServerConfiguration
            // rows are replaced. A later failure in the delete or add therefore does not undo the
            // proxy change.
            if (proxyDetails.size() > 0) {
                ProxySettingsUtil.getInstance().addUpdateProxyDetails(new SDRequestWrapper(proxyDetails));
            }
        } else {
            // A null proxy JSON tells the handshake and trust-store calls that no proxy is in use.
            proxyJson = null;
        }
        if (toAdd) {
            // Carries the request's user agent and IP address with each add, update or remove of
            // the custom trust store.
            JSONObject paramMap = new JSONObject();
            paramMap.put("user_agent",csdForm.getUserAgent());
            paramMap.put("ip_address",csdForm.getIpaddress());
            logger.log(Level.SEVERE, "Going to save central server configurations");
            // The delete runs before the add, so the new rows take the place of the rows this
            // criteria selects and are not merged with them.
            Criteria serverConfigCriteria = new Criteria(new Column("ServerConfiguration", "SERVERCONFIGID"), new Long(1L), 4);
            ResourcesUtil.getInstance().delete(serverConfigCriteria);
            ResourcesUtil.getInstance().add(serverConfigDO);
            try {
                logger.log(Level.INFO, "Going to handle custom trust store");
                if (serverProtocol != null && serverProtocol.equals("https")) {
                    logger.log(Level.INFO, "https mode");
                    // Integer.parseInt throws if the port was left empty. The catch below absorbs
                    // that error, so the rows stay saved and no trust change happens.
                    JSONObject hStatusRes = PKIXPathUtil.getInstance().getHandshakeStatus(serverName, Integer.parseInt(serverPort), proxyJson);
                    logger.log(Level.INFO, "Handshake statue: " + hStatusRes);
                    // Trust is added or updated only when the handshake reports status failed,
                    // type warning and code 4001, and the form's secure value is exactly "on". Any
                    // other outcome removes an existing custom trust store.
                    if (hStatusRes.has("status") && "failed".equals(hStatusRes.optString("status")) && hStatusRes.has("type") && "warning".equals(hStatusRes.optString("type")) && hStatusRes.has("code") && 4001 == Long.parseLong(hStatusRes.optString("code"))&& secure != null && secure.equals("on")) {
                        logger.log(Level.INFO, "https mode - going to add trust");
                        // The boolean argument is true when no custom trust store exists yet for
                        // the module, and false when an existing one is replaced.
                        if (!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")) {
                            logger.log(Level.INFO, "Going to add trust");
                            PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("DistributedAssetScan", serverName, Integer.parseInt(serverPort), true, proxyJson, paramMap);
                        } else {
                            logger.log(Level.INFO, "Going to update trust");
                            PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("DistributedAssetScan", serverName, Integer.parseInt(serverPort), false, proxyJson, paramMap);
                        }
                    } else {
                        logger.log(Level.INFO, "https mode - no need to add trust");
                        if (PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")) {
                            logger.log(Level.INFO, "Going to undo trust");
                            PKIXPathUtil.getInstance().removeCustomTrustStore("DistributedAssetScan", null, paramMap);
                        } else {
                            logger.log(Level.INFO, "no trust to undo");
                        }
                    }
                } else if (serverProtocol != null && serverProtocol.equals("http")) {
                    logger.log(Level.INFO, "http mode");
                    if (PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")) {
                        logger.log(Level.INFO, "Going to undo trust");
                        PKIXPathUtil.getInstance().removeCustomTrustStore("DistributedAssetScan", null,paramMap);
                    } else {
                        logger.log(Level.INFO, "no trust to undo");
                    }
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Caught Exception while handling trust: HARMLESS");
                e.printStackTrace();
            }
        }
    }
}
