/*
 * Builds the template model for the login page from plugin settings, identity-provider settings,
 * the host application and the current request. The static getContextMap does all the work and
 * takes every dependency as a parameter; the ContextProvider override feeds it the injected
 * instances with isJsm false. Settings for all login experiences go in first, prevention messages
 * only when some prevention is active, and the non-legacy experience adds per-provider maps and
 * custom texts. The post-login destination is read from the query string, joined to the request
 * base URL and decoded last.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.web.context.HttpContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.TraditionalLoginUtils;

public class SSOLoginHookContextProvider implements ContextProvider {

    private final HostApp hostApp;
    private final HttpContext httpContext;
    private final IdpConfManager idpConfigManager;
    private final KerbConfManager kerbConfManager;
    private final UserLookupService userLookupService;

    @Inject
    public SSOLoginHookContextProvider(@ComponentImport HttpContext httpContext, HostAppFactory hostAppFactory, IdpConfManager idpConfigManager, KerbConfManager kerbConfManager, RequireAdminServletDependencyBucket bucket) {
        // The host app is resolved once at construction, and every model this instance builds uses
        // it.
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfigManager = idpConfigManager;
        this.httpContext = httpContext;
        this.kerbConfManager = kerbConfManager;
        // Only the user lookup service is kept from the bucket.
        this.userLookupService = bucket.getUserLookupService();
    }

    @Override
    public void init(Map<String, String> map) throws PluginParseException {

    }

    /**
     * With no HTTP context, request and response stay null and are passed as null to the host app
     * and the prevention check, and getTargetAfterRedirect then returns "" because it catches the
     * failure.
     */
    public static Map<String, Object> getContextMap(KerbConfManager kerbConfManager, IdpConfManager idpConfigManager, HostApp hostApp,
                                           HttpContext httpContext, UserLookupService userLookupService, boolean isJsm) {
        Map<String, Object> model = new HashMap<>();
        HttpServletRequest request = null;
        HttpServletResponse response = null;
        if (httpContext != null) {
            request = httpContext.getRequest();
            response = httpContext.getResponse();
        }

        model.put("shouldLoginManually", hostApp.shouldLoginManually(request, response));
        model.put("shouldDisableRedirect", hostApp.shouldDisableRedirect(request));

        model.put("samlLoginUsernamePlaceholder", kerbConfManager.getSamlLoginUsernamePlaceholder());
        model.put("nextButtonText", kerbConfManager.getNextButtonText());
        model.put("usernameFieldText", kerbConfManager.getUsernameFieldText());
        model.put("idpListTitleText", kerbConfManager.getIdpListTitleText());
        model.put("forgotPasswordUrl", hostApp.getForgotPasswordUrl());

        model.put("shouldDoSsoAfterLogout", idpConfigManager.isAnyProviderForcingReLoginAfterLogout());
        model.put("loginPageUrl", hostApp.getLoginPage());

        model.put("shouldUseLegacyLoginExperience", hostApp.shouldUseLegacyLoginExperience());
        // A seconds suffix is added, so a delay of 3 becomes "3s".
        model.put("redirectProgressDelay", idpConfigManager.getRedirectProgressDelay() + "s");

        model.put("showCustomTextBoxOnLoginPage", kerbConfManager.isCustomTextBoxOnLoginPageEnabled());
        model.put("customTextOnLoginPageWithHtml", kerbConfManager.getCustomTextBoxOnLoginPageContent());

        // This is computed once and reused both for the username/password link and for the
        // prevention block below.
        boolean isAllTraditionalLoginPrevented = TraditionalLoginUtils.shouldTraditionalLoginBePreventedForThisPage(
                kerbConfManager,
                userLookupService,
                hostApp,
                request
        );

        boolean isAtLeastOneManualRedirect = idpConfigManager.isAtLeastOneManualRedirect();

        // The link shows only when some traditional login stays allowed and the link is enabled;
        // either condition being false hides it.
        boolean shouldShowLoginWithUsernamePassword = !isAllTraditionalLoginPrevented && idpConfigManager.isUsernamePasswordLinkEnabled();
        // This keeps the display-position order from the manager and drops providers that are
        // disabled or not marked visible.
        model.put("visibleIdentityProviders",
                idpConfigManager.getIdentityProvidersSortedByLoginDisplayPosition()
                .stream()
                .filter(IdpConfiguration::isEnabled)
                .filter(idp -> idp.getRedirectProperties().isVisible())
                .collect(Collectors.toList())
        );
        model.put("isUseIcon", idpConfigManager.isUseIcon());

        // true if either traditional login and/or traditional login via jsm prevention is used
        boolean isTraditionalLoginPreventedForSomeUsers =
                kerbConfManager.isTraditionalLoginPrevented() || kerbConfManager.isTraditionalLoginJsmPrevented();
        model.put("isTraditionalLoginPrevented", isTraditionalLoginPreventedForSomeUsers);
        // only set these when traditional login prevention is used
        if (isTraditionalLoginPreventedForSomeUsers) {
            // When no prevention is set, these three keys are absent from the model, so the
            // template sees them as missing rather than false.
            model.put("isAllTraditionalLoginPrevented", isAllTraditionalLoginPrevented);
            model.put("traditionalLoginPreventedMessageWithHtml", kerbConfManager.getTraditionalLoginDisabledMessage());
            model.put("allTraditionalLoginPreventedMessageWithHtml", kerbConfManager.getAllTraditionalLoginDisabledMessage());
        }

        if (!hostApp.shouldUseLegacyLoginExperience()) {
            model.put("pluginAdminPath", "/plugins/servlet/" + PluginKey.getPluginKeyBasepart());
            model.put("pluginKey", PluginKey.getPluginKeyBasepart());

            model.put("isAtLeastOneManualRedirect", isAtLeastOneManualRedirect);
            // Both maps cover every configured provider, including disabled or hidden ones, keyed
            // by provider id.
            model.put("idpIdHostedDomainMap", getIdpIdHostedDomainMap(idpConfigManager));
            model.put("shouldShowLoginWithUsernamePassword", shouldShowLoginWithUsernamePassword);
            model.put("loginHintMap", getLoginHintMapForIdentityProviders(idpConfigManager));

            // The returned map replaces the local reference, and it is the one that receives the
            // destination and gets returned.
            model = kerbConfManager.populateModelWithCustomLoginTexts(model);
        }
        // The target was already decoded during extraction; softUrlDecode runs again over the
        // joined URL.
        model.put("destinationAfterRedirect", HttpUrlUtils.softUrlDecode(getTargetAfterRedirect(httpContext, hostApp, isJsm)));

        return model;
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> map) {
        return getContextMap(kerbConfManager, idpConfigManager, hostApp, httpContext, userLookupService, false);
    }

    /**
     * Every provider gets an entry. A provider with redirect policy KNOWN_DOMAIN and a non-empty
     * domain collection gets the first domain that collection's stream yields, for example
     * "example.com". All others get "".
     */
    private static Map<String, String> getIdpIdHostedDomainMap(IdpConfManager idpConfigManager) {
        Map<String, String> idpIdHostedDomainMap = new HashMap<>();
        for (IdpConfiguration idp: idpConfigManager.getIdentityProviders()) {
            if (idp.getRedirectProperties().getRedirectPolicy().equals(IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN)
                && !idp.getKnownDomains().isEmpty()) {
                    idpIdHostedDomainMap.put(idp.getId(), idp.getKnownDomains().stream().findFirst().orElse(""));
            } else {
                idpIdHostedDomainMap.put(idp.getId(), "");
            }
        }
        return idpIdHostedDomainMap;
    }

    private static Map<String, String> getLoginHintMapForIdentityProviders(IdpConfManager idpConfigManager) {
        Map<String, String> loginHintMap = new HashMap<>();
        for (IdpConfiguration idp: idpConfigManager.getIdentityProviders()) {
            // The values are the strings "true" and "false", not booleans.
            if (idp.getRedirectProperties().isSendLoginHint()) {
                loginHintMap.put(idp.getId(), "true");
            } else {
                loginHintMap.put(idp.getId(), "false");
            }
        }
        return loginHintMap;
    }

    /**
     * Any exception yields "", for example a null context, a null request rejected by
     * requireNonNull, or a request with no query string failing in split.
     */
    private static String getTargetAfterRedirect(HttpContext httpContext, HostApp hostApp, boolean isJsm) {
        try {
            HttpServletRequest request = Objects.requireNonNull(httpContext.getRequest());
            String baseUrl = HttpUrlUtils.getRequestBaseUrl(request);
            // Only for isJsm calls on a JiraHostApp, the base gains the getJsmUrlPart suffix, so a
            // target must start with that longer base to pass through unchanged.
            if (isJsm && hostApp instanceof JiraHostApp) baseUrl += ((JiraHostApp) hostApp).getJsmUrlPart();
            String queryString = request.getQueryString();

            String target = extractTargetParameter(queryString, hostApp);
            if (StringUtils.isBlank(target)) { return ""; }
            else if(StringUtils.startsWith(target, baseUrl)) { return target; } // could be absolute url
            else if(StringUtils.startsWith(target, "/") && StringUtils.endsWith(baseUrl, "/")) {
                return StringUtils.stripEnd(baseUrl, "/") + target; // avoid a double slash between base url and target
            } else if(StringUtils.startsWith(target, "/") || StringUtils.endsWith(baseUrl, "/")) {
                return baseUrl + target;
            } else {
                return baseUrl + "/" + target;
            }
        } catch (Exception e) { return ""; }
    }

    /**
     * Works on the raw query string, split on "&". The first parameter in query order that
     * contains a known name followed by "=" wins, every occurrence of that "name=" is removed from
     * it, and the rest is decoded. Returns "" when none match.
     */
    private static String extractTargetParameter(String queryString, HostApp hostApp) {
        // The query string is split on "&" before any decoding, so an encoded "%26" inside a value
        // does not split it.
        String[] urlParameters = queryString.split("&");
        for (String urlParameter : urlParameters) {
            for (String potentialUserDestinationUrlParameter : hostApp.getTargetUrlParameters()) {
                if (urlParameter.contains(potentialUserDestinationUrlParameter + "=")) {
                    // With a listed name "dest", the parameter "dest=%2Fbrowse%2FA" loses "dest="
                    // and decodes to "/browse/A".
                    return HttpUrlUtils.urlDecode(urlParameter.replace(potentialUserDestinationUrlParameter + "=", ""));
                }
            }
        }
        return "";
    }
}
