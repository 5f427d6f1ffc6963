package org.obredor.atlaskerb;

import org.apache.commons.lang3.StringUtils;

/** The plugin's key, under which its settings are stored. */
public final class PluginKey {

    public static final String PLUGIN_KEY = "org.obredor.atlaskerb";

    public static String getPluginKeyBasepart() {
        return StringUtils.substringAfterLast(PLUGIN_KEY, ".");
    }
}
