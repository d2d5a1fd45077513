/*
 * Builds a clickable map marker for one exhibitor row and places it on a zoomable floor plan. The
 * constructor reads the exhibitor's id and name from the row. addMarker inflates the marker
 * layout, fills in the name and an optional themed image, positions it with the current map matrix
 * and attaches it to the map view. position can be called again with a new matrix to move the
 * existing view. A tap opens the exhibitor detail screen for that id and records an analytics
 * action.
 */
package com.melvovio.app.modules.floorplan2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.locale.Localization;

public class ExhibitorMarker extends MapMarker implements View.OnClickListener {
    private String exhibitorId;
    private String exhibitorName;

    public ExhibitorMarker(BaseFragment fragment, DataRow data, String layerId, String title, float scale) {
        super(fragment, data, layerId, title, scale);

        exhibitorId = data.getString("id");
        exhibitorName = data.getString("name");
    }

    @Override
    public void addMarker(ViewGroup mapView, Bitmap map, Matrix matrix) {
        LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
        markerView = inflater.inflate(R.layout.marker_exhibitor, mapView, false);

        // The view carries its marker as tag, so code that only holds the view can get back to
        // this marker.
        markerView.setTag(this);

        TextView nameTextView = (TextView) markerView.findViewById(R.id.name);
        nameTextView.setText(exhibitorName);

        ImageView imageView = (ImageView) markerView.findViewById(R.id.image);

        // The themed drawable is used only when the theme provides one; otherwise the layout's own
        // image stays in place.
        if (ThemeColors.getDrawable(fragment.getActivity(), "navigationMarker") != null) {
            imageView.setImageBitmap(((BitmapDrawable) ThemeColors.getDrawable(fragment.getActivity(), "navigationMarker")).getBitmap());
        }

        // Layout params are set before the view is added, so it is laid out at the right spot from
        // the start.
        position(matrix);

        mapView.addView(markerView);
        markerView.setOnClickListener(this);
    }

    // Places the marker centered horizontally above its map point
    @Override
    public void position(Matrix matrix) {
        // Slots 0, 2 and 5 of an Android Matrix are the X scale, X translation and Y translation;
        // only the X scale is read and it is applied to both axes.
        float scale = matrixValue(matrix, 0);
        float translateX = matrixValue(matrix, 2);
        float translateY = matrixValue(matrix, 5);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int height = HtmlText.dpToPx(70, fragment.getActivity());
        int width = HtmlText.dpToPx(100, fragment.getActivity());

        // For example, with translate (10, 20), scale 2, a point at (100, 50) and a density of 1
        // (100 by 70 px), left is 10 + 200 - 50 = 160 and top is 20 + 100 - 70 = 50, so the box's
        // bottom edge sits on the point.
        params.setMargins((int) ((translateX + (x * scale)) - width / 2), (int) ((translateY + (y * scale)) - height), 0, 0);
        markerView.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // The detail screen receives the exhibitor under the "id" extra.
        intent.putExtra("id", exhibitorId);
        FormNavigator.navigateToClassName(fragment.getActivity(), intent, FormNavigator.exhibitorDetailClassName, Localization.getLocalizedValue(fragment.getContext(), "exhibitor_title_detail"));
        AnalyticsTracker.instance.trackAction("exhibitorfromfloorplan", "exhibitor", exhibitorId);
    }
}
