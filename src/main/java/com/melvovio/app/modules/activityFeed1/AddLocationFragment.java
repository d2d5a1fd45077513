/*
 * Lets the user type a location and hands it back to the calling activity as its result.
 * onViewCreated finds the input field and sets its localized label and hint, and
 * onCreateOptionsMenu adds a Save action. Choosing that action packs the field's text into an
 * Intent with a type marker and finishes the activity with RESULT_OK. The field reference stored
 * in onViewCreated is read later, when the menu item is chosen.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;

public class AddLocationFragment extends BaseFragment {

    /**
     * Set in onViewCreated and read when Save is chosen, so the menu action relies on the view
     * having been created first.
     */
    private EditText locationField;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment and the Save action
        // never appears.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_add_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        locationField = (EditText) view.findViewById(R.id.et_location);
        TextView locationFieldLabel = (TextView) view.findViewById(R.id.tv_location);
        locationFieldLabel.setText(Localization.getLocalizedValue(getContext(), "meetingrequest_label_location"));
        locationField.setHint(Localization.getLocalizedValue(getContext(),"actvityfeed_label_your_location"));
        ViewStyler.applyStyle((ViewGroup)view);

        locationFieldLabel.setTextColor(ThemeColors.getColor("textcolor"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Id 77 ties this item to the case in onOptionsItemSelected, so the two must change
        // together.
        MenuItem item = menu.add(Menu.NONE, 77, 0, Localization.getLocalizedValue(getActivity(), "inbox_action_save"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 77 :
                Intent intent = new Intent();
                // The text may be empty; the caller reads it under KEY_EXTRA_DATA and tells what
                // kind of result it is from "type".
                intent.putExtra("KEY_EXTRA_DATA", locationField.getText().toString());
                intent.putExtra("type", "KEY_LOCATION_SUCCESS");
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
