package org.obredor.atlaskerb.hostapp;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** What the login page asks of the host application; for a null request the answers are false. */
public interface HostApp {

    boolean shouldLoginManually(HttpServletRequest request, HttpServletResponse response);

    boolean shouldDisableRedirect(HttpServletRequest request);

    String getForgotPasswordUrl();

    String getLoginPage();

    boolean shouldUseLegacyLoginExperience();

    List<String> getTargetUrlParameters();
}
