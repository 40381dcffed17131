package com.valdador.pwfl.workflow.activity.locking;

import org.enhydra.shark.api.internal.toolagent.ToolAgentManager;

/**
 * The tool agent manager the workflow engine is told to use (property ToolAgentManagerClassName).
 * No caller in the tree asks it for anything of its own, so it only inherits the engine's
 * behaviour: the engine hands it each tool activity it makes active, and it runs the activity's
 * application.
 */
public class LockingToolAgentManager extends ToolAgentManager {
}
