// Stand-in for the workflow engine's (Enhydra Shark) package administration: the members the project calls, plus loading a package.
package org.enhydra.shark.api.client.wfservice;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.enhydra.shark.EngineTables;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * Loads, lists and closes package versions. Loading and closing need a user connected first.
 */
public class PackageAdministration {

    private final XMLInterface xmlInterface;

    private String connectedUser;

    public PackageAdministration(XMLInterface xmlInterface) {
        this.xmlInterface = xmlInterface;
    }

    public void connect(String username) throws ConnectFailed {
        if (username == null || username.trim().isEmpty()) {
            throw new ConnectFailed("A username is needed to connect");
        }
        connectedUser = username;
    }

    public XMLInterface getXMLInterface() {
        return xmlInterface;
    }

    /** The highest open version of the package. */
    public String getCurrentPackageVersion(String pkgId) throws BaseException {
        List<String> versions = xmlInterface.getAllPackageVersions(pkgId);
        if (versions.isEmpty()) {
            throw new BaseException("Package " + pkgId + " is not loaded");
        }
        return versions.get(versions.size() - 1);
    }

    /** The ids of the packages with an open version, in order. */
    public String[] getOpenedPackageIds() throws BaseException {
        Set<String> ids = new LinkedHashSet<String>();
        for (Package pkg : xmlInterface.getAllPackages()) {
            ids.add(pkg.getId());
        }
        return ids.toArray(new String[0]);
    }

    /** Reads the repository's package files again. */
    public void refreshXPDLCache() throws BaseException {
        xmlInterface.resolveAndCachePackagesFileNames();
        registerDefinitions(xmlInterface.getAllPackages());
    }

    /**
     * Loads the package file at the given path or URL as the next version of its package.
     *
     * @return the loaded version
     */
    public Package openPkg(String pathOrUrl) throws BaseException, PackageInvalid, NotConnected {
        checkConnected();
        Package pkg;
        try {
            pkg = xmlInterface.openPackage(pathOrUrl);
        } catch (IllegalArgumentException e) {
            throw new PackageInvalid(e);
        } catch (IOException e) {
            throw new BaseException(e);
        }
        registerDefinitions(Collections.singleton(pkg));
        return pkg;
    }

    /**
     * Closes an open version that has no open processes. Packages do not refer to each other here,
     * so PackageInUse does not happen.
     */
    public void closePackage(String pkgId, String version)
            throws BaseException, PackageInUse, PackageHasActiveProcesses, NotConnected {
        checkConnected();
        if (!xmlInterface.getAllPackageVersions(pkgId).contains(version)) {
            throw new BaseException("Package " + pkgId + " has no open version " + version);
        }
        long openProcesses = EngineTables.inOwnTransaction(t -> EngineTables.toLong(EngineTables.value(t,
                "select count(*) from processes p join processdefinitions pd on pd.oid = p.processdefinition"
                        + " join processstates ps on ps.oid = p.state where pd.packageid = ?"
                        + " and pd.processdefinitionversion = ? and ps.keyvalue like 'open%'", pkgId, version)));
        if (openProcesses > 0) {
            throw new PackageHasActiveProcesses("Package " + pkgId + " version " + version + " has " + openProcesses
                    + " open processes");
        }
        try {
            xmlInterface.closePackageVersion(pkgId, version);
        } catch (IOException e) {
            throw new BaseException(e);
        }
    }

    private void checkConnected() throws NotConnected {
        if (connectedUser == null) {
            throw new NotConnected("Connect a user before changing packages");
        }
    }

    private static void registerDefinitions(Collection<Package> packages) throws BaseException {
        EngineTables.inOwnTransaction(t -> {
            for (Package pkg : packages) {
                EngineTables.registerDefinitions(t, pkg);
            }
            return null;
        });
    }
}
