package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class AssetUtil {
    /** True on a remote-site install (the remote.site setting). */
    public static boolean isRemote = Boolean.parseBoolean(ServiceDeskUtil.getSetting("remote.site"));
    // == central ==
}
