// Stand-in for the map-extensions library the map screen uses (android-maps-extensions style
// clustering over Google Maps; not served): the fragment holding the map; its view is an empty
// surface and the map is ready at once.
package mapext.support.android.maps.clustering;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import mapext.support.android.maps.clustering.impl.ExtendedMapImpl;

public class ExtendedMapFragment extends Fragment {

    private ExtendedMapImpl map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new ExtendedMapImpl();
        }
        callback.onMapReady(map);
    }

    public interface OnMapReadyCallback {
        void onMapReady(ExtendedMapImpl map);
    }
}
