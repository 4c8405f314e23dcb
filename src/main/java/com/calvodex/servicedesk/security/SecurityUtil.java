package com.calvodex.servicedesk.security;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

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

    private KeyPair rsaKeyPair;

    /**
     * The server's RSA key pair, made on first use and kept under the server home folder (conf/rsa-private.der,
     * conf/rsa-public.der), so that pages that encrypted with the public key can still be read after a restart.
     */
    private synchronized KeyPair getRSAKeyPair() throws Exception {
        if (rsaKeyPair == null) {
            Path dir = Paths.get(ServiceDeskUtil.getInstance().getServerHomeDir(), "conf");
            Path privateFile = dir.resolve("rsa-private.der");
            Path publicFile = dir.resolve("rsa-public.der");
            KeyFactory factory = KeyFactory.getInstance("RSA");
            if (Files.exists(privateFile) && Files.exists(publicFile)) {
                rsaKeyPair = new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicFile))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile))));
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                rsaKeyPair = generator.generateKeyPair();
                Files.createDirectories(dir);
                Files.write(publicFile, rsaKeyPair.getPublic().getEncoded());
                Files.write(privateFile, rsaKeyPair.getPrivate().getEncoded());
            }
        }
        return rsaKeyPair;
    }

    /** The public key (X.509 SubjectPublicKeyInfo, Base64) that pages encrypt passwords and secrets with. */
    public String getRSAPublicKey() throws Exception {
        return Base64.getEncoder().encodeToString(getRSAKeyPair().getPublic().getEncoded());
    }

    /**
     * Decrypts a value that a page encrypted with the public key: RSA-OAEP with SHA-256 (WebCrypto's RSA-OAEP,
     * hash SHA-256), Base64. A value that does not decrypt fails with ER_PASSWORD_ENCRYPT_FAILED.
     */
    public String decryptDataWithRSA(String encrypted) throws ServiceDeskException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, getRSAKeyPair().getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ServiceDeskException("Cannot decrypt the value: " + e, "ER_PASSWORD_ENCRYPT_FAILED");
        }
    }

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
