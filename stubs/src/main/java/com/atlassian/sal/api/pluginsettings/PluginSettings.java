// Stand-in for the Atlassian type.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);
}
