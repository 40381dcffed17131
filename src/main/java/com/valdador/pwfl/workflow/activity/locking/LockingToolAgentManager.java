package com.valdador.pwfl.workflow.activity.locking;

/**
 * The tool agent manager the workflow engine is told to use (property ToolAgentManagerClassName).
 * The engine stand-in calls no tool agent manager, so this class has no members yet: what it
 * has to do is given by the engine contract it will be called through.
 */
public class LockingToolAgentManager {
}
