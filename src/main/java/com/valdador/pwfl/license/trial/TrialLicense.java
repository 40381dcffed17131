package com.valdador.pwfl.license.trial;

/**
 * The trial licence of the system: valid only while neither disabled nor expired.
 */
public class TrialLicense {

    private final boolean disabled;
    private final boolean expired;

    public TrialLicense(boolean disabled, boolean expired) {
        this.disabled = disabled;
        this.expired = expired;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * A disabled trial is never valid, whatever its expiry.
     */
    public boolean isValid() {
        return !disabled && !expired;
    }
}
