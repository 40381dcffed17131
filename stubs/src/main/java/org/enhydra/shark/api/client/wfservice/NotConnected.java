// Stand-in for the workflow engine's (Enhydra Shark) exception NotConnected.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.RootException;

/**
 * A call that needs a connected user was made before connect.
 */
public class NotConnected extends RootException {

    public NotConnected(String message) {
        super(message);
    }
}
