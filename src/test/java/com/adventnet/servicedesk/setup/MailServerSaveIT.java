/*
 * Integration tests that drive the admin mail-server settings page over HTTP, posting forms the
 * way the page's script does and reading back what the page renders. Setup starts a GreenMail POP3
 * server with one user and pulls the RSA public key out of the page's script. enc uses that key to
 * encrypt passwords and client secrets before save posts them, and save merges its fixed fields
 * with each test's pairs. Each result is checked through the alert paragraph and by reopening the
 * tab to read field values and checked radio buttons. The GreenMail server and key are static and
 * shared by every test, and settings saved by one test stay stored in the app for the tests that
 * follow.
 */
package com.adventnet.servicedesk.setup;

import static com.adventnet.servicedesk.WebClient.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.WebClient;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Adding and updating mail servers, and the rules they rest on. The add path stores a second
 * server of a kind already stored, so each kind saved with mode=add here is saved by that one test only; the
 * others save with mode=update, as the page does once a server is stored. The EWS server is the web app itself,
 * which answers 401 to a wrong BASIC login.
 */
class MailServerSaveIT {
    private static final String PAGE = "/EMailDef.do";
    /**
     * The port comes from the it.port system property, or 18080 when it is unset, so EWS saves
     * point back at the running app under test.
     */
    private static final String EWS = "http://127.0.0.1:" + System.getProperty("it.port", "18080") + "/jsp/AuthError.jsp";
    private static final String REACHED = "Settings saved and the mail server was reached.";
    private static final String EMPTY_PASSWORD = "The password must not be empty.";
    private static final String EMPTY_SECRET = "Client Secret must not be empty.";
    /**
     * Only the start of the message; assertAlert matches text as a prefix, so whatever follows in
     * the alert is not checked.
     */
    private static final String OAUTH_SAVED = "Saved. Register the redirect URL";
    private static GreenMail mail;
    private static PublicKey key;

