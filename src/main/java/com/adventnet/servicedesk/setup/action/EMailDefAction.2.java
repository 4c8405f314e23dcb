package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;

public class EMailDefAction extends Action {
	private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());
	
	protected void setAuthUriAndAlert(HttpServletRequest request, ActionForm form) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		String mailConfig = request.getParameter("mailType");
		String incomingMailOption = request.getParameter("incomingMailOption");
		String outgoingMailOption = request.getParameter("outgoingMailOption");

		if ("incoming".equals(mailConfig) || "outgoing".equals(mailConfig)) {
			boolean isIncoming = "incoming".equals(mailConfig);

			// The auth type is read from the parameter for the chosen direction, and only "oauth"
			// sets the URI and an alert. Any other mailType value leaves the request untouched.
			if ("oauth".equals(isIncoming ? request.getParameter("incAuthType") : request.getParameter("outAuthType"))) {
				String mailType = isIncoming ? incomingMailOption : outgoingMailOption;
				// For incoming with mailType "ews" this gives
				// "/servlet/OauthServlet?module=mail&isIncoming=true&mailType=ews".
				String url = "/servlet/OauthServlet?module=mail&isIncoming="+isIncoming+""+"&mailType="+mailType;
				request.setAttribute("OauthInitUri", url);
				String authority = OauthUtil.getRedirectUri().getAuthority();
				// Parameter name is built from direction and mail type, e.g. "incJavaOauthAuthUrl"
				String authUrl = request.getParameter((isIncoming ? "inc" : "out")+(mailType.equals("javamail") ? "Java" : mailType.equals("ews") ? "Ews" : "Graph")+"OauthAuthUrl");
				// A missing parameter becomes empty, so the contains checks below skip to the info
				// alert instead of throwing.
				authUrl = authUrl == null ? "" : authUrl;

				// Checks run in order, so a URL containing both "microsoft" and "google" gets only
				// the first warning that applies.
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
	 * True only when every character is one of the seven symbols in allowedChars; an empty string
	 * has no characters to reject, so it passes.
	 */
	private boolean isValidChar(String delimiterValue) throws Exception {
		String allowedChars = "!@#$%^&";
		for (int i = 0; i < delimiterValue.length(); i++) {
			Character char1 = delimiterValue.charAt(i);
			if (allowedChars.indexOf(char1) <= -1) {
				return false;
			}
		}
		return true;
	}
	protected Long applyPortDetails(String protocol, Long port, String tlsEnabled, MailAuthType authType, ActionForm form) throws Exception {
		logger.entering("ConfigureIncomingEmailAction","applyPortDetails",new Object[]{protocol,port});

		Criteria crit = getCriteiraForPortDetails(protocol, authType, form);
		DataObject editPortDetDO = DataAccessUtil.getInstance().get("MailPortDetails", crit);
		logger.log(Level.FINEST, "The port details before modification is {0}",editPortDetDO);
		editPortDetDO.set("MailPortDetails", "PORT", port);
		// Boolean(String) is true only for "true" in any case; null or any other text stores
		// false.
		editPortDetDO.set("MailPortDetails", "TLSENABLED", new Boolean(tlsEnabled));
		DataObject updatedPortInfo = ResourcesUtil.getInstance().update(editPortDetDO);
		logger.log(Level.FINEST, "The port details after modification is {0}",updatedPortInfo);
		Long portID = null;
		// A null result from update yields a null port ID.
		if(updatedPortInfo != null){
			portID = (Long) updatedPortInfo.getFirstValue("MailPortDetails", "PORTID"); 
		}
		logger.exiting("ConfigureIncomingEmailAction", "applyPortDetails",portID);
		return portID;
	}
	
	private void getProtocolDetails(Long portId, HashMap<String, Object> paramsMap, Boolean isOldData) {
    	try {
			if (portId != null) {
				DataObject mailPortDetails = MailUtilities.getInstance().getMailPortDetails().getDataObject("MailPortDetails",
						new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, 0));
				// No row for the ID leaves paramsMap unchanged.
				if (!mailPortDetails.isEmpty()) {
					// Prefixed keys let the old and new port settings share one map.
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
	
	protected Criteria getCriteiraForPortDetails(String protocol,MailAuthType authType, ActionForm form) throws Exception{
		logger.entering("ConfigureIncomingEmailAction","getPort",protocol);
		
		Criteria protocolCriteria = new Criteria(Column.getColumn("MailPortDetails","EMAILTYPE"), protocol, 0);
		Criteria authTypeCriteria = new Criteria(Column.getColumn("MailPortDetails","AUTHTYPEID"),MailAuthType.getId(authType), 0);
		// A row must match both the protocol and the auth type.
		return protocolCriteria.and(authTypeCriteria);
	}
	private Long getPort(String protocol,MailAuthType authType, ActionForm form) throws Exception {
		logger.entering("ConfigureIncomingEmailAction","getPort",protocol);
		Criteria cri = getCriteiraForPortDetails(protocol,authType, form); 
		DataObject editPortDetDO = DataAccessUtil.getInstance().get("MailPortDetails", cri);
		logger.log(Level.FINEST, "The port details is {0}",editPortDetDO);
		Long port = null;
		if(editPortDetDO != null){
			// Takes the first matching row's port; null when the lookup returns no DataObject.
			port = (Long) editPortDetDO.getFirstValue("MailPortDetails", "PORT");
		}
		logger.exiting("ConfigureIncomingEmailAction", "getPort",port);
		return port;
	}
	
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
	public DataObject getPortDetails(Long portID) throws Exception{
		logger.entering("ConfigureIncomingEmailAction","getPortDetails",portID);
		Criteria portCriteria = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portID, 0);
		DataObject portDetDO = DataAccessUtil.getInstance().get("MailPortDetails", portCriteria);
		logger.exiting("ConfigureIncomingEmailAction","getPortDetails",portDetDO);
		return portDetDO;
	}

	private void checkClientSecret(String prefix, Properties oauthDetails) throws Exception {
		// The secret is checked only when changeClientSecret is "true" in any case; a null or
		// empty value then throws.
		if ("true".equalsIgnoreCase(oauthDetails.getProperty("changeClientSecret"))) {
			if(MailUtilities.isNullOrEmptyString(oauthDetails.getProperty(prefix+"ClientSecret"))) {
				logger.log(Level.INFO,"Client secret field is empty. Field::{0}",prefix+"ClientSecret");
				throw new Exception("Empty client secret");
			}
		}
	}
}
