// Stand-in for the maker's beacon SDK (com.telratix.sdk.beacon, not published): badge contact
// exchange. The contact data a badge holds is the "contactExchangeData" list of its entry in the
// beacons file (see BeaconManager); a badge out of reach sends nothing.
package com.telratix.sdk.beacon;

import android.content.Context;
import android.location.LocationManager;

import com.telratix.sdk.beacon.listener.ContactExchangeDataListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ContactExchangeManager extends BeaconManager {

    public ContactExchangeManager(Context context) {
        super(context);
    }

    public void removeListener() {
        listeners.clear();
    }

    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Resumes scanning with the settings of the last scan. */
    public void startScanning() {
        startScanning(scanConfig);
    }

    /** Reads the contact data of the badge the config names and hands it to the listener. */
    public void exchangeContactData(BeaconScanConfig config, ContactExchangeDataListener listener) {
        handler.post(() -> {
            for (JSONObject listed : inReach(config)) {
                List<String> data = new ArrayList<>();
                JSONArray badges = listed.optJSONArray("contactExchangeData");
                for (int i = 0; badges != null && i < badges.length(); i++) {
                    data.add(badges.optString(i));
                }
                listener.onContactExchangeDataReceived(beacon(listed), data);
            }
        });
    }
}
