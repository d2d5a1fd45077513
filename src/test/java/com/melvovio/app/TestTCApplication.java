package com.melvovio.app;

import android.support.v4.content.FileProvider;

import com.melvovio.app.cache.InstanceCache;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.LocalizationDatabase;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * The application of every test (robolectric.properties). Robolectric runs the tests of a JVM in one
 * class loader, so the app's process-wide singletons would outlive a test; each test is a new process
 * for the app, so they start empty, as they do when Android starts the app.
 */
public class TestTCApplication extends TCApplication {

    @Override
    public void onCreate() {
        reset(TCApplication.class, "instance", null);
        reset(TCApplication.class, "pubNub", null);
        reset(TCApplication.class, "currentEventId", "");
        reset(TCApplication.class, "hasActivity", false);
        reset(TCApplication.class, "currentActivity", null);
        reset(com.melvovio.app.modules.pubnub.PubNubChannels.class, "openConversationId", null);
        reset(DatabaseHelper.class, "instance", null);
        reset(DatabaseHelper.class, "database", null);
        reset(CurrentEvent.class, "instance", null);
        reset(LocalizationDatabase.class, "instance", null);
        reset(ThemeColors.class, "values", null);
        reset(ThemeColors.class, "loadedEventId", null);
        reset(InstanceCache.class, "instances", new HashMap<String, InstanceCache>());
        reset(FileProvider.class, "sCache", new HashMap<>());
        BaseActivity.activityStack.clear();
        TCActivity.sessionTimers.clear();
        Crouton.cancelAllCroutons();
        super.onCreate();
    }

    private static void reset(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
