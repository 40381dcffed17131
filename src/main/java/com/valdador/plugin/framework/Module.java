package com.valdador.plugin.framework;

/**
 * One piece a plugin contributes to an extension point of the application: a bean of the plugin
 * implementing the extension point's interface.
 */
public class Module<T> {

    private final Plugin plugin;
    private final T object;

    /**
     * plugin is the one whose context holds object; neither is checked for null.
     */
    public Module(Plugin plugin, T object) {
        this.plugin = plugin;
        this.object = object;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getObject() {
        return object;
    }
}
