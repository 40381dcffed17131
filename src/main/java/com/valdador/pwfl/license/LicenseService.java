package com.valdador.pwfl.license;

import org.springframework.stereotype.Service;

/**
 * Answers what the current licence grants.
 */
@Service
public class LicenseService {

    public boolean hasFeature(String feature) {
        // The licence is read on first use, and later calls see whatever the last reload read.
        return LicenseAccessor.getInstance().hasFeature(feature);
    }
}
