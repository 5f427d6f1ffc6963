package org.obredor.atlaskerb.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.userlookup.UserLookupService;

/** Decides where login with username and password is prevented. */
public final class TraditionalLoginUtils {

    /** True when traditional login is prevented, or the page lies under JSM and JSM's is. */
    public static boolean shouldTraditionalLoginBePreventedForThisPage(KerbConfManager kerbConfManager, UserLookupService userLookupService,
            HostApp hostApp, HttpServletRequest request) {
        return kerbConfManager.isTraditionalLoginPrevented()
                || kerbConfManager.isTraditionalLoginJsmPrevented() && hostApp instanceof JiraHostApp && request != null
                && StringUtils.startsWith(request.getRequestURI(), request.getContextPath() + ((JiraHostApp) hostApp).getJsmUrlPart());
    }
}
