// Stand-in for com.google.android.gms:play-services-maps 16.x (not served; needs Google Play services).
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
