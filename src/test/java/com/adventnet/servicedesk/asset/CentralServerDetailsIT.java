/*
 * Integration tests that post the central server details page through WebClient, as an admin
 * client with remote() set, and then get the page to see what the server stored. Every post sends
 * fetch=false along with the form fields. The server holds one set of details shared by all tests,
 * so each test first posts the values it relies on. One test starts a local TLS server with a new
 * certificate and checks that the truststore file the server keeps under target/it-remote-home
 * appears and disappears as the protocol and the secureConnection flag change.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.WebClient;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CentralServerDetailsIT {
    private static final String PAGE = "/CentralServerDetails.do";

    /**
     * Builds an attribute pair as the page renders an input, for example field("apiKey", "K-123")
     * gives name="apiKey" value="K-123". A match needs the value attribute to follow the name
     * directly.
     */
    private static String field(String name, String value) {
        return "name=\"" + name + "\" value=\"" + value + "\"";
    }

    @Test
    void openShowsNoSiteAndEmptyFields() throws Exception {
        WebClient admin = WebClient.admin().remote();
        // A save with no detail fields, which the test expects to replace anything an earlier test
        // stored, so the get below shows the empty defaults.
        admin.post(PAGE, "fetch", "false");
        WebClient.Response page = admin.get(PAGE);
        assertEquals(200, page.status);
        // The third argument prints the whole page when the assertion fails.
        assertTrue(page.body.contains(field("siteName", "No site")), page.body);
        assertTrue(page.body.contains(field("serverName", "")));
        assertTrue(page.body.contains(field("apiKey", "")));
        // No operation_ element means a plain open shows neither the success nor the failure
        // banner of a save (see operation_failed below).
        assertFalse(page.body.contains("operation_"));
    }

    @Test
    void saveThenOpenShowsEveryValueAndTheProxy() throws Exception {
        WebClient admin = WebClient.admin().remote();
        WebClient.Response saved = admin.post(PAGE, "fetch", "false", "siteName", "Branch 7", "serverName", "central.example.test",
                "serverPort", "8443", "serverProtocol", "https", "apiKey", "K-123", "isProxyEnabled", "true",
                "proxyServerName", "proxy.example.test", "proxyServerPort", "3128", "proxyUserName", "pu", "proxyPassword", "pp");
        assertTrue(saved.body.contains("Central server details added successfully."), saved.body);
        String body = admin.get(PAGE).body;
        // The protocol and the proxy flag are checked as a selected option and a checked checkbox,
        // not as value pairs, because those controls render differently.
        for (String f : new String[] {field("siteName", "Branch 7"), field("serverName", "central.example.test"), field("serverPort", "8443"),
                "value=\"https\" selected", field("apiKey", "K-123"), "name=\"isProxyEnabled\" value=\"true\" checked",
                field("proxyServerName", "proxy.example.test"), field("proxyServerPort", "3128"), field("proxyUserName", "pu"),
                field("proxyPassword", "pp")}) {
            assertTrue(body.contains(f), f);
        }
    }

    @Test
    void httpsTrustsAnUntrustedServerOnlyWhenAskedAndHttpUndoesIt(@TempDir Path dir) throws Exception {
        File keys = dir.resolve("server.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "central", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start();
        // Waiting for exit code 0 makes sure the file is complete before it is loaded below.
        assertEquals(0, keytool.waitFor());
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            serverKeys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given because this socket only has to present its certificate;
        // null trust managers and random take the JDK defaults.
        context.init(kmf.getKeyManagers(), null, null);
        // A relative path, so it resolves only when the tests run from the directory whose target
        // folder holds the server's home.
        File store = new File("target/it-remote-home/truststores/DistributedAssetScan.p12");
        // Port 0 takes any free port, with a backlog of 5, bound to loopback only.
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Completes a handshake for each connection so the server under test receives the
            // certificate. A failed handshake is ignored while the socket is open. Once
            // try-with-resources closes the socket, accept throws, isClosed is true and the thread
            // ends.
            Thread accept = new Thread(() -> {
                while (true) {
                    try (SSLSocket socket = (SSLSocket) server.accept()) {
                        socket.startHandshake();
                    } catch (Exception e) {
                        if (server.isClosed()) {
                            return;
                        }
                    }
                }
            });
            // A daemon thread cannot keep the JVM running if the loop does not end.
            accept.setDaemon(true);
            accept.start();
            String port = String.valueOf(server.getLocalPort());
            WebClient admin = WebClient.admin().remote();
            admin.post(PAGE, "fetch", "false", "serverName", "127.0.0.1", "serverPort", port, "serverProtocol", "http");
            // https without secureConnection must not trust the self-signed certificate, so no
            // truststore file may exist afterwards.
            admin.post(PAGE, "fetch", "false", "serverName", "127.0.0.1", "serverPort", port, "serverProtocol", "https");
            assertFalse(store.exists());

            admin.post(PAGE, "fetch", "false", "serverName", "127.0.0.1", "serverPort", port, "serverProtocol", "https", "secureConnection", "on");
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                trusted.load(in, "truststore".toCharArray());
            }
            // getCertificateAlias gives null when no entry holds that certificate, so a non-null
            // alias shows that this exact generated certificate was imported.
            assertNotNull(trusted.getCertificateAlias(serverKeys.getCertificate("central")));

            // Switching back to http is expected to delete the truststore file.
            admin.post(PAGE, "fetch", "false", "serverName", "127.0.0.1", "serverPort", port, "serverProtocol", "http");
            assertFalse(store.exists());
        }
    }

    @Test
    void portThatIsNotANumberIsRefusedAndNothingStored() throws Exception {
        WebClient admin = WebClient.admin().remote();
        admin.post(PAGE, "fetch", "false", "serverName", "kept.example.test", "serverPort", "8080", "serverProtocol", "http");
        // "80a" is not a number, so this save must fail and leave the kept.example.test details in
        // place.
        WebClient.Response refused = admin.post(PAGE, "fetch", "false", "serverName", "other.example.test", "serverPort", "80a", "serverProtocol", "http");
        assertTrue(refused.body.contains("id=\"operation_failed\">Problem while adding central server details"), refused.body);
        String body = admin.get(PAGE).body;
        assertTrue(body.contains(field("serverName", "kept.example.test")));
        assertTrue(body.contains(field("serverPort", "8080")));
    }

    @Test
    void withoutTheRemoteSiteSettingEveryUserGetsAuthError() throws Exception {
        // Without remote() the page still answers 200, showing an error text instead of
        // redirecting or returning an error status.
        WebClient.Response page = WebClient.admin().post(PAGE, "fetch", "false", "serverName", "x.example.test");
        assertEquals(200, page.status);
        assertTrue(page.body.contains("Not authorised"), page.body);
    }
}
