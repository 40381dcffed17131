package com.valdador.plugin.framework;

import org.springframework.context.ApplicationContext;

/**
 * A plugin installed in the plugin framework: its classes and the Spring context of its beans,
 * whose parent is the application's context.
 */
public interface Plugin {

    /** The plugin's id, its bundle symbolic name, e.g. "com.valdador.plugin-wizards-attach-documents". */
    String getId();

    /** Loads the plugin's own classes, and the application's through it. */
    ClassLoader getClassLoader();

    /** The plugin's beans: the classes of the plugin annotated as Spring components. */
    ApplicationContext getContext();
}
