package com.valdador.pwfl.license.trial.timer;

import com.valdador.pwfl.license.trial.service.TrialService;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Timer task that watches the trial licence: a valid trial is disabled when the clock was turned
 * back; otherwise the current time is recorded as the latest time the system ran.
 */
public class TrialTimerTask extends TimerTask {

    private static final Logger log = Logger.getLogger(TrialTimerTask.class);

    private final TrialService trialService;

    public TrialTimerTask(TrialService trialService) {
        this.trialService = trialService;
    }

    @Override
    public void run() {
        try {
            // The time is recorded only when it is proper, so a turned-back clock never replaces
            // the stored latest time with an earlier one.
            if (!trialService.isProcessTimeProper()) {
                // Only a valid licence is replaced, so later runs with the clock still back do not
                // create a disabled licence again.
                if (trialService.readLicense().isValid()) {
                    trialService.createDisabledLicense();
                }
            } else {
                trialService.recordProcessTime();
            }
        } catch (Exception e) {
            // A failed check must not cancel the timer.
            log.error(e.getMessage(), e);
        }
    }
}
