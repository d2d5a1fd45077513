// Stand-in for the map-extensions library the map screen uses (android-maps-extensions style
// clustering over Google Maps; not served): a map without tiles that keeps its markers and camera;
// each marker is a view on the surface showing its title, and a tap on it is reported as a marker click.
package mapext.support.android.maps.clustering.impl;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import mapext.support.android.maps.clustering.ClusterSettings;
import mapext.support.android.maps.clustering.ExtendedMap;
import mapext.support.android.maps.clustering.MapMarker;

public class ExtendedMapImpl implements ExtendedMap {

    private final UiSettings uiSettings = new UiSettings();
    private final List<MapMarker> markers = new ArrayList<>();
    private boolean myLocationEnabled;
    private ClusterSettings clusterSettings;
    private CameraUpdate camera;
    private OnMarkerClickListener onMarkerClickListener;
    private final ViewGroup surface;

    public ExtendedMapImpl(ViewGroup surface) {
        this.surface = surface;
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    @Override
    public void setClustering(ClusterSettings clusterSettings) {
        this.clusterSettings = clusterSettings;
    }

    @Override
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    @Override
    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    @Override
    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    @Override
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    @Override
    public MapMarker addMarker(MarkerOptions options) {
        TextView view = new TextView(surface.getContext());
        view.setText(options.getTitle());
        final MapMarker marker = new MapMarker(markers, options, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMarkerClickListener != null) {
                    onMarkerClickListener.onMarkerClick(marker);
                }
            }
        });
        surface.addView(view);
        markers.add(marker);
        return marker;
    }
}
