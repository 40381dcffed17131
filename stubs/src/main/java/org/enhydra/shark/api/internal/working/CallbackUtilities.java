// Stand-in for the workflow engine's (Enhydra Shark) callback handle given to its plug-ins: the project uses it as a parameter type only.
package org.enhydra.shark.api.internal.working;

/**
 * Handed by the engine to the plug-ins it configures (the assignment manager).
 */
public interface CallbackUtilities {
}
