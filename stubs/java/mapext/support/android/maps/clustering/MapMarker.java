// Stand-in for the map-extensions library the map screen uses (android-maps-extensions style
// clustering over Google Maps; not served): a marker added to the map.
package mapext.support.android.maps.clustering;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapMarker {

    private final List<MapMarker> mapMarkers;
    private final MarkerOptions options;

    public MapMarker(List<MapMarker> mapMarkers, MarkerOptions options) {
        this.mapMarkers = mapMarkers;
        this.options = options;
    }

    /** Takes the marker off the map. */
    public void remove() {
        mapMarkers.remove(this);
    }
}
