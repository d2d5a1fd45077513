package com.melvovio.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start command: starts the app as a user with location granted, follows it and prints the screen it ends at. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        StartHarness h = StartHarness.launch(null).follow(5000, 60000);
        System.out.println("=== screen ===\n" + h.screen());
        assertNotNull(h.current());
    }
}
