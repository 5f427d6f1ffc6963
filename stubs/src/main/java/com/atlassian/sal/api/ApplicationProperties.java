// Stand-in for Atlassian's type of this name.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl();
}
