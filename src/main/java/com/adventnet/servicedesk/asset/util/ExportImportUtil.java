/*
 * Reads the ServerConfiguration table into a Properties map of parameter name to value, through
 * one lazily created shared instance.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.Properties;

public class ExportImportUtil {

    private static ExportImportUtil exportImportUtil = null;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ExportImportUtil getInstance() {
        if (exportImportUtil == null) {
            exportImportUtil = new ExportImportUtil();
        }
        return exportImportUtil;
    }

    /**
     * The ServerConfiguration rows as SERVERPARAMETER -> VALUE. No caller shows what the flag
     * selects; every call reads the stored rows.
     */
    public Properties getServerProps(boolean flag) throws Exception {
        Properties serverProps = new Properties();
        DataObject serverConfigDO = DataAccessUtil.getInstance().get("ServerConfiguration", null);
        Iterator rows = serverConfigDO.getRows("ServerConfiguration");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String value = row.getString("VALUE");
            // Rows with a null VALUE are skipped because Properties, being a Hashtable, refuses
            // null values; a later row with the same SERVERPARAMETER replaces an earlier one.
            if (value != null) {
                serverProps.setProperty(row.getString("SERVERPARAMETER"), value);
            }
        }
        return serverProps;
    }
}
