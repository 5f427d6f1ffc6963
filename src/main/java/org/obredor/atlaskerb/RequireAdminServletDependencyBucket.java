/*
 * A container-built holder that hands its single UserLookupService to callers such as
 * SSOLoginHookContextProvider, which takes the bucket as a constructor argument.
 */
package org.obredor.atlaskerb;

import javax.inject.Inject;
import javax.inject.Named;

import org.obredor.atlaskerb.userlookup.UserLookupService;

/** Holds the components that the plugin's servlets and pages share. */
@Named
public class RequireAdminServletDependencyBucket {

    private final UserLookupService userLookupService;

    @Inject
    public RequireAdminServletDependencyBucket(UserLookupService userLookupService) {
        this.userLookupService = userLookupService;
    }

    public UserLookupService getUserLookupService() {
        return userLookupService;
    }
}
