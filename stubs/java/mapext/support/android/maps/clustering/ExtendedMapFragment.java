// Stand-in for the map-extensions library the map screen uses (android-maps-extensions style
// clustering over Google Maps; not served): the fragment holding the map; its view is a plain
// surface without tiles that lists the markers, and the map is ready at once.
package mapext.support.android.maps.clustering;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import mapext.support.android.maps.clustering.impl.ExtendedMapImpl;

public class ExtendedMapFragment extends Fragment {

    private ExtendedMapImpl map;
    private LinearLayout surface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surface = new LinearLayout(inflater.getContext());
        surface.setOrientation(LinearLayout.VERTICAL);
        return surface;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new ExtendedMapImpl(surface);
        }
        callback.onMapReady(map);
    }

    public interface OnMapReadyCallback {
        void onMapReady(ExtendedMapImpl map);
    }
}
