/*
 * Requests the appearance data for one app id and stores it locally in place of the existing
 * appearance tables. fetchAppearance only sends the request, with a fixed "phoneregular" device
 * type, to the callback the caller supplies. Passing an AppearanceResponseHandler as that callback
 * writes the "appearance" and "eventappearance" arrays of the response into the database.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Context;

import com.melvovio.app.utils.ApiRequest2;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.database.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AppearanceLoader {

    /**
     * The response goes only to the given callback; nothing is stored unless that callback writes
     * it.
     */
    public static void fetchAppearance(Context context, String appId, ApiRequest2.Callback callback) {
        new ApiRequest2(context, "appearance/get")
            .addParam("appid", appId)
            .addParam("devicetype", "phoneregular")
            .setCallback(callback)
            .run();
    }

    public static class AppearanceResponseHandler extends ApiRequest2.Callback {
        // Replaces the stored appearance tables with the ones in the response
        @Override protected void onReceivedJsonObject(JSONObject obj) throws JSONException {
            // The base handling runs before either table is touched.
            super.onReceivedJsonObject(obj);

            // If a key is absent, its table is left as it is; if the key is present, even with an
            // empty array, the table is cleared first.
            if(obj.has("appearance")) {
                try {
                    DatabaseHelper.deleteWhereEquals("appearance", null, null);
                } catch (Exception e) {
                    // A failed delete is only logged, and the insert below still runs.
                    e.printStackTrace();
                }
                // getJSONArray throws JSONException if the value is not an array; it propagates
                // out after the table has already been cleared.
                JsonSyncHelper.insertAll("appearance", obj.getJSONArray("appearance"));
            }

            if(obj.has("eventappearance")) {
                try {
                    DatabaseHelper.deleteWhereEquals("eventappearance", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JsonSyncHelper.insertAll("eventappearance", obj.getJSONArray("eventappearance"));
            }
        }
    }

}
