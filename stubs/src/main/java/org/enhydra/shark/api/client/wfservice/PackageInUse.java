// Stand-in for the workflow engine's (Enhydra Shark) exception PackageInUse.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.RootException;

/**
 * A package version could not be closed because another package refers to it.
 */
public class PackageInUse extends RootException {

    public PackageInUse(String message) {
        super(message);
    }
}
