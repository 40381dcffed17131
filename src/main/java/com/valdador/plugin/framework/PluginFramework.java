package com.valdador.plugin.framework;

import java.util.Collection;

/**
 * The plugins the application runs with.
 */
public interface PluginFramework {

    /**
     * The plugin with the given id, or null when no such plugin runs.
     */
    Plugin getPlugin(String pluginId);

    /**
     * Whether the plugin with the given id is installed and running.
     */
    boolean isActive(String pluginId);

    /**
     * Every running plugin.
     */
    Collection<Plugin> getPlugins();
}
