// Stand-in for the map-extensions library the map screen uses (android-maps-extensions style
// clustering over Google Maps; not served): clustering settings.
package mapext.support.android.maps.clustering;

import com.google.android.gms.maps.model.MarkerOptions;

public class ClusterSettings {

    private double clusterSize = 180.0;
    private boolean addMarkersDynamically;
    private IconDataProvider iconDataProvider;

    public ClusterSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }

    public ClusterSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusterSettings iconDataProvider(IconDataProvider iconDataProvider) {
        this.iconDataProvider = iconDataProvider;
        return this;
    }

    /** Gives the marker look of a cluster of the given size. */
    public interface IconDataProvider {
        MarkerOptions getIconData(int markersCount);
    }
}
