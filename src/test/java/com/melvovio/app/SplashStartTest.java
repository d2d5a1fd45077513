/*
 * Checks under Robolectric that a plain start finishes the launcher activity and leaves the splash
 * on top, showing an image, with the update service started.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.service.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

    @Test
    public void splashPickerOpensSplashThatShowsItsImageAndStartsTheUpdate() throws Exception {
        StartHarness h = StartHarness.launch(null);
        assertTrue(TCApplication.getInstance() != null);
        // With zero quiet time, following stops at the first pass with nothing to do, or after two
        // seconds.
        h.follow(0, 2000);

        assertTrue(h.activities.get(0).get().isFinishing());
        assertTrue(h.current() instanceof Splash);
        ImageView splash = h.current().findViewById(R.id.splash);
        assertNotNull(splash.getDrawable());
        // startedServices keeps start order, so the update service must be the first one started.
        assertEquals(UpdateService.class.getName(), h.startedServices.get(0).getComponent().getClassName());
    }
}
