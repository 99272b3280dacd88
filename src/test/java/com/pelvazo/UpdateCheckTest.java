package com.pelvazo;

import static com.pelvazo.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** An outdated version gets the update alert, which opens the upgrade URL */
public class UpdateCheckTest {
    @Test
    public void anOutdatedVersionOffersTheUpdateAndOpensItsUrl() throws Exception {
        // This is set before start(), so the start-up version check sees 1.2.0, newer than the
        // app's 1.0.0.
        service.catalog.setProperty("version.latest", "1.2.0");
        start();
        waitFor("A new version is available. Update now?");
        press("Yes");
        Thread.sleep(1000);
        assertTrue(log.toString(), log.toString().contains("handle the following URL: http://127.0.0.1:18765/download"));
    }
}
