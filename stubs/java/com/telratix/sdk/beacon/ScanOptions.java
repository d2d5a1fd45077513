// Stand-in for the maker's beacon SDK (com.telratix.sdk.beacon, not published): the scan settings
// under the name BeaconManager.startScan takes.
package com.telratix.sdk.beacon;

public class ScanOptions extends BeaconScanConfig {

    public ScanOptions(int scanMode, Integer minRssi, String beaconId) {
        super(scanMode, minRssi, beaconId);
    }
}
