/*
 * Checks that, with no licence loaded, the reloaded licence data blocks everything, licensed
 * features are off, and the trial licence is not valid.
 */
package com.valdador.pwfl.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.license.trial.service.TrialService;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.util.SpringContext;

import org.junit.jupiter.api.Test;

class LicenseAccessorTest {

    @Test
    void withoutLicenceTheSystemIsBlockedAndTheTrialIsNotValid() throws Exception {
        TestContext.start();

        // reload reads the licence again instead of reusing a cached one.
        LicenseData license = LicenseAccessor.reload();

        assertTrue(license.isAllBlocked());
        assertFalse(SpringContext.getBean(LicenseService.class).hasFeature("process-search-documents-preview"));
        assertFalse(SpringContext.getBean(TrialService.class).readLicense().isValid());
    }
}
