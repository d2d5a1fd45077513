// Stand-in for the maker's beacon SDK (com.telratix.sdk.beacon, not published). There is no beacon
// radio here: Bluetooth state is read from the system, and a scan finds nothing.
package com.telratix.sdk.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.telratix.sdk.beacon.listener.BeaconListener;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

    protected final Context context;
    protected final List<BeaconListener> listeners = new ArrayList<>();
    protected BeaconScanConfig scanConfig;
    protected boolean scanning;

    public BeaconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(BeaconListener listener) {
        listeners.add(listener);
    }

    public boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void startScanning(BeaconScanConfig config) {
        scanConfig = config;
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
    }

    public void startScan(ScanOptions options) {
        startScanning(options);
    }

    public void stopScan() {
        stopScanning();
    }

    public void stop() {
        stopScanning();
        listeners.clear();
    }

    public void release() {
        stop();
    }
}
