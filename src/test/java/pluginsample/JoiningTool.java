package pluginsample;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.osgi.framework.FrameworkUtil;
import org.springframework.stereotype.Component;

/**
 * A tool class of the plugin bundle that SharkTaskDispatcherTest builds (its package is outside the
 * packages bundles take from the application, so the bundle's own copy is loaded): joins its two
 * inputs into the third parameter and names the bundle it ran in.
 */
@Component
public class JoiningTool {

    public void execute(AppParameter first, AppParameter second, AppParameter result) {
        // For example, inputs "a" and "b" give "a+b in " followed by the bundle's symbolic name.
        // FrameworkUtil.getBundle gives null for a class not loaded from a bundle, so this works
        // only inside one.
        result.the_value = first.the_value + "+" + second.the_value + " in "
                + FrameworkUtil.getBundle(getClass()).getSymbolicName();
    }
}