    @BeforeAll
    static void start() throws Exception {
        // A dynamic port means the POP3 port is only known after start; save and the assertions
        // read it back through getPop3().getPort().
        mail = new GreenMail(ServerSetupTest.POP3.dynamicPort());
        mail.start();
        // The incoming JavaMail test logs in as joe with enc("secret") and expects REACHED, and
        // with enc("wrong") expects the unreachable failure.
        mail.setUser("joe@x.test", "joe", "secret");
        // The key is the quoted Base64 text after "var rsaPublicKey = " in the incoming tab's
        // script; the assertion on the next line fails setup if the page carries none.
        Matcher m = Pattern.compile("var rsaPublicKey = \"([^\"]+)\"").matcher(WebClient.admin().get(PAGE, "mailType", "incoming").body);
        assertTrue(m.find());
        // The decoded bytes are read as an X.509 SubjectPublicKeyInfo, the form X509EncodedKeySpec
        // expects.
        key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(m.group(1))));
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    /** As the page's WebCrypto RSA-OAEP with SHA-256: SHA-256 for the MGF1 too (Java's named padding takes SHA-1 there). */
    private static String enc(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        // Values are encrypted as UTF-8 and sent as Base64 text; a value the page key did not
        // encrypt, such as the plain "user" in the last test, is refused by the server.
        return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    /** Posts the tab's form as the page does (its protocol fields are always sent), the given fields over those. */
    private static WebClient.Response save(String mailType, String mode, String... pairs) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        // Mode "add" sends addEmailSetting=true and any other mode sends editEmailSetting=true;
        // both auth types default to basic and can be overridden by the pairs.
        String[] base = {"mailType", mailType, "mode", mode, "add".equals(mode) ? "addEmailSetting" : "editEmailSetting", "true",
                "incAuthType", "basic", "outAuthType", "basic"};
        // The incoming tab always posts POP3 on the GreenMail port plus IMAP on 143 for JavaMail
        // OAuth; the outgoing tab posts SMTP on 25 for both.
        String[] tab = "incoming".equals(mailType)
                ? new String[]{"incomingEmailType", "pop3", "incomingPort", String.valueOf(mail.getPop3().getPort()), "incJavaOauthProto", "imap", "incJavaOauthPort", "143"}
                : new String[]{"outgoingEmailType", "smtp", "outgoingPort", "25", "outJavaOauthProto", "smtp", "outJavaOauthPort", "25"};
        // Later lists win: LinkedHashMap.put on an existing name keeps its first position but
        // replaces its value, so a test passing "incAuthType", "" blanks the base's "basic".
        for (String[] list : new String[][]{base, tab, pairs}) {
            // Lists are read as name/value pairs, so an odd-length list throws
            // ArrayIndexOutOfBoundsException on its last name.
            for (int i = 0; i < list.length; i += 2) {
                fields.put(list[i], list[i + 1]);
            }
        }
        // The map is flattened back to alternating names and values, the varargs form post takes,
        // with each name sent exactly once.
        List<String> flat = new ArrayList<>();
        fields.forEach((name, value) -> {
            flat.add(name);
            flat.add(value);
        });
        return WebClient.admin().post(PAGE, flat.toArray(new String[0]));
    }

    /**
     * Returns only the body; the response status is not checked here.
     */
    private static String open(String mailType) throws Exception {
        return WebClient.admin().get(PAGE, "mailType", mailType).body;
    }

    /** The ticked radio buttons of server type and authentication, e.g. "ews basic". */
    private static String selected(String body, String direction) {
        // The pattern needs value before checked in the tag, and only the first checked match of
        // each group is taken.
        Matcher option = Pattern.compile("name=\"" + direction + "MailOption\" value=\"(\\w+)\" checked").matcher(body);
        // The first three letters turn "incoming" into "inc" and "outgoing" into "out", matching
        // the incAuthType and outAuthType radio names.
        Matcher auth = Pattern.compile("name=\"" + direction.substring(0, 3) + "AuthType\" value=\"(\\w+)\" checked").matcher(body);
        assertTrue(option.find() && auth.find(), body);
        return option.group(1) + " " + auth.group(1);
    }

    private static void assertAlert(WebClient.Response r, String type, String text) {
        // The text must follow the opening tag directly, so a prefix is enough. On failure the
        // message is cut to the first alert paragraph, or left as the whole body when no alert
        // matches.
        assertTrue(r.body.contains("<p class=\"alert-" + type + "\">" + text), r.body.replaceAll("(?s).*?(<p class=\"alert.*?</p>).*", "$1"));
    }

    /**
     * Used to lay overrides after a base list; because save keeps the last value for a name, a
     * later pair such as "outGraphOauthClientId" replaces the one from oauthFields.
     */
    private static String[] join(String[] first, String... more) {
        String[] all = new String[first.length + more.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    /**
     * The client ID is the prefix plus "-id", so "outJavaOauth" gives "outJavaOauth-id", which the
     * outgoing test reads back.
     */
    private static String[] oauthFields(String prefix, String secret) {
        return new String[]{prefix + "ClientId", prefix + "-id", prefix + "ClientSecret", secret, prefix + "AuthUrl", "https://auth.x.test/authorize",
                prefix + "TokenUrl", "https://auth.x.test/token", prefix + "Scope", "mail"};
    }

    /**
     * Always an update of an EWS server with basic login; the extra pairs go last, so they can
     * override any of these fields, as the repeated-address check does.
     */
    private static WebClient.Response incomingEwsBasic(String url, String password, String... more) throws Exception {
        return save("incoming", "update", join(new String[]{"incomingMailOption", "ews", "incomingEwsUrl", url, "incomingEwsUsername", "user",
                "incomingEwsPassword", password, "incomingEwsEmailAddress", "ews@x.test"}, more));
    }

    @Test
    void addAnIncomingJavaMailServer() throws Exception {
        // An empty password with changePwd=true is refused before anything is stored, which the
        // next assertion checks by the absence of the host.
        WebClient.Response empty = save("incoming", "add", "incomingMailOption", "javamail", "incomingHost", "nobody.x.test", "userName", "joe",
                "userPwd", "", "changePwd", "true", "toEmail", "a@x.test");
        assertAlert(empty, "failure", EMPTY_PASSWORD);
        assertFalse(open("incoming").contains("nobody.x.test"));

        // Points at GreenMail on the loopback address with joe's real password, so the server's
        // connection check succeeds.
        WebClient.Response added = save("incoming", "add", "incomingMailOption", "javamail", "incomingHost", "127.0.0.1", "userName", "joe",
                "userPwd", enc("secret"), "changePwd", "true", "toEmail", "a@x.test, b@x.test");
        assertAlert(added, "success", REACHED);

        String page = open("incoming");
        assertEquals("127.0.0.1", field(page, "incomingHost"));
        assertEquals("joe", field(page, "userName"));
        // The list is stored without the space after the comma.
        assertEquals("a@x.test,b@x.test", field(page, "toEmail"));
        assertEquals(String.valueOf(mail.getPop3().getPort()), field(page, "incomingPort"));
        assertTrue(page.contains("<option selected>pop3</option>"));
        assertEquals("javamail basic", selected(page, "incoming"));
        // Once a server is stored, the page renders mode=update, which is why the other tests save
        // with update.
        assertEquals("update", field(page, "mode"));

        // The rest of the failure text after the colon is not checked, since it carries the mail
        // server's error.
        WebClient.Response wrong = save("incoming", "update", "incomingMailOption", "javamail", "incomingHost", "127.0.0.1", "userName", "joe",
                "userPwd", enc("wrong"), "changePwd", "true", "toEmail", "a@x.test, b@x.test");
        assertAlert(wrong, "failure", "Settings saved, but the mail server could not be reached: ");
    }

    @Test
    void addOutgoingServers() throws Exception {
        // The empty incAuthType overrides the base "basic", so this outgoing save sends no
        // incoming auth type.
        WebClient.Response basic = save("outgoing", "add", "outgoingMailOption", "javamail", "outgoingHost", "smtp.x.test", "altOutgoingHost", "smtp2.x.test",
                "senderName", "Help Desk", "fromEmail", "desk@x.test", "requireAuthentication", "true", "smtpUserName", "desk",
                "smtpPassword", enc("smtp-secret"), "changePwdSmtp", "true", "incAuthType", "");
        // An outgoing JavaMail save answers with a plain saved message and not REACHED.
        assertAlert(basic, "success", "Mail server settings saved.");
        String page = open("outgoing");
        assertEquals("smtp.x.test", field(page, "outgoingHost"));
        assertEquals("smtp2.x.test", field(page, "altOutgoingHost"));
        assertEquals("Help Desk", field(page, "senderName"));
        assertEquals("desk@x.test", field(page, "fromEmail"));
        assertEquals("desk", field(page, "smtpUserName"));
        assertTrue(page.contains("name=\"requireAuthentication\" value=\"true\" checked"));
        assertEquals("javamail basic", selected(page, "outgoing"));

        assertAlert(save("outgoing", "add", join(new String[]{"outgoingMailOption", "javamail", "outAuthType", "oauth", "outJavaOauthHost", "smtp.oauth.x.test",
                "outJavaOauthUsername", "desk", "outJavaOauthEmail", "oauth@x.test", "changeClientSecret", "true"}, oauthFields("outJavaOauth", enc("s1")))),
                "info", OAUTH_SAVED);
        page = open("outgoing");
        assertEquals("smtp.oauth.x.test", field(page, "outJavaOauthHost"));
        assertEquals("oauth@x.test", field(page, "outJavaOauthEmail"));
        assertEquals("outJavaOauth-id", field(page, "outJavaOauthClientId"));
        // The stored secret is not echoed back; the field only shows a "stored" placeholder.
        assertTrue(page.contains("name=\"outJavaOauthClientSecret\" data-encrypt placeholder=\"stored\""));
        assertEquals("javamail oauth", selected(page, "outgoing"));

        assertAlert(save("outgoing", "add", join(new String[]{"outgoingMailOption", "graph", "outAuthType", "oauth", "outGraphEndpoint", "https://graph.x.test",
                "outGraphEmail", "graph-out@x.test", "changeClientSecret", "true"}, oauthFields("outGraphOauth", enc("s2")))), "info", OAUTH_SAVED);
        page = open("outgoing");
        assertEquals("https://graph.x.test", field(page, "outGraphEndpoint"));
        assertEquals("graph-out@x.test", field(page, "outGraphEmail"));
        // Only the server type is compared for Graph; the auth half of the selection is ignored.
        assertEquals("graph", selected(page, "outgoing").split(" ")[0]);
    }

    @Test
    void updateTheIncomingServerKeepsThePasswordUnlessChanged() throws Exception {
        // The first save sets the password; the next one sends it empty without changePwd, so the
        // stored password is kept and the server is still reached.
        assertAlert(incomingEwsBasic(EWS, enc("user"), "changePwd", "true"), "success", REACHED);
        assertAlert(incomingEwsBasic(EWS, ""), "success", REACHED);
        assertEquals("ews basic", selected(open("incoming"), "incoming"));

        // The app answers 401 to the wrong BASIC login, which shows up after the colon in the
        // failure text.
        assertAlert(incomingEwsBasic(EWS, enc("bad"), "changePwd", "true"), "failure", "Settings saved, but the mail server could not be reached: HTTP 401");
        assertAlert(incomingEwsBasic(EWS, "", "changePwd", "true"), "failure", EMPTY_PASSWORD);
    }

    @Test
    void updateTheOutgoingServerKeepsThePasswordUnlessChanged() throws Exception {
        String[] ews = {"outgoingMailOption", "ews", "outgoingEwsUrl", "https://ews.x.test/EWS/Exchange.asmx", "outgoingEwsUsername", "desk",
                "ewsReplyAddress", "desk@x.test"};
        // Outgoing EWS saves report "Settings saved." and do not mention reaching the server.
        assertAlert(save("outgoing", "update", join(ews, "outgoingEwsPassword", enc("p1"), "changePwdSmtp", "true", "ewsSendersName", "First")),
                "success", "Settings saved.");
        assertAlert(save("outgoing", "update", join(ews, "outgoingEwsPassword", "", "changePwdSmtp", "true", "ewsSendersName", "Refused")),
                "failure", EMPTY_PASSWORD);
        // The refused save did not store its sender name "Refused"; the first one's "First" is
        // still shown.
        assertEquals("First", field(open("outgoing"), "ewsSendersName"));
        // An empty password without changePwdSmtp keeps the stored one and the save succeeds.
        assertAlert(save("outgoing", "update", join(ews, "outgoingEwsPassword", "", "ewsSendersName", "Second")), "success", "Settings saved.");
        String page = open("outgoing");
        assertEquals("Second", field(page, "ewsSendersName"));
        assertEquals("desk", field(page, "outgoingEwsUsername"));
        assertEquals("ews basic", selected(page, "outgoing"));

        assertAlert(save("outgoing", "update", join(new String[]{"outgoingMailOption", "ews", "outAuthType", "oauth", "outEwsOauthConnectUrl", "https://ews.x.test/o",
                "outEwsOauthUsername", "desk", "changeClientSecret", "true"}, oauthFields("outEwsOauth", enc("s3")))), "info", OAUTH_SAVED);
        assertEquals("ews oauth", selected(open("outgoing"), "outgoing"));
        // Going back to basic from OAuth works with an empty password, which leaves the password
        // stored by the earlier basic save in place.
        assertAlert(save("outgoing", "update", join(ews, "outgoingEwsPassword", "", "incAuthType", "")), "success", "Settings saved.");
        assertEquals("ews basic", selected(open("outgoing"), "outgoing"));
    }

    @Test
    void onlyTheSavedIncomingServerStaysEnabled() throws Exception {
        // Each save in this test switches the incoming server type, and the page then checks only
        // the last saved type.
        assertAlert(save("incoming", "update", join(new String[]{"incomingMailOption", "graph", "incAuthType", "oauth", "incGraphEndpoint", "https://graph.x.test",
                "incGraphEmail", "graph-in@x.test", "changeClientSecret", "true"}, oauthFields("incGraphOauth", enc("s4")))), "info", OAUTH_SAVED);
        String page = open("incoming");
        assertEquals("graph", selected(page, "incoming").split(" ")[0]);
        assertEquals("https://graph.x.test", field(page, "incGraphEndpoint"));

        assertAlert(save("incoming", "update", join(new String[]{"incomingMailOption", "ews", "incAuthType", "oauth", "incEwsOauthConnectUrl", "https://ews.x.test/o",
                "incEwsOauthUsername", "desk", "incEwsOauthEmail", "ews-oauth@x.test", "changeClientSecret", "true"}, oauthFields("incEwsOauth", enc("s5")))),
                "info", OAUTH_SAVED);
        page = open("incoming");
        assertEquals("ews oauth", selected(page, "incoming"));
        assertEquals("https://ews.x.test/o", field(page, "incEwsOauthConnectUrl"));

        assertAlert(save("incoming", "update", join(new String[]{"incomingMailOption", "javamail", "incAuthType", "oauth", "incJavaOauthHost", "imap.x.test",
                "incJavaOauthUsername", "desk", "incJavaOauthEmail", "O1@X.test o2@x.test,o3@x.test", "changeClientSecret", "true"}, oauthFields("incJavaOauth", enc("s6")))),
                "info", OAUTH_SAVED);
        page = open("incoming");
        assertEquals("javamail oauth", selected(page, "incoming"));
        assertEquals("o1@x.test,o2@x.test,o3@x.test", field(page, "incJavaOauthEmail"));

        // Saving EWS basic again moves the selection back from JavaMail OAuth.
        assertAlert(incomingEwsBasic(EWS, enc("user"), "changePwd", "true"), "success", REACHED);
        assertEquals("ews basic", selected(open("incoming"), "incoming"));
    }

    @Test
    void emptyClientSecretIsRefusedOnlyWhenItIsToBeChanged() throws Exception {
        String[] java = {"incomingMailOption", "javamail", "incAuthType", "oauth", "incJavaOauthHost", "imap.x.test", "incJavaOauthUsername", "desk",
                "incJavaOauthEmail", "secret@x.test"};
        // The first save stores a client secret, which the later saves rely on.
        assertAlert(save("incoming", "update", join(join(java, oauthFields("incJavaOauth", enc("s7"))), "changeClientSecret", "true")), "info", OAUTH_SAVED);
        // The later incJavaOauthHost pair overrides the host, so its absence on the page proves
        // the refused save stored nothing.
        WebClient.Response refused = save("incoming", "update", join(join(java, oauthFields("incJavaOauth", "")), "changeClientSecret", "true", "incJavaOauthHost", "refused.x.test"));
        assertAlert(refused, "failure", EMPTY_SECRET);
        assertFalse(open("incoming").contains("refused.x.test"));
        // Without changeClientSecret an empty secret keeps the stored one and the save succeeds.
        assertAlert(save("incoming", "update", join(java, oauthFields("incJavaOauth", ""))), "info", OAUTH_SAVED);
    }

    @Test
    void validationRefusesRepeatedAliasesBasicExchangeOnlineAndASharedGraphClient() throws Exception {
        // The addresses differ only in case and are reported as one repeated address in lowercase.
        assertAlert(incomingEwsBasic(EWS, "", "incomingEwsEmailAddress", "d@x.test, D@x.test"), "failure", "The email address d@x.test is given more than once.");
        // The office365 host with basic login is refused, and the following assertion shows it is
        // not stored.
        assertAlert(incomingEwsBasic("https://outlook.office365.com/EWS/Exchange.asmx", ""), "failure",
                "Exchange Online does not accept basic authentication. Choose OAuth.");
        assertFalse(open("incoming").contains("office365"));

        // Stores the incoming Graph client ID "incGraphOauth-id" that the outgoing save then tries
        // to reuse.
        assertAlert(save("incoming", "update", join(new String[]{"incomingMailOption", "graph", "incAuthType", "oauth", "incGraphEndpoint", "https://graph.x.test",
                "changeClientSecret", "true"}, oauthFields("incGraphOauth", enc("s8")))), "info", OAUTH_SAVED);
        // The appended pair replaces the outgoing client ID with the incoming one, which the
        // outgoing Graph save must refuse.
        String[] shared = join(oauthFields("outGraphOauth", enc("s9")), "outGraphOauthClientId", "incGraphOauth-id");
        assertAlert(save("outgoing", "update", join(new String[]{"outgoingMailOption", "graph", "outAuthType", "oauth", "outGraphEndpoint", "https://shared.x.test",
                "changeClientSecret", "true"}, shared)), "failure", "The client ID incGraphOauth-id is already used by the other Microsoft Graph mail server.");
        assertFalse(open("outgoing").contains("shared.x.test"));
    }

    @Test
    void aPasswordNotEncryptedWithThePageKeyIsRefused() throws Exception {
        // "user" is sent as plain text, not encrypted with the page key; the ?plain suffix makes
        // the URL unique, so the next assertion can show it was not stored.
        assertAlert(incomingEwsBasic(EWS + "?plain", "user", "changePwd", "true"), "failure", "The password could not be encrypted.");
        assertFalse(open("incoming").contains(EWS + "?plain"));
    }
}
