/*
 * Keeps the application context Spring hands this bean in a static field, so static code can look
 * up beans; lookups fail until Spring has created this bean and set the context.
 */
package com.valdador.pwfl.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the application's Spring context, for code that is not itself a bean.
 */
@Component
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static ApplicationContext getInstance() {
        if (context == null) {
            // Fails with a clear message instead of a NullPointerException when called before
            // startup.
            throw new IllegalStateException("Spring context is not started");
        }
        return context;
    }

    public static <T> T getBean(Class<T> type) {
        return getInstance().getBean(type);
    }
}
