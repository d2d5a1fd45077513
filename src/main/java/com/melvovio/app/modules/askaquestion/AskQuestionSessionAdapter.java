/*
 * Shows event sessions in a RecyclerView list and routes a tapped session either to the
 * rating-and-review flow or to the ask-a-question screens. Rows are DataRow records whose fields
 * are decoded from HTML when bound. The filter method narrows the list by swapping a fresh adapter
 * onto the RecyclerView captured in onAttachedToRecyclerView, so attaching must happen before any
 * filtering. The moduleId set after construction decides what a tap does: "106" checks local
 * rating, review and settings tables, while any other value looks up the user's role and
 * questionSettings to pick a navigation target.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.rating.RatingReviewManager;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.List;

public class AskQuestionSessionAdapter extends
        RecyclerView.Adapter<AskQuestionSessionAdapter.SessionViewHolder> {

    /**
     * Rows currently bound and counted by getItemCount.
     */
    private List<DataRow> sessions;
    /**
     * Rows that filter searches; the constructor sets it to the same list as sessions, not a copy,
     * so later changes to the caller's list show in both.
     */
    private List<DataRow> allSessions;
    /**
     * Empty by default, which sends taps down the question path rather than the "106" rating path.
     */
    private String moduleId = "";
    private FragmentActivity activity;
    /**
     * May be null, in which case a tap on the question path navigates nowhere.
     */
    private DataRow questionSettings;

    /**
     * Set only on attach; replaceSessions dereferences it, so calling filter on an adapter that
     * was never attached throws NullPointerException.
     */
    private RecyclerView recyclerView;

    /**
     * @param sessions
     *            A list of sessions to show
     */
    public AskQuestionSessionAdapter(List<DataRow> sessions,
                                     FragmentActivity activity,
                                     DataRow questionSettings) {
        this.sessions = sessions;
        this.allSessions = sessions;
        this.activity = activity;
        this.questionSettings = questionSettings;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void replaceSessions(List<DataRow> newSessions) {
        // Rather than changing this adapter's lists, a new adapter is built and attached, and it
        // treats newSessions as both its shown list and its full list.
        recyclerView.setAdapter(null);
        AskQuestionSessionAdapter newAdapter =
                new AskQuestionSessionAdapter(newSessions, activity,
                        questionSettings);
        // The constructor does not take the module id, so it is copied here; without it, taps on
        // the new adapter would take the question path even in module "106".
        newAdapter.setModuleId(moduleId);
        recyclerView.setAdapter(newAdapter);
    }

    public void filter(String query) {
        // A null query throws here; an empty one restores the full list.
        if (query.isEmpty()) {
            replaceSessions(allSessions);
        } else {
            // Matching is case-insensitive: the query "Hall" becomes "hall" and matches a row
            // whose location is "Main Hall".
            query = query.toLowerCase();
            List<DataRow> splist = new ArrayList<DataRow>();
            for (DataRow sp : allSessions) {
                // Since && binds tighter than ||, this reads as name match OR location match OR
                // (speaker names not null AND speaker names match), so a null field never causes a
                // call on null.
                if ((sp.getValue("name") != null && sp.getValue("name")
                        .toLowerCase().contains(query))
                        || (sp.getValue("location") != null && sp.getValue(
                        "location").toLowerCase().contains(query))
                        || sp.getValue("speakernames") != null
                        && sp.getValue("speakernames").toLowerCase()
                        .contains(query)) {
                    // Rows already in the result are skipped, with sameness decided by the row's
                    // equals method.
                    if (!splist.contains(sp))
                        splist.add(sp);
                }
            }

            replaceSessions(splist);
        }
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view to itself.
        View v =
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.session_list_ask_a_question_item, parent, false);

        return new SessionViewHolder(v);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(SessionViewHolder holder, final int position) {
        // Runs on every bind, not only on taps.
        Log.d("SessionAdapter", "Session position " + position + " clicked ");
        holder.locationView.setVisibility(View.VISIBLE);
        // Each text field is parsed as HTML, turned back into a String and passed through
        // HtmlText.clean; a null field clears the text so a recycled holder does not show the
        // previous row's value.
        if (sessions.get(position).getValue("startdate") != null)
            holder.dateView.setText(HtmlText.clean(Html.fromHtml(
                    sessions.get(position).getValue("startdate")).toString()));
        else
            holder.dateView.setText("");

        if (sessions.get(position).getValue("starttime") != null)
            holder.startTimeView.setText(HtmlText.clean(Html.fromHtml(
                    sessions.get(position).getValue("starttime")).toString()));
        else
            holder.startTimeView.setText("");

        if (sessions.get(position).getValue("endtime") != null)
            holder.endTimeView.setText(HtmlText.clean(Html.fromHtml(
                    sessions.get(position).getValue("endtime")).toString()));
        else
            holder.endTimeView.setText("");

        if (sessions.get(position).getValue("name") != null)
            holder.titleView.setText(HtmlText.clean(Html.fromHtml(
                    sessions.get(position).getValue("name")).toString()));
        else
            holder.titleView.setText("");
        // Visibility is set in both branches because holders are reused, and one hidden for an
        // earlier row must be shown again.
        if (sessions.get(position).getValue("location") != null) {
            holder.locationView.setVisibility(View.VISIBLE);
            holder.locationView.setText(HtmlText.clean(Html.fromHtml(
                    sessions.get(position).getValue("location")).toString()));
        } else
            holder.locationView.setVisibility(View.GONE);
        if (sessions.get(position).getValue("speakernames") != null) {
            holder.speakersView.setVisibility(View.VISIBLE);
            holder.speakersView.setText(HtmlText.clean(Html.fromHtml(
                    sessions.get(position).getValue("speakernames")).toString()));

        } else
            holder.speakersView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // Counts only the shown rows, so after filtering this is the size of the filtered list.
        return sessions.size();
    }

    /**
     * Wires one click listener per holder at creation; the listener looks up its row when tapped
     * instead of holding one.
     */
    class SessionViewHolder extends RecyclerView.ViewHolder {

        private TextView dateView, startTimeView, endTimeView, titleView;
        private TextView locationView, speakersView;
        private View separatorView;

        public SessionViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d("SessionAdapter",
                            "Session position " + getAdapterPosition()
                                    + " clicked.");

                    // The position is read at click time, so the row matches where the holder
                    // currently sits.
                    DataRow session = sessions.get(getAdapterPosition());

                    // Session rating/review settings
                    String allowSessionRatingString = session.getValueOrDefault("allowSessionRating", "0");
                    String allowSessionReviewString = session.getValueOrDefault("allowsessionreview", "0");

                    // Only the exact string "1" enables a flag; a missing value defaults to "0"
                    // and so disables it.
                    boolean allowSesssionRating = allowSessionRatingString.equals("1");
                    boolean allowSesssionReview = allowSessionReviewString.equals("1");

                    // Rating and Reviews
                    if ("106".equals(moduleId)) {

                        // Rating and review database
                        final DataRow ratingReviewModuleSettings = DatabaseHelper.queryFirst("ratingsnreviewssettings",
                                "eventid", CurrentEvent.getInstance().getEventId());

                        // Anonymous
                        final String anonymousString = ratingReviewModuleSettings.getValueOrDefault("anonymous", "0");
                        // True when the module's anonymous setting is "0", which here means a
                        // login is required: for example, "0" with no logged-in user opens the
                        // login screen.
                        final boolean anonymous = anonymousString.equals("0");

                        // Check login required
                        if (anonymous && !LoginChecker.isLoggedIn(activity.getApplicationContext())) {
                            // The login screen is started for a result with request code 0, and
                            // the return ends this tap without rating anything.
                            final Intent loginIntent = new Intent(activity, Login.class);
                            loginIntent.putExtra("homebutton", true);
                            loginIntent.putExtra("restart", true);
                            activity.startActivityForResult(loginIntent, 0);
                            return;
                        }

                        // Session id and name
                        final String sessionId = session.getValue("id");
                        final String sessionName = session.getValue("name");

                        // Allow ratings and reviews in this module
                        final String allowSessionRatings =
                                ratingReviewModuleSettings.getValueOrDefault("allowsessionratings", "0");
                        final String allowSesssionReviews =
                                ratingReviewModuleSettings.getValueOrDefault("allowsessionreviews", "0");
                        final String showReviews =
                                ratingReviewModuleSettings.getValueOrDefault("showreviews", "0");
                        final String showRatings =
                                ratingReviewModuleSettings.getValueOrDefault("showratings", "0");

                        // True if at least reviews or ratings is show
                        final boolean showReviewOrRatings = showReviews.equals("1") || showRatings.equals("1");
                        // The device id ties saved ratings and reviews to this device.
                        final String deviceId = DeviceUtils.getDeviceId(activity.getApplicationContext());
                        // The first lookup finds this device's rating for the session.
                        DataRow rating = DatabaseHelper.queryFirst("ratings", "ratingid=? AND deviceid=?", new String[]{sessionId, deviceId});

                        // If this device has none, a second lookup finds a rating for the session
                        // from any device that either holds a real own rating or is still pending.
                        if (rating == null || !rating.hasValue("ratingid")) {
                            String ratingStatusPending = "pending";
                            String notRated = "0";
                            String notRated1 = "0.0";
                            String blankRated = "";
                            // An ownrating of "4" matches; null, "", "0" and "0.0" count as
                            // unrated and only match with a pending status.
                            String ratingQuery = "ratingid=? AND ((ownrating IS NOT NULL AND ownrating !=? AND ownrating !=? AND ownrating !=? ) OR ratingstatus =?)";
                            String[] ratingQueryParams = new String[]{sessionId, blankRated, notRated1, notRated, ratingStatusPending};
                            rating = DatabaseHelper.queryFirst("ratings", ratingQuery, ratingQueryParams);
                        }



                        // Rating exists, open saved rating/review
                        if (rating != null
                                && !rating.getValueOrDefault("ratingid", "0").equals("0")) {

                            // With results visible, each editing flag passed on needs both the
                            // module and the session setting at "1"; for example, module rating
                            // "1" with session rating "0" passes false.
                            if (showReviewOrRatings){
                                RatingReviewManager ratingReviewManager = new RatingReviewManager();
                                ratingReviewManager.openRatingResults(activity, "2",
                                        sessionId, sessionName, showRatings.equals("1"), showReviews.equals("1"),
                                        "", "", "", allowSesssionRating && allowSessionRatings.equals("1"), allowSesssionReview && allowSesssionReviews.equals("1"));
                            } else {
                                Toast.makeText(activity,Localization.getLocalizedValue(activity,"rating_alert_message_already_rated"),Toast.LENGTH_SHORT).show();
                            }

                            // Stops here so an already rated session never reaches the entry form
                            // below.
                            return;
                        }

                        // Check review database
                        String reviewQuery = "reviewid=? AND deviceid=?";
                        String[] reviewQueryParams = new String[]{sessionId, deviceId};
                        final String registrantId = LoginChecker.getRegistrantId(activity);

                        // Override if has registrant id
                        if (!TextHelper.isBlank(registrantId)) {
                            reviewQuery = "reviewid=? AND registrantid=?";
                            reviewQueryParams = new String[]{sessionId, registrantId};
                        }

                        // Find review
                        final DataRow review = DatabaseHelper.queryFirst("reviews", reviewQuery, reviewQueryParams);

                        // A found review is handled like a found rating: show results or a toast,
                        // then stop.
                        if (review != null && review.hasValue("reviewid")) {

                            if (showReviewOrRatings){
                                // Open saved rating
                                RatingReviewManager ratingReviewManager = new RatingReviewManager();
                                ratingReviewManager.openRatingResults(activity, "2",
                                        sessionId, sessionName, showRatings.equals("1"), showReviews.equals("1"),
                                        "", "", "", allowSesssionRating && allowSessionRatings.equals("1"), allowSesssionReview && allowSesssionReviews.equals("1"));
                            } else {
                                Toast.makeText(activity,Localization.getLocalizedValue(activity,"rating_alert_message_already_rated"),Toast.LENGTH_SHORT).show();
                            }

                            return;
                        }

                        final String sessionModeration = ratingReviewModuleSettings.getValueOrDefault("sessionmoderation", "0");
                        final String launcherTitle = LauncherHelper.getLauncherTitleByModuleId("106", CurrentEvent.getInstance().getEventId());

                        // The entry form opens when rating or reviewing is allowed at both levels;
                        // for example, module reviews "1" with session review "1" opens it even if
                        // ratings are off.
                        if ((allowSessionRatings.equals("1") && allowSesssionRating) || (allowSesssionReviews.equals("1") && allowSesssionReview)){
                            // Show enter review view
                            RatingReviewManager ratingReviewManager = new RatingReviewManager();
                            // The anonymous-review argument is true only when reviews are allowed
                            // and the module's anonymous setting is exactly "1".
                            ratingReviewManager.openRatingReview(activity, launcherTitle, "2",
                                    sessionId, "", sessionName, "", "",
                                    allowSessionRatings.equals("1") && allowSesssionRating,
                                    allowSesssionReviews.equals("1") && allowSesssionReview,
                                    allowSesssionReviews.equals("1") && allowSesssionReview && anonymousString.equals("1"),
                                    sessionModeration.equals("1"),
                                    showReviewOrRatings,
                                    showReviews.equals("1"),
                                    showRatings.equals("1"));
                        } else if (showReviewOrRatings){
                            RatingReviewManager ratingReviewManager = new RatingReviewManager();
                            ratingReviewManager.openRatingResults(activity, "2",
                                    sessionId, sessionName, showRatings.equals("1"), showReviews.equals("1"),
                                    "", "", "", allowSesssionRating && allowSessionRatings.equals("1"), allowSesssionReview && allowSesssionReviews.equals("1"));
                        }

                    } else {

                        // Attendee is the role used when the registrant row has no roles.
                        String role =
                                StringKeys.AskQuestionStrings.attendeeRole;

                        // Looks up the logged-in user's registrant row by id and reads its
                        // comma-separated role list.
                        String roles =
                                DatabaseHelper
                                        .queryFirst("registrant",
                                                "id", LoginChecker.getCurrentUser(
                                                (Context) activity).getValue(
                                                "id")).getValue("reg_roles");
                        if (roles == null) {
                            role = StringKeys.AskQuestionStrings.attendeeRole;
                        } else {
                            // Only the first listed role counts: "speaker,attendee" gives
                            // "speaker", so the user is treated as a non-attendee.
                            String[] tmpRoles = roles.split(",");
                            if (tmpRoles != null) {
                                role = tmpRoles[0];
                            }
                        }

                        // Without settings that contain displayquestions, a tap on this path does
                        // nothing.
                        if (questionSettings != null
                                && questionSettings
                                .hasValue("displayquestions")) {

                            // Attendees go to the detail target unless displayquestions is 1;
                            // all other cases go to the questions target
                            if (role.equalsIgnoreCase(StringKeys.AskQuestionStrings.attendeeRole)) {

                                if (questionSettings
                                        .getValue("displayquestions")
                                        .equalsIgnoreCase("1")) {
                                    // Each target receives the session id, event id and session
                                    // name as extras, and the session name is also passed to the
                                    // navigator.
                                    Intent i = new Intent();
                                    i.putExtra("sessionid",
                                            session.getValue("id"));
                                    i.putExtra("eventid",
                                            session.getValue("eventid"));
                                    i.putExtra("sessionname",
                                            session.getValue("name"));
                                    FormNavigator.navigateToClassName(activity,
                                            i,
                                            FormNavigator.questionsTarget,
                                            session.getValue("name"));
                                } else {
                                    Intent i = new Intent();
                                    i.putExtra("sessionid",
                                            session.getValue("id"));
                                    i.putExtra("eventid",
                                            session.getValue("eventid"));
                                    i.putExtra("sessionname",
                                            session.getValue("name"));
                                    FormNavigator.navigateToClassName(activity,
                                            i,
                                            FormNavigator.detailTarget,
                                            session.getValue("name"));
                                }
                            } else {
                                Intent i = new Intent();
                                i.putExtra("sessionid", session.getValue("id"));
                                i.putExtra("eventid", session.getValue("eventid"));
                                i.putExtra("sessionname",
                                        session.getValue("name"));
                                FormNavigator.navigateToClassName(activity,
                                        i, FormNavigator.questionsTarget,
                                        session.getValue("name"));
                            }
                        }
                    }
                }
            });


            // Views are looked up once per holder and reused on every bind.
            dateView = (TextView) view.findViewById(R.id.tv_session_date);
            startTimeView = (TextView) view.findViewById(R.id.tv_session_start_time);
            endTimeView = (TextView) view.findViewById(R.id.tv_session_end_time);
            titleView = (TextView) view.findViewById(R.id.tv_session_title);
            locationView = (TextView) view.findViewById(R.id.tv_session_location);
            speakersView = (TextView) view.findViewById(R.id.tv_session_speakers);
            separatorView = view.findViewById(R.id.line);
            // The separator color comes from the theme's "cellSeparator" entry.
            separatorView.setBackgroundColor(ThemeColors.getColor("cellSeparator"));

            // General styling runs first, then each text view gets the theme's "textcolor".
            ViewStyler.applyStyle(dateView);
            ViewStyler.applyStyle(startTimeView);
            ViewStyler.applyStyle(endTimeView);
            ViewStyler.applyStyle(titleView);
            ViewStyler.applyStyle(locationView);
            ViewStyler.applyStyle(speakersView);

            ViewStyler.applyTextColor(R.id.tv_session_date, ThemeColors.getColor("textcolor"), view);
            ViewStyler.applyTextColor(R.id.tv_session_start_time, ThemeColors.getColor("textcolor"), view);
            ViewStyler.applyTextColor(R.id.tv_session_end_time, ThemeColors.getColor("textcolor"), view);
            ViewStyler.applyTextColor(R.id.tv_session_title, ThemeColors.getColor("textcolor"), view);
            ViewStyler.applyTextColor(R.id.tv_session_location, ThemeColors.getColor("textcolor"), view);
            ViewStyler.applyTextColor(R.id.tv_session_speakers, ThemeColors.getColor("textcolor"), view);
            // A transparent background lets whatever is behind the list show through each row.
            view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
    }
}
