/*
 * Every call re-reads the idps list and builds new IdpConfiguration objects whose fields are
 * fetched from the settings only when a getter runs, so nothing is cached. Sorting, lookup by id
 * and the two checks over enabled providers start from getIdentityProviders.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

/** Reads the identity providers (the ids in idps, the fields in idp.ID.FIELD) from the plugin settings. */
@Named
public class IdpConfManager {

    private final PluginSettingsFactory pluginSettingsFactory;

    @Inject
    public IdpConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    private String text(String key) { return StringUtils.defaultString((String) pluginSettingsFactory.createSettingsForKey(PluginKey.PLUGIN_KEY).get(key)); }

    public List<IdpConfiguration> getIdentityProviders() {
        // Splitting on commas and spaces drops empty tokens, so "a, b, hidden, off" gives four ids
        // in stored order; duplicates stay and an empty idps setting gives an empty list.
        return Arrays.stream(StringUtils.split(text("idps"), ", "))
                .map(id -> new IdpConfiguration(id, field -> text("idp." + id + "." + field)))
                .collect(Collectors.toList());
    }

    /**
     * Exact, case-sensitive match; the first of duplicate ids wins and an unknown id gives null.
     */
    public IdpConfiguration getIdentityProviderById(String id) { return getIdentityProviders().stream().filter(idp -> idp.getId().equals(id)).findFirst().orElse(null); }

    public List<IdpConfiguration> getIdentityProvidersSortedByLoginDisplayPosition() {
        return getIdentityProviders().stream()
                .sorted(Comparator.comparingInt(IdpConfiguration::getLoginDisplayPosition))
                .collect(Collectors.toList());
    }

    public boolean isAnyProviderForcingReLoginAfterLogout() { return getIdentityProviders().stream().anyMatch(idp -> idp.isEnabled() && idp.isForceReLoginAfterLogout()); }

    public boolean isAtLeastOneManualRedirect() {
        return getIdentityProviders().stream()
                .anyMatch(idp -> idp.isEnabled() && idp.getRedirectProperties().getRedirectPolicy() == IdpConfiguration.RedirectPolicy.MANUAL);
    }

    public int getRedirectProgressDelay() { return NumberUtils.toInt(text("redirectProgressDelay")); }

    public boolean isUsernamePasswordLinkEnabled() { return Boolean.parseBoolean(text("usernamePasswordLinkEnabled")); }

    public boolean isUseIcon() { return Boolean.parseBoolean(text("useIcon")); }
}
