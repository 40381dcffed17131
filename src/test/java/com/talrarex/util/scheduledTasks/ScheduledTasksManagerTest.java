package com.talrarex.util.scheduledTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.test.TestContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScheduledTasksManagerTest {

    /** A task class in the scanned packages. */
    public static class GreetingTasks {

        @AdvancedTask(name = "testGreeting", description = "Greets someone", category = "Test")
        public String greet(@TaskParam(name = "who") String who, @TaskParam(name = "times") int times) {
            return String.join(" ", Collections.nCopies(times, "Hello " + who + "!"));
        }
    }

    @Test
    void registersTheTasksItFindsAndRunsOneWithItsNamedValues() throws Exception {
        TestContext.start();
        ScheduledTasksManager manager = ScheduledTasksManager.getInstance();
        manager.init();
        try {
            AdvancedTaskDefinition task = manager.getTask("testGreeting", Arrays.asList("times", "who"));
            assertEquals("Test", task.getCategory());
            assertEquals(Arrays.asList("who", "times"), task.getParameterNames());

            Map<String, String> values = new HashMap<String, String>();
            values.put("times", "2");
            values.put("who", "Ann");
            assertEquals("Hello Ann! Hello Ann!", manager.run("testGreeting", values));
        } finally {
            manager.shutdown();
        }
    }
}
