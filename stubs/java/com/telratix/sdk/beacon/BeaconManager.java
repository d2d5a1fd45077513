// Stand-in for the maker's beacon SDK (com.telratix.sdk.beacon, not published). There is no beacon
// radio here: the beacons in reach are the ones listed in the file telratix_beacons.json in the
// app's files dir, {"beacons":[{"id", "name", "badgeId", "rssi", "contactExchangeData":[badge ids]}]}
// (badgeId defaults to id). Bluetooth state is read from the system; a scan reports, on the main
// thread, each listed beacon that passes the scan's filters.
package com.telratix.sdk.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telratix.sdk.beacon.listener.BeaconListener;
import com.telratix.sdk.beacon.model.Beacon;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

    protected final Context context;
    protected final List<BeaconListener> listeners = new ArrayList<>();
    protected final Handler handler = new Handler(Looper.getMainLooper());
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
        handler.post(() -> {
            for (JSONObject listed : inReach(config)) {
                Beacon beacon = beacon(listed);
                for (BeaconListener listener : new ArrayList<>(listeners)) {
                    if (scanning) {
                        listener.onBeaconDetected(beacon);
                        listener.onBeaconFound(beacon);
                    }
                }
            }
        });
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

    /** The listed beacons with at least the scan's signal strength and, when it names one, its id. */
    protected List<JSONObject> inReach(BeaconScanConfig config) {
        List<JSONObject> found = new ArrayList<>();
        File file = new File(context.getFilesDir(), "telratix_beacons.json");
        if (!file.exists()) {
            return found;
        }
        try {
            JSONArray beacons = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("beacons");
            for (int i = 0; i < beacons.length(); i++) {
                JSONObject listed = beacons.getJSONObject(i);
                if (config == null
                        || ((config.minRssi == null || listed.optInt("rssi", -100) >= config.minRssi)
                        && (config.beaconId == null || config.beaconId.equals(listed.optString("id"))))) {
                    found.add(listed);
                }
            }
        } catch (Exception unreadable) {
            throw new IllegalStateException("unreadable " + file, unreadable);
        }
        return found;
    }

    protected static Beacon beacon(JSONObject listed) {
        JSONArray data = listed.optJSONArray("contactExchangeData");
        return new Beacon(listed.optString("id"), listed.optString("name"), listed.optString("badgeId", listed.optString("id")),
                data != null && data.length() > 0);
    }
}
