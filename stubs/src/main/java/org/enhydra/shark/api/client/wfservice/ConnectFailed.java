// Stand-in for the workflow engine's (Enhydra Shark) exception ConnectFailed.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.RootException;

/**
 * Connecting to the engine failed.
 */
public class ConnectFailed extends RootException {

    public ConnectFailed(String message) {
        super(message);
    }
}
