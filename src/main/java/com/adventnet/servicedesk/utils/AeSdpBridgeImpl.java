package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The mail fetching side of AeSdpBridgeInterface: its state is kept in GlobalConfig, category MailFetching.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {
    @Override
    public void clearOutOfQuotaFlag() {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("OutOfQuota", "MailFetching", "false");
    }
}
