package com.valdador.pwfl.plugin.modules;

/**
 * A plugin module naming a URL of the application (with everything below it) that may be opened
 * without logging in.
 */
public interface UnauthorizedUrl {

    /** The path inside the application, e.g. "/plugin/public". */
    String getUnauthorizedUrl();
}
