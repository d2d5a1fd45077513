/*
 * Shows a detail screen with a name and description read from the fragment arguments. The view is
 * inflated and filled once, cached in rootView, and reused on later calls after being detached
 * from any earlier parent.
 */
package com.melvovio.app.modules.detaillist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;

import java.util.Locale;

public class GeneralDetailFragment extends BaseFragment {

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Text setup runs only on first inflation, so later calls return the cached view without
        // reading the arguments again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.generaldetail, null, false);

            Bundle args = getArguments();
            final String name = args.getString("name");
            final String description = args.getString("description");
            if (name == null) {
                ViewStyler.clearText(R.id.name, rootView);
            } else {
                // The name is upper-cased with the device's default locale and coloured from the
                // titleFontColor theme key.
                ViewStyler.setText(R.id.name, name.toUpperCase(Locale.getDefault()), rootView);
                ((TextView) rootView.findViewById(R.id.name)).setTextColor(ThemeColors.getColor("titleFontColor"));
            }
            if (description != null) ViewStyler.setDescription(rootView, description);
        }
        // A reused view may still be attached to an earlier container, and Android rejects adding
        // a view that already has a parent.
        if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
