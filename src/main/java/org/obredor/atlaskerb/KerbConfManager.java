/*
 * Every getter reads its setting afresh through the settings factory, so a change to the stored
 * settings shows on the next call. Absent text settings come back as "", absent or non-"true"
 * flags as false, and customLoginTexts is parsed as properties text into a model the caller
 * supplies.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

/** Reads the login page's texts and the traditional login settings from the plugin settings. */
@Named
public class KerbConfManager {

    private final PluginSettingsFactory pluginSettingsFactory;

    @Inject
    public KerbConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * A missing key gives null from the settings, which defaultString turns into "", so callers
     * never get null; a stored value that is not a String fails the cast.
     */
    private String text(String key) { return StringUtils.defaultString((String) pluginSettingsFactory.createSettingsForKey(PluginKey.PLUGIN_KEY).get(key)); }

    /**
     * parseBoolean accepts only "true" in any letter case, so "yes", "1" or "" read as false.
     */
    private boolean flag(String key) { return Boolean.parseBoolean(text(key)); }

    public String getSamlLoginUsernamePlaceholder() { return text("samlLoginUsernamePlaceholder"); }

    public String getNextButtonText() { return text("nextButtonText"); }

    public String getUsernameFieldText() { return text("usernameFieldText"); }

    public String getIdpListTitleText() { return text("idpListTitleText"); }

    public boolean isCustomTextBoxOnLoginPageEnabled() { return flag("customTextBoxOnLoginPageEnabled"); }

    public String getCustomTextBoxOnLoginPageContent() { return text("customTextBoxOnLoginPageContent"); }

    public boolean isTraditionalLoginPrevented() { return flag("traditionalLoginPrevented"); }

    public boolean isTraditionalLoginJsmPrevented() { return flag("traditionalLoginJsmPrevented"); }

    public String getTraditionalLoginDisabledMessage() { return text("traditionalLoginDisabledMessage"); }

    public String getAllTraditionalLoginDisabledMessage() { return text("allTraditionalLoginDisabledMessage"); }

    /** Puts each line modelKey=text of the setting customLoginTexts into the model. */
    public Map<String, Object> populateModelWithCustomLoginTexts(Map<String, Object> model) {
        Properties texts = new Properties();
        try {
            // Properties syntax applies: lines starting with '#' or '!' are comments, '=', ':' or
            // blank separate key from value, and a repeated key keeps its last value.
            texts.load(new StringReader(text("customLoginTexts")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Keys overwrite same-named entries already in the caller's map, which is changed in place
        // and returned.
        texts.forEach((key, value) -> model.put((String) key, value));
        return model;
    }
}
