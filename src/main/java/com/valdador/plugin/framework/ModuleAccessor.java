package com.valdador.plugin.framework;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the modules the running plugins contribute to an extension point.
 */
@Component
public class ModuleAccessor {

    @Autowired
    private PluginFramework pluginFramework;

    /**
     * The beans of every running plugin's own context that implement the given type, plugin by
     * plugin; the application's beans are not among them.
     */
    public <T> List<Module<T>> getModules(Class<T> type) {
        List<Module<T>> modules = new ArrayList<Module<T>>();
        // With OsgiPluginFramework this is a copy, so plugins that start or stop meanwhile do not
        // disturb the loop.
        for (Plugin plugin : pluginFramework.getPlugins()) {
            // getBeansOfType looks only at this context, not at its parent. It also creates
            // prototype beans anew on each call.
            for (T object : plugin.getContext().getBeansOfType(type).values()) {
                modules.add(new Module<T>(plugin, object));
            }
        }
        return modules;
    }
}
