/*
 * Backs the email settings pages. It works out which incoming or outgoing server type is enabled,
 * checking Java mail, then EWS, then Graph. It validates the posted EMailDefForm before a save,
 * reads and writes the shared mail settings kept as GlobalConfig rows, and builds the port choices
 * as JSON. It also test-signs-in to the enabled incoming server and records each configuration
 * change as a MailConfigHistory row. Alerts from any of these accumulate on the request in call
 * order. The class keeps no mutable state of its own, and one eager instance serves every caller.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.mail.Store;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Reads and writes the stored mail settings for the email settings pages, checks that an incoming
 * server can be reached, and keeps the page alerts (request attribute "mailAlerts": a list of maps
 * with "type" success, failure, warning or info and "message").
 */
public class MailUtilities {
    private static final Logger logger = Logger.getLogger(MailUtilities.class.getName());
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final MailUtilities INSTANCE = new MailUtilities();
    /**
     * GlobalConfig categories for the shared incoming settings, the fetch schedule's Status and
     * StopReason, and the SMTP IsRequired flag.
     */
    private static final String COMMON_PROPERTIES = "CommonMailProperties";
    private static final String FETCH_SCHEDULE = "MailFetching";
    private static final String SMTP_AUTH = "SMTPAuthentication";
    /**
     * Columns per server table that are copied into a history entry's "server" object. details
     * holds one such key, so when rows of several tables match, the one met later in this map's
     * iteration order (which Map.of leaves unspecified) replaces the rest.
     */
    private static final Map<String, String[]> SERVER_COLUMNS = Map.of(
            "IncomingMailServer", new String[]{"HOSTNAME", "USERNAME", "PORTID", "PROXYID"},
            "IncomingEWSServer", new String[]{"SERVERURL", "USERNAME", "EMAILID", "PROXYID"},
            "OutgoingMailServer", new String[]{"HOSTNAME", "ALTERNATEHOSTNAME", "PORTID", "PROXYID"},
            "OutgoingEWSServer", new String[]{"SERVERURL", "USERNAME", "FROMEMAILID", "PROXYID"},
            "GraphMailServer", new String[]{"GRAPHENDPOINT", "EMAILID", "PROXYID"});
    /**
     * Maps store error numbers to the codes that the message properties are keyed by; any other
     * number maps to null and so falls back to the default message.
     */
    private static final Map<Integer, String> ERROR_NAMES = Map.of(1048, "ER_BAD_NULL_ERROR", 1062, "ER_DUP_ENTRY", 1216, "ER_NO_REFERENCED_ROW");

    public static MailUtilities getInstance() {
        return INSTANCE;
    }

    public static boolean isNullOrEmptyString(String value) {
        // Whitespace alone counts as empty: "  " gives true, while " a " gives false.
        return value == null || value.trim().isEmpty();
    }

    // ---- alerts ----

    private static void addAlert(HttpServletRequest request, String type, String message) {
        // The list lives on the request, so every alert added while one request is handled lands
        // in the same list in call order, and the page reads it once.
        List<Map<String, String>> alerts = (List<Map<String, String>>) request.getAttribute("mailAlerts");
        if (alerts == null) {
            alerts = new ArrayList<>();
            // Stored only on first use; later calls append to this same list object.
            request.setAttribute("mailAlerts", alerts);
        }
        Map<String, String> alert = new HashMap<>();
        alert.put("type", type);
        alert.put("message", message);
        alerts.add(alert);
    }

    public static void setFailureAlert(HttpServletRequest request, String message) {
        setFailureAlert(request, message, true);
    }

    /** As ServiceDeskUtil.addFailureMessage: isError false shows the message as a warning. */
    public static void setFailureAlert(HttpServletRequest request, String message, boolean isError) {
        addAlert(request, isError ? "failure" : "warning", message);
    }

    public static void setSuccessAlert(HttpServletRequest request, String message) {
        addAlert(request, "success", message);
    }

    public static void setWarningAlert(HttpServletRequest request, String message) {
        addAlert(request, "warning", message);
    }

    public static void setInfoAlert(HttpServletRequest request, String message) {
        addAlert(request, "info", message);
    }

    /** An alert from a result {"status": success|failure|warning|info, "message": ...}. */
    public static void setAlert(HttpServletRequest request, JSONObject result) {
        // The status text becomes the alert type unchanged; JSONObject.getString throws when
        // status or message is absent.
        addAlert(request, result.getString("status"), result.getString("message"));
    }

