package org.obredor.atlaskerb.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/** URL decoding and the request's base URL. */
public final class HttpUrlUtils {

    /** UTF-8 URL decoding; null gives "". */
    public static String urlDecode(String s) {
        return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** As urlDecode, but a string that can't be decoded comes back unchanged. */
    public static String softUrlDecode(String s) {
        try {
            return urlDecode(s);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Scheme, host and port as the request has them, then the context path. */
    public static String getRequestBaseUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
    }
}
