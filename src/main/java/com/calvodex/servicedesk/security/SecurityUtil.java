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
