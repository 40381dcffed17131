// Stand-in for the workflow engine's (Enhydra Shark) manager of its internal components: only the members the project calls.
package org.enhydra.shark;

import org.enhydra.shark.api.internal.instancepersistence.PersistentManagerInterface;

/**
 * Hands out the engine's internal components.
 */
public class SharkEngineManager {

    private static final SharkEngineManager INSTANCE = new SharkEngineManager();

    /**
     * This stub always returns this manager. The engine creates whichever class its properties
     * name.
     */
    private final PersistentManagerInterface instancePersistenceManager = new JdbcPersistentManager();

    public static SharkEngineManager getInstance() {
        return INSTANCE;
    }

    public PersistentManagerInterface getInstancePersistenceManager() {
        return instancePersistenceManager;
    }
}
