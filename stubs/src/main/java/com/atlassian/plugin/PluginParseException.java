// Stand-in for Atlassian's type of this name.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {}
