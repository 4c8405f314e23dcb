/*
 * Maps mail sign-in kinds between their names and their database ids. fromValue matches the name
 * ignoring case. getId reads the AUTHTYPEID of the MailAuthType row for the constant's name once,
 * under the class lock, and keeps it in the constant, so later calls and fromId reuse it.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * How a mail server signs in. The ids are the AUTHTYPEID values of table MailAuthType.
 */
public enum MailAuthType {
    BASIC("basic"), OAUTH("oauth");

    private final String value;
    private Long id;

    MailAuthType(String value) {
        this.value = value;
    }

    public static MailAuthType fromValue(String value) {
        for (MailAuthType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        // Unknown or null values give null, since equalsIgnoreCase(null) is false.
        return null;
    }

    public static MailAuthType fromId(Long id) throws Exception {
        for (MailAuthType type : values()) {
            // Each check may load that constant's id from the table the first time it is used.
            if (getId(type).equals(id)) {
                return type;
            }
        }
        return null;
    }

    public static synchronized Long getId(MailAuthType type) throws Exception {
        if (type.id == null) {
            Criteria criteria = new Criteria(Column.getColumn("MailAuthType", "NAME"), type.value, 0);
            type.id = (Long) DataAccessUtil.getInstance().get("MailAuthType", criteria).getFirstValue("MailAuthType", "AUTHTYPEID");
        }
        return type.id;
    }

    public static Long basicId() throws Exception {
        return getId(BASIC);
    }

    public static Long oauthId() throws Exception {
        return getId(OAUTH);
    }
}
