// Stand-in for the Atlassian type.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {}
