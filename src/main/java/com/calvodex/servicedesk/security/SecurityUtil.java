package com.calvodex.servicedesk.security;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.json.JSONObject;

public class SecurityUtil {
    private static final SecurityUtil INSTANCE = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /** The host part of a value that may be written as a URL: no scheme, no path, query or fragment. */
    public String removeURLCharacters(String value) {
        if (value == null) {
            return null;
        }
        return value.trim().replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replaceFirst("[/?#].*$", "");
    }

    // == email ==

    private java.security.KeyPair rsaKeyPair;

    /**
     * The server's RSA key pair, made on first use and kept under the server home folder (conf/rsa-private.der,
     * conf/rsa-public.der), so that pages that encrypted with the public key can still be read after a restart.
     */
    private synchronized java.security.KeyPair getRSAKeyPair() throws Exception {
        if (rsaKeyPair == null) {
            java.nio.file.Path dir = java.nio.file.Paths.get(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getServerHomeDir(), "conf");
            java.nio.file.Path privateFile = dir.resolve("rsa-private.der");
            java.nio.file.Path publicFile = dir.resolve("rsa-public.der");
            java.security.KeyFactory factory = java.security.KeyFactory.getInstance("RSA");
            if (java.nio.file.Files.exists(privateFile) && java.nio.file.Files.exists(publicFile)) {
                rsaKeyPair = new java.security.KeyPair(
                        factory.generatePublic(new java.security.spec.X509EncodedKeySpec(java.nio.file.Files.readAllBytes(publicFile))),
                        factory.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(java.nio.file.Files.readAllBytes(privateFile))));
            } else {
                java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                rsaKeyPair = generator.generateKeyPair();
                java.nio.file.Files.createDirectories(dir);
                java.nio.file.Files.write(publicFile, rsaKeyPair.getPublic().getEncoded());
                java.nio.file.Files.write(privateFile, rsaKeyPair.getPrivate().getEncoded());
            }
        }
        return rsaKeyPair;
    }

    /** The public key (X.509 SubjectPublicKeyInfo, Base64) that pages encrypt passwords and secrets with. */
    public String getRSAPublicKey() throws Exception {
        return java.util.Base64.getEncoder().encodeToString(getRSAKeyPair().getPublic().getEncoded());
    }

    /**
     * Decrypts a value that a page encrypted with the public key: RSA-OAEP with SHA-256 (WebCrypto's RSA-OAEP,
     * hash SHA-256), Base64. A value that does not decrypt fails with ER_PASSWORD_ENCRYPT_FAILED.
     */
    public String decryptDataWithRSA(String encrypted) throws com.adventnet.servicedesk.ServiceDeskException {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, getRSAKeyPair().getPrivate(), new javax.crypto.spec.OAEPParameterSpec("SHA-256", "MGF1",
                    java.security.spec.MGF1ParameterSpec.SHA256, javax.crypto.spec.PSource.PSpecified.DEFAULT));
            return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encrypted.trim())), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new com.adventnet.servicedesk.ServiceDeskException("Cannot decrypt the value: " + e, "ER_PASSWORD_ENCRYPT_FAILED");
        }
    }

    // == api ==
    /** The allowed extensions and their MIME types: the shipped list and the custom ones stored in AttachmentConfig. */
    public Map<String, List<String>> getExtnVsMimeTypeList() throws IOException {
        Properties shipped = new Properties();
        try (InputStream in = SecurityUtil.class.getResourceAsStream("/attachment-mime-types.properties")) {
            shipped.load(in);
        }
        Map<String, List<String>> extnVsMimeTypes = new TreeMap<>();
        for (String extn : shipped.stringPropertyNames()) {
            extnVsMimeTypes.put(extn, new ArrayList<>(Arrays.asList(shipped.getProperty(extn).split(","))));
        }
        String custom = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("CustomExtenstionsAndTypes");
        if (custom != null) {
            JSONObject customTypes = new JSONObject(custom);
            for (String extn : customTypes.keySet()) {
                List<String> types = extnVsMimeTypes.computeIfAbsent(extn, k -> new ArrayList<>());
                customTypes.getJSONArray(extn).forEach(type -> types.add((String) type));
            }
        }
        return extnVsMimeTypes;
    }
}
