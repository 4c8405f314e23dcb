package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URI;

/**
 * The stored OAuth client credentials and the address the authorization server sends the user back to.
 */
public class OauthUtil {
    private static final OauthUtil INSTANCE = new OauthUtil();

    public static OauthUtil getInstance() {
        return INSTANCE;
    }

    public Row getOauthCredentialRow(Long credentialId) {
        Criteria criteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credentialId, 0);
        return DataAccessUtil.getInstance().get("OauthCredential", criteria).getRow("OauthCredential");
    }

    /** The oauth.redirect.uri setting. */
    public static URI getRedirectUri() {
        return URI.create(ServiceDeskUtil.getSetting("oauth.redirect.uri"));
    }
}
