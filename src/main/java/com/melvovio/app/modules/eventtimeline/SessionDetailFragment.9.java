package com.melvovio.app.modules.eventtimeline;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaRequestHandler;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.agenda.AgendaSettings;
import com.melvovio.app.modules.rating.RatingReviewManager;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.ConfbagToggle;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.Row;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.Cell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one session's details. It also acts as the callback for the agenda loader and as the click
 * listener for its own views. Ratings are loaded off the main thread by RatingLoadTask.
 */
public class SessionDetailFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {
    LinearLayout container;
    Row session;
    private volatile String initialLabel;
    private String ratingEndpoint;

    View rootView;

    private RatingLoadTask loadTask;
    private ConfbagToggle agendaAdapter;
    private Cell cell;
    private RecyclerView recyclerView;

    /**
     * Chooses between the rating/review form and the results screen. ratingEndpoint "1" checks the
     * user's rating and "2" checks the user's review. Any setting missing from the current event's
     * ratingsnreviewssettings row counts as "0", which means off.
     */
    private void sendRating(final Row userRating) {
        Row row = DatabaseHelper.queryFirst("ratingsnreviewssettings", "eventid", CurrentEvent.getInstance().getEventId());

        String showRatings = row.getValue("showratings", "0");
        String allowSessionRatings = row.getValue("allowsessionratings", "0");
        String allowSessionReviews = row.getValue("allowsessionreviews", "0");
        String showReviews = row.getValue("showreviews", "0");
        String anonymous = row.getValue("anonymous", "0");
        String sessionModeration = row.getValue("sessionmoderation", "0");

        String moduleTitle = LauncherHelper.getLauncherTitleByModuleId("106", CurrentEvent.getInstance().getEventId());


        // A session rating or review is offered only when both the session flag and the matching
        // event-wide flag are "1".
        boolean isRatingAllowedForSession = session.getValue("allowSessionRating", "0").equals("1");
        boolean isAllowedSessionReview = session.getValue("allowsessionreview", "0").equals("1");

        // Results can be shown when either reviews or ratings are visible at the event level.
        boolean isRatingOrReviewAllowed = showReviews.equals("1") || showRatings.equals("1");

        // For ratings, a null userRating counts as not rated. So does a row with no deviceid, no
        // ratingstatus, and an ownrating that is blank, "0.0" or "0". Any other row falls through
        // to the results.
        if ("1".equals(ratingEndpoint)) {
            // Nothing rated yet: open the rating form instead of the results
            if (TextHelper.isBlank(userRating == null ? "" : userRating.getValue("deviceid", ""))
                    && TextHelper.isBlank(userRating == null ? "" : userRating.getValue("ratingstatus", ""))
                    && (TextHelper.isBlank(userRating == null ? "" : userRating.getValue("ownrating", "")) || "0.0".equals(userRating == null ? "" : userRating.getValue("ownrating", "")) || "0".equals(userRating == null ? "" : userRating.getValue("ownrating", "")))) {

                (new RatingReviewManager()).openRatingReview(getActivity(), moduleTitle, "2", initialLabel, "", session.getString("name"), "", ""
                        , isRatingAllowedForSession && allowSessionRatings.equals("1"), (isAllowedSessionReview && allowSessionReviews.equals("1")), (allowSessionReviews.equals("1") && isAllowedSessionReview && anonymous.equals("1")),
                        (sessionModeration.equals("1")), isRatingOrReviewAllowed, showReviews.equals("1"), showRatings.equals("1")
                );
                // Return here so the results screen or the toast below does not open on top of the
                // form.
                return;
            }
        } else if ("2".equals(ratingEndpoint) && (userRating == null || !userRating.has("reviewid"))) {
            (new RatingReviewManager()).openRatingReview(getActivity(), moduleTitle, "2", initialLabel, "", session.getString("name"), "", ""
                    , isRatingAllowedForSession && allowSessionRatings.equals("1"), (isAllowedSessionReview && allowSessionReviews.equals("1")), (allowSessionReviews.equals("1") && isAllowedSessionReview && anonymous.equals("1")),
                    sessionModeration.equals("1"), isRatingOrReviewAllowed, showReviews.equals("1"), showRatings.equals("1")
            );
            // Same as above: a missing review opens the form and stops here.
            return;
        }
        // Reached when the user has already rated or reviewed, or when ratingEndpoint is neither
        // "1" nor "2".
        if (isRatingOrReviewAllowed) {

            (new RatingReviewManager()).openRatingResults(getActivity(), "2", initialLabel, session.getString("name")
                    , showRatings.equals("1"), showReviews.equals("1"), "", "", "",isRatingAllowedForSession && allowSessionRatings.equals("1"), isAllowedSessionReview && allowSessionReviews.equals("1"));
        } else {
            // If neither ratings nor reviews are shown, there is nothing to display, so the user
            // only gets a short message.
            Toast.makeText(getActivity(), Localization.getLocalizedValue(getActivity(), "rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
        }
    }

    private ProgressDialog progressDialog;

    /**
     * Requests the agenda only when online, when the agenda is not stored locally, and when some
     * session requires registration. Otherwise nothing is requested.
     */
    public void loadAgenda() {
        if (AppUtils.isOnline(getActivity()) && !AgendaSettings.getInstance().isStoreLocally()) {
            if (AgendaRequestHandler.hasRegistrationRequiredSessions()) {
                List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
                params.add(new ParcelableNameValuePair("eventid", CurrentEvent.getInstance().getEventId()));
                params.add(new ParcelableNameValuePair("appid", AppConfig.appId));
                AgendaRequestObject requestObject = new AgendaRequestObject(params, false);
                // The request is tagged with 100032, the same number used as the loader id below.
                AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100032, requestObject);
                Bundle bundle = new Bundle();
                bundle.putParcelable("agendaRequestObject", asyncInputOperations);

                // The loader is registered with the activity's LoaderManager, so it is looked up
                // there rather than on the fragment.
                Loader<Object> loader = (Loader<Object>) getActivity().getSupportLoaderManager().getLoader(100032);
                if (loader != null) {
                    // restartLoader replaces the existing loader so that this new bundle is used.
                    // initLoader on an existing id would keep the old one and ignore the
                    // arguments. forceLoad starts a load right away in both branches.
                    getActivity().getSupportLoaderManager().restartLoader(100032, bundle, this).forceLoad();
                } else {
                    getActivity().getSupportLoaderManager().initLoader(100032, bundle, this).forceLoad();
                }

            }

        }
    }

    /**
     * Drops references into the destroyed view hierarchy so the fragment instance does not keep it
     * alive.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        recyclerView = null;
        container = null;
        agendaAdapter = null;
        progressDialog = null;
        cell = null;
        loadingDialog = null;
    }
    /**
     * Static, and holds the fragment only weakly, so a running task does not keep a closed
     * fragment in memory. If the fragment is gone, the result is discarded. ratingType "1" loads
     * the rating, "2" loads the user's review, and any other value yields null.
     */
    private static final class RatingLoadTask extends AsyncTask<String, Void, Row> {

        private WeakReference<SessionDetailFragment> contextRef;
        private String ratingType;

        public RatingLoadTask(SessionDetailFragment context, String ratingType) {
            contextRef = new WeakReference<>(context);
            this.ratingType = ratingType;
        }

        @Override
        protected Row doInBackground(String... sessionId) {
            return loadRating(sessionId);
        }

        @Override
        protected void onPostExecute(Row row) {
            deliverResult(row);
        }

        protected Row loadRating(String... sessionId) {
            Row result = null;
            // Requires at least one argument. A blank session id skips the lookup and returns
            // null.
            if (contextRef.get() != null && !TextHelper.isBlank(sessionId[0])) {
                switch (ratingType) {
                    case "1":
                        result = (new RatingReviewManager()).getRating(contextRef.get().getContext().getApplicationContext(), "2", sessionId[0]);
                        break;
                    case "2":
                        result = (new RatingReviewManager()).getUserReview(contextRef.get().getContext().getApplicationContext(), "2", sessionId[0]);
                        break;
                    default:
                        break;
                }

            }
            return result;
        }

        /**
         * bindRatingSection also receives null when nothing was loaded, so it has to handle that
         * case.
         */
        protected void deliverResult(Row rating) {
            super.onPostExecute(rating);
            if (contextRef.get() != null) {
                contextRef.get().bindRatingSection(ratingType, rating);
            }
        }
    }

    /**
     * An inner class because its labels are read through the fragment's activity. It must be
     * created while the fragment is attached. The "full" and "closed" badges share the same
     * colour.
     */
    class SessionViewHolder {
        String fullLabel = Localization.getLocalizedValue(SessionDetailFragment.this.getActivity(), "session_label_full");
        int fullTextColor = Color.WHITE;
        int fullColor = Color.rgb(231, 76, 60);
        String closedLabel = Localization.getLocalizedValue(SessionDetailFragment.this.getActivity(), "session_label_closed");
        int closedTextColor = Color.WHITE;
        int closedColor = Color.rgb(231, 76, 60);
        String registrationLabel = Localization.getLocalizedValue(SessionDetailFragment.this.getActivity(), "session_label_registrationrequired");
        int registrationTextColor = Color.WHITE;
        int registrationColor = Color.rgb(243, 156, 18);
        String registeredLabel = Localization.getLocalizedValue(SessionDetailFragment.this.getActivity(), "session_label_registered");
        int registeredTextColor = Color.WHITE;
        int registeredColor = Color.rgb(46, 204, 113);
        private View rootView;
        private TextView nameView;
        private TextView extraLineView;
        private TextView dateTimeView;
        private TextView locationView;
        private TextView speakersView;
        private ImageView starImage;
        private LinearLayout sessionLayout;


        private RelativeLayout locationLayout;
        private RelativeLayout speakerLayout;
        private LinearLayout tagContainer;
        private LinearLayout circleLayout;
        private View sideLine;
        private ImageView meetingImage;
        private ImageView speakerImage;
        private ImageView locationImage;
        private ImageView trackColor1, trackColor2, trackColor3, trackColor4, trackColor5;
        private GradientDrawable trackCircle1, trackCircle2, trackCircle3, trackCircle4, trackCircle5;

        /**
         * Every id looked up here must exist in the inflated layout; otherwise later calls on
         * these fields fail.
         */
        public SessionViewHolder(View rootView) {
            this.rootView = rootView;

            nameView = (TextView) rootView.findViewById(R.id.tv_session_name);
            extraLineView = (TextView) rootView.findViewById(R.id.tv_session_premium_extra_line);
            dateTimeView = (TextView) rootView.findViewById(R.id.tv_session_date_and_time);
            locationView = (TextView) rootView.findViewById(R.id.tv_session_location);
            speakersView = (TextView) rootView.findViewById(R.id.tv_session_speakers);
            starImage = (ImageView) rootView.findViewById(R.id.image_view_star_my_agenda);
            trackColor1 = (ImageView) rootView.findViewById(R.id.track_color1);
            trackColor2 = (ImageView) rootView.findViewById(R.id.track_color2);
            trackColor3 = (ImageView) rootView.findViewById(R.id.track_color3);
            trackColor4 = (ImageView) rootView.findViewById(R.id.track_color4);
            trackColor5 = (ImageView) rootView.findViewById(R.id.track_color5);

            sessionLayout = (LinearLayout) rootView.findViewById(R.id.linear_agenda_session);


            locationLayout = (RelativeLayout) rootView.findViewById(R.id.rel_session_location);

            speakerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_session_speaker);


            tagContainer = (LinearLayout) rootView.findViewById(R.id.tag_container);
            circleLayout = (LinearLayout) rootView.findViewById(R.id.linear_circle);
            sideLine = rootView.findViewById(R.id.side_line);

            meetingImage = (ImageView) rootView.findViewById(R.id.meeting_image);

            speakerImage = (ImageView) rootView.findViewById(R.id.iv_session_speaker);


            locationImage = (ImageView) rootView.findViewById(R.id.iv_session_location);


            ViewStyler.applyFont(nameView);
            ViewStyler.applyTextColor(R.id.tv_session_name, ThemeColors.getColor("textcolor"), rootView);

            // extraLineView
            ViewStyler.applyFont(extraLineView);
            ViewStyler.applyTextColor(R.id.tv_session_premium_extra_line, ThemeColors.getColor("textcolor"), rootView);

            // dateTimeView
            ViewStyler.applyFont(dateTimeView);
            ViewStyler.applyTextColor(R.id.tv_session_date_and_time, ThemeColors.getColor("textcolor"), rootView);

            // locationView
            ViewStyler.applyFont(locationView);
            ViewStyler.applyTextColor(R.id.tv_session_location, ThemeColors.getColor("textcolor"), rootView);

            // speakersView
            ViewStyler.applyFont(speakersView);
            ViewStyler.applyTextColor(R.id.tv_session_speakers, ThemeColors.getColor("textcolor"), rootView);


            // Each track image's drawable must be a LayerDrawable. Otherwise these casts throw.
            LayerDrawable trackDrawable1 = (LayerDrawable) trackColor1.getDrawable();
            LayerDrawable trackDrawable2 = (LayerDrawable) trackColor2.getDrawable();
            LayerDrawable trackDrawable3 = (LayerDrawable) trackColor3.getDrawable();
            LayerDrawable trackDrawable4 = (LayerDrawable) trackColor4.getDrawable();
            LayerDrawable trackDrawable5 = (LayerDrawable) trackColor5.getDrawable();

            // Each layer list must contain a GradientDrawable with id track_circle. The circles
            // are kept so the coloured layer can be reached directly.
            trackCircle1 = (GradientDrawable) trackDrawable1.findDrawableByLayerId(R.id.track_circle);
            trackCircle2 = (GradientDrawable) trackDrawable2.findDrawableByLayerId(R.id.track_circle);
            trackCircle3 = (GradientDrawable) trackDrawable3.findDrawableByLayerId(R.id.track_circle);
            trackCircle4 = (GradientDrawable) trackDrawable4.findDrawableByLayerId(R.id.track_circle);
            trackCircle5 = (GradientDrawable) trackDrawable5.findDrawableByLayerId(R.id.track_circle);

        }

        /**
         * Makes the location row visible as well, so calling this undoes an earlier hideLocation.
         */
        public void showLocation(String labelLocation) {
            locationLayout.setVisibility(View.VISIBLE);
            locationView.setText(labelLocation);
        }

        /**
         * GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
         */
        public void hideLocation() {
            locationLayout.setVisibility(View.GONE);
        }
    }
}
