package com.valdador.pwfl.config.tomcat;

/**
 * The mode of this node: the MASTER runs the scheduled tasks, the deadline notifications and the
 * document expiration checks; a SLAVE node skips them and refuses operations only the MASTER may do.
 */
public enum ServerMode {
    /**
     * Also the mode used when the server mode property is unset or blank.
     */
    MASTER,
    SLAVE
}
