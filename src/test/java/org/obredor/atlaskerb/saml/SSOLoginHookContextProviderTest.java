package org.obredor.atlaskerb.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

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

    private final Map<String, Object> settings = new HashMap<>(Map.of("idps", "a, b, hidden, off",
            "idp.a.enabled", "true", "idp.a.visible", "true", "idp.a.loginDisplayPosition", "2", "idp.a.sendLoginHint", "true",
            "idp.a.redirectPolicy", "KNOWN_DOMAIN", "idp.a.knownDomains", "a.com, a.org", "idp.hidden.enabled", "true",
            "idp.off.visible", "true", "customLoginTexts", "loginButtonText=Sign in"));
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpContext httpContext = mock(HttpContext.class);
    private final KerbConfManager kerbConfManager = new KerbConfManager(key -> settings::get);
    private final IdpConfManager idpConfManager = new IdpConfManager(key -> settings::get);
    private final HostAppFactory hostAppFactory = new HostAppFactory(() -> "http://localhost:2990/jira");

    SSOLoginHookContextProviderTest() {
        settings.putAll(Map.of("idp.b.enabled", "true", "idp.b.visible", "true", "idp.b.loginDisplayPosition", "1"));
        when(httpContext.getRequest()).thenReturn(request);
        when(request.getScheme()).thenReturn("http");
        when(request.getServerName()).thenReturn("localhost");
        when(request.getServerPort()).thenReturn(2990);
        when(request.getContextPath()).thenReturn("/jira");
        when(request.getRequestURI()).thenReturn("/jira/login.jsp");
    }

    private Map<String, Object> model(HttpContext context) {
        return new SSOLoginHookContextProvider(context, hostAppFactory, idpConfManager, kerbConfManager,
                new RequireAdminServletDependencyBucket(new UserLookupService())).getContextMap(new HashMap<>());
    }

    private Object destination(String query, boolean isJsm) {
        when(request.getQueryString()).thenReturn(query);
        return SSOLoginHookContextProvider.getContextMap(kerbConfManager, idpConfManager, hostAppFactory.getInstance(), httpContext,
                new UserLookupService(), isJsm).get("destinationAfterRedirect");
    }

    @Test
    void buildsLoginPanelModel() {
        when(request.getCookies()).thenReturn(new Cookie[] {new Cookie("ksso_manual_login_after_logout", "true")});
        when(request.getQueryString()).thenReturn("os_destination=%2Fbrowse%2FX-1");
        Map<String, Object> model = model(httpContext);
        assertEquals("[b, a]", model.get("visibleIdentityProviders").toString());
        assertEquals(Map.of("a", "a.com", "b", "", "hidden", "", "off", ""), model.get("idpIdHostedDomainMap"));
        assertEquals(Map.of("a", "true", "b", "false", "hidden", "false", "off", "false"), model.get("loginHintMap"));
        assertEquals(true, model.get("shouldLoginManually"));
        assertEquals("Sign in", model.get("loginButtonText"));
        assertEquals("http://localhost:2990/jira/browse/X-1", model.get("destinationAfterRedirect"));
        assertEquals(false, model.get("isTraditionalLoginPrevented"));
        assertFalse(model.containsKey("isAllTraditionalLoginPrevented"));
    }

    @Test
    void resolvesDestinationAfterRedirect() {
        assertEquals("http://localhost:2990/jira/browse/X-1", destination("os_destination=http%3A%2F%2Flocalhost%3A2990%2Fjira%2Fbrowse%2FX-1", false));
        assertEquals("http://localhost:2990/jira/servicedesk/customer/portal/1", destination("a=b&os_destination=%2Fportal%2F1", true));
        assertEquals("http://localhost:2990/jira/secure/Dashboard.jspa", destination("destination=secure/Dashboard.jspa", false));
        assertEquals("http://localhost:2990/jira/100%zz", destination("os_destination=100%2525zz", false));
    }

    @Test
    void preventsTraditionalLoginUnderJsmOnly() {
        settings.putAll(Map.of("traditionalLoginJsmPrevented", "true", "usernamePasswordLinkEnabled", "true"));
        assertEquals(false, model(httpContext).get("isAllTraditionalLoginPrevented"));
        assertEquals(true, model(httpContext).get("shouldShowLoginWithUsernamePassword"));
        when(request.getRequestURI()).thenReturn("/jira/servicedesk/customer/user/login");
        Map<String, Object> model = model(httpContext);
        assertEquals(true, model.get("isTraditionalLoginPrevented"));
        assertEquals(true, model.get("isAllTraditionalLoginPrevented"));
        assertEquals(false, model.get("shouldShowLoginWithUsernamePassword"));
    }

    @Test
    void buildsModelWithoutHttpContext() {
        Map<String, Object> model = model(null);
        assertEquals(false, model.get("shouldLoginManually"));
        assertEquals("", model.get("destinationAfterRedirect"));
    }
}
