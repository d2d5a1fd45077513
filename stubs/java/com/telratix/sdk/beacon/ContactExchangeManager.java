// Stand-in for the maker's beacon SDK (com.telratix.sdk.beacon, not published): badge contact
// exchange. With no badge in reach nothing is ever received.
package com.telratix.sdk.beacon;

import android.content.Context;
import android.location.LocationManager;

import com.telratix.sdk.beacon.listener.ContactExchangeDataListener;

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

    public void exchangeContactData(BeaconScanConfig config, ContactExchangeDataListener listener) {
        startScanning(config);
    }
}
