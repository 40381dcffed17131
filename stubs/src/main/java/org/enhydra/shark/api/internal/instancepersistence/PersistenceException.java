// Stand-in for the workflow engine's (Enhydra Shark) failure of its instance persistence.
package org.enhydra.shark.api.internal.instancepersistence;

import org.enhydra.shark.api.RootException;

/**
 * Reading or writing process or activity variables in the engine's tables failed.
 */
public class PersistenceException extends RootException {

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
