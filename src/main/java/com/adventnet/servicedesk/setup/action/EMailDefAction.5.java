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
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;

public class EMailDefAction extends Action {

	private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());

	/**
	 * This method is to get the email parser details such as
	 * isEnabled, Mail Title and Delimiter from GlobalConfig table.
	 * Also generates a sample mail content with the configured delimiter.
	 * 
	 * @param form
	 * @throws Exception
	 */
	private void populateMailConfigValues(EMailDefForm form) throws Exception {
		String category = "EMAIL_PARSER";
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 2,
				false);

		String[] values = { "IS_ENABLED", "EMAIL_PARSER_SUBJECT_ID", "EMAIL_PARSER_DELIMITER" };
		Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values, 8, false);

		crit1 = crit1.and(crit2);
		logger.log(Level.FINE, "Criteria formed : {0}", crit1);

		// All three parameters are fetched in one read and then picked out one by one; a missing
		// row leaves that form field as it was.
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
		// The sample is rebuilt only when a delimiter row exists. The facility and hr portals use
		// fixed samples; any other portal reuses the sample already on the form.
		if (row != null) {
			delimiter = (String) row.get("PARAMVALUE");
			form.setParseDelimiter(delimiter);

			String sampleContent = "";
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
		// Null or empty content or delimiter returns the content unchanged. Every "##" is replaced
		// literally, so with delimiter "$$" the line "##OPERATION=AddRequest##" becomes
		// "$$OPERATION=AddRequest$$".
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
    return getOutgoingQuery(null);
  }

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
    // Aliases and SMTP login info join the server on SERVERID; PasswordInfo joins the login info
    // on PASSWORDID.
    Join j1 = new Join(tableName, tableName1, baseColumns, baseColumns, 1);
    sq.addJoin(j1);
    Join j2 = new Join(tableName, tableName2, baseColumns, baseColumns, 1);
    sq.addJoin(j2);

    baseColumns = new String[] {"PASSWORDID"};
    Join j3 = new Join(tableName2, tableName3, baseColumns, baseColumns, 1);
    sq.addJoin(j3);

    return sq;
  }

  protected SelectQuery getOutgoingEWSQuery(ActionForm mailForm) throws Exception {
    String tableName = "OutgoingEWSServer";
    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
    sq.addSelectColumn(Column.getColumn(tableName, "*"));
    return sq;
  }

	/**
	 * Reads only rows already in the given data object; gives an empty list when none match.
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
	
	private void setAliasesMail(String emailList,Object serverId,DataObject dataObject) throws Exception{
		// Old aliases are deleted only for a server id that is a Long or String; any other id is
		// taken as a first-time setup.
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
	 * Maps "true" to "on" and "on" to "true"; null becomes "false", "false" stays as it is, and
	 * any other value gives null.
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
		// An id that is a Long or String is looked up and merged into dataObject first, so
		// updateRow below finds the row there; any other id, null included, makes a new
		// credential.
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

		// The secret changes only when changeClientSecret is "true"; otherwise the stored secret
		// is kept. The audit map gets the value as it came in, before RSA decryption.
		if ("true".equalsIgnoreCase(oauthProps.getProperty("changeClientSecret"))) {
			paramsMap.put("new_client_secret", clientSecret);
			clientSecret = SecurityUtil.getInstance().decryptDataWithRSA(clientSecret);
			oauthRow.set("CLIENTSECRET", clientSecret);
		}
		oauthRow.set("AUTHURL", authUrl);
		oauthRow.set("TOKENURL", tokenUrl);
		oauthRow.set("SCOPE", scope);

		// A new credential is stored at once through its own data object, before the caller reads
		// CREDENTIALID from the returned row. An existing one is only updated in dataObject and is
		// saved with it.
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
      Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, incJavaOauthRow.get("OAUTHCREDENTIALID"), paramsMap);

      incJavaOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
      incJavaOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
		incJavaOauthRow.set("HOSTNAME", oauthDetails.getProperty(prefix + "Host"));
		incJavaOauthRow.set("USERNAME", oauthDetails.getProperty(prefix + "Username"));
		// OAuth logins keep no password, so any earlier one is blanked.
		incJavaOauthRow.set("USERPWD", "");
      // Long.valueOf throws NumberFormatException if the port property is missing or not numeric,
      // so nothing below runs.
      Long portId = applyPortDetails(oauthDetails.getProperty(prefix + "Proto"), Long.valueOf(oauthDetails.getProperty(prefix + "Port")),
                                     oauthDetails.getProperty(prefix + "Tls"), MailAuthType.OAUTH, form);
		incJavaOauthRow.set("PORTID", portId);
      incJavaOauthRow.set("RETAINMAIL", false);
      incJavaOauthRow.set("ISENABLED", true);

		// The proxy is set only when one exists and the form sent "on"; in every other case
		// PROXYID is cleared.
		Long proxyId = getProxyId();
		if (proxyId != null && oauthDetails.getProperty(prefix + "ProxyEnabled") != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
			incJavaOauthRow.set("PROXYID", proxyId);
		} else {
			incJavaOauthRow.set("PROXYID", null);
		}

		// Aliases are replaced before the server row is added or updated. A new row has no Long or
		// String SERVERID here, so no old aliases are deleted.
		String emails = oauthDetails.getProperty(prefix + "Email");
		Object serverId = incJavaOauthRow.get("SERVERID");
		setAliasesMail(emails, serverId, dataObject);
		if (!rowExists) {
			dataObject.addRow(incJavaOauthRow);
		} else {
			dataObject.updateRow(incJavaOauthRow);
		}

		request.setAttribute(prefix + "ClientSecret", "true");
	}

}
