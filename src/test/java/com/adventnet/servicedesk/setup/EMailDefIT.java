/*
 * Integration tests that get and post the email settings page through WebClient. The mailType
 * parameter picks the tab, and the tests read back form values, the mailPorts port table the page
 * embeds as JSON, and the banners and status codes of saves. Helpers build the fixed parameters of
 * a parser or delimiter save, and refused tells an authorisation error page from a form. Saves
 * change server state that later gets read back, so each test saves the values it checks first.
 */
package com.adventnet.servicedesk.setup;

import static com.adventnet.servicedesk.WebClient.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.WebClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The email settings page: opening the tabs, the mail parser and the base delimiter. */
class EMailDefIT {
    private static final String PAGE = "/EMailDef.do";

    /**
     * Pulls the object literal assigned to mailPorts out of the script and parses it as JSON,
     * keyed by auth type, then protocol, then "port". The dot does not cross line breaks, so the
     * object must sit on one line. find failing fails the test.
     */
    private static JSONObject ports(String body) {
        Matcher m = Pattern.compile("var mailPorts = (\\{.*\\});").matcher(body);
        assertTrue(m.find());
        return new JSONObject(m.group(1));
    }

    private static boolean refused(WebClient.Response r) {
        // Requiring that no form is present keeps a form page that merely shows an error text from
        // counting as a refusal.
        return r.status == 200 && r.body.contains("Not authorised") && !r.body.contains("<form");
    }

    private static WebClient.Response saveParser(String... fields) throws Exception {
        // Puts four fixed pairs (eight strings) ahead of the caller's pairs, for example
        // saveParser("titleString", "x") posts ten strings. Leaving out parseEnabled posts the
        // checkbox as unticked.
        String[] pairs = new String[fields.length + 8];
        System.arraycopy(new String[]{"mailType", "mailparser", "mode", "update", "editEmailSetting", "true", "incAuthType", "basic"}, 0, pairs, 0, 8);
        System.arraycopy(fields, 0, pairs, 8, fields.length);
        return WebClient.admin().post(PAGE, pairs);
    }

    private static WebClient.Response saveDelimiter(WebClient client, String delimiter) throws Exception {
        // Takes the client so tests can choose who saves; every call here passes an admin client.
        return client.post(PAGE, "mailType", "delimiter", "mode", "updateDelimiters", "basedelimiter", delimiter);
    }

    @Test
    void openTheIncomingAndOutgoingTabs() throws Exception {
        WebClient.Response incoming = WebClient.admin().get(PAGE, "mailType", "incoming");
        assertEquals(200, incoming.status);
        assertTrue(incoming.body.contains("name=\"incomingHost\"") && incoming.body.contains("name=\"userPwd\""));
        // The port table is checked on two paths, oauth pop3 at 110 and basic tls at 587.
        assertEquals(110, ports(incoming.body).getJSONObject("oauth").getJSONObject("pop3").getInt("port"));
        assertEquals(587, ports(incoming.body).getJSONObject("basic").getJSONObject("tls").getInt("port"));
        assertTrue(incoming.body.contains("var rsaPublicKey = \"MII"));

        WebClient.Response outgoing = WebClient.admin().get(PAGE, "mailType", "outgoing");
        assertTrue(outgoing.body.contains("name=\"outgoingHost\"") && outgoing.body.contains("name=\"requireAuthentication\""));
        assertTrue(ports(outgoing.body).getJSONObject("basic").has("smtps"));

        // A post with a chosen protocol re-renders the incoming form with that protocol's port
        // filled in, 993 for imaps.
        WebClient.Response imaps = WebClient.admin().post(PAGE, "mailType", "incoming", "incomingEmailType", "imaps", "incAuthType", "basic");
        assertEquals("993", field(imaps.body, "incomingPort"));

        // A plain user is refused the incoming tab.
        assertTrue(refused(WebClient.user().get(PAGE, "mailType", "incoming")));
    }

    @Test
    void saveAndOpenTheMailParser() throws Exception {
        WebClient.Response saved = saveParser("parseEnabled", "on", "titleString", "New Ticket", "parseDelimiter", "$$");
        assertTrue(saved.body.contains("alert-success"));

        String body = WebClient.admin().get(PAGE, "mailType", "mailparser").body;
        assertTrue(body.contains("name=\"parseEnabled\" value=\"on\" checked"));
        assertEquals("New Ticket", field(body, "titleString"));
        assertEquals("$$", field(body, "parseDelimiter"));
        // The sample request text is built with the saved delimiter, so $$ replaces the ## form in
        // it.
        assertTrue(body.contains("$$OPERATION=AddRequest$$\n$$CATEGORY="));
        assertFalse(body.contains("##OPERATION"));
    }

