package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The mail fetching side of AeSdpBridgeInterface: its state is kept in GlobalConfig, category MailFetching.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {
    @Override
    public void clearOutOfQuotaFlag() {
        UpdateQueryImpl query = new UpdateQueryImpl("GlobalConfig");
        query.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailFetching", 0)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "OutOfQuota", 0)));
        query.setUpdateColumn("PARAMVALUE", "false");
        ResourcesUtil.getInstance().update(query);
    }
}
