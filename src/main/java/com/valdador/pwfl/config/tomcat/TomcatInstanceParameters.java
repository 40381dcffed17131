/*
 * Holds this instance's server mode, fixed when it is constructed. TomcatService builds a new
 * instance on each call.
 */
package com.valdador.pwfl.config.tomcat;

/**
 * The parameters of this server instance.
 */
public class TomcatInstanceParameters {

    private final ServerMode serverMode;

    public TomcatInstanceParameters(ServerMode serverMode) {
        this.serverMode = serverMode;
    }

    public ServerMode getServerMode() {
        return serverMode;
    }
}
