// Stand-in for the maker's beacon SDK (com.telratix.sdk.beacon, not published): scan settings.
package com.telratix.sdk.beacon;

public class BeaconScanConfig {

    private final int scanMode;
    private final Integer minRssi;
    private final String beaconId;

    public BeaconScanConfig(int scanMode, Integer minRssi, String beaconId) {
        this.scanMode = scanMode;
        this.minRssi = minRssi;
        this.beaconId = beaconId;
    }
}
