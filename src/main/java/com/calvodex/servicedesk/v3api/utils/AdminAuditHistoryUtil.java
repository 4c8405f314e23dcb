package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdminAuditHistoryUtil {
	private static final Logger LOGGER = Logger.getLogger(AdminAuditHistoryUtil.class.getName());
	private static AdminAuditHistoryUtil instance;

	public static synchronized AdminAuditHistoryUtil getInstance() {
		if (instance == null) {
			instance = new AdminAuditHistoryUtil();
		}
		return instance;
	}

	public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, String description, Map<String, Object> paramMap) throws Exception {
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		long now = System.currentTimeMillis();
		for (FieldDiff diff : fieldDiffs) {
			Row row = new Row("AdminAuditHistory");
			row.set("MODULE", paramMap.get("module"));
			row.set("ENTITYID", paramMap.get("entityId"));
			row.set("OPERATION", paramMap.get("operation"));
			row.set("FIELD", diff.getField());
			row.set("OLDVALUE", String.valueOf(diff.getOldValue()));
			row.set("NEWVALUE", String.valueOf(diff.getNewValue()));
			row.set("DESCRIPTION", description);
			row.set("OPERATOR", ServiceDeskUtil.getInstance().getLoginName());
			row.set("AUDITTIME", now);
			dataObject.addRow(row);
			LOGGER.log(Level.INFO, "Audit {0}: {1} {2} -> {3}", new Object[] {paramMap.get("module"), diff.getField(), diff.getOldValue(), diff.getNewValue()});
		}
		ResourcesUtil.getInstance().add(dataObject);
	}
}
