/*
 * Shows one item's rating summary and list of reviews, driven entirely by the fragment arguments.
 * onViewCreated checks the arguments and goes back when they are unusable. It then builds the
 * header, styles the rating widgets with theme colors and starts a LoadReviewsTask. The task
 * fetches on a background thread and passes the summary through publishProgress to
 * bindRatingSummary. It returns the review list to bindReviews, which creates or refills a
 * ReviewAdapter, and a modal loading dialog stays up from the task's start to its end. loadReviews
 * cancels any earlier task, so only one load feeds the views, and onDestroy cancels the task and
 * dismisses the dialog.
 */
package com.melvovio.app.modules.rating;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.RoundedImageView;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registers itself as the swipe-refresh listener in onViewCreated, so a pull reruns the same load
 * with the values stored from the arguments.
 */
public class RatingReviewDetailFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The task that is currently loading: loadReviews replaces it and onDestroy cancels it. It is
     * null before the first load and after destroy.
     */
    private LoadReviewsTask loadTask;
    /**
     * Created lazily by showLoading and set back to null by hideLoading after dismissal, so the
     * next load builds a fresh dialog on the current activity.
     */
    private ProgressDialog loadingDialog;

    /**
     * Copied from the arguments in onViewCreated, and at least one of them is true once loading
     * starts. showRating also decides whether each review row shows its star bar.
     */
    private boolean showRating;
    private boolean showReview;
    private String reviewType;
    private String itemId;

    /**
     * Theme colors read in onViewCreated before the first load starts; bindReviews derives
     * translucent variants from them when it builds the adapter.
     */
    private int textColor;
    private int accentColor;

    /**
     * Summary widgets, looked up whenever the arguments are valid, even when showRating is false.
     * bindRatingSummary writes to them only when the summary was requested.
     */
    private TextView averageRatingText;
    private ProgressBar progress5;
    private ProgressBar progress4;
    private ProgressBar progress3;
    private ProgressBar progress2;
    private ProgressBar progress1;
    private TextView totalRating5Text;
    private TextView totalRating4Text;
    private TextView totalRating3Text;
    private TextView totalRating2Text;
    private TextView totalRating1Text;
    private TextView totalRatingText;
    private TextView userRatingText;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Null until the first non-empty review list arrives; later lists refill this same adapter
     * instead of creating a new one.
     */
    private ReviewAdapter reviewAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launcher id is looked up from the fixed module id "106" and the current event id,
        // then sent with the page name to analytics each time the fragment is created.
        String launcherId = LauncherHelper.getLauncherIdByModuleId("106", CurrentEvent.getInstance().getEventId());
        AnalyticsTracker.instance.trackPageWithExtra("launcher", launcherId, "RatingReviewDetail");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_rating_review_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments there is nothing to load, so the fragment navigates back and leaves
        // the view and the refresh listener unset.
        if (getArguments() == null) {
            handleMissingArguments();
            return;
        }

        reviewType = getArguments().getString("KEY_TYPE", "");
        itemId = getArguments().getString("KEY_ID", "");
        showRating = getArguments().getBoolean("KEY_SHOW_RATING", false);
        showReview = getArguments().getBoolean("KEY_SHOW_REVIEW", false);

        // Both the type and the id are required, and at least one of the two sections must be
        // requested; an empty string from a missing key counts as blank.
        if (TextHelper.isBlank(reviewType) || TextHelper.isBlank(itemId) || (!showRating && !showReview)) {
            handleMissingArguments();
            return;
        }

        // Type "2" shows only a title line holding the passed name. Every other type shows a
        // profile block with a picture or an initial, a name and a description.
        if ("2".equals(reviewType)) {
            view.findViewById(R.id.view_user_profile).setVisibility(View.GONE);

            TextView agendaTitleText = (TextView) view.findViewById(R.id.tv_rating_title);
            agendaTitleText.setVisibility(View.VISIBLE);
            agendaTitleText.setText(getArguments().getString("KEY_NAME", ""));

        } else {
            view.findViewById(R.id.tv_rating_title).setVisibility(View.GONE);
            view.findViewById(R.id.view_user_profile).setVisibility(View.VISIBLE);

            String pictureUrl = getArguments().getString("KEY_IMAGE_URL", "");
            String name = getArguments().getString("KEY_NAME", "");

            // With no picture URL, the initial text takes the image's place; if the name is also
            // blank, the initial view keeps whatever text its layout gives it.
            if (TextHelper.isBlank(pictureUrl)) {
                view.findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
                view.findViewById(R.id.tv_initial).setVisibility(View.VISIBLE);

                if (!TextHelper.isBlank(name)) {
                    TextView initialText = (TextView) view.findViewById(R.id.tv_initial);
                    initialText.setText(HtmlText.getInitial(name));
                }
            } else {
                view.findViewById(R.id.iv_profile_picture).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv_initial).setVisibility(View.GONE);
                ImageView pictureView = (ImageView) view.findViewById(R.id.iv_profile_picture);

                ImageUtil.loadWithPlaceholder(
                        getContext().getApplicationContext(),
                        pictureView,
                        pictureUrl,
                        R.drawable.icon_exhibitors
                );
            }

            if (TextHelper.isBlank(name)) {
                view.findViewById(R.id.tv_name).setVisibility(View.GONE);
            } else {
                TextView nameText = (TextView) view.findViewById(R.id.tv_name);
                nameText.setVisibility(View.VISIBLE);
                nameText.setText(name);
            }

            // Joins function and company with ", " only when both are present. For example,
            // "Manager" and "Sales" give "Manager, Sales", while a blank function and "Sales" give
            // just "Sales". When both are blank, the description line is hidden.
            StringBuilder descriptionBuilder = new StringBuilder();

            String function = getArguments().getString("KEY_FUNCTION", "");
            if (!TextHelper.isBlank(function)) {
                descriptionBuilder.append(function);
            }

            String company = getArguments().getString("KEY_COMPANY", "");
            if (!TextHelper.isBlank(company)) {
                if (!TextHelper.isBlank(descriptionBuilder.toString())) {
                    descriptionBuilder.append(", ");
                }

                descriptionBuilder.append(company);
            }

            if (TextHelper.isBlank(descriptionBuilder.toString())) {
                view.findViewById(R.id.tv_description).setVisibility(View.GONE);
            } else {
                TextView descriptionText = (TextView) view.findViewById(R.id.tv_description);
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(descriptionBuilder);
            }
        }

        // Both colors are read before any widget below is styled, and before loadReviews runs,
        // because bindReviews reads them too.
        accentColor = ThemeColors.getColor("actionImageOverlayColor");
        textColor = ThemeColors.getColor("textcolor");

        averageRatingText = (TextView) view.findViewById(R.id.tv_rating);
        progress5 = (ProgressBar) view.findViewById(R.id.pb_rating_5);
        progress4 = (ProgressBar) view.findViewById(R.id.pb_rating_4);
        progress3 = (ProgressBar) view.findViewById(R.id.pb_rating_3);
        progress2 = (ProgressBar) view.findViewById(R.id.pb_rating_2);
        progress1 = (ProgressBar) view.findViewById(R.id.pb_rating_1);
        totalRating5Text = (TextView) view.findViewById(R.id.tv_total_rating_5);
        totalRating4Text = (TextView) view.findViewById(R.id.tv_total_rating_4);
        totalRating3Text = (TextView) view.findViewById(R.id.tv_total_rating_3);
        totalRating2Text = (TextView) view.findViewById(R.id.tv_total_rating_2);
        totalRating1Text = (TextView) view.findViewById(R.id.tv_total_rating_1);
        totalRatingText = (TextView) view.findViewById(R.id.tv_total_rating);
        userRatingText = (TextView) view.findViewById(R.id.tv_user_rating);


        // Rating
        if (showRating) {
            // Everything in this block only styles and pre-fills the summary area; the real
            // numbers arrive later through bindRatingSummary.
            view.findViewById(R.id.view_rating_details).setVisibility(View.VISIBLE);

            View ratingHeaderContainer = view.findViewById(R.id.view_rating);

            // The header behind the average gets a rectangle filled with the accent color and a
            // corner radius of 10 pixels.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(accentColor);
            drawable.setCornerRadius(10);

            // View.setBackground exists only from API 16 (Jelly Bean), so older devices use the
            // older setBackgroundDrawable call.
            if (Build.VERSION_CODES.JELLY_BEAN > Build.VERSION.SDK_INT) {
                ratingHeaderContainer.setBackgroundDrawable(drawable);
            } else {
                ratingHeaderContainer.setBackground(drawable);
            }

            TextView maxRatingText = (TextView) view.findViewById(R.id.tv_max_rating);
            maxRatingText.setText(Localization.getLocalizedValue(getContext(), "rating_result_label_out_of_five"));

            ((TextView) view.findViewById(R.id.tv_rating_5)).setTextColor(accentColor);
            ((TextView) view.findViewById(R.id.tv_rating_4)).setTextColor(accentColor);
            ((TextView) view.findViewById(R.id.tv_rating_3)).setTextColor(accentColor);
            ((TextView) view.findViewById(R.id.tv_rating_2)).setTextColor(accentColor);
            ((TextView) view.findViewById(R.id.tv_rating_1)).setTextColor(accentColor);

            // One tinted star drawable is set on all five row icons.
            Drawable overlay = ViewStyler.getTintedDrawable(getContext(), R.drawable.ic_star, accentColor);
            ((ImageView) view.findViewById(R.id.iv_star_5)).setImageDrawable(overlay);
            ((ImageView) view.findViewById(R.id.iv_star_4)).setImageDrawable(overlay);
            ((ImageView) view.findViewById(R.id.iv_star_3)).setImageDrawable(overlay);
            ((ImageView) view.findViewById(R.id.iv_star_2)).setImageDrawable(overlay);
            ((ImageView) view.findViewById(R.id.iv_star_1)).setImageDrawable(overlay);

            // Drops the first two hex digits (the alpha byte) of the text color, so its RGB can be
            // reused with another alpha. For example, 0xFF333333 gives "ff333333" and then
            // "333333".
            String colorHex = Integer.toHexString(textColor).substring(2);

            // Light color used for the empty track of each rating bar.
            int backgroundColor = Color.parseColor("#F4F6F8");

            // Each bar gets its own tinted copy of the progress drawable
            LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);

            // SRC_IN recolors the layer with the background id to the track color, and below, the
            // layer with the progress id to the accent color. A layer the drawable lacks is
            // skipped by the null checks.
            Drawable backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
            if (backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            }

            Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            progress5.setProgressDrawable(layerDrawable);

            // The same lookup and tinting are repeated for bars 4, 3, 2 and 1, each with a
            // drawable fetched anew from the resources.
            layerDrawable = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);

            backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
            if (backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            }

            progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            progress4.setProgressDrawable(layerDrawable);

            layerDrawable = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);

            backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
            if (backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            }

            progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            progress3.setProgressDrawable(layerDrawable);

            layerDrawable = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);

            backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
            if (backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            }

            progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            progress2.setProgressDrawable(layerDrawable);

            layerDrawable = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);

            backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
            if (backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            }

            progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            progress1.setProgressDrawable(layerDrawable);

            // The per-star count labels use the plain text color; only the total and the user line
            // get the translucent variant.
            totalRating5Text.setTextColor(textColor);
            totalRating4Text.setTextColor(textColor);
            totalRating3Text.setTextColor(textColor);
            totalRating2Text.setTextColor(textColor);
            totalRating1Text.setTextColor(textColor);

            // Prefixes alpha B2 to the text RGB, so "333333" becomes "#B2333333", a translucent
            // text color for the total line and the user's rating line.
            String alpha = "B2";
            int totalColor = Color.parseColor("#" + alpha + colorHex);
            totalRatingText.setTextColor(totalColor);
            // Until the summary loads, the total shows the ratings template filled with "0" and
            // the user line shows the not-rated text. bindRatingSummary later replaces or hides
            // both.
            String templateString = Localization.getLocalizedValue(getContext(), "rating_label_ratings_android");
            String formattedString = String.format(templateString, "0");
            totalRatingText.setText(formattedString);

            userRatingText.setTextColor(totalColor);
            String notRatedText = Localization.getLocalizedValue(getContext(), "rating_lable_you_not_rated_yet");
            userRatingText.setText(notRatedText);
        }

        if (showReview) {
            // The reviews header is shown here; bindReviews hides it again if the loaded list
            // turns out empty.
            TextView reviewsLabelText = (TextView) view.findViewById(R.id.tv_label_review);
            reviewsLabelText.setVisibility(View.VISIBLE);
            reviewsLabelText.setBackgroundColor(ThemeColors.getColor("seperatorBackgroundColor"));
            reviewsLabelText.setText(Localization.getLocalizedValue(getContext(), "rating_title_reviews"));
            reviewsLabelText.setTextColor(ThemeColors.getColor("separatorTextColor"));
        }

        // Pull-to-refresh reruns the load through onRefresh.
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.view_refresh);
        refreshLayout.setOnRefreshListener(this);

        // Applies the shared view styling to the whole tree once all views are configured and
        // before the first load starts.
        ViewStyler.styleViews((ViewGroup)view);

        // Starts the first load; every later load comes from onRefresh with these same stored
        // values.
        loadReviews(showRating, showReview, reviewType, itemId);
    }

    /**
     * Used for both missing and invalid arguments; the fragment leaves rather than showing an
     * empty screen.
     */
    private void handleMissingArguments() {
        FormNavigator.goBack(this);
    }

    /**
     * Cancels any running task before starting a new one, and its onCancelled may still bind that
     * task's result. A fresh task is built each time because an AsyncTask instance can be executed
     * only once.
     */
    private void loadReviews(boolean isRating, boolean isReview, String reviewType, String itemId) {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadReviewsTask(this, isRating, isReview, reviewType, itemId);
        loadTask.execute();
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once; the loading dialog opened in the task's
        // onPreExecute shows progress instead.
        loadReviews(showRating, showReview, reviewType, itemId);
        refreshLayout.setRefreshing(false);
    }

    /**
     * Reuses an existing dialog and returns early if it is already visible, so overlapping loads
     * never stack dialogs. The dialog is not cancelable, so it stays until hideLoading runs.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
        } else if (loadingDialog.isShowing()) {
            return;
        }

        loadingDialog.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_loading"));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    private void hideLoading() {
        // Does nothing when no dialog is showing. After dismissing, the reference is dropped, so
        // the next showLoading creates a new dialog.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Fills the summary from a single row. A null row, such as a summary fetch that returned
     * nothing, leaves the placeholders from onViewCreated in place.
     */
    private void bindRatingSummary(DataRow averageRating) {
        if (averageRating == null) {
            return;
        }

        String averageRatingString = averageRating.getString("averagerating", "");
        String ratingsString;
        // A blank value, "0" and "0.0" all mean there is no average and are shown as "-"; any
        // other text, such as "4.5", is shown as is.
        if (TextHelper.isBlank(averageRatingString) || "0.0".equals(averageRatingString) || "0".equals(averageRatingString)) {
            averageRatingString = "-";
        }
        averageRatingText.setText(averageRatingString);

        // The user line has three states. An own rating that is not blank or zero is shown through
        // the you-rated template. With no own rating and a blank device id, the not-rated text
        // appears. Otherwise the line is hidden.
        ratingsString = averageRating.getString("ownrating", "");
        if (!TextHelper.isBlank(ratingsString) && !"0.0".equals(ratingsString) && !"0".equals(ratingsString)) {
            userRatingText.setVisibility(View.VISIBLE);

            String templateString = Localization.getLocalizedValue(getContext(), "rating_label_you_rated_android");
            String formattedString = String.format(templateString, ratingsString);
            userRatingText.setText(formattedString);
        } else if (TextHelper.isBlank(averageRating.getString("deviceid", ""))) {
            userRatingText.setVisibility(View.VISIBLE);

            String notRatedText = Localization.getLocalizedValue(getContext(), "rating_label_not_rated_yet");
            userRatingText.setText(notRatedText);
        } else {
            userRatingText.setVisibility(View.GONE);
        }

        // The total count line is shown only for a count that is not blank or zero; otherwise it
        // is hidden and the "0" placeholder disappears.
        ratingsString = averageRating.getString("numberofrates", "");
        if (!TextHelper.isBlank(ratingsString) && !"0.0".equals(ratingsString) && !"0".equals(ratingsString)) {
            totalRatingText.setVisibility(View.VISIBLE);

            String templateString = Localization.getLocalizedValue(getContext(), "rating_label_ratings_android");
            String formattedString = String.format(templateString, ratingsString);
            totalRatingText.setText(formattedString);
        } else {
            totalRatingText.setVisibility(View.GONE);
        }

        String score5String, score4String, score3String, score2String, score1String;

        // A missing key defaults to "0", but a key with a blank value stays blank. A blank value
        // counts as 0 in the sums, yet it skips the bar and label update below, leaving them as
        // they were.
        score5String = averageRating.getString("rated_5", "0");
        score4String = averageRating.getString("rated_4", "0");
        score3String = averageRating.getString("rated_3", "0");
        score2String = averageRating.getString("rated_2", "0");
        score1String = averageRating.getString("rated_1", "0");

        final int score5 = TextHelper.isBlank(score5String) ? 0 : Integer.valueOf(score5String);
        final int score4 = TextHelper.isBlank(score4String) ? 0 : Integer.valueOf(score4String);
        final int score3 = TextHelper.isBlank(score3String) ? 0 : Integer.valueOf(score3String);
        final int score2 = TextHelper.isBlank(score2String) ? 0 : Integer.valueOf(score2String);
        final int score1 = TextHelper.isBlank(score1String) ? 0 : Integer.valueOf(score1String);

        // Each bar uses the total vote count as its maximum, so it shows its own share. For
        // example, rated_5=3, rated_4=1 and the rest 0 give a maximum of 4, with bar 5 at 3/4 and
        // bar 4 at 1/4; with no votes the maximum is 0.
        int highestScore = Math.max(score5, Math.max(score4, Math.max(score3, Math.max(score2, score1))));
        int totalVotes = score5 + score4 + score3 + score2 + score1;

        progress5.setMax(totalVotes);
        progress4.setMax(totalVotes);
        progress3.setMax(totalVotes);
        progress2.setMax(totalVotes);
        progress1.setMax(totalVotes);

        // Will hold the width of the count label whose score is highest. The rows are checked from
        // 5 down to 1, so on a tie the lower star row wins: if rows 5 and 2 both have 7 votes, row
        // 2's label sets the width.
        int totalWidth = 0;

        if (!TextHelper.isBlank(score5String)) {
            progress5.setProgress(score5);
            // A count of "0" is shown as "-" in the label, while the bar still gets progress 0.
            if ("0".equals(score5String)) {
                totalRating5Text.setText("-");
            } else {
                totalRating5Text.setText(score5String);
            }

            if (highestScore == score5) {
                // measure(0, 0) passes UNSPECIFIED specs, so the label reports its natural width
                // for the text just set, before any layout pass.
                totalRating5Text.measure(0, 0);
                totalWidth = totalRating5Text.getMeasuredWidth();
            }
        }

        if (!TextHelper.isBlank(score4String)) {
            progress4.setProgress(score4);
            if ("0".equals(score4String)) {
                totalRating4Text.setText("-");
            } else {
                totalRating4Text.setText(score4String);
            }

            if (highestScore == score4) {
                totalRating4Text.measure(0, 0);
                totalWidth = totalRating4Text.getMeasuredWidth();
            }
        }

        if (!TextHelper.isBlank(score3String)) {
            progress3.setProgress(score3);
            if ("0".equals(score3String)) {
                totalRating3Text.setText("-");
            } else {
                totalRating3Text.setText(score3String);
            }

            if (highestScore == score3) {
                totalRating3Text.measure(0, 0);
                totalWidth = totalRating3Text.getMeasuredWidth();
            }
        }

        if (!TextHelper.isBlank(score2String)) {
            progress2.setProgress(score2);
            if ("0".equals(score2String)) {
                totalRating2Text.setText("-");
            } else {
                totalRating2Text.setText(score2String);
            }

            if (highestScore == score2) {
                totalRating2Text.measure(0, 0);
                totalWidth = totalRating2Text.getMeasuredWidth();
            }
        }

        if (!TextHelper.isBlank(score1String)) {
            progress1.setProgress(score1);
            if ("0".equals(score1String)) {
                totalRating1Text.setText("-");
            } else {
                totalRating1Text.setText(score1String);
            }

            if (highestScore == score1) {
                totalRating1Text.measure(0, 0);
                totalWidth = totalRating1Text.getMeasuredWidth();
            }
        }

        // Every count label takes the width of the label with the highest count, so the five rows
        // have equally wide labels; counts 120, 8, 0, 0, 0 size all five to fit "120". If all
        // counts are 0, the row-1 label showing "-" sets the width.
        if (totalWidth > 0) {
            totalRating1Text.setWidth(totalWidth);
            totalRating2Text.setWidth(totalWidth);
            totalRating3Text.setWidth(totalWidth);
            totalRating4Text.setWidth(totalWidth);
            totalRating5Text.setWidth(totalWidth);
        }
    }

    /**
     * Handles three cases: no reviews, a first non-empty list, and a later list for an adapter
     * that already exists.
     */
    private void bindReviews(List<DataRow> reviews) {
        // The task can finish after the view is gone, for example after a cancel from onDestroy,
        // and in that case nothing is bound.
        if (getView() == null) {
            return;
        }

        // A null or empty list, which is also what a cancelled task or a task whose fragment was
        // gone returns, clears any adapter and hides both the reviews label and the list.
        if (reviews == null || reviews.isEmpty()) {
            if (reviewAdapter != null) {
                reviewAdapter.clearReviews();
                reviewAdapter.notifyDataSetChanged();
            }

            getView().findViewById(R.id.tv_label_review).setVisibility(View.GONE);
            getView().findViewById(R.id.rv_reviews).setVisibility(View.GONE);

        } else if (reviewAdapter == null) {
            // On the first non-empty list, the list view and adapter are built once; the label
            // keeps the visibility set in onViewCreated.
            getView().findViewById(R.id.tv_no_content).setVisibility(View.GONE);

            RecyclerView reviewRecyclerView = (RecyclerView) getView().findViewById(R.id.rv_reviews);
            reviewRecyclerView.setVisibility(View.VISIBLE);

            reviewRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            // Alpha 7F is prefixed to the text RGB to make the review time color, so text
            // 0xFF333333 gives "#7F333333".
            String alpha = "7F";
            String textColorHex = Integer.toHexString(textColor).substring(2);
            int textPatch = Color.parseColor("#" + alpha + textColorHex);

            String accentColorHex = Integer.toHexString(accentColor).substring(2);
            int ratingsPatch = Color.parseColor("#" + alpha + accentColorHex);

            // The translucent text color is passed as the time color, and the holder also uses it
            // to tint the star layers other than 1 and 2.
            reviewAdapter = new ReviewAdapter(getContext(), textColor, accentColor, textPatch, showRating);
            reviewAdapter.addReviews(reviews);
            reviewRecyclerView.setAdapter(reviewAdapter);

        } else {
            // Later lists replace the adapter contents in place. The label and list are shown
            // again because an earlier empty result may have hidden them.
            getView().findViewById(R.id.tv_label_review).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rv_reviews).setVisibility(View.VISIBLE);
            reviewAdapter.clearReviews();
            reviewAdapter.addReviews(reviews);
            reviewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog and cancels the task so no further load starts from this fragment;
        // a late callback is still stopped by bindReviews' view check.
        hideLoading();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Binds review rows from DataRow values into holders; it holds the colors, the date parser and
     * the showRating flag that every row shares.
     */
    private static final class ReviewAdapter extends RecyclerView.Adapter<ReviewViewHolder> {

        private Context context;

        private int textColor;
        private int accentColor;
        private int timeColor;

        private SimpleDateFormat dateFormat;
        private boolean showRating;

        /**
         * Rows owned by the adapter. addReviews appends and clearReviews empties, and neither one
         * notifies the RecyclerView, so callers follow with notifyDataSetChanged or setAdapter.
         */
        private List<DataRow> reviews = new ArrayList<>();

        private ReviewAdapter(Context context, int textColor, int accentColor, int timeColor, boolean showRating) {
            this.context = context;
            this.timeColor = timeColor;
            this.textColor = textColor;
            this.accentColor = accentColor;

            // Timestamps are parsed as UTC in the form yyyy-MM-dd HH:mm:ss, with a literal space
            // between date and time, before being shown relative to now.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            this.showRating = showRating;
        }

        public void addReviews(List<DataRow> reviews) {
            this.reviews.addAll(reviews);
        }

        @Override
        public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View reviewView = layoutInflater.inflate(R.layout.layout_review_item, parent, false);

            // Each new holder gets the shared colors once; rebinding a recycled holder does not
            // restyle it.
            return new ReviewViewHolder(
                    reviewView,
                    textColor,
                    accentColor,
                    timeColor
            );
        }

        @Override
        public void onBindViewHolder(ReviewViewHolder holder, int position) {
            DataRow review = reviews.get(position);

            // Row values are read straight from the map, so a missing key gives null and is
            // treated like a blank value below.
            String firstName = review.values.get("registrantfirstname");
            String lastName = review.values.get("registrantname");

            String imageUrl = review.values.get("registrantimageurl");
            // Shows either the loaded avatar or the initials of first and last name, never both.
            if (TextHelper.isBlank(imageUrl)) {
                holder.avatarImage.setVisibility(View.GONE);
                holder.initialsText.setVisibility(View.VISIBLE);
                holder.initialsText.setText(TextHelper.getInitials(firstName, lastName));
            } else {
                holder.avatarImage.setVisibility(View.VISIBLE);
                holder.initialsText.setVisibility(View.GONE);
                ImageUtil.loadWithPlaceholder(holder.itemView.getContext(), holder.avatarImage, imageUrl, R.drawable.icon_exhibitors);
            }

            // The name is the first name, a space, then the last name: first "A" and last "B" give
            // "A B". With only a first name, a trailing space is left.
            StringBuilder nameBuilder = new StringBuilder();
            if (!TextHelper.isBlank(firstName)) {
                nameBuilder.append(firstName).append(" ");
            }

            if (!TextHelper.isBlank(lastName)) {
                nameBuilder.append(lastName);
            }

            // The name is parsed as HTML so entities and simple tags in it render. The
            // two-argument fromHtml exists only from API 24 (N).
            if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
                // noinspection deprecation
                holder.nameText.setText(Html.fromHtml(nameBuilder.toString()));
            } else {
                holder.nameText.setText(Html.fromHtml(nameBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            }

            if (showRating) {
                holder.ratingBar.setVisibility(View.VISIBLE);
                // The rating is reset to 0 first because holders are recycled; otherwise a row
                // with a bad score would show the previous row's stars.
                holder.ratingBar.setRating(0);

                try {
                    // A missing or non-numeric score leaves the bar empty.
                    float score = Float.valueOf(review.values.get("score"));
                    holder.ratingBar.setRating(score);
                } catch (NumberFormatException | NullPointerException ignore) {
                }
            } else {
                holder.ratingBar.setVisibility(View.GONE);
            }

            // A missing timestamp or one that does not match the pattern leaves the time text empty.
            holder.timeText.setText("");
            // The time text was cleared above for the same recycling reason, so a row without a
            // parsable timestamp shows nothing.
            if (!TextHelper.isBlank(review.values.get("rr_timestampcreated"))) {
                try {
                    Date date = dateFormat.parse(review.values.get("rr_timestampcreated"));
                    holder.timeText.setText(TimeFormatter.formatRelative(context, date.getTime()));
                } catch (ParseException ignore) {
                }
            }

            // Review text is URL-decoded as UTF-8, so "Great%20talk" and "Great+talk" both become
            // "Great talk". A value that fails to decode is shown as received.
            String reviewString = review.values.get("review");
            try {
                reviewString = URLDecoder.decode(reviewString, "UTF-8");
            } catch (Exception ignore) {
            }
            holder.reviewText.setText(reviewString);
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }

        public void clearReviews() {
            reviews.clear();
        }
    }

    /**
     * Caches the row's views and applies fixed colors once, at creation.
     */
    private static class ReviewViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView avatarImage;
        private TextView nameText;
        private TextView initialsText;
        private RatingBar ratingBar;
        private TextView timeText;
        private TextView reviewText;

        public ReviewViewHolder(View reviewView, int nameColor, int ratingColor, int timeColor) {
            super(reviewView);

            avatarImage = (RoundedImageView) reviewView.findViewById(R.id.iv_profile_picture);
            initialsText = (TextView) reviewView.findViewById(R.id.tv_initial);
            nameText = (TextView) reviewView.findViewById(R.id.tv_name);
            ratingBar = (RatingBar) reviewView.findViewById(R.id.rb_rating);
            timeText = (TextView) reviewView.findViewById(R.id.tv_review_time);
            reviewText = (TextView) reviewView.findViewById(R.id.tv_review);

            // nameColor colors both the name and the review body; timeColor colors the time.
            nameText.setTextColor(nameColor);
            reviewText.setTextColor(nameColor);
            timeText.setTextColor(timeColor);

            // Layer 2 gets the rating color through SRC_ATOP, and layer 1 is made transparent with
            // SRC_IN. All other layers get the time color, so unfilled stars appear in the
            // translucent text color.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            for (int i = 0, numberOfLayers = stars.getNumberOfLayers(); i < numberOfLayers; i++) {
                if (2 == i) {
                    stars.getDrawable(i).setColorFilter(ratingColor, PorterDuff.Mode.SRC_ATOP);
                } else if (1 == i) {
                    stars.getDrawable(i).setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
                } else {
                    stars.getDrawable(i).setColorFilter(timeColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    /**
     * Fetches the summary and the reviews off the main thread. It delivers the summary through
     * progress updates and the reviews as the result; each instance runs once.
     */
    private static class LoadReviewsTask extends AsyncTask<Void, DataRow, List<DataRow>> {

        /**
         * Weak so a running task does not keep a destroyed fragment alive; every callback checks
         * it for null first.
         */
        private WeakReference<RatingReviewDetailFragment> fragmentRef;

        private boolean fetchSummary;
        private boolean fetchReviews;

        private String reviewType;
        private String itemId;

        public LoadReviewsTask(RatingReviewDetailFragment fragment, boolean fetchSummary, boolean fetchReviews, String reviewType, String itemId) {
            fragmentRef = new WeakReference<>(fragment);
            this.fetchSummary = fetchSummary;
            this.fetchReviews = fetchReviews;
            this.reviewType = reviewType;
            this.itemId = itemId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (fragmentRef.get() != null) {
                fragmentRef.get().showLoading();
            }
        }

        @Override
        protected List<DataRow> doInBackground(Void... params) {
            // If the fragment is already gone, nothing is fetched and the null result binds
            // nothing.
            if (fragmentRef.get() == null) {
                return null;
            }

            List<DataRow> reviews = null;

            RatingReviewManager ratingReviewManager = new RatingReviewManager();

            if (fetchSummary) {
                // The summary is fetched first and published at once, so onProgressUpdate binds it
                // on the main thread while the reviews are still loading.
                DataRow averageRating = ratingReviewManager.getRating(fragmentRef.get().getContext().getApplicationContext(), reviewType, itemId);
                publishProgress(averageRating);
            }

            // A cancel requested during the summary fetch skips the review fetch, and onCancelled
            // then receives null.
            if (isCancelled()) {
                return null;
            }

            if (fetchReviews) {
                reviews = ratingReviewManager.getReviews(fragmentRef.get().getContext().getApplicationContext(), reviewType, itemId);
            }

            // Null when reviews were not requested, the fragment was gone, or the task was
            // cancelled before the review fetch.
            return reviews;
        }

        @Override
        protected void onCancelled(List<DataRow> result) {
            // Runs instead of onPostExecute after a cancel. When reviews were requested, it still
            // binds whatever came back, and a null result clears and hides the list.
            super.onCancelled(result);

            if (fragmentRef.get() != null) {
                if (fetchReviews) {
                    fragmentRef.get().bindReviews(result);
                }

                fragmentRef.get().hideLoading();
            }
        }

        @Override
        protected void onPostExecute(List<DataRow> result) {
            super.onPostExecute(result);

            if (fragmentRef.get() != null) {
                // The review list is touched only when reviews were requested; a summary-only load
                // leaves the list views untouched.
                if (fetchReviews) {
                    fragmentRef.get().bindReviews(result);
                }

                fragmentRef.get().hideLoading();
            }
        }

        @Override
        protected void onProgressUpdate(DataRow... averageRating) {
            // publishProgress is called with a single row, so only the first element is bound;
            // that row may be null, which bindRatingSummary ignores.
            super.onProgressUpdate(averageRating);

            if (fragmentRef.get() != null && averageRating != null) {
                fragmentRef.get().bindRatingSummary(averageRating[0]);
            }
        }
    }
}
