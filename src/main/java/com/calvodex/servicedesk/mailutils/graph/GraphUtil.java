package com.calvodex.servicedesk.mailutils.graph;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the Microsoft Graph mail client settings of each direction (endpoint, mailbox and OAuth
 * client) as the enabled Graph server rows give them.
 */
public class GraphUtil {
    private static final GraphUtil INSTANCE = new GraphUtil();
    private final Map<Boolean, Properties> clients = new HashMap<>();

    public static GraphUtil getInstance() {
        return INSTANCE;
    }

    /** Builds the client of one direction afresh from the stored rows; drops it when no Graph server is enabled. */
    public synchronized void reinitializeGraphClient(boolean isIncoming, Long accountId) throws Exception {
        clients.remove(isIncoming);
        Row server = (isIncoming ? MailUtilities.getIncomingGraphMailServer(false) : MailUtilities.getOutgoingGraphMailServer(false, accountId))
                .getRow("GraphMailServer", MailUtilities.enabled("GraphMailServer"));
        if (server == null) {
            return;
        }
        Row credential = OauthUtil.getInstance().getOauthCredentialRow(server.getLong("OAUTHCREDENTIALID"));
        Properties client = new Properties();
        client.setProperty("endpoint", server.getString("GRAPHENDPOINT"));
        client.setProperty("mailbox", server.getString("EMAILID"));
        client.setProperty("clientId", credential.getString("CLIENTID"));
        client.setProperty("tokenUrl", credential.getString("TOKENURL"));
        client.setProperty("scope", credential.getString("SCOPE"));
        clients.put(isIncoming, client);
    }
}
