package com.melvovio.app.modules.eventtimeline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.PollsAdapter;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.SyncState;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.views.LabelView;

public class SessionDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {
    private volatile String confbagKey;
    private volatile String sessionId;
    DataRow session;

    View rootView;

    private ImageView starIcon;
    private TextView headerView;
    private TextView subtitleView;

    private boolean fifthTrackVisible;
    private LinearLayout contentLayout;
    private PollsAdapter pollAdapter;
    private boolean agendaMode;
    private boolean isMyAgenda;
    private int cellSize;
    private ProgressBar progressBar;
    private String allowSessionRatings;
    private String allowSessionReviews;
    private String ratingEndpoint;
    private RatingLoadTask loadTask;

    @Override
    public void onLoadFinished(Loader<Object> objectLoader, Object value) {
        // Both registration loaders share this handling. Only 100021 also adds a pending session
        // afterwards.
        switch (objectLoader.getId()) {
            case 100020:
            case 100021:
                final DataRow newSession = (DataRow) value;
                progressBar.setVisibility(View.GONE);

                // A response counts as a failure only when it has both "message" and
                // "errormessage". Any other response goes on to the id check.
                if (newSession.getString("message") != null && newSession.getString("errormessage") != null) {
                    String message = newSession.getString("message");
                    // A capacity rejection marks the row full for this event and re-reads it.
                    // Later isfull checks in this class then see "1".
                    if (message.contains("maximum capacity")) {
                        ContentValues values = new ContentValues();
                        values.put("isfull", "1");
                        DatabaseHelper.updateRow("sessions", values, "id = '"+sessionId+"' AND eventid = '"+ EventManager.getInstance().getEventId()+"'");
                        session = DatabaseHelper.queryFirst("sessions", "id", sessionId);

                        contentLayout.removeAllViews();
                        LabelView labelView = new LabelView(getActivity(), Localization.getLocalizedValue(getActivity(), "session_label_full"), cellSize, cellSize, true);
                        contentLayout.addView(labelView);
                        headerView.setVisibility(View.GONE);
                        subtitleView.setVisibility(View.GONE);
                    }

                    Toast.makeText(getActivity(), newSession.getString("message"), Toast.LENGTH_SHORT).show();
                    // Each branch breaks on its own, so a registration result never falls through
                    // into the 100032 handling.
                    break;
                } else {
                    if (newSession.getString("id") != null) {

                        // Only update the registration view and the star when the changed session is the one shown.
                        String isMyAgenda = newSession.getString("ismyagenda");
                        // Values other than "1" and "0" leave the star and the registration view
                        // unchanged, but the agenda still reloads below.
                        if (isMyAgenda.equalsIgnoreCase("1")) {
                            if (agendaMode && fifthTrackVisible && newSession.getString("id").equalsIgnoreCase(sessionId)) {
                                setRegistrationStatus(headerView, subtitleView, contentLayout, false);
                            }
                            if (newSession.getString("id").equalsIgnoreCase(sessionId)) {
                                starIcon.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), R.drawable.ic_star_filled, ThemeColors.getColor("actionImageOverlayColor")));
                                SessionDetailFragment.this.isMyAgenda = true;
                            }
                        } else if (isMyAgenda.equalsIgnoreCase("0")) {

                            if (agendaMode && fifthTrackVisible && newSession.getString("id").equalsIgnoreCase(sessionId)) {
                                setRegistrationRequired(headerView, subtitleView, contentLayout);

                                // Also set isfull to '0' to indicate that it isn't full anymore.
                                String isFull = session.getString("isfull");
                                // Only a row already marked full is rewritten. The re-read keeps
                                // the session field in line with the table.
                                if (isFull.equalsIgnoreCase("1")) {
                                    ContentValues values = new ContentValues();
                                    values.put("isfull", "0");
                                    DatabaseHelper.updateRow("sessions", values, "id = '"+sessionId+"' AND eventid = '"+EventManager.getInstance().getEventId()+"'");
                                    session = DatabaseHelper.queryFirst("sessions", "id", sessionId);
                                }
                            }
                            if (newSession.getString("id").equalsIgnoreCase(sessionId)) {
                                starIcon.setImageDrawable(ViewStyler.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                                SessionDetailFragment.this.isMyAgenda = false;
                            }
                            // Add the pending session, if there is one.
                            if (newSession.getString("sessionIdToAdd") != null && objectLoader.getId() == 100021) {
                                DataRow newPrivateSession = new DataRow();
                                newPrivateSession.values.put("id", newSession.getString("sessionIdToAdd"));
                                loadAgendaForSession((Object) newPrivateSession);
                            }
                        }

                        loadAgenda();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        if (newSession.containsKey("errormessage")) {
                            Snackbar.make(rootView, newSession.getString("errormessage"), Snackbar.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
            case 100032:
                // Reloads the row first, because the registration handlers may have changed
                // isfull. The status view is swapped only when the session is full and the first
                // row still shows the "registered" label.
                session = DatabaseHelper.queryFirst("sessions", "id", sessionId);
                String isFull = session.getString("isfull");
                if (isFull.equalsIgnoreCase("1")) {
                    TextView childAt = (TextView) contentLayout.getChildAt(0);
                    if (childAt != null && childAt.getText() != null) {
                        String text = childAt.getText().toString();
                        if (text.equalsIgnoreCase(Localization.getLocalizedValue(getActivity(), "session_label_registered"))) {
                            setRegistrationStatus(headerView, subtitleView, contentLayout, true);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader<Object> ObjectLoader) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The back-link is built only when no data came back. Otherwise the data goes straight to
        // super.
        if (resultCode == 415) { // Finish with a link back to this session.
            if (data == null) {
                data = new Intent();
                data.putExtra("eventid", session.getString("eventid"));
                // For example, key "7" and session "42" give "/launcherId:7/detailId:42".
                data.putExtra("linktomodule", "/launcherId:"+confbagKey+"/detailId:"+sessionId);
                getActivity().setResult(415, data);
                getActivity().finish();
            }
        } else if (Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return;
            }
            String type = data.getStringExtra("KEY_TYPE");
            // Only type "2" results trigger a rating submit. A missing or other type stops here
            // and skips super.
            if (SyncState.isBlank(type) || !"2".equals(type)) {
                return;
            }

            submitRatingIfAllowed(sessionId);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The task was given this fragment, so it is cancelled and dropped here. The poll
        // adapter's refresh and timer are stopped as well.
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (pollAdapter != null) {
            pollAdapter.stopRefresh();
            pollAdapter.stopTimer();
        }
        pollAdapter = null;
    }

    /**
     * A mode is allowed only when both the session row flag and the matching fragment-wide setting
     * are "1". A row missing the key counts as not allowed.
     */
    private void submitRatingIfAllowed(String objectKey) {
        boolean singleQuestion = session.containsKey("allowSessionRating") && session.getString("allowSessionRating").equals("1");
        boolean googleForm = session.containsKey("allowsessionreview") && session.getString("allowsessionreview").equals("1");
        boolean singleRating = singleQuestion && allowSessionRatings.equals("1");
        boolean googleReviews = googleForm && allowSessionReviews.equals("1");
        if (singleRating || googleReviews) {
            startRatingTask(ratingEndpoint, objectKey);
        }
    }

    /**
     * Keeps at most one rating task running. Any earlier task is cancelled before the new one
     * starts.
     */
    private void startRatingTask(String mLaunchedEndPoint, String mLaunchedObjectKey) {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new RatingLoadTask(this, mLaunchedEndPoint);
        loadTask.execute(mLaunchedObjectKey);
    }

    /**
     * Type "1" shows the star rating row and type "2" shows the review row. Any other type leaves
     * the views unchanged.
     */
    private void bindRatingSection(String type, DataRow average) {
        if ("1".equals(type)) {
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_rating).setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.view_rating).setOnClickListener(this);
            // The tag carries the rating data to this fragment's click handling for the rating
            // row.
            rootView.findViewById(R.id.view_rating).setTag(average);

            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));

            RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rb_speaker);
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            int mLayers = stars.getNumberOfLayers();
            int mTextColor = ThemeColors.getColor("textcolor");
            // Drops the alpha byte and puts "7F" in its place, about half opacity. For example,
            // 0xFF333333 gives "ff333333", then "333333", then "#7F333333". This relies on
            // toHexString returning all eight digits, which happens only when the alpha is 0x10 or
            // more.
            String hexStringLight = "7F"+Integer.toHexString(mTextColor).substring(2);
            int lightText = Color.parseColor("#"+hexStringLight);
            // The RatingBar's LayerDrawable holds the background, secondary progress and progress
            // layers in that order. Filled stars take the action color. The secondary layer is
            // cleared with color 0 under SRC_IN. Empty stars take the half-alpha text color.
            for(int i = 0 ; i < mLayers ;i++ ) {
                if (i == 2) {
                    stars.getDrawable(i).setColorFilter(ThemeColors.getColor("actionImageOverlayColor"), PorterDuff.Mode.SRC_ATOP);
                } else if (i == 1) {
                    stars.getDrawable(i).setColorFilter(0, PorterDuff.Mode.SRC_IN);
                } else {
                    stars.getDrawable(i).setColorFilter(lightText, PorterDuff.Mode.SRC_ATOP);
                }
            }

            TextView ratingValue = (TextView) rootView.findViewById(R.id.tv_rating_value);
            ratingValue.setTextColor(mTextColor);

            TextView ratingDescription = (TextView) rootView.findViewById(R.id.tv_rating_description);
            ratingDescription.setTextColor(lightText);

            View imageViewArrow = rootView.findViewById(R.id.image_view_arrow);
            imageViewArrow.setVisibility(View.GONE);

            // When the event's settings row has no "showratings" value, averages are shown.
            DataRow ratingsNReviewsSettings = DatabaseHelper.queryFirst("ratingsnreviewssettings", "eventid", EventManager.getInstance().getEventId());
            String showAverageRating = ratingsNReviewsSettings.getString("showratings", "1");
            boolean showRatings = showAverageRating.equals("1");
            String averageRating = "";
            if (average == null) {
                averageRating = "";
            } else {
                averageRating = average.getString("averagerating", "0.0");
            }
            String ownRating = "";
            String deviceId = "";
            String numberofrates = "";
            // A blank, "0.0" or "0" average all mean there are no ratings yet. The bar is reset to
            // 0 and no number is shown.
            if (SyncState.isBlank(averageRating) || "0.0".equals(averageRating) || "0".equals(averageRating)) {
                ratingBar.setRating((float) 0);
                if (showRatings) {
                    ratingDescription.setText(Localization.getLocalizedValue(getContext(), "session_label_no_rating_yet"));
                } else {
                    String localizedValue = Localization.getLocalizedValue(getContext(), "rating_lable_you_not_rated_yet");
                    ratingDescription.setText(localizedValue);
                }
            } else {
                if (average == null) {
                    deviceId = "";
                } else {
                    deviceId = average.getString("deviceid", "");
                }
                if (average == null) {
                    ownRating = "";
                } else {
                    ownRating = average.getString("ownrating", "");
                }
                if (average == null) {
                    numberofrates = "";
                } else {
                    numberofrates = average.getString("numberofrates", "");
                }
                // The user's own rating takes precedence over the other texts. With averages
                // shown, the format gets the rating count first and then the own rating.
                if (!SyncState.isBlank(ownRating) && !"0.0".equals(ownRating) && !"0".equals(ownRating)) {
                    String localizedValue;
                    if (showRatings) {
                        localizedValue = Localization.getLocalizedValue(getContext(), "session_action_label_rate_you_rated_android");
                        localizedValue = String.format(localizedValue, numberofrates, ownRating);
                    } else {
                        localizedValue = Localization.getLocalizedValue(getContext(), "rating_label_you_rated_android");
                        localizedValue = String.format(localizedValue, ownRating);
                    }
                    ratingDescription.setText(localizedValue);
                } else if (SyncState.isBlank(deviceId)) {
                    String localizedValue;
                    if (showRatings) {
                        localizedValue = Localization.getLocalizedValue(getContext(), "session_action_label_rate_not_rated_yet_android");
                        localizedValue = String.format(localizedValue, numberofrates);
                    } else {
                        localizedValue = Localization.getLocalizedValue(getContext(), "rating_lable_you_not_rated_yet");
                    }
                    ratingDescription.setText(localizedValue);
                } else if (showRatings) {
                    String localizedValue = Localization.getLocalizedValue(getContext(), "rating_label_ratings_android");
                    localizedValue = String.format(localizedValue, numberofrates);
                    ratingDescription.setText(localizedValue);
                } else {
                    ratingDescription.setText("");
                }

                // An average that cannot be parsed leaves the bar at 0, while its text is still
                // shown as received.
                float aFloat = 0.0f;
                try {
                    aFloat = Float.valueOf(averageRating);
                } catch (NumberFormatException e) {
                    // Keep 0 when the average is not a number.
                }

                // With averages shown, the bar and the number show the average. Otherwise they
                // show only this user's own rating, which is 0 when absent or not a number.
                if (showRatings) {
                    ratingBar.setRating((float) aFloat);
                    ratingValue.setVisibility(View.VISIBLE);
                    ratingValue.setText(averageRating);
                } else {
                    float ownValue = 0.0f;
                    try {
                        ownValue = Float.parseFloat(ownRating);
                    } catch (NumberFormatException e) {
                        // Not rated yet by this user.
                    }
                    ratingBar.setRating(ownValue);
                    ratingValue.setVisibility(View.VISIBLE);
                    ratingValue.setText(ownRating);
                }
            }
        } else if ("2".equals(type)) {
            // Hides the star row and shows the review entry instead. The tag again carries the
            // rating data to the click handling.
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));
            rootView.findViewById(R.id.view_rating).setVisibility(View.GONE);

            View viewReview = rootView.findViewById(R.id.view_review_agenda);
            viewReview.setVisibility(View.VISIBLE);
            viewReview.setTag(average);
            viewReview.setOnClickListener(this);

            TextView textView = (TextView) rootView.findViewById(R.id.tv_review_agenda);
            int mTextColor = ThemeColors.getColor("textcolor");
            textView.setTextColor(mTextColor);
            String localizedValue = Localization.getLocalizedValue(getContext(), "rating_cell_label_review");
            textView.setText(localizedValue);

            int mActionColor = ThemeColors.getColor("actionImageOverlayColor");
            Drawable icon = ViewStyler.getTintedDrawable(getContext(), R.drawable.icon_notes_agenda, mActionColor);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.iv_edit_agenda);
            imageView.setImageDrawable(icon);
        }
    }
}
