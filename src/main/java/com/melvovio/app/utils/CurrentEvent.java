/*
 * Keeps the id of the event being shown in one lazily created shared instance; setting an id also
 * starts push registration for it and sets up analytics.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.database.DatabaseHelper;

public class CurrentEvent {
    private static CurrentEvent instance = null;

    private String eventId;

    private CurrentEvent(){}

    public static CurrentEvent getInstance() {
        if (instance == null)
            instance = new CurrentEvent();

        return instance;
    }

    public String getEventId () {
        return eventId;
    }

    public void setEventId(final Context context, final String eventId) {
        this.eventId = eventId;

        // Push registration runs on a separate thread, so setEventId returns without waiting for
        // it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PushUtil.registerEventIfNeeded(context, AppConfig.appId, eventId);
            }
        }).start();

        AnalyticsTracker.INSTANCE.initialize(context);
        AnalyticsTracker.INSTANCE.trackDeviceInfo();
    }

    public String getEventName(Context context) {
        // A blank id skips the events lookup and yields the app name, which is also passed as the
        // default for the row's name.
        return  !TextHelper.isBlank(getEventId()) ?
                DatabaseHelper.queryFirst("events", "eventid", CurrentEvent.getInstance().getEventId()).getValue("name", context.getString(R.string.app_name))
                : context.getString(R.string.app_name);
    }

    public void clearEventId () {
        this.eventId = null;
    }
}
