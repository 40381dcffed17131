package com.valdador.pwfl.license;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Timer task that reads the licence again, so a changed or removed licence file takes effect.
 */
public class LicenseTimerTask extends TimerTask {

    private static final Logger log = Logger.getLogger(LicenseTimerTask.class);

    @Override
    public void run() {
        try {
            // This replaces the held licence, and getInstance callers see the new one from then
            // on.
            LicenseAccessor.reload();
        } catch (RuntimeException e) {
            // A failed read must not cancel the timer.
            log.error(e.getMessage(), e);
        }
    }
}
