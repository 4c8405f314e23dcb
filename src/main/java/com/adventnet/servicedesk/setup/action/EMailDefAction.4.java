package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;

/**
 * Struts action that saves mail settings. Which of incoming servers, outgoing servers or the mail
 * parser is saved depends on the form's mail type.
 */
public class EMailDefAction extends Action
{
	private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());
	/**
	 * Entries are only ever added to this list, never removed, and the field belongs to the action
	 * instance. Anything added during one save stays in the list for later calls on the same
	 * instance.
	 */
	List incomingTables = new ArrayList();
	List outgoingTables = new ArrayList();

	/**
	 * Saves the settings for the form's mail type: "incoming", "outgoing" or "mailparser" (parser
	 * matched in any case). Returns true only when the update returned a result. Returns false
	 * early when a changed password is empty. A null or unknown type saves nothing and returns
	 * false.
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
		// The default port is replaced from the form in the JavaMail branch. Other options leave
		// it unused.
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
		// Outgoing passwords are replaced only when this is "true". It also covers outgoing EWS.
		String smtpPwdChanged = request.getParameter("changePwdSmtp");
		// Incoming passwords (JavaMail and EWS) are replaced only when this is "true". Otherwise
		// the stored password is kept.
		String pwdChanged = request.getParameter("changePwd");
		MailAuthType incAuthType = MailAuthType.fromValue(request.getParameter("incAuthType"));
		MailAuthType outAuthType = MailAuthType.fromValue(request.getParameter("outAuthType"));
		String incomingJavaBasicProxyEnabled	= null;
		String incomingEwsBasicProxyEnabled		= null;
		String outgoingJavaBasicProxyEnabled	= null;
		String outgoingEwsBasicProxyEnabled		= null;
		// Read once and shared by all branches. Every server row gets PROXYID only when this is
		// non-null and its proxy checkbox value is "on". Otherwise PROXYID is set to null, so
		// unchecking the box removes the link.
		Long proxyId = getProxyId();

		String incGraphEndpoint = null, incGraphEmail = null, outGraphEndpoint = null, outGraphEmail = null;
		boolean resetGraphClient = false;

		// "operation" stays "edit" unless a branch creates a new server row, which switches it to
		// "add". The whole map is then passed to populateMailConfigHistory.
		HashMap<String,Object> paramsMap = new HashMap<>();
		paramsMap.put("operation", "edit");
		if(mailConfig!=null && mailConfig.equals("incoming"))
		{
			// Finds the option and auth type in force before this save, for the history record.
			// Graph is always recorded as OAUTH. A null option leaves the old auth type null.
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
			// Matches the JavaMail row for the submitted auth type, even when EWS or Graph was
			// chosen. When no such row exists, no protocol details are added to paramsMap.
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
				// The submitted password is RSA-decrypted only when it is non-blank; a blank value
				// stays as it is. The form field is cleared right after reading, so the form keeps
				// no copy.
				userPwd = mailForm.getUserPwd();
				if(userPwd != null && !userPwd.trim().equals("")){
					userPwd = SecurityUtil.getInstance().decryptDataWithRSA(userPwd);
				}
				mailForm.setUserPwd("");
				incomingPort = mailForm.getIncomingPort();
				incomingEmailType = mailForm.getIncomingEmailType();
				incomingJavaBasicProxyEnabled = mailForm.getIncJavaBasicProxyEnabled();
				// TLS is taken from the form only for imaps. Every other protocol keeps "false".
				if(incomingEmailType.equals("imaps"))
				{
					tlsEnabled = mailForm.getTlsEnabled();
					logger.log(Level.INFO, "tlsEnabled form component in updateMailDetails is {0} ", tlsEnabled);
				}
				// new Long throws NumberFormatException when the port is null or not numeric. That
				// aborts the save before any row is written.
				incomingPortID = applyPortDetails(incomingEmailType, new Long(incomingPort), tlsEnabled, MailAuthType.BASIC, form);
				logger.log(Level.FINEST, "incomingHost form component in updateMailDetails is {0} ", incomingHost);
				logger.log(Level.FINEST, "userName form component in updateMailDetails is {0} ", userName);
				logger.log(Level.FINEST, "toEmail form component in updateMailDetails is {0} ", toEmail);
				logger.log(Level.FINEST, "incomingPort form component in updateMailDetails is {0} ", incomingPort);
				logger.log(Level.FINEST, "incomingEmailType form component in updateMailDetails is {0} ", incomingEmailType);
				// The audit text built here is written to the system log only after the rows are
				// updated.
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
					incBuf.append("Protocol:"+mailForm.getIncJavaOauthPort()+",");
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
					incBuf.append("incomingURL: "+mailForm.getIncEwsOauthAuthUrl()+",");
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
			// These common fields are appended for every incoming option, including Graph.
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
				// Same rule as the incoming port: a non-numeric outgoing port throws before
				// anything is stored.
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
			// The running fetch schedule is stopped before any incoming setting is written.
			// Nothing in this method restarts it.
			if(MailUtilities.getInstance().isMailFetchingScheduleRunning()){
				logger.log(Level.INFO, "Stopping the mail fetching schedule as user saves the incoming mail settings");
				MailUtilities.getInstance().stopMailFetchingSchedule("Fetching stopped due to configuration changes by the user from UI");
			}
			if("javamail".equals(incomingMailOption)){
				paramsMap.put("module", "incoming_javamail");

				// A copy is taken before any row changes. populateMailConfigHistory can then
				// compare the stored state with the edited one.
				editEmailDO = DataAccessUtil.getInstance().get(incomingTables, (Criteria)null);
				oldDO = (DataObject)editEmailDO.clone();
				Criteria incJavaBasicCriteria=new Criteria(Column.getColumn("IncomingMailServer","AUTHTYPEID"),MailAuthType.basicId(),0);
				Row incJavaBasicRow = editEmailDO.getRow("IncomingMailServer",incJavaBasicCriteria);
				if(incJavaBasicRow!=null && incAuthType.equals(MailAuthType.BASIC))
				{	
					logger.log(Level.FINEST,"The incomingServer details before updation is {0}",editEmailDO);
					if(editEmailDO.containsTable("IncomingMailServer"))
					{
						incJavaBasicRow.set("HOSTNAME",incomingHost );
						incJavaBasicRow.set("USERNAME",userName );
						// The empty check runs on the decrypted value. Failing it sets a failure
						// alert and returns false before update, so nothing is saved.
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
						// Alias rows for this server are rebuilt from toEmail. This happens only
						// when the fetched object already has the aliases table.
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
					// A new row stores the decrypted password whether or not changePwd was set. A
					// blank password stays blank.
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
					Row r_org_address=new Row("IncomingMailAliases");
					// The alias row takes SERVERID from the server row after that row has been
					// added. This links the two within the same DataObject before update.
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
					// Graph incoming row at 504 does the same.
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
					// The fetched table is swapped for an empty object here. Only this new row is
					// sent to update and passed to disableExcept, while oldDO still holds the
					// earlier table contents.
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
					handleIncEwsOauth(request,editEmailDO,paramsMap);
				}
				disableExcept(true, "ews", incAuthType, editEmailDO, mailForm);
			}
			else if("graph".equals(incomingMailOption)) {
				paramsMap.put("module", "incoming_graphmail");

				editEmailDO = MailUtilities.getIncomingGraphMailServer(true);
				oldDO = (DataObject)editEmailDO.clone();
				boolean newUpdate = false;
				Row graphRow;
				// An empty object means no Graph server is stored yet. The row is then created and
				// added; otherwise the existing row is changed in place and marked updated.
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
				// The OAuth credential is saved or refreshed first. Its CREDENTIALID must be on
				// the Graph row before that row is added or updated.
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
				// Set for the page after every Graph save. The prefix ties it to the incoming or
				// outgoing Graph section.
				request.setAttribute(prefix+"ClientSecret","true"); //No I18N
			}
			// Common incoming settings such as fetch interval and error-folder options are saved
			// for every incoming option, separately from the server rows.
			MailUtilities.getInstance().setCommonMailProperties(mailForm);
			// One update call writes every row change for the chosen incoming option. A null
			// result is the only way this branch reports failure.
			DataObject updatedDO1 = ResourcesUtil.getInstance().update(editEmailDO);
			// The Graph client is reinitialised after every incoming save, whatever option was
			// chosen. Failures are logged at FINE and do not change isUpdated.
			try {
				reinitializeGraphClient(true,mailForm);
			} catch (Exception ex) {
				logger.log(Level.FINE, "Failed to initializeGraphClient"); //No I18N
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email settings", incBuf.toString(), "", 2, 2); //No I18N
			logger.log(Level.FINEST,"The incomingServer details after updation is {0}",updatedDO1);
			MailUtilities.getInstance().populateMailConfigHistory(oldDO, editEmailDO, paramsMap);
			// The result depends only on the server-row update, not on the history or system-log
			// calls before it.
			isUpdated = (updatedDO1!=null);
		}
		else if(mailConfig!=null&&mailConfig.equals("outgoing"))
		{
			if("javamail".equals(outgoingMailOption))
			{	
				paramsMap.put("module", "outgoing_javamail");
				try{
					// Holds the stored SMTP-auth flag from before this save. If this check throws,
					// the error is logged and the save goes on without
					// "old_authentication_required" in the history parameters.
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
					// set at 678.
					paramsMap.put("old_authentication_required", isAuthRequired);
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE,"Exception while fetching isSMTPAuth Required : ",e);
				}
				editOutgoingDO = DataAccessUtil.getInstance().get(getOutgoingQuery(form));
				oldOutgoingDO = (DataObject)editOutgoingDO.clone();

				Criteria outJavaBasicCriteria=new Criteria(Column.getColumn("OutgoingMailServer","AUTHTYPEID"),MailAuthType.basicId(),0);
				Row outJavaBasicRow = editOutgoingDO.getRow("OutgoingMailServer",outJavaBasicCriteria);
				// The existing row is edited only when a basic row exists and BASIC was selected.
				// A missing basic row with BASIC selected creates one, and any other case goes to
				// the OAuth handler.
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
					Row outJavaOauthAliasRow = editOutgoingDO.getRow("OutgoingMailAliases",serverIdCriteria1);
					// Sender name and reply address live in the alias row. With no alias row,
					// these two form values are dropped.
					if(outJavaOauthAliasRow != null){
						outJavaOauthAliasRow.set("FROMEMAILID",fromEmail);
						outJavaOauthAliasRow.set("SENDERNAME",senderName);
					}
					if(requireAuthentication != null){
				       // Trimmed before use. The new-row branch at 656 stores the user name
				       // untrimmed.
				       String smtpUserName=mailForm.getSmtpUserName().trim();
				       logger.log(Level.FINEST,"The smtpUserName in updateMailDetails is {0}",smtpUserName);
			           String smtpPassword=mailForm.getSmtpPassword().trim();
						// Here the empty check runs on the submitted text before it is decrypted.
						// The incoming branches check only after decrypting. An empty value with
						// changePwdSmtp set to "true" stops the save and returns false.
						if("true".equals(smtpPwdChanged) && (smtpPassword == null || "".equals(smtpPassword))){
							MailUtilities.setFailureAlert(request,new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
							logger.log(Level.INFO,"Password is Empty");
							return false;
						}

						if("true".equals(smtpPwdChanged)){
							smtpPassword = SecurityUtil.getInstance().decryptDataWithRSA(smtpPassword);
							// The password is updated in place if the fetched object has a
							// PasswordInfo row; otherwise a new one is added.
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
						// Both the update and the insert of the login row are keyed by the
						// server's SERVERID.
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
							// A new login row reuses the PASSWORDID of the first PasswordInfo row
							// in the object. That row exists only if the password branch above
							// added it or the query fetched one.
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
					// Same as the EWS branch: the fetched object is replaced by an empty one, so
					// the update and disableExcept see only the rows built below.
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
					// The password is decrypted only when non-blank. The login and password rows
					// are created only if the auth checkbox was sent.
					if(requireAuthentication != null){
						String smtpUserName=mailForm.getSmtpUserName();
						String smtpPassword=mailForm.getSmtpPassword().trim();
						if(!smtpPassword.equals("")) {
							smtpPassword = SecurityUtil.getInstance().decryptDataWithRSA(smtpPassword);
						}
						Row r_passWord=new Row("PasswordInfo");
						r_passWord.set("DOMAINPASSWORD",smtpPassword);
						Row r_login=new Row("SMTPAuthLoginInfo");
						r_login.set("SERVERID",r_address.get("SERVERID"));
						r_login.set("LOGINNAME",smtpUserName);
						// The login row takes the PASSWORDID of a password row that is not yet in
						// the object. Both rows are added to the same DataObject, so they are
						// written together by the single update call.
						r_login.set("PASSWORDID",r_passWord.get("PASSWORDID"));
						editOutgoingDO.addRow(r_login);
						editOutgoingDO.addRow(r_passWord);
					}
				}
				else
				{
					handleOutJavaOauth(request,editOutgoingDO,paramsMap,form);
				}
				// The SMTP password is cleared on the form for every JavaMail save. The auth flag
				// is stored as true whenever the requireAuthentication checkbox was sent at all.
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
				// The outgoing Graph row is marked not incoming. The incoming Graph branch does
				// not set this column.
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
			DataObject updatedDO2 =ResourcesUtil.getInstance().update(editOutgoingDO);
			MailUtilities.getInstance().populateMailConfigHistory(oldOutgoingDO,editOutgoingDO,paramsMap);
			// Unlike the incoming branch, this runs only when Graph was saved, and an exception
			// here propagates out of the method after the rows are already written.
			if(resetGraphClient)
				reinitializeGraphClient(false,mailForm);
			logger.log(Level.FINEST,"The outgoingServer details after updation is {0}",updatedDO2);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 2); //No I18N
			if(updatedDO2 != null)
			{
				// Only after a successful JavaMail save is the cached OutgoingMailServer data
				// dropped. This is so the next read sees the new row. EWS and Graph saves leave
				// that cache as is.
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
			
			// null or "" becomes "false", and "on" in any case becomes "true". Any other submitted
			// value is stored unchanged.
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
			titleString = titleString.trim();
			String parseDelimiter = mailForm.getParseDelimiter();
			parseDelimiter = parseDelimiter.trim();
			logger.log(Level.INFO,"Parse enabled : {0}, Title String : {1}, Parse Delimiter : {2}", new Object[]{parseEnabled,titleString,parseDelimiter});
			paramsMap.put("email_parser_enabled", parseEnabled);
			paramsMap.put("parser_subject", titleString);
			paramsMap.put("parser_delimiter", parseDelimiter);
			String category = "EMAIL_PARSER";
			Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),category,2,false);
			String[] values = new String[]{"IS_ENABLED","EMAIL_PARSER_SUBJECT_ID","EMAIL_PARSER_DELIMITER"};
			Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),values,8,false);
			crit1 = crit1.and(crit2);
			logger.log(Level.FINE,"Criteria formed : {0}",crit1);
			DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
			logger.log(Level.FINE,"DataObject fetched : {0}",dobj);
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),values[0],2,false);
			// Each of the three parser parameters is upserted. The old value goes into paramsMap
			// only when a row already existed, so a first save records no old values.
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
			dobj = ResourcesUtil.getInstance().update(dobj);
			isUpdated = true;
			// No DataObjects are passed here, so the history entry is built from paramsMap alone.
			MailUtilities.getInstance().populateMailConfigHistory(null,null,paramsMap);
		}
		logger.exiting("ConfigureIncomingEmailAction","updateMailDetails",new Boolean(isUpdated));
		// This runs for every incoming save that reaches this point, even when isUpdated is false.
		if("incoming".equals(mailConfig)){
			// The bridge is loaded by name at run time. A missing class or a failed instantiation
			// throws from this method after the settings have already been saved.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.clearOutOfQuotaFlag();
		}
		return isUpdated;
		
	}
}
