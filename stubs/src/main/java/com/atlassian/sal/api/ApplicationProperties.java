// Stand-in for the Atlassian type.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl();
}
