package pluginsample;

import com.valdador.pwfl.administration.substitution.SubstitutionHook;

import org.springframework.stereotype.Component;

/**
 * A substitution hook of the plugin bundle that SharkTaskDispatcherTest builds: substitutes never
 * get the tasks of user "kept".
 */
@Component
public class VetoingSubstitutionHook implements SubstitutionHook {

    @Override
    public boolean shouldAssign(String userName, String processDefId) {
        // Any other user, null included, gives true. processDefId is ignored.
        return !"kept".equals(userName);
    }
}
