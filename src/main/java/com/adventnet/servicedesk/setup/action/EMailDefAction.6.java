package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

/**
 * Struts action that saves mail server settings. Each OAuth handler writes one server row linked
 * to an OAuth credential row, and disableExcept leaves at most one enabled server per direction.
 */
public class EMailDefAction extends Action {

	private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());
	
	/**
	 * Saves incoming EWS OAuth settings into the IncomingEWSServer row whose auth type is OAuth,
	 * creating that row if there is none.
	 */
	private void handleIncEwsOauth(HttpServletRequest request, DataObject dataObject, HashMap<String, Object> paramsMap) throws Exception {
		String prefix = "incEwsOauth";
		Properties oauthDetails = MailUtilities.extractOauthPropsFromRequest(request, prefix);
		checkClientSecret(prefix, oauthDetails);
		
		Row incEwsOauthRow = MailUtilities.getRowByAuthType(dataObject, "IncomingEWSServer", "AUTHTYPEID", MailAuthType.OAUTH);
		final boolean rowExists = (incEwsOauthRow != null);
		// A missing row turns this save into an add, so the "operation" entry in paramsMap records
		// that.
		if (!rowExists) {
			paramsMap.put("operation", "add");
			incEwsOauthRow = new Row("IncomingEWSServer");
		}
		
		// The credential is saved first because the server row stores its CREDENTIALID. For a new
		// row the existing id passed in is null.
		final Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, incEwsOauthRow.get("OAUTHCREDENTIALID"), paramsMap);

		incEwsOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
		incEwsOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
		incEwsOauthRow.set("SERVERURL", oauthDetails.getProperty(prefix + "ConnectUrl"));
		incEwsOauthRow.set("USERNAME", oauthDetails.getProperty(prefix + "Username"));
		incEwsOauthRow.set("EMAILID", MailUtilities.getInstance().getAliasesAsString(oauthDetails.getProperty(prefix + "Email")));
		// OAuth does not use a password, so any stored one is blanked.
		incEwsOauthRow.set("USERPWD", "");
		incEwsOauthRow.set("ISENABLED", true);		
		Long proxyId = getProxyId();
		// The proxy is linked only when a proxy id exists and the form sent "on". Otherwise
		// PROXYID is cleared, so unticking the option removes an earlier link.
		if(proxyId != null && oauthDetails.getProperty(prefix + "ProxyEnabled") != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
			incEwsOauthRow.set("PROXYID", proxyId);
		} else {
			incEwsOauthRow.set("PROXYID", null);
		}
		
		// Must follow the same rowExists test as above, because adding an existing row or updating
		// a new one would mismatch the DataObject state.
		if (!rowExists) {
			dataObject.addRow(incEwsOauthRow);
		} else {
			dataObject.updateRow(incEwsOauthRow);
		}
		// Set after the rows are written. It flags to the response that a client secret is stored,
		// and never holds the secret itself.
		request.setAttribute(prefix + "ClientSecret", "true");
	}


	/**
	 * Saves outgoing SMTP OAuth settings: the server row, its sender alias row and its SMTP login
	 * row, all keyed by the same SERVERID.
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
		
		// Long.valueOf throws NumberFormatException when the port is absent or not numeric, which
		// aborts the save before any row is added.
		final Long portId = applyPortDetails(oauthDetails.getProperty(prefix + "Proto"), Long.valueOf(oauthDetails.getProperty(prefix + "Port")), oauthDetails.getProperty(prefix + "Tls"), MailAuthType.OAUTH, form);	// NO I18N
		outJavaOauthRow.set("PORTID", portId);
		
		outJavaOauthRow.set("ISENABLED", true);
		Long proxyId = getProxyId();
		if(proxyId != null && oauthDetails.getProperty(prefix + "ProxyEnabled") != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
			outJavaOauthRow.set("PROXYID", proxyId);
		} else {
			outJavaOauthRow.set("PROXYID", null);
		}
		

		// This SERVERID both finds the existing alias and login rows and links new ones to this
		// server.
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
		
		// The server row goes in before the alias and login rows that carry its SERVERID.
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
	 * Disables every Java and EWS server in one direction, and the Graph server unless mailType is
	 * "graph". It then re-enables the single Java or EWS row whose auth type matches. If no row
	 * matches, nothing of that kind stays enabled. For "graph" the Graph row is left as it is.
	 */
	protected void disableExcept(boolean isIncoming, String mailType, MailAuthType authType, DataObject dob, ActionForm form) throws Exception {

		if (isIncoming) {
			final DataObject javaDO = DataAccessUtil.getInstance().get("IncomingMailServer", (Criteria) null);
			javaDO.set("IncomingMailServer", "ISENABLED", false);

			final DataObject ewsDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
			ewsDO.set("IncomingEWSServer", "ISENABLED", false);

			// Graph is saved here straight away. The Java and EWS objects are saved together at
			// the end.
			if (!"graph".equals(mailType)) {
				final DataObject graphDO = MailUtilities.getIncomingGraphMailServer(true);
				graphDO.set("GraphMailServer", "ISENABLED", false);
				ResourcesUtil.getInstance().update(graphDO);
			}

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
			// Both objects are saved even when only one was re-enabled, so the blanket disable is
			// persisted for both.
			ResourcesUtil.getInstance().update(javaDO);
			ResourcesUtil.getInstance().update(ewsDO);
		} else {
			// Outgoing rows come from form-aware queries, unlike incoming rows, which are read
			// without criteria.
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
	 * These base hooks ignore form and pass null to the shared utilities.
	 */
	protected JSONObject getMailPortDetails(ActionForm form) throws Exception {
		return MailUtilities.getInstance().getMailPortDetailsJson(null);
	}

	protected void setSMTPAuthRequired(boolean isRequired, ActionForm form) throws Exception {
		MailUtilities.getInstance().setSMTPAuthentication(isRequired, null);
	}

	protected boolean isSMTPAuthRequired(ActionForm form) throws Exception {
		return MailUtilities.getInstance().isSMTPAuthRequired(null);
	}
	
	protected void reinitializeGraphClient(boolean isIncoming, ActionForm form) throws Exception {
		GraphUtil.getInstance().reinitializeGraphClient(isIncoming, null);
	}
	
	protected DataObject getOutgoingGraphMailServer(boolean clone, ActionForm form) throws Exception {
		return MailUtilities.getOutgoingGraphMailServer(clone, null);
	}

	/**
	 * Returns null when the email proxy option is off, when no proxy is configured, or when the
	 * lookup fails.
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
