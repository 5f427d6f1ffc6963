/*
 * Builds login-page models with real managers and a real host factory reading one mutable settings
 * map, and a mocked request for /jira/login.jsp. Tests call either the provider's instance
 * getContextMap or its static getContextMap, which takes the collaborators and a JSM flag
 * directly; since nothing is cached, settings a test adds take effect at once.
 */
package org.obredor.atlaskerb.saml;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.atlassian.sal.api.web.context.HttpContext;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.userlookup.UserLookupService;

class SSOLoginHookContextProviderTest {

    private static final String BASE_URL = "http://localhost:2990/jira";

    /**
     * Provider a alone has a position, hint, policy and domains; b is enabled and visible with
     * defaults, hidden is enabled but not visible, and off becomes visible but stays disabled.
     */
    private final Map<String, Object> settings = new HashMap<>(Map.of("idps", "a, b, hidden, off",
            "idp.a.enabled", "true", "idp.a.visible", "true", "idp.a.loginDisplayPosition", "2", "idp.a.sendLoginHint", "true",
            "idp.a.redirectPolicy", "KNOWN_DOMAIN", "idp.a.knownDomains", "a.com, a.org", "idp.b.enabled", "true",
            "idp.b.visible", "true", "idp.hidden.enabled", "true"));
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpContext httpContext = mock(HttpContext.class);
    /**
     * The factory lambda ignores the plugin key and hands out settings::get, so later puts reach
     * both managers.
     */
    private final KerbConfManager kerbConfManager = new KerbConfManager(key -> settings::get);
    private final IdpConfManager idpConfManager = new IdpConfManager(key -> settings::get);
    private final HostAppFactory hostAppFactory = new HostAppFactory(() -> BASE_URL);

    SSOLoginHookContextProviderTest() {
        // The field initializer's Map.of already holds its limit of ten pairs, so these entries go
        // in here.
        settings.putAll(Map.of("idp.off.visible", "true", "customLoginTexts", "loginButtonText=Sign in"));
        when(httpContext.getRequest()).thenReturn(request);
        when(request.getScheme()).thenReturn("http");
        when(request.getServerName()).thenReturn("localhost");
        when(request.getServerPort()).thenReturn(2990);
        when(request.getContextPath()).thenReturn("/jira");
        // These mocks make the request's base URL equal BASE_URL, and the URI lies outside the JSM
        // path.
        when(request.getRequestURI()).thenReturn("/jira/login.jsp");
    }

    private Map<String, Object> model(HttpContext context, boolean isJsm) {
        return SSOLoginHookContextProvider.getContextMap(kerbConfManager, idpConfManager, hostAppFactory.getInstance(), context,
                new UserLookupService(), isJsm);
    }

    private Object destination(String query, boolean isJsm) {
        when(request.getQueryString()).thenReturn(query);
        return model(httpContext, isJsm).get("destinationAfterRedirect");
    }

    @Test
    void buildsLoginPanelModel() {
        when(request.getCookies()).thenReturn(new Cookie[] {new Cookie("ksso_manual_login_after_logout", "true")});
        when(request.getQueryString()).thenReturn("os_destination=%2Fbrowse%2FX-1");
        Map<String, Object> model = new SSOLoginHookContextProvider(httpContext, hostAppFactory, idpConfManager, kerbConfManager,
                new RequireAdminServletDependencyBucket(new UserLookupService())).getContextMap(new HashMap<>());
        // Only a and b are enabled and visible; b's unset position 0 sorts before a's 2.
        assertEquals("[b, a]", model.get("visibleIdentityProviders").toString());
        // All four ids appear whatever their state; a keeps only its first known domain and the
        // rest map to "".
        assertEquals(Map.of("a", "a.com", "b", "", "hidden", "", "off", ""), model.get("idpIdHostedDomainMap"));
        // Hints are strings, "false" where sendLoginHint is unset.
        assertEquals(Map.of("a", "true", "b", "false", "hidden", "false", "off", "false"), model.get("loginHintMap"));
        assertEquals(true, model.get("shouldLoginManually"));
        assertEquals("Sign in", model.get("loginButtonText"));
        assertEquals(BASE_URL + "/browse/X-1", model.get("destinationAfterRedirect"));
        // The key is left out while no prevention setting is on.
        assertFalse(model.containsKey("isAllTraditionalLoginPrevented"));
    }

    @Test
    void resolvesDestinationAfterRedirect() {
        // An absolute destination already under the base URL is not prefixed twice.
        assertEquals(BASE_URL + "/browse/X-1", destination("os_destination=" + BASE_URL + "/browse/X-1", false));
        // With isJsm the relative destination goes under /servicedesk/customer, and the parameter
        // before os_destination is skipped.
        assertEquals(BASE_URL + "/servicedesk/customer/portal/1", destination("a=b&os_destination=%2Fportal%2F1", true));
        // The destination's own query survives decoding as ?q=1&o=2.
        assertEquals(BASE_URL + "/i?q=1&o=2", destination("os_destination=%2Fi%3Fq%3D1%26o%3D2", false));
        assertEquals("", model(null, false).get("destinationAfterRedirect"));
    }

    @Test
    void preventsTraditionalLoginUnderJsmOnly() {
        settings.putAll(Map.of("traditionalLoginJsmPrevented", "true", "usernamePasswordLinkEnabled", "true"));
        assertEquals(true, model(httpContext, false).get("shouldShowLoginWithUsernamePassword"));
        // Under /jira/servicedesk/customer the JSM prevention applies through the request URI even
        // though isJsm is false, and it also hides the username/password link.
        when(request.getRequestURI()).thenReturn("/jira/servicedesk/customer/user/login");
        Map<String, Object> model = model(httpContext, false);
        assertEquals(true, model.get("isTraditionalLoginPrevented"));
        assertEquals(true, model.get("isAllTraditionalLoginPrevented"));
        assertEquals(false, model.get("shouldShowLoginWithUsernamePassword"));
    }
}
