/*
 * Checks that VariableSetManager keeps one value per process, task and variable name. A second add
 * for the same task and variable replaces the first. Requested names with no stored value are left
 * out of the returned map, and a task with nothing stored gives an empty map.
 */
package com.talrarex.database.variableSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class VariableSetManagerTest {

    @Test
    void keepsOneValuePerTaskAndVariable() throws Exception {
        TestContext.start();
        // A random process id keeps this run's rows apart from others, so the cleanup deletes only
        // them.
        String processId = "vs-" + UUID.randomUUID();
        try {
            VariableSetManager.addVariableSetValue(processId, "act1", "cities", "Oslo;Rome");
            // Same process, task and variable as the line above, so only this later value is
            // expected back, with its doubled separator unchanged.
            VariableSetManager.addVariableSetValue(processId, "act1", "cities", "Oslo;;Rome");
            VariableSetManager.addVariableSetValue(processId, "act2", "cities", "Paris");

            assertEquals(Collections.singletonMap("cities", "Oslo;;Rome"),
                    VariableSetManager.getVariableSetValues(processId, "act1", new String[] { "cities", "sizes" }));
            assertTrue(VariableSetManager.getVariableSetValues(processId, "act3", new String[] { "cities" }).isEmpty());
        } finally {
            // Raw SQL delete by process id, run in finally so the rows go even when an assertion
            // fails.
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session
                    .createSQLQuery("DELETE FROM pm_variableset WHERE processid = :processId")
                    .setString("processId", processId).executeUpdate());
        }
    }
}