    @Test
    void openAndSaveTheBaseDelimiter() throws Exception {
        String tab = WebClient.admin().get(PAGE, "mailType", "delimiter").body;
        assertTrue(tab.contains("name=\"basedelimiter\""));
        // The delimiter tab lists requests and notifications but no changes.
        assertTrue(tab.contains("<li>Requests: ") && tab.contains("<li>Notifications: ") && !tab.contains("Changes"));

        WebClient.Response saved = saveDelimiter(WebClient.admin(), "@@");
        assertEquals(200, saved.status);
        // A valid delimiter save answers with the bare body "success", not a page.
        assertEquals("success", saved.body);
        tab = WebClient.admin().get(PAGE, "mailType", "delimiter").body;
        assertEquals("@@", field(tab, "basedelimiter"));
        assertTrue(tab.contains("<li>Requests: @@</li>"));

        WebClient.Response invalid = saveDelimiter(WebClient.admin(), "ab");
        // A delimiter with letters is refused by a 302 redirect to the auth error page with
        // module=delimiter, not by an error banner.
        assertEquals(302, invalid.status);
        assertTrue(invalid.header("Location").endsWith("/jsp/AuthError.jsp?module=delimiter"));

        // Admin with remote() set is refused this tab.
        assertTrue(refused(WebClient.admin().remote().get(PAGE, "mailType", "delimiter")));
    }

    @Test
    void portLookupTakesThePostedProtocolAndAuthType() throws Exception {
        WebClient.Response oauth = WebClient.admin().post(PAGE, "mailType", "incoming", "incAuthType", "oauth", "incJavaOauthProto", "pop3s");
        // The expected port is read from the same page's mailPorts table, so the test holds
        // whatever numbers the table carries and checks only that the lookup used oauth and pop3s.
        assertEquals(ports(oauth.body).getJSONObject("oauth").getJSONObject("pop3s").get("port").toString(), field(oauth.body, "incJavaOauthPort"));

        WebClient.Response tls = WebClient.admin().post(PAGE, "mailType", "outgoing", "outAuthType", "basic", "outgoingEmailType", "tls");
        assertEquals(ports(tls.body).getJSONObject("basic").getJSONObject("tls").get("port").toString(), field(tls.body, "outgoingPort"));
        // Choosing tls also ticks the TLS checkbox.
        assertTrue(tls.body.contains("name=\"outgoingTlsEnabled\" value=\"true\" checked"));

        WebClient.Response unknown = WebClient.admin().post(PAGE, "mailType", "outgoing", "outAuthType", "basic", "outgoingEmailType", "x400");
        assertTrue(unknown.body.contains("alert-failure\">The port of the protocol x400 could not be found."));
    }

    @Test
    void parserStoresAnUntickedBoxAsFalseAndTrimsItsValues() throws Exception {
        // Leaving parseEnabled out stores it as false, and the padded values are expected to come
        // back trimmed.
        saveParser("titleString", "  Trimmed  ", "parseDelimiter", " % ");
        String body = WebClient.admin().get(PAGE, "mailType", "mailparser").body;
        // The checkbox renders with no checked attribute.
        assertTrue(body.contains("name=\"parseEnabled\" value=\"on\" >"));
        assertEquals("Trimmed", field(body, "titleString"));
        assertEquals("%", field(body, "parseDelimiter"));
        assertTrue(body.contains("%OPERATION=AddRequest%\n%CATEGORY="));
    }

    @Test
    void delimiterTakesOneToTenAllowedSymbols() throws Exception {
        // Ten symbols is the longest accepted delimiter.
        assertEquals("success", saveDelimiter(WebClient.admin(), "!@#$%^&!@#").body);
        // Refused in turn: empty, eleven symbols, a letter inside, and a trailing space, which
        // shows the delimiter is not trimmed before it is checked, unlike the parser fields.
        for (String invalid : new String[]{"", "!@#$%^&!@#$", "@a@", "@@ "}) {
            WebClient.Response r = saveDelimiter(WebClient.admin(), invalid);
            assertEquals(302, r.status, invalid);
            assertTrue(r.header("Location").endsWith("/jsp/AuthError.jsp?module=delimiter"), invalid);
        }
        // The page escapes & as &amp; in the attribute. Getting back the ten-symbol value shows
        // none of the refused saves overwrote it.
        assertEquals("!@#$%^&amp;!@#", field(WebClient.admin().get(PAGE, "mailType", "delimiter").body, "basedelimiter"));
    }
}
