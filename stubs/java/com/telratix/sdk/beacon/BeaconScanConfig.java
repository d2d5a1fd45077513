// Stand-in for the maker's beacon SDK (com.telratix.sdk.beacon, not published): scan settings
// (the weakest signal to report, and the one beacon to look for; null for any).
package com.telratix.sdk.beacon;

public class BeaconScanConfig {

    final int scanMode;
    final Integer minRssi;
    final String beaconId;

    public BeaconScanConfig(int scanMode, Integer minRssi, String beaconId) {
        this.scanMode = scanMode;
        this.minRssi = minRssi;
        this.beaconId = beaconId;
    }
}
