// Stand-in for the maker's beacon SDK (com.telratix.sdk.beacon, not published). Presenters
// override one callback or the other, so both have empty bodies.
package com.telratix.sdk.beacon.listener;

import com.telratix.sdk.beacon.model.Beacon;

public interface BeaconListener {

    default void onBeaconDetected(Beacon beacon) {
    }

    default void onBeaconFound(Beacon beacon) {
    }
}
