package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

public class ProxySettingsUtil {

    private static final String TABLE = "ProxySettings";
    private static ProxySettingsUtil proxySettingsUtil = null;

    public static synchronized ProxySettingsUtil getInstance() {
        if (proxySettingsUtil == null) {
            proxySettingsUtil = new ProxySettingsUtil();
        }
        return proxySettingsUtil;
    }

    public void addUpdateProxyDetails(SDRequestWrapper request) throws Exception {
        DataObject proxyDO = ResourcesUtil.getInstance().get(TABLE, null);
        boolean exists = proxyDO.containsTable(TABLE);
        Row proxyRow = exists ? proxyDO.getFirstRow(TABLE) : new Row(TABLE);
        proxyRow.set("PROXYHOST", request.getParameter("proxyHost"));
        proxyRow.set("PROXYPORT", request.getParameter("proxyPort"));
        proxyRow.set("USERNAME", request.getParameter("proxyUserName"));
        proxyRow.set("PASSWORD", request.getParameter("proxyPassword"));
        if (exists) {
            proxyDO.updateRow(proxyRow);
            ResourcesUtil.getInstance().update(proxyDO);
        } else {
            proxyDO.addRow(proxyRow);
            ResourcesUtil.getInstance().add(proxyDO);
        }
    }

    public ProxySettingsForm getProxyDetails() throws Exception {
        DataObject proxyDO = ResourcesUtil.getInstance().get(TABLE, null);
        if (!proxyDO.containsTable(TABLE)) {
            return new ProxySettingsForm();
        }
        Row proxyRow = proxyDO.getFirstRow(TABLE);
        ProxySettingsForm proxyForm = new ProxySettingsForm();
        proxyForm.setProxyId(proxyRow.getLong("PROXYID"));
        proxyForm.setProxyHost(proxyRow.getString("PROXYHOST"));
        proxyForm.setProxyPort(proxyRow.getString("PROXYPORT"));
        proxyForm.setProxyUserName(proxyRow.getString("USERNAME"));
        proxyForm.setProxyPassword(proxyRow.getString("PASSWORD"));
        return proxyForm;
    }

    public Boolean isProxyConfigured() throws Exception {
        ProxySettingsForm proxyForm = getProxyDetails();
        return Boolean.valueOf(proxyForm.getProxyHost() != null && !proxyForm.getProxyHost().equals(""));
    }
}
