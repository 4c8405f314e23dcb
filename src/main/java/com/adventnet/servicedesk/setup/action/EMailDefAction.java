/*
 * Serves the admin email settings page as a Struts action. It checks the SDAdmin role, picks the
 * tab to show (incoming, outgoing, mail parser or delimiter), and on an add or update submission
 * saves the form inside one user transaction through addMailDetails or updateMailDetails. It then
 * reloads the stored JavaMail, EWS and Graph server rows into the form and request attributes and
 * forwards to "emailPage". Saving writes server, alias, port and OAuth credential rows, and
 * disableExcept switches off the other servers of the same direction. The "updateDelimiters" mode
 * writes a plain-text reply instead of forwarding, and the protected hooks at the end pass a null
 * account.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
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
    /**
     * One logger shared by every instance; the entering/exiting calls below log under other action
     * names, so filter on the message text rather than the source class when tracing.
     */
    private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());
    /**
     * Table names handed to DataAccessUtil.get so that IncomingMailServer rows and their
     * IncomingMailAliases rows load into a single DataObject; used by execute for display and by
     * updateMailDetails for editing.
     */
    List incomingTables = new ArrayList();
    /**
     * Outgoing table names; updateMailDetails appends SMTPAuthLoginInfo and PasswordInfo when SMTP
     * authentication is required, checking contains first so repeated requests on the same
     * instance add each name at most once.
     */
    List outgoingTables = new ArrayList();

    /**
     * Fills the two table lists once per instance; both lists keep these entries for the
     * instance's whole life.
     */
    public EMailDefAction() {
        this.incomingTables.add("IncomingMailServer");
        this.incomingTables.add("IncomingMailAliases");
        this.outgoingTables.add("OutgoingMailServer");
        this.outgoingTables.add("OutgoingMailAliases");
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The role check comes before any form or parameter is read, so a non-admin never reaches
        // the save paths or the delimiter update.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return mapping.findForward("AuthError");
        }
        logger.log(Level.INFO, "Inside EMailDefAction ......... ");
        // The bundle resolves every alert and label string in this request, so messages follow the
        // requester's locale.
        SDResourceBundle bnd = new SDResourceBundle(request);
        request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
        final EMailDefForm mailForm = (EMailDefForm)form;
        final String mode = request.getParameter("mode");
        final String incomingEmailType = mailForm.getIncomingEmailType();
        logger.log(Level.FINEST, "incomingEmailType form component in execute method is {0}", incomingEmailType);
        final String outgoingEmailType = mailForm.getOutgoingEmailType();
        logger.log(Level.FINEST, "outgoingEmailType form component in execute method is {0}", outgoingEmailType);
        final String incJavaOauthProto = mailForm.getIncJavaOauthProto();
        final String outJavaOauthProto = mailForm.getOutJavaOauthProto();
        final String addEmailSetting = mailForm.getAddEmailSetting();
        logger.log(Level.FINEST, "addEmailSetting form component in execute method is {0}", addEmailSetting);
        String mailConfig = mailForm.getMailType();
        logger.log(Level.FINEST, "mailConfig form component in execute method is {0}", mailConfig);
        final String editEmailSetting = mailForm.getEditEmailSetting();
        logger.log(Level.FINEST, "editEmailSetting form component in execute method is {0}", editEmailSetting);
        boolean isUpdated = false;
        // Login name of the current user, used only in the system-log text written before an add
        // or update.
        final String userName = ServiceDeskUtil.getInstance().getLoginName();
        // Holds the "trying to add/update" audit line; only one of the two branches appends to it
        // per request.
        final StringBuffer delBuf = new StringBuffer();
        String incomingMailOption = mailForm.getIncomingMailOption();
        String outgoingMailOption = mailForm.getOutgoingMailOption();
        // An empty auth-type field gives null here; later code calls equals on these values, so
        // the page is expected to post incAuthType and outAuthType whenever a mail type or
        // protocol is submitted.
        final MailAuthType incAuthType = (!mailForm.getIncAuthType().isEmpty()) ? MailAuthType.fromValue(mailForm.getIncAuthType()) : null;
        final MailAuthType outAuthType = (!mailForm.getOutAuthType().isEmpty()) ? MailAuthType.fromValue(mailForm.getOutAuthType()) : null;
        // True only when neither auth type was posted, which marks a plain page load; the display
        // code then chooses the "oauth" or "basic" radio from whichever stored row is enabled
        // instead of keeping a submitted value.
        final boolean setAuthType = incAuthType==null && outAuthType==null;
        logger.log(Level.FINE, "incomingmailoption::" + incomingMailOption);
        logger.log(Level.FINE, "outgoingmailoption::" + outgoingMailOption);
        // Without a submitted option, the currently selected incoming server is used, falling back
        // to "javamail", and written back to the form so the page opens on the active server kind.
        if(incomingMailOption == null){
        	incomingMailOption = MailUtilities.getInstance().getSelectedIncomingServer();
        	if(incomingMailOption == null){
        		incomingMailOption = "javamail";
        	}
        	mailForm.setIncomingMailOption(incomingMailOption);
        }
        if(outgoingMailOption == null){
        	// An account id of 0 is treated the same as no account before asking which outgoing
        	// server is selected, so both cases read the same default configuration.
        	Long accountId = MSPThreadLocal.getAccountId();
        	if(accountId != null && accountId.equals(0L)){
        		accountId = null;
        	}
        	outgoingMailOption = MailUtilities.getInstance().getSelectedOutgoingServer(accountId);
        	if(outgoingMailOption == null){
        		outgoingMailOption = "javamail";
        	}
        	mailForm.setOutgoingMailOption(outgoingMailOption);
        }
        // The tab can come from the form bean or, when the bean has none, from the raw "mailType"
        // request parameter.
        if (mailConfig == null) {
            mailConfig = request.getParameter("mailType");
        }
        // Tab choice in order: outgoing, mailparser, delimiter, then a default. For example, with
        // mailType null on a build that is not an asset build, the last branch sets both the form
        // and mailConfig to "incoming".
        if (mailConfig != null && mailConfig.equals("outgoing")) {
            mailForm.setMailType("outgoing");
        }
        else if (mailConfig != null && mailConfig.equals("mailparser")) {
            mailForm.setMailType("mailparser");
        }
        else if (mailConfig != null && mailConfig.equals("delimiter")) {
            // The delimiter tab is refused when AssetUtil.isRemote is set, returning the same
            // AuthError forward as a failed role check.
            if (AssetUtil.isRemote) {
                return mapping.findForward("AuthError");
            }
            // The delimiter tab needs the current base delimiter and the enabled module list as
            // request attributes for its JSP.
            final String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
            request.setAttribute("basedelimiter", baseDelimiter);
            final LinkedHashMap enabledModules = DelimiterUtil.getInstance().getEnabledModules();
            request.setAttribute("enabledmodulelist", enabledModules);
            mailForm.setMailType("delimiter");
        }
        else if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            // On an asset build with no recognised tab, outgoing is shown, and mailConfig is set
            // too so the save and display code below treat the request as outgoing.
            mailForm.setMailType("outgoing");
            mailConfig = "outgoing";
        }
        else {
            mailForm.setMailType("incoming");
            mailConfig = "incoming";
        }
        // Mail counters pass straight through from the request to the page; after a failed save or
        // an incoming OAuth save they are replaced by "-".
        String pendingMailCount = request.getParameter("pendingMailCount");
        String errorMailsCount = request.getParameter("errorMailsCount");
        // Adding needs both the addEmailSetting flag on the form and mode "add"; clearing the flag
        // first means a form object that is resubmitted without the flag cannot trigger a second
        // add.
        if (addEmailSetting != null && "add".equals(mode)) {
            mailForm.setAddEmailSetting(null);
            DataObject addOrgDO = null;
            try {
                delBuf.append("User:" + userName + " trying to add Email Setting\n");
                // The attempt is written to the system log before the transaction starts, so it is
                // recorded even when validation or saving fails.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", delBuf.toString(), "", 2, 1);
                logger.log(Level.INFO, "Trying to add Email Settings");
                // Validation runs inside the transaction, so a MailException from
                // validateEmailForm reaches the catch blocks below, which roll back; commit
                // happens only after addMailDetails returns normally.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                MailUtilities.getInstance().validateEmailForm(mailForm);
                // addMailDetails returns null when a required password is empty, after setting its
                // own failure alert; the null skips the success alerts below and turns the
                // counters into "-".
                addOrgDO = this.addMailDetails(form, request);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // Called only after a successful commit; for an OAuth submission it stores the
                // OAuth servlet URL and a redirect alert on the request.
                this.setAuthUriAndAlert(request, form);
            }
            catch (DataAccessException dae) {
            	ServiceDeskUtil.rollback("Exception while rolling back transaction, add Mail Server Details.");
                final Properties props = new Properties();
                props.setProperty("ER_NO_REFERENCED_ROW", bnd.getString("sdp.admin.email.save.failure.noreference"));
                props.setProperty("ER_BAD_NULL_ERROR", bnd.getString("sdp.admin.email.save.failure.nullvalue"));
                if ("ER_DUP_ENTRY".equals(dae.getErrorString())) {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.save.failure.duplicateerr"));
                }
                else {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.save.failure.defaulterror"));
                }
                logger.log(Level.SEVERE, "Exception while adding the mail server details ", dae);
            }
            catch (ServiceDeskException sde) {
            	// ServiceDeskException carries an error code; the two property entries give
            	// localized messages for the no-data and password-encryption cases.
            	ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                final Properties props = new Properties();
                props.setProperty("ER_NO_DATA_EXISTS", bnd.getString("sdp.admin.email.editmailsettings.failure.nodata"));
				props.setProperty("ER_PASSWORD_ENCRYPT_FAILED", bnd.getString("ae.admin.invalid.password"));
                MailUtilities.getInstance().setFailureAlert(request, sde.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                logger.log(Level.SEVERE, "Exception while saving the mail server details.", sde);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while adding the mail server details ", sde.toString(), 1, 1);
            }
            catch (MailException me) {
                // Each MailException code chooses its own message key: 416 and 415 pass the
                // exception message into the text as an argument, 417 uses a fixed text, and any
                // other code sets no alert and is only logged.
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
                logger.log(Level.SEVERE, " Exception while adding the mail server details : ", me);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while adding the mail server details ", me.toString(), 1, 1);
            }
            catch (Exception e) {
            	ServiceDeskUtil.rollback("Exception while rolling back transaction, add Mail Server details.");
                // checkClientSecret throws a plain Exception with exactly this message, so a
                // missing OAuth client secret gets a field-specific alert rather than the generic
                // failure text.
                if ("Empty client secret".equalsIgnoreCase(e.getMessage())) {
					MailUtilities.setFailureAlert(request, bnd.getString("sdp.security.empty.value.notallowed", new String[]{bnd.getString("auth.oauth.common.clientsecret")}), true);
				}
				else {
					MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.save.failure.defaulterror"), true);
				}
                logger.log(Level.SEVERE, " Exception while adding the mail server details : ", e);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while adding the mail server details ", e.toString(), 1, 1);
            }
            // After a successful add, an incoming server that is not OAuth gets a live
            // connectivity check whose JSON result becomes the alert, and a non-OAuth outgoing
            // server gets a success alert; OAuth setups keep the redirect alert set by
            // setAuthUriAndAlert, since the token is not yet granted.
            if (addOrgDO != null) {
                request.setAttribute("editEmailForm", "true");
                if ("incoming".equals(mailConfig) && !(incAuthType.equals(MailAuthType.OAUTH))) {
                    final JSONObject jsonObject = MailUtilities.getInstance().checkIncomingConnectivity(request, incomingMailOption);
                    MailUtilities.setAlert(request, jsonObject);
                }
                else if ("outgoing".equals(mailConfig) && !(outAuthType.equals(MailAuthType.OAUTH))) {
                    MailUtilities.setSuccessAlert(request, bnd.getString("sdp.admin.email.addmailsettings.success"));
                }
            }
            // A failed add or an incoming OAuth add shows "-" for both counters instead of figures
            // passed in the request.
            if (addOrgDO == null || MailAuthType.OAUTH.equals(incAuthType)) {
                pendingMailCount = "-";
                errorMailsCount = "-";
            }
            // All six client secret fields are blanked after an add so the page never renders a
            // submitted secret back into its inputs.
            mailForm.setIncJavaOauthClientSecret("");
            mailForm.setIncEwsOauthClientSecret("");
            mailForm.setOutJavaOauthClientSecret("");
            mailForm.setOutEwsOauthClientSecret("");
            mailForm.setIncGraphOauthClientSecret("");
            mailForm.setOutGraphOauthClientSecret("");
        }
        else if (editEmailSetting != null && "update".equals(mode)) {
            mailForm.setEditEmailSetting(null);
            try {
                delBuf.append("User:" + userName + " trying to update Email Setting\n");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", delBuf.toString(), "", 2, 2);
                logger.log(Level.INFO, "Trying to add/update Email Settings");
                ResourcesUtil.getInstance().getUserTransaction().begin();
                MailUtilities.getInstance().validateEmailForm(mailForm);
                // False comes back when a changed password is empty, after its own alert, or when
                // the database update produced no DataObject.
                isUpdated = this.updateMailDetails(form, request);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                if (isUpdated) {
                    // The OAuth redirect alert and the edit view are set only when the update
                    // succeeded; the connectivity check and success alerts follow the same rules
                    // as the add path, with the mail parser tab also getting a success alert.
                    this.setAuthUriAndAlert(request, form);
                    request.setAttribute("editEmailForm", "true");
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
                    request.setAttribute("editEmailForm", "true");
                    // A generic failure alert is set here, in addition to any alert
                    // updateMailDetails already added.
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.savemailsettings.failure"), true);
                }
            }
            catch (ServiceDeskException sde) {
            	// Update failures keep "editEmailForm" set so the page stays in edit mode and
            	// shows the values the user submitted.
            	ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                final Properties props = new Properties();
                props.setProperty("ER_NO_DATA_EXISTS", bnd.getString("sdp.admin.email.editmailsettings.failure.nodata"));
				props.setProperty("ER_PASSWORD_ENCRYPT_FAILED", bnd.getString("ae.admin.invalid.password"));
                MailUtilities.getInstance().setFailureAlert(request, sde.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                logger.log(Level.SEVERE, "Exception while saving the mail server details.", sde);
                request.setAttribute("editEmailForm", "true");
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
                logger.log(Level.SEVERE, "Exception while saving the mail server details ", dae);
                request.setAttribute("editEmailForm", "true");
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
                logger.log(Level.SEVERE, "Exception while saving the mail server details : ", me);
                request.setAttribute("editEmailForm", "true");
            }
            catch (Exception e) {
            	ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                if ("Empty client secret".equalsIgnoreCase(e.getMessage())) {
					MailUtilities.setFailureAlert(request, bnd.getString("sdp.security.empty.value.notallowed", new String[]{bnd.getString("auth.oauth.common.clientsecret")}), true);
				}
				else {
					MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"), true);
				}
                logger.log(Level.SEVERE, " Exception while saving the mail server details : ", e);
                request.setAttribute("editEmailForm", "true");
            }
            // Same counter rule as the add path, keyed on isUpdated.
            if (!isUpdated || MailAuthType.OAUTH.equals(incAuthType)) {
                pendingMailCount = "-";
                errorMailsCount = "-";
            }
            mailForm.setIncJavaOauthClientSecret("");
            mailForm.setIncEwsOauthClientSecret("");
            mailForm.setOutJavaOauthClientSecret("");
            mailForm.setOutEwsOauthClientSecret("");
            mailForm.setIncGraphOauthClientSecret("");
            mailForm.setOutGraphOauthClientSecret("");
        }
        // Counters become attributes only when present, so a plain page load without them leaves
        // the attributes unset.
        if (pendingMailCount != null) {
            request.setAttribute("pendingMailCount", pendingMailCount);
        }
        if (errorMailsCount != null) {
            request.setAttribute("errorMailsCount", errorMailsCount);
        }
        DataObject incoming = null;
        DataObject outgoing = null;
        DataObject incomingEWS = null;
        DataObject outgoingEWS = null;
        DataObject incomingGraph = null;
        DataObject outgoingGraph = null;
        logger.log(Level.FINE, "inc mailoption::" + incomingMailOption);
        logger.log(Level.FINE, "out mailoption::" + outgoingMailOption);
        try {
            // Loads JavaMail incoming rows with aliases, JavaMail outgoing rows through the join
            // in getOutgoingQuery, the EWS rows for both directions and the two Graph rows. An
            // exception is only logged, and every DataObject not yet loaded at that point stays
            // null.
            incoming = DataAccessUtil.getInstance().get(this.incomingTables, (Criteria) null);
            final SelectQuery sq = this.getOutgoingQuery(mailForm);
            outgoing = DataAccessUtil.getInstance().get(sq);
            incomingEWS = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
            final SelectQuery sql = this.getOutgoingEWSQuery(mailForm);
            outgoingEWS = DataAccessUtil.getInstance().get(sql);
            incomingGraph = MailUtilities.getIncomingGraphMailServer(false);
            outgoingGraph = this.getOutgoingGraphMailServer(false, mailForm);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching the mail details from DB ", e);
        }
        logger.log(Level.FINEST, "Incoming details from DB are {0}", incoming);
        logger.log(Level.FINEST, "Outgoing details from DB are {0}", outgoing);
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            // Proxy fields only apply outside asset builds; when no proxy is configured, all ten
            // proxy checkboxes are cleared so none shows as enabled against a missing proxy.
            final Boolean isProxyConfigured = ProxySettingsUtil.getInstance().isProxyConfigured();
            request.setAttribute("isProxyConfigured", isProxyConfigured);
            if (Boolean.FALSE.equals(isProxyConfigured)) {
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
        // The JavaMail section runs when either JavaMail direction has stored rows and also marks
        // the page as editing an existing setup.
        if (!incoming.isEmpty() || !outgoing.isEmpty()) {
            // When an incoming protocol was submitted, the port for that protocol and auth type is
            // looked up again from MailPortDetails so the page shows the stored port beside the
            // choice.
            if (incomingEmailType != null || (incJavaOauthProto != null && !incJavaOauthProto.isEmpty())) {
                try {
                    if (incAuthType.equals(MailAuthType.BASIC)) {
                        request.setAttribute("incomingPort", this.getPort(incomingEmailType, incAuthType, form));
                    }
                    else if (incAuthType.equals(MailAuthType.OAUTH)) {
                        request.setAttribute("incJavaOauthPort", this.getPort(incJavaOauthProto, incAuthType, form));
                        // An existing incoming OAuth JavaMail row means a client secret is stored,
                        // so the page gets a flag to show the secret as already set rather than
                        // empty.
                        if (incoming.getRow("IncomingMailServer",new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"),MailAuthType.oauthId(), 0))!=null) {
                            request.setAttribute("incJavaOauthClientSecret", "true");
                        }
                    }
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching the incoming port ", e);
                    MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), (incAuthType.equals(MailAuthType.BASIC)) ? incomingEmailType : incJavaOauthProto), true);
                }
            }
            // With no outgoing protocol submitted, this is treated as a page load, and the form is
            // filled from the stored rows; otherwise the else branch only refreshes the outgoing
            // port and TLS for the submitted choice.
            if (outgoingEmailType == null && (outJavaOauthProto == null || outJavaOauthProto.isEmpty())) {
                try {
                	final Row incJavaBasicRow = MailUtilities.getRowByAuthType(incoming,"IncomingMailServer","AUTHTYPEID",MailAuthType.BASIC);
                	final Row incJavaOauthRow = MailUtilities.getRowByAuthType(incoming,"IncomingMailServer","AUTHTYPEID",MailAuthType.OAUTH);
                	final Row outJavaBasicRow = MailUtilities.getRowByAuthType(outgoing,"OutgoingMailServer","AUTHTYPEID",MailAuthType.BASIC);
                    final Row outJavaOauthRow = MailUtilities.getRowByAuthType(outgoing,"OutgoingMailServer","AUTHTYPEID",MailAuthType.OAUTH);
                    // The radio defaults come from the stored rows only on a plain load: for
                    // example an OAuth row present with ISENABLED true gives "oauth", while a
                    // missing or disabled OAuth row gives "basic".
                    if(setAuthType){
                    	mailForm.setIncAuthType((incJavaOauthRow != null && incJavaOauthRow.getBoolean("ISENABLED")==true)?"oauth":"basic");
                    	mailForm.setOutAuthType((outJavaOauthRow != null && outJavaOauthRow.getBoolean("ISENABLED")==true)?"oauth":"basic");
                    }
                    if (incJavaBasicRow != null) {
                        mailForm.setIncomingHost(incJavaBasicRow.getString("HOSTNAME"));
                        mailForm.setUserName(incJavaBasicRow.getString("USERNAME"));
                        mailForm.setRetainMailOnServer(String.valueOf(incJavaBasicRow.getBoolean("RETAINMAIL")));
                        // A non-null PROXYID on the stored row is what turns the proxy checkbox
                        // on; the id itself is not shown.
                        if (incJavaBasicRow.getLong("PROXYID") != null) {
                            mailForm.setIncJavaBasicProxyEnabled("on");
                        }
                        // Protocol, TLS flag and port live in MailPortDetails and are reached
                        // through the server row's PORTID.
                        final DataObject portDetDO = this.getPortDetails(incJavaBasicRow.getLong("PORTID"));
                        mailForm.setIncomingEmailType((String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setTlsEnabled(((Boolean)portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                        mailForm.setIncomingPort(((Long)portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                    }
                    if (incJavaOauthRow != null) {
                        // Client id, URLs and scope come from the OauthCredential row linked by
                        // OAUTHCREDENTIALID; the secret itself is never copied into the form, only
                        // the flag saying one exists.
                        final Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(incJavaOauthRow.getLong("OAUTHCREDENTIALID"));
                        mailForm.setIncJavaOauthClientId(oauthRow.getString("CLIENTID"));
                        request.setAttribute("incJavaOauthClientSecret", "true");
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
                    // Fetch interval, debug, error-folder and notification settings are shared by
                    // every incoming kind and read from MailUtilities; the same block repeats for
                    // EWS and Graph, so whichever runs last sets the form from the same source.
                    if (incoming.containsTable("IncomingMailServer")) {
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
                    if(incoming.containsTable("IncomingMailAliases")) {
                    	if(incJavaBasicRow != null){
                    		// Aliases are joined with commas; for example two alias rows "alpha"
                    		// and "beta" for the server become the single field value
                    		// "alpha,beta".
                    		final ArrayList<String> mailAliases = getIncomingMailAliases(incoming,incJavaBasicRow.get("SERVERID"));
                    		mailForm.setToEmail(String.join(",",mailAliases));
                    	}
                    	if (incJavaOauthRow != null) {
                    		final ArrayList<String> mailAliases = getIncomingMailAliases(incoming,incJavaOauthRow.get("SERVERID"));
                    		mailForm.setIncJavaOauthEmail(String.join(",", mailAliases));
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
                        request.setAttribute("outJavaOauthClientSecret", "true");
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
                    		// Outgoing aliases are looked up per server by SERVERID within the
                    		// joined result, one alias row per server, giving the sender name and
                    		// reply address.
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
                        // Hook for subclasses; the base implementation does nothing with the
                        // outgoing data.
                        this.setAccountForOutgoingConfig(outgoing, mailForm);
                    }
                    // The SMTPAuthLoginInfo table is present only when the join found login rows;
                    // the basic login row may be missing, which is why it is checked for null.
                    if (outgoing.containsTable("SMTPAuthLoginInfo")) {
                        if (outJavaBasicRow != null) {
                        	Criteria serverIdCriteria =  new Criteria(Column.getColumn("SMTPAuthLoginInfo","SERVERID"),outJavaBasicRow.get("SERVERID"),0);
                            final Row outJavaBasicSmtpRow = outgoing.getRow("SMTPAuthLoginInfo",serverIdCriteria);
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
                    // The "require authentication" checkbox comes from the stored SMTP flag, not
                    // from the presence of a login row.
                    if (this.isSMTPAuthRequired(form)) {
                        mailForm.setRequireAuthentication("true");
                    }
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching and setting the incoming and outgoing mail details ", e);
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.editmailsettings.failure"), true);
                }
            }
            else {
                try {
                    // When an outgoing protocol was submitted, port and TLS for that protocol and
                    // auth type are reloaded from MailPortDetails so the page reflects stored
                    // defaults for the new choice.
                    if (outAuthType.equals(MailAuthType.BASIC)) {
                        request.setAttribute("outgoingPort", this.getPort(outgoingEmailType, outAuthType, form));
                        mailForm.setOutgoingTlsEnabled(this.getTLS(outgoingEmailType, outAuthType, form).toString());
                    }
                    else if (outAuthType.equals(MailAuthType.OAUTH)) {
                        request.setAttribute("outJavaOauthPort", this.getPort(outJavaOauthProto, outAuthType, form));
                        mailForm.setOutJavaOauthTls(this.getTLS(outJavaOauthProto, outAuthType, form).toString());
                        mailForm.getOutJavaOauthClientSecret();
						// The client-secret flag is raised when any outgoing OAuth JavaMail row
						// exists.
						if (outgoing.getRow("OutgoingMailServer",new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"),MailAuthType.oauthId(), 0))!=null) {
							request.setAttribute("outJavaOauthClientSecret", "true");
						}
                    }
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching the outgoing port ", e);
                    MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), (outAuthType.equals(MailAuthType.BASIC)) ? outgoingEmailType : outJavaOauthProto), true);
                }
            }
            // Set whenever any JavaMail row exists, switching the page to its edit layout.
            request.setAttribute("editEmailForm", "true");
        }
        // The EWS section fills EWS fields from stored rows for both directions and runs
        // independently of the JavaMail section above.
        if (!(incomingEWS.isEmpty()) || !(outgoingEWS.isEmpty())) {
        	final Row incEwsBasicRow = MailUtilities.getRowByAuthType(incomingEWS,"IncomingEWSServer","AUTHTYPEID",MailAuthType.BASIC);
        	final Row incEwsOauthRow = MailUtilities.getRowByAuthType(incomingEWS,"IncomingEWSServer","AUTHTYPEID",MailAuthType.OAUTH);
        	final Row outEwsBasicRow = MailUtilities.getRowByAuthType(outgoingEWS,"OutgoingEWSServer","AUTHTYPEID",MailAuthType.BASIC);
            final Row outEwsOauthRow = MailUtilities.getRowByAuthType(outgoingEWS,"OutgoingEWSServer","AUTHTYPEID",MailAuthType.OAUTH); 
            // Here the auth type is only ever raised to "oauth" when an enabled EWS OAuth row
            // exists; otherwise the value picked by the JavaMail section, or the submitted one, is
            // kept.
            if(setAuthType){
            	mailForm.setIncAuthType((incEwsOauthRow != null && incEwsOauthRow.getBoolean("ISENABLED")==true)?"oauth":mailForm.getIncAuthType());
            	mailForm.setOutAuthType((outEwsOauthRow != null && outEwsOauthRow.getBoolean("ISENABLED")==true)?"oauth":mailForm.getOutAuthType());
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
                final Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(incEwsOauthRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setIncEwsOauthClientId(oauthRow.getString("CLIENTID"));
                request.setAttribute("incEwsOauthClientSecret", "true");
                mailForm.setIncEwsOauthAuthUrl(oauthRow.getString("AUTHURL"));
                mailForm.setIncEwsOauthTokenUrl(oauthRow.getString("TOKENURL"));
                mailForm.setIncEwsOauthScope(oauthRow.getString("SCOPE"));
                mailForm.setIncEwsOauthConnectUrl(incEwsOauthRow.getString("SERVERURL"));
                mailForm.setIncEwsOauthEmail(incEwsOauthRow.getString("EMAILID"));
                mailForm.setIncEwsOauthUsername(incEwsOauthRow.getString("USERNAME"));
                if (incEwsOauthRow.getLong("PROXYID") != null) {
                    mailForm.setIncEwsOauthProxyEnabled("on");
                }
            }
            // Reloads the shared incoming properties when the IncomingEWSServer table has data,
            // even if the JavaMail section already did.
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
                final Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(outEwsOauthRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setOutEwsOauthClientId(oauthRow.getString("CLIENTID"));
                request.setAttribute("outEwsOauthClientSecret", "true");
                mailForm.setOutEwsOauthAuthUrl(oauthRow.getString("AUTHURL"));
                mailForm.setOutEwsOauthTokenUrl(oauthRow.getString("TOKENURL"));
                mailForm.setOutEwsOauthScope(oauthRow.getString("SCOPE"));
                mailForm.setOutEwsOauthConnectUrl(outEwsOauthRow.getString("SERVERURL"));
                mailForm.setOutEwsOauthUsername(outEwsOauthRow.getString("USERNAME"));
                mailForm.setOutEwsOauthSenderName(outEwsOauthRow.getString("SENDERNAME"));
                mailForm.setOutEwsOauthEmail(outEwsOauthRow.getString("FROMEMAILID"));
                if (outEwsOauthRow.getLong("PROXYID") != null) {
                    mailForm.setOutEwsOauthProxyEnabled("on");
                }
            }
            // The account hook runs for EWS outgoing data whenever either EWS direction has rows.
            this.setAccountForOutgoingConfig(outgoingEWS, mailForm);
            request.setAttribute("editEmailForm", "true");
        }
        if (!(incomingGraph.isEmpty()) || !(outgoingGraph.isEmpty())) {
    		// Each Graph DataObject is read for its GraphMailServer row; incoming and outgoing are
    		// loaded separately, so either row may be null.
    		final Row incomingRow = incomingGraph.getRow("GraphMailServer");
    		final Row outgoingRow = outgoingGraph.getRow("GraphMailServer");
            if (incomingRow != null) {
            	mailForm.setIncGraphEndpoint(incomingRow.getString("GRAPHENDPOINT"));
            	mailForm.setIncGraphEmail(incomingRow.getString("EMAILID"));
            	final Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(incomingRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setIncGraphOauthClientId(oauthRow.getString("CLIENTID"));
                request.setAttribute("incGraphOauthClientSecret", "true");
                mailForm.setIncGraphOauthAuthUrl(oauthRow.getString("AUTHURL"));
                mailForm.setIncGraphOauthTokenUrl(oauthRow.getString("TOKENURL"));
                mailForm.setIncGraphOauthScope(oauthRow.getString("SCOPE"));
                if (incomingRow.getLong("PROXYID") != null) {
                    mailForm.setIncGraphOauthProxyEnabled("on");
                }
            }
            // Shared incoming properties are reloaded whenever an incoming Graph configuration
            // exists.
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
                final Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(outgoingRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setOutGraphOauthClientId(oauthRow.getString("CLIENTID"));
                request.setAttribute("outGraphOauthClientSecret", "true");
                mailForm.setOutGraphOauthAuthUrl(oauthRow.getString("AUTHURL"));
                mailForm.setOutGraphOauthTokenUrl(oauthRow.getString("TOKENURL"));
                mailForm.setOutGraphOauthScope(oauthRow.getString("SCOPE"));
                if (outgoingRow.getLong("PROXYID") != null) {
                    mailForm.setOutGraphOauthProxyEnabled("on");
                }
                // The account hook for Graph runs only when an outgoing Graph row exists.
                this.setAccountForOutgoingConfig(outgoingGraph, mailForm);
            }
            request.setAttribute("editEmailForm", "true");
        }
        // With neither JavaMail nor EWS incoming rows, error notifications default to on; Graph
        // rows do not count in this check.
        if (incoming.isEmpty() && incomingEWS.isEmpty()) {
            mailForm.setErrorNotification("true");
        }
        // Port lookups run again after all loading, so the attributes reflect the submitted
        // protocol even when the sections above overwrote form fields from the database.
        if (incomingEmailType != null || (incJavaOauthProto != null && !incJavaOauthProto.isEmpty())) {
            try {
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    request.setAttribute("incomingPort", this.getPort(incomingEmailType, incAuthType, form));
                }
                else if(incAuthType.equals(MailAuthType.OAUTH)) {
                	request.setAttribute("incJavaOauthPort", this.getPort(incJavaOauthProto, incAuthType, form));
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching the incoming port ", e);
                MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), (incAuthType.equals(MailAuthType.BASIC)) ? incomingEmailType : incJavaOauthProto), true);
            }
        }
        // Outgoing port and TLS are refreshed the same way; getTLS returns a Boolean that is
        // turned into the form's string value.
        if (outgoingEmailType != null || (outJavaOauthProto != null && !outJavaOauthProto.isEmpty())) {
            try {
                if (outAuthType.equals(MailAuthType.BASIC)) {
                    request.setAttribute("outgoingPort", this.getPort(outgoingEmailType, outAuthType, form));
                    mailForm.setOutgoingTlsEnabled(this.getTLS(outgoingEmailType, outAuthType, form).toString());
                }
                else if(outAuthType.equals(MailAuthType.OAUTH)){
                	request.setAttribute("outJavaOauthPort", this.getPort(outJavaOauthProto, outAuthType, form));
                	mailForm.setOutJavaOauthTls(this.getTLS(outJavaOauthProto, outAuthType, form).toString());
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching the outgoing port ", e);
                MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), (outAuthType.equals(MailAuthType.BASIC)) ? outgoingEmailType : outJavaOauthProto), true);
            }
        }
        // The parser tab reads its enabled flag, subject and delimiter from GlobalConfig and
        // builds sample content.
        if (mailConfig != null && mailConfig.equalsIgnoreCase("mailparser")) {
            this.populateMailConfigValues(mailForm);
        }
        // Delimiter updates answer the browser with a plain "success" or "failure" body and a 500
        // status on error, then return null so Struts does not forward.
        if ("updateDelimiters".equalsIgnoreCase(mode)) {
            String baseDelimiter = "";
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            final PrintWriter pout = response.getWriter();
            try {
                baseDelimiter = request.getParameter("basedelimiter");
                final boolean isMatch = this.isValidChar(baseDelimiter);
                logger.log(Level.INFO, "pattern match::{0}", isMatch);
                // A delimiter is accepted only if every character is in the allowed set, it is not
                // empty and it has at most 10 characters; for example "##" passes while "#a" fails
                // and redirects to AuthError. A missing parameter makes isValidChar throw, giving
                // the 500 "failure" reply.
                if (isMatch && !baseDelimiter.isEmpty() && baseDelimiter.length() <= 10) {
                    final HashMap hashmap = new HashMap();
                    hashmap.put("BaseDelimiter", baseDelimiter);
                    logger.log(Level.INFO, "inside delimiter settings from emaildef ::" + baseDelimiter);
                    // The new value is handed to DelimiterUtil under the "BaseDelimiter" key and
                    // recorded in the system log.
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
                response.setStatus(500);
                pout.print("failure");
            }
            pout.close();
            return null;
        }
        request.setAttribute("mailType", mailConfig);
        // Port details for every protocol go to the page as JSON, built through the overridable
        // getMailPortDetails hook.
        final JSONObject mailPortDetails = this.getMailPortDetails(form);
        request.setAttribute("mailPortDetails", mailPortDetails);
        return mapping.findForward("emailPage");
    }

	
	/**
	 * Reads mailType, the mail option and the auth type from raw request parameters, not the form
	 * bean. For an OAuth setup it publishes the OAuth servlet URL and chooses one alert about the
	 * configured redirect URI.
	 */
	protected void setAuthUriAndAlert(HttpServletRequest request, ActionForm form) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		String mailConfig = request.getParameter("mailType");
		String incomingMailOption = request.getParameter("incomingMailOption");
		String outgoingMailOption = request.getParameter("outgoingMailOption");

		if ("incoming".equals(mailConfig) || "outgoing".equals(mailConfig)) {
			boolean isIncoming = "incoming".equals(mailConfig);

			// Only the auth type of the direction being saved is checked; a basic setup gets
			// neither the URL nor an alert.
			if ("oauth".equals(isIncoming ? request.getParameter("incAuthType") : request.getParameter("outAuthType"))) {
				String mailType = isIncoming ? incomingMailOption : outgoingMailOption;
				// The servlet URL carries the direction and the mail option, for example
				// isIncoming=false and mailType=ews for an outgoing EWS setup.
				String url = "/servlet/OauthServlet?module=mail&isIncoming="+isIncoming+""+"&mailType="+mailType;
				request.setAttribute("OauthInitUri", url);
				String authority = OauthUtil.getRedirectUri().getAuthority();
				// Parameter name is built from direction and mail type, e.g. "incJavaOauthAuthUrl"
				String authUrl = request.getParameter((isIncoming ? "inc" : "out")+(mailType.equals("javamail") ? "Java" : mailType.equals("ews") ? "Ews" : "Graph")+"OauthAuthUrl");
				// A missing parameter becomes an empty string, so neither substring check matches
				// and the info alert is used.
				authUrl = authUrl == null ? "" : authUrl;

				// The first provider check warns when the redirect URI scheme does not start with
				// "https"; the second warns when the redirect authority ends in none of "com",
				// "org", "us" or "in", for example an authority ending in "lan". Otherwise the
				// general redirect info is shown.
				if (authUrl.contains("microsoft") && !OauthUtil.getRedirectUri().getScheme().startsWith("https")) {
					MailUtilities.setWarningAlert(request, bnd.getString("auth.oauth.warning.redirecturl.invalid.exchange"));
				} else if (authUrl.contains("google") && !authority.endsWith("com") && !authority.endsWith("org") && !authority.endsWith("us") && !authority.endsWith("in")) {
					MailUtilities.setWarningAlert(request, bnd.getString("auth.oauth.warning.redirecturl.invalid.google"));
				} else {
					MailUtilities.setInfoAlert(request, bnd.getString("auth.oauth.common.redirect.info"));
				}
			}
		}
	}

	/**
	 * Each character must appear in allowedChars; indexOf returns -1 for an absent character,
	 * which fails the check. An empty string passes here, so callers test emptiness separately,
	 * and a null argument throws.
	 */
	private boolean isValidChar(String delimiterValue) throws Exception {
		String allowedChars = "!@#$%^&";
		for (int i = 0; i < delimiterValue.length(); i++) {
			if (allowedChars.indexOf(delimiterValue.charAt(i)) <= -1) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Updates the existing MailPortDetails row matching the protocol and auth type rather than
	 * adding a row, then returns its PORTID, or null if the update gave nothing. For example
	 * protocol "pop3", port 110 and TLS "false" rewrites that row's PORT and TLSENABLED and
	 * returns its id.
	 */
	protected Long applyPortDetails(String protocol, Long port, String tlsEnabled, MailAuthType authType, ActionForm form) throws Exception {
		logger.entering("ConfigureIncomingEmailAction","applyPortDetails",new Object[]{protocol,port});

		Criteria crit = getCriteiraForPortDetails(protocol, authType, form);
		DataObject editPortDetDO = DataAccessUtil.getInstance().get("MailPortDetails", crit);
		logger.log(Level.FINEST, "The port details before modification is {0}",editPortDetDO);
		editPortDetDO.set("MailPortDetails", "PORT", port);
		// new Boolean(String) is true only for "true" ignoring case; null or any other text stores
		// false.
		editPortDetDO.set("MailPortDetails", "TLSENABLED", new Boolean(tlsEnabled));
		DataObject updatedPortInfo = ResourcesUtil.getInstance().update(editPortDetDO);
		logger.log(Level.FINEST, "The port details after modification is {0}",updatedPortInfo);
		Long portID = null;
		if(updatedPortInfo != null){
			portID = (Long) updatedPortInfo.getFirstValue("MailPortDetails", "PORTID"); 
		}
		logger.exiting("ConfigureIncomingEmailAction", "applyPortDetails",portID);
		return portID;
	}
	
	/**
	 * Adds protocol, port and TLS details of a port id to the audit map under keys prefixed "old_"
	 * or "new_", for example "old_port". Rows come from MailUtilities' MailPortDetails data, and
	 * any failure is logged and swallowed so audit preparation never stops a save.
	 */
	private void getProtocolDetails(Long portId, HashMap<String, Object> paramsMap, Boolean isOldData) {
    	try {
			// A null port id leaves the map untouched, so the history has no old protocol entries
			// for a first-time setup.
			if (portId != null) {
				DataObject mailPortDetails = MailUtilities.getInstance().getMailPortDetails().getDataObject("MailPortDetails",
						new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, 0));
				if (!mailPortDetails.isEmpty()) {
					String prefix = isOldData ? "old" : "new";
					Row mailPortRow = mailPortDetails.getRow("MailPortDetails");
					paramsMap.put(prefix + "_protocol", mailPortRow.getString("EMAILTYPE"));
					paramsMap.put(prefix + "_port", mailPortRow.getLong("PORT"));
					paramsMap.put(prefix + "_tls_enabled", mailPortRow.getBoolean("TLSENABLED"));
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Failed to get protocol details");
			ex.printStackTrace();
		}
	}
	
	/**
	 * A port row is identified by protocol and auth type together: each protocol can have one row
	 * per auth type.
	 */
	protected Criteria getCriteiraForPortDetails(String protocol,MailAuthType authType, ActionForm form) throws Exception{
		logger.entering("ConfigureIncomingEmailAction","getPort",protocol);
		
		Criteria protocolCriteria = new Criteria(Column.getColumn("MailPortDetails","EMAILTYPE"), protocol, 0);
		Criteria authTypeCriteria = new Criteria(Column.getColumn("MailPortDetails","AUTHTYPEID"),MailAuthType.getId(authType), 0);
		return protocolCriteria.and(authTypeCriteria);
	}
	/**
	 * Returns the PORT value of the first matching MailPortDetails row, or null when the lookup
	 * returns no DataObject.
	 */
	private Long getPort(String protocol,MailAuthType authType, ActionForm form) throws Exception {
		logger.entering("ConfigureIncomingEmailAction","getPort",protocol);
		Criteria cri = getCriteiraForPortDetails(protocol,authType, form); 
		DataObject editPortDetDO = DataAccessUtil.getInstance().get("MailPortDetails", cri);
		logger.log(Level.FINEST, "The port details is {0}",editPortDetDO);
		Long port = null;
		if(editPortDetDO != null){
			port = (Long) editPortDetDO.getFirstValue("MailPortDetails", "PORT");
		}
		logger.exiting("ConfigureIncomingEmailAction", "getPort",port);
		return port;
	}
	
	/**
	 * Same lookup as getPort but returns TLSENABLED; callers call toString on the result.
	 */
	private Boolean getTLS(String protocol,MailAuthType authType, ActionForm form) throws Exception {
		logger.entering("ConfigureOutgoingEmailAction","getTls",protocol);
		Criteria cri = getCriteiraForPortDetails(protocol,authType, form); 
		DataObject editTLSDetDO = DataAccessUtil.getInstance().get("MailPortDetails", cri);
		logger.log(Level.FINEST, "The tls details is {0}",editTLSDetDO);
		Boolean tls = null;
		if(editTLSDetDO != null){
			tls = (Boolean) editTLSDetDO.getFirstValue("MailPortDetails", "TLSENABLED");
		}
		logger.exiting("ConfigureOutgoingEmailAction","getTLS",tls);
		return tls;
	}
	/**
	 * Loads the MailPortDetails rows for one PORTID; the display code reads EMAILTYPE, TLSENABLED
	 * and PORT from it.
	 */
	public DataObject getPortDetails(Long portID) throws Exception{
		logger.entering("ConfigureIncomingEmailAction","getPortDetails",portID);
		Criteria portCriteria = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portID, 0);
		DataObject portDetDO = DataAccessUtil.getInstance().get("MailPortDetails", portCriteria);
		logger.exiting("ConfigureIncomingEmailAction","getPortDetails",portDetDO);
		return portDetDO;
	}

	/**
	 * A blank secret is rejected only when the form says the secret is being changed; otherwise
	 * the stored secret is kept. The message "Empty client secret" is matched by execute to show a
	 * field-specific alert.
	 */
	private void checkClientSecret(String prefix, Properties oauthDetails) throws Exception {
		if ("true".equalsIgnoreCase(oauthDetails.getProperty("changeClientSecret"))) {
			if(MailUtilities.isNullOrEmptyString(oauthDetails.getProperty(prefix+"ClientSecret"))) {
				logger.log(Level.INFO,"Client secret field is empty. Field::{0}",prefix+"ClientSecret");
				throw new Exception("Empty client secret");
			}
		}
	}

    //Adds the incoming or outgoing mail server details and records them in the system log
    protected DataObject addMailDetails(ActionForm form, HttpServletRequest request)throws Exception
            {
                // Builds every row for the chosen direction and mail option in one DataObject and
                // adds it in one call. Port rows, new OAuth credentials and the disabling of other
                // servers are written earlier through their own calls, inside the caller's
                // transaction.
                logger.entering("ConfigureIncomingEmailAction","addMailDetails", form);
                EMailDefForm mailForm = (EMailDefForm)form;
                StringBuffer incBuf = new StringBuffer();
                StringBuffer outBuf = new StringBuffer();
                String tlsEnabled = "false";
                String outgoingTlsEnabled = "false";
                String incomingMailOption = mailForm.getIncomingMailOption();
                String outgoingMailOption = mailForm.getOutgoingMailOption();
                logger.log(Level.FINEST,"inc mailoption in addmaildetails::"+incomingMailOption);
                logger.log(Level.FINEST,"out mailoption in addmaildetails::"+outgoingMailOption);
                // Getting the mailConfig from the form component
                String mailConfig = mailForm.getMailType(); //mailConfig - incoming or outgoing
                logger.log(Level.FINEST, "mailConfig form component in execute method is {0}",
                    mailConfig);
                String incomingHost = null;
                String userName = null;
                String toEmail = null;
                String incomingEmailType = null;
                // The default ports are placeholders; the JavaMail paths overwrite them with the
                // submitted ports before use.
                String incomingPort = "110";
                Long incomingPortID = 0L;
                String incomingUrl = null;
                String incomingEwsEmailAddress= null;
                String incomingUserName = null;
                String incomingUserPwd = null;
                String outgoingHost = null;
                String senderName = null;
                String userPwd = null;
                String fromEmail = null;
                String retainMailOnServer = "false";
                String outgoingEmailType = null;
                String outgoingPort = "25";
                String altOutgoingHost = null;
                String requireAuthentication = null;
                Long outgoingPortID = 0L;
                String outgoingUrl = null;
                String outgoingUserName = null;
                String outgoingUserPwd = null;
                String ewsSenderName = null;
                String ewsReplyAddress = null;
                // Auth types are read from request parameters, not the form bean, so they follow
                // what the page posted for incAuthType and outAuthType.
                MailAuthType incAuthType = MailAuthType.fromValue(request.getParameter("incAuthType"));
                MailAuthType outAuthType = MailAuthType.fromValue(request.getParameter("outAuthType"));
                String incomingJavaBasicProxyEnabled = null;
                String incomingEwsBasicProxyEnabled = null;
                String outgoingJavaBasicProxyEnabled = null;
                String outgoingEwsBasicProxyEnabled = null;
                // The proxy id is read once; a server row only stores it when that server's proxy
                // checkbox value is "on".
                Long proxyId = getProxyId();
                String incGraphEndpoint = null;
                String incGraphEmail = null;
                String outGraphEndpoint = null;
                String outGraphEmail = null;
                boolean resetGraphClient = false;
                HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("operation", "add");
                if(mailConfig !=null && (mailConfig.equals("incoming"))) //Adding incoming mail details
                {
                    // For incoming JavaMail the host, user name and addresses come from the basic
                    // or the OAuth field set according to the auth type.
                    if ("javamail".equals(incomingMailOption)) {
                        if (incAuthType.equals(MailAuthType.BASIC)) {
                            incomingHost = mailForm.getIncomingHost();
                            userName = mailForm.getUserName();
                            toEmail = mailForm.getToEmail();
                        } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                            incomingHost = mailForm.getIncJavaOauthHost();
                            userName = mailForm.getIncJavaOauthUsername();
                            toEmail = mailForm.getIncJavaOauthEmail();
                        }
                        userPwd = mailForm.getUserPwd();
                        // The password is taken out of the form right away so it is not rendered
                        // back on the page.
                        mailForm.setUserPwd("");
                        incomingEmailType = mailForm.getIncomingEmailType();
                        incomingPort = mailForm.getIncomingPort();
                        incomingJavaBasicProxyEnabled = mailForm.getIncJavaBasicProxyEnabled();
                        // TLS is read from the form only for "imaps"; every other protocol keeps
                        // the "false" default.
                        if (incomingEmailType.equals("imaps")) {
                            tlsEnabled = mailForm.getTlsEnabled();
                        }
                        // This updates the BASIC port row for the chosen protocol; for OAuth,
                        // handleIncJavaOauth separately updates the OAUTH port row from its own
                        // fields.
                        incomingPortID = applyPortDetails(incomingEmailType, new Long(incomingPort), tlsEnabled, MailAuthType.BASIC, form);
                        logger.log(Level.FINEST, "incomingHost form component in addMailDetails is {0} ",
                                incomingHost);
                        logger.log(Level.FINEST, "userName form component in addMailDetails is {0} ",
                                userName);
                        logger.log(Level.FINEST, "toEmail form component in addMailDetails is {0} ",
                                toEmail);
                        logger.log(Level.FINEST, "incomingEmailType form component in addMailDetails is {0} ",
                                incomingEmailType);
                        logger.log(Level.FINEST, "incomingPort form component in addMailDetails is {0} ",
                                incomingPort);
                        logger.log(Level.FINEST,"The incomingPortID is {0}",incomingPortID);
                        // The incBuf text is only for the system log entry written when the rows
                        // are built.
                        incBuf.append("Incoming Mail Server Details ");
                        if (incAuthType.equals(MailAuthType.BASIC)) {
                            incBuf.append(  //No I18N
                                    "incomingHost: " + incomingHost+","); //No I18N
                            incBuf.append(  //No I18N
                                    "userName: " + userName+","); //No I18N
                            incBuf.append(  //No I18N
                                    "toEmail: " + toEmail+","); //No I18N
                            incBuf.append(  //No I18N
                                    "incomingEmailType:" + incomingEmailType+","); //No I18N
                            incBuf.append(  //No I18N
                                    "incomingPort:" + incomingPort+","); //No I18N
                            incBuf.append(  //No I18N
                                    "incomingPortID:" + incomingPortID+","); //No I18N
                        } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                            incBuf.append(//No I18N
                                    "incomingHost: " + mailForm.getIncJavaOauthHost() + ","); //No I18N
                            incBuf.append(//No I18N
                                    "userName: " + mailForm.getIncJavaOauthUsername() + ","); //No I18N
                            incBuf.append(//No I18N
                                    "toEmail: " + mailForm.getIncJavaOauthEmail() + ","); //No I18N
                            incBuf.append(//No I18N
                                    "Protocol:" + mailForm.getIncJavaOauthProto() + ","); //No I18N
                            incBuf.append(//No I18N
                                    "Port:" + mailForm.getIncJavaOauthPort() + ","); //No I18N
                            incBuf.append(//No I18N
                                    "Client ID:" + mailForm.getIncJavaOauthClientId() + ","); //No I18N
                            incBuf.append(//No I18N
                                    "Auth URL:" + mailForm.getIncJavaOauthAuthUrl() + ","); //No I18N
                            incBuf.append(//No I18N
                                    "Token URL:" + mailForm.getIncJavaOauthTokenUrl() + ","); //No I18N
                            incBuf.append(//No I18N
                                    "Scope:" + mailForm.getIncJavaOauthScope() + ","); //No I18N
                        }
                    } else if ("ews".equals(incomingMailOption)) {
                        if (incAuthType.equals(MailAuthType.BASIC)) {
                            incomingUrl = mailForm.getIncomingEwsUrl();
                            incomingUserName = mailForm.getIncomingEwsUsername();
                            incomingEwsEmailAddress = mailForm.getIncomingEwsEmailAddress();
                        } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                            incomingUrl = mailForm.getIncEwsOauthConnectUrl();
                            incomingUserName = mailForm.getIncEwsOauthUsername();
                            incomingEwsEmailAddress = mailForm.getIncEwsOauthEmail();
                        }
                        incomingUserPwd = mailForm.getIncomingEwsPassword();
                        // The EWS password arrives RSA-encrypted and is decrypted only when it is
                        // non-blank; blank stays as submitted.
                        if (incomingUserPwd != null && !incomingUserPwd.trim().equals("")) {
                            incomingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(incomingUserPwd);
                        }
                        incomingEwsBasicProxyEnabled = mailForm.getIncEwsBasicProxyEnabled();
                        mailForm.setIncomingEwsPassword("");
                        logger.log(Level.FINEST, "incomingUrl form component in addEWSDetails is {0} ",
                                incomingUrl);
                        logger.log(Level.FINEST, "incomingEwsEmailAddress form component in addEWSDetails is {0} ",
                                incomingEwsEmailAddress);
                        logger.log(Level.FINEST, "incoming userName form component in addEWSDetails is {0} ",
                                incomingUserName);
                        if (incAuthType.equals(MailAuthType.BASIC)) {
                            incBuf.append(  //No I18N
                                    "incomingURL: " + incomingUrl + ","); //No I18N
                            incBuf.append(  //No I18N
                                    "incomingEwsEmailAddress: " + incomingEwsEmailAddress + ","); //No I18N
                            incBuf.append(  //No I18N
                                    "userName: " + incomingUserName + ","); //No I18N
                        } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                            incBuf.append(  //No I18N
                                    "incomingURL: " + mailForm.getIncEwsOauthConnectUrl() + ","); //No I18N
                            incBuf.append(  //No I18N
                                    "incomingEwsEmailAddress: " + mailForm.getIncEwsOauthEmail() + ","); //No I18N
                            incBuf.append(  //No I18N
                                    "userName: " + mailForm.getIncEwsOauthUsername() + ","); //No I18N
                            incBuf.append(//No I18N
                                    "Client ID:" + mailForm.getIncEwsOauthClientId() + ","); //No I18N
                            incBuf.append(//No I18N
                                    "Auth URL:" + mailForm.getIncEwsOauthAuthUrl() + ","); //No I18N
                            incBuf.append(//No I18N
                                    "Token URL:" + mailForm.getIncEwsOauthTokenUrl() + ","); //No I18N
                            incBuf.append(//No I18N
                                    "Scope:" + mailForm.getIncEwsOauthScope() + ","); //No I18N
                        }
                    } else if ("graph".equals(incomingMailOption)) {
                        incGraphEndpoint = mailForm.getIncGraphEndpoint();
                        incGraphEmail = mailForm.getIncGraphEmail();
                        logger.log(Level.FINEST,
                                "incGraphEndpoint in addEWSDetails is {0} ",
                                incGraphEndpoint);
                        logger.log(Level.FINEST, "incGraphEmail in addEWSDetails is {0} ",
                                incGraphEmail);
                        incBuf.append("Graph Endpoint : ").append(incGraphEndpoint).append(","); //No I18N
                        incBuf.append("Email : ").append(incGraphEmail).append(","); //No I18N
                        incBuf.append("Client Id : ").append(mailForm.getIncGraphOauthClientId()).append(","); //No I18N
                        incBuf.append("Auth url : ").append(mailForm.getIncGraphOauthAuthUrl()).append(","); //No I18N
                        incBuf.append("Token url : ").append(mailForm.getIncGraphOauthTokenUrl()).append(","); //No I18N
                        incBuf.append("Scope : ").append(mailForm.getIncGraphOauthScope()).append(","); //No I18N
                    }
                    // Retain-mail and the shared incoming settings are read for every incoming
                    // option and appended to the audit text.
                    retainMailOnServer = mailForm.getRetainMailOnServer();
                    incBuf.append("fetchInterval: ").append(mailForm.getFetchInterval()).append(","); //No I18N
                    incBuf.append("disableNewRequest:").append(mailForm.getDisableNewRequest()).append(",");//No I18N
                    incBuf.append("enableDebug:").append(mailForm.getEnableDebug()).append(","); //No I18N
                    incBuf.append("exceptionList: ").append(mailForm.getExceptionList()).append(","); //No I18N
                    incBuf.append("errorFolderOption: ").append(mailForm.getErrorFolderOption()).append(",");//No I18N
                    incBuf.append("errorFolderName: ").append(mailForm.getErrorFolderName()).append(",");//No I18N
                    incBuf.append("stopMailFetching: ").append(mailForm.getStopMailFetching()).append(","); //No I18N
                    incBuf.append("errorFolderThreshold: ").append(mailForm.getErrorFolderThreshold()).append(","); //No I18N
                    incBuf.append("errorMailNotification: ").append(mailForm.getErrorNotification()).append(","); //No I18N
                    incBuf.append("retainMailOnServer:" + retainMailOnServer + ","); //No I18N
                    logger.log(Level.FINEST, "tlsEnabled form component in updateMailDetails is {0} ",
                            tlsEnabled);
                    logger.log(Level.FINEST,"retainMailOnServer form component in addMailDetails is {0} ",
                            retainMailOnServer);
                }
                //OUTGOING MAIL SERVER DETAILS
                if(mailConfig !=null && (mailConfig.equals("outgoing"))) //Adding outgoing mail details
                {
                    if ("javamail".equals(outgoingMailOption)) {
                        outgoingHost = mailForm.getOutgoingHost();
                        senderName = mailForm.getSenderName();
                        fromEmail = mailForm.getFromEmail();
                        outgoingEmailType = mailForm.getOutgoingEmailType();
                        outgoingPort = mailForm.getOutgoingPort();
                        altOutgoingHost = mailForm.getAltOutgoingHost();
                        requireAuthentication = mailForm.getRequireAuthentication();
                        outgoingTlsEnabled = mailForm.getOutgoingTlsEnabled();
                        outgoingJavaBasicProxyEnabled = mailForm.getOutJavaBasicProxyEnabled();
                        logger.log(Level.FINEST, "outgoingHost form component in addMailDetails is {0} ",
                                outgoingHost);
                        logger.log(Level.FINEST, "senderName form component in addMailDetails is {0} ",
                                senderName);
                        logger.log(Level.FINEST, "fromEmail form component in addMailDetails is {0} ",
                                fromEmail);
                        logger.log(Level.FINEST,
                                "outgoingEmailType form component in addMailDetails is {0} ",
                                outgoingEmailType);
                        logger.log(Level.FINEST, "outgoingPort form component in addMailDetails is {0} ",
                                outgoingPort);
                        logger.log(Level.FINEST,
                                "altOutgoingHost form component in addMailDetails is {0} ",
                                altOutgoingHost);
                        logger.log(Level.FINEST,
                                "outgoingtlsEnabled form component in updateMailDetails is {0} ",
                                outgoingTlsEnabled);
                        logger.log(Level.FINEST, "Outgoing mail requireAuthentication is {0} ",
                                requireAuthentication);
                        logger.log(Level.FINEST, "The outgoingPortID is {0}",
                                outgoingPortID);
                        // Basic and OAuth outgoing JavaMail each update the port row of their own
                        // auth type using the protocol in outgoingEmailType; the OAuth branch
                        // takes the port from its own field.
                        if (outAuthType.equals(MailAuthType.BASIC)) {
                            outgoingPortID = applyPortDetails(outgoingEmailType, new Long(outgoingPort), outgoingTlsEnabled, MailAuthType.BASIC, mailForm);
                            outBuf.append(  //No I18N
                                    "Server Name / IP Address: " + outgoingHost + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "senderName: " + senderName + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "fromEmail: " + fromEmail + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "outgoingEmailType:" + outgoingEmailType + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "outgoingPort:" + outgoingPort + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "Alternate Server Name / IP Address:" + altOutgoingHost + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "Outgoing main req Authentication:" + requireAuthentication); //No I18N
                            outBuf.append(  //No I18N
                                    "outgoingPortID:" + outgoingPortID); //No I18N
                        } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                            outgoingPortID = applyPortDetails(outgoingEmailType, new Long(mailForm.getOutJavaOauthPort()), outgoingTlsEnabled, MailAuthType.OAUTH, mailForm);
                            outBuf.append(  //No I18N
                                    "Server Name / IP Address: " + mailForm.getOutJavaOauthHost() + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "senderName: " + mailForm.getOutJavaOauthSenderName() + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "fromEmail: " + mailForm.getOutJavaOauthEmail() + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "outgoingProtocol:" + mailForm.getOutJavaOauthProto() + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "outgoingPort:" + mailForm.getOutJavaOauthPort() + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "Alternate Server Name / IP Address:" + mailForm.getOutJavaOauthAltHost() + ","); //No I18N
                            outBuf.append(//No I18N
                                    "Client ID:" + mailForm.getOutJavaOauthClientId() + ","); //No I18N
                            outBuf.append(//No I18N
                                    "Auth URL:" + mailForm.getOutJavaOauthAuthUrl() + ","); //No I18N
                            outBuf.append(//No I18N
                                    "Token URL:" + mailForm.getOutJavaOauthTokenUrl() + ","); //No I18N
                            outBuf.append(//No I18N
                                    "Scope:" + mailForm.getOutJavaOauthScope() + ","); //No I18N
                        }
                    } else if ("ews".equals(outgoingMailOption)) {
                        outgoingUrl = mailForm.getOutgoingEwsUrl();
                        outgoingUserName = mailForm.getOutgoingEwsUsername();
                        // Outgoing EWS password handling matches incoming: decrypt only a
                        // non-blank value, then blank the form field.
                        outgoingUserPwd = mailForm.getOutgoingEwsPassword();
                        if (outgoingUserPwd != null && !outgoingUserPwd.trim().equals("")) {
                            outgoingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(outgoingUserPwd);
                        }
                        mailForm.setOutgoingEwsPassword("");
                        ewsSenderName = mailForm.getEwsSendersName();
                        ewsReplyAddress = mailForm.getEwsReplyAddress();
                        outgoingEwsBasicProxyEnabled = mailForm.getOutEwsBasicProxyEnabled();
                        logger.log(Level.FINEST, "outgoingUrl form component in addEWSDetails is {0} ",
                                outgoingUrl);
                        logger.log(Level.FINEST, "outgoing userName form component in addEWSDetails is {0} ",
                                outgoingUserName);
                        logger.log(Level.FINEST, "senderName form component in addEWSDetails is {0} ",
                                ewsSenderName);
                        logger.log(Level.FINEST, "replyaddress form component in addEWSDetails is {0} ",
                                ewsReplyAddress);
                        if (outAuthType.equals(MailAuthType.BASIC)) {
                            outBuf.append(  //No I18N
                                    "outgoingUrl: " + outgoingUrl + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "userName: " + outgoingUserName + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "senderName: " + ewsSenderName + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "replyAddress: " + ewsReplyAddress + ","); //No I18N
                        } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                            outBuf.append(  //No I18N
                                    "outgoingUrl: " + mailForm.getOutEwsOauthConnectUrl() + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "userName: " + mailForm.getOutEwsOauthUsername() + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "senderName: " + mailForm.getOutEwsOauthSenderName() + ","); //No I18N
                            outBuf.append(  //No I18N
                                    "replyAddress: " + mailForm.getOutEwsOauthEmail() + ","); //No I18N
                            outBuf.append(//No I18N
                                    "Client ID:" + mailForm.getOutEwsOauthClientId() + ","); //No I18N
                            outBuf.append(//No I18N
                                    "Auth URL:" + mailForm.getOutEwsOauthAuthUrl() + ","); //No I18N
                            outBuf.append(//No I18N
                                    "Token URL:" + mailForm.getOutEwsOauthTokenUrl() + ","); //No I18N
                            outBuf.append(//No I18N
                                    "Scope:" + mailForm.getOutEwsOauthScope() + ","); //No I18N
                        }
                    } else if ("graph".equals(outgoingMailOption)) {
                        outGraphEndpoint = mailForm.getOutGraphEndpoint();
                        outGraphEmail = mailForm.getOutGraphEmail();
                        logger.log(Level.FINEST,
                                "outgoing graph endpoint in addMailDetails is {0} ",
                                outGraphEndpoint);
                        logger.log(Level.FINEST, "outgoing graph email in addMailDetails is {0} ",
                                outGraphEmail);
                        // Graph audit text lists endpoint, reply address and OAuth fields but
                        // never the client secret.
                        outBuf.append("Graph endpoint : ").append(outGraphEndpoint).append(",");
                        outBuf.append("Reply to : ").append(outGraphEmail).append(",");
                        outBuf.append("Client Id : ").append(mailForm.getOutGraphOauthClientId()).append(",");
                        outBuf.append("Auth url : ").append(mailForm.getOutGraphOauthAuthUrl()).append(",");
                        outBuf.append("Token url : ").append(mailForm.getOutGraphOauthTokenUrl()).append(",");
                        outBuf.append("Scope : ").append(mailForm.getOutGraphOauthScope()).append(",");
                    }
                }
                //Adding the mail details in the Database
                DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
                if(mailConfig !=null && (mailConfig.equals("incoming"))) //Adding incoming mail details
                {
                    paramsMap.put("new_mail_option", incomingMailOption);
                    paramsMap.put("new_auth_type", incAuthType);
                    if ("javamail".equals(incomingMailOption)) {
                        paramsMap.put("module", "incoming_javamail");
                        if (incAuthType.equals(MailAuthType.BASIC)) {
                            // An empty basic password aborts with an alert and null before any row
                            // goes into dobj1; the port row updated above is rolled back only if
                            // the caller rolls back.
                            if (userPwd == null || (userPwd != null && userPwd.equals("")))
                            {
                                MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                                logger.log(Level.INFO, "Password is Empty");
                                return null;
                            }
                            // Decryption happens after the empty check, so only a non-empty
                            // encrypted value reaches decryptDataWithRSA.
                            userPwd = SecurityUtil.getInstance().decryptDataWithRSA(userPwd);
                            Row r_org = new Row("IncomingMailServer");
                            r_org.set("AUTHTYPEID", MailAuthType.basicId());
                            r_org.set("HOSTNAME", incomingHost);
                            r_org.set("USERNAME", userName);
                            r_org.set("USERPWD", userPwd);
                            r_org.set("RETAINMAIL", new Boolean(retainMailOnServer));  //setting Boolean from Form(String)
                            r_org.set("PORTID", incomingPortID);
                            r_org.set("ISENABLED", Boolean.valueOf(true));
                            // PROXYID is set explicitly to null when the proxy is off, so no
                            // earlier proxy id survives on the row.
                            if (proxyId != null && incomingJavaBasicProxyEnabled != null && "on".equals(incomingJavaBasicProxyEnabled)) {
                                r_org.set("PROXYID", proxyId);
                            } else {
                                r_org.set("PROXYID", null);
                            }
                            dobj1.addRow(r_org);
                            // Aliases are keyed to the new row's SERVERID; setAliasesMail deletes
                            // existing aliases only when that id is a Long or a String, otherwise
                            // it only adds rows.
                            setAliasesMail(toEmail, r_org.get("SERVERID"), dobj1);
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email Settings", incBuf.toString(), "", 2, 1);
                        } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                            handleIncJavaOauth(request, dobj1, paramsMap, form);
                        }
                        // Switches off the other incoming servers and enables the stored JavaMail
                        // row of this auth type, if one already exists.
                        disableExcept(true, "java", incAuthType, dobj1, form);
                    } else if ("ews".equals(incomingMailOption)) {
                        paramsMap.put("module", "incoming_ewsmail");
                        if (incAuthType.equals(MailAuthType.BASIC)) {
                            Row r_org = new Row("IncomingEWSServer");
                            r_org.set("AUTHTYPEID", MailAuthType.basicId());
                            r_org.set("SERVERURL", incomingUrl);
                            r_org.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(incomingEwsEmailAddress));
                            r_org.set("USERNAME", incomingUserName);
                            r_org.set("USERPWD", incomingUserPwd); //No I18N
                            r_org.set("ISENABLED", Boolean.valueOf(true));
                            if (proxyId != null && incomingEwsBasicProxyEnabled != null && "on".equals(incomingEwsBasicProxyEnabled)) {
                                r_org.set("PROXYID", proxyId);
                            } else {
                                r_org.set("PROXYID", null);
                            }
                            dobj1.addRow(r_org);
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming EWS Email Settings", incBuf.toString(), "", 2, 1);
                        } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                            handleIncEwsOauth(request, dobj1, paramsMap);
                        }
                        disableExcept(true, "ews", incAuthType, dobj1, form);
                    } else if ("graph".equals(incomingMailOption)) {
                        paramsMap.put("module", "incoming_graphmail");
                        // The incoming Graph row gets its addresses through getAliasesAsString;
                        // the outgoing one further down stores the raw value and sets ISINCOMING
                        // to false.
                        Row graphRow = new Row("GraphMailServer");
                        graphRow.set("GRAPHENDPOINT", incGraphEndpoint);
                        graphRow.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(incGraphEmail));
                        graphRow.set("ISENABLED", Boolean.valueOf(true));
                        if (proxyId != null && "on".equals(mailForm.getIncGraphOauthProxyEnabled())) {
                            graphRow.set("PROXYID", proxyId);
                        } else {
                            graphRow.set("PROXYID", null);
                        }
                        String prefix = "incGraphOauth";
                        Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
                        // The secret check runs before the credential is written, so a blank
                        // changed secret aborts the whole add.
                        checkClientSecret(prefix, oauthDetails);
                        // addOrUpdateOauthCred adds a new credential at once, so its CREDENTIALID
                        // can be copied onto the Graph row before that row is added.
                        Row oauthRow = addOrUpdateOauthCred(dobj1, oauthDetails, prefix, graphRow.getLong("OAUTHCREDENTIALID"), paramsMap);
                        graphRow.set("OAUTHCREDENTIALID", oauthRow.getLong("CREDENTIALID"));
                        dobj1.addRow(graphRow);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email Settings", incBuf.toString(), "", 2, 1);
                        disableExcept(true, "graph", null, dobj1, form);
                        request.setAttribute(prefix + "ClientSecret", "true");
                        // Marks that the Graph client must be rebuilt once the rows are stored.
                        resetGraphClient = true;
                    }
                    // Shared incoming settings are saved for every incoming option.
                    MailUtilities.getInstance().setCommonMailProperties(mailForm);
                }

                //Append outgoing mail details
                if(mailConfig !=null && (mailConfig.equals("outgoing"))) //Adding outgoing mail details
                {
                    paramsMap.put("new_mail_option", outgoingMailOption);
                    paramsMap.put("new_auth_type", outAuthType);
                    if ("javamail".equals(outgoingMailOption)) {
                        paramsMap.put("module", "outgoing_javamail");
                        if (outAuthType.equals(MailAuthType.BASIC)) {
                            Row r_address = new Row("OutgoingMailServer");
                            r_address.set("AUTHTYPEID", MailAuthType.basicId());
                            r_address.set("HOSTNAME", outgoingHost);
                            r_address.set("ALTERNATEHOSTNAME", altOutgoingHost);
                            r_address.set("PORTID", outgoingPortID);
                            r_address.set("ISENABLED", Boolean.valueOf(true));
                            if (proxyId != null && outgoingJavaBasicProxyEnabled != null && "on".equals(outgoingJavaBasicProxyEnabled)) {
                                r_address.set("PROXYID", proxyId);
                            } else {
                                r_address.set("PROXYID", null);
                            }
                            dobj1.addRow(r_address);

                            // Every outgoing basic server gets one alias row carrying reply
                            // address and sender name, keyed by the server's SERVERID.
                            Row r_contact = new Row("OutgoingMailAliases");
                            r_contact.set("SERVERID", r_address.get("SERVERID"));
                            r_contact.set("FROMEMAILID", fromEmail);
                            r_contact.set("SENDERNAME", senderName);
                            dobj1.addRow(r_contact);
                            // When authentication is required, a PasswordInfo row and an
                            // SMTPAuthLoginInfo row are added, the login row pointing at the
                            // password row through PASSWORDID and at the server through SERVERID.
                            if (requireAuthentication != null) {
                                String smtpUserName = mailForm.getSmtpUserName();
                                String smtpPassword = mailForm.getSmtpPassword() != null ? mailForm.getSmtpPassword().trim() : null;
                                mailForm.setSmtpPassword("");
                                // The SMTP password is trimmed first, so a value of spaces counts
                                // as empty and aborts the add with an alert.
                                if (smtpPassword == null || (smtpPassword != null && smtpPassword.equals("")))
                                {
                                    MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                                    logger.log(Level.INFO, "Password is Empty");
                                    return null;
                                }
                                smtpPassword = SecurityUtil.getInstance().decryptDataWithRSA(smtpPassword);
                                Row r_passWord = new Row("PasswordInfo");
                                r_passWord.set("DOMAINPASSWORD", smtpPassword);
                                Row r_login = new Row("SMTPAuthLoginInfo");
                                r_login.set("SERVERID", r_address.get("SERVERID"));
                                r_login.set("LOGINNAME", smtpUserName);
                                r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));
                                dobj1.addRow(r_login);
                                dobj1.addRow(r_passWord);
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 1);
                            }
                        } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                            handleOutJavaOauth(request, dobj1, paramsMap, form);
                        }
                        // Disables every other outgoing server and re-enables the stored JavaMail
                        // row of this auth type.
                        disableExcept(false, "java", outAuthType, dobj1, form);
                    } else if ("ews".equals(outgoingMailOption)) {
                        paramsMap.put("module", "outgoing_ewsmail");
                        if (outAuthType.equals(MailAuthType.BASIC)) {
                            Row r_org = new Row("OutgoingEWSServer");
                            r_org.set("AUTHTYPEID", MailAuthType.basicId());
                            r_org.set("SERVERURL", outgoingUrl);
                            r_org.set("USERNAME", outgoingUserName);
                            r_org.set("USERPWD", outgoingUserPwd); //No I18N
                            r_org.set("ISENABLED", Boolean.valueOf(true));
                            r_org.set("SENDERNAME", ewsSenderName);
                            r_org.set("FROMEMAILID", ewsReplyAddress);
                            if (proxyId != null && outgoingEwsBasicProxyEnabled != null && "on".equals(outgoingEwsBasicProxyEnabled)) {
                                r_org.set("PROXYID", proxyId);
                            } else {
                                r_org.set("PROXYID", null);
                            }
                            dobj1.addRow(r_org);
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing EWS Email Settings", outBuf.toString(), "", 2, 1);
                        } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                            handleOutEwsOauth(request, dobj1, paramsMap);
                        }
                        disableExcept(false, "ews", outAuthType, dobj1, form);
                    } else if ("graph".equals(outgoingMailOption)) {
                        paramsMap.put("module", "outgoing_graphmail");
                        Row graphRow = new Row("GraphMailServer");
                        graphRow.set("GRAPHENDPOINT", outGraphEndpoint);
                        graphRow.set("EMAILID", outGraphEmail);
                        graphRow.set("ISENABLED", Boolean.valueOf(true));
                        graphRow.set("ISINCOMING", Boolean.valueOf(false));
                        if (proxyId != null && "on".equals(mailForm.getOutGraphOauthProxyEnabled())) {
                            graphRow.set("PROXYID", proxyId);
                        } else {
                            graphRow.set("PROXYID", null);
                        }
                        String prefix = "outGraphOauth";
                        Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
                        checkClientSecret(prefix, oauthDetails);
                        Row oauthRow = addOrUpdateOauthCred(dobj1, oauthDetails, prefix, graphRow.getLong("OAUTHCREDENTIALID"), paramsMap);
                        graphRow.set("OAUTHCREDENTIALID", oauthRow.getLong("CREDENTIALID"));
                        dobj1.addRow(graphRow);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 1);
                        disableExcept(false, "graph", null, dobj1, form);
                        resetGraphClient = true;
                        request.setAttribute(prefix + "ClientSecret", "true");
                    }
                }

                //Updating the details in database
                DataObject addOrgDO = ResourcesUtil.getInstance().add(dobj1);
                logger.exiting("ConfigureIncomingEmailAction", "addMailDetails", addOrgDO);
                // The history records whether SMTP authentication was requested, alongside the
                // operation, module and mail option.
                paramsMap.put("new_authentication_required", requireAuthentication != null);
                MailUtilities.getInstance().populateMailConfigHistory(null, addOrgDO, paramsMap);
                if(resetGraphClient) {
                    // The Graph client is rebuilt only after a Graph add, for the direction that
                    // was saved.
                    reinitializeGraphClient("incoming".equals(mailConfig), form);
                }
                // The SMTP flag is set only on; an add without authentication leaves the stored
                // flag as it was.
                if(requireAuthentication!=null) {
                    //requireAuthentication is required to check whether Smtp Auth Required is true or not
                    setSMTPAuthRequired(true, form);
                }
                return addOrgDO;
            }

	/**
	 * Edits the stored settings of the current tab. It gathers form values and audit text first,
	 * then loads the current rows, keeps a clone for history, updates or creates the matching row
	 * (or hands OAuth to a helper), disables the other servers and saves, returning true only when
	 * the save produced a DataObject.
	 */
	private boolean updateMailDetails(ActionForm form, HttpServletRequest request) throws Exception
	{	
		logger.entering("ConfigureIncomingEmailAction", "updateMailDetails", form);
		EMailDefForm mailForm = (EMailDefForm) form;
		StringBuffer incBuf = new StringBuffer();
		StringBuffer outBuf = new StringBuffer();
		String logmsg = "";
		String tlsEnabled = "false";
		String outgoingTlsEnabled = "false";
		String incomingMailOption = mailForm.getIncomingMailOption();
		String outgoingMailOption = mailForm.getOutgoingMailOption();
		logger.log(Level.FINEST,"inc mailoption in update::"+incomingMailOption);
		logger.log(Level.FINEST,"outg mailoption in update::"+outgoingMailOption);
		String mailConfig = mailForm.getMailType();
		logger.log(Level.FINEST, "mailConfig form component in execute method is {0}", mailConfig);
		
		String incomingHost = null;
		String userName = null;
		String toEmail = null;	
		String incomingEmailType = null;
		String incomingPort = "110";
		Long incomingPortID = 0l;
		String incomingUrl = null;
		String incomingEwsEmailAddress = null;
		String incomingUserName = null;
		String incomingUserPwd = null;
		String outgoingHost = null;
		String senderName = null;
		String userPwd = null;
		String fromEmail = null;
		String retainMailOnServer = null;
		String outgoingEmailType = null;
		String outgoingPort = "25";
		String altOutgoingHost = null;
		String requireAuthentication = null;
		Long outgoingPortID = 0l;
		String outgoingUrl = null;
		String outgoingUserName = null;
		String outgoingUserPwd = null;
		String ewsSenderName = null;
		String ewsReplyAddress = null;
		// "changePwdSmtp" governs both the SMTP password and the outgoing EWS password, while
		// "changePwd" governs the incoming JavaMail and EWS passwords; without "true" the stored
		// password is kept.
		String smtpPwdChanged = request.getParameter("changePwdSmtp");
		String pwdChanged = request.getParameter("changePwd");
		MailAuthType incAuthType = MailAuthType.fromValue(request.getParameter("incAuthType"));
		MailAuthType outAuthType = MailAuthType.fromValue(request.getParameter("outAuthType"));
		String incomingJavaBasicProxyEnabled	= null;
		String incomingEwsBasicProxyEnabled		= null;
		String outgoingJavaBasicProxyEnabled	= null;
		String outgoingEwsBasicProxyEnabled		= null;
		Long proxyId = getProxyId();

		String incGraphEndpoint = null, incGraphEmail = null, outGraphEndpoint = null, outGraphEmail = null;
		boolean resetGraphClient = false;

		HashMap<String,Object> paramsMap = new HashMap<>();
		paramsMap.put("operation", "edit");
		if(mailConfig!=null && mailConfig.equals("incoming"))
		{
			// The option and auth type in use before the edit are recorded for the history; they
			// come from the enabled row of the old option, and Graph counts as OAuth.
			String oldIncomingMailOption = MailUtilities.getInstance().getSelectedIncomingServer();
			MailAuthType oldIncAuthType = null;
			if(oldIncomingMailOption != null) {
				Row incomingRow = null;
				if("javamail".equals(oldIncomingMailOption)) {
					incomingRow = DataAccessUtil.getInstance().get("IncomingMailServer", new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), Boolean.TRUE, 0)).getRow("IncomingMailServer");
					oldIncAuthType = MailAuthType.fromId(incomingRow.getLong("AUTHTYPEID"));
				}
				else if("ews".equals(oldIncomingMailOption)) {
					incomingRow = DataAccessUtil.getInstance().get("IncomingEWSServer", new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), Boolean.TRUE, 0)).getRow("IncomingEWSServer");
					oldIncAuthType = MailAuthType.fromId(incomingRow.getLong("AUTHTYPEID"));
				}
				else if("graph".equals(oldIncomingMailOption)) {
					oldIncAuthType = MailAuthType.OAUTH;
				}
			}
			paramsMap.put("old_mail_option", oldIncomingMailOption);
			paramsMap.put("old_auth_type", oldIncAuthType);
			paramsMap.put("new_mail_option", incomingMailOption);
			paramsMap.put("new_auth_type", incAuthType);
			// The old protocol details come from the IncomingMailServer row of the new auth type,
			// whichever mail option is being saved.
			Row incomingRow = DataAccessUtil.getInstance().get("IncomingMailServer", new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), MailAuthType.getId(incAuthType), 0)).getRow("IncomingMailServer");
			if(incomingRow != null) {
				getProtocolDetails(incomingRow.getLong("PORTID"), paramsMap, true);
			}
			if("javamail".equals(incomingMailOption)) {
				if(incAuthType.equals(MailAuthType.BASIC)) {
					incomingHost = mailForm.getIncomingHost();
					userName = mailForm.getUserName();
					toEmail = mailForm.getToEmail();
				}
				else if(incAuthType.equals(MailAuthType.OAUTH)) {
					incomingHost = mailForm.getIncJavaOauthHost();
					userName = mailForm.getIncJavaOauthUsername();
					toEmail = mailForm.getIncJavaOauthEmail();
				}
				userPwd = mailForm.getUserPwd();
				// Unlike the add path, an empty password is allowed here, because an unchanged
				// password is not sent again.
				if(userPwd != null && !userPwd.trim().equals("")){
					userPwd = SecurityUtil.getInstance().decryptDataWithRSA(userPwd);
				}
				mailForm.setUserPwd("");
				incomingPort = mailForm.getIncomingPort();
				incomingEmailType = mailForm.getIncomingEmailType();
				incomingJavaBasicProxyEnabled = mailForm.getIncJavaBasicProxyEnabled();
				if(incomingEmailType.equals("imaps"))
				{
					tlsEnabled = mailForm.getTlsEnabled();
					logger.log(Level.INFO, "tlsEnabled form component in updateMailDetails is {0} ", tlsEnabled);
				}
				// The BASIC port row is updated for the chosen protocol on both auth paths; OAuth
				// port rows are updated in handleIncJavaOauth.
				incomingPortID = applyPortDetails(incomingEmailType, new Long(incomingPort), tlsEnabled, MailAuthType.BASIC, form);
				logger.log(Level.FINEST, "incomingHost form component in updateMailDetails is {0} ", incomingHost);
				logger.log(Level.FINEST, "userName form component in updateMailDetails is {0} ", userName);
				logger.log(Level.FINEST, "toEmail form component in updateMailDetails is {0} ", toEmail);
				logger.log(Level.FINEST, "incomingPort form component in updateMailDetails is {0} ", incomingPort);
				logger.log(Level.FINEST, "incomingEmailType form component in updateMailDetails is {0} ", incomingEmailType);
				incBuf.append("Incoming Mail Server Details ");
				if(incAuthType.equals(MailAuthType.BASIC)) {
					incBuf.append("Server Name / IP Address: "+incomingHost+",");
					incBuf.append("userName: "+userName+",");
					incBuf.append("Email Address: "+toEmail+",");
					incBuf.append("Incoming EmailType:"+incomingEmailType+",");
					incBuf.append("Incoming Port:"+incomingPort+",");
				}
				else if(incAuthType.equals(MailAuthType.OAUTH)) {
					incBuf.append("Server Name / IP Address: : "+mailForm.getIncJavaOauthHost()+",");
					incBuf.append("userName: "+mailForm.getIncJavaOauthUsername()+",");
					incBuf.append("Email Address: "+mailForm.getIncJavaOauthEmail()+",");
					incBuf.append("Protocol:"+mailForm.getIncJavaOauthProto()+",");
					incBuf.append("Port:"+mailForm.getIncJavaOauthPort()+",");
					incBuf.append("Client ID:"+mailForm.getIncJavaOauthClientId()+",");
					incBuf.append("Auth URL:"+mailForm.getIncJavaOauthAuthUrl()+",");
					incBuf.append("Token URL:"+mailForm.getIncJavaOauthTokenUrl()+",");
					incBuf.append("Scope:"+mailForm.getIncJavaOauthScope()+",");
				}
			}
			else if("ews".equals(incomingMailOption)) {
				if( incAuthType.equals(MailAuthType.BASIC) ) {
					incomingUrl = mailForm.getIncomingEwsUrl();
					incomingUserName = mailForm.getIncomingEwsUsername();
					incomingEwsEmailAddress = mailForm.getIncomingEwsEmailAddress();
				}
				else if(incAuthType.equals(MailAuthType.OAUTH)) {
					incomingUrl = mailForm.getIncEwsOauthConnectUrl();
					incomingUserName = mailForm.getIncEwsOauthUsername();
					incomingEwsEmailAddress = mailForm.getIncEwsOauthEmail();
				}
				incomingUserPwd = mailForm.getIncomingEwsPassword();
				if(incomingUserPwd != null && !incomingUserPwd.trim().equals("")){
					incomingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(incomingUserPwd);
				}
				incomingEwsBasicProxyEnabled = mailForm.getIncEwsBasicProxyEnabled();
				mailForm.setIncomingEwsPassword("");
				logger.log(Level.FINEST, "incomingUrl form component in updateWSDetails is {0} ", incomingUrl);
				logger.log(Level.FINEST, "incomingEwsEmailAddress form component in updateEWSDetails is {0} ", incomingEwsEmailAddress);
				logger.log(Level.FINEST, "incoming userName form component in updateEWSDetails is {0} ", incomingUserName);						
				incBuf.append("Incoming Mail Server Details ");
				if(incAuthType.equals(MailAuthType.BASIC)) {
					incBuf.append("incomingURL: "+incomingUrl+",");
					incBuf.append("incomingEwsEmailAddress: "+incomingEwsEmailAddress+",");
					incBuf.append("userName: "+incomingUserName+",");
				}
				else if(incAuthType.equals(MailAuthType.OAUTH)) {
					incBuf.append("incomingURL: "+mailForm.getIncEwsOauthConnectUrl()+",");
					incBuf.append("incomingEwsEmailAddress: "+mailForm.getIncEwsOauthEmail()+",");
					incBuf.append("userName: "+mailForm.getIncEwsOauthUsername()+",");
					incBuf.append("Client ID:"+mailForm.getIncEwsOauthClientId()+",");
					incBuf.append("Auth URL:"+mailForm.getIncEwsOauthAuthUrl()+",");
					incBuf.append("Token URL:"+mailForm.getIncEwsOauthTokenUrl()+",");
					incBuf.append("Scope:"+mailForm.getIncEwsOauthScope()+",");
				}
			}
			else if("graph".equals(incomingMailOption)) {
				incGraphEndpoint = mailForm.getIncGraphEndpoint();
				incGraphEmail = mailForm.getIncGraphEmail();
				logger.log(Level.FINEST, "incGraphEndpoint in addEWSDetails is {0} ", incGraphEndpoint);
				logger.log(Level.FINEST, "incGraphEmail in addEWSDetails is {0} ", incGraphEmail);
				incBuf.append("Graph Endpoint : ").append(incGraphEndpoint).append(",");
				incBuf.append("Email : ").append(incGraphEmail).append(",");
				incBuf.append("Client Id : ").append(mailForm.getIncGraphOauthClientId()).append(",");
				incBuf.append("Auth url : ").append(mailForm.getIncGraphOauthAuthUrl()).append(",");
				incBuf.append("Token url : ").append(mailForm.getIncGraphOauthTokenUrl()).append(",");
				incBuf.append("Scope : ").append(mailForm.getIncGraphOauthScope()).append(",");
			}
			retainMailOnServer = mailForm.getRetainMailOnServer();
			incBuf.append("fetchInterval: ").append(mailForm.getFetchInterval()).append(",");
			incBuf.append("disableNewRequest:").append(mailForm.getDisableNewRequest()).append(",");
			incBuf.append("enableDebug:").append(mailForm.getEnableDebug()).append(",");
			incBuf.append("exceptionList: ").append(mailForm.getExceptionList()).append(",");

			incBuf.append("errorFolderOption: ").append(mailForm.getErrorFolderOption()).append(",");
			incBuf.append("errorFolderName: ").append(mailForm.getErrorFolderName()).append(",");
			incBuf.append("stopMailFetching: ").append(mailForm.getStopMailFetching()).append(",");
			incBuf.append("errorFolderThreshold: ").append(mailForm.getErrorFolderThreshold()).append(",");
			incBuf.append("errorMailNotification: ").append(mailForm.getErrorNotification()).append(",");

			incBuf.append("retainMailOnServer: "+retainMailOnServer);
		} 
		
		if(mailConfig!=null&&mailConfig.equals("outgoing"))
		{
			// The account id is passed as read from the thread local; execute maps 0 to null
			// before the same call, this method does not.
			String oldOutgoingMailOption = MailUtilities.getInstance().getSelectedOutgoingServer(MSPThreadLocal.getAccountId());
			MailAuthType oldOutAuthType = null;
			if(oldOutgoingMailOption != null) {
				Row outgoingRow = null;
				if("javamail".equals(oldOutgoingMailOption)) {
					outgoingRow = DataAccessUtil.getInstance().get("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), Boolean.TRUE, 0)).getRow("OutgoingMailServer");
					oldOutAuthType = MailAuthType.fromId(outgoingRow.getLong("AUTHTYPEID"));
				}
				else if("ews".equals(oldOutgoingMailOption)) {
					outgoingRow = DataAccessUtil.getInstance().get("OutgoingEWSServer", new Criteria(Column.getColumn("OutgoingEWSServer", "ISENABLED"), Boolean.TRUE, 0)).getRow("OutgoingEWSServer");
					oldOutAuthType = MailAuthType.fromId(outgoingRow.getLong("AUTHTYPEID"));
				}
				else if("graph".equals(oldOutgoingMailOption)) {
					oldOutAuthType = MailAuthType.OAUTH;
				}
			}
			paramsMap.put("old_mail_option", oldOutgoingMailOption);
			paramsMap.put("old_auth_type", oldOutAuthType);
			paramsMap.put("new_mail_option", outgoingMailOption);
			paramsMap.put("new_auth_type", outAuthType);
			// The old outgoing protocol details come from the OutgoingMailServer row of the new
			// auth type.
			Row outgoingRow = DataAccessUtil.getInstance().get("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"), MailAuthType.getId(outAuthType), 0)).getRow("OutgoingMailServer");
			if(outgoingRow != null) {
				getProtocolDetails(outgoingRow.getLong("PORTID"), paramsMap, true);
			}
			if("javamail".equals(outgoingMailOption)) {
				outgoingHost = mailForm.getOutgoingHost();
				senderName = mailForm.getSenderName();
				fromEmail = mailForm.getFromEmail();
				outgoingEmailType = mailForm.getOutgoingEmailType();
				outgoingPort = mailForm.getOutgoingPort();
				altOutgoingHost = mailForm.getAltOutgoingHost();
				outgoingTlsEnabled = mailForm.getOutgoingTlsEnabled();
				requireAuthentication = mailForm.getRequireAuthentication();
				outgoingJavaBasicProxyEnabled = mailForm.getOutJavaBasicProxyEnabled();
				// Port rows are updated here before the server rows are loaded, so the new PORTID
				// is ready to store.
				outgoingPortID = applyPortDetails(outgoingEmailType, new Long(outgoingPort), outgoingTlsEnabled, MailAuthType.BASIC, form);
				logger.log(Level.FINEST, "outgoingHost form component in updateMailDetails is {0} ", outgoingHost);						
				logger.log(Level.FINEST, "senderName form component in updateMailDetails is {0} ", senderName);	
				logger.log(Level.FINEST, "fromEmail form component in updateMailDetails is {0} ", fromEmail);						
				logger.log(Level.FINEST, "outgoingEmailType form component in updateMailDetails is {0} ", outgoingEmailType);
				logger.log(Level.FINEST, "outgoingPort form component in updateMailDetails is {0} ", outgoingPort);
				logger.log(Level.FINEST, "altOutgoingHost form component in updateMailDetails is {0} ", altOutgoingHost);
				logger.log(Level.FINEST, "outgoingTlsEnabled form component in updateMailDetails is {0} ", outgoingTlsEnabled);
				logger.log(Level.FINEST,"The requireAuthentication in updateMailDetails is {0}",requireAuthentication);
				outBuf.append("Outgoing Mail Server Deatils :");
				if(outAuthType.equals(MailAuthType.BASIC)) {
					outBuf.append("Server Name / IP Address: "+outgoingHost+",");
					outBuf.append("Alternate Server Name / IP Address:"+altOutgoingHost+",");
					outBuf.append("Sender's Name: "+senderName+",");
					outBuf.append("Reply-to Address: "+fromEmail+",");
					outBuf.append("Outgoing EmailType:"+outgoingEmailType+",");
					outBuf.append("Outgoing Port:"+outgoingPort+",");
					outBuf.append("Requires Authentication:"+requireAuthentication);
				}
				else if(outAuthType.equals(MailAuthType.OAUTH)) {
					outBuf.append("Server Name / IP Address: "+mailForm.getOutJavaOauthHost()+",");
					outBuf.append("senderName: "+mailForm.getOutJavaOauthSenderName()+",");
					outBuf.append("fromEmail: "+mailForm.getOutJavaOauthEmail()+",");
					outBuf.append("outgoingProtocol:"+mailForm.getOutJavaOauthProto()+",");
					outBuf.append("outgoingPort:"+mailForm.getOutJavaOauthPort()+",");		
					outBuf.append("Alternate Server Name / IP Address:"+mailForm.getOutJavaOauthAltHost()+",");
					outBuf.append("Client ID:"+mailForm.getOutJavaOauthClientId()+",");
					outBuf.append("Auth URL:"+mailForm.getOutJavaOauthAuthUrl()+",");
					outBuf.append("Token URL:"+mailForm.getOutJavaOauthTokenUrl()+",");
					outBuf.append("Scope:"+mailForm.getOutJavaOauthScope()+",");
				}
			}
			else if("ews".equals(outgoingMailOption)) {
				outgoingUrl = mailForm.getOutgoingEwsUrl();
				outgoingUserName = mailForm.getOutgoingEwsUsername();
				outgoingUserPwd = mailForm.getOutgoingEwsPassword();
				if(outgoingUserPwd != null && !outgoingUserPwd.trim().equals("")){
					outgoingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(outgoingUserPwd);
				}
				mailForm.setOutgoingEwsPassword("");
				ewsSenderName = mailForm.getEwsSendersName();
				ewsReplyAddress = mailForm.getEwsReplyAddress();
				outgoingEwsBasicProxyEnabled = mailForm.getOutEwsBasicProxyEnabled();
				logger.log(Level.FINEST, "outgoingUrl form component in updateEWSDetails is {0} ", outgoingUrl);
				logger.log(Level.FINEST, "outgoing userName form component in updateEWSDetails is {0} ", outgoingUserName);						
				logger.log(Level.FINEST, "senderName form component in updateEWSDetails is {0} ", ewsSenderName);						
				logger.log(Level.FINEST, "replyaddress form component in updateEWSDetails is {0} ", ewsReplyAddress);	
				outBuf.append("Outgoing Mail Server Deatils :");
				if(outAuthType.equals(MailAuthType.BASIC)) {
					outBuf.append("outgoingUrl: "+outgoingUrl+",");
					outBuf.append("userName: "+outgoingUserName+",");
					outBuf.append("senderName: "+ewsSenderName+",");
					outBuf.append("replyaddress: "+ewsReplyAddress+",");
				}
				else if(outAuthType.equals(MailAuthType.OAUTH)) {
					outBuf.append("outgoingUrl: "+mailForm.getOutEwsOauthConnectUrl()+",");
					outBuf.append("userName: "+mailForm.getOutEwsOauthUsername()+",");
					outBuf.append("senderName: "+mailForm.getOutEwsOauthSenderName()+",");
					outBuf.append("replyAddress: "+mailForm.getOutEwsOauthEmail()+",");
					outBuf.append("Client ID:"+mailForm.getOutEwsOauthClientId()+",");
					outBuf.append("Auth URL:"+mailForm.getOutEwsOauthAuthUrl()+",");
					outBuf.append("Token URL:"+mailForm.getOutEwsOauthTokenUrl()+",");
					outBuf.append("Scope:"+mailForm.getOutEwsOauthScope()+",");
				}
			}
			else if("graph".equals(outgoingMailOption)) {
				outGraphEndpoint = mailForm.getOutGraphEndpoint();
				outGraphEmail = mailForm.getOutGraphEmail();
				logger.log(Level.FINEST, "outgoing graph endpoint in addMailDetails is {0} ", outGraphEndpoint);
				logger.log(Level.FINEST, "outgoing graph email in addMailDetails is {0} ", outGraphEmail);
				outBuf.append("Graph endpoint : ").append(outGraphEndpoint).append(",");
				outBuf.append("Reply to : ").append(outGraphEmail).append(",");
				outBuf.append("Client Id : ").append(mailForm.getOutGraphOauthClientId()).append(",");
				outBuf.append("Auth url : ").append(mailForm.getOutGraphOauthAuthUrl()).append(",");
				outBuf.append("Token url : ").append(mailForm.getOutGraphOauthTokenUrl()).append(",");
				outBuf.append("Scope : ").append(mailForm.getOutGraphOauthScope()).append(",");
			}
		}
		DataObject editEmailDO = null;
		DataObject oldDO = null;
		DataObject editOutgoingDO = null;
		DataObject oldOutgoingDO = null;
		boolean isUpdated = false;
		
		if(mailConfig!=null&&mailConfig.equals("incoming"))
		{
			// A running mail fetch schedule is stopped before incoming settings change, so
			// fetching does not continue with the old configuration mid-save.
			if(MailUtilities.getInstance().isMailFetchingScheduleRunning()){
				logger.log(Level.INFO, "Stopping the mail fetching schedule as user saves the incoming mail settings");
				MailUtilities.getInstance().stopMailFetchingSchedule("Fetching stopped due to configuration changes by the user from UI");
			}
			if("javamail".equals(incomingMailOption)){
				paramsMap.put("module", "incoming_javamail");

				// The clone keeps the pre-edit state for populateMailConfigHistory, which compares
				// it with the edited DataObject.
				editEmailDO = DataAccessUtil.getInstance().get(incomingTables, (Criteria)null);
				oldDO = (DataObject)editEmailDO.clone();
				Criteria incJavaBasicCriteria=new Criteria(Column.getColumn("IncomingMailServer","AUTHTYPEID"),MailAuthType.basicId(),0);
				Row incJavaBasicRow = editEmailDO.getRow("IncomingMailServer",incJavaBasicCriteria);
				// Three cases: a stored basic row is edited in place, a missing basic row is
				// created along with one alias row, and an OAuth setup goes to handleIncJavaOauth.
				if(incJavaBasicRow!=null && incAuthType.equals(MailAuthType.BASIC))
				{	
					logger.log(Level.FINEST,"The incomingServer details before updation is {0}",editEmailDO);
					if(editEmailDO.containsTable("IncomingMailServer"))
					{
						incJavaBasicRow.set("HOSTNAME",incomingHost );
						incJavaBasicRow.set("USERNAME",userName );
						// The password is replaced only when the page says it changed; a changed
						// but empty password aborts with an alert and false, before anything is
						// saved.
						if("true".equals(pwdChanged)){
							if(userPwd == null || userPwd != null && userPwd.equals("")) {
								MailUtilities.setFailureAlert(request,new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
								return false;
							}
							incJavaBasicRow.set("USERPWD", userPwd);
							paramsMap.put("new_password", "changed");
						}
						incJavaBasicRow.set("AUTHTYPEID", MailAuthType.basicId());
						incJavaBasicRow.set("PORTID",incomingPortID);
						incJavaBasicRow.set("RETAINMAIL",retainMailOnServer);
						incJavaBasicRow.set("ISENABLED", true);
						if(proxyId != null && incomingJavaBasicProxyEnabled != null && "on".equals(incomingJavaBasicProxyEnabled))
						{
							incJavaBasicRow.set("PROXYID",proxyId);
						}
						else
						{
							incJavaBasicRow.set("PROXYID",null);
						}
					}
					if(editEmailDO.containsTable("IncomingMailAliases")) {
						// setAliasesMail deletes the server's alias rows straight away through
						// ResourcesUtil, then adds the submitted aliases into editEmailDO for the
						// update.
						setAliasesMail(toEmail,incJavaBasicRow.getLong("SERVERID"),editEmailDO);
					}
				}
				else if(incJavaBasicRow==null && incAuthType.equals(MailAuthType.BASIC))
				{
					paramsMap.put("operation", "add");
					logger.log(Level.FINEST,"The incomingServer details is not present in DB. Hence creating a new Row");
					Row r_org=new Row("IncomingMailServer");
					r_org.set("AUTHTYPEID",MailAuthType.basicId());
					r_org.set("HOSTNAME",incomingHost);
					r_org.set("USERNAME",userName);
					r_org.set("USERPWD",userPwd);	
					r_org.set("RETAINMAIL",Boolean.valueOf(retainMailOnServer));
					r_org.set("PORTID",incomingPortID);
					r_org.set("ISENABLED", true);
					if(proxyId != null && incomingJavaBasicProxyEnabled != null && "on".equals(incomingJavaBasicProxyEnabled))
					{
						r_org.set("PROXYID",proxyId);
					}
					else
					{
						r_org.set("PROXYID",null);
					}
					editEmailDO.addRow(r_org);
					// A new basic server gets one alias row holding the raw toEmail text, without
					// the splitting that setAliasesMail performs.
					Row r_org_address=new Row("IncomingMailAliases");
					r_org_address.set("SERVERID",r_org.get("SERVERID"));
					r_org_address.set("EMAILID", toEmail);
					editEmailDO.addRow(r_org_address);	
				}
				else if(incAuthType.equals(MailAuthType.OAUTH)) {
					handleIncJavaOauth(request,editEmailDO,paramsMap,form);
				}
				disableExcept(true, "java", incAuthType, editEmailDO, mailForm);
			}
			else if( "ews".equals(incomingMailOption))
			{
				paramsMap.put("module", "incoming_ewsmail");
				
				editEmailDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria)null);
				oldDO = (DataObject)editEmailDO.clone();
				Criteria incEwsBasicCriteria=new Criteria(Column.getColumn("IncomingEWSServer","AUTHTYPEID"),MailAuthType.basicId(),0);
				Row incEwsBasicRow = editEmailDO.getRow("IncomingEWSServer",incEwsBasicCriteria);
				if(incEwsBasicRow!=null && incAuthType.equals(MailAuthType.BASIC))
				{				
					incEwsBasicRow.set("SERVERURL",incomingUrl );
					// Stored through getAliasesAsString rather than as the raw form value. The
					// incoming Graph row does the same.
					incEwsBasicRow.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(incomingEwsEmailAddress));
					incEwsBasicRow.set("USERNAME",incomingUserName);
					incEwsBasicRow.set("AUTHTYPEID", MailAuthType.basicId());
					//If password is not changed, won't do anything, if changed then set to new value
					if("true".equals(pwdChanged)){
						if(incomingUserPwd == null || incomingUserPwd.equals("")) {
							MailUtilities.setFailureAlert(request,new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
							return false;
						}
						incEwsBasicRow.set("USERPWD", incomingUserPwd);
						paramsMap.put("new_password", "changed");
					}
					if(proxyId != null && incomingEwsBasicProxyEnabled != null && "on".equals(incomingEwsBasicProxyEnabled))
					{
						incEwsBasicRow.set("PROXYID",proxyId);
					}
					else
					{
						incEwsBasicRow.set("PROXYID",null);
					}
					incEwsBasicRow.set("ISENABLED", true);
				}
				else if(incEwsBasicRow==null && incAuthType.equals(MailAuthType.BASIC))
				{
					paramsMap.put("operation", "add");
					// A missing EWS basic row starts a fresh DataObject, so only the new row is
					// saved; the stored OAuth row, if any, is left as it is.
					editEmailDO =  ResourcesUtil.getInstance().constructDataObject();
					Row r_org=new Row("IncomingEWSServer");
					r_org.set("SERVERURL", incomingUrl);
					r_org.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(incomingEwsEmailAddress));
					r_org.set("USERNAME", incomingUserName);
					r_org.set("USERPWD", incomingUserPwd);
					r_org.set("ISENABLED", true);
					r_org.set("AUTHTYPEID", MailAuthType.basicId());
					if(proxyId != null && incomingEwsBasicProxyEnabled != null && "on".equals(incomingEwsBasicProxyEnabled))
					{
						r_org.set("PROXYID",proxyId);
					}
					else
					{
						r_org.set("PROXYID",null);
					}
					editEmailDO.addRow(r_org);
				}
				else {
					// Any case not handled above, meaning OAuth, is passed to the EWS OAuth helper
					// with the loaded data.
					handleIncEwsOauth(request,editEmailDO,paramsMap);
				}
				disableExcept(true, "ews", incAuthType, editEmailDO, mailForm);
			}
			else if("graph".equals(incomingMailOption)) {
				paramsMap.put("module", "incoming_graphmail");

				editEmailDO = MailUtilities.getIncomingGraphMailServer(true);
				oldDO = (DataObject)editEmailDO.clone();
				// With no stored incoming Graph row a new one is created and marked for adding;
				// otherwise the stored row is edited and marked for updating.
				boolean newUpdate = false;
				Row graphRow;
				if(editEmailDO.isEmpty()) {
					paramsMap.put("operation", "add");
					graphRow = new Row("GraphMailServer");
					newUpdate = true;
				}
				else {
					graphRow = editEmailDO.getRow("GraphMailServer");
				}
				graphRow.set("GRAPHENDPOINT",incGraphEndpoint);
				graphRow.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(incGraphEmail));
				graphRow.set("ISENABLED", true);
				if(proxyId != null && "on".equals(mailForm.getIncGraphOauthProxyEnabled())) {
					graphRow.set("PROXYID",proxyId);
				}
				else {
					graphRow.set("PROXYID",null);
				}

				String prefix = "incGraphOauth";
				Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request,prefix);
				checkClientSecret(prefix,oauthDetails);
				// The credential is updated in place when the Graph row already points to one;
				// otherwise a new credential is added at once and linked.
				Row oauthRow = addOrUpdateOauthCred(editEmailDO,oauthDetails,prefix,graphRow.getLong("OAUTHCREDENTIALID"),paramsMap);
				graphRow.set("OAUTHCREDENTIALID",oauthRow.getLong("CREDENTIALID"));
				if(newUpdate) {
					editEmailDO.addRow(graphRow);
				}
				else {
					editEmailDO.updateRow(graphRow);
				}
				disableExcept(true,"graph",null,editEmailDO,mailForm);
				resetGraphClient = true;
				request.setAttribute(prefix+"ClientSecret","true"); //No I18N
			}
			MailUtilities.getInstance().setCommonMailProperties(mailForm);
			// One update writes the edited incoming rows; its non-null result is what makes
			// isUpdated true.
			DataObject updatedDO1 = ResourcesUtil.getInstance().update(editEmailDO);
			try {
				// The incoming Graph client is rebuilt after every incoming save, whatever the
				// option, and a failure is only logged.
				reinitializeGraphClient(true,mailForm);
			} catch (Exception ex) {
				logger.log(Level.FINE, "Failed to initializeGraphClient"); //No I18N
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email settings", incBuf.toString(), "", 2, 2); //No I18N
			logger.log(Level.FINEST,"The incomingServer details after updation is {0}",updatedDO1);
			MailUtilities.getInstance().populateMailConfigHistory(oldDO, editEmailDO, paramsMap);
			isUpdated = (updatedDO1!=null);
		}
		else if(mailConfig!=null&&mailConfig.equals("outgoing"))
		{
			if("javamail".equals(outgoingMailOption))
			{	
				paramsMap.put("module", "outgoing_javamail");
				try{
					// The SMTP flag is read before the edit so the history can show it as
					// old_authentication_required.
					boolean isAuthRequired = isSMTPAuthRequired(form);
					if(isAuthRequired){
						if(!outgoingTables.contains("SMTPAuthLoginInfo")){
							outgoingTables.add("SMTPAuthLoginInfo");
						}
						if(!outgoingTables.contains("PasswordInfo")){
							outgoingTables.add("PasswordInfo");
						}
					}
					// Recorded so the history can compare it with "new_authentication_required"
					// set at the end of this branch.
					paramsMap.put("old_authentication_required", isAuthRequired);
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE,"Exception while fetching isSMTPAuth Required : ",e);
				}
				// The joined query brings server, alias, login and password rows together so each
				// can be edited in one DataObject.
				editOutgoingDO = DataAccessUtil.getInstance().get(getOutgoingQuery(form));
				oldOutgoingDO = (DataObject)editOutgoingDO.clone();

				Criteria outJavaBasicCriteria=new Criteria(Column.getColumn("OutgoingMailServer","AUTHTYPEID"),MailAuthType.basicId(),0);
				Row outJavaBasicRow = editOutgoingDO.getRow("OutgoingMailServer",outJavaBasicCriteria);
				if(outJavaBasicRow!=null && outAuthType.equals(MailAuthType.BASIC))
				{	
					logger.log(Level.FINEST,"The outgoingServer details before updation is {0}",editOutgoingDO);
					outJavaBasicRow.set("AUTHTYPEID",MailAuthType.basicId());
					outJavaBasicRow.set("HOSTNAME",outgoingHost);
					outJavaBasicRow.set("PORTID",outgoingPortID);
					outJavaBasicRow.set("ALTERNATEHOSTNAME",altOutgoingHost);				
					outJavaBasicRow.set("ISENABLED", true);
					if(proxyId != null && outgoingJavaBasicProxyEnabled != null && "on".equals(outgoingJavaBasicProxyEnabled))
					{
						outJavaBasicRow.set("PROXYID",proxyId);
					}
					else
					{
						outJavaBasicRow.set("PROXYID",null);
					}
					Object serverId = outJavaBasicRow.get("SERVERID");
					Criteria serverIdCriteria1 = new Criteria(Column.getColumn("OutgoingMailAliases","SERVERID"),serverId,0);
					// The alias row is edited only if it exists; a server without one keeps no
					// alias.
					Row outJavaBasicAliasRow = editOutgoingDO.getRow("OutgoingMailAliases",serverIdCriteria1);
					if(outJavaBasicAliasRow != null){
						outJavaBasicAliasRow.set("FROMEMAILID",fromEmail);
						outJavaBasicAliasRow.set("SENDERNAME",senderName);
					}
					if(requireAuthentication != null){
				       // Trimmed before use. The new-row branch below stores the user name
				       // untrimmed.
				       String smtpUserName=mailForm.getSmtpUserName().trim();
				       logger.log(Level.FINEST,"The smtpUserName in updateMailDetails is {0}",smtpUserName);
			           String smtpPassword=mailForm.getSmtpPassword().trim();
						// A changed SMTP password that trims to empty aborts with an alert and
						// false.
						if("true".equals(smtpPwdChanged) && (smtpPassword == null || "".equals(smtpPassword))){
							MailUtilities.setFailureAlert(request,new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
							logger.log(Level.INFO,"Password is Empty");
							return false;
						}

						if("true".equals(smtpPwdChanged)){
							smtpPassword = SecurityUtil.getInstance().decryptDataWithRSA(smtpPassword);
							// With PasswordInfo data present the new password is set on it;
							// otherwise a new PasswordInfo row is added.
							if(editOutgoingDO.containsTable("PasswordInfo"))
							{
								editOutgoingDO.set("PasswordInfo", "DOMAINPASSWORD", smtpPassword);
							}
							else
							{
								Row r_passWord=new Row("PasswordInfo");
								r_passWord.set("DOMAINPASSWORD",smtpPassword);
								editOutgoingDO.addRow(r_passWord);
							}
							paramsMap.put("new_password", "changed");
						}
						// The login name goes on the login row of this server; without login data
						// a new login row is linked to the first PasswordInfo row in the
						// DataObject.
						if(editOutgoingDO.containsTable("SMTPAuthLoginInfo"))
						{
							Criteria serverIdCriteria2 = new Criteria(Column.getColumn("SMTPAuthLoginInfo","SERVERID"),serverId,0);
							editOutgoingDO.set("SMTPAuthLoginInfo", "LOGINNAME", smtpUserName, serverIdCriteria2);
						}
						else
						{
							Row r_login=new Row("SMTPAuthLoginInfo");
							r_login.set("SERVERID", serverId);
							r_login.set("LOGINNAME", smtpUserName);
							Row r_passWord= editOutgoingDO.getFirstRow("PasswordInfo");
							r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));
							editOutgoingDO.addRow(r_login);
						}
					}
				}
				else if(outJavaBasicRow==null && outAuthType.equals(MailAuthType.BASIC))
				{
					paramsMap.put("operation", "add");
					logger.log(Level.FINEST,"The outgoingServer details not available in DB. Hence creating a new Row");
					// A missing basic row starts a fresh DataObject holding the new server, its
					// alias and, when authentication is required, login and password rows.
					editOutgoingDO =  ResourcesUtil.getInstance().constructDataObject();
					//Adding Row for Mail Server Address
					Row r_address=new Row("OutgoingMailServer");
					r_address.set("AUTHTYPEID",MailAuthType.basicId());
					r_address.set("HOSTNAME", outgoingHost);
					r_address.set("ALTERNATEHOSTNAME", altOutgoingHost);
					r_address.set("PORTID",outgoingPortID);
					r_address.set("ISENABLED", true);
					if(proxyId != null && outgoingJavaBasicProxyEnabled != null && "on".equals(outgoingJavaBasicProxyEnabled))
					{
						r_address.set("PROXYID",proxyId);
					}
					else
					{
						r_address.set("PROXYID",null);
					}
					editOutgoingDO.addRow(r_address);
					Row r_contact=new Row("OutgoingMailAliases");
					r_contact.set("SERVERID",r_address.get("SERVERID"));
					r_contact.set("FROMEMAILID", fromEmail);
					r_contact.set("SENDERNAME", senderName);
					editOutgoingDO.addRow(r_contact);
					if(requireAuthentication != null){
						String smtpUserName=mailForm.getSmtpUserName();
						String smtpPassword=mailForm.getSmtpPassword().trim();
						// The SMTP password is decrypted only when non-empty; an empty one is
						// stored as it is on this path.
						if(!smtpPassword.equals("")) {
							smtpPassword = SecurityUtil.getInstance().decryptDataWithRSA(smtpPassword);
						}
						Row r_passWord=new Row("PasswordInfo");
						r_passWord.set("DOMAINPASSWORD",smtpPassword);
						Row r_login=new Row("SMTPAuthLoginInfo");
						r_login.set("SERVERID",r_address.get("SERVERID"));
						r_login.set("LOGINNAME",smtpUserName);
						r_login.set("PASSWORDID",r_passWord.get("PASSWORDID"));
						editOutgoingDO.addRow(r_login);
						editOutgoingDO.addRow(r_passWord);
					}
				}
				else
				{
					handleOutJavaOauth(request,editOutgoingDO,paramsMap,form);
				}
				// The SMTP flag is stored from the current checkbox, so an update can turn
				// authentication off.
				mailForm.setSmtpPassword("");
				setSMTPAuthRequired(requireAuthentication != null,form);
				disableExcept(false,"java", outAuthType, editOutgoingDO, mailForm);
				paramsMap.put("new_authentication_required",requireAuthentication != null);
			}
			else if("ews".equals(outgoingMailOption))
			{
				paramsMap.put("module", "outgoing_ewsmail");
				SelectQuery sql= getOutgoingEWSQuery(form);
				editOutgoingDO = DataAccessUtil.getInstance().get(sql);
				oldOutgoingDO = (DataObject)editOutgoingDO.clone();
				Criteria outEwsBasicCriteria=new Criteria(Column.getColumn("OutgoingEWSServer","AUTHTYPEID"),MailAuthType.basicId(),0);
				Row outEwsBasicRow = editOutgoingDO.getRow("OutgoingEWSServer",outEwsBasicCriteria);
				if(outEwsBasicRow!=null && outAuthType.equals(MailAuthType.BASIC))
				{
					outEwsBasicRow.set("AUTHTYPEID",MailAuthType.basicId());
					outEwsBasicRow.set("SERVERURL",outgoingUrl );
					outEwsBasicRow.set("USERNAME",outgoingUserName);
					//If password is not changed, won't do anything, if changed then set to new value
					if("true".equals(smtpPwdChanged)){
						if(outgoingUserPwd == null || "".equals(outgoingUserPwd)){
							MailUtilities.setFailureAlert(request,new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
							logger.log(Level.INFO,"Password is Empty");
							return false;
						}
						outEwsBasicRow.set("USERPWD", outgoingUserPwd);
						paramsMap.put("new_password", "changed");
					}
					outEwsBasicRow.set("ISENABLED", true);
					outEwsBasicRow.set("SENDERNAME", ewsSenderName);
					outEwsBasicRow.set("FROMEMAILID", ewsReplyAddress);
					if(proxyId != null && outgoingEwsBasicProxyEnabled != null && "on".equals(outgoingEwsBasicProxyEnabled))
					{
						outEwsBasicRow.set("PROXYID",proxyId);
					}
					else
					{
						outEwsBasicRow.set("PROXYID",null);
					}
				}
				else if(outEwsBasicRow==null && outAuthType.equals(MailAuthType.BASIC))
				{
					paramsMap.put("operation", "add");
					editOutgoingDO =  ResourcesUtil.getInstance().constructDataObject();
					Row  r_org=new Row("OutgoingEWSServer");
					r_org.set("AUTHTYPEID",MailAuthType.basicId());
					r_org.set("SERVERURL", outgoingUrl);
					r_org.set("USERNAME", outgoingUserName);
					r_org.set("USERPWD", outgoingUserPwd);
					r_org.set("ISENABLED", true);
					r_org.set("SENDERNAME", ewsSenderName);
					r_org.set("FROMEMAILID", ewsReplyAddress);
					if(proxyId != null && outgoingEwsBasicProxyEnabled != null && "on".equals(outgoingEwsBasicProxyEnabled))
					{
						r_org.set("PROXYID",proxyId);
					}
					else
					{
						r_org.set("PROXYID",null);
					}
					editOutgoingDO.addRow(r_org);
				}
				else
				{
					handleOutEwsOauth(request,editOutgoingDO,paramsMap);
				}
				disableExcept(false, "ews", outAuthType, editOutgoingDO, mailForm);
			}
			else if("graph".equals(outgoingMailOption)) {
				paramsMap.put("module", "outgoing_graphmail");

				// Outgoing Graph rows are read through the overridable hook, so a subclass can
				// choose which configuration is edited.
				editOutgoingDO = getOutgoingGraphMailServer(true, mailForm);
				oldOutgoingDO = (DataObject) editOutgoingDO.clone();
				boolean newUpdate = false;
				Row graphRow;
				if(editOutgoingDO.isEmpty()) {
					paramsMap.put("operation", "add");
					graphRow = new Row("GraphMailServer");
					newUpdate = true;
				}
				else {
					graphRow = editOutgoingDO.getRow("GraphMailServer");
				}
				graphRow.set("GRAPHENDPOINT",outGraphEndpoint);
				graphRow.set("EMAILID", outGraphEmail);
				graphRow.set("ISINCOMING", false);
				graphRow.set("ISENABLED", true);

				if(proxyId != null && "on".equals(mailForm.getOutGraphOauthProxyEnabled())) {
					graphRow.set("PROXYID",proxyId);
				}
				else {
					graphRow.set("PROXYID",null);
				}

				String prefix = "outGraphOauth";
				Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request,prefix);
				checkClientSecret(prefix,oauthDetails);

				Row oauthRow = addOrUpdateOauthCred(editOutgoingDO,oauthDetails,prefix,graphRow.getLong("OAUTHCREDENTIALID"),paramsMap);
				graphRow.set("OAUTHCREDENTIALID",oauthRow.getLong("CREDENTIALID"));
				if(newUpdate) {
					editOutgoingDO.addRow(graphRow);
				}
				else {
					editOutgoingDO.updateRow(graphRow);
				}
				disableExcept(false,"graph",null,editOutgoingDO,mailForm);
				resetGraphClient = true;
				request.setAttribute(prefix+"ClientSecret","true"); //No I18N
			}
			// One update writes the edited outgoing rows, followed by the history entry and, for
			// Graph, a rebuild of the outgoing Graph client.
			DataObject updatedDO2 =ResourcesUtil.getInstance().update(editOutgoingDO);
			MailUtilities.getInstance().populateMailConfigHistory(oldOutgoingDO,editOutgoingDO,paramsMap);
			if(resetGraphClient)
				reinitializeGraphClient(false,mailForm);
			logger.log(Level.FINEST,"The outgoingServer details after updation is {0}",updatedDO2);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 2); //No I18N
			if(updatedDO2 != null)
			{
				// After a JavaMail save the cached OutgoingMailServer data is dropped so later
				// reads see the new values.
				if("javamail".equals(outgoingMailOption))
				{
					ArrayList arrayList = new ArrayList();
			        arrayList.add("OutgoingMailServer");
			        CacheManager.getCacheRepository().removeCachedData(arrayList);
				}
				isUpdated = true;
			}
			else
			{
				isUpdated = false;
			}
		}
		else if(mailConfig!=null&&mailConfig.equalsIgnoreCase("mailparser"))
		{
			paramsMap.put("module", "email_parser");
			logger.log(Level.INFO,"Going to save mail parser settings");
			String parseEnabled = mailForm.getParseEnabled();
			
			// The parser flag is normalised: null or empty gives "false", "on" in any case gives
			// "true", and other values such as "false" are kept as they are.
			if(parseEnabled==null||parseEnabled.equals(""))
			{  
				parseEnabled = "false";
			}
			else
			{       
				if(parseEnabled!=null&&"on".equalsIgnoreCase(parseEnabled))
					parseEnabled = "true";
			}            
			String titleString = mailForm.getTitleString();
			// Subject and delimiter are trimmed before saving.
			titleString = titleString.trim();
			String parseDelimiter = mailForm.getParseDelimiter();
			parseDelimiter = parseDelimiter.trim();
			logger.log(Level.INFO,"Parse enabled : {0}, Title String : {1}, Parse Delimiter : {2}", new Object[]{parseEnabled,titleString,parseDelimiter});
			paramsMap.put("email_parser_enabled", parseEnabled);
			paramsMap.put("parser_subject", titleString);
			paramsMap.put("parser_delimiter", parseDelimiter);
			String category = "EMAIL_PARSER";
			// Loads the three EMAIL_PARSER parameters from GlobalConfig; each is updated in place
			// with its old value recorded for history, or added as a new row when missing.
			Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),category,2,false);
			String[] values = new String[]{"IS_ENABLED","EMAIL_PARSER_SUBJECT_ID","EMAIL_PARSER_DELIMITER"};
			Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),values,8,false);
			crit1 = crit1.and(crit2);
			logger.log(Level.FINE,"Criteria formed : {0}",crit1);
			DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
			logger.log(Level.FINE,"DataObject fetched : {0}",dobj);
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),values[0],2,false);
			Row row = dobj.getRow("GlobalConfig", crit);
			if(row == null)
			{
				row = new Row("GlobalConfig");
				row.set("CATEGORY", category);
				row.set("PARAMETER", values[0]);
				row.set("PARAMVALUE", parseEnabled);
				dobj.addRow(row);
			}
			else
			{
				paramsMap.put("old_email_parser_enabled", row.getString("PARAMVALUE"));
				row.set("PARAMVALUE", parseEnabled);
				dobj.updateRow(row);
			}
			
			crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),values[1],2,false);
			row = dobj.getRow("GlobalConfig", crit);
			if(row == null)
			{
				row = new Row("GlobalConfig");
				row.set("CATEGORY", category);
				row.set("PARAMETER", values[1]);
				row.set("PARAMVALUE", titleString);
				dobj.addRow(row);
			}
			else
			{
				paramsMap.put("old_parser_subject", row.getString("PARAMVALUE"));
				row.set("PARAMVALUE", titleString);
				dobj.updateRow(row);
			}
			
			crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),values[2],2,false);
			row = dobj.getRow("GlobalConfig", crit);
			if(row == null)
			{
				row = new Row("GlobalConfig");
				row.set("CATEGORY", category);
				row.set("PARAMETER", values[2]);
				row.set("PARAMVALUE", parseDelimiter);
				dobj.addRow(row);
			}
			else
			{
				paramsMap.put("old_parser_delimiter", row.getString("PARAMVALUE"));
				row.set("PARAMVALUE", parseDelimiter);
				dobj.updateRow(row);
			}
			// All three parameters are saved in one update, and the history call passes no
			// DataObjects because the change is described entirely in paramsMap.
			dobj = ResourcesUtil.getInstance().update(dobj);
			isUpdated = true;
			MailUtilities.getInstance().populateMailConfigHistory(null,null,paramsMap);
		}
		logger.exiting("ConfigureIncomingEmailAction","updateMailDetails",new Boolean(isUpdated));
		// After an incoming save, a bridge loaded by class name clears the out-of-quota flag.
		if("incoming".equals(mailConfig)){
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.clearOutOfQuotaFlag();
		}
		return isUpdated;
		
	}

	/**
	 * This method is to get the email parser details such as
	 * isEnabled, Mail Title and Delimiter from GlobalConfig table.
	 * Also generates a sample mail content with the configured delimiter.
	 * 
	 * @param form
	 * @throws Exception
	 */
	private void populateMailConfigValues(EMailDefForm form) throws Exception {
		// The parser values are looked up case-insensitively by parameter name in the same way the
		// update path writes them.
		String category = "EMAIL_PARSER";
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 2,
				false);

		String[] values = { "IS_ENABLED", "EMAIL_PARSER_SUBJECT_ID", "EMAIL_PARSER_DELIMITER" };
		Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values, 8, false);

		crit1 = crit1.and(crit2);
		logger.log(Level.FINE, "Criteria formed : {0}", crit1);

		DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
		logger.log(Level.FINE, "DataObject fetched : {0}", dobj);

		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[0], 2,
				false);
		Row row = dobj.getRow("GlobalConfig", crit);
		if (row != null) {
			form.setParseEnabled((String) row.get("PARAMVALUE"));
		}

		crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[1], 2, false);
		row = dobj.getRow("GlobalConfig", crit);
		if (row != null) {
			form.setTitleString((String) row.get("PARAMVALUE"));
		}

		crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[2], 2, false);
		row = dobj.getRow("GlobalConfig", crit);

		String delimiter = null;
		if (row != null) {
			delimiter = (String) row.get("PARAMVALUE");
			form.setParseDelimiter(delimiter);

			String sampleContent = "";
			// Sample content depends on the portal short name: "facility" and "hr" get fixed
			// texts, any other portal keeps the form's current sample, and the delimiter is then
			// swapped into the chosen text.
			String portalShortname = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
			if ("facility".equalsIgnoreCase(portalShortname)) {
				sampleContent = "##OPERATION=AddRequest##\n##CATEGORY=Electrical##\n##SUBCATEGORY=Damage or Remove##\n##ITEM=Faulty air conditioner##\n##LEVEL=Tier 1##\n##MODE=Web Form##\n##PRIORITY=High##\n##URGENCY=High##\n##IMPACT=High##\n##GROUP=Building Maintenance##\n##REQUESTER=Guest##\n##REQUESTTYPE=Incident##\n##ASSET=Samsung AC##\n##TECHNICIAN=administrator##\n##REQUESTTEMPLATE=Default Request##";
			} else if ("hr".equalsIgnoreCase(portalShortname)) {
				sampleContent = "##OPERATION=AddRequest##\n##CATEGORY=Forms and Policies##\n##SUBCATEGORY=Healthcare Policy##\n##ITEM=Renew##\n##LEVEL=Tier 1##\n##MODE=Web Form##\n##PRIORITY=High##\n##URGENCY=High##\n##IMPACT=High##\n##GROUP=Insurance Team##\n##REQUESTER=Guest##\n##REQUESTTYPE=Incident##\n##ASSET=Healthcare policy document##\n##TECHNICIAN=administrator##\n##REQUESTTEMPLATE=Default Request##";
			} else {
				sampleContent = form.getSampleContent();
			}
			sampleContent = replaceSampleContent(sampleContent, delimiter);

			form.setSampleContent(sampleContent);
		}
	}

	/**
	 * This method is to replace the default delimiter with the configured delimiter
	 * 
	 * @param sampleContent input sample content with default delimiter
	 * @param delimiter new delimiter (may be one or more character)
	 * @return sampleContent new content with configured delimiter
	 */
	private String replaceSampleContent(String sampleContent, String delimiter) {
		// Replacement happens only when both the content and the delimiter are non-empty.
		// String.replace is literal, not a regular expression, so "##MODE=Web Form##" with "$$"
		// becomes "$$MODE=Web Form$$".
		if ((sampleContent != null && !sampleContent.equals("")) && (delimiter != null && !delimiter.equals(""))) {
			try {
				sampleContent = sampleContent.replace("##", delimiter);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in replacing the sample content : {0}, with the delimiter {1}",
						new Object[] { sampleContent, delimiter });
			}
		}
		return sampleContent;
	}

  public SelectQuery getOutgoingQuery() throws Exception {
    // Same query built without a form; the form argument is not read.
    return getOutgoingQuery(null);
  }

  /**
   * Selects all columns of four tables: each OutgoingMailServer row joins its OutgoingMailAliases
   * and SMTPAuthLoginInfo rows by SERVERID, and each login row joins PasswordInfo by PASSWORDID,
   * so a server without a login row still appears.
   */
  public SelectQuery getOutgoingQuery(ActionForm mailForm) throws Exception {
    String tableName = "OutgoingMailServer";
    String tableName1 = "OutgoingMailAliases";
    String tableName2 = "SMTPAuthLoginInfo";
    String tableName3 = "PasswordInfo";

    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
    sq.addSelectColumn(Column.getColumn(tableName, "*"));
    sq.addSelectColumn(Column.getColumn(tableName1, "*"));
    sq.addSelectColumn(Column.getColumn(tableName2, "*"));
    sq.addSelectColumn(Column.getColumn(tableName3, "*"));

    String[] baseColumns = {"SERVERID"};
    Join j1 = new Join(tableName, tableName1, baseColumns, baseColumns, 1);
    sq.addJoin(j1);
    Join j2 = new Join(tableName, tableName2, baseColumns, baseColumns, 1);
    sq.addJoin(j2);

    baseColumns = new String[] {"PASSWORDID"};
    Join j3 = new Join(tableName2, tableName3, baseColumns, baseColumns, 1);
    sq.addJoin(j3);

    return sq;
  }

  /**
   * Selects every OutgoingEWSServer row, which holds sender name and reply address itself, so no
   * joins are needed.
   */
  protected SelectQuery getOutgoingEWSQuery(ActionForm mailForm) throws Exception {
    String tableName = "OutgoingEWSServer";
    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
    sq.addSelectColumn(Column.getColumn(tableName, "*"));
    return sq;
  }

	/**
	 * Filters the already loaded incoming data by SERVERID in memory and collects each alias row's
	 * EMAILID; no matching rows gives an empty list.
	 */
	private ArrayList<String> getIncomingMailAliases(DataObject incoming,Object serverId) throws DataAccessException {
		Criteria serverIdCriteria=new Criteria(Column.getColumn("IncomingMailAliases", "SERVERID"), serverId, 0);
		DataObject aliasDo=incoming.getDataObject("IncomingMailAliases", serverIdCriteria);
		Iterator rowItr=aliasDo.getRows("IncomingMailAliases");
		
		ArrayList <String>emails=new ArrayList<String>();
		
		while(rowItr.hasNext()){
			Row tmpRow = (Row) rowItr.next();
			String id=(String) tmpRow.get("EMAILID");
			emails.add(id);
		}
		return emails;
	}
	
	/**
	 * Replaces a server's aliases. When the id is a Long or a String, existing aliases are deleted
	 * from the database at once; the list is then split on commas, spaces and newlines, tokens
	 * "null" and empty are skipped, and the rest are lowercased. For example "ALPHA, beta\nnull"
	 * adds rows "alpha" and "beta".
	 */
	private void setAliasesMail(String emailList,Object serverId,DataObject dataObject) throws Exception{
		if(serverId instanceof Long || serverId instanceof String){
	          Criteria criteria=new Criteria(Column.getColumn("IncomingMailAliases", "SERVERID"), serverId, 0);
	          ResourcesUtil.getInstance().delete(criteria);
		}else{
			logger.log(Level.INFO, "Configuring Incoming mail server setting for the first time");
		}
		
      if(emailList != null)
      {
			StringTokenizer emails=new StringTokenizer(emailList,", \n");
        Row r_org_address = null;
			while(emails.hasMoreTokens()){
				String listMailId=emails.nextToken().trim();
            if (!"null".equals(listMailId) && listMailId != null && !listMailId.isEmpty()) {
                r_org_address = new Row("IncomingMailAliases");
                r_org_address.set("SERVERID", serverId);
                r_org_address.set("EMAILID", listMailId.trim().toLowerCase());
                dataObject.addRow(r_org_address);
			}
		}
      }
		
	}

	/**
	 * Maps between checkbox and boolean spellings: null gives "false", "true" gives "on", "on"
	 * gives "true", "false" stays "false", and any other value gives null.
	 */
	private String convertDebugStatus(String enableStatus) {
		String convertedDebugStatus = null;
		if (enableStatus == null) {
			convertedDebugStatus = "false";
		} else if ("true".equals(enableStatus)) {
			convertedDebugStatus = "on";
		} else if ("on".equals(enableStatus)) {
			convertedDebugStatus = "true";
		} else if ("false".equals(enableStatus)) {
			convertedDebugStatus = enableStatus;
		}

		return convertedDebugStatus;
	}

	/**
	 * @param dataObject Dataobject containing the OAuth details
	 * @param oauthProps OAuth form details
	 * @param prefix unique identifier
	 * @param oauthServerId oauth credential id
	 * @param paramsMap Updated data map for the audit message
	 * @return the added or updated OauthCredential row
	 * @throws Exception
	 */
	private Row addOrUpdateOauthCred(DataObject dataObject, Properties oauthProps, String prefix, Object oauthServerId, HashMap<String, Object> paramsMap) throws Exception {
		DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
		boolean exists = false;
		Row oauthRow = null;
		if (oauthServerId instanceof Long || oauthServerId instanceof String) {
			Criteria pkCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), oauthServerId, 0);
			dataObject.merge(ResourcesUtil.getInstance().get("OauthCredential", pkCriteria));
			oauthRow = dataObject.getRow("OauthCredential", pkCriteria);
			exists = (oauthRow != null);
		}
		if (!exists) {
			oauthRow = new Row("OauthCredential");
		} else {
			paramsMap.put("old_client_id", oauthRow.getString("CLIENTID"));
			paramsMap.put("old_client_secret", oauthRow.getString("CLIENTSECRET"));
			paramsMap.put("old_auth_url", oauthRow.getString("AUTHURL"));
			paramsMap.put("old_token_url", oauthRow.getString("TOKENURL"));
			paramsMap.put("old_scope", oauthRow.getString("SCOPE"));
		}
		String clientId = oauthProps.getProperty(prefix + "ClientId");
		String clientSecret = oauthProps.getProperty(prefix + "ClientSecret");
		String authUrl = oauthProps.getProperty(prefix + "AuthUrl");
		String tokenUrl = oauthProps.getProperty(prefix + "TokenUrl");
		String scope = oauthProps.getProperty(prefix + "Scope");

		paramsMap.put("new_client_id", clientId);
		paramsMap.put("new_auth_url", authUrl);
		paramsMap.put("new_token_url", tokenUrl);
		paramsMap.put("new_scope", scope);

		oauthRow.set("CLIENTID", clientId);

		// The secret changes only when "changeClientSecret" is "true"; the history gets the
		// submitted value before RSA decryption, and only the decrypted value is stored.
		if ("true".equalsIgnoreCase(oauthProps.getProperty("changeClientSecret"))) {
			paramsMap.put("new_client_secret", clientSecret);
			clientSecret = SecurityUtil.getInstance().decryptDataWithRSA(clientSecret);
			oauthRow.set("CLIENTSECRET", clientSecret);
		}
		oauthRow.set("AUTHURL", authUrl);
		oauthRow.set("TOKENURL", tokenUrl);
		oauthRow.set("SCOPE", scope);

		if (exists) {
			dataObject.updateRow(oauthRow);
		} else {
			tempDO.addRow(oauthRow);
			ResourcesUtil.getInstance().add(tempDO);
		}
		return oauthRow;
	}

	/**
	 * Used to add or update the incoming mail server details with OAuth integrated
	 *
	 * @param request
	 * @param dataObject
	 * @param paramsMap
	 * @param form
	 * @throws Exception
	 */
	private void handleIncJavaOauth(HttpServletRequest request, DataObject dataObject, HashMap<String, Object> paramsMap, ActionForm form) throws Exception {

		String prefix = "incJavaOauth";
		Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
		checkClientSecret(prefix, oauthDetails);

		Row incJavaOauthRow = MailUtilities.getRowByAuthType(dataObject, "IncomingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);
		boolean rowExists = incJavaOauthRow != null;
		if (!rowExists) {
			paramsMap.put("operation", "add");
			incJavaOauthRow = new Row("IncomingMailServer");
		}
      // The credential is written before the server fields are set so its CREDENTIALID can be
      // linked; for a new row the id passed in is whatever the new row returns.
      Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, incJavaOauthRow.get("OAUTHCREDENTIALID"), paramsMap);

      incJavaOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
      incJavaOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
		incJavaOauthRow.set("HOSTNAME", oauthDetails.getProperty(prefix + "Host"));
		incJavaOauthRow.set("USERNAME", oauthDetails.getProperty(prefix + "Username"));
		// OAuth rows store an empty password and never retain mail on the server.
		incJavaOauthRow.set("USERPWD", "");
      // The OAuth port row is updated from the submitted protocol, port and TLS; a missing or
      // non-numeric port makes Long.valueOf throw, which aborts the save.
      Long portId = applyPortDetails(oauthDetails.getProperty(prefix + "Proto"), Long.valueOf(oauthDetails.getProperty(prefix + "Port")),
                                     oauthDetails.getProperty(prefix + "Tls"), MailAuthType.OAUTH, form);
		incJavaOauthRow.set("PORTID", portId);
      incJavaOauthRow.set("RETAINMAIL", false);
      incJavaOauthRow.set("ISENABLED", true);

		Long proxyId = getProxyId();
		if (proxyId != null && oauthDetails.getProperty(prefix + "ProxyEnabled") != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
			incJavaOauthRow.set("PROXYID", proxyId);
		} else {
			incJavaOauthRow.set("PROXYID", null);
		}

		String emails = oauthDetails.getProperty(prefix + "Email");
		Object serverId = incJavaOauthRow.get("SERVERID");
		// Aliases are replaced before the server row is added or updated, keyed by the row's
		// SERVERID.
		setAliasesMail(emails, serverId, dataObject);
		if (!rowExists) {
			dataObject.addRow(incJavaOauthRow);
		} else {
			dataObject.updateRow(incJavaOauthRow);
		}

		request.setAttribute(prefix + "ClientSecret", "true");
	}

	
	/**
	 * Incoming EWS counterpart with the "incEwsOauth" fields: URL, user name and addresses sit on
	 * the server row itself, with no port or alias rows.
	 */
	private void handleIncEwsOauth(HttpServletRequest request, DataObject dataObject, HashMap<String, Object> paramsMap) throws Exception {
		String prefix = "incEwsOauth";
		Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
		checkClientSecret(prefix, oauthDetails);
		
		Row incEwsOauthRow = MailUtilities.getRowByAuthType(dataObject, "IncomingEWSServer", "AUTHTYPEID", MailAuthType.OAUTH);
		final boolean rowExists = (incEwsOauthRow != null);
		if (!rowExists) {
			paramsMap.put("operation", "add");
			incEwsOauthRow = new Row("IncomingEWSServer");
		}
		
		final Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, incEwsOauthRow.get("OAUTHCREDENTIALID"), paramsMap);

		incEwsOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
		incEwsOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
		incEwsOauthRow.set("SERVERURL", oauthDetails.getProperty(prefix + "ConnectUrl"));
		incEwsOauthRow.set("USERNAME", oauthDetails.getProperty(prefix + "Username"));
		incEwsOauthRow.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(oauthDetails.getProperty(prefix + "Email")));
		incEwsOauthRow.set("USERPWD", "");
		incEwsOauthRow.set("ISENABLED", true);		
		Long proxyId = getProxyId();
		if(proxyId != null && oauthDetails.getProperty(prefix + "ProxyEnabled") != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
			incEwsOauthRow.set("PROXYID", proxyId);
		} else {
			incEwsOauthRow.set("PROXYID", null);
		}
		
		if (!rowExists) {
			dataObject.addRow(incEwsOauthRow);
		} else {
			dataObject.updateRow(incEwsOauthRow);
		}
		request.setAttribute(prefix + "ClientSecret", "true");
	}


	/**
	 * Outgoing JavaMail OAuth setup with the "outJavaOauth" fields: besides the server row, the
	 * alias row holding reply address and sender name and the login row holding the user name are
	 * each looked up by SERVERID and added or updated.
	 */
	private void handleOutJavaOauth(HttpServletRequest request, DataObject dataObject, HashMap<String, Object> paramsMap, ActionForm form) throws Exception {
		String prefix = "outJavaOauth";
		Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
		checkClientSecret(prefix, oauthDetails);
		
		Row outJavaOauthRow = MailUtilities.getRowByAuthType(dataObject, "OutgoingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);
		final boolean mailRowExists = (outJavaOauthRow != null);
		if (!mailRowExists) {
			paramsMap.put("operation", "add");
			outJavaOauthRow = new Row("OutgoingMailServer");
		}
		
		final Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, outJavaOauthRow.get("OAUTHCREDENTIALID"), paramsMap);
		
		outJavaOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
		outJavaOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
		outJavaOauthRow.set("HOSTNAME", oauthDetails.getProperty(prefix + "Host"));
		outJavaOauthRow.set("ALTERNATEHOSTNAME", oauthDetails.getProperty(prefix + "AltHost"));
		
		final Long portId = applyPortDetails(oauthDetails.getProperty(prefix + "Proto"), Long.valueOf(oauthDetails.getProperty(prefix + "Port")), oauthDetails.getProperty(prefix + "Tls"), MailAuthType.OAUTH, form);	// NO I18N
		outJavaOauthRow.set("PORTID", portId);
		
		outJavaOauthRow.set("ISENABLED", true);
		Long proxyId = getProxyId();
		if(proxyId != null && oauthDetails.getProperty(prefix + "ProxyEnabled") != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
			outJavaOauthRow.set("PROXYID", proxyId);
		} else {
			outJavaOauthRow.set("PROXYID", null);
		}
		

		Object serverId = outJavaOauthRow.get("SERVERID");
		Criteria serverIdAliasCriteria = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, 0);
		Row outJavaOauthAliasRow = dataObject.getRow("OutgoingMailAliases", serverIdAliasCriteria);
		final boolean aliasRowExists = (outJavaOauthAliasRow != null);
		if (!aliasRowExists) {
			outJavaOauthAliasRow = new Row("OutgoingMailAliases");
		}
		outJavaOauthAliasRow.set("SERVERID", serverId);
		outJavaOauthAliasRow.set("FROMEMAILID", oauthDetails.getProperty(prefix + "Email"));
		outJavaOauthAliasRow.set("SENDERNAME", oauthDetails.getProperty(prefix + "SenderName"));
		
		Criteria serverIdSmtpCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, 0);
		Row outJavaOauthSmtpRow = dataObject.getRow("SMTPAuthLoginInfo", serverIdSmtpCriteria);
		final boolean smtpRowExists = (outJavaOauthSmtpRow != null);
		if (!smtpRowExists) {
			outJavaOauthSmtpRow = new Row("SMTPAuthLoginInfo");
		}
		outJavaOauthSmtpRow.set("SERVERID", serverId);
		outJavaOauthSmtpRow.set("LOGINNAME", oauthDetails.getProperty(prefix + "Username"));
		
		// All three rows are attached only after every field is set, each added when new or
		// updated when found.
		if (!mailRowExists) {
			dataObject.addRow(outJavaOauthRow);
		} else {
			dataObject.updateRow(outJavaOauthRow);
		}
		if (!aliasRowExists) {
			dataObject.addRow(outJavaOauthAliasRow);
		} else {
			dataObject.updateRow(outJavaOauthAliasRow);
		}
		if (!smtpRowExists) {
			dataObject.addRow(outJavaOauthSmtpRow);
		} else {
			dataObject.updateRow(outJavaOauthSmtpRow);
		}
		request.setAttribute(prefix + "ClientSecret", "true");
	}

	/**
	 * Outgoing EWS counterpart with the "outEwsOauth" fields: sender name and reply address are
	 * stored on the server row itself.
	 */
	private void handleOutEwsOauth(HttpServletRequest request, DataObject dataObject, HashMap<String, Object> paramsMap) throws Exception {
		String prefix = "outEwsOauth";
		Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
		checkClientSecret(prefix, oauthDetails);
		
		Row outEwsOauthRow = MailUtilities.getRowByAuthType(dataObject, "OutgoingEWSServer", "AUTHTYPEID", MailAuthType.OAUTH);
		final boolean rowExists = (outEwsOauthRow != null);
		if (!rowExists) {
			paramsMap.put("operation", "add");
			outEwsOauthRow = new Row("OutgoingEWSServer");
		}

		final Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, outEwsOauthRow.get("OAUTHCREDENTIALID"), paramsMap);

		outEwsOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
		outEwsOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
		outEwsOauthRow.set("SERVERURL", oauthDetails.getProperty(prefix + "ConnectUrl"));
		outEwsOauthRow.set("USERNAME", oauthDetails.getProperty(prefix + "Username"));
		outEwsOauthRow.set("SENDERNAME", oauthDetails.getProperty(prefix + "SenderName"));
		outEwsOauthRow.set("FROMEMAILID", oauthDetails.getProperty(prefix + "Email"));
		outEwsOauthRow.set("USERPWD", "");
		outEwsOauthRow.set("ISENABLED", true);
		Long proxyId = getProxyId();
		if(proxyId != null && oauthDetails.getProperty(prefix + "ProxyEnabled") != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
			outEwsOauthRow.set("PROXYID", proxyId);
		} else {
			outEwsOauthRow.set("PROXYID", null);
		}

		if (!rowExists) {
			dataObject.addRow(outEwsOauthRow);
		} else {
			dataObject.updateRow(outEwsOauthRow);
		}
		request.setAttribute(prefix + "ClientSecret", "true");
	}

	/**
	 * Reads fresh copies of every server row for the direction, sets ISENABLED false on JavaMail
	 * and EWS, and also on Graph unless Graph was chosen, then sets it true on the stored row of
	 * the chosen kind and auth type. Rows added by the caller are not in these copies and keep
	 * their own ISENABLED value.
	 */
	protected void disableExcept(boolean isIncoming, String mailType, MailAuthType authType, DataObject dob, ActionForm form) throws Exception {

		if (isIncoming) {
			final DataObject javaDO = DataAccessUtil.getInstance().get("IncomingMailServer", (Criteria) null);
			javaDO.set("IncomingMailServer", "ISENABLED", false);

			final DataObject ewsDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
			ewsDO.set("IncomingEWSServer", "ISENABLED", false);

			if (!"graph".equals(mailType)) {
				final DataObject graphDO = MailUtilities.getIncomingGraphMailServer(true);
				graphDO.set("GraphMailServer", "ISENABLED", false);
				ResourcesUtil.getInstance().update(graphDO);
			}

			// For "graph" neither JavaMail nor EWS is re-enabled, so only the Graph row keeps its
			// enabled state.
			if ("java".equals(mailType)) {
				final Criteria criteria = new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), MailAuthType.getId(authType), 0);
				Row row = javaDO.getRow("IncomingMailServer", criteria);
				if (row != null) {
					row.set("ISENABLED", true);
					javaDO.updateRow(row);
				}
			} else if ("ews".equals(mailType)) {
				final Criteria criteria = new Criteria(Column.getColumn("IncomingEWSServer", "AUTHTYPEID"), MailAuthType.getId(authType), 0);
				Row row = ewsDO.getRow("IncomingEWSServer", criteria);
				if (row != null) {
					row.set("ISENABLED", true);
					ewsDO.updateRow(row);
				}
			}
			ResourcesUtil.getInstance().update(javaDO);
			ResourcesUtil.getInstance().update(ewsDO);
		} else {
			// The outgoing side loads its rows through the same queries as the display code, so a
			// subclass overriding those queries changes which rows are switched off.
			final SelectQuery sql = getOutgoingQuery(form);
			final DataObject javaDO = DataAccessUtil.getInstance().get(sql);
			javaDO.set("OutgoingMailServer", "ISENABLED", false);

			final SelectQuery ewsSql = getOutgoingEWSQuery(form);
			final DataObject ewsDO = DataAccessUtil.getInstance().get(ewsSql);
			ewsDO.set("OutgoingEWSServer", "ISENABLED", false);

			if (!"graph".equals(mailType)) {
				final DataObject graphDO = getOutgoingGraphMailServer(true, form);
				graphDO.set("GraphMailServer", "ISENABLED", false);
				ResourcesUtil.getInstance().update(graphDO);
			}

			if ("java".equals(mailType)) {
				final Criteria criteria = new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"), MailAuthType.getId(authType), 0);
				Row row = javaDO.getRow("OutgoingMailServer", criteria);
				if (row != null) {
					row.set("ISENABLED", true);
					javaDO.updateRow(row);
				}
			} else if ("ews".equals(mailType)) {
				final Criteria criteria = new Criteria(Column.getColumn("OutgoingEWSServer", "AUTHTYPEID"), MailAuthType.getId(authType), 0);
				Row row = ewsDO.getRow("OutgoingEWSServer", criteria);
				if (row != null) {
					row.set("ISENABLED", true);
					ewsDO.updateRow(row);
				}
			}
			ResourcesUtil.getInstance().update(javaDO);
			ResourcesUtil.getInstance().update(ewsDO);
		}
	}
	
	/***********************************************************************************************
	 * EMailDefAction - Protected and Private methods *
	 ***********************************************************************************************/
	
	protected void setAccountForOutgoingConfig(DataObject outgoing, ActionForm mailForm) throws Exception {
		// No-op by default.
	}

	/**
	 * Hook returning port details for every protocol as JSON; the base version passes a null
	 * account.
	 */
	protected JSONObject getMailPortDetails(ActionForm form) throws Exception {
		return MailUtilities.getInstance().getMailPortDetailsJson(null);
	}

	/**
	 * Stores whether SMTP authentication is required, for the default configuration selected by
	 * the null argument.
	 */
	protected void setSMTPAuthRequired(boolean isRequired, ActionForm form) throws Exception {
		MailUtilities.getInstance().setSMTPAuthentication(isRequired, null);
	}

	/**
	 * Reads the SMTP authentication flag for the default configuration selected by the null
	 * argument.
	 */
	protected boolean isSMTPAuthRequired(ActionForm form) throws Exception {
		return MailUtilities.getInstance().isSMTPAuthRequired(null);
	}
	
	/**
	 * Rebuilds the Graph client for one direction with a null account.
	 */
	protected void reinitializeGraphClient(boolean isIncoming, ActionForm form) throws Exception {
		GraphUtil.getInstance().reinitializeGraphClient(isIncoming, null);
	}
	
	/**
	 * Loads the outgoing Graph server with a null account; the clone flag is passed through
	 * unchanged.
	 */
	protected DataObject getOutgoingGraphMailServer(boolean clone, ActionForm form) throws Exception {
		return MailUtilities.getOutgoingGraphMailServer(clone, null);
	}

	/**
	 * Returns the configured proxy id, or null when the email proxy feature is off, no proxy
	 * details exist, or reading them throws; callers store null to clear a row's proxy.
	 */
	private Long getProxyId() {
		if (!FeatureConfigurator.IS_EMAIL_PROXY_OPTION_ENABLED) {
			return null;
		}
		try {
			ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
			if (proxyForm == null || proxyForm.getProxyId() == null) {
				return null;
			}
			return proxyForm.getProxyId();
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while getting Proxy Details");
			e.printStackTrace();
			return null;
		}
	}
}