    /** The message the properties give for the error code, else the default message. */
    public void setFailureAlert(HttpServletRequest request, String errorCode, Properties messages, String defaultMessage) {
        // A null code and a code missing from messages both end at defaultMessage. For example,
        // with messages holding ER_DUP_ENTRY, "ER_DUP_ENTRY" gives its text while "ER_OTHER" gives
        // the default.
        setFailureAlert(request, errorCode == null ? defaultMessage : messages.getProperty(errorCode, defaultMessage));
    }

    /** As above for a store error number, named as the database names it (1062 ER_DUP_ENTRY, ...). */
    public void setFailureAlert(HttpServletRequest request, int errorCode, Properties messages, String defaultMessage) {
        // A number such as 9999 is not in ERROR_NAMES, so its null name takes the default-message
        // path above.
        setFailureAlert(request, ERROR_NAMES.get(errorCode), messages, defaultMessage);
    }

    // ---- servers ----

    public static Criteria enabled(String table) {
        // Criteria on the table's ISENABLED column against TRUE, shared by every enabled-server
        // lookup and by the history writer.
        return new Criteria(Column.getColumn(table, "ISENABLED"), Boolean.TRUE, 0);
    }

    /** "javamail", "ews" or "graph" after the enabled incoming server, null when none is enabled. */
    public String getSelectedIncomingServer() throws Exception {
        return getSelectedServer("IncomingMailServer", "IncomingEWSServer", getIncomingGraphMailServer(false));
    }

    /** As getSelectedIncomingServer for the outgoing servers; this install keeps one account, so accountId selects nothing. */
    public String getSelectedOutgoingServer(Long accountId) throws Exception {
        return getSelectedServer("OutgoingMailServer", "OutgoingEWSServer", getOutgoingGraphMailServer(false, accountId));
    }

    /**
     * Precedence is fixed: an enabled Java mail row returns "javamail" even when an EWS or Graph
     * row is also enabled, and Graph is tested only after both others come back empty.
     */
    private static String getSelectedServer(String javaMailTable, String ewsTable, DataObject graph) {
        if (!DataAccessUtil.getInstance().get(javaMailTable, enabled(javaMailTable)).isEmpty()) {
            return "javamail";
        }
        if (!DataAccessUtil.getInstance().get(ewsTable, enabled(ewsTable)).isEmpty()) {
            return "ews";
        }
        // The Graph rows are filtered in memory from the DataObject already read, not by a second
        // query.
        return graph.getRow("GraphMailServer", enabled("GraphMailServer")) != null ? "graph" : null;
    }

    public static Row getRowByAuthType(DataObject dataObject, String table, String column, MailAuthType authType) throws Exception {
        // Matches the auth type's id in the named column; the callers below treat a null result as
        // no matching row.
        return dataObject.getRow(table, new Criteria(Column.getColumn(table, column), MailAuthType.getId(authType), 0));
    }

    /** The incoming Graph server: the row not marked outgoing (the incoming save leaves ISINCOMING unset). */
    public static DataObject getIncomingGraphMailServer(boolean clone) throws Exception {
        Column isIncoming = Column.getColumn("GraphMailServer", "ISINCOMING");
        // A row whose ISINCOMING is true or null counts as incoming, so only a row saved with
        // false is seen as outgoing.
        return getGraphMailServer(new Criteria(isIncoming, Boolean.TRUE, 0).or(new Criteria(isIncoming, null, 0)), clone);
    }

    public static DataObject getOutgoingGraphMailServer(boolean clone, Long accountId) throws Exception {
        return getGraphMailServer(new Criteria(Column.getColumn("GraphMailServer", "ISINCOMING"), Boolean.FALSE, 0), clone);
    }

    /** The Graph server rows; clone gives a copy that the caller may change and save. */
    private static DataObject getGraphMailServer(Criteria criteria, boolean clone) throws Exception {
        DataObject graph = DataAccessUtil.getInstance().get("GraphMailServer", criteria);
        return clone ? (DataObject) graph.clone() : graph;
    }

    // ---- form ----

