// Stand-in for the map-extensions library the map screen uses (android-maps-extensions style
// clustering over Google Maps; not served): the map.
package mapext.support.android.maps.clustering;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.MarkerOptions;

public interface ExtendedMap {

    void setMyLocationEnabled(boolean enabled);

    void setClustering(ClusterSettings clusterSettings);

    UiSettings getUiSettings();

    void moveCamera(CameraUpdate update);

    void animateCamera(CameraUpdate update);

    void setOnMarkerClickListener(OnMarkerClickListener listener);

    MapMarker addMarker(MarkerOptions options);

    interface OnMarkerClickListener {
        void onMarkerClick(MapMarker marker);
    }
}
