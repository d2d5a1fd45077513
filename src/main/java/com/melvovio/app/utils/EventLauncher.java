/*
 * Finds events linked to a given event through a shared access code, and opens an event. Opening
 * sets the global app id and current event, requests the app's appearance, then starts either a
 * timeline or a splash screen, as chosen by the owning app's record.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import com.melvovio.app.loopdcontainer.AppearanceLoader;
import com.melvovio.app.loopdcontainer.TelratixEventTimelineActivity;
import com.melvovio.app.loopdcontainer.TelratixSplashActivity;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.List;

public class EventLauncher {

    /**
     * Returns each event whose app shares an access code with the given event, sorted by start
     * date then name; with includeSelf false, the given event itself is left out.
     */
    public static List<DataRow> getRelatedEvents(String eventId, boolean includeSelf) {
        // Escape single quotes so the id cannot break out of the SQL string literal
        String safeEventId = eventId == null ? null : eventId.replace("'", "''");
        return DatabaseHelper.queryRaw(
                String.format("SELECT DISTINCT resultEvents.* FROM %2$s as currentEvent \n" +
                        "JOIN %2$s as eventsWithSameAccessCode ON currentEvent.accessCode = eventsWithSameAccessCode.accessCode\n" +
                        "JOIN %2$s as resultEvents ON eventsWithSameAccessCode.appid = resultEvents.appid\n" +
                        "WHERE currentEvent.id = '%1$s' " +
                        (!includeSelf ? " AND resultEvents.id != '%1$s' " : "") +
                        "ORDER BY datefrom ASC, name ASC;", safeEventId, "events")
        );
    }

    public static void openEvent(Context context, String eventId) {
        DataRow event = DatabaseHelper.queryFirst("events", "id", eventId);
        DataRow app = DatabaseHelper.queryFirst("app", "id", event.get("appid"));
        // Only an initialbrandscreen of exactly "eventdetail" picks the splash screen; a missing
        // value becomes "" and picks the timeline.
        boolean showTimelineFirst = !app.getOrDefault("initialbrandscreen", "").equals("eventdetail");

        AppConfig.appId = app.get("id");
        CurrentEvent.getInstance().setEventId(context, eventId);

        if(context != null && app.get("id") != null){
            AppearanceLoader.fetchAppearance(context, app.get("id"), new AppearanceLoader.AppearanceResponseHandler());
        }

        if (showTimelineFirst) {
            Intent timeline = new Intent(context, TelratixEventTimelineActivity.class);
            context.startActivity(timeline);
        } else {
            Intent i = new Intent(context, TelratixSplashActivity.class);
            // Only the splash intent carries the id, under the "eventid" extra.
            i.putExtra("eventid", eventId);

            context.startActivity(i);
        }
    }
}
