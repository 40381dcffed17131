package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a parameter of an {@link AdvancedTask} method; a task is run with its values by these
 * names.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface TaskParam {

    /**
     * The key the run's values are looked up by. Parameters with the same name get the same value.
     */
    String name();
}
