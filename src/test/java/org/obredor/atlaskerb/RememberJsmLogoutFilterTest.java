/*
 * Runs RememberJsmLogoutFilter on mocked servlet objects under context path /jira, with settings
 * that name only the provider okta, and checks the cookie it adds, if any. Each run must pass the
 * request down the chain and add at most one cookie.
 */
package org.obredor.atlaskerb;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.Base64;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.obredor.atlaskerb.saml.IdpConfManager;

class RememberJsmLogoutFilterTest {

    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpSession session = mock(HttpSession.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final FilterChain chain = mock(FilterChain.class);

    private Cookie filter(String baseUrl, String uri, String query) throws Exception {
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getQueryString()).thenReturn(query);
        when(request.getContextPath()).thenReturn("/jira");
        when(request.getSession()).thenReturn(session);
        // Only idps is set, so every idp.okta field reads as empty.
        new RememberJsmLogoutFilter(() -> baseUrl, new IdpConfManager(key -> Map.of("idps", "okta")::get)).doFilter(request, response, chain);
        verify(chain).doFilter(request, response);
        ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
        verify(response, atMostOnce()).addCookie(cookie.capture());
        // With no cookie captured the helper returns null instead of calling getValue.
        return cookie.getAllValues().isEmpty() ? null : cookie.getValue();
    }

    @Test
    void passesOtherRequestsWithoutCookie() throws Exception {
        // Neither path nor query mentions logout, and the query ends in an incomplete percent
        // escape, which must not make the filter throw.
        assertNull(filter("http://localhost/jira", "/jira/browse/X-1", "a=100%"));
    }

    @Test
    void remembersLogoutWithoutProvider() throws Exception {
        // This is the cookie JiraHostApp.shouldLoginManually looks for; its path is the context
        // plus a slash, and the http base URL leaves Secure off.
        Cookie cookie = filter("http://localhost/jira", "/jira/servicedesk/customer/user/logout", null);
        assertEquals("ksso_manual_login_after_logout", cookie.getName());
        assertEquals("true", cookie.getValue());
        assertEquals("/jira/", cookie.getPath());
        assertTrue(cookie.isHttpOnly() && !cookie.getSecure());
    }

    @Test
    void remembersProviderFromSessionOnLogoutInQuery() throws Exception {
        when(session.getAttribute("ksso.idp.id.session.key")).thenReturn("okta");
        when(session.getAttribute("ksso.oidc.idtoken")).thenReturn("token");
        when(session.getAttribute("ksso.saml.session.identification")).thenReturn("saml");
        // The logout marker shows only in the percent-encoded query, so the filter must decode the
        // query before matching.
        Cookie cookie = filter("https://localhost/jira", "/jira/x", "next=log%6Fut");
        assertEquals("okta#okta#token#saml", new String(Base64.getDecoder().decode(cookie.getValue())));
        assertTrue(cookie.getSecure());
    }
}
