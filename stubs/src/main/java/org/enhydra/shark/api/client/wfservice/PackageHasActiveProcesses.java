// Stand-in for the workflow engine's (Enhydra Shark) exception PackageHasActiveProcesses.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.RootException;

/**
 * A package version could not be closed because processes of it are still open.
 */
public class PackageHasActiveProcesses extends RootException {

    public PackageHasActiveProcesses(String message) {
        super(message);
    }
}
