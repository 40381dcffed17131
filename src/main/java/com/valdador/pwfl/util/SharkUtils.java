/*
 * Fetches the workflow engine's execution administration anew on each call, through the engine's
 * static singleton and its admin interface.
 */
package com.valdador.pwfl.util;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

/**
 * Shortcuts to the workflow engine's administration objects.
 */
public class SharkUtils {

    public static ExecutionAdministration getExecutionAdministration() {
        return Shark.getInstance().getAdminInterface().getExecutionAdministration();
    }
}
