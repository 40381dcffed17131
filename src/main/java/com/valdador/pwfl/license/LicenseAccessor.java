package com.valdador.pwfl.license;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 * Reads the system's licence, the file {@link #LICENSE_FILE} of the home directory, and keeps it
 * until it is read again ({@link LicenseTimerTask}). Without a licence file the system is blocked.
 * <p>
 * A licence file is signed by the maker; checking that signature needs the maker's key material,
 * which this tree does not hold, so a licence file never validates here and the system stays
 * blocked with it too.
 */
public final class LicenseAccessor {

    private static final Logger log = Logger.getLogger(LicenseAccessor.class);

    public static final String LICENSE_FILE = "config/license.lic";

    /**
     * This is volatile so getInstance reads without locking. Only reload() writes it, under the
     * class lock.
     */
    private static volatile LicenseData license;

    private LicenseAccessor() {
    }

    public static LicenseData getInstance() {
        // Two threads may both see null and both reload. Each of them gets back a complete
        // licence.
        LicenseData current = license;
        if (current == null) {
            current = reload();
        }
        return current;
    }

    /**
     * Reads the licence again and returns it.
     */
    public static synchronized LicenseData reload() {
        // The new licence is visible to getInstance before the warning is logged.
        license = read();
        if (license.isAllBlocked()) {
            log.warn("System blocked: " + license.getReason());
        }
        return license;
    }

    private static LicenseData read() {
        Path file = licenseFile();
        if (file == null || !Files.isRegularFile(file)) {
            // The system is blocked when there is no home directory or no regular file there. A
            // directory at that path counts as missing.
            return LicenseData.blocked("no licence file " + (file == null ? LICENSE_FILE : file));
        }
        // No maker's key material here: the signature of the file cannot be checked.
        return LicenseData.blocked("licence file " + file + " cannot be verified");
    }

    private static Path licenseFile() {
        String home = System.getProperty(HomeDirectory.SYSTEM_PROPERTY);
        if (home == null || home.trim().isEmpty()) {
            return null;
        }
        return Paths.get(home.trim()).resolve(LICENSE_FILE);
    }
}
