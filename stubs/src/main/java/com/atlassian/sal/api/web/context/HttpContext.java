// Stand-in for the Atlassian type.
package com.atlassian.sal.api.web.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Unlike SAL's interface, this stub lacks getSession(boolean).
 */
public interface HttpContext {
    HttpServletRequest getRequest();

    HttpServletResponse getResponse();
}
