/*
 * Shows a list of polls in a RecyclerView, one card per poll, and sends taps on the card buttons
 * to a vote screen or a results screen. On each bind, getPollStatus compares the poll's scheduled
 * start and end strings with the current clock and checks the poll's flag fields. From these it
 * picks a status, a status text and the buttons to show, and bindItem applies that choice to a
 * PollViewHolder. Holders bound to polls that have not started are collected in boundHolders.
 * Unless the display mode is "103", a Timer started by the constructor posts refreshRunnable every
 * second through a Handler. That runnable redraws their countdowns, or rebinds the whole list once
 * any of them is no longer "notStarted". All date strings are parsed with the format built by
 * createDateFormat.
 */
package com.melvovio.app.modules.voting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.squareup.picasso.Callback;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.RoundedImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener. bindItem registers this adapter on the card buttons, and onClick
 * tells them apart by view id and button text.
 */
public class PollsAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Used for localized strings, colors, image loading and the connectivity check. It is also the
     * parent Context of the dot TextViews built in bindDots.
     */
    private Context context;
    private List<PollObject> polls;
    private FragmentActivity activity;

    /**
     * Captured in onAttachedToRecyclerView. onClick needs it for the offline Snackbar and for
     * reading the first visible position from its LinearLayoutManager, so clicks assume the
     * adapter is attached.
     */
    private RecyclerView recyclerView;

    /**
     * Compared against "103" and "10" in the holder constructor, bindItem, bindDots and the
     * adapter constructor to pick layout, visibility and refresh behaviour.
     */
    private String displayMode;

    private boolean agendaStyle;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * the adapter. The timer's background thread hands refreshRunnable to it so the views are only
     * touched on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set only by startRefreshTimer, so it stays null when the display mode is "103".
     */
    private Timer timer;
    /**
     * Runs once a second while the timer is alive. It walks every holder that was bound to a
     * not-started poll and re-evaluates the poll stored in its itemView tag.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {

            for(PollViewHolder quick : boundHolders) {

                // Locks on the holder object itself, so any other code that synchronizes on the
                // same holder cannot run between reading its tag and updating its countdown.
                synchronized (quick) {
                    // The tag is set in bindItem's not-started branch before the holder is added
                    // to boundHolders, so every holder in the list has a PollObject tag here.
                    PollObject pollObject = (PollObject)quick.itemView.getTag();
                    PollStatus pollStatus = getPollStatus(pollObject);

                    // A poll still not started only needs its countdown text refreshed. Passing
                    // true makes updateCountdown measure against the start time.
                    if (pollStatus.getStatus().equalsIgnoreCase("notStarted")) {
                        quick.updateCountdown(quick, true);
                    } else {
                        // Once any tracked poll has opened or closed, the whole list is rebound so
                        // getPollStatus can apply the new button and text layout. Pending posts of
                        // this runnable are then removed from the handler.
                        notifyDataSetChanged();
                        stopRefresh();
                    }
                }
            }
        }
    };

    /**
     * Inner (non-static) holder, so its constructor reads the adapter's displayMode, agendaStyle
     * and context. These must therefore be set before the RecyclerView asks for the first holder.
     */
    public class PollViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout pollItemLayout;
        private CardView card;
        private TextView titleView;
        private TextView timeView;
        private TextView statusView;
        private TextView participantCount;
        private Button mainButton;
        private Button voteNowButton;
        private Button viewResultButton;
        private LinearLayout voteRow;
        private LinearLayout participantImages;
        private View separator;
        private TextView liveLabel;

        private PollObject poll;

        private LinearLayout insideDots;
        private LinearLayout outsideDots;

        /**
         * Rebuilt by bindDots on every bind with one TextView per poll. The entry at the bound
         * position is the highlighted one.
         */
        private TextView[] dotViews;

        private View picOne;
        private RoundedImageView imageOne;
        private TextView initialOne;
        private View picTwo;
        private RoundedImageView imageTwo;
        private TextView initialTwo;
        private View picThree;
        private RoundedImageView imageThree;
        private TextView initialThree;
        private View picFour;
        private RoundedImageView imageFour;
        private TextView initialFour;
        private View picFive;
        private RoundedImageView imageFive;
        private TextView initialFive;

        private TextView moreDots;


        /**
         * Looks up every child view once and applies the display-mode layout and theme colors. It
         * also sets the static button labels, so bindItem only has to change per-poll state.
         */
        public PollViewHolder(View v) {
            super(v);
            pollItemLayout = (LinearLayout) v.findViewById(R.id.linear_poll_item);
            insideDots = (LinearLayout) v.findViewById(R.id.ll_dots_inside);
            outsideDots = (LinearLayout) v.findViewById(R.id.ll_dots_outside);
            liveLabel = (TextView) v.findViewById(R.id.tv_live_polling);

            card = (CardView) v.findViewById(R.id.card_view_polls);
            card.setBackgroundResource(R.drawable.poll_top_background);

            titleView = (TextView) v.findViewById(R.id.tv_poll_title);
            timeView = (TextView) v.findViewById(R.id.tv_poll_time);

            statusView = (TextView) v.findViewById(R.id.tv_poll_status);
            participantCount = (TextView) v.findViewById(R.id.tv_poll_participant_count);


            // The agenda layout has its own combined vote/result button. Both ids are handled the
            // same way in onClick.
            if(agendaStyle) {
                mainButton = (Button) v.findViewById(R.id.button_vote_now_or_view_result_agenda);
            } else {
                mainButton = (Button) v.findViewById(R.id.button_vote_now_or_view_result);
            }

            voteNowButton = (Button) v.findViewById(R.id.button_vote_now);
            viewResultButton = (Button) v.findViewById(R.id.button_view_result);

            voteRow = (LinearLayout) v.findViewById(R.id.linear_vote_now_and_view_result);

            participantImages = (LinearLayout) v.findViewById(R.id.linear_layout_participant_images);

            picOne = v.findViewById(R.id.people_pic_one);
            imageOne = (RoundedImageView) picOne.findViewById(R.id.rounded_image_participant);
            initialOne = (TextView) picOne.findViewById(R.id.tv_profile_initial);

            picTwo = v.findViewById(R.id.people_pic_two);
            imageTwo = (RoundedImageView) picTwo.findViewById(R.id.rounded_image_participant);
            initialTwo = (TextView) picTwo.findViewById(R.id.tv_profile_initial);

            picThree = v.findViewById(R.id.people_pic_three);
            imageThree = (RoundedImageView) picThree.findViewById(R.id.rounded_image_participant);
            initialThree = (TextView) picThree.findViewById(R.id.tv_profile_initial);

            picFour = v.findViewById(R.id.people_pic_four);
            imageFour = (RoundedImageView) picFour.findViewById(R.id.rounded_image_participant);
            initialFour = (TextView) picFour.findViewById(R.id.tv_profile_initial);

            picFive = v.findViewById(R.id.people_pic_five);
            imageFive = (RoundedImageView) picFive.findViewById(R.id.rounded_image_participant);
            initialFive = (TextView) picFive.findViewById(R.id.tv_profile_initial);

            moreDots = (TextView) v.findViewById(R.id.tv_dots);

            separator = v.findViewById(R.id.separator);

            // Display mode "103" stretches the item to fill its parent, shows the inner dot row
            // and the live label centred, centres the text views and puts a white background on
            // the card.
            if (displayMode.equalsIgnoreCase("103")) {
                pollItemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                insideDots.setVisibility(View.VISIBLE);
                liveLabel.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) liveLabel.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                liveLabel.setLayoutParams(params);
                liveLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                titleView.setGravity(Gravity.CENTER_HORIZONTAL);
                statusView.setAlpha(0.5f);
                statusView.setGravity(Gravity.CENTER_HORIZONTAL);
                participantCount.setGravity(Gravity.CENTER_HORIZONTAL);
                card.setBackgroundColor(Color.parseColor("#FFFFFF"));

            } else if (displayMode.equalsIgnoreCase("10")) {
                // Display mode "10" also fills the parent but uses the outer dot row, which stays
                // hidden in agenda style.
                pollItemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                if (!agendaStyle) {
                    outsideDots.setVisibility(View.VISIBLE);
                }

                card.setBackgroundResource(R.drawable.poll_top_background);
            } else {
                card.setBackgroundResource(R.drawable.poll_top_background);
            }

            // These casts need the three buttons' backgrounds in the layout to be GradientDrawable
            // shapes, or a ClassCastException is thrown. The same drawables are recoloured later
            // in bindItem.
            GradientDrawable shape = (GradientDrawable) mainButton.getBackground();
            GradientDrawable voteShape = (GradientDrawable) voteNowButton.getBackground();
            GradientDrawable viewShape = (GradientDrawable) viewResultButton.getBackground();

            // Fill and stroke take the same theme color with a zero-width stroke. bindItem's
            // not-started branch replaces this with a 1px grey-disabled fill and stroke.
            int color = ThemeColors.getColor("buttonBackgroundColor");
            shape.setColor(color);
            shape.setStroke(0, color);
            voteShape.setColor(color);
            voteShape.setStroke(0, color);
            viewShape.setColor(color);
            viewShape.setStroke(0, color);

            // The secondary vote button is labelled "vote again" here. onClick accepts either the
            // vote-now or vote-again label as a request to open the vote screen.
            voteNowButton.setText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.voteAgainLabel));
            viewResultButton.setText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.viewResultsLabel));

            ViewStyler.styleText(titleView);
            ViewStyler.styleText(timeView);
            ViewStyler.styleText(statusView);
            ViewStyler.styleText(participantCount);
            ViewStyler.styleText(moreDots);
            ViewStyler.styleText(liveLabel);
            liveLabel.setText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.liveVotingLabel));
            liveLabel.setAlpha(0.5f);

            // The time text uses the button background color rather than the text color. Theme
            // colors are read from ThemeColors by key on every holder creation.
            ViewStyler.styleViewById(R.id.tv_poll_title, ThemeColors.getColor("textcolor"), v);
            ViewStyler.styleViewById(R.id.tv_poll_time, ThemeColors.getColor("buttonBackgroundColor"), v);
            ViewStyler.styleViewById(R.id.tv_poll_status, ThemeColors.getColor("textcolor"), v);
            ViewStyler.styleViewById(R.id.tv_poll_participant_count, ThemeColors.getColor("textcolor"), v);
            ViewStyler.styleViewById(R.id.tv_dots, ThemeColors.getColor("textcolor"), v);
            ViewStyler.styleViewById(R.id.tv_live_polling, ThemeColors.getColor("textcolor"), v);
            ViewStyler.tintViewById(R.id.separator, ThemeColors.getColor("cellSeparator"), v);
            // Both combined-button ids are styled against the same mainButton reference, so
            // whichever layout variant was chosen gets the button text color.
            ViewStyler.styleButtonById(R.id.button_vote_now, ThemeColors.getColor("textcolorButtons"), voteNowButton);
            ViewStyler.styleButtonById(R.id.button_view_result, ThemeColors.getColor("textcolorButtons"), viewResultButton);
            ViewStyler.styleButtonById(R.id.button_vote_now_or_view_result, ThemeColors.getColor("textcolorButtons"), mainButton);
            ViewStyler.styleButtonById(R.id.button_vote_now_or_view_result_agenda, ThemeColors.getColor("textcolorButtons"), mainButton);

        }



        /**
         * Stores the poll on the holder. The refresh logic reads the poll from itemView's tag
         * instead.
         */
        public void setPoll(PollObject poll) {
            this.poll = poll;
        }

        /**
         * Computes milliseconds left until the poll's start (showTime true) or end (showTime
         * false) and passes that to showCountdown. Only the start offset decides whether anything
         * is drawn. With showTime false the start string stays "", so parsing it throws
         * ParseException, t1start remains 0 and only timeView is hidden.
         */
        public void updateCountdown(PollViewHolder quick, boolean showTime) {

            PollObject object = (PollObject)quick.itemView.getTag();
            String setFrom = "";
            String setTo = "";

            // Only one of the two strings gets a timestamp. The other stays empty, and its parse
            // below fails into the catch block.
            if (showTime) {
                setFrom = object.getScheduledFromTimestamp();
            } else {
                setTo = object.getScheduledToTimestamp();
                timeView.setVisibility(View.GONE);
            }

            String deadlineString1 = setFrom;
            String deadlineString2 = setTo;
            long t1start = 0;
            long t2start = 0;

            // Built fresh on each call, which includes a database lookup of the current event's
            // timezone inside createDateFormat. This runs once a second per tracked holder.
            DateFormat format = createDateFormat();

            // A string that cannot be parsed leaves the offset at 0. Because drawing is gated on
            // t1start > 0, an unparsable start shows no countdown.
            try {
                Date deadlineString11 = format.parse(deadlineString1);
                t1start = (deadlineString11.getTime()) - System.currentTimeMillis();
            } catch (ParseException e) {
                //store start as 0
            }

            // Same parse for the end time. Its result is only used as the difference when showTime
            // is false.
            try {
                Date deadlineString22 = format.parse(deadlineString2);
                t2start = (deadlineString22.getTime()) - System.currentTimeMillis();
            } catch (ParseException e) {
                //store end as 0
            }

            long difference = 0;

            // The value passed to showCountdown follows showTime. The guard below still checks
            // t1start, so with showTime false nothing is drawn.
            if (showTime) {
                difference = t1start;
            } else {
                difference = t2start;
            }

            // A start already reached gives t1start <= 0. In that case the last drawn countdown
            // text is left unchanged.
            if (t1start > 0) {
                showCountdown(difference);
            }

        }

        /**
         * Splits the remaining milliseconds into whole days plus an HH:MM:SS remainder and writes
         * a localized "opens in" sentence to timeView. Example: 90,061,000 ms gives toDays 1,
         * toHours 25, toMinutes 1501, toSeconds 90061. That yields days=1, hours 25-24=1, minutes
         * 1501-1500=1, seconds 90061-90060=1, so the text is the label, "1", the singular day
         * label and "01:01:01".
         */
        private void showCountdown(long diff) {

            String hms = "";

            // Zero or negative input leaves the view as it was.
            if (diff > 0) {
                // Each unit is the total count in that unit minus the part already counted by the
                // next larger unit, so hours stay below 24 and minutes and seconds below 60.
                int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
                long hours = TimeUnit.MILLISECONDS.toHours(diff) - (days * 24);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.MILLISECONDS.toHours(diff) * 60;
                long seconds = TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MILLISECONDS.toMinutes(diff) * 60;
                hms = String.format("%02d:%02d:%02d", hours, minutes, seconds);

                // The day count and the plural or singular day label are added only when at least
                // one full day remains. Otherwise the sentence is just the label and the time.
                if (days > 0) {

                    String dayLabel = "";
                    if (days > 1) {
                        dayLabel = Localization.getLocalizedValue(context, StringKeys.VotingStrings.daysAndLabel);
                    } else if (days == 1) {
                        dayLabel = Localization.getLocalizedValue(context, StringKeys.VotingStrings.dayAndLabel);
                    }

                    // The localized label may contain HTML. Html.fromHtml followed by toString
                    // removes the markup, and HtmlText.cleanText post-processes the result before
                    // it is shown.
                    String removeTags = Html.fromHtml(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollOpenInLabel) + " " + days + " " + dayLabel + " " + hms).toString();

                    removeTags = HtmlText.cleanText(removeTags);

                    timeView.setText(removeTags);
                } else {

                    String removeTags = Html.fromHtml(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollOpenInLabel) + " " + hms).toString();
                    removeTags = HtmlText.cleanText(removeTags);

                    timeView.setText(removeTags);
                }
            }

        }
    }

    /**
     * Every holder comes from inflateHolder, so the cast to PollViewHolder always holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PollViewHolder quick = (PollViewHolder)holder;
        bindItem(quick, position);
    }

    /**
     * viewType is ignored, so all rows use the polls_item layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * Holders currently showing a not-started poll, read by refreshRunnable. bindItem checks
     * contains before adding, so a recycled holder appears at most once.
     */
    private volatile List<PollViewHolder> boundHolders = new ArrayList<>();

    /**
     * Display mode "103" gets no refresh timer, so its not-started countdowns are drawn once at
     * bind time and are not updated.
     */
    public PollsAdapter(List<PollObject> polls, Context context, FragmentActivity activity, String displayMode, boolean agendaStyle) {
        this.polls = polls;
        this.context = context;
        this.activity = activity;
        this.displayMode = displayMode;

        if (!displayMode.equalsIgnoreCase("103")) {
            startRefreshTimer();
        }

        // Assigned after the timer starts. The timer's first run is delayed one second and holders
        // are only created later, so the value is in place before the holder constructor reads it.
        this.agendaStyle = agendaStyle;
    }

    /**
     * Schedules a repeating task on a Timer background thread: first run after 1000 ms, then every
     * 1000 ms. Each run only posts refreshRunnable to the handler so the view work happens on the
     * handler's thread.
     */
    private void startRefreshTimer() {

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(refreshRunnable);
            }
        }, 1000, 1000);
    }

    /**
     * Keeps the RecyclerView so onClick can reach its layout manager and use it as the Snackbar
     * anchor.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Inflates polls_item without attaching it to the parent, which the RecyclerView does itself.
     * It then styles the time text before the holder constructor runs.
     */
    public PollViewHolder inflateHolder(ViewGroup parent, int viewType) {

        View v;
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        v = mInflater.inflate(R.layout.polls_item, parent, false);

        //time view takes the button background color
        ViewStyler.styleViewById(R.id.tv_poll_time, ThemeColors.getColor("buttonBackgroundColor"), v);

        return new PollViewHolder(v);
    }


    /**
     * Delegates to RecyclerView.Adapter, which returns NO_ID, so items have no stable ids.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Written by onClick from the layout manager before navigating away. The vote and combined
     * buttons record the first completely visible item, while the view-results button records the
     * first visible item.
     */
    private volatile int scrollPosition = 0;

    /**
     * Only removes posts still waiting in the handler queue. The Timer keeps running and posting
     * until stopTimer cancels it.
     */
    public void stopRefresh() {
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Cancels the repeating task and drops the Timer. Calling it when no timer was created
     * (display mode "103"), or calling it twice, dereferences null.
     */
    public void stopTimer() {

        timer.cancel();
        timer = null;
    }

    /**
     * Fills one card from polls.get(position). Not-started polls get a greyed vote button and a
     * live countdown. Open or closed polls get the status text, participant count, up to five
     * avatars and the buttons chosen by getPollStatus. The same holder may be rebound with a poll
     * in another state, so each branch sets the visibility of every view it depends on.
     */
    public void bindItem(PollViewHolder quick, int position) {
        PollObject poll = polls.get(position);

        List<Participant> participants = poll.getParticipants();

        quick.titleView.setText(poll.getName());

        // These match Android's View.GONE (8), View.INVISIBLE (4) and View.VISIBLE (0).
        // visibleBehavior is the value used to hide optional views.
        int empty = 8;
        int notVisible = 4;
        int visibleBehavior = 0;

        PollStatus pollStatus = getPollStatus(poll);

        //if view is styled as polling cell
        if (displayMode.equalsIgnoreCase("103") || displayMode.equalsIgnoreCase("10")) {
            // In the two full-card display modes, hidden views keep their space (INVISIBLE) so
            // cards keep a steady height. In the other modes they collapse (GONE).
            visibleBehavior = notVisible;
            //show dots
            if (polls.size() > 1 ) {
                // A single poll gets no page dots. With two or more, bindDots draws one dot per
                // poll.
                bindDots(quick, position);
            }
        } else {
            visibleBehavior = empty;
        }

        // Not-started polls show the vote label on a greyed button with no click listener, and the
        // time view carries the countdown.
        if (pollStatus.getStatus().equalsIgnoreCase("notStarted")) {
            quick.statusView.setVisibility(visibleBehavior);

            //show the time
            quick.timeView.setVisibility(View.VISIBLE);

            quick.participantCount.setVisibility(visibleBehavior);
            quick.participantImages.setVisibility(visibleBehavior);
            // The vote-again and view-results pair never shows before a poll starts.
            quick.voteRow.setVisibility(View.GONE);

            //set the voteNow button
            quick.mainButton.setVisibility(View.VISIBLE);
            quick.mainButton.setText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.voteNowLabel));

            // Recolours the same shared background drawable the constructor themed, so a later
            // open or closed bind of this holder has to restore the theme color, which the
            // open/closed branch does.
            GradientDrawable shape = (GradientDrawable) quick.mainButton.getBackground();
            shape.setColor(ContextCompat.getColor(context, R.color.disable_button));
            shape.setStroke(1, ContextCompat.getColor(context, R.color.disable_button));

            // The itemView tag is what refreshRunnable and updateCountdown read back. Clearing the
            // button tag and listener makes onClick ignore the disabled button even if it were
            // somehow still wired.
            quick.itemView.setTag(poll);
            quick.mainButton.setTag(null);
            quick.mainButton.setOnClickListener(null);
            quick.setPoll(poll);

            // Draws the first countdown now instead of waiting up to a second for the timer.
            quick.updateCountdown(quick, true);

            if (!boundHolders.contains(quick)) {
                boundHolders.add(quick);
            }

        } else {
            // For open or closed polls the countdown slot is hidden with the mode's hide value,
            // and the status text from getPollStatus is shown.
            quick.timeView.setVisibility(visibleBehavior);
            quick.statusView.setText(pollStatus.getCountText());
            quick.statusView.setVisibility(View.VISIBLE);

            // pollCount is a numeric string. A non-numeric value throws NumberFormatException here
            // and fails the bind.
            if (Integer.parseInt(poll.getPollCount()) > 0) {
                quick.participantCount.setVisibility(View.VISIBLE);
                quick.participantCount.setText(poll.getPollCount() + " " + Localization.getLocalizedValue(context, StringKeys.VotingStrings.peopleTookThePollLabel));
            } else {
                quick.participantCount.setVisibility(visibleBehavior);
            }

            // Avatars show only when the poll's display-participants flag is "1" and the list is
            // non-empty. Otherwise the whole avatar row is hidden.
            if (poll.getDisplayParticipants().equalsIgnoreCase("1") && participants.size() > 0) {

                int participantCount = participants.size();

                quick.participantImages.setVisibility(View.VISIBLE);

                // Counts 1 to 5 bind exactly that many slots and hide the rest. Larger counts fall
                // through this switch to the block below.
                switch (participantCount) {
                    case 1:
                        quick.picOne.setVisibility(View.VISIBLE);
                        bindParticipant(participants.get(0), quick.imageOne, quick.initialOne);
                        quick.picTwo.setVisibility(View.GONE);
                        quick.picThree.setVisibility(View.GONE);
                        quick.picFour.setVisibility(View.GONE);
                        quick.picFive.setVisibility(View.GONE);
                        break;
                    case 2:
                        quick.picOne.setVisibility(View.VISIBLE);
                        bindParticipant(participants.get(0),quick.imageOne, quick.initialOne);
                        bindParticipant(participants.get(1),quick.imageTwo, quick.initialTwo);
                        quick.picTwo.setVisibility(View.VISIBLE);
                        quick.picThree.setVisibility(View.GONE);
                        quick.picFour.setVisibility(View.GONE);
                        quick.picFive.setVisibility(View.GONE);
                        break;
                    case 3:
                        quick.picOne.setVisibility(View.VISIBLE);
                        quick.picTwo.setVisibility(View.VISIBLE);
                        quick.picThree.setVisibility(View.VISIBLE);
                        bindParticipant(participants.get(0),quick.imageOne, quick.initialOne);
                        bindParticipant(participants.get(1),quick.imageTwo, quick.initialTwo);
                        bindParticipant(participants.get(2),quick.imageThree, quick.initialThree);
                        quick.picFour.setVisibility(View.GONE);
                        quick.picFive.setVisibility(View.GONE);
                        break;
                    case 4:
                        quick.picOne.setVisibility(View.VISIBLE);
                        quick.picTwo.setVisibility(View.VISIBLE);
                        quick.picThree.setVisibility(View.VISIBLE);
                        quick.picFour.setVisibility(View.VISIBLE);
                        bindParticipant(participants.get(0),quick.imageOne, quick.initialOne);
                        bindParticipant(participants.get(1),quick.imageTwo, quick.initialTwo);
                        bindParticipant(participants.get(2),quick.imageThree, quick.initialThree);
                        bindParticipant(participants.get(3),quick.imageFour, quick.initialFour);
                        quick.picFive.setVisibility(View.GONE);
                        break;
                    case 5:
                        quick.picOne.setVisibility(View.VISIBLE);
                        quick.picTwo.setVisibility(View.VISIBLE);
                        quick.picThree.setVisibility(View.VISIBLE);
                        quick.picFour.setVisibility(View.VISIBLE);
                        quick.picFive.setVisibility(View.VISIBLE);
                        bindParticipant(participants.get(0),quick.imageOne, quick.initialOne);
                        bindParticipant(participants.get(1),quick.imageTwo, quick.initialTwo);
                        bindParticipant(participants.get(2),quick.imageThree, quick.initialThree);
                        bindParticipant(participants.get(3),quick.imageFour, quick.initialFour);
                        bindParticipant(participants.get(4),quick.imageFive, quick.initialFive);
                        break;
                }

                // More than five participants fills all five slots with the first five entries.
                if (participantCount > 5) {

                    quick.picOne.setVisibility(View.VISIBLE);
                    quick.picTwo.setVisibility(View.VISIBLE);
                    quick.picThree.setVisibility(View.VISIBLE);
                    quick.picFour.setVisibility(View.VISIBLE);
                    quick.picFive.setVisibility(View.VISIBLE);

                    bindParticipant(participants.get(0),quick.imageOne, quick.initialOne);
                    bindParticipant(participants.get(1),quick.imageTwo, quick.initialTwo);
                    bindParticipant(participants.get(2),quick.imageThree, quick.initialThree);
                    bindParticipant(participants.get(3),quick.imageFour, quick.initialFour);
                    bindParticipant(participants.get(4),quick.imageFive, quick.initialFive);
                }
                //if the total participants is greater than the 5 being diplayed.
                if (Integer.parseInt(poll.getPollCount()) > 5 && participantCount >= 5) {
                    // The extra-dots marker needs both a poll count over 5 and at least 5 loaded
                    // participants. Example: pollCount "8" with 6 participants shows five avatars
                    // plus the marker, while pollCount "5" with 5 participants shows no marker.
                    quick.moreDots.setVisibility(View.VISIBLE);
                } else {
                    quick.moreDots.setVisibility(View.GONE);
                }

            } else {
                quick.participantImages.setVisibility(visibleBehavior);
            }

            // hidden removes both button areas regardless of showButton or showActions.
            if (pollStatus.hidden == false) {
                // The open/closed button gets the theme color back, since a not-started bind may
                // have left the shared drawable grey. Its text is the label onClick later compares
                // to decide between the vote and results screens.
                if (pollStatus.showButton) {
                    quick.mainButton.setVisibility(View.VISIBLE);
                    quick.mainButton.setText(pollStatus.getButtonText());
                    quick.mainButton.setOnClickListener(this);
                    GradientDrawable shape = (GradientDrawable) quick.mainButton.getBackground();
                    int color = ThemeColors.getColor("buttonBackgroundColor");
                    shape.setColor(color);
                    shape.setStroke(0, color);
                } else {
                    quick.mainButton.setVisibility(View.GONE);
                }

                // showActions is set only for open polls that allow multiple submissions, show
                // results in the app, and where this user has already voted. It reveals the
                // vote-again and view-results pair.
                if (pollStatus.showActions) {
                    quick.voteRow.setVisibility(View.VISIBLE);
                    quick.voteNowButton.setOnClickListener(this);
                    quick.viewResultButton.setOnClickListener(this);
                } else {
                    quick.voteRow.setVisibility(View.GONE);
                }
            }
            else {
                quick.voteRow.setVisibility(View.GONE);
                quick.mainButton.setVisibility(View.GONE);
            }

            // All three buttons carry the poll so onClick can read it back from the tapped view.
            // This happens even when the buttons are hidden.
            quick.mainButton.setTag(poll);
            quick.voteNowButton.setTag(poll);
            quick.viewResultButton.setTag(poll);
        }
    }

    /**
     * Shows the participant's image when a non-blank URL exists. Otherwise, or if loading fails,
     * it hides the image and shows text built from the plain-text first name followed by the
     * plain-text name.
     */
    private void bindParticipant(final Participant participant, final RoundedImageView imageView, final TextView initialView) {
        // A null or whitespace-only URL skips the network load and goes straight to the text
        // fallback.
        if (participant.getImageUrl() != null && participant.getImageUrl().trim().length() > 0) {
            imageView.setVisibility(View.VISIBLE);
            //initial hidden by default until image loading fails

            initialView.setVisibility(View.GONE);
            // The callback may run after the holder was rebound to another poll. It captures the
            // views and participant from this call, so a late error writes this participant's text
            // into whatever those views now show.
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    imageView.setVisibility(View.GONE);
                    initialView.setVisibility(View.VISIBLE);
                    initialView.setText(HtmlText.toPlainText(participant.getFirstName()) + HtmlText.toPlainText(participant.getName()));
                }
            };

            // The load goes through ImageUtil with the adapter context, and the result is reported
            // through the callback above.
            ImageUtil.loadSizedWithCallback(context, participant.getImageUrl(), imageView, callback);
        } else {
            // No usable URL: the text fallback is shown synchronously.
            imageView.setVisibility(View.GONE);
            initialView.setVisibility(View.VISIBLE);
            initialView.setText(HtmlText.toPlainText(participant.getFirstName()) + HtmlText.toPlainText(participant.getName()));
        }
    }


    /**
     * Works out whether the poll is open, closed or not started, and which texts and buttons to show.
     * @param pollObject the poll to evaluate
     * @return the display state of the poll
     */
    private PollStatus getPollStatus(PollObject pollObject){

        // Both timestamps are read as "yyyy-MM-dd HH:mm:ss" strings through createDateFormat. If
        // either equals the all-zero sentinel, the poll has no schedule and only its active flag
        // decides between open and closed.
        String strFrom = pollObject.getScheduledFromTimestamp();
        String strTo   = pollObject.getScheduledToTimestamp();

        Date dateFrom = null;
        Date dateTo = null;

        DateFormat format = createDateFormat();


        //this method returns a status. open, close or notStarted.

        boolean pollIsOpen = false;
        boolean pollIsClosed = false;
        boolean pollIsNotStarted = false;


        // If only one side is the sentinel, the other date is ignored too.
        if(strFrom.equalsIgnoreCase("0000-00-00 00:00:00") || strTo.equalsIgnoreCase("0000-00-00 00:00:00")){

            if(pollObject.getIsActive().equalsIgnoreCase("0")){
                pollIsClosed = true;
            }
            else pollIsOpen = true;


        }else{

            // A parse failure is only printed. dateFrom or dateTo then stays null and the getTime
            // calls below throw.
            try {
                dateFrom = format.parse(strFrom);
                dateTo = format.parse(strTo);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //to get a diff between 2 dates
            long timeIn = dateFrom.getTime();
            // Offsets relative to now: diffin < 0 means the start has passed, and diffout > 0
            // means the end is still ahead.
            long timeOut = dateTo.getTime();

            long timeNow = System.currentTimeMillis();

            long diffin = timeIn - timeNow;
            long diffout = timeOut - timeNow;


            // The checks run in order and the first match wins. Example: start 10:00, end 12:00,
            // now 11:00 gives open. Now 13:00 gives closed. Now 09:00 matches no branch, and all
            // three flags stay false. The branch setting pollIsNotStarted is only reached when now
            // equals the end time exactly.
            if(pollObject.getIsActive().equalsIgnoreCase("0")){
                //isActive = 0, set close
                pollIsClosed = true;
            }
            else if (timeIn == timeNow) {
                //poll starts right now
                pollIsOpen = true;
            }
            else if(timeNow - timeIn > 0 && diffout > 0){
                //time now is after from time and before out time, poll is open
                pollIsOpen = true;
            }
            else if(timeNow - timeOut > 0){
                //time now is after the to time
                pollIsClosed = true;
            }
            else if(diffin < 0){
                //start time is in the past
                pollIsNotStarted = true;
            }
        }
        // Each flag is true only for the exact string "1" (case-insensitive). Any other value,
        // including "0", counts as false.
        boolean showResultsInApp = pollObject.getShowResultsInApp().equalsIgnoreCase("1");
        boolean allowMultipleSubmission = pollObject.getAllowMultipleSubmission().equalsIgnoreCase("1");
        boolean hasAlreadyVoted = pollObject.getIsVoteSubmitted().equalsIgnoreCase("1");

        PollStatus pollStatus = new PollStatus();
        // With no flag set, the status falls through to "notStarted", which is how future start
        // times are reported.
        pollStatus.setStatus(pollIsOpen ? "open" : pollIsClosed ? "close" : "notStarted");

        // Open polls choose among four combinations of multiple submission and in-app results,
        // each split by whether the user has voted. Not-started polls get only a status, leaving
        // the button flags false and the texts null.
        if(pollIsOpen){

            if(!allowMultipleSubmission){
                if(showResultsInApp){

                    if (hasAlreadyVoted) {
                        pollStatus.setShowButton(true);
                        pollStatus.setButtonText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.viewResultsLabel));

                        // Voted on an open single-submission poll with results: a view-results
                        // button, hidden entirely while the poll count is 0.
                        if(Integer.parseInt(pollObject.getPollCount()) == 0) pollStatus.setHidden(true);

                        pollStatus.setCountText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollOpenAlreadyVotedLabel));

                    }else{

                        pollStatus.setShowButton(true);
                        pollStatus.setButtonText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.voteNowLabel));

                        pollStatus.setCountText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollOpenLabel));
                    }

                }else if(!showResultsInApp){

                    if (hasAlreadyVoted) {

                        pollStatus.setShowButton(false);
                        // Voted on a single-submission poll without in-app results: nothing can be
                        // done, so both button areas are hidden.
                        pollStatus.setHidden(true);

                        pollStatus.setCountText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollOpenAlreadyVotedLabel));

                    }else{

                        pollStatus.setShowButton(true);
                        pollStatus.setButtonText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.voteNowLabel));

                        pollStatus.setCountText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollOpenLabel));
                    }
                }

            }else if (allowMultipleSubmission){

                if(showResultsInApp){

                    if (hasAlreadyVoted) {

                        // Voted on a multiple-submission poll with results: the single button is
                        // swapped for the vote-again and view-results pair.
                        pollStatus.setShowButton(false);
                        pollStatus.setShowActions(true);

                        pollStatus.setCountText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollOpenAlreadyVotedLabel));

                    }else{
                        //same behavior as previous has not voted yet
                        pollStatus.setShowButton(true);
                        pollStatus.setButtonText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.voteNowLabel));

                        pollStatus.setCountText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollOpenLabel));
                    }

                }else if(!showResultsInApp) {
                    //button is always shown
                    pollStatus.setShowButton(true);

                    if (hasAlreadyVoted) {
                        pollStatus.setCountText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollOpenAlreadyVotedLabel));
                        pollStatus.setButtonText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.voteAgainLabel));
                    }else{
                        pollStatus.setCountText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollOpenLabel));
                        pollStatus.setButtonText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.voteNowLabel));
                    }

                }
            }


        }else if(pollIsClosed){

            if(showResultsInApp){

                pollStatus.setShowButton(true);
                pollStatus.setButtonText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.viewResultsLabel));

                // Closed polls with in-app results offer view results, but hide buttons while the
                // count is 0. Closed polls without in-app results hide buttons always.
                if(Integer.parseInt(pollObject.getPollCount()) == 0) pollStatus.setHidden(true);

                if (hasAlreadyVoted) {
                    pollStatus.setCountText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollClosedAlreadyVotedLabel));
                }else {
                    pollStatus.setCountText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollClosedLabel));
                }


            }else if (!showResultsInApp) {

                // Only the status text remains for closed polls whose results are not shown in the
                // app.
                pollStatus.setShowButton(false);
                pollStatus.setHidden(true);

                if (hasAlreadyVoted) {

                    pollStatus.setCountText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollClosedAlreadyVotedLabel));

                }else {

                    pollStatus.setCountText(Localization.getLocalizedValue(context, StringKeys.VotingStrings.pollClosedLabel));
                }

            }

        }

        // showButton, showActions and hidden default to false, so any branch that does not set
        // them leaves the card without buttons.
        return pollStatus;
    }

    /**
     * Reads the current list, so after replacePolls the count follows the new list.
     */
    @Override
    public int getItemCount() {
        return polls.size();
    }



    @Override
    public void onClick(View v) {

        // Checks connectivity before anything else. Offline taps only show a long Snackbar
        // anchored to the RecyclerView, whatever button was pressed.
        if(!AppUtils.isOnline(context)){

            Snackbar.make(recyclerView, Localization.getLocalizedValue(context, StringKeys.VotingStrings.checkinNoInternetLabel), Snackbar.LENGTH_LONG).show();
        }
        else if(v.getTag()!=null){
            // Every clickable button is a Button with a PollObject tag set in bindItem. A null tag
            // makes the tap do nothing.
            PollObject pollObject = (PollObject)v.getTag();
            Intent pollDetails = null;
            Button button = (Button) v;

            // Both combined-button ids and the vote-again button share one path, whose destination
            // is decided by the visible label.
            switch (v.getId()){

                case R.id.button_vote_now_or_view_result:
                case R.id.button_vote_now_or_view_result_agenda:
                case R.id.button_vote_now:

                    // The cast needs the RecyclerView to use a LinearLayoutManager.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

                    //when vote now/again click
                    if(button.getText().toString().equalsIgnoreCase(Localization.getLocalizedValue(context, StringKeys.VotingStrings.voteNowLabel)) || button.getText().toString().equalsIgnoreCase(Localization.getLocalizedValue(context, StringKeys.VotingStrings.voteAgainLabel))) {
                        // Text equal to the localized vote-now or vote-again label opens the vote
                        // screen with the poll id and the poll itself as extras. Any other text,
                        // such as the view-results label, opens the results screen.
                        pollDetails = new Intent();
                        pollDetails.putExtra("pollid", pollObject.getPollId());
                        pollDetails.putExtra("poll",pollObject);
                        FormNavigator.navigateToClassName(activity, pollDetails, FormNavigator.VOTE_FRAGMENT, pollObject.getName());

                    }//otherwise show the results
                    else {
                        pollDetails = new Intent();
                        pollDetails.putExtra("pollid", pollObject.getPollId());
                        pollDetails.putExtra("poll",pollObject);
                        FormNavigator.navigateToClassName(activity, pollDetails, FormNavigator.RESULT_FRAGMENT, Localization.getLocalizedValue(activity, StringKeys.VotingStrings.votingResultsTitle));
                    }
                    break;

                case R.id.button_view_result:

                    // The dedicated results button always opens the results screen with the same
                    // extras and the localized results title.
                    LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    scrollPosition = lm.findFirstVisibleItemPosition();

                    pollDetails = new Intent();
                    pollDetails.putExtra("pollid", pollObject.getPollId());
                    pollDetails.putExtra("poll",pollObject);
                    FormNavigator.navigateToClassName(activity, pollDetails, FormNavigator.RESULT_FRAGMENT, Localization.getLocalizedValue(activity, StringKeys.VotingStrings.votingResultsTitle));


                    break;
            }
        }
    }

    /**
     * Display state of a poll: status, texts and which buttons are shown.
     */
    private class PollStatus{

        /**
         * When true, bindItem hides both the single button and the action pair.
         */
        private boolean hidden;
        private boolean showButton;
        private String buttonText;
        private boolean showActions;
        private String countText;

        /**
         * One of "open", "close" or "notStarted". bindItem and refreshRunnable compare it
         * case-insensitively.
         */
        private String status;

        /**
         * Every field starts at its Java default: false for the flags and null for the strings.
         */
        protected PollStatus() {}

        public String getButtonText() {
            return buttonText;
        }
        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        public void setShowButton(boolean showButton) {this.showButton  = showButton;}
        public void setShowActions(boolean showActions) {this.showActions  = showActions;}

        public void setHidden(boolean hidden) {this.hidden  = hidden;}

        public String getCountText() {
            return countText;
        }

        public void setCountText(String countText) {
            this.countText = countText;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status){
            this.status = status;
        }
    }

    /**
     * Rebuilds the page-indicator row for one card: one bullet per poll in light grey, with the
     * bullet at position in the theme's navbar color. Example: three polls bound at position 1
     * draw grey, navbar, grey.
     */
    private void bindDots(final PollViewHolder quick, int position) {
        // A new array and new views on every bind, so the dot count follows the current list size.
        quick.dotViews = new TextView[polls.size()];
        LinearLayout dots = null;

        if (displayMode.equalsIgnoreCase("103")) {
            dots = quick.insideDots;
        } else if (displayMode.equalsIgnoreCase("10")) {
            dots = quick.outsideDots;
        }

        // Only called in display modes "103" and "10", which always pick a row. Clearing it first
        // stops a recycled holder from accumulating dots from earlier binds.
        dots.removeAllViews();

        // Bullets are rendered from an HTML entity at text size 35 in a fixed light grey.
        for (int i = 0; i < quick.dotViews.length; i++) {
            quick.dotViews[i] = new TextView(context);
            quick.dotViews[i].setText(Html.fromHtml("&#8226;"));
            quick.dotViews[i].setTextSize(35);
            quick.dotViews[i].setTextColor(Color.parseColor("#EEEEEE"));
            dots.addView(quick.dotViews[i]);
        }

        // Callers only reach this with more than one poll, and position is an index into the same
        // list, so the indexed dot exists.
        if (quick.dotViews.length > 0) {
            quick.dotViews[position].setTextColor(ThemeColors.getColor("navbarColor"));
        }
    }

    /**
     * Clears the old list in place before switching to the new one. Any other holder of the old
     * list reference sees it empty, and the passed list is kept by reference, not copied.
     */
    public void replacePolls(List<PollObject> polls) {
        this.polls.clear();
        this.polls = polls;
        notifyDataSetChanged();
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" with English symbols. By default the format uses the device's
     * time zone.
     */
    private DateFormat createDateFormat() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        // Looks up the current event's row in the "events" table and reads its "timezone" column
        // on every call.
        String timezone = DatabaseHelper.queryFirst("events", "id", CurrentEvent.getInstance().getEventId()).get("timezone");
        // Any non-blank timezone value switches parsing to UTC. The stored value itself is not
        // passed to TimeZone.
        if (!TextHelper.isBlank(timezone)) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format;
    }
}
