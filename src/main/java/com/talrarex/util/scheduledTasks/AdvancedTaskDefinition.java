package com.talrarex.util.scheduledTasks;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.core.MethodParameter;

/**
 * A task the {@link ScheduledTasksManager} found: an {@link AdvancedTask} method with the names of
 * its parameters ({@link TaskParam}, or the compiled name of a parameter without one).
 */
public class AdvancedTaskDefinition {

    private final Method method;
    private final AdvancedTask task;
    private final List<String> parameterNames;

    AdvancedTaskDefinition(Method method) {
        this.method = method;
        // ScheduledTasksManager builds definitions only for methods that carry AdvancedTask;
        // without it task stays null and every getter below throws.
        this.task = method.getAnnotation(AdvancedTask.class);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < method.getParameterCount(); i++) {
            TaskParam param = method.getParameters()[i].getAnnotation(TaskParam.class);
            // Without TaskParam the name is the compiled one, which is arg0, arg1, … unless the
            // class was compiled with -parameters.
            names.add(param != null ? param.name() : method.getParameters()[i].getName());
        }
        // Unmodifiable, since run and getTask rely on these names and their positions.
        this.parameterNames = Collections.unmodifiableList(names);
    }

    public String getName() {
        return task.name();
    }

    public String getDescription() {
        return task.description();
    }

    public String getCategory() {
        return task.category();
    }

    public boolean isCancelable() {
        return task.cancelable();
    }

    public AdvancedTask.Translator getTranslator() {
        return task.translator();
    }

    public List<String> getParameterNames() {
        return parameterNames;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Calls the method with the values named by its parameters, each converted to the parameter's
     * type (a missing value is null), on the class's bean when the application has exactly one,
     * otherwise on a new instance (or on none for a static method), and answers its result. The
     * task's own exception is rethrown as it is.
     */
    public Object run(Map<String, String> values) throws Exception {
        SimpleTypeConverter converter = new SimpleTypeConverter();
        Object[] args = new Object[parameterNames.size()];
        for (int i = 0; i < args.length; i++) {
            // The value under parameterNames[i] goes to argument i; keys in values that name no
            // parameter are ignored. The MethodParameter lets the converter see the parameter's
            // generic type and annotations.
            args[i] = converter.convertIfNecessary(values.get(parameterNames.get(i)), method.getParameterTypes()[i],
                    new MethodParameter(method, i));
        }
        try {
            // The target is resolved on every run, so a non-bean class gets a fresh instance each
            // time.
            return method.invoke(target(), args);
        } catch (InvocationTargetException e) {
            // invoke wraps whatever the task throws; the cause is unwrapped so callers see the
            // task's own exception.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }

    private Object target() {
        if (Modifier.isStatic(method.getModifiers())) {
            return null;
        }
        Class<?> type = method.getDeclaringClass();
        // With zero or several beans of the type, BeanUtils needs a no-arg constructor and throws
        // without one.
        if (SpringContext.getInstance().getBeanNamesForType(type).length == 1) {
            return SpringContext.getBean(type);
        }
        return BeanUtils.instantiateClass(type);
    }

    @Override
    public String toString() {
        // e.g. "purge[days, dryRun] (a.b.Jobs.purge)".
        return getName() + parameterNames + " (" + method.getDeclaringClass().getName() + "." + method.getName() + ")";
    }
}
