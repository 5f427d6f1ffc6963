/*
 * Builds one JiraHostApp from the injected application properties at construction and returns that
 * same instance from every getInstance call, so Jira is the only host it gives.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import javax.inject.Inject;
import javax.inject.Named;

/** Gives the host application that the plugin runs in. */
@Named
public class HostAppFactory {

    private final HostApp hostApp;

    @Inject
    public HostAppFactory(@ComponentImport ApplicationProperties applicationProperties) {
        this.hostApp = new JiraHostApp(applicationProperties);
    }

    public HostApp getInstance() {
        return hostApp;
    }
}
