package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class AssetUtil {
    /** True on a remote-site install (the remote.site setting). */
    public static boolean isRemote = Boolean.parseBoolean(ServiceDeskUtil.getSetting("remote.site"));

    /** Adds the failure message of the error code from messages, else their "Default_Message". */
    public static void handleException(String errorCode, HttpServletRequest request, Hashtable messages) {
        Object message = errorCode == null ? null : messages.get(errorCode);
        ServiceDeskUtil.addFailureMessage(request, (String) (message != null ? message : messages.get("Default_Message")), true);
    }
}
