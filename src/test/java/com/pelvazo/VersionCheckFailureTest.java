package com.pelvazo;

import static com.pelvazo.AppHarness.*;

import java.net.ServerSocket;

import org.junit.Test;

import com.pelvazo.app.AppManager;

/** A registered user's start goes on to the library when the version check fails */
public class VersionCheckFailureTest {
    @Test
    public void aFailedVersionCheckLetsTheStartGoOn() throws Exception {
        // The check waits on a server that never answers until the first start step is done, then fails
        try (ServerSocket silent = new ServerSocket(0)) {
            start("ownerId: user-7", "service-url-version_check: http://127.0.0.1:" + silent.getLocalPort() + "/version_check");
            waitFor("operator may charge");
            while (!AppManager.getSettings().getBoolean("passed.firstrun"))
                Thread.sleep(50);
        }
        // This prompt can only come after the socket has closed, which shows the start went on
        // past the failed check.
        waitFor("Let's search your phone for music.");
    }
}
