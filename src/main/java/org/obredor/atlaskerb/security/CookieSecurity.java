package org.obredor.atlaskerb.security;

import com.atlassian.sal.api.ApplicationProperties;

import javax.servlet.http.Cookie;

/** Cookies that are Secure when the application is served over https. */
public final class CookieSecurity {

    public static Cookie cookieWithDynamicSecurity(ApplicationProperties applicationProperties, String name, String value) {
        Cookie cookie = new Cookie(name, value);
        cookie.setHttpOnly(true);
        cookie.setSecure(applicationProperties.getBaseUrl().startsWith("https"));
        return cookie;
    }
}
