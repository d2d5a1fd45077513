package com.melvovio.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.loopdcontainer.TelratixWizardActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: starts the app, follows it and prints the screen it ends at. The branded app starts as a user
 * with location granted; the container app (-Dloopdapp=true) as on a first start, nothing stored or granted.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void start() throws Exception {
        boolean container = RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.loopdapp);
        if (!container) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        StartHarness h = StartHarness.launch(null).follow(5000, 60000);
        System.out.println("=== screen ===\n" + h.screen());
        if (container) {
            // the container app's first start: the wizard
            assertTrue(h.current() instanceof TelratixWizardActivity);
            return;
        }
        // the sample event's home screen, with its name as the stand-in sent it
        assertTrue(h.current() instanceof BaseLauncher);
        assertNotNull(h.findText(DatabaseHelper.queryFirst("events", "id", "1001").getString("name")));
    }
}
