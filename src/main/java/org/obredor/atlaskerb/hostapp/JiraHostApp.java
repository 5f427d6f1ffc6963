/*
 * Answers the login page's questions for Jira by reading a cookie or a request parameter and by
 * appending fixed paths to the configured base URL.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.sal.api.ApplicationProperties;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Jira as the host application. */
public class JiraHostApp implements HostApp {

    private final ApplicationProperties applicationProperties;

    public JiraHostApp(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /** True after a logout, which RememberJsmLogoutFilter remembers in a cookie. */
    @Override
    public boolean shouldLoginManually(HttpServletRequest request, HttpServletResponse response) {
        // Only the cookie's name is checked, so a value of "false" still counts, and a request
        // without cookies gives false.
        return request != null && request.getCookies() != null
                && Arrays.stream(request.getCookies()).anyMatch(cookie -> cookie.getName().equals("ksso_manual_login_after_logout"));
    }

    @Override
    public boolean shouldDisableRedirect(HttpServletRequest request) { return request != null && "true".equals(request.getParameter("ksso_disable_redirect")); }

    @Override
    public String getForgotPasswordUrl() { return applicationProperties.getBaseUrl() + "/secure/ForgotLoginDetails.jspa"; }

    @Override
    public String getLoginPage() { return applicationProperties.getBaseUrl() + "/login.jsp"; }

    @Override
    public boolean shouldUseLegacyLoginExperience() { return false; }

    /** "os_destination" comes first, since "os_destination=" contains "destination=". */
    @Override
    public List<String> getTargetUrlParameters() { return List.of("os_destination", "destination"); }

    /**
     * Path after the context path that TraditionalLoginUtils matches, e.g.
     * /jira/servicedesk/customer/user/login under context /jira.
     */
    public String getJsmUrlPart() { return "/servicedesk/customer"; }
}
