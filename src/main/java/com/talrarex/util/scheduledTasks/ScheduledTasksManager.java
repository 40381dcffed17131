package com.talrarex.util.scheduledTasks;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;

/**
 * The tasks that can be scheduled: at {@link #init()} it finds the {@link AdvancedTask} methods of
 * the application's classes (packages {@link #BASE_PACKAGES}), registers them and starts the timer
 * that runs scheduled tasks; {@link #shutdown()} stops it.
 */
public class ScheduledTasksManager {

    private static final Logger log = Logger.getLogger(ScheduledTasksManager.class);

    /**
     * Only classes under these packages are scanned for tasks.
     */
    static final String[] BASE_PACKAGES = { "com.talrarex", "com.valdador" };

    private static final ScheduledTasksManager INSTANCE = new ScheduledTasksManager();

    /**
     * Volatile because getTasks, getTask and run read it without the lock. init replaces the list
     * as a whole and never changes it in place.
     */
    private volatile List<AdvancedTaskDefinition> tasks = Collections.emptyList();
    /**
     * Guarded by this; null before init and after shutdown.
     */
    private Timer timer;

    ScheduledTasksManager() {
    }

    public static ScheduledTasksManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the tasks found now (replacing those found before) and starts the timer.
     */
    public synchronized void init() {
        tasks = Collections.unmodifiableList(findTasks());
        log.info("Registered scheduled tasks: " + tasks);
        if (timer == null) {
            // A daemon thread, so the timer does not keep the JVM alive. A second init keeps the
            // existing timer and its pending runs.
            timer = new Timer("ScheduledTasks", true);
        }
    }

    /**
     * Stops the timer; runs scheduled and not yet started are dropped.
     */
    public synchronized void shutdown() {
        if (timer != null) {
            // Timer.cancel drops the pending runs; a run already going finishes. schedule then
            // throws until init is called again.
            timer.cancel();
            timer = null;
        }
    }

    public List<AdvancedTaskDefinition> getTasks() {
        return tasks;
    }

    /**
     * The registered task of that name whose parameter names are exactly the given ones.
     *
     * @throws IllegalArgumentException when there is none
     */
    public AdvancedTaskDefinition getTask(String name, Iterable<String> parameterNames) {
        // Compared as sets, so order and repeats do not matter: {"b","a"} matches a task declared
        // (a, b).
        HashSet<String> wanted = new HashSet<String>();
        for (String parameterName : parameterNames) {
            wanted.add(parameterName);
        }
        // When several tasks share a name and a parameter set, the first one found in scan order
        // wins.
        for (AdvancedTaskDefinition task : tasks) {
            if (task.getName().equals(name) && new HashSet<String>(task.getParameterNames()).equals(wanted)) {
                return task;
            }
        }
        throw new IllegalArgumentException("No scheduled task " + name + " with parameters " + wanted);
    }

    /**
     * Runs the task of that name taking exactly the given parameters, now and in this thread, and
     * answers its result.
     */
    public Object run(String name, Map<String, String> parameters) throws Exception {
        // A missing or extra key makes getTask throw IllegalArgumentException before anything
        // runs.
        AdvancedTaskDefinition task = getTask(name, parameters.keySet());
        log.info("Running scheduled task " + task + " with " + parameters);
        return task.run(parameters);
    }

    /**
     * Runs the task of that name taking exactly the given parameters at the given time (at once
     * when the time has passed); its result and any failure are logged.
     */
    public synchronized void schedule(String name, final Map<String, String> parameters, Date time) {
        if (timer == null) {
            throw new IllegalStateException("Scheduled tasks are not started");
        }
        // Resolved now, so a later init does not change which definition this run calls.
        final AdvancedTaskDefinition task = getTask(name, parameters.keySet());
        // One Timer thread runs the tasks one after another, so a long task delays the ones due
        // after it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Catching Throwable matters: an exception escaping a TimerTask ends the
                    // Timer's thread and cancels every other scheduled run.
                    log.info("Scheduled task " + task + " with " + parameters + " gave " + task.run(parameters));
                } catch (Throwable t) {
                    log.error("Scheduled task " + task + " with " + parameters + " failed", t);
                }
            }
        }, time);
        log.info("Scheduled task " + task + " with " + parameters + " at " + time);
    }

    /**
     * Reads the class files of the base packages and loads only the top-level classes that have an
     * AdvancedTask method; a class that cannot be loaded is logged and left out.
     */
    private List<AdvancedTaskDefinition> findTasks() {
        // false drops the default filters, which would accept only components. The default
        // candidate check also requires a concrete class; this override accepts abstract classes
        // and interfaces too, whose static methods may be tasks.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isIndependent();
            }
        };
        scanner.addIncludeFilter(new TypeFilter() {
            @Override
            public boolean match(MetadataReader reader, MetadataReaderFactory factory) throws IOException {
                // Decided from the class file's bytes; no class is loaded for those that fail
                // here.
                return reader.getAnnotationMetadata().hasAnnotatedMethods(AdvancedTask.class.getName());
            }
        });
        List<AdvancedTaskDefinition> found = new ArrayList<AdvancedTaskDefinition>();
        for (String basePackage : BASE_PACKAGES) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
                try {
                    Class<?> type = ClassUtils.forName(candidate.getBeanClassName(), ClassUtils.getDefaultClassLoader());
                    // Only methods declared in the class itself, inherited ones excluded, private
                    // ones included, hence setAccessible.
                    for (Method method : type.getDeclaredMethods()) {
                        if (method.isAnnotationPresent(AdvancedTask.class)) {
                            method.setAccessible(true);
                            found.add(new AdvancedTaskDefinition(method));
                        }
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    log.error("Scheduled tasks of " + candidate.getBeanClassName() + " could not be read", e);
                }
            }
        }
        return found;
    }
}