    /**
     * Refuses what the page must not save: 416 an address given twice in the aliases, 417 basic
     * authentication against Exchange Online (which accepts OAuth only), 415 a Graph client id
     * that the Graph server of the other direction already uses.
     */
    public void validateEmailForm(EMailDefForm form) throws Exception {
        // Any mailType other than incoming or outgoing, null included, skips every check.
        boolean incoming = "incoming".equals(form.getMailType());
        if (!incoming && !"outgoing".equals(form.getMailType())) {
            return;
        }
        String option = incoming ? form.getIncomingMailOption() : form.getOutgoingMailOption();
        // Only an auth type that parses to BASIC counts as basic; every other type, OAuth
        // included, takes the OAuth field choices below.
        boolean basic = MailAuthType.BASIC.equals(MailAuthType.fromValue(incoming ? form.getIncAuthType() : form.getOutAuthType()));
        if (incoming) {
            // The alias field depends on option and auth type. graph reads incGraphEmail; ews
            // reads the EWS address for basic or the EWS OAuth address otherwise; any other option
            // reads toEmail for basic or the Java OAuth address otherwise.
            String aliases = "graph".equals(option) ? form.getIncGraphEmail() : "ews".equals(option) ? (basic ? form.getIncomingEwsEmailAddress() : form.getIncEwsOauthEmail()) : (basic ? form.getToEmail() : form.getIncJavaOauthEmail());
            List<String> seen = new ArrayList<>();
            for (String alias : splitAliases(aliases)) {
                if (seen.contains(alias)) {
                    throw new MailException(416, alias);
                }
                seen.add(alias);
            }
        }
        if (basic) {
            // Only the EWS URL of either direction, or the incoming Java mail host, is checked;
            // outgoing Java mail and Graph leave server null and skip the host test.
            String server = "ews".equals(option) ? (incoming ? form.getIncomingEwsUrl() : form.getOutgoingEwsUrl()) : incoming && "javamail".equals(option) ? form.getIncomingHost() : null;
            // The match is on a substring after lower-casing, so a URL or host holding
            // office365.com or outlook.office.com in any case is refused, wherever it appears in
            // the string.
            if (server != null && (server.toLowerCase().contains("office365.com") || server.toLowerCase().contains("outlook.office.com"))) {
                throw new MailException(417, server);
            }
        }
        if ("graph".equals(option)) {
            String clientId = incoming ? form.getIncGraphOauthClientId() : form.getOutGraphOauthClientId();
            // Each direction is compared with the other: an incoming save looks at the outgoing
            // Graph row, and an outgoing save looks at the incoming one.
            Row other = (incoming ? getOutgoingGraphMailServer(false, null) : getIncomingGraphMailServer(false)).getRow("GraphMailServer");
            if (other != null && clientId != null) {
                Row credential = OauthUtil.getInstance().getOauthCredentialRow(other.getLong("OAUTHCREDENTIALID"));
                // The posted id is trimmed but compared with its case intact, so " abc " matches a
                // stored "abc" while "ABC" does not.
                if (credential != null && clientId.trim().equals(credential.getString("CLIENTID"))) {
                    throw new MailException(415, clientId);
                }
            }
        }
    }

    private static List<String> splitAliases(String aliases) {
        List<String> list = new ArrayList<>();
        if (aliases != null) {
            StringTokenizer tokens = new StringTokenizer(aliases, ", \n");
            while (tokens.hasMoreTokens()) {
                list.add(tokens.nextToken().trim().toLowerCase());
            }
        }
        return list;
    }

    /** The addresses of a comma, space or line separated list, lower case, joined by commas. */
    public String getAliasesAsString(String aliases) {
        return aliases == null ? null : String.join(",", splitAliases(aliases));
    }

