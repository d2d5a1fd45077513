/*
 * Shows the logged-in registrant's interests for the current event as labels in a flexbox, read
 * from the local "interests" table, and lets the user add interests through a text field or remove
 * them in an edit mode. reloadInterests rebuilds the whole screen from the database and runs after
 * the view is created, after every menu selection, and after each successful server add or delete.
 * The editing flag is shared by the options menu, the label builder and the text field. Adds and
 * deletes are posted to the server on background AsyncTasks, and their results come back on the
 * main thread as either a local update with a rebuild or a toast.
 */
package com.melvovio.app.modules.interests;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.LabelView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Holds no data of its own beyond the edit and toast flags; every list it shows is read fresh from
 * the database in reloadInterests.
 */
public class InterestsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new layout is inflated only when the held rootView is not in a view group; otherwise
        // the existing view is reused so its state survives.
        if (AppUtils.isNotInViewGroup(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_interests, container, false);
        } else {
            // A view can have only one parent, so the reused rootView is detached from its old
            // container before it is returned; returning it still attached would make the new
            // container's addView throw.
            viewRecreated = true;
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the content is resized
        // instead of being covered by the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called for this fragment, and neither
        // Edit nor Done would appear.
        this.setHasOptionsMenu(true);
        // The rebuild runs here rather than in onCreateView because it looks up children of
        // rootView, which must already exist.
        reloadInterests();
    }

    /**
     * Distinct ids let onOptionsItemSelected tell the two actions apart; only one of them is on
     * the menu at any time.
     */
    private int editMenuId = 1;
    private int doneMenuId = 2;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Context context = getContext();
        if (context != null) {
            DataRow logInUser = LoginChecker.getLoggedInUser(context);
            // This uses the same filter as the list query in reloadInterests, so an action is
            // shown only when at least one non-deleted interest exists for this event and
            // registrant; with none, the menu has no item at all.
            if (DatabaseHelper.countRows("interests", "isdeleted = '0' AND eventid = '" + CurrentEvent.getInstance().getEventId() + "' AND registrantid", logInUser.get("id")) != 0) {
                if (editing) {
                    menu.add(0, doneMenuId, 0, Localization.getLocalizedValue(getContext(), "interests_action_done")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                } else {
                    menu.add(0, editMenuId, 0, Localization.getLocalizedValue(getContext(), "interests_action_edit")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selection toggles the flag or leaves it unchanged and then rebuilds, which redraws
        // the labels with or without the delete marker and hides or shows the text field.
        if (item.getItemId() == editMenuId) {
            editing = true;

        } else if (item.getItemId() == doneMenuId) {
            editing = false;
        }
        reloadInterests();
        return super.onOptionsItemSelected(item);
    }

    /**
     * editing is true while the user is in delete mode; errorToastShown is true for 5000 ms after
     * an add error toast and suppresses further ones.
     */
    boolean editing;
    boolean errorToastShown;
    /**
     * Rebuilds the empty message, the label list and the add field from the current database rows
     * and the editing flag; it is safe to call repeatedly because every step first clears or
     * overwrites the previous state.
     */
    private void reloadInterests() {
        final Context context = getContext();
        if (context != null) {
            DataRow logInUser = LoginChecker.getLoggedInUser(context);

            // Only rows whose isdeleted is '0' are returned, so a locally soft-deleted interest
            // disappears here without the row being removed.
            List<DataRow> interests = DatabaseHelper.queryAll("interests", "isdeleted = '0' AND eventid = '" + CurrentEvent.getInstance().getEventId() + "' AND registrantid", logInUser.get("id"));
            Activity activity = getActivity();
            if (activity != null) {
                // Asks the activity to rebuild the menu so Edit or Done matches the current row
                // count and editing flag.
                activity.invalidateOptionsMenu();
            }
            if (interests.size() == 0) {
                // With no interests the menu offers no Done item, so edit mode is cleared here;
                // otherwise the text field would stay hidden with no way back.
                editing = false;
                Localization.applyTextById(rootView, R.id.empty_center_msg, "interests_placeholder_center");
            } else {
                ViewStyler.hideById(R.id.empty_center_msg, rootView);
            }
            Localization.applyHintById(rootView, R.id.et_interests, "interests_placeholder_add");
            FlexboxLayout flexboxLayout = rootView.findViewById(R.id.flexbox);
            // Clearing first keeps each rebuild from appending labels to the ones already shown.
            flexboxLayout.removeAllViews();
            flexboxLayout.setFlexDirection(FlexDirection.ROW);

            if (interests.size() == 0) {
                // The sample labels below are only placeholders, so accessibility services are
                // told to skip this layout while it holds them.
                flexboxLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                // Three disabled grey sample labels with localized text give the empty screen an
                // example of what interests look like.
                LabelView labelView = new LabelView(context, Localization.getLocalizedValue(context, "interests_placeholder_interest_1"), Color.parseColor("#bbbbbb"), Color.WHITE, LabelView.CornerStyle.ROUND);
                labelView.setPadding(30, 30, 30, 30);
                labelView.setEnabled(false);
                flexboxLayout.addView(labelView);

                labelView = new LabelView(context, Localization.getLocalizedValue(context, "interests_placeholder_interest_2"), Color.parseColor("#bbbbbb"), Color.WHITE, LabelView.CornerStyle.ROUND);
                labelView.setPadding(30, 30, 30, 30);
                labelView.setEnabled(false);
                flexboxLayout.addView(labelView);

                labelView = new LabelView(context, Localization.getLocalizedValue(context, "interests_placeholder_interest_3"), Color.parseColor("#bbbbbb"), Color.WHITE, LabelView.CornerStyle.ROUND);
                labelView.setPadding(30, 30, 30, 30);
                labelView.setEnabled(false);
                flexboxLayout.addView(labelView);
            }

            for (final DataRow interest : interests) {
                String txt = interest.getString("name", "");
                // In edit mode the text gains trailing spaces and an X as a delete cue; a tap
                // anywhere on the label deletes it.
                if (editing) txt += "      X";

                LabelView labelView = new LabelView(context, txt, ThemeColors.getColor("navigationColor"), ThemeColors.getColor("navbarColor"), LabelView.CornerStyle.ROUND);
                labelView.setPadding(30, 30, 30, 30);

                if (editing) {
                    labelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new task is started for each tap, with the tapped row passed as
                            // params[0].
                            new AsyncTask<DataRow, Void, String>() {
                                @Override
                                protected void onPostExecute(String errorMsg) {
                                    onInterestDeleted(errorMsg);
                                }

                                @Override
                                protected String doInBackground(DataRow... params) {
                                    return deleteInBackground(params);
                                }

                                // Returns null on success or a message to show; an empty response
                                // is treated as a connection failure, any status other than the
                                // string "200" yields the server's error field, and a parse
                                // failure or missing field yields a generic message.
                                protected String deleteInBackground(DataRow... params) {
                                    String errorMsg = null;
                                    Context context = getContext();
                                    if (context != null) {
                                        DataRow logInUser = LoginChecker.getLoggedInUser(context);

                                        List<NameValuePair> postVars = new ArrayList<NameValuePair>();
                                        postVars.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
                                        postVars.add(new BasicNameValuePair("registrantid", logInUser.get("id")));
                                        postVars.add(new BasicNameValuePair("interestid", params[0].getString("id", "")));

                                        String result = ApiClient.post("interest/delete", postVars, context);
                                        if (result.equals("")) {
                                            errorMsg = Localization.getLocalizedValue(context, "general_alert_message_please_check_your_connection");
                                        } else {
                                            try {
                                                JSONObject response = new JSONObject(result);
                                                if (response.getString("status").equals("200")) {
                                                    // On success only the analytics event is recorded
                                                    // here; the local row is marked deleted later on the
                                                    // main thread.
                                                    AnalyticsTracker.instance.trackActionWithExtra("removeinterest", "registrant", logInUser.get("id"), params[0].getString("name", ""));
                                                } else {
                                                    errorMsg = response.getString("error");
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                errorMsg = "Something went wrong";
                                            }
                                        }
                                    } else {
                                        errorMsg = "Something went wrong";
                                    }
                                    return errorMsg;
                                }

                                protected void onInterestDeleted(String errorMsg) {
                                    super.onPostExecute(errorMsg);

                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    if (errorMsg == null) {
                                        ContentValues values = new ContentValues();
                                        values.put("isdeleted", "1");
                                        // Setting isdeleted to "1" removes the row from both the
                                        // list query and the menu count, so the rebuild drops the
                                        // label and, for the last interest, the menu action.
                                        DatabaseHelper.updateRow("interests", values, "id = '" + interest.get("id") + "'");

                                        reloadInterests();
                                    } else if (getContext() != null) {
                                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }.execute(interest);
                        }
                    });
                }
                flexboxLayout.addView(labelView);
            }
            for (int i = 0; i < flexboxLayout.getChildCount(); i++) {
                View v = flexboxLayout.getChildAt(i);
                FlexboxLayout.LayoutParams layoutParams = (FlexboxLayout.LayoutParams) v.getLayoutParams();
                layoutParams.setMargins(10, 10, 10, 10);
                v.setLayoutParams(layoutParams);
            }

            // Show textfield to add new
            EditText editText = rootView.findViewById(R.id.et_interests);
            // The add field is hidden in edit mode, so adding and deleting never happen on the
            // same screen.
            if (editing) {
                editText.setVisibility(View.GONE);
            } else {
                editText.setVisibility(View.VISIBLE);
                // A single-line field with the Done action makes the keyboard's action key call
                // the listener below instead of inserting a line break.
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setSingleLine();
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                        String text = v.getText().toString();
                        // Masking keeps only the action bits of actionId, so extra flags set
                        // alongside Done do not stop the match.
                        int action = actionId & EditorInfo.IME_MASK_ACTION;
                        if (action == EditorInfo.IME_ACTION_DONE && !text.equals("")) {
                            // Input is split on commas and each piece trimmed, for example "golf,
                            // , chess" gives "golf", "" and "chess"; the empty piece is skipped,
                            // so two add tasks start.
                            String[] txtlist = text.split(",");
                            for (int i = 0; i < txtlist.length; i++) {
                                final String txt = txtlist[i].trim();
                                if (!txt.equals("")) {
                                    final int totalAmount = txtlist.length;
                                    // Each entry is posted by its own task, so results can come
                                    // back in any order.
                                    new AsyncTask<String, Void, String>() {
                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            // The first task to start shows the loading dialog;
                                            // later ones find it already showing and leave it.
                                            if (loadingDialog != null && !loadingDialog.isShowing()) {
                                                loadingDialog.show();
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(String errorMsg) {
                                            onInterestAdded(errorMsg);
                                        }

                                        @Override
                                        protected String doInBackground(String... params) {
                                            return addInBackground(params);
                                        }

                                        // Returns null on success or a message to show, using the
                                        // same response rules as the delete task.
                                        protected String addInBackground(String... params) {
                                            String errorMsg = null;
                                            Context context = getContext();
                                            if (context != null) {
                                                DataRow logInUser = LoginChecker.getLoggedInUser(context);

                                                List<NameValuePair> postVars = new ArrayList<NameValuePair>();
                                                postVars.add(new BasicNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
                                                postVars.add(new BasicNameValuePair("registrantid", logInUser.get("id")));
                                                postVars.add(new BasicNameValuePair("interest", params[0]));

                                                String result = ApiClient.post("interest/add", postVars, context);
                                                if (result.equals("")) {
                                                    errorMsg = Localization.getLocalizedValue(context, "general_alert_message_please_check_your_connection");
                                                } else {
                                                    try {
                                                        JSONObject response = new JSONObject(result);
                                                        if (response.getString("status").equals("200")) {
                                                            // The server's data object is inserted into the
                                                            // local table before returning, so the rebuild that
                                                            // follows on the main thread already includes the
                                                            // new interest.
                                                            JsonSyncHelper.insertObject("interests", response.getJSONObject("data"));
                                                            AnalyticsTracker.instance.trackActionWithExtra("addinterest", "registrant", logInUser.get("id"), params[0]);
                                                        } else {
                                                            errorMsg = response.getString("error");
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        errorMsg = "Something went wrong";
                                                    }
                                                }
                                            } else {
                                                errorMsg = "Something went wrong";
                                            }
                                            return errorMsg;
                                        }

                                        protected void onInterestAdded(String errorMsg) {
                                            super.onPostExecute(errorMsg);

                                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                            if (errorMsg == null) {
                                                // On each successful entry the field is cleared and
                                                // the list rebuilt, so several entries cause one
                                                // rebuild per success.
                                                v.setText("");
                                                reloadInterests();
                                            } else {
                                                // Only the first failure within the window shows a
                                                // toast; for example, if three entries fail together
                                                // the user sees one message.
                                                if (!errorToastShown && getContext() != null) {
                                                    errorToastShown = true;
                                                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                                                    // prevent multiple toasts of same error, because AsyncTask executes multiple times at once
                                                    new Handler().postDelayed(new Runnable() {
                                                        // onPostExecute runs on the main thread, so this
                                                        // Handler posts to the main looper and the flag is
                                                        // reset there after 5000 ms.
                                                        @Override
                                                        public void run() {
                                                            errorToastShown = false;
                                                        }
                                                    }, 5000);
                                                }
                                            }
                                        }
                                    }.execute(txt);
                                }
                            }
                            // Returning true marks the Done action as handled once the tasks are
                            // started.
                            return true;
                        }
                        // Other actions, or Done with an empty field, are left to the default
                        // handling.
                        return false;
                    }
                });
            }
        }
    }
}
