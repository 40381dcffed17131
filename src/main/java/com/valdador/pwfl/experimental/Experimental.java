package com.valdador.pwfl.experimental;

import org.springframework.stereotype.Component;

/**
 * Tells the code whether an experimental feature is switched on for this installation.
 */
@Component
public class Experimental {

    /**
     * False for every feature until ExperimentalConfiguration.initialize() has run.
     */
    public boolean hasFeature(ExperimentalFeature feature) {
        return ExperimentalConfiguration.isEnabled(feature);
    }
}
