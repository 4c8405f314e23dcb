package com.adventnet.servicedesk.setup.action;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;

/**
 * A Struts action that turns the mail-settings form into server, alias, login and OAuth rows. It
 * records the change in the system log and the configuration history.
 */
public class EMailDefAction extends Action
{
    private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());

    //Adds the incoming or outgoing mail server details and records them in the system log
    protected DataObject addMailDetails(ActionForm form, HttpServletRequest request)throws Exception
            {
                // Handles exactly one direction per call: mailConfig must be "incoming" or
                // "outgoing". With null or any other value neither branch runs, and an empty
                // DataObject still reaches the add. The method returns null when a required
                // password is empty; no rows are persisted then, because everything is added in
                // one call at the end. Otherwise it returns the DataObject that was added.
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
                // These defaults are replaced only in the javamail branches. EWS and Graph saves
                // never use them.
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
                // The auth types are read from raw request parameters, not from the form bean. The
                // two directions are chosen independently.
                MailAuthType incAuthType = MailAuthType.fromValue(request.getParameter("incAuthType"));
                MailAuthType outAuthType = MailAuthType.fromValue(request.getParameter("outAuthType"));
                String incomingJavaBasicProxyEnabled = null;
                String incomingEwsBasicProxyEnabled = null;
                String outgoingJavaBasicProxyEnabled = null;
                String outgoingEwsBasicProxyEnabled = null;
                // This may be null, in which case no row gets a PROXYID regardless of the
                // checkboxes.
                Long proxyId = getProxyId();
                String incGraphEndpoint = null;
                String incGraphEmail = null;
                String outGraphEndpoint = null;
                String outGraphEmail = null;
                boolean resetGraphClient = false;
                // paramsMap collects the details later passed to the mail configuration history.
                HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("operation", "add");
                if(mailConfig !=null && (mailConfig.equals("incoming"))) //Adding incoming mail details
                {
                    if ("javamail".equals(incomingMailOption)) {
                        // For an auth type other than BASIC or OAUTH, host, user name and email
                        // stay null. Only the shared fields below are filled.
                        if (incAuthType.equals(MailAuthType.BASIC)) {
                            incomingHost = mailForm.getIncomingHost();
                            userName = mailForm.getUserName();
                            toEmail = mailForm.getToEmail();
                        } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                            incomingHost = mailForm.getIncJavaOauthHost();
                            userName = mailForm.getIncJavaOauthUsername();
                            toEmail = mailForm.getIncJavaOauthEmail();
                        }
                        // The password is read once and blanked on the form right away, so the
                        // form no longer holds it. From here on only the local copy carries it to
                        // the row. It stays RSA-encrypted until after the empty check further
                        // down.
                        userPwd = mailForm.getUserPwd();
                        mailForm.setUserPwd("");
                        incomingEmailType = mailForm.getIncomingEmailType();
                        incomingPort = mailForm.getIncomingPort();
                        incomingJavaBasicProxyEnabled = mailForm.getIncJavaBasicProxyEnabled();
                        // TLS is taken from the form only for "imaps". Every other protocol keeps
                        // the "false" default.
                        if (incomingEmailType.equals("imaps")) {
                            tlsEnabled = mailForm.getTlsEnabled();
                        }
                        // new Long(...) throws NumberFormatException when the port text is null or
                        // not numeric. The exception aborts the save before any row is queued.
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
                        // The audit text lists settings but never the password. For OAuth it reads
                        // its values straight from the OAuth form fields.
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
                                    "Protocol:" + mailForm.getIncJavaOauthPort() + ","); //No I18N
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
                        // EWS passwords arrive RSA-encrypted and are decrypted as soon as they are
                        // read, unlike the javamail path. A null or blank value is left as it is,
                        // with no empty-password rejection. A blank value is therefore stored as
                        // given.
                        incomingUserPwd = mailForm.getIncomingEwsPassword();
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
                                    "incomingURL: " + mailForm.getIncEwsOauthAuthUrl() + ","); //No I18N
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
                    // These shared incoming settings are recorded for every incoming option,
                    // including Graph.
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
                        if (outAuthType.equals(MailAuthType.BASIC)) {
                            // Under BASIC the port comes from the general outgoing port field.
                            // Under OAuth, on the next branch, it comes from the OAuth port field.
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
                        outgoingUserPwd = mailForm.getOutgoingEwsPassword();
                        if (outgoingUserPwd != null && !outgoingUserPwd.trim().equals("")) {
                            outgoingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(outgoingUserPwd);
                        }
                        // The encrypted value is cleared from the form only after it has been read
                        // and decrypted.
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
                            // This check runs on the still-encrypted form value, so decryption
                            // only happens for a non-empty password. Returning null here comes
                            // before the single add call, so the queued rows are dropped and
                            // nothing is stored. The form's password was already blanked above, so
                            // it is not kept on the form for a retry.
                            if (userPwd == null || (userPwd != null && userPwd.equals("")))
                            {
                                MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                                logger.log(Level.INFO, "Password is Empty");
                                return null;
                            }
                            userPwd = SecurityUtil.getInstance().decryptDataWithRSA(userPwd);
                            Row r_org = new Row("IncomingMailServer");
                            r_org.set("AUTHTYPEID", MailAuthType.basicId());
                            r_org.set("HOSTNAME", incomingHost);
                            r_org.set("USERNAME", userName);
                            r_org.set("USERPWD", userPwd);
                            // new Boolean(String) is true only for "true", ignoring case. Null,
                            // "on" or any other text gives false.
                            r_org.set("RETAINMAIL", new Boolean(retainMailOnServer));  //setting Boolean from Form(String)
                            r_org.set("PORTID", incomingPortID);
                            r_org.set("ISENABLED", Boolean.valueOf(true));
                            // A proxy is linked only when a proxy ID exists and the checkbox value
                            // is exactly "on". Otherwise PROXYID is set to null explicitly rather
                            // than left unset.
                            if (proxyId != null && incomingJavaBasicProxyEnabled != null && "on".equals(incomingJavaBasicProxyEnabled)) {
                                r_org.set("PROXYID", proxyId);
                            } else {
                                r_org.set("PROXYID", null);
                            }
                            dobj1.addRow(r_org);
                            // The alias rows are tied to the new server through its SERVERID
                            // inside the same DataObject.
                            setAliasesMail(toEmail, r_org.get("SERVERID"), dobj1);
                            // The system-log entry is written before the rows are persisted. If
                            // the later add fails, the log entry may already exist.
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email Settings", incBuf.toString(), "", 2, 1);
                        } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                            handleIncJavaOauth(request, dobj1, paramsMap, form);
                        }
                        // This is called for both javamail auth types. It runs only after the rows
                        // for the chosen type are queued.
                        disableExcept(true, "java", incAuthType, dobj1, form);
                    } else if ("ews".equals(incomingMailOption)) {
                        paramsMap.put("module", "incoming_ewsmail");
                        if (incAuthType.equals(MailAuthType.BASIC)) {
                            Row r_org = new Row("IncomingEWSServer");
                            r_org.set("AUTHTYPEID", MailAuthType.basicId());
                            r_org.set("SERVERURL", incomingUrl);
                            // The address is converted with getAliasesAsString before it is
                            // stored. The outgoing Graph row below stores its address exactly as
                            // entered.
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
                        // The client secret is checked before the credential row is built, so an
                        // exception here leaves dobj1 without the Graph rows.
                        checkClientSecret(prefix, oauthDetails);
                        Row oauthRow = addOrUpdateOauthCred(dobj1, oauthDetails, prefix, graphRow.getLong("OAUTHCREDENTIALID"), paramsMap);
                        // The Graph server row points at the credential row through its
                        // CREDENTIALID. Both sit in the same DataObject.
                        graphRow.set("OAUTHCREDENTIALID", oauthRow.getLong("CREDENTIALID"));
                        dobj1.addRow(graphRow);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email Settings", incBuf.toString(), "", 2, 1);
                        disableExcept(true, "graph", null, dobj1, form);
                        // For incoming Graph this sets the attribute "incGraphOauthClientSecret"
                        // to "true". For outgoing it is "outGraphOauthClientSecret".
                        request.setAttribute(prefix + "ClientSecret", "true");
                        // The Graph client is rebuilt only after the add at the end succeeds. If
                        // the add throws, no reinitialisation happens.
                        resetGraphClient = true;
                    }
                    // This runs for every incoming option. It runs before the add call, so it
                    // happens even when the add later fails.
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

                            Row r_contact = new Row("OutgoingMailAliases");
                            r_contact.set("SERVERID", r_address.get("SERVERID"));
                            r_contact.set("FROMEMAILID", fromEmail);
                            r_contact.set("SENDERNAME", senderName);
                            dobj1.addRow(r_contact);
                            // The SMTP login rows depend only on whether the checkbox parameter is
                            // present, not on its value. In this branch the system-log entry is
                            // also written only inside this block. With no authentication
                            // required, no "Outgoing Email Settings" log entry is made.
                            if (requireAuthentication != null) {
                                String smtpUserName = mailForm.getSmtpUserName();
                                // The SMTP password is trimmed before the empty check, so a
                                // password of only spaces is rejected. The incoming javamail
                                // password is not trimmed.
                                String smtpPassword = mailForm.getSmtpPassword() != null ? mailForm.getSmtpPassword().trim() : null;
                                mailForm.setSmtpPassword("");
                                // By this point the outgoing server and alias rows are already
                                // queued in dobj1. Returning null before the add call means none
                                // of them are persisted.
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
                                // The login row refers to the password row through PASSWORDID,
                                // read before either is persisted. Both rows go into the same
                                // DataObject so the link is written in one add.
                                r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));
                                dobj1.addRow(r_login);
                                dobj1.addRow(r_passWord);
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 1);
                            }
                        } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                            handleOutJavaOauth(request, dobj1, paramsMap, form);
                        }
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
                        // Unlike the incoming Graph row, ISINCOMING is set to false here and the
                        // address is stored without alias conversion.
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
                // requireAuthentication is assigned only in the outgoing javamail branch, so this
                // is always false for incoming saves and for EWS or Graph outgoing saves.
                paramsMap.put("new_authentication_required", requireAuthentication != null);
                // Null is passed as the first argument; paramsMap records this as an "add"
                // operation along with module, mail option and auth type.
                MailUtilities.getInstance().populateMailConfigHistory(null, addOrgDO, paramsMap);
                if(resetGraphClient) {
                    // true selects the incoming client and false the outgoing one. Only "incoming"
                    // counts as true, and resetGraphClient is set only in the Graph branches.
                    reinitializeGraphClient("incoming".equals(mailConfig), form);
                }
                // This also runs for outgoing javamail with OAuth, because requireAuthentication
                // is read from the form before the auth type is checked.
                if(requireAuthentication!=null) {
                    //requireAuthentication is required to check whether Smtp Auth Required is true or not
                    setSMTPAuthRequired(true, form);
                }
                return addOrgDO;
            }
}
