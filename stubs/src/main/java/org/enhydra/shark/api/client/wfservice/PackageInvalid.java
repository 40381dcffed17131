// Stand-in for the workflow engine's (Enhydra Shark) exception PackageInvalid.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.RootException;

/**
 * A package file could not be read as an XPDL package.
 */
public class PackageInvalid extends RootException {

    public PackageInvalid(Throwable cause) {
        super(cause);
    }
}
