/*
 * Runs the deadline check as a scheduled task. Both annotated methods end in the parameterless
 * method, which calls checkDeadlines() on a fresh Deadlines instance. Any exception is logged
 * rather than thrown, so a failed run never reaches the caller.
 */
package com.talrarex.util.PlannedExternalTask;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.shark.Deadlines;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalTask {

    private Logger log = LoggerFactory.getLogger(ExternalTask.class);

    /**
     * zaplanowane zadanie: Wywolanie deadline
     *
     * @param pckId identyfikator paczki
     */
    @AdvancedTask(
            name = "checkDeadlines",
            description = "checkDeadlinesDescDep",
            cancelable = false,
            translator = AdvancedTask.Translator.I18N)
    @Deprecated
    public void checkDeadline(String pckId) {
        // The package id is ignored; this overload only delegates to the parameterless check.
        checkDeadline();
    }

    @AdvancedTask(
            name = "checkDeadlines",
            description = "checkDeadlinesDesc",
            cancelable = false,
            translator = AdvancedTask.Translator.I18N)
    public void checkDeadline() {
        try {
            log.info("Check deadline");
            Deadlines d = new Deadlines();
            d.checkDeadlines();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }
}
