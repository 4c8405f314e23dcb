package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Settings of the help desk portal this install serves.
 */
public class MDHSettings {
    private static final MDHSettings INSTANCE = new MDHSettings();

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    /** The portal's short name (setting portal.short.name), e.g. "helpdesk", "facility" or "hr". */
    public String getPortalShortNameForHelpdesk() {
        return ServiceDeskUtil.getSetting("portal.short.name");
    }
}
