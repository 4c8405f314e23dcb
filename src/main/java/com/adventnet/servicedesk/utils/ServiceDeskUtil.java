/*
 * Gives the pages shared helpers: the servlet request of the running thread, deployment settings
 * read once, request attributes for outcome messages, SystemLog rows, and attachment paths and
 * settings. As a request listener it puts each request into a ThreadLocal when the request starts
 * and clears it when the request ends. getLoginName, isUserContainsRole and the USERNAME of log
 * rows therefore see the caller of the current thread. getServerHomeDir, and through it
 * getAttachmentPath, rest on getSetting.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

/**
 * Common services of the pages. Registered in web.xml as a request listener, so that the login name and roles of
 * the current request can be read from anywhere in its thread.
 */
public class ServiceDeskUtil implements ServletRequestListener {
    private static final Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
    /**
     * Holds the request being served on this thread; outside a request it is empty, so the login
     * check answers null and the role check false.
     */
    private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();
    private static Properties settings;

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    public void requestInitialized(ServletRequestEvent event) {
        currentRequest.set((HttpServletRequest) event.getServletRequest());
    }

    public void requestDestroyed(ServletRequestEvent event) {
        // Removing the request keeps a pooled thread from carrying one user's request into its
        // next piece of work.
        currentRequest.remove();
    }

    /** A deployment setting of deployment.properties; a system property of the same name overrides it. */
    public static synchronized String getSetting(String key) {
        // Loaded once under the class lock; a missing resource makes load fail on the null stream,
        // which surfaces as IllegalStateException.
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = ServiceDeskUtil.class.getResourceAsStream("/deployment.properties")) {
                settings.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read deployment.properties", e);
            }
        }
        // The system property wins: with -Dserver.home=/opt/sd and server.home=data in the file,
        // the result is /opt/sd; null when neither has the key.
        return System.getProperty(key, settings.getProperty(key));
    }

    public static void rollback(String message) {
        // A failing rollback is only logged with the caller's message, so a caller already
        // handling an error is not thrown out of that path.
        try {
            ResourcesUtil.getInstance().getUserTransaction().rollback();
        } catch (Exception e) {
            logger.log(Level.SEVERE, message, e);
        }
    }

    public static void addSuccessMessage(HttpServletRequest request, String message) {
        request.setAttribute("operation_succeeded", message);
    }

    public static void addFailureMessage(HttpServletRequest request, String message, boolean isError) {
        request.setAttribute("operation_failed", message);
    }

    public String getLoginName() {
        return currentRequest.get() == null ? null : currentRequest.get().getRemoteUser();
    }

    public boolean isUserContainsRole(String role) {
        return currentRequest.get() != null && currentRequest.get().isUserInRole(role);
    }

    public boolean isAssetBuild() {
        // Anything but a case-insensitive "true", including a missing setting, gives false.
        return Boolean.parseBoolean(getSetting("asset.build"));
    }

    /** The server home folder of the server.home setting, made when missing. */
    public String getServerHomeDir() {
        // A relative setting resolves against the working folder, so data becomes a data folder
        // under it; the folder is made if missing and the mkdirs result is not checked.
        File home = new File(getSetting("server.home")).getAbsoluteFile();
        home.mkdirs();
        return home.getPath();
    }

    /** Writes an entry of the system log: logType 1 error, 2 information. */
    public void populateSystemLog(String module, String category, String message, String details, int logType, int operation) throws Exception {
        Row row = new Row("SystemLog");
        row.set("MODULE", module);
        row.set("CATEGORY", category);
        row.set("MESSAGE", message);
        row.set("DETAILS", details);
        row.set("LOGTYPE", logType);
        row.set("OPERATION", operation);
        // Null when no request is bound to this thread, such as in work run outside a request.
        row.set("USERNAME", getLoginName());
        row.set("LOGTIME", System.currentTimeMillis());
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        ResourcesUtil.getInstance().add(dataObject);
    }

    public void populateErrorLog(String module, String message, String details) throws Exception {
        // Error entries carry logType 1, no category and operation 0.
        populateSystemLog(module, null, message, details, 1, 0);
    }

    /** The folder of the attachments: the stored Attachment_Path, or the server home while none is stored. */
    public String getAttachmentPath() throws Exception {
        String path = GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path", "FileAttachment");
        // An empty stored value counts as unset, so both null and "" fall back to the server home.
        return path == null || path.isEmpty() ? getServerHomeDir() : path;
    }

    public String getAttachmentConfigParamValue(String parameter) {
        Row row = getAttachmentConfigCache().getRow("AttachmentConfig", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), parameter, 0));
        // Null when no AttachmentConfig row matches the parameter criterion.
        return row == null ? null : row.getString("PARAMVALUE");
    }

    /** The rows of AttachmentConfig as stored now. */
    public DataObject getAttachmentConfigCache() {
        return DataAccessUtil.getInstance().get("AttachmentConfig", null);
    }
}
