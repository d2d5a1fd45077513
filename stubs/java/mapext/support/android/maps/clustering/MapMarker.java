// Stand-in for the map-extensions library the map screen uses (android-maps-extensions style
// clustering over Google Maps; not served): a marker added to the map, shown as its title.
package mapext.support.android.maps.clustering;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapMarker {

    private final List<MapMarker> mapMarkers;
    private final MarkerOptions options;
    private final View view;

    public MapMarker(List<MapMarker> mapMarkers, MarkerOptions options, View view) {
        this.mapMarkers = mapMarkers;
        this.options = options;
        this.view = view;
    }

    /** Takes the marker off the map. */
    public void remove() {
        mapMarkers.remove(this);
        ((ViewGroup) view.getParent()).removeView(view);
    }
}
