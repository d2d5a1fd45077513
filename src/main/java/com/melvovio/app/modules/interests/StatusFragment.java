/*
 * Lets the signed-in registrant type a status mood or pick one of three preset texts, then save it
 * to the server. setupViews fills the avatar or initials, localizes labels, colors the presets and
 * watches the input; each text change invalidates the options menu, and onCreateOptionsMenu offers
 * Save only while the input is non-empty. Choosing Save runs a background task that posts the
 * mood, stores the returned record locally and tracks the action. A null result means navigate
 * back; any other string is shown as a toast.
 */
package com.melvovio.app.modules.interests;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.RoundedImageView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Allows a user to set their status mood.
 */
public class StatusFragment extends BaseFragment {

    /**
     * Read by the menu builder, the save task and the preset click handlers; setupViews assigns
     * it.
     */
    EditText statusInput;
    /**
     * Id of the Save item, matched again in onOptionsItemSelected.
     */
    private int saveMenuItemId = Menu.FIRST;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused rootView keeps its old state. viewRecreated records that case for the base class.
        if (AppUtils.isNotInViewGroup(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_status, container, false);
        } else {
            viewRecreated = true;
            ((ViewGroup) rootView.getParent()).removeView(rootView);

        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateOptionsMenu reads statusInput, which setupViews assigns.
        setHasOptionsMenu(true);
        setupViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only an empty string hides Save; text made of spaces still counts as non-empty.
        if (!statusInput.getText().toString().equals("")) {
            String saveString = Localization.getLocalizedValue(getContext(), "status_action_save");
            menu.add(Menu.NONE, saveMenuItemId, Menu.NONE, saveString).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == saveMenuItemId) {
            // The current input text is passed to execute and arrives as moods[0]; the returned
            // string is either null or a message for the user.
            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... moods) {
                    // Stays null on a 200 response and also when no context is available, and
                    // onPostExecute navigates back in both cases.
                    String newStatus = null;
                    Context context = getContext();
                    if (context != null) {
                        DataRow row = LoginChecker.getRegistrant(context);

                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
                        // The registrant id comes from the locally stored login row, not from the
                        // server.
                        params.add(new BasicNameValuePair("registrantid", row.getString("id")));
                        params.add(new BasicNameValuePair("mood", moods[0]));

                        String answer = ApiClient.post("mood/update", params, context);

                        // An empty response is taken to mean no connection and is turned into a
                        // localized message.
                        if (answer.equals("")) {
                            newStatus = Localization.getLocalizedValue(context, "general_alert_message_please_check_your_connection");

                        } else {
                            try {
                                JSONObject json = new JSONObject(answer);
                                String status = json.getString("status");
                                // The status field is compared as the string "200", not as a
                                // number.
                                if (status.equals("200")) {
                                    JSONObject object = json.getJSONObject("data");
                                    // Stores the returned mood record under "mood" in the local
                                    // data, so other screens can read the new status.
                                    JsonSyncHelper.insertObject("mood", object);
                                    AnalyticsTracker.instance.trackActionWithExtra("updatestatus", "registrant",
                                            row.getString("id"), moods[0]);

                                } else {
                                    newStatus = json.getString("error");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Catches both JSON parse failures and missing "status", "data" or
                                // "error" keys.
                                newStatus = "Something went wrong";
                            }
                        }
                    }

                    return newStatus;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // loadingDialog may be null. The request still runs, just without a visible
                    // dialog.
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                }

                @Override
                protected void onPostExecute(String newStatus) {
                    super.onPostExecute(newStatus);

                    // Dismissed only if still showing, because the dialog may have been closed
                    // while the request ran.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    if (newStatus == null) {
                        FormNavigator.goBack(StatusFragment.this);
                    } else if (getContext() != null) {
                        Toast.makeText(getContext(), newStatus, Toast.LENGTH_SHORT).show();
                    }
                }

            }.execute(statusInput.getText().toString());
        }
        // Returns the base result even after the save task has started, so the click is not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        // Assigned before the context check, so the menu and save code can read it even when the
        // rest of setup is skipped.
        statusInput = (EditText) rootView.findViewById(R.id.editText);

        Context context = getContext();
        if (context != null) {
            DataRow row = LoginChecker.getRegistrant(context);

            RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
            TextView initial = (TextView) rootView.findViewById(R.id.initial);

            // A registrant with an image URL gets a rounded picture with a white border four units
            // wide; one without gets a text avatar of initials built from firstname and name.
            if (row.has("imageurl")) {
                image.setVisibility(View.VISIBLE);
                image.setBorderWidth(4);
                image.setColor(Color.WHITE);
                initial.setVisibility(View.GONE);
                ImageLoader loader = new ImageLoader(getActivity());
                loader.displayImage(row.getString("imageurl"), image);
            } else {
                image.setVisibility(View.GONE);
                initial.setVisibility(View.VISIBLE);
                initial.setText(TextHelper.getInitials(row.getString("firstname"), row.getString("name")));
            }

            Localization.applyHintById(rootView, R.id.editText, "status_placeholder_whatsonyourmind");

            Localization.applyTextById(rootView, R.id.textView, "status_label_select_predefined_status");
            Localization.applyTextById(rootView, R.id.preset_1, "status_label_predefined_looking_to_network");
            Localization.applyTextById(rootView, R.id.preset_2, "status_label_predefined_having_great_time");
            Localization.applyTextById(rootView, R.id.preset_3, "status_label_predefined_busy");


            final TextView preset1 = (TextView) rootView.findViewById(R.id.preset_1);
            // The cast needs each preset background to be a GradientDrawable in the layout; it is
            // tinted with the theme navbar color.
            final GradientDrawable bg = (GradientDrawable) preset1.getBackground();
            bg.setColor(ThemeColors.getColor("navbarColor"));
            preset1.setTextColor(ThemeColors.getColor("navigationColor"));
            preset1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the text fires the watcher below, so Save appears; the cursor is
                    // then moved to the end of the copied preset.
                    statusInput.setText(preset1.getText());
                    statusInput.setSelection(statusInput.length());
                }
            });

            final TextView preset2 = (TextView) rootView.findViewById(R.id.preset_2);
            preset2.setTextColor(ThemeColors.getColor("navigationColor"));
            final GradientDrawable bg2 = (GradientDrawable) preset2.getBackground();
            bg2.setColor(ThemeColors.getColor("navbarColor"));
            preset2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statusInput.setText(preset2.getText());
                    statusInput.setSelection(statusInput.length());
                }
            });

            final TextView preset3 = (TextView) rootView.findViewById(R.id.preset_3);
            preset3.setTextColor(ThemeColors.getColor("navigationColor"));
            final GradientDrawable bg3 = (GradientDrawable) preset3.getBackground();
            bg3.setColor(ThemeColors.getColor("navbarColor"));
            preset3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statusInput.setText(preset3.getText());
                    statusInput.setSelection(statusInput.length());
                }
            });

            // Refresh the save action whenever the text changes
            statusInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // invalidateOptionsMenu makes onCreateOptionsMenu run again, so Save is added
                    // or removed as the input goes from empty to non-empty or back.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.invalidateOptionsMenu();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

    }

}
