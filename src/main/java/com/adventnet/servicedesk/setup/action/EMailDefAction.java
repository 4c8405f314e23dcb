package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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

/**
 * The EMailDefAction class is a Action class which contains the functionality to
 * Save the Email Configurations in the database.
 *
 */
public class EMailDefAction extends Action {
    private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());
    List incomingTables = new ArrayList();
    List outgoingTables = new ArrayList();

    /**
     * The incoming list feeds the single read of incoming server and alias rows in execute.
     */
    public EMailDefAction() {
        this.incomingTables.add("IncomingMailServer");
        this.incomingTables.add("IncomingMailAliases");
        this.outgoingTables.add("OutgoingMailServer");
        this.outgoingTables.add("OutgoingMailAliases");
    }

    /**
     * Serves the email settings pages to SDAdmin users only. In order, it resolves the selected
     * servers and the mail tab, saves on add or update, loads the stored Java mail, EWS and Graph
     * settings into the form, and recomputes ports for the posted types. It then either answers a
     * delimiter update directly or forwards to emailPage.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // This is checked before any form field is read, so a non-admin request changes nothing.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return mapping.findForward("AuthError");
        }
        EMailDefAction.logger.log(Level.INFO, "Inside EMailDefAction ......... ");
        SDResourceBundle bnd = new SDResourceBundle(request);
        request.setAttribute("tabName", (Object)bnd.getString("sdp.header.admin"));
        final EMailDefForm mailForm = (EMailDefForm)form;
        final String mode = request.getParameter("mode");
        final String incomingEmailType = ((EMailDefForm)form).getIncomingEmailType();
        EMailDefAction.logger.log(Level.FINEST, "incomingEmailType form component in execute method is {0}", incomingEmailType);
        final String outgoingEmailType = ((EMailDefForm)form).getOutgoingEmailType();
        EMailDefAction.logger.log(Level.FINEST, "outgoingEmailType form component in execute method is {0}", outgoingEmailType);
        final String incJavaOauthProto = ((EMailDefForm)form).getIncJavaOauthProto();
        final String outJavaOauthProto = ((EMailDefForm)form).getOutJavaOauthProto();
        final String addEmailSetting = ((EMailDefForm)form).getAddEmailSetting();
        EMailDefAction.logger.log(Level.FINEST, "addEmailSetting form component in execute method is {0}", addEmailSetting);
        String mailConfig = ((EMailDefForm)form).getMailType();
        EMailDefAction.logger.log(Level.FINEST, "mailConfig form component in execute method is {0}", mailConfig);
        final String editEmailSetting = ((EMailDefForm)form).getEditEmailSetting();
        EMailDefAction.logger.log(Level.FINEST, "editEmailSetting form component in execute method is {0}", editEmailSetting);
        boolean isUpdated = false;
        final String userName = ServiceDeskUtil.getInstance().getLoginName();
        final StringBuffer delBuf = new StringBuffer();
        String incomingMailOption = ((EMailDefForm)form).getIncomingMailOption();
        String outgoingMailOption = ((EMailDefForm)form).getOutgoingMailOption();
        // A blank auth type becomes null. Both values are read with isEmpty, so the form must
        // return non-null strings here.
        final MailAuthType incAuthType = (!((EMailDefForm)form).getIncAuthType().isEmpty()) ? MailAuthType.fromValue(((EMailDefForm)form).getIncAuthType()) : null;
        final MailAuthType outAuthType = (!((EMailDefForm)form).getOutAuthType().isEmpty()) ? MailAuthType.fromValue(((EMailDefForm)form).getOutAuthType()) : null;
        // This is true only when neither auth type was posted, and the load blocks below then
        // derive both types from the stored rows.
        final boolean setAuthType = incAuthType==null && outAuthType==null;
        EMailDefAction.logger.log(Level.FINE, "incomingmailoption::" + incomingMailOption);
        EMailDefAction.logger.log(Level.FINE, "outgoingmailoption::" + outgoingMailOption);
        // The incoming option falls back from the posted value to the stored selection, then to
        // "javamail", and the result is written back to the form.
        if(incomingMailOption == null){
        	incomingMailOption = MailUtilities.getInstance().getSelectedIncomingServer();
        	if(incomingMailOption == null){
        		incomingMailOption = "javamail";
        	}
        	((EMailDefForm)form).setIncomingMailOption(incomingMailOption);
        }
        if(outgoingMailOption == null){
        	// An account id of 0 is looked up the same way as no account id.
        	Long accountId = MSPThreadLocal.getAccountId();
        	if(accountId != null && accountId.equals(0L)){
        		accountId = null;
        	}
        	outgoingMailOption = MailUtilities.getInstance().getSelectedOutgoingServer(accountId);
        	if(outgoingMailOption == null){
        		outgoingMailOption = "javamail";
        	}
        	((EMailDefForm)form).setOutgoingMailOption(outgoingMailOption);
        }
        // A form without a mail type takes it from the mailType request parameter.
        if (mailConfig == null) {
            mailConfig = request.getParameter("mailType");
        }
        // mailConfig keeps its value for outgoing, mailparser and delimiter. Anything else,
        // including null or "incoming", falls to outgoing on asset builds and to incoming
        // otherwise, and the local variable is overwritten to match.
        if (mailConfig != null && mailConfig.equals("outgoing")) {
            ((EMailDefForm)form).setMailType("outgoing");
        }
        else if (mailConfig != null && mailConfig.equals("mailparser")) {
            ((EMailDefForm)form).setMailType("mailparser");
        }
        else if (mailConfig != null && mailConfig.equals("delimiter")) {
            // The delimiter tab is refused when AssetUtil.isRemote is set, before any delimiter
            // data is read.
            if (AssetUtil.isRemote) {
                return mapping.findForward("AuthError");
            }
            final String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
            request.setAttribute("basedelimiter", (Object)baseDelimiter);
            final LinkedHashMap enabledModules = DelimiterUtil.getInstance().getEnabledModules();
            request.setAttribute("enabledmodulelist", (Object)enabledModules);
            ((EMailDefForm)form).setMailType("delimiter");
        }
        else if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            ((EMailDefForm)form).setMailType("outgoing");
            mailConfig = "outgoing";
        }
        else {
            ((EMailDefForm)form).setMailType("incoming");
            mailConfig = "incoming";
        }
        // The counts pass through from the request unless a save below replaces them.
        String pendingMailCount = request.getParameter("pendingMailCount");
        String errorMailsCount = request.getParameter("errorMailsCount");
        // Both the form flag and mode=add are needed. The flag is cleared first so the page
        // rendered from this form does not carry it.
        if (addEmailSetting != null && "add".equals(mode)) {
            ((EMailDefForm)form).setAddEmailSetting(null);
            DataObject addOrgDO = null;
            try {
                delBuf.append("User:" + userName + " trying to add Email Setting\n");
                // This is recorded before the transaction begins, so the attempt is logged apart
                // from the save.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", delBuf.toString(), "", 2, 1);
                EMailDefAction.logger.log(Level.INFO, "Trying to add Email Settings");
                // Validation runs inside the transaction, so a MailException from
                // validateEmailForm reaches the rollback in its catch just as a failed insert
                // does. setAuthUriAndAlert runs only after commit returns.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                MailUtilities.getInstance().validateEmailForm((EMailDefForm)form);
                addOrgDO = this.addMailDetails(form, request);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                this.setAuthUriAndAlert(request, form);
            }
            catch (DataAccessException dae) {
            	ServiceDeskUtil.rollback("Exception while rolling back transaction, add Mail Server Details.");
                final Properties props = new Properties();
                props.setProperty("ER_NO_REFERENCED_ROW", bnd.getString("sdp.admin.email.save.failure.noreference"));
                props.setProperty("ER_BAD_NULL_ERROR", bnd.getString("sdp.admin.email.save.failure.nullvalue"));
                // The two properties give messages for the named error strings. A duplicate entry
                // passes the duplicate message as the last argument, and any other error passes
                // the default one.
                if ("ER_DUP_ENTRY".equals(dae.getErrorString())) {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.save.failure.duplicateerr"));
                }
                else {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.save.failure.defaulterror"));
                }
                EMailDefAction.logger.log(Level.SEVERE, "Exception while adding the mail server details ", (Throwable)dae);
            }
            catch (ServiceDeskException sde) {
            	ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                final Properties props = new Properties();
                props.setProperty("ER_NO_DATA_EXISTS", bnd.getString("sdp.admin.email.editmailsettings.failure.nodata"));
				props.setProperty("ER_PASSWORD_ENCRYPT_FAILED", bnd.getString("ae.admin.invalid.password"));
                MailUtilities.getInstance().setFailureAlert(request, sde.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                EMailDefAction.logger.log(Level.SEVERE, "Exception while saving the mail server details.", (Throwable)sde);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while adding the mail server details ", sde.toString(), 1, 1);
            }
            catch (MailException me) {
                ServiceDeskUtil.rollback("MailException in validating the form. So, rolling back the transaction");
                // Only codes 416, 417 and 415 raise an alert. Any other MailException code is
                // logged without a message to the user.
                if (416 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("mail.save.failure.duplicateerr", new Object[]{me.getMessage()}));
                }
                else if (417 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("mail.save.basic.error"));
                }
                else if (415 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("mail.graph.duplicate.clientid", new Object[]{me.getMessage()}));
                }
                EMailDefAction.logger.log(Level.SEVERE, " Exception while adding the mail server details : ", (Throwable)me);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while adding the mail server details ", me.toString(), 1, 1);
            }
            catch (Exception e) {
            	ServiceDeskUtil.rollback("Exception while rolling back transaction, add Mail Server details.");
                // The exception is matched on its message, ignoring case.
                if ("Empty client secret".equalsIgnoreCase(e.getMessage())) {
					MailUtilities.setFailureAlert(request, bnd.getString("sdp.security.empty.value.notallowed", new String[]{bnd.getString("auth.oauth.common.clientsecret")}), true);
				}
				else {
					MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.save.failure.defaulterror"), true);
				}
                EMailDefAction.logger.log(Level.SEVERE, " Exception while adding the mail server details : ", e);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while adding the mail server details ", e.toString(), 1, 1);
            }
            // addOrgDO stays null when validation or addMailDetails threw, so this block is
            // skipped in that case.
            if (addOrgDO != null) {
                request.setAttribute("editEmailForm", (Object)"true");
                // No connectivity check or success alert is raised for OAuth configurations.
                if ("incoming".equals(mailConfig) && !(incAuthType.equals(MailAuthType.OAUTH))) {
                    final JSONObject jsonObject = MailUtilities.getInstance().checkIncomingConnectivity(request, incomingMailOption);
                    MailUtilities.setAlert(request, jsonObject);
                }
                else if ("outgoing".equals(mailConfig) && !(outAuthType.equals(MailAuthType.OAUTH))) {
                    MailUtilities.setSuccessAlert(request, bnd.getString("sdp.admin.email.addmailsettings.success"));
                }
            }
            // The counts show "-" after a failed add and whenever incoming auth is OAuth.
            if (addOrgDO == null || incAuthType.equals(MailAuthType.OAUTH)) {
                pendingMailCount = "-";
                errorMailsCount = "-";
            }
            ((EMailDefForm)form).setIncJavaOauthClientSecret("");
            ((EMailDefForm)form).setIncEwsOauthClientSecret("");
            ((EMailDefForm)form).setOutJavaOauthClientSecret("");
            ((EMailDefForm)form).setOutEwsOauthClientSecret("");
            ((EMailDefForm)form).setIncGraphOauthClientSecret("");
            ((EMailDefForm)form).setOutGraphOauthClientSecret("");
        }
        else if (editEmailSetting != null && "update".equals(mode)) {
            ((EMailDefForm)form).setEditEmailSetting(null);
            try {
                delBuf.append("User:" + userName + " trying to update Email Setting\n");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", delBuf.toString(), "", 2, 2);
                EMailDefAction.logger.log(Level.INFO, "Trying to add/update Email Settings");
                ResourcesUtil.getInstance().getUserTransaction().begin();
                MailUtilities.getInstance().validateEmailForm((EMailDefForm)form);
                // A false return is treated as a failure without an exception: the transaction
                // still commits and a failure alert is shown.
                isUpdated = this.updateMailDetails(form, request);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                if (isUpdated) {
                    this.setAuthUriAndAlert(request, form);
                    request.setAttribute("editEmailForm", (Object)"true");
                    if ("incoming".equals(mailConfig) && !(incAuthType.equals(MailAuthType.OAUTH))) {
                        final JSONObject jsonObject = MailUtilities.getInstance().checkIncomingConnectivity(request, incomingMailOption);
                        MailUtilities.setAlert(request, jsonObject);
                    }
                    else if ("outgoing".equals(mailConfig) && !(outAuthType.equals(MailAuthType.OAUTH))) {
                        MailUtilities.setSuccessAlert(request, bnd.getString("sdp.admin.email.savemailsettings.success"));
                    }
                    else if (mailConfig != null && mailConfig.equals("mailparser")) {
                        MailUtilities.setSuccessAlert(request, bnd.getString("sdp.admin.email.savemailsettings.success"));
                    }
                }
                else {
                    request.setAttribute("editEmailForm", (Object)"true");
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.savemailsettings.failure"), true);
                }
            }
            catch (ServiceDeskException sde) {
            	// Unlike the add path, every update failure sets editEmailForm, and only a
            	// ServiceDeskException is written to the system log.
            	ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                final Properties props = new Properties();
                props.setProperty("ER_NO_DATA_EXISTS", bnd.getString("sdp.admin.email.editmailsettings.failure.nodata"));
				props.setProperty("ER_PASSWORD_ENCRYPT_FAILED", bnd.getString("ae.admin.invalid.password"));
                MailUtilities.getInstance().setFailureAlert(request, sde.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                EMailDefAction.logger.log(Level.SEVERE, "Exception while saving the mail server details.", (Throwable)sde);
                request.setAttribute("editEmailForm", (Object)"true");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while updating the mail server details ", sde.toString(), 1, 2);
            }
            catch (DataAccessException dae) {
            	ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                final Properties props = new Properties();
                props.setProperty("ER_NO_REFERENCED_ROW", bnd.getString("sdp.admin.email.editmailsettings.failure.noreference"));
                props.setProperty("ER_BAD_NULL_ERROR", bnd.getString("sdp.admin.email.editmailsettings.failure.nullvalue"));
                if ("ER_DUP_ENTRY".equals(dae.getErrorString())) {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.save.failure.duplicateerr"));
                }
                else {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                }
                EMailDefAction.logger.log(Level.SEVERE, "Exception while saving the mail server details ", (Throwable)dae);
                request.setAttribute("editEmailForm", (Object)"true");
            }
            catch (MailException me) {
                ServiceDeskUtil.rollback("MailException in validating the form. So, rolling back the transaction");
                if (416 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("mail.save.failure.duplicateerr", new Object[]{me.getMessage()}));
                }
                else if (417 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("mail.save.basic.error"));
                }
                else if (415 == me.getErrorCode()) {
                    MailUtilities.setFailureAlert(request, bnd.getString("mail.graph.duplicate.clientid", new Object[]{me.getMessage()}));
                }
                EMailDefAction.logger.log(Level.SEVERE, "Exception while saving the mail server details : ", (Throwable)me);
                request.setAttribute("editEmailForm", (Object)"true");
            }
            catch (Exception e) {
            	ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                if ("Empty client secret".equalsIgnoreCase(e.getMessage())) {
					MailUtilities.setFailureAlert(request, bnd.getString("sdp.security.empty.value.notallowed", new String[]{bnd.getString("auth.oauth.common.clientsecret")}), true);
				}
				else {
					MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"), true);
				}
                EMailDefAction.logger.log(Level.SEVERE, " Exception while saving the mail server details : ", e);
                request.setAttribute("editEmailForm", (Object)"true");
            }
            // This follows the same rule as the add path: "-" after a failed update or with
            // incoming OAuth.
            if (!isUpdated || incAuthType.equals(MailAuthType.OAUTH)) {
                pendingMailCount = "-";
                errorMailsCount = "-";
            }
            ((EMailDefForm)form).setIncJavaOauthClientSecret("");
            ((EMailDefForm)form).setIncEwsOauthClientSecret("");
            ((EMailDefForm)form).setOutJavaOauthClientSecret("");
            ((EMailDefForm)form).setOutEwsOauthClientSecret("");
            ((EMailDefForm)form).setIncGraphOauthClientSecret("");
            ((EMailDefForm)form).setOutGraphOauthClientSecret("");
        }
        // The attribute is set only when a count came in with the request or was replaced by "-"
        // above.
        if (pendingMailCount != null) {
            request.setAttribute("pendingMailCount", (Object)pendingMailCount);
        }
        if (errorMailsCount != null) {
            request.setAttribute("errorMailsCount", (Object)errorMailsCount);
        }
        final Criteria c = null;
        DataObject incoming = null;
        DataObject outgoing = null;
        DataObject incomingEWS = null;
        DataObject outgoingEWS = null;
        DataObject incomingGraph = null;
        DataObject outgoingGraph = null;
        EMailDefAction.logger.log(Level.FINE, "inc mailoption::" + incomingMailOption);
        EMailDefAction.logger.log(Level.FINE, "out mailoption::" + outgoingMailOption);
        // The reads run in order inside one try. If one throws, the ones after it are skipped and
        // keep their null value, and the error is only logged.
        try {
            // incomingTables pulls IncomingMailServer and IncomingMailAliases into one DataObject,
            // which lets the alias lookup below work from a server row's SERVERID.
            incoming = DataAccessUtil.getInstance().get(this.incomingTables, c);
            final SelectQuery sq = this.getOutgoingQuery(mailForm);
            outgoing = DataAccessUtil.getInstance().get(sq);
            incomingEWS = DataAccessUtil.getInstance().get("IncomingEWSServer", c);
            final SelectQuery sql = this.getOutgoingEWSQuery(mailForm);
            outgoingEWS = DataAccessUtil.getInstance().get(sql);
            incomingGraph = MailUtilities.getIncomingGraphMailServer(false);
            outgoingGraph = this.getOutgoingGraphMailServer(false, mailForm);
        }
        catch (Exception e2) {
            EMailDefAction.logger.log(Level.SEVERE, "Exception while fetching the mail details from DB ", e2);
        }
        EMailDefAction.logger.log(Level.FINEST, "Incoming details from DB are {0}", incoming);
        EMailDefAction.logger.log(Level.FINEST, "Outgoing details from DB are {0}", outgoing);
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            final Boolean isProxyConfigured = ProxySettingsUtil.getInstance().isProxyConfigured();
            request.setAttribute("isProxyConfigured", (Object)isProxyConfigured);
            if (Boolean.FALSE.equals(isProxyConfigured)) {
                // The flags are cleared before the stored rows are read, so a row with a PROXYID
                // still turns its flag back on below; only values already in the form are dropped.
                // Boolean.FALSE.equals leaves the flags untouched when the result is null.
                mailForm.setIncJavaBasicProxyEnabled(null);
                mailForm.setIncJavaOauthProxyEnabled(null);
                mailForm.setIncEwsBasicProxyEnabled(null);
                mailForm.setIncEwsOauthProxyEnabled(null);
                mailForm.setOutJavaBasicProxyEnabled(null);
                mailForm.setOutJavaOauthProxyEnabled(null);
                mailForm.setOutEwsBasicProxyEnabled(null);
                mailForm.setOutEwsOauthProxyEnabled(null);
                mailForm.setIncGraphOauthProxyEnabled(null);
                mailForm.setOutGraphOauthProxyEnabled(null);
            }
        }
        if (!incoming.isEmpty() || !outgoing.isEmpty()) {
            // This runs when the form posted an incoming type or OAuth protocol. For OAuth it also
            // sets the incJavaOauthClientSecret flag when an IncomingMailServer row keyed on
            // MailAuthType.oauthId() exists.
            if (incomingEmailType != null || (incJavaOauthProto != null && !incJavaOauthProto.isEmpty())) {
                try {
                    if (incAuthType.equals(MailAuthType.BASIC)) {
                        request.setAttribute("incomingPort", (Object)this.getPort(incomingEmailType, incAuthType, form));
                    }
                    else if (incAuthType.equals(MailAuthType.OAUTH)) {
                        request.setAttribute("incJavaOauthPort", (Object)this.getPort(incJavaOauthProto, incAuthType, form));
                        if (incoming.getRow("IncomingMailServer",new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"),MailAuthType.oauthId(), 0))!=null) {
                            request.setAttribute("incJavaOauthClientSecret", (Object)"true");
                        }
                    }
                }
                catch (Exception e3) {
                    EMailDefAction.logger.log(Level.SEVERE, "Exception while fetching the incoming port ", e3);
                    MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), (incAuthType.equals(MailAuthType.BASIC)) ? incomingEmailType : incJavaOauthProto), true);
                }
            }
            // Stored settings are read back into the form only when no outgoing type and no
            // outgoing OAuth protocol was posted. When one was posted, the else branch below only
            // recomputes the outgoing port and TLS for it.
            if (outgoingEmailType == null && (outJavaOauthProto == null || outJavaOauthProto.isEmpty())) {
                try {
                	final Row incJavaBasicRow = MailUtilities.getRowByAuthType(incoming,"IncomingMailServer","AUTHTYPEID",MailAuthType.BASIC);
                	final Row incJavaOauthRow = MailUtilities.getRowByAuthType(incoming,"IncomingMailServer","AUTHTYPEID",MailAuthType.OAUTH);
                	final Row outJavaBasicRow = MailUtilities.getRowByAuthType(outgoing,"OutgoingMailServer","AUTHTYPEID",MailAuthType.BASIC);
                    final Row outJavaOauthRow = MailUtilities.getRowByAuthType(outgoing,"OutgoingMailServer","AUTHTYPEID",MailAuthType.OAUTH);
                    // This applies only when the form posted neither auth type. Each type becomes
                    // "oauth" only if an OAuth row exists and its ISENABLED is true, and "basic"
                    // otherwise.
                    if(setAuthType){
                    	((EMailDefForm)form).setIncAuthType((incJavaOauthRow != null && incJavaOauthRow.getBoolean("ISENABLED")==true)?"oauth":"basic");
                    	((EMailDefForm)form).setOutAuthType((outJavaOauthRow != null && outJavaOauthRow.getBoolean("ISENABLED")==true)?"oauth":"basic");
                    }
                    if (incJavaBasicRow != null) {
                        mailForm.setIncomingHost(incJavaBasicRow.getString("HOSTNAME"));
                        mailForm.setUserName(incJavaBasicRow.getString("USERNAME"));
                        mailForm.setRetainMailOnServer(String.valueOf(incJavaBasicRow.getBoolean("RETAINMAIL")));
                        if (incJavaBasicRow.getLong("PROXYID") != null) {
                            mailForm.setIncJavaBasicProxyEnabled("on");
                        }
                        final DataObject portDetDO = this.getPortDetails(incJavaBasicRow.getLong("PORTID"));
                        mailForm.setIncomingEmailType((String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setTlsEnabled(((Boolean)portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                        mailForm.setIncomingPort(((Long)portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                    }
                    if (incJavaOauthRow != null) {
                        final Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(incJavaOauthRow.getLong("OAUTHCREDENTIALID"));
                        mailForm.setIncJavaOauthClientId(oauthRow.getString("CLIENTID"));
                        // The secret itself is never read into the form; the request attribute
                        // only marks that one is stored.
                        request.setAttribute("incJavaOauthClientSecret", (Object)"true");
                        mailForm.setIncJavaOauthAuthUrl(oauthRow.getString("AUTHURL"));
                        mailForm.setIncJavaOauthTokenUrl(oauthRow.getString("TOKENURL"));
                        mailForm.setIncJavaOauthScope(oauthRow.getString("SCOPE"));
                        mailForm.setIncJavaOauthHost(incJavaOauthRow.getString("HOSTNAME"));
                        mailForm.setIncJavaOauthUsername(incJavaOauthRow.getString("USERNAME"));
                        if (incJavaOauthRow.getLong("PROXYID") != null) {
                            mailForm.setIncJavaOauthProxyEnabled("on");
                        }
                        final DataObject portDetDO = this.getPortDetails(incJavaOauthRow.getLong("PORTID"));
                        mailForm.setIncJavaOauthProto((String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setIncJavaOauthPort(((Long)portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                        mailForm.setIncJavaOauthTls(((Boolean)portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                    }
                    // The common mail properties are loaded in the Java mail, EWS and Graph blocks
                    // alike, and each call reads them afresh, so the last block that runs sets
                    // these fields.
                    if (incoming.containsTable("IncomingMailServer")) {
                    	final HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
                    	mailForm.setFetchInterval(String.valueOf(propsMap.get("fetchinterval")));
                        mailForm.setDisableNewRequest(String.valueOf(propsMap.get("disablenewrequest")));
                        mailForm.setExceptionList(String.valueOf(propsMap.get("exceptionlist")));
                        mailForm.setEnableDebug(String.valueOf(propsMap.get("maildebug")));
                        mailForm.setErrorFolderOption(String.valueOf(propsMap.get("ERRORFOLDERENABLED")));
                        // The name is cast rather than passed through String.valueOf, so a missing
                        // key leaves it null. The neighbouring fields turn a missing key into the
                        // literal text "null".
                        mailForm.setErrorFolderName((String) propsMap.get("ERRORFOLDERNAME"));
                        mailForm.setStopMailFetching(String.valueOf(propsMap.get("ERRORSTOPMAILFETCHING")));
                        mailForm.setErrorFolderThreshold(String.valueOf(propsMap.get("ERRORMAILSTHRESHOLD")));
                        mailForm.setErrorNotification(String.valueOf(propsMap.get("ERRORMAILNOTIFICATIONENABLED")));
                    }
                    if(incoming.containsTable("IncomingMailAliases")) {
                    	if(incJavaBasicRow != null){
                    		// The aliases of this server are joined with commas, e.g. two aliases
                    		// a and b give "a,b", and no aliases give "".
                    		final ArrayList<String> mailAliases = getIncomingMailAliases(incoming,incJavaBasicRow.get("SERVERID"));
                    		((EMailDefForm) form).setToEmail(String.join(",",mailAliases));
                    	}
                    	if (incJavaOauthRow != null) {
                    		final ArrayList<String> mailAliases = getIncomingMailAliases(incoming,incJavaOauthRow.get("SERVERID"));
                    		((EMailDefForm) form).setIncJavaOauthEmail(String.join(",", mailAliases));
                    	}
                    }
                    if (outJavaBasicRow != null) {
                        mailForm.setOutgoingHost(outJavaBasicRow.getString("HOSTNAME"));
                        mailForm.setAltOutgoingHost(outJavaBasicRow.getString("ALTERNATEHOSTNAME"));
                        if (outJavaBasicRow.getLong("PROXYID") != null) {
                            mailForm.setOutJavaBasicProxyEnabled("on");
                        }
                        final DataObject portDetDO = this.getPortDetails(outJavaBasicRow.getLong("PORTID"));
                        mailForm.setOutgoingEmailType((String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setOutgoingTlsEnabled(((Boolean)portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                        mailForm.setOutgoingPort(((Long)portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                    }
                    if (outJavaOauthRow != null) {
                        final Row oauthCredRow = OauthUtil.getInstance().getOauthCredentialRow(outJavaOauthRow.getLong("OAUTHCREDENTIALID"));
                        mailForm.setOutJavaOauthClientId(oauthCredRow.getString("CLIENTID"));
                        request.setAttribute("outJavaOauthClientSecret", (Object)"true");
                        mailForm.setOutJavaOauthAuthUrl(oauthCredRow.getString("AUTHURL"));
                        mailForm.setOutJavaOauthTokenUrl(oauthCredRow.getString("TOKENURL"));
                        mailForm.setOutJavaOauthScope(oauthCredRow.getString("SCOPE"));
                        mailForm.setOutJavaOauthHost(outJavaOauthRow.getString("HOSTNAME"));
                        mailForm.setOutJavaOauthAltHost(outJavaOauthRow.getString("ALTERNATEHOSTNAME"));
                        if (outJavaOauthRow.getLong("PROXYID") != null) {
                            mailForm.setOutJavaOauthProxyEnabled("on");
                        }
                        final DataObject portDetDO = this.getPortDetails(outJavaOauthRow.getLong("PORTID"));
                        mailForm.setOutJavaOauthProto((String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setOutJavaOauthTls(((Boolean)portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                        mailForm.setOutJavaOauthPort(((Long)portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                    }
                    if (outgoing.containsTable("OutgoingMailAliases")) {
                    	if(outJavaBasicRow != null) {
                    		// The sender address and name come from the alias row with the same
                    		// SERVERID as the server row.
                    		Criteria serverIdCriteria =  new Criteria(Column.getColumn("OutgoingMailAliases","SERVERID"),outJavaBasicRow.get("SERVERID"),0);
                    		final Row outJavaBasicAliasRow = outgoing.getRow("OutgoingMailAliases",serverIdCriteria);
                    		mailForm.setFromEmail(outJavaBasicAliasRow.getString("FROMEMAILID"));
                    		mailForm.setSenderName(outJavaBasicAliasRow.getString("SENDERNAME"));
                    	}
                    	if (outJavaOauthRow != null) {
                    		Criteria serverIdCriteria =  new Criteria(Column.getColumn("OutgoingMailAliases","SERVERID"),outJavaOauthRow.get("SERVERID"),0);
                    		final Row outJavaOauthAliasRow = outgoing.getRow("OutgoingMailAliases",serverIdCriteria);
                    		mailForm.setOutJavaOauthEmail(outJavaOauthAliasRow.getString("FROMEMAILID"));
                    		mailForm.setOutJavaOauthSenderName(outJavaOauthAliasRow.getString("SENDERNAME"));
                    	}
                        // setAccountForOutgoingConfig is reached here only when the outgoing data
                        // holds an alias table.
                        this.setAccountForOutgoingConfig(outgoing, mailForm);
                    }
                    if (outgoing.containsTable("SMTPAuthLoginInfo")) {
                        if (outJavaBasicRow != null) {
                        	Criteria serverIdCriteria =  new Criteria(Column.getColumn("SMTPAuthLoginInfo","SERVERID"),outJavaBasicRow.get("SERVERID"),0);
                            final Row outJavaBasicSmtpRow = outgoing.getRow("SMTPAuthLoginInfo",serverIdCriteria);
                            // A basic server may have no login row, in which case the SMTP user
                            // name is left unchanged.
                            if (outJavaBasicSmtpRow != null) {
                                mailForm.setSmtpUserName(outJavaBasicSmtpRow.getString("LOGINNAME"));
                            }
                        }
                        if (outJavaOauthRow != null) {
                        	Criteria serverIdCriteria =  new Criteria(Column.getColumn("SMTPAuthLoginInfo","SERVERID"),outJavaOauthRow.get("SERVERID"),0);
                            final Row outJavaOauthSmtpRow = outgoing.getRow("SMTPAuthLoginInfo",serverIdCriteria);
                            mailForm.setOutJavaOauthUsername(outJavaOauthSmtpRow.getString("LOGINNAME"));
                        }
                    }
                    // The field is only ever set to "true" here; a false result leaves the form
                    // value as it was.
                    if (this.isSMTPAuthRequired(form)) {
                        mailForm.setRequireAuthentication("true");
                    }
                }
                catch (Exception e3) {
                    EMailDefAction.logger.log(Level.SEVERE, "Exception while fetching and setting the incoming and outgoing mail details ", e3);
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.editmailsettings.failure"), true);
                }
            }
            else {
                try {
                    // This recomputes port and TLS for the posted outgoing type, and the block
                    // near the end of execute does the same again.
                    if (outAuthType.equals(MailAuthType.BASIC)) {
                        request.setAttribute("outgoingPort", (Object)this.getPort(outgoingEmailType, outAuthType, form));
                        mailForm.setOutgoingTlsEnabled(this.getTLS(outgoingEmailType, outAuthType, form).toString());
                    }
                    else if (outAuthType.equals(MailAuthType.OAUTH)) {
                        request.setAttribute("outJavaOauthPort", (Object)this.getPort(outJavaOauthProto, outAuthType, form));
                        mailForm.setOutJavaOauthTls(this.getTLS(outJavaOauthProto, outAuthType, form).toString());
                        ((EMailDefForm)form).getOutJavaOauthClientSecret();
						if (outgoing.getRow("OutgoingMailServer",new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"),MailAuthType.oauthId(), 0))!=null) {
							request.setAttribute("outJavaOauthClientSecret", (Object)"true");
						}
                    }
                }
                catch (Exception e3) {
                    EMailDefAction.logger.log(Level.SEVERE, "Exception while fetching the outgoing port ", e3);
                    MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), (outAuthType.equals(MailAuthType.BASIC)) ? outgoingEmailType : outJavaOauthProto), true);
                }
            }
            // Any stored Java mail data opens the page as an edit form.
            request.setAttribute("editEmailForm", (Object)"true");
        }
        // This runs independently of the Java mail block, and both may fill the form in one
        // request.
        if (!(incomingEWS.isEmpty()) || !(outgoingEWS.isEmpty())) {
        	final Row incEwsBasicRow = MailUtilities.getRowByAuthType(incomingEWS,"IncomingEWSServer","AUTHTYPEID",MailAuthType.BASIC);
        	final Row incEwsOauthRow = MailUtilities.getRowByAuthType(incomingEWS,"IncomingEWSServer","AUTHTYPEID",MailAuthType.OAUTH);
        	final Row outEwsBasicRow = MailUtilities.getRowByAuthType(outgoingEWS,"OutgoingEWSServer","AUTHTYPEID",MailAuthType.BASIC);
            final Row outEwsOauthRow = MailUtilities.getRowByAuthType(outgoingEWS,"OutgoingEWSServer","AUTHTYPEID",MailAuthType.OAUTH); 
            // This runs after the Java mail block, which may already have set both auth types. A
            // type only switches to "oauth" here when an enabled EWS OAuth row exists; otherwise
            // the value set above is kept. Placing this block ahead of the Java mail block would
            // let that block overwrite it.
            if(setAuthType){
            	((EMailDefForm)form).setIncAuthType((incEwsOauthRow != null && incEwsOauthRow.getBoolean("ISENABLED")==true)?"oauth":((EMailDefForm)form).getIncAuthType());
            	((EMailDefForm)form).setOutAuthType((outEwsOauthRow != null && outEwsOauthRow.getBoolean("ISENABLED")==true)?"oauth":((EMailDefForm)form).getOutAuthType());
            }
            if (incEwsBasicRow != null) {
                mailForm.setIncomingEwsUrl(incEwsBasicRow.getString("SERVERURL"));
                mailForm.setIncomingEwsEmailAddress(incEwsBasicRow.getString("EMAILID"));
                mailForm.setIncomingEwsUsername(incEwsBasicRow.getString("USERNAME"));
                if (incEwsBasicRow.getLong("PROXYID") != null) {
                    mailForm.setIncEwsBasicProxyEnabled("on");
                }
            }
            if (incEwsOauthRow != null) {
                final Row oauthRow2 = OauthUtil.getInstance().getOauthCredentialRow(incEwsOauthRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setIncEwsOauthClientId(oauthRow2.getString("CLIENTID"));
                request.setAttribute("incEwsOauthClientSecret", (Object)"true");
                mailForm.setIncEwsOauthAuthUrl(oauthRow2.getString("AUTHURL"));
                mailForm.setIncEwsOauthTokenUrl(oauthRow2.getString("TOKENURL"));
                mailForm.setIncEwsOauthScope(oauthRow2.getString("SCOPE"));
                mailForm.setIncEwsOauthConnectUrl(incEwsOauthRow.getString("SERVERURL"));
                mailForm.setIncEwsOauthEmail(incEwsOauthRow.getString("EMAILID"));
                mailForm.setIncEwsOauthUsername(incEwsOauthRow.getString("USERNAME"));
                if (incEwsOauthRow.getLong("PROXYID") != null) {
                    mailForm.setIncEwsOauthProxyEnabled("on");
                }
            }
            if (incomingEWS.containsTable("IncomingEWSServer")) {
            	final HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
            	mailForm.setFetchInterval(String.valueOf(propsMap.get("fetchinterval")));
                mailForm.setDisableNewRequest(String.valueOf(propsMap.get("disablenewrequest")));
                mailForm.setExceptionList(String.valueOf(propsMap.get("exceptionlist")));
                mailForm.setEnableDebug(String.valueOf(propsMap.get("maildebug")));
                mailForm.setErrorFolderOption(String.valueOf(propsMap.get("ERRORFOLDERENABLED")));
                mailForm.setErrorFolderName((String) propsMap.get("ERRORFOLDERNAME"));
                mailForm.setStopMailFetching(String.valueOf(propsMap.get("ERRORSTOPMAILFETCHING")));
                mailForm.setErrorFolderThreshold(String.valueOf(propsMap.get("ERRORMAILSTHRESHOLD")));
                mailForm.setErrorNotification(String.valueOf(propsMap.get("ERRORMAILNOTIFICATIONENABLED")));
            }
            if (outEwsBasicRow != null) {
                mailForm.setOutgoingEwsUrl(outEwsBasicRow.getString("SERVERURL"));
                mailForm.setOutgoingEwsUsername(outEwsBasicRow.getString("USERNAME"));
                if (outEwsBasicRow.getLong("PROXYID") != null) {
                    mailForm.setOutEwsBasicProxyEnabled("on");
                }
                mailForm.setEwsSendersName(outEwsBasicRow.getString("SENDERNAME"));
                mailForm.setEwsReplyAddress(outEwsBasicRow.getString("FROMEMAILID"));
            }
            if (outEwsOauthRow != null) {
                final Row oauthRow2 = OauthUtil.getInstance().getOauthCredentialRow(outEwsOauthRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setOutEwsOauthClientId(oauthRow2.getString("CLIENTID"));
                request.setAttribute("outEwsOauthClientSecret", (Object)"true");
                mailForm.setOutEwsOauthAuthUrl(oauthRow2.getString("AUTHURL"));
                mailForm.setOutEwsOauthTokenUrl(oauthRow2.getString("TOKENURL"));
                mailForm.setOutEwsOauthScope(oauthRow2.getString("SCOPE"));
                mailForm.setOutEwsOauthConnectUrl(outEwsOauthRow.getString("SERVERURL"));
                mailForm.setOutEwsOauthUsername(outEwsOauthRow.getString("USERNAME"));
                mailForm.setOutEwsOauthSenderName(outEwsOauthRow.getString("SENDERNAME"));
                mailForm.setOutEwsOauthEmail(outEwsOauthRow.getString("FROMEMAILID"));
                if (outEwsOauthRow.getLong("PROXYID") != null) {
                    mailForm.setOutEwsOauthProxyEnabled("on");
                }
            }
            this.setAccountForOutgoingConfig(outgoingEWS, mailForm);
            request.setAttribute("editEmailForm", (Object)"true");
        }
        // Graph settings are read separately for each direction. setAccountForOutgoingConfig runs
        // only when an outgoing Graph row exists.
        if (!(incomingGraph.isEmpty()) || !(outgoingGraph.isEmpty())) {
    		final Row incomingRow = incomingGraph.getRow("GraphMailServer");
    		final Row outgoingRow = outgoingGraph.getRow("GraphMailServer");
            if (incomingRow != null) {
            	mailForm.setIncGraphEndpoint(incomingRow.getString("GRAPHENDPOINT"));
            	mailForm.setIncGraphEmail(incomingRow.getString("EMAILID"));
            	final Row oauthRow2 = OauthUtil.getInstance().getOauthCredentialRow(incomingRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setIncGraphOauthClientId(oauthRow2.getString("CLIENTID"));
                request.setAttribute("incGraphOauthClientSecret", (Object)"true");
                mailForm.setIncGraphOauthAuthUrl(oauthRow2.getString("AUTHURL"));
                mailForm.setIncGraphOauthTokenUrl(oauthRow2.getString("TOKENURL"));
                mailForm.setIncGraphOauthScope(oauthRow2.getString("SCOPE"));
                if (incomingRow.getLong("PROXYID") != null) {
                    mailForm.setIncGraphOauthProxyEnabled("on");
                }
            }
            if (!(incomingGraph.isEmpty())) {
            	final HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
            	mailForm.setFetchInterval(String.valueOf(propsMap.get("fetchinterval")));
                mailForm.setDisableNewRequest(String.valueOf(propsMap.get("disablenewrequest")));
                mailForm.setExceptionList(String.valueOf(propsMap.get("exceptionlist")));
                mailForm.setEnableDebug(String.valueOf(propsMap.get("maildebug")));
                mailForm.setErrorFolderOption(String.valueOf(propsMap.get("ERRORFOLDERENABLED")));
                mailForm.setErrorFolderName((String) propsMap.get("ERRORFOLDERNAME"));
                mailForm.setStopMailFetching(String.valueOf(propsMap.get("ERRORSTOPMAILFETCHING")));
                mailForm.setErrorFolderThreshold(String.valueOf(propsMap.get("ERRORMAILSTHRESHOLD")));
                mailForm.setErrorNotification(String.valueOf(propsMap.get("ERRORMAILNOTIFICATIONENABLED")));
            }
            if (outgoingRow != null) {
                mailForm.setOutGraphEndpoint(outgoingRow.getString("GRAPHENDPOINT"));
                mailForm.setOutGraphEmail(outgoingRow.getString("EMAILID"));
                final Row oauthRow2 = OauthUtil.getInstance().getOauthCredentialRow(outgoingRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setOutGraphOauthClientId(oauthRow2.getString("CLIENTID"));
                request.setAttribute("outGraphOauthClientSecret", (Object)"true");
                mailForm.setOutGraphOauthAuthUrl(oauthRow2.getString("AUTHURL"));
                mailForm.setOutGraphOauthTokenUrl(oauthRow2.getString("TOKENURL"));
                mailForm.setOutGraphOauthScope(oauthRow2.getString("SCOPE"));
                if (outgoingRow.getLong("PROXYID") != null) {
                    mailForm.setOutGraphOauthProxyEnabled("on");
                }
                this.setAccountForOutgoingConfig(outgoingGraph, mailForm);
            }
            request.setAttribute("editEmailForm", (Object)"true");
        }
        // Error notification defaults to on when neither Java mail nor EWS incoming settings are
        // stored; stored Graph settings are not considered.
        if (incoming.isEmpty() && incomingEWS.isEmpty()) {
            ((EMailDefForm)form).setErrorNotification("true");
        }
        // This runs for any posted incoming type or OAuth protocol, whether or not stored data
        // exists, so the port attribute reflects the posted choice.
        if (incomingEmailType != null || (incJavaOauthProto != null && !incJavaOauthProto.isEmpty())) {
            try {
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    request.setAttribute("incomingPort", (Object)this.getPort(incomingEmailType, incAuthType, form));
                }
                else if(incAuthType.equals(MailAuthType.OAUTH)) {
                	request.setAttribute("incJavaOauthPort", (Object)this.getPort(incJavaOauthProto, incAuthType, form));
                }
            }
            catch (Exception e3) {
                EMailDefAction.logger.log(Level.SEVERE, "Exception while fetching the incoming port ", e3);
                MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), (incAuthType.equals(MailAuthType.BASIC)) ? incomingEmailType : incJavaOauthProto), true);
            }
        }
        if (outgoingEmailType != null || (outJavaOauthProto != null && !outJavaOauthProto.isEmpty())) {
            try {
                if (outAuthType.equals(MailAuthType.BASIC)) {
                    request.setAttribute("outgoingPort", (Object)this.getPort(outgoingEmailType, outAuthType, form));
                    mailForm.setOutgoingTlsEnabled(this.getTLS(outgoingEmailType, outAuthType, form).toString());
                }
                else if(outAuthType.equals(MailAuthType.OAUTH)){
                	request.setAttribute("outJavaOauthPort", (Object)this.getPort(outJavaOauthProto, outAuthType, form));
                	mailForm.setOutJavaOauthTls(this.getTLS(outJavaOauthProto, outAuthType, form).toString());
                }
            }
            catch (Exception e3) {
                EMailDefAction.logger.log(Level.SEVERE, "Exception while fetching the outgoing port ", e3);
                MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), (outAuthType.equals(MailAuthType.BASIC)) ? outgoingEmailType : outJavaOauthProto), true);
            }
        }
        if (mailConfig != null && mailConfig.equalsIgnoreCase("mailparser")) {
            this.populateMailConfigValues((EMailDefForm)form);
        }
        // This answers with a plain text body and returns null, so no forward happens. All the
        // form loading above has already run by this point.
        if ("updateDelimiters".equalsIgnoreCase(mode)) {
            String baseDelimiter = "";
            final PrintWriter pout = response.getWriter();
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            try {
                baseDelimiter = request.getParameter("basedelimiter");
                final boolean isMatch = this.isValidChar(baseDelimiter);
                EMailDefAction.logger.log(Level.INFO, "pattern match::{0}", isMatch);
                // The value is accepted only when isValidChar passes and it has 1 to 10
                // characters: a 10-character delimiter is saved, while an 11-character one is
                // redirected to the error page. isValidChar sees the raw parameter before the
                // empty check.
                if (isMatch && !baseDelimiter.isEmpty() && baseDelimiter.length() <= 10) {
                    final HashMap hashmap = new HashMap();
                    hashmap.put("BaseDelimiter", baseDelimiter);
                    EMailDefAction.logger.log(Level.INFO, "inside delimiter settings from emaildef ::" + baseDelimiter);
                    DelimiterUtil.getInstance().callForDelimiterUpdate(hashmap);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Base Delimiter", "Base Delimiter \"" + baseDelimiter + "\" has updated.", "", 2, 2);
                    pout.print("success");
                }
                else {
                    response.sendRedirect("/jsp/AuthError.jsp?module=delimiter");
                    return null;
                }
            }
            catch (Exception ex) {
            	ex.printStackTrace();
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Base Delimiter", "Error while updating Base Delimiter value: " + baseDelimiter, ex.toString(), 1, 2);
                // A failed update answers with status 500 and the body "failure"; success answers
                // "success" with the default status.
                response.setStatus(500);
                pout.print("failure");
            }
            pout.close();
            return null;
        }
        request.setAttribute("mailType", (Object)mailConfig);
        // These details are built from the form as left by all the steps above.
        final JSONObject mailPortDetails = this.getMailPortDetails(form);
        request.setAttribute("mailPortDetails", (Object)mailPortDetails);
        return mapping.findForward("emailPage");
    }

}