    /** The request parameters of one OAuth section (named prefix + field) and changeClientSecret. */
    public static Properties extractOauthPropsFromRequest(HttpServletRequest request, String prefix) {
        Properties props = new Properties();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // Keys keep their full parameter name, prefix included. changeClientSecret is taken
            // whatever the prefix, and a parameter with several values contributes only its first.
            if (name.startsWith(prefix) || name.equals("changeClientSecret")) {
                props.setProperty(name, request.getParameter(name));
            }
        }
        return props;
    }

    // ---- settings in GlobalConfig ----

    /** Fetch interval, exception list, error folder and notification settings shared by every incoming server. */
    public HashMap<String, Object> getCommonMailProperties() {
        HashMap<String, Object> props = new HashMap<>();
        // There is one GlobalConfig row per setting, filtered by the CommonMailProperties
        // category; PARAMETER becomes the key and PARAMVALUE, which may be null, the value.
        Iterator<Row> rows = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), COMMON_PROPERTIES, 0)).getRows("GlobalConfig");
        while (rows.hasNext()) {
            Row row = rows.next();
            props.put(row.getString("PARAMETER"), row.getString("PARAMVALUE"));
        }
        return props;
    }

    /** Saves the shared settings of the form; a checkbox not posted is stored as false. */
    public void setCommonMailProperties(EMailDefForm form) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("fetchinterval", form.getFetchInterval());
        values.put("exceptionlist", form.getExceptionList());
        values.put("ERRORFOLDERNAME", form.getErrorFolderName());
        values.put("ERRORMAILSTHRESHOLD", form.getErrorFolderThreshold());
        values.put("disablenewrequest", checked(form.getDisableNewRequest()));
        values.put("maildebug", checked(form.getEnableDebug()));
        values.put("ERRORFOLDERENABLED", checked(form.getErrorFolderOption()));
        values.put("ERRORSTOPMAILFETCHING", checked(form.getStopMailFetching()));
        values.put("ERRORMAILNOTIFICATIONENABLED", checked(form.getErrorNotification()));
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // A null text field is not written, so its stored value stays. The checkbox entries
            // are never null because checked always gives "true" or "false", so an absent checkbox
            // overwrites the stored value with false.
            if (entry.getValue() != null) {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue(entry.getKey(), COMMON_PROPERTIES, entry.getValue().trim());
            }
        }
    }

    private static String checked(String value) {
        // A checked HTML checkbox with no value attribute posts "on". "on" or "true" in any case
        // gives "true"; anything else, null included, gives "false".
        return String.valueOf("on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value));
    }

    public void setSMTPAuthentication(boolean isRequired, Long accountId) {
        // accountId takes no part; IsRequired is one global value, stored as "true" or "false".
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("IsRequired", SMTP_AUTH, String.valueOf(isRequired));
    }

    public boolean isSMTPAuthRequired(Long accountId) {
        // A missing value parses to false.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsRequired", SMTP_AUTH));
    }

    public boolean isMailFetchingScheduleRunning() {
        // Only the exact text "running" counts; null or any other status reads as not running.
        return "running".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("Status", FETCH_SCHEDULE));
    }

    public void stopMailFetchingSchedule(String reason) {
        // Written as two separate updates; once Status is no longer "running",
        // isMailFetchingScheduleRunning returns false.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("Status", FETCH_SCHEDULE, "stopped");
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("StopReason", FETCH_SCHEDULE, reason);
    }

    // ---- ports ----

    public DataObject getMailPortDetails() {
        // Read with no criteria, and used by the methods below as the whole port table.
        return DataAccessUtil.getInstance().get("MailPortDetails", null);
    }

    /** {"basic": {"pop3": {"port": 110, "tls": false}, ...}, "oauth": {...}} for the page's protocol choices. */
    public JSONObject getMailPortDetailsJson(Long accountId) throws Exception {
        JSONObject json = new JSONObject();
        Iterator<Row> rows = getMailPortDetails().getRows("MailPortDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            // The auth type id becomes its enum name in lower case, which serves as the top-level
            // key; a second row with the same auth type and EMAILTYPE replaces the first.
            String authType = MailAuthType.fromId(row.getLong("AUTHTYPEID")).name().toLowerCase();
            if (!json.has(authType)) {
                json.put(authType, new JSONObject());
            }
            json.getJSONObject(authType).put(row.getString("EMAILTYPE"), new JSONObject().put("port", row.getLong("PORT")).put("tls", row.getBoolean("TLSENABLED")));
        }
        return json;
    }

    // ---- connectivity ----

    /**
     * Signs in to the enabled incoming server with its stored basic credentials: a JavaMail store
     * login for Java mail, an authenticated HTTP request to the service URL for EWS (Graph signs in with
     * OAuth only, so it is not checked here). Answers
     * {"status": success|failure, "message": ...}.
     */
    public JSONObject checkIncomingConnectivity(HttpServletRequest request, String incomingMailOption) {
        SDResourceBundle bnd = new SDResourceBundle(request);
        JSONObject result = new JSONObject();
        try {
            // Default key for a login that succeeds. An option other than javamail or ews, such as
            // graph or null, tries no login and reports the settings as saved instead.
            String message = "sdp.admin.email.connectivity.success";
            if ("javamail".equals(incomingMailOption)) {
                loginJavaMail();
            } else if ("ews".equals(incomingMailOption)) {
                loginEws();
            } else {
                message = "sdp.admin.email.addmailsettings.success";
            }
            result.put("status", "success").put("message", bnd.getString(message));
        } catch (Exception e) {
            logger.log(Level.INFO, "Incoming mail server connectivity check failed", e);
            // An exception with no message, such as a NullPointerException from a missing port
            // row, falls back to toString, so the alert still names the cause.
            result.put("status", "failure").put("message", bnd.getString("sdp.admin.email.connectivity.failure", new Object[]{e.getMessage() != null ? e.getMessage() : e.toString()}));
        }
        return result;
    }

    private Row enabledBasicRow(String table) throws Exception {
        // Only enabled rows whose AUTHTYPEID is BASIC qualify; an enabled OAuth server raises this
        // exception, which the caller turns into a failure alert.
        Row row = getRowByAuthType(DataAccessUtil.getInstance().get(table, enabled(table)), table, "AUTHTYPEID", MailAuthType.BASIC);
        if (row == null) {
            throw new IllegalStateException("No enabled server with basic authentication");
        }
        return row;
    }

    private void loginJavaMail() throws Exception {
        Row server = enabledBasicRow("IncomingMailServer");
        // The port row is found by the server's PORTID. Its EMAILTYPE is the JavaMail protocol
        // name, used both for the store and in the property keys, so "imap" gives
        // mail.imap.timeout.
        Row port = getMailPortDetails().getRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), server.getLong("PORTID"), 0));
        String protocol = port.getString("EMAILTYPE");
        Properties props = new Properties();
        // Connect and read timeouts of 15000 ms bound how long the page request waits on an
        // unreachable host.
        props.setProperty("mail." + protocol + ".connectiontimeout", "15000");
        props.setProperty("mail." + protocol + ".timeout", "15000");
        props.setProperty("mail." + protocol + ".starttls.enable", String.valueOf(port.getBoolean("TLSENABLED")));
        Store store = Session.getInstance(props).getStore(protocol);
        // connect throws on a refused connection or rejected credentials, so close is reached only
        // after a successful login.
        store.connect(server.getString("HOSTNAME"), port.getLong("PORT").intValue(), server.getString("USERNAME"), server.getString("USERPWD"));
        store.close();
    }

    private void loginEws() throws Exception {
        Row server = enabledBasicRow("IncomingEWSServer");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getString("SERVERURL")).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // USERNAME and USERPWD are joined as "user:pw", then UTF-8 encoded and Base64 encoded for
        // the Basic Authorization header.
        String login = server.getString("USERNAME") + ":" + server.getString("USERPWD");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        // getResponseCode sends the request; connection errors and timeouts throw here and surface
        // as a failure result.
        int status = connection.getResponseCode();
        connection.disconnect();
        // A status under 400 counts as success; 401 for wrong credentials, or any other 4xx or
        // 5xx, becomes an exception.
        if (status >= 400) {
            throw new IllegalStateException("HTTP " + status);
        }
    }

    // ---- history ----

    /**
     * Writes one MailConfigHistory entry: who, when, which module and operation, the changed values
     * of paramsMap and the server row saved. Secrets are never stored; a changed one is noted as "changed".
     */
    public void populateMailConfigHistory(DataObject oldDO, DataObject newDO, HashMap<String, Object> paramsMap) throws Exception {
        JSONObject details = new JSONObject();
        for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
            String key = entry.getKey();
            // Any key containing "secret" is dropped, and only a new_ key adds the marker. For
            // example, {"module":"m","new_client_secret":"x","host":"h"} gives details
            // {"module":"m","host":"h","client_secret":"changed"}.
            if (key.contains("secret")) {
                if (key.startsWith("new_")) {
                    details.put("client_secret", "changed");
                }
            } else if (entry.getValue() != null) {
                // Null values are skipped and the others are stored as text, so module and
                // operation appear in details as well as in their own columns.
                details.put(key, String.valueOf(entry.getValue()));
            }
        }
        if (newDO != null) {
            for (Map.Entry<String, String[]> table : SERVER_COLUMNS.entrySet()) {
                // Each server table's enabled row in the saved DataObject adds its listed columns;
                // putOpt leaves out columns whose value is null.
                Row row = newDO.getRow(table.getKey(), enabled(table.getKey()));
                if (row != null) {
                    JSONObject server = new JSONObject();
                    for (String column : table.getValue()) {
                        server.putOpt(column, row.get(column));
                    }
                    details.put("server", server);
                }
            }
        }
        Row history = new Row("MailConfigHistory");
        history.set("MODULE", paramsMap.get("module"));
        history.set("OPERATION", paramsMap.get("operation"));
        history.set("USERNAME", ServiceDeskUtil.getInstance().getLoginName());
        history.set("CHANGETIME", System.currentTimeMillis());
        history.set("DETAILS", details.toString());
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        dataObject.addRow(history);
        // The history row is added in a DataObject of its own, apart from the server rows of
        // newDO.
        ResourcesUtil.getInstance().add(dataObject);
        logger.log(Level.INFO, "Mail configuration history: {0} {1} by {2}: {3}", new Object[]{history.get("MODULE"), history.get("OPERATION"), history.get("USERNAME"), history.get("DETAILS")});
    }
}
