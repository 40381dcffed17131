// Stand-in for the workflow engine's (Enhydra Shark) failure of a client API call.
package org.enhydra.shark.api.client.wfbase;

import org.enhydra.shark.api.RootException;

/**
 * A client call of the engine failed: unknown object, invalid data, or a database error.
 */
public class BaseException extends RootException {

    public BaseException(String message) {
        super(message);
    }

    public BaseException(Throwable cause) {
        super(cause);
    }
}
