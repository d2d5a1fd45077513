/*
 * Shows a screen where the user rates and/or reviews an item named by the fragment arguments, then
 * submits it in the background and reports the outcome. onViewCreated reads the arguments, closes
 * the screen when they are missing or allow neither rating nor review, and themes and shows only
 * the enabled parts. Tapping the submit menu item validates the input, copies the rating, review
 * text and anonymous flag into snapshot fields, and starts a SubmitTask that builds the request
 * off the UI thread through createSubmitRequest. The task shows a progress dialog, then hands the
 * returned DataRow to showRatingResult, which shows a dialog or toast, sends a result intent and
 * closes the screen.
 */
package com.melvovio.app.modules.rating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Fragment used to show review and rating functionality
 */
public class RatingReviewFragment extends BaseFragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
    /**
     * Written by reflection into AbsSeekBar's private touch progress offset of the rating bar on
     * API levels above M; see onViewCreated.
     */
    private static final float DEFAULT_OFFSET = 0.3f;

    /**
     * Review type from KEY_TYPE. A blank value closes the screen, "2" selects the title layout
     * instead of the profile block, and the value is sent with the request and the result intent.
     */
    private String reviewType;
    /**
     * allowRating and allowReview choose which inputs are shown and validated; when both are false
     * the screen closes at once.
     */
    private boolean allowRating;
    private boolean allowReview;
    /**
     * Shows the post-anonymously toggle and is passed to the request alongside the user's own
     * choice.
     */
    private boolean allowAnonymous;
    /**
     * Profile fields read in the non-"2" branch of onViewCreated (userName in both branches) and
     * forwarded to openReviewActivity; they stay null when not read.
     */
    private String userName;
    private String companyName;
    private String imageUrl;
    private String function;
    /**
     * Used only as arguments to openReviewActivity.
     */
    private boolean showRating;
    private boolean showReview;
    /**
     * When true, both the success and already-rated outcomes open the results screen; otherwise a
     * successful submit calls sendRating instead.
     */
    private boolean showDetail;
    /**
     * Chooses the moderation message over the thank-you message after a successful submit.
     */
    private boolean moderation;

    private RatingBar ratingBar;
    private ImageView anonymousIcon;
    private EditText reviewText;
    private TextView ratingLabel;

    /**
     * Created lazily by showProgress and set back to null by hideProgress once dismissed, so a
     * later submit builds a fresh dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Id of the item being rated; a blank value closes the screen.
     */
    private String itemId;

    //Task
    private SubmitTask submitTask;

    // Values read on the UI thread when submit is tapped, used by the background request
    private Context submitContext;
    /**
     * These snapshots outlive the request: showDialog's OK handler passes submitRatingValue and
     * submitReview to sendRating.
     */
    private float submitRatingValue;
    private String submitReview;
    private boolean submitAnonymous;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up the launcher for module id "106" in the current event and records a page view
        // for it, once per fragment creation.
        String launcherId = LauncherHelper.getLauncherIdByModuleId("106", CurrentEvent.getInstance().getEventId());
        AnalyticsTracker.instance.trackPageWithExtra("launcher", launcherId, "RatingReview");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_rating_review, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments there is nothing to rate, so the screen is popped and nothing else in
        // this method runs.
        if (null == getArguments()) {
            close();
        } else {
            // Registers the submit action that onCreateOptionsMenu adds.
            setHasOptionsMenu(true);

            reviewType = getArguments().getString("KEY_TYPE", "");
            itemId = getArguments().getString("KEY_ID", "");
            allowRating = getArguments().getBoolean("KEY_ALLOW_RATING", false);
            allowReview = getArguments().getBoolean("KEY_ALLOW_REVIEW", false);
            showReview = getArguments().getBoolean("KEY_SHOW_REVIEW", false);
            showRating = getArguments().getBoolean("KEY_SHOW_RATING", false);
            allowAnonymous = getArguments().getBoolean("KEY_ALLOW_ANONYMOUS", false);

            // Both ids are required and at least one of rating or review must be allowed;
            // otherwise the screen closes before any view is looked up, leaving ratingBar and the
            // other view fields null.
            if (TextHelper.isBlank(reviewType)
                || TextHelper.isBlank(itemId)
                || (!allowRating && !allowReview)) {
                close();
                return;
            }

            moderation = getArguments().getBoolean("KEY_MODERATION", false);
            showDetail = getArguments().getBoolean("KEY_SHOW_DETAIL", false);

            // Theme text colour as ARGB; its RGB part is reused below to build translucent
            // variants.
            int color = ThemeColors.getColor("textcolor");

            //Find view
            ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            reviewText = (EditText) view.findViewById(R.id.et_review);
            anonymousIcon = (ImageView) view.findViewById(R.id.iv_post_anonymously);

            // Drops the first two hex digits, the alpha byte, so a new alpha can be prefixed:
            // 0xFF336699 gives "ff336699", then "336699".
            String hexColor = Integer.toHexString(color).substring(2);

            //Theme rating bar if rating is enabled
            if (allowRating) {
                ratingBar.setVisibility(View.VISIBLE);

                ratingLabel = (TextView) view.findViewById(R.id.tv_rating);

                // Prefixing alpha "1A" gives a faint version of the text colour, e.g. "#1A336699",
                // used for the label background and the non-overlay star layers.
                int bgColor = Color.parseColor("#1A" + hexColor);
                ratingLabel.setBackgroundColor(bgColor);
                ratingLabel.setTextColor(color);
                ratingLabel.setVisibility(View.VISIBLE);
                // Starts the label at zero stars until the listener reports a rating.
                ratingLabel.setText(String.format(
                    Localization.getLocalizedValue(getContext(), "rating_label_stars_android"),
                    "0"));

                ratingBar.setOnRatingBarChangeListener(this);

                // Tints each layer of the bar's progress drawable: index 2 gets the action overlay
                // colour drawn over its own pixels with SRC_ATOP, every other layer is recoloured
                // to the faint colour with SRC_IN. The cast requires the progress drawable to be a
                // LayerDrawable.
                LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                int count = stars.getNumberOfLayers();
                for (int i = 0; i < count; i++) {
                    if (2 == i) {
                        stars.getDrawable(i).setColorFilter(ThemeColors.getColor("actionImageOverlayColor"), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        stars.getDrawable(i).setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
                    }
                }
                // Only on API levels above M, sets AbsSeekBar's private mTouchProgressOffset on
                // this bar to DEFAULT_OFFSET through reflection; if the field is absent or
                // inaccessible the stack trace is printed and the bar keeps its default.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    try {
                        Field offset = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
                        offset.setAccessible(true);
                        offset.set(ratingBar, DEFAULT_OFFSET);
                    } catch (NoSuchFieldException | IllegalAccessException ignore) {
                        ignore.printStackTrace();
                    }
                }
            }

            //Theme review edit text
            if (allowReview) {
                // The review header uses the separator colours rather than the text colour.
                TextView labelReview = (TextView) view.findViewById(R.id.tv_label_review);
                labelReview.setVisibility(View.VISIBLE);
                labelReview.setBackgroundColor(ThemeColors.getColor("seperatorBackgroundColor"));
                labelReview.setText(Localization.getLocalizedValue(getContext(), "rating_label_review"));
                labelReview.setTextColor(ThemeColors.getColor("separatorTextColor"));

                reviewText.setVisibility(View.VISIBLE);
                reviewText.setHint(Localization.getLocalizedValue(getContext(), "rating_placeholder_review"));
            }

            //Theme anonymous if allowed
            if (allowAnonymous) {
                // Prefixing alpha "B2" gives a far more opaque variant of the text colour for the
                // anonymous label.
                int anonymousBgColor = Color.parseColor("#B2" + hexColor);
                view.findViewById(R.id.view_separator).setVisibility(View.VISIBLE);
                TextView anonymousText = (TextView) view.findViewById(R.id.tv_post_anonymously);
                anonymousText.setVisibility(View.VISIBLE);
                anonymousText.setTextColor(anonymousBgColor);
                anonymousText.setText(Localization.getLocalizedValue(getContext(), "rating_checkbox_anonymous"));

                anonymousIcon.setVisibility(View.VISIBLE);
                // Clicks land in onClick, which toggles the icon's selected state.
                anonymousIcon.setOnClickListener(this);
            }

            //Theme User detail
            if ("2".equals(reviewType)) {
                // For type "2" only the name is shown, as a title; imageUrl, companyName and
                // function are never read and stay null.
                view.findViewById(R.id.view_user_profile).setVisibility(View.GONE);
                TextView titleText = (TextView) view.findViewById(R.id.tv_rating_title);
                titleText.setVisibility(View.VISIBLE);
                userName = getArguments().getString("KEY_NAME", "");
                titleText.setText(userName);
            } else {
                view.findViewById(R.id.tv_rating_title).setVisibility(View.GONE);
                view.findViewById(R.id.view_user_profile).setVisibility(View.VISIBLE);

                // Without an image URL the initial view shows userName rendered through HtmlText;
                // with one, the picture is loaded using the application context.
                imageUrl = getArguments().getString("KEY_IMAGE_URL", "");
                userName = getArguments().getString("KEY_NAME", "");
                if (TextHelper.isBlank(imageUrl)) {
                    view.findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
                    view.findViewById(R.id.tv_initial).setVisibility(View.VISIBLE);
                    if (!TextHelper.isBlank(userName)) {
                        TextView initialView = (TextView) view.findViewById(R.id.tv_initial);
                        initialView.setText(HtmlText.toSpanned(userName));
                    }
                } else {
                    view.findViewById(R.id.iv_profile_picture).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tv_initial).setVisibility(View.GONE);
                    ImageUtil.load(getContext().getApplicationContext(),
                        (ImageView) view.findViewById(R.id.iv_profile_picture),
                        imageUrl);
                }

                if (TextHelper.isBlank(userName)) {
                    view.findViewById(R.id.tv_name).setVisibility(View.GONE);
                } else {
                    TextView nameText = (TextView) view.findViewById(R.id.tv_name);
                    nameText.setText(userName);
                }

                // Joins function and company with ", " only when both are present: "Manager" and
                // "Sales" give "Manager, Sales", company alone gives "Sales", and neither hides
                // the description view.
                StringBuilder description = new StringBuilder();

                function = getArguments().getString("KEY_FUNCTION", "");
                if (!TextHelper.isBlank(function)) {
                    description.append(function);
                }

                companyName = getArguments().getString("KEY_COMPANY", "");
                if (!TextHelper.isBlank(companyName)) {
                    if (!TextHelper.isBlank(description.toString())) {
                        description.append(", ");
                    }
                    description.append(companyName);
                }

                if (TextHelper.isBlank(description.toString())) {
                    view.findViewById(R.id.tv_description).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.tv_description)).setText(description);
                }
            }

            // Starts unselected whatever allowAnonymous is, so submitAnonymous is false unless the
            // user toggles the visible icon.
            anonymousIcon.setSelected(false);
            ViewStyler.applyDefaults((ViewGroup) view);

            // Keeps the keyboard closed when the screen opens, even when the review field is
            // shown.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * Dismiss the fragment
     */
    private void close() {
        FormNavigator.goBack(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 777 must match the case in onOptionsItemSelected; the item is always shown in
        // the action bar.
        MenuItem sendMenu = menu.add(0, 777, 0, Localization.getLocalizedValue(getActivity(), "rating_action_submit"));
        sendMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 777:
                submitRating();
                break;
        }

        // Super's result is returned even after the submit item is handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Send request to submit rating and review if validation passed
     */
    private void submitRating() {
        // Checks run in order and the first failure stops submission: offline shows an alert, a
        // zero rating is rejected when rating is allowed, and a blank review is rejected only when
        // rating is disabled. With both allowed, a rating of 3 and an empty review is submitted.
        if (!AppUtils.isOnline(getContext())) {
            showConnectionError();
        } else if (allowRating && 0 >= ratingBar.getRating()) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "rating_error_invalid_rating"), Toast.LENGTH_SHORT).show();
        } else if (!allowRating && allowReview && TextHelper.isBlank(reviewText.getText().toString())) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "rating_error_please_enter_review"), Toast.LENGTH_SHORT).show();
        } else {
            // A still-running earlier task is cancelled first, so only the newest submission
            // reaches showRatingResult.
            if (null != submitTask) {
                submitTask.cancel(true);
                submitTask = null;
            }
            // Snapshot taken on the UI thread; doInBackground reads these fields through
            // createSubmitRequest instead of touching views. The application context is kept
            // rather than the activity.
            submitContext = getContext().getApplicationContext();
            submitRatingValue = ratingBar.getRating();
            submitReview = reviewText.getText().toString();
            submitAnonymous = anonymousIcon.isSelected();
            submitTask = new SubmitTask(this);
            submitTask.execute();
        }
    }

    /**
     * Show simple alert when there is no connection
     */
    private void showConnectionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(Localization.getLocalizedValue(getContext(), "general_alert_title_error"));
        // Non-cancelable, and the OK button has no listener, so it only dismisses the alert.
        builder.setCancelable(false);
        builder.setMessage(Localization.getLocalizedValue(getContext(), "general_alert_message_please_check_your_connection"));
        builder.setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), null);
        builder.show();
    }

    /**
     * Show customised progress
     */
    private void showProgress() {
        // Reuses an existing dialog and returns early if it is already showing, so repeated calls
        // leave a single dialog on screen.
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(getActivity());
        } else if (progressDialog.isShowing()) {
            return;
        }
        progressDialog.setMessage(Localization.getLocalizedValue(getActivity(), "photosharer_alert_message_uploading"));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Hide customised progress
     */
    private void hideProgress() {
        // Dismisses and drops the dialog only when it is showing; a created but hidden dialog is
        // kept for reuse.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Toggles the anonymous icon's selected flag, which submitRating reads, and swaps between
        // the unchecked drawable and the check drawable tinted with the action overlay colour.
        if (R.id.iv_post_anonymously == v.getId()) {
            if (v.isSelected()) {
                v.setSelected(false);
                anonymousIcon.setImageDrawable(AppCompatResources.getDrawable(v.getContext(), R.drawable.ic_uncheck));
            } else {
                v.setSelected(true);
                anonymousIcon.setImageDrawable(ViewStyler.tintDrawable(v.getContext(), R.drawable.ic_check, ThemeColors.getColor("actionImageOverlayColor")));
            }
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Runs whether or not the change came from the user. Below one, the invalid-rating toast
        // shows and the label is rewritten only for exactly zero, so 0.5 leaves the previous
        // label; from one up the label shows the rounded count, e.g. 3.5 becomes 4 and 2.4 becomes
        // 2.
        if (1 > rating) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "rating_error_invalid_rating"), Toast.LENGTH_SHORT).show();
            if (null != ratingLabel && rating == 0) {
                ratingLabel.setText(String.format(
                    Localization.getLocalizedValue(getContext(), "rating_label_stars_android"),
                    Math.round(rating)));
            }
        } else if (null != ratingLabel) {
            ratingLabel.setText(String.format(
                Localization.getLocalizedValue(getContext(), "rating_label_stars_android"),
                Math.round(rating)));
        }
    }

    /**
     * Create rating review submit request
     */
    private DataRow createSubmitRequest() {
        // Called from SubmitTask.doInBackground. It passes the raw float rating, the review text
        // and the anonymous state as they were when submit was tapped.
        return new RatingReviewManager().addRatingReview(
            submitContext,
            reviewType,
            itemId,
            allowRating,
            allowReview,
            allowAnonymous,
            submitRatingValue,
            submitReview,
            submitAnonymous);
    }

    /**
     * Null, a missing KEY_STATUS or an unrecognised status show a generic toast and keep the
     * screen open so the user can submit again. STATUS_SUCCESS shows a dialog whose text depends
     * on moderation, and STATUS_FAILED with ERROR_ALREADY_RATED finishes at once.
     */
    private void showRatingResult(DataRow result) {
        if (null == result) {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        } else if (result.hasKey("KEY_STATUS")) {
            if ("STATUS_SUCCESS".equals(result.getString("KEY_STATUS"))) {
                if (moderation) {
                    showDialog(Localization.getLocalizedValue(getContext(), "rating_alert_title_moderation"),
                        Localization.getLocalizedValue(getContext(), "rating_alert_message_moderation"));
                } else {
                    showDialog(Localization.getLocalizedValue(getContext(), "rating_alert_title_thanks"),
                        Localization.getLocalizedValue(getContext(), "rating_alert_message_thanks"));
                }
            } else if ("STATUS_FAILED".equals(result.getString("KEY_STATUS"))
                && "ERROR_ALREADY_RATED".equals(result.getString("KEY_ERROR", ""))) {
                // Already rated: toast, open the results screen if showDetail, then return
                // RESULT_OK with KEY_TYPE and close, the same exit as the success dialog's OK
                // button.
                Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
                if (showDetail) {
                    openReviewActivity();
                }
                Intent data = new Intent();
                data.putExtra("KEY_TYPE", reviewType);
                launchActivityForResult(Activity.RESULT_OK, data);
                close();
            } else {
                Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * show simple alert dialog
     */
    private void showDialog(String title, String message) {
        // Non-cancelable, so the OK button is the only way out; it leads to the results screen or
        // sendRating, then to the result intent and close.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(Localization.getLocalizedValue(getContext(), "general_alert_button_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (showDetail) {
                    openReviewActivity();
                } else {
                    // Uses the snapshot values from the last submit, not the current state of the
                    // views.
                    sendRating(reviewType, itemId, submitRatingValue, submitReview);
                }
                Intent data = new Intent();
                data.putExtra("KEY_TYPE", reviewType);
                launchActivityForResult(Activity.RESULT_OK, data);
                close();
            }
        });
        builder.show();
    }

    /**
     * Submits through RatingReviewManager with the current event id and the application context;
     * any return value is not used here.
     */
    private void sendRating(String reviewType, String id, float rating, String review) {
        new RatingReviewManager()
            .submitRating(getContext().getApplicationContext(), reviewType, id, CurrentEvent.getInstance().getEventId(), rating, review);
    }

    /**
     * Open rating review activity to collate all reviews and rating for corresponding id
     */
    private void openReviewActivity() {
        // Forwards the type, id and profile fields gathered in onViewCreated; for type "2" the
        // image URL, company and function are null.
        new RatingReviewManager().openRatingResults(
            getActivity(),
            reviewType,
            itemId,
            userName,
            showRating,
            showReview,
            imageUrl,
            companyName,
            function,
            allowRating,
            allowReview);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any showing progress dialog and cancels a running task, whose callbacks also
        // check that the fragment is still reachable.
        hideProgress();
        if (null != submitTask) {
            submitTask.cancel(true);
            submitTask = null;
        }
    }

    /**
     * Task to submit rating and review
     */
    private static class SubmitTask extends AsyncTask<Void, Void, DataRow> {
        /**
         * Weak reference so a pending task does not keep the fragment alive; each callback checks
         * get() for null before using it.
         */
        private WeakReference<RatingReviewFragment> fragmentRef;

        public SubmitTask(RatingReviewFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null != fragmentRef.get()) {
                fragmentRef.get().showProgress();
            }
        }

        @Override
        protected DataRow doInBackground(Void... params) {
            // Runs off the UI thread and builds the request from the snapshot fields; yields null
            // when the fragment is already gone.
            return null == fragmentRef.get() ? null : fragmentRef.get().createSubmitRequest();
        }

        @Override
        protected void onPostExecute(DataRow result) {
            super.onPostExecute(result);
            // Hides the progress dialog, then reports the result; both are skipped when the
            // fragment is gone.
            if (null != fragmentRef.get()) {
                fragmentRef.get().hideProgress();
                fragmentRef.get().showRatingResult(result);
            }
        }

        @Override
        protected void onCancelled(DataRow dataRow) {
            super.onCancelled(dataRow);
            if (null != fragmentRef.get()) {
                fragmentRef.get().hideProgress();
            }
        }
    }
}
