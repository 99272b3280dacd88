package com.pelvazo;

import static com.pelvazo.AppHarness.*;

import org.junit.Test;

/** Jobs 1 and 2: a registered user's start goes on to the library when the version check fails */
public class VersionCheckFailureTest {
    @Test
    public void aFailedVersionCheckLetsTheStartGoOn() throws Exception {
        start("ownerId: user-7", "service-url-version_check: http://127.0.0.1:1/version_check");
        waitFor("Let's search your phone for music.");
    }
}
