package org.obredor.atlaskerb.hostapp;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the login page needs to know of the host application. Requests may be null: the answers
 * are then false.
 */
public interface HostApp {

    boolean shouldLoginManually(HttpServletRequest request, HttpServletResponse response);

    boolean shouldDisableRedirect(HttpServletRequest request);

    String getForgotPasswordUrl();

    String getLoginPage();

    boolean shouldUseLegacyLoginExperience();

    /** Names of the parameters that carry the target after login, checked in this order. */
    List<String> getTargetUrlParameters();
}
