/*
 * Holds only an id and a field lookup; every getter reads and parses its field on each call, and
 * empty or malformed values fall back to false, 0, an empty list or MANUAL.
 */
package org.obredor.atlaskerb.identityproviders;

import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/** One identity provider, read from its fields in the plugin settings. */
public class IdpConfiguration {

    public enum RedirectPolicy { KNOWN_DOMAIN, MANUAL }

    private final String id;
    /**
     * Maps a field name such as "enabled" to its stored text; IdpConfManager backs it with the
     * setting idp.ID.FIELD.
     */
    private final UnaryOperator<String> fields;

    public IdpConfiguration(String id, UnaryOperator<String> fields) {
        this.id = id;
        this.fields = fields;
    }

    private boolean flag(String field) { return Boolean.parseBoolean(fields.apply(field)); }

    public String getId() { return id; }

    public boolean isEnabled() { return flag("enabled"); }

    public boolean isForceReLoginAfterLogout() { return flag("forceReLoginAfterLogout"); }

    /**
     * Each comma or space separates and empty tokens are dropped, so "a.com, a.org" gives [a.com,
     * a.org] and "" gives an empty list.
     */
    public List<String> getKnownDomains() { return Arrays.asList(StringUtils.split(fields.apply("knownDomains"), ", ")); }

    public int getLoginDisplayPosition() { return NumberUtils.toInt(fields.apply("loginDisplayPosition")); }

    public RedirectProperties getRedirectProperties() { return new RedirectProperties(); }

    @Override
    public String toString() { return id; }

    /** How the login page shows and redirects to this provider. */
    public class RedirectProperties {

        public boolean isVisible() { return flag("visible"); }

        public boolean isSendLoginHint() { return flag("sendLoginHint"); }

        /**
         * The text must match a constant name exactly, so "known_domain" or "" give MANUAL.
         */
        public RedirectPolicy getRedirectPolicy() { return EnumUtils.getEnum(RedirectPolicy.class, fields.apply("redirectPolicy"), RedirectPolicy.MANUAL); }
    }
}
