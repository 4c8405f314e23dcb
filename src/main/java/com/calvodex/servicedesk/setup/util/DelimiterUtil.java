package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The delimiters that mark fields in mails: the base delimiter and a module's own one, kept in
 * GlobalConfig (category Delimiter, parameter BaseDelimiter or the module name); the modules that
 * use them are the rows of category DelimiterModule whose value is true.
 */
public class DelimiterUtil {
    private static final DelimiterUtil INSTANCE = new DelimiterUtil();

    public static DelimiterUtil getInstance() {
        return INSTANCE;
    }

    /** The module's own delimiter, or the base delimiter when it has none. */
    public String getModuleBasedDelimiter(String module) {
        String delimiter = GlobalConfigUtil.getInstance().getGlobalConfigValue(module, "Delimiter");
        if (delimiter == null && !"BaseDelimiter".equals(module)) {
            return getModuleBasedDelimiter("BaseDelimiter");
        }
        return delimiter;
    }

    /** Each enabled module with the delimiter it uses, in the stored order. */
    public LinkedHashMap getEnabledModules() {
        LinkedHashMap<String, String> modules = new LinkedHashMap<>();
        Criteria enabled = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DelimiterModule", 0).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), "true", 0));
        Iterator<Row> rows = DataAccessUtil.getInstance().get("GlobalConfig", enabled).getRows("GlobalConfig");
        while (rows.hasNext()) {
            String module = rows.next().getString("PARAMETER");
            modules.put(module, getModuleBasedDelimiter(module));
        }
        return modules;
    }

    /** Stores each given delimiter (module or BaseDelimiter to value). */
    public void callForDelimiterUpdate(HashMap delimiters) throws Exception {
        for (Object entry : delimiters.entrySet()) {
            String module = (String) ((Map.Entry) entry).getKey();
            String value = (String) ((Map.Entry) entry).getValue();
            if (GlobalConfigUtil.getInstance().updateGlobalConfigValue(module, "Delimiter", value) == 0) {
                Row row = new Row("GlobalConfig");
                row.set("CATEGORY", "Delimiter");
                row.set("PARAMETER", module);
                row.set("PARAMVALUE", value);
                DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
                dataObject.addRow(row);
                ResourcesUtil.getInstance().add(dataObject);
            }
        }
    }
}
