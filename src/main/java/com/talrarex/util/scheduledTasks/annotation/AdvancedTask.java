package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a task that can be scheduled and run by the
 * {@link com.talrarex.util.scheduledTasks.ScheduledTasksManager}; its parameters are named with
 * {@link TaskParam}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdvancedTask {

    /** The task's name (a message key when the translator is {@link Translator#I18N}). */
    String name();

    /** What the task does (a message key when the translator is {@link Translator#I18N}). */
    String description() default "";

    /** The group the task is listed under. */
    String category() default "";

    /** Whether a scheduled run of the task may be called off. */
    boolean cancelable() default true;

    /** How the name and description are shown. */
    Translator translator() default Translator.NONE;

    /**
     * How a task's name and description become the text shown.
     */
    enum Translator {
        /** Shown as written. */
        NONE,
        /** Message keys of the system's bundle (com.talrarex.i18n.I18N). */
        I18N
    }
}
