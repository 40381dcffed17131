package com.valdador.pwfl.config.tomcat;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The parameters of the server instance the application runs on. The node's mode is the system
 * property {@link #SERVER_MODE_PROPERTY} (MASTER or SLAVE, e.g. -Dplusworkflow.server.mode=SLAVE);
 * a single node without it is the MASTER.
 */
@Service
public class TomcatService {

    private static final Logger log = Logger.getLogger(TomcatService.class);

    public static final String SERVER_MODE_PROPERTY = "plusworkflow.server.mode";

    public TomcatInstanceParameters getTomcatInstanceParameters() {
        // The property is read on every call, so a changed system property applies to later calls.
        return new TomcatInstanceParameters(readServerMode());
    }

    private ServerMode readServerMode() {
        String mode = System.getProperty(SERVER_MODE_PROPERTY);
        // Unset or blank means a single node, which is the MASTER.
        if (mode == null || mode.trim().isEmpty()) {
            return ServerMode.MASTER;
        }
        try {
            // Case and surrounding spaces are ignored, e.g. " slave " gives SLAVE.
            return ServerMode.valueOf(mode.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // An unknown mode must not make a second node run the master's jobs.
            log.error("Unknown server mode " + mode + " in " + SERVER_MODE_PROPERTY + "; running as SLAVE");
            return ServerMode.SLAVE;
        }
    }
}
