package com.valdador.pwfl.license;

import java.util.Collections;
import java.util.Set;

/**
 * The licence the system runs under: whether everything is blocked, and the features it grants.
 * A blocked licence grants no feature.
 */
public class LicenseData {

    private final boolean allBlocked;
    private final Set<String> features;
    private final String reason;

    private LicenseData(boolean allBlocked, Set<String> features, String reason) {
        this.allBlocked = allBlocked;
        this.features = features;
        this.reason = reason;
    }

    /**
     * A licence that blocks the system, with the reason why.
     */
    static LicenseData blocked(String reason) {
        // The feature set is empty and the licence is blocked, so hasFeature is false for every
        // name.
        return new LicenseData(true, Collections.<String>emptySet(), reason);
    }

    public boolean isAllBlocked() {
        return allBlocked;
    }

    public boolean hasFeature(String feature) {
        // The blocked flag wins over the feature set, so a blocked licence grants nothing.
        return !allBlocked && features.contains(feature);
    }

    public String getReason() {
        return reason;
    }
}
