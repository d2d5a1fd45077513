// Stand-in for the maker's beacon SDK (com.telratix.sdk.beacon, not published): the scanner the
// discover module hands out as its BeaconManager.
package com.telratix.sdk.beacon;

import android.content.Context;

public class BeaconScanner extends BeaconManager {

    public BeaconScanner(Context context) {
        super(context);
    }
}
