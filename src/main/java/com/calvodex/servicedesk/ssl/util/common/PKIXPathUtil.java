package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class PKIXPathUtil {

    private static final Logger logger = Logger.getLogger(PKIXPathUtil.class.getName());
    private static final int TIMEOUT = 10000;
    private static final char[] STORE_PASSWORD = "truststore".toCharArray();
    private static PKIXPathUtil pkixPathUtil = null;

    public static synchronized PKIXPathUtil getInstance() {
        if (pkixPathUtil == null) {
            pkixPathUtil = new PKIXPathUtil();
        }
        return pkixPathUtil;
    }

    /**
     * Handshakes with host:port (through the HTTP proxy of the proxy json, if given) trusting the
     * JVM's trust store only: a module's own store is what this check decides about.
     */
    public JSONObject getHandshakeStatus(String host, int port, JSONObject proxy) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        ChainRecorder recorder = new ChainRecorder((X509TrustManager) tmf.getTrustManagers()[0]);
        JSONObject result = new JSONObject();
        try {
            handshake(host, port, proxy, recorder);
            result.put("status", "success");
        } catch (IOException e) {
            logger.log(Level.INFO, "Handshake with " + host + ":" + port + " failed: " + e);
            result.put("status", "failed");
            result.put("message", String.valueOf(e.getMessage()));
            if (recorder.untrusted) {
                result.put("type", "warning");
                result.put("code", 4001);
            } else {
                result.put("type", "error");
            }
        }
        return result;
    }

    public boolean isCustomTrustStoreConfigured(String module) {
        return getTrustStoreFile(module).exists();
    }

    /**
     * Trusts the certificate chain that host:port presents for the module: add starts the module's
     * store afresh, otherwise the chain is put into the stored one.
     */
    public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean add, JSONObject proxy, JSONObject paramMap) throws Exception {
        ChainRecorder recorder = new ChainRecorder(null);
        handshake(host, port, proxy, recorder);
        File storeFile = getTrustStoreFile(module);
        KeyStore store = loadTrustStore(add ? null : storeFile);
        for (int i = 0; i < recorder.chain.length; i++) {
            store.setCertificateEntry(host + ":" + port + "-" + i, recorder.chain[i]);
        }
        saveTrustStore(store, storeFile);
        audit(module, "Certificate of " + host + ":" + port + " trusted", paramMap);
    }

    /**
     * Removes the certificate of the given alias from the module's store, or the whole store when
     * no alias is given.
     */
    public void removeCustomTrustStore(String module, String alias, JSONObject paramMap) throws Exception {
        File storeFile = getTrustStoreFile(module);
        if (alias == null) {
            if (!storeFile.delete()) {
                throw new IOException("Could not delete " + storeFile);
            }
        } else {
            KeyStore store = loadTrustStore(storeFile);
            store.deleteEntry(alias);
            saveTrustStore(store, storeFile);
        }
        audit(module, "Custom trust removed", paramMap);
    }

    private File getTrustStoreFile(String module) {
        return new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "truststores" + File.separator + module + ".p12");
    }

    private KeyStore loadTrustStore(File storeFile) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (storeFile == null) {
            store.load(null, null);
        } else {
            try (InputStream in = new FileInputStream(storeFile)) {
                store.load(in, STORE_PASSWORD);
            }
        }
        return store;
    }

    private void saveTrustStore(KeyStore store, File storeFile) throws Exception {
        storeFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(storeFile)) {
            store.store(out, STORE_PASSWORD);
        }
    }

    private void audit(String module, String message, JSONObject paramMap) throws Exception {
        ServiceDeskUtil.getInstance().populateSystemLog(module, "TrustStore", message, String.valueOf(paramMap), 2, 0);
    }

    private void handshake(String host, int port, JSONObject proxy, X509TrustManager trustManager) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { trustManager }, null);
        try (Socket socket = connect(host, port, proxy);
             SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true)) {
            sslSocket.startHandshake();
        }
    }

    private Socket connect(String host, int port, JSONObject proxy) throws IOException {
        Socket socket = new Socket();
        boolean viaProxy = proxy != null && proxy.has("proxy_host");
        socket.connect(viaProxy ? new InetSocketAddress(proxy.getString("proxy_host"), proxy.optInt("proxy_port", 80)) : new InetSocketAddress(host, port), TIMEOUT);
        socket.setSoTimeout(TIMEOUT);
        if (viaProxy) {
            StringBuilder connect = new StringBuilder("CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n");
            if (proxy.has("proxy_username")) {
                String credentials = proxy.getString("proxy_username") + ":" + proxy.optString("proxy_password");
                connect.append("Proxy-Authorization: Basic ").append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append("\r\n");
            }
            socket.getOutputStream().write(connect.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            String status = readLine(in);
            if (!status.matches("HTTP/1\\.[01] 2\\d\\d.*")) {
                socket.close();
                throw new IOException("Proxy refused CONNECT: " + status);
            }
            while (!readLine(in).isEmpty()) {
            }
        }
        return socket;
    }

    private String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("Proxy closed the connection");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static class ChainRecorder implements X509TrustManager {

        private final X509TrustManager trustManager;
        private X509Certificate[] chain = null;
        private boolean untrusted = false;

        ChainRecorder(X509TrustManager trustManager) {
            this.trustManager = trustManager;
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            this.chain = chain;
            if (trustManager != null) {
                try {
                    trustManager.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    untrusted = true;
                    throw e;
                }
            }
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Client certificates are not checked here");
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
