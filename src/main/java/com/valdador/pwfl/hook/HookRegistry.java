package com.valdador.pwfl.hook;

import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;

/**
 * Calls the hooks of a type: the application's beans implementing the hook interface (in their
 * order) and then the modules of that type the plugins contribute.
 */
@Component
public class HookRegistry {

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ModuleAccessor moduleAccessor;

    /**
     * A proxy of the hook interface whose every call goes to each hook found at the time of the
     * call. A boolean method answers true only when every hook does (so one hook can veto, and with
     * no hook the answer is true); any other method answers null. A hook's exception stops the call
     * and reaches the caller.
     */
    public <T> T invoke(final Class<T> hookType) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // equals, hashCode and toString run on the handler itself and never reach the
                // hooks.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                boolean all = true;
                // Hooks are looked up on every call, so beans and plugin modules that appear later
                // are included.
                for (T hook : getHooks(hookType)) {
                    Object result;
                    try {
                        result = method.invoke(hook, args);
                    } catch (InvocationTargetException e) {
                        // This unwraps the reflection wrapper so the caller gets the hook's own
                        // exception. Hooks after it are not called.
                        throw e.getCause();
                    }
                    // A null or non-boolean result leaves the answer unchanged.
                    if (result instanceof Boolean) {
                        // A false does not stop the loop, so the remaining hooks still run.
                        all &= (Boolean) result;
                    }
                }
                return method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class ? all : null;
            }
        };
        return hookType.cast(Proxy.newProxyInstance(hookType.getClassLoader(), new Class<?>[] { hookType }, handler));
    }

    private <T> List<T> getHooks(Class<T> hookType) {
        List<T> hooks = new ArrayList<T>(applicationContext.getBeansOfType(hookType).values());
        // Only the beans are ordered (Ordered, @Order). Plugin modules follow after all beans, in
        // the accessor's order.
        AnnotationAwareOrderComparator.sort(hooks);
        for (Module<T> module : moduleAccessor.getModules(hookType)) {
            hooks.add(module.getObject());
        }
        return hooks;
    }
}
