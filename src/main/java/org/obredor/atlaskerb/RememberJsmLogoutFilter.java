/*
 * Sets a cookie on logout requests and otherwise passes requests through untouched. doFilter first
 * decides from the decoded query string and the request URI whether the request is a logout, and
 * hands any other request straight to the chain. On a logout it builds the cookie value from
 * identity-provider attributes in the HTTP session. It adds the cookie to the response and only
 * then continues the chain. The injected application properties feed the cookie's security
 * settings, and the provider manager resolves the session's provider id.
 */
package org.obredor.atlaskerb;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

@UnrestrictedAccess
public class RememberJsmLogoutFilter implements Filter {

    private final ApplicationProperties applicationProperties;
    private final IdpConfManager idpConfManager;

    @Inject
    RememberJsmLogoutFilter(@ComponentImport ApplicationProperties applicationProperties, IdpConfManager idpConfManager){
        this.applicationProperties = applicationProperties;
        this.idpConfManager = idpConfManager;
    }

    @Override
    public void init(FilterConfig filterConfig) {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        // This is a plain substring test on both parts, so "/logout" in the path, "?action=logout"
        // and any parameter value containing the word all count.
        boolean isLogout = HttpUrlUtils.softUrlDecode(req.getQueryString()).contains("logout") || StringUtils.contains(req.getRequestURI(), "logout");
        if (!isLogout) {
            chain.doFilter(req, res);
            return;
        }

        String cookieValue = "true"; // used for logout without federation
        // getSession() with no argument creates a session when none exists, so a logout request
        // always has one to read.
        String idpIdSessionKey = (String) req.getSession().getAttribute("ksso.idp.id.session.key");
        if (idpIdSessionKey != null) {
            IdpConfiguration idpConf = idpConfManager.getIdentityProviderById(idpIdSessionKey);
            // Optional parts follow in a fixed order, token then SAML data. Provider id "p", key
            // "k" and token "t" give "p#k#t" before encoding, but with no token and SAML data "s"
            // the result is "p#k#s", so position alone does not tell the parts apart.
            cookieValue = idpConf.getId() + "#" +idpIdSessionKey;

            String idTokenSessionKey = (String) req.getSession().getAttribute("ksso.oidc.idtoken");
            if (StringUtils.isNotBlank(idTokenSessionKey)) {
                cookieValue += "#" + idTokenSessionKey;
            }

            Object samlSessionIdentification = req.getSession().getAttribute("ksso.saml.session.identification");
            if (samlSessionIdentification != null) {
                cookieValue += "#" + samlSessionIdentification;
            }

            // '#'-separated identity provider data, Base64-encoded for the cookie
            cookieValue = Base64.getEncoder().encodeToString(cookieValue.getBytes(StandardCharsets.UTF_8));
        }
        Cookie cookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, "ksso_manual_login_after_logout", cookieValue);
        // The path is the context root, so the cookie goes with every request to the application,
        // not only the logout path.
        cookie.setPath(req.getContextPath() + "/");
        // The cookie is added before the chain runs, while the response can still take headers.
        res.addCookie(cookie);
        chain.doFilter(req, res);
    }

    @Override
    public void destroy() {}
}
