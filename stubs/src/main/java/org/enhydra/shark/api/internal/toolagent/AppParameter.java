// Stand-in for the workflow engine's (Enhydra Shark) tool agent parameter: only the members the project calls.
package org.enhydra.shark.api.internal.toolagent;

/**
 * One actual parameter handed to a tool agent application.
 */
public class AppParameter {

    public Object the_value;
}
