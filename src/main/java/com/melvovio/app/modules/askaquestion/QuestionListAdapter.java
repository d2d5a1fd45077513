/*
 * Feeds a RecyclerView of question cards whose layout and action rows depend on the viewer's role
 * and on the event's moderation settings. The constructor reads the settings into shared state,
 * and each QuestionViewHolder decides when it is created which option group and rows show.
 * bindQuestion then fills one card per list entry, tags its action views with a QuestionTag and
 * routes their clicks to onClick. onClick edits the question DataRow in place, asks for a redraw
 * and reports the change to the AsyncOperationListener, which also receives onRangeChanged
 * requests when the last row of a full page is bound. New pages come back through
 * onSessionsLoaded, which swaps the list and refreshes on a posted Handler task.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.HtmlText;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringKeys.AskQuestionStrings;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.RoundedImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the click listener for every tagged action view on every card, so one onClick tells
 * actions apart by view id. It also receives the list of questions through SessionListCallback.
 */
public class QuestionListAdapter extends RecyclerView.Adapter<QuestionListAdapter.QuestionViewHolder> implements View.OnClickListener, SessionListCallback {

    /**
     * Event settings as passed to the constructor, possibly null. Besides seeding the flags below,
     * onClick reads allowlike and allowdislike from it again on every like or dislike tap.
     */
    private DataRow settings;
    /**
     * Static, so every adapter instance shares the last moderation value any constructor read. The
     * holder reads it through getModeration and bindQuestion reads it directly. It can become null
     * if the settings row holds the key with no value, and both readers check for null before
     * comparing.
     */
    private static String moderation = "";
    /**
     * When true, bindQuestion shows the delete icon and onClick ignores every action except
     * delete. openQuestionDetail also does nothing, so the list works as a
     * manage-your-own-questions view.
     */
    private boolean readOnly;
    /**
     * The two alphas double as state: bindQuestion sets an icon to alphaFull when its action is in
     * effect, and onClick reads the icon's alpha back to decide which way a toggle goes. Changing
     * these values changes that logic as well.
     */
    private Float alphaFull = 1.0f;
    private Float alphaHalf = .5f;

    /**
     * Replaced by reference, not copied, in the constructor and in onSessionsLoaded, so removals
     * made here by trimming or deletion are also seen by whoever passed the list in.
     */
    private List<DataRow> questions = new ArrayList<>();
    private Context context;
    private FragmentActivity activity;
    /**
     * Each card action reports to its own listener method, chosen by position rather than by name.
     * Approve goes to onLoadStarted and deny to onCancelled. Send to screen on goes to onError
     * and off to onResult. Send to speaker goes to onLoadFinished, and revert to pending goes
     * to onItemRemoved. Adding a like goes to onItemAdded and removing one to onItemClicked.
     * Adding a dislike goes to onTextReady and removing one to onAttachmentReady. Marking answered
     * goes to onLoadFailed, unmarking to onProgress, and delete to onItemUpdated.
     */
    private AsyncOperationListener listener;
    /**
     * Static like moderation, so constructing another adapter changes the role that every existing
     * adapter binds with. The holder constructor passes it to Role.valueOf, which matches
     * case-sensitively, while the rest of the class compares it with equalsIgnoreCase.
     */
    private static String registrantRole = AskQuestionStrings.attendeeRole;
    /**
     * Set in onAttachedToRecyclerView and used as the anchor for offline Snackbars and as the
     * target of scrollToPosition, so both need the adapter to be attached first.
     */
    private RecyclerView recyclerView;
    /**
     * Offset of the next page to request; bindQuestion sets it to the size of the list when the
     * last row of a full page is bound.
     */
    private int nextOffset = 0;
    private int pageSize = 10;
    /**
     * Index to scroll to after the next page arrives. bindQuestion sets it when it asks for more
     * rows, and the Runnable posted by onSessionsLoaded reads it. It starts at -1 before any
     * request.
     */
    private volatile int scrollTarget = -1;
    /**
     * Both flags default to true and change only if the settings carry the key. Holders read them
     * once when created, so later edits to the settings don't change rows that already exist.
     */
    private boolean allowLike = true;
    private boolean allowDislike = true;
    /**
     * Reads the question's creation timestamp as GMT with English month and day rules, so parsing
     * doesn't depend on the device locale or time zone.
     */
    private final SimpleDateFormat dateFormat;

    /**
     * Package-level access to the shared moderation mode, used by the holder constructor.
     */
    static String getModeration() {
        return moderation;
    }

    /**
     * The view holder's position as the RecyclerView passes it is forwarded as is; bindQuestion
     * keeps it in the QuestionTag for the click handlers.
     */
    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
        bindQuestion(holder, position);
    }

    /**
     * The viewType is ignored; every row uses the same attendee item layout, and role-specific
     * parts are shown or hidden inside the holder.
     */
    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * A null question list leaves the empty ArrayList in place, so getItemCount returns 0 instead
     * of failing. The activity serves as both Context and host for dialogs and navigation. The
     * registrantRole argument overwrites the static field shared by all instances.
     */
    public QuestionListAdapter(List<DataRow> questions, FragmentActivity activity, AsyncOperationListener listener, String registrantRole, DataRow settings, int pageSize) {
        if (questions != null) {
            this.questions = questions;

        }
        this.listener = listener;
        this.context = activity;
        QuestionListAdapter.registrantRole = registrantRole;
        this.settings = settings;
        this.activity = activity;
        // The pattern matches values such as a date, one space, then a 24-hour time; parse
        // failures are caught in bindQuestion.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.pageSize = pageSize;
        if (settings != null) {
            // Each flag is true only when its setting equals "1", ignoring case; any other value
            // turns it off. For example, allowlike "0" or "yes" hides the like rows in every
            // holder created afterwards.
            if (settings.contains("moderation")) {
                moderation = settings.getString("moderation");
            }
            if (settings.contains("allowlike")) {
                allowLike = settings.getString("allowlike").equalsIgnoreCase("1");
            }
            if (settings.contains("allowdislike")) {
                allowDislike = settings.getString("allowdislike").equalsIgnoreCase("1");
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Keeps the RecyclerView for Snackbar anchoring and scrolling; nothing clears it on
        // detach.
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Inflates without attaching to parent, as RecyclerView requires, while still using the
     * parent's layout params.
     */
    public QuestionViewHolder inflateViewHolder(final ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_list_attendee_item, parent,false);
        return new QuestionViewHolder(view);
    }

    /**
     * Rebinds every row because readOnly drives the delete icon in bindQuestion and blocks actions
     * in onClick and openQuestionDetail.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        notifyDataSetChanged();
    }

    /**
     * Attached as the tag of each action view so onClick can find the question, holder and
     * position without looking them up. The position is the one at bind time, which is the index
     * confirmDelete removes and the one notifyItemChanged refreshes.
     */
    class QuestionTag {
        private DataRow question;
        private QuestionViewHolder holder;
        private int position;

        public DataRow getQuestion() {
            return question;
        }

        public int getPosition() {
            return position;
        }

        public QuestionTag(DataRow question, QuestionViewHolder holder, int position) {
            this.question = question;
            this.holder = holder;
            this.position = position;
        }
    }

    /**
     * Fills one card from the DataRow at position: tags and listeners, timestamp, asker identity,
     * status label and action alphas, like and dislike state, and delete visibility. After that it
     * trims the list to one page past this row and may ask the listener for the next page. Holders
     * are recycled, so any branch that doesn't set a view leaves what an earlier question put
     * there.
     */
    public void bindQuestion(final QuestionViewHolder holder, final int position) {

        final DataRow question = questions.get(position);
        // One shared tag object per bind; every action view on the card points to it, so all
        // actions see the same question row.
        QuestionTag tag = new QuestionTag(question, holder, position);
        holder.attendeeLikeIcon.setTag(tag);
        holder.attendeeDislikeIcon.setTag(tag);
        holder.speakerLikeIcon.setTag(tag);
        holder.speakerDislikeIcon.setTag(tag);
        holder.moderatorLikeIcon.setTag(tag);
        holder.moderatorDislikeIcon.setTag(tag);
        holder.moderatorLikeRow.setTag(tag);
        holder.moderatorDislikeRow.setTag(tag);
        holder.speakerMarkAnswered.setTag(tag);
        holder.approveIcon.setTag(tag);
        holder.approveRow.setTag(tag);
        holder.denyIcon.setTag(tag);
        holder.denyRow.setTag(tag);
        holder.sendToSpeakerIcon.setTag(tag);
        holder.sendToSpeakerRow.setTag(tag);
        holder.sendToScreenRow.setTag(tag);
        holder.sendToScreenIcon.setTag(tag);
        holder.markAnsweredRow.setTag(tag);
        holder.markAnsweredIcon.setTag(tag);
        holder.deleteIcon.setTag(tag);
        // Moderator actions listen on their RelativeLayout rows, while attendee and speaker like,
        // dislike and mark-answered listen on the icons themselves. onClick reads the first child
        // of a row to get at the icon.
        holder.attendeeLikeIcon.setOnClickListener(this);
        holder.attendeeDislikeIcon.setOnClickListener(this);
        holder.speakerLikeIcon.setOnClickListener(this);
        holder.speakerDislikeIcon.setOnClickListener(this);
        holder.speakerMarkAnswered.setOnClickListener(this);
        holder.moderatorLikeRow.setOnClickListener(this);
        holder.moderatorDislikeRow.setOnClickListener(this);
        holder.approveRow.setOnClickListener(this);
        holder.denyRow.setOnClickListener(this);
        holder.sendToSpeakerRow.setOnClickListener(this);
        holder.sendToScreenRow.setOnClickListener(this);
        holder.markAnsweredRow.setOnClickListener(this);
        holder.deleteIcon.setOnClickListener(this);

        // Only questions with a creation timestamp get a time label. A ParseException is just
        // printed, leaving timeText as the previous bind set it; otherwise the parsed epoch
        // milliseconds are formatted by TimeFormatter.
        if (question.contains("question_timestampcreated")) {
            String date = question.getString("question_timestampcreated");
            try {
                Date time = dateFormat.parse(date);
                String t = TimeFormatter.formatTimestamp(activity, time.getTime());
                holder.timeText.setText(t);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // An empty values map in the returned row means no local registrant matches the question's
        // registrant id; the identity branches below test for that.
        final DataRow registrant = DatabaseHelper.queryFirst("registrant", "id", question.getString("question_registrantid"));
        boolean anonymous = question.getString("question_anonymous").equalsIgnoreCase("1");
        String askedByName = question.getString("question_askedbyname");
        String askedByCompany = question.getString("question_askedbycompany");

        // Three cases decide who is shown as asker: the anonymous flag set to "1" wins; with no
        // local registrant the askedbyname and askedbycompany fields from the question are used;
        // otherwise the registrant's own record is used.
        if (anonymous) {
            holder.attendeeAvatar.setVisibility(View.GONE);
            holder.anonymousIcon.setVisibility(View.VISIBLE);
            holder.profileInitial.setVisibility(View.GONE);
            holder.questionerName.setVisibility(View.GONE);
            holder.questionerCompany.setVisibility(View.GONE);
            holder.anonymousName.setVisibility(View.VISIBLE);
            holder.anonymousName.setText(Localization.getLocalizedValue(context, AskQuestionStrings.anonymousLabel));
        } else if (registrant.values.size() == 0) {
            holder.attendeeAvatar.setVisibility(View.GONE);
            holder.anonymousIcon.setVisibility(View.VISIBLE);
            holder.profileInitial.setVisibility(View.GONE);
            if (askedByName != null) {
                holder.questionerName.setText(askedByName);
                if (askedByCompany != null) {
                    holder.questionerCompany.setText(askedByCompany);
                }
                holder.questionerName.setVisibility(View.VISIBLE);
                holder.questionerCompany.setVisibility(View.VISIBLE);
                holder.anonymousName.setVisibility(View.GONE);
            } else {
                holder.questionerName.setVisibility(View.GONE);
                holder.questionerCompany.setVisibility(View.GONE);
                holder.anonymousName.setVisibility(View.VISIBLE);
                holder.anonymousName.setText(Localization.getLocalizedValue(context, AskQuestionStrings.anonymousLabel));
            }
        }else {

            // With an image URL the avatar is shown first. The callback switches the card to the
            // name text once the image loader calls onComplete, so that path depends on when
            // ImageUtil invokes it.
            if (registrant.contains("imageurl")) {

                holder.attendeeAvatar.setVisibility(View.VISIBLE);
                holder.profileInitial.setVisibility(View.GONE);
                ImageUtil.ImageCallback o = new ImageUtil.ImageCallback() {

                    @Override
                    public void onComplete() {
                        // The holder is final and captured, so this runs against whatever question
                        // the holder shows when the loader calls back.
                        holder.attendeeAvatar.setVisibility(View.GONE);
                        holder.profileInitial.setVisibility(View.VISIBLE);
                        holder.profileInitial.setText(HtmlText.orEmpty(registrant.getString("firstname")) + HtmlText.orEmpty(registrant.getString("name")));

                    }
                };
                ImageUtil.loadWithCallback(context, registrant.getString("imageurl"), holder.attendeeAvatar, o);

            } else {
                holder.attendeeAvatar.setVisibility(View.GONE);
                holder.profileInitial.setVisibility(View.VISIBLE);
                holder.profileInitial.setText(HtmlText.orEmpty(registrant.getString("firstname")) + HtmlText.orEmpty(registrant.getString("name")));
            }

            // getOrDefault with empty strings plus the separating space means name is never null.
            // For example, firstname "Ana" with no name field gives "Ana ", which trims to three
            // characters and is shown; both fields missing give " ", which trims to nothing and
            // falls through to the anonymous label.
            String name = registrant.getOrDefault("firstname", "") + " " + registrant.getOrDefault("name", "");
            if (name != null) {

                if (name.trim().length() > 0) {
                    holder.questionerName.setVisibility(View.VISIBLE);
                    holder.questionerCompany.setVisibility(View.VISIBLE);
                    holder.questionerName.setText(name);
                    holder.anonymousName.setVisibility(View.GONE);
                    // Without a company the name is moved into anonymousName, which shows as a
                    // single line instead of the name and company pair.
                    if (registrant.contains("company")) {
                        holder.questionerCompany.setText(registrant.getString("company"));
                    } else {
                        holder.questionerName.setVisibility(View.GONE);
                        holder.questionerCompany.setVisibility(View.GONE);
                        holder.anonymousName.setVisibility(View.VISIBLE);
                        holder.anonymousName.setText(name);
                    }
                } else {
                    holder.questionerName.setVisibility(View.GONE);
                    holder.questionerCompany.setVisibility(View.GONE);
                    holder.anonymousName.setVisibility(View.VISIBLE);
                    holder.anonymousName.setText(Localization.getLocalizedValue(context, AskQuestionStrings.anonymousLabel));
                    holder.attendeeAvatar.setVisibility(View.GONE);
                    holder.anonymousIcon.setVisibility(View.VISIBLE);
                }

            }
        }

        // The raw status is shown first, so any status outside the four known ones keeps its raw
        // text. The four known ones get localized labels, and only they adjust the approve,
        // send-to-speaker and deny alphas. Pending dims all three; sent to speaker lights approve
        // and speaker; approved lights approve; denied lights deny.
        holder.statusText.setText(question.getString("question_questionstatus"));
        final String status = question.getString("question_questionstatus");
        if (status != null) {
            if (status.equalsIgnoreCase(AskQuestionStrings.pendingStatus)) {
                holder.statusText.setText(Localization.getLocalizedValue(context, AskQuestionStrings.statusPendingLabel));
                holder.approveIcon.setAlpha(alphaHalf);
                holder.sendToSpeakerIcon.setAlpha(alphaHalf);
                holder.denyIcon.setAlpha(alphaHalf);
            } else if (status.equalsIgnoreCase(AskQuestionStrings.sentToSpeakerStatus)) {
                holder.statusText.setText(Localization.getLocalizedValue(context, AskQuestionStrings.statusSentToSpeakerLabel));
                holder.approveIcon.setAlpha(alphaFull);
                holder.sendToSpeakerIcon.setAlpha(alphaFull);
                holder.denyIcon.setAlpha(alphaHalf);
            } else if (status.equalsIgnoreCase(AskQuestionStrings.approvedStatus)) {
                holder.statusText.setText(Localization.getLocalizedValue(context, AskQuestionStrings.statusApprovedLabel));
                holder.sendToSpeakerIcon.setAlpha(alphaHalf);
                holder.approveIcon.setAlpha(alphaFull);
                holder.denyIcon.setAlpha(alphaHalf);
            } else if (status.equalsIgnoreCase(AskQuestionStrings.deniedStatus)) {
                holder.statusText.setText(Localization.getLocalizedValue(context, AskQuestionStrings.statusDeniedLabel));
                holder.sendToSpeakerIcon.setAlpha(alphaHalf);
                holder.approveIcon.setAlpha(alphaHalf);
                holder.denyIcon.setAlpha(alphaFull);
            }
            // For moderators the approved, sent-to-speaker and denied alphas are set again to the
            // same values as above; pending keeps the all-dimmed state from the first block.
            if (registrantRole.equalsIgnoreCase(AskQuestionStrings.moderatorRole)) {
                if (status.equalsIgnoreCase(AskQuestionStrings.approvedStatus)) {
                    holder.approveIcon.setAlpha(alphaFull);
                    holder.denyIcon.setAlpha(alphaHalf);
                    holder.sendToSpeakerIcon.setAlpha(alphaHalf);
                } else if (status.equalsIgnoreCase(AskQuestionStrings.sentToSpeakerStatus)) {
                    holder.approveIcon.setAlpha(alphaFull);
                    holder.sendToSpeakerIcon.setAlpha(alphaFull);
                    holder.denyIcon.setAlpha(alphaHalf);
                } else if (status.equalsIgnoreCase(AskQuestionStrings.deniedStatus)) {
                    holder.denyIcon.setAlpha(alphaFull);
                    holder.sendToSpeakerIcon.setAlpha(alphaHalf);
                    holder.approveIcon.setAlpha(alphaHalf);
                }
            }
            // Attendees see the status line on an unanswered question only under a moderation mode
            // other than one-step and none. For example, moderation none hides it, and a two-step
            // mode shows it. A null moderation leaves the visibility from the holder's previous
            // use.
            if (registrantRole.equalsIgnoreCase(AskQuestionStrings.attendeeRole)) {
                if (question.getString("question_isanswered").equalsIgnoreCase("0")) {
                    if (moderation != null) {
                        if (!moderation.equalsIgnoreCase(AskQuestionStrings.oneStepMode)) {
                            if (!moderation.equalsIgnoreCase(AskQuestionStrings.noneValue)) {
                                holder.statusText.setVisibility(View.VISIBLE);

                            } else {
                                holder.statusText.setVisibility(View.GONE);
                            }

                        } else {
                            holder.statusText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        // An answered question fades the whole card to 0.4 and replaces the status text with the
        // answered label whatever the status was. The lit mark-answered icon is what the
        // moderator's toggle reflects.
        if (question.getString("question_isanswered").equalsIgnoreCase("1")) {
            holder.card.setAlpha(.4f);
            holder.statusText.setText(Localization.getLocalizedValue(context, AskQuestionStrings.statusAnsweredLabel));
            holder.markAnsweredIcon.setAlpha(alphaFull);
        } else {
            holder.card.setAlpha(1f);
            holder.markAnsweredIcon.setAlpha(alphaHalf);
        }
        final String externalScreen = question.getString("question_showonexternalscreen");

        // Only moderators get the send-to-screen alpha, which onClick reads to choose between
        // turning the screen on and off. The showonexternalscreen value must be present for
        // moderators, since equalsIgnoreCase is called on it.
        if (QuestionListAdapter.registrantRole.equalsIgnoreCase(AskQuestionStrings.moderatorRole)) {

            if (externalScreen.equalsIgnoreCase("1")) {
                holder.sendToScreenIcon.setAlpha(alphaFull);
            } else {
                holder.sendToScreenIcon.setAlpha(alphaHalf);
            }

        }

        // Applies for every role and runs on each bind, so it overrides the holder constructor's
        // hiding of sendToSpeakerRow under a null moderation once a question with a speaker id is
        // bound.
        if (question.getString("question_speakerid") == null) {
            holder.sendToSpeakerRow.setVisibility(View.GONE);
        } else {
            holder.sendToSpeakerRow.setVisibility(View.VISIBLE);
        }

        holder.questionText.setText(TextHelper.unescapeUnicode(question.getString("question_description")));
        // The same counts go into the attendee, speaker and moderator views because only one of
        // those option groups is visible for a given role.
        holder.attendeeLikeCount.setText(question.getString("like_count"));
        holder.speakerLikeCount.setText(question.getString("like_count"));
        holder.moderatorLikeCount.setText(question.getString("like_count"));
        holder.attendeeDislikeCount.setText(question.getString("dislike_count"));
        holder.speakerDislikeCount.setText(question.getString("dislike_count"));
        holder.moderatorDislikeCount.setText(question.getString("dislike_count"));
        // "like" lights the like icons and counts and dims the dislike ones; "dislike" does the
        // reverse. A null field or the literal string "null" dims all of them, which is how
        // onClick's cleared state appears. Any other value leaves the alphas from the holder's
        // previous use.
        String like_dislike = question.getString("like_dislike");
        if (like_dislike != null) {
            if (like_dislike.equalsIgnoreCase("like")) {
                holder.attendeeLikeIcon.setAlpha(alphaFull);
                holder.speakerLikeIcon.setAlpha(alphaFull);
                holder.moderatorLikeIcon.setAlpha(alphaFull);
                holder.attendeeDislikeIcon.setAlpha(alphaHalf);
                holder.speakerDislikeIcon.setAlpha(alphaHalf);
                holder.moderatorDislikeIcon.setAlpha(alphaHalf);
                holder.moderatorLikeCount.setAlpha(alphaFull);
                holder.attendeeLikeCount.setAlpha(alphaFull);
                holder.speakerLikeCount.setAlpha(alphaFull);
                holder.attendeeDislikeCount.setAlpha(alphaHalf);
                holder.moderatorDislikeCount.setAlpha(alphaHalf);
                holder.speakerDislikeCount.setAlpha(alphaHalf);
            } else if (like_dislike.equalsIgnoreCase("dislike")) {
                holder.attendeeDislikeIcon.setAlpha(alphaFull);
                holder.speakerDislikeIcon.setAlpha(alphaFull);
                holder.moderatorDislikeIcon.setAlpha(alphaFull);
                holder.attendeeLikeIcon.setAlpha(alphaHalf);
                holder.speakerLikeIcon.setAlpha(alphaHalf);
                holder.moderatorLikeIcon.setAlpha(alphaHalf);
                holder.moderatorLikeCount.setAlpha(alphaHalf);
                holder.attendeeLikeCount.setAlpha(alphaHalf);
                holder.speakerLikeCount.setAlpha(alphaHalf);
                holder.attendeeDislikeCount.setAlpha(alphaFull);
                holder.moderatorDislikeCount.setAlpha(alphaFull);
                holder.speakerDislikeCount.setAlpha(alphaFull);
            } else if (like_dislike.equalsIgnoreCase("null")) {
                holder.attendeeLikeIcon.setAlpha(alphaHalf);
                holder.speakerLikeIcon.setAlpha(alphaHalf);
                holder.moderatorLikeIcon.setAlpha(alphaHalf);
                holder.attendeeDislikeIcon.setAlpha(alphaHalf);
                holder.speakerDislikeIcon.setAlpha(alphaHalf);
                holder.moderatorDislikeIcon.setAlpha(alphaHalf);
                holder.moderatorLikeCount.setAlpha(alphaHalf);
                holder.attendeeLikeCount.setAlpha(alphaHalf);
                holder.speakerLikeCount.setAlpha(alphaHalf);
                holder.attendeeDislikeCount.setAlpha(alphaHalf);
                holder.moderatorDislikeCount.setAlpha(alphaHalf);
                holder.speakerDislikeCount.setAlpha(alphaHalf);
            }
        } else {
            holder.attendeeLikeIcon.setAlpha(alphaHalf);
            holder.speakerLikeIcon.setAlpha(alphaHalf);
            holder.moderatorLikeIcon.setAlpha(alphaHalf);
            holder.attendeeDislikeIcon.setAlpha(alphaHalf);
            holder.speakerDislikeIcon.setAlpha(alphaHalf);
            holder.moderatorDislikeIcon.setAlpha(alphaHalf);
            holder.moderatorLikeCount.setAlpha(alphaHalf);
            holder.attendeeLikeCount.setAlpha(alphaHalf);
            holder.speakerLikeCount.setAlpha(alphaHalf);
            holder.attendeeDislikeCount.setAlpha(alphaHalf);
            holder.moderatorDislikeCount.setAlpha(alphaHalf);
            holder.speakerDislikeCount.setAlpha(alphaHalf);
        }
        // The delete icon appears only in read-only mode, and onClick's delete branch is the only
        // one that runs while readOnly is true.
        if (readOnly) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
        }
        // Drop items beyond one page past the bound position and refresh the list
        for (int last = questions.size() - 1; last >= pageSize + position + 1; last--) {

            // The loop removes from the end down to index pageSize + position + 1. For example,
            // with pageSize 10, binding position 2 of 20 items removes indices 19 down to 13,
            // leaving 13 items: the bound row, ten after it and the two before.
            if (questions.size() > pageSize + position + 1) {
                questions.remove(last);
            }
            // Called once per removed item, so trimming seven items posts seven refreshes. The
            // posting inside onSessionsLoaded keeps these refreshes out of the current bind pass.
            onSessionsLoaded(questions, false);
        }

        // Asks for the next page only when the last row is bound and the list holds at least
        // pageSize items. With pageSize 10 and 10 items, binding position 9 sets nextOffset and
        // scrollTarget to 10 and calls onRangeChanged(10, 10). With 7 items, 7 > 9 fails and
        // nothing is requested.
        if (position == questions.size() - 1 && questions.size() > pageSize - 1) {
            nextOffset = position + 1;
            scrollTarget = nextOffset;
            listener.onRangeChanged(nextOffset, pageSize);
        }


    }

    @Override
    public int getItemCount() {
        return questions.size();
    }


    @Override
    public void onClick(View view) {
        final QuestionTag tag = (QuestionTag) view.getTag();
        final DataRow question = tag.getQuestion();
        final int position = tag.getPosition();
        final String isAnswered = question.getString("question_isanswered");

        // Delete is handled first and on its own, so it works in read-only mode. The online check
        // gates the confirmation dialog; offline taps only show a Snackbar.
        boolean isLoggedIn = LoginChecker.isLoggedIn(this.context);
        if (isLoggedIn){
            switch (view.getId()) {
                case R.id.iv_delete_question:
                    boolean isOnline = AppUtils.isOnline(this.context);
                    if (isOnline) {
                        confirmDelete(position, question);
                    } else {
                        Snackbar.make(recyclerView, Localization.getLocalizedValue(activity, AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
                    }
                    break;
            }
        }

        // Login is checked again, and all other actions also need readOnly to be false, so in
        // read-only mode only the delete branch above can act.
        isLoggedIn = LoginChecker.isLoggedIn(this.context);
        if (isLoggedIn&&!readOnly) {
            switch (view.getId()) {
                case R.id.rel_approve_question_moderator:
                case R.id.iv_approve_question_moderator:
                    if (AppUtils.isOnline(this.context)) {

                        // Row clicks are turned into their first child, which the layout must keep
                        // as the icon, so the alpha test reads the icon's state as bindQuestion
                        // set it.
                        if (view instanceof RelativeLayout) {
                            view = ((RelativeLayout) view).getChildAt(0);
                        }
                        // Approve acts only on an unanswered question whose approve icon isn't
                        // lit. A second tap on an already approved question does nothing, and an
                        // answered question opens the detail screen instead. The status is changed
                        // locally and redrawn before the listener is told.
                        if (isAnswered.equalsIgnoreCase("0")) {
                            if (view.getAlpha() != alphaFull) {
                                question.values.put("question_questionstatus", "approved");
                                notifyItemChanged(position);
                                listener.onLoadStarted(question);
                            }
                        } else {
                            openQuestionDetail(question);
                        }
                    } else {
                        Snackbar.make(recyclerView, Localization.getLocalizedValue(activity, AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
                    }
                    break;

                case R.id.rel_deny_question_moderator:
                case R.id.iv_deny_question_moderator:
                    if (AppUtils.isOnline(this.context)) {


                        if (view instanceof RelativeLayout) {
                            view = ((RelativeLayout) view).getChildAt(0);
                        }
                        // Same pattern as approve: a lit deny icon means already denied and the
                        // tap is ignored; otherwise the local status becomes denied, the row
                        // redraws and the listener gets the question.
                        if (isAnswered.equalsIgnoreCase("0")) {
                            if (view.getAlpha() != alphaFull) {
                                question.values.put("question_questionstatus", "denied");
                                notifyItemChanged(position);
                                listener.onCancelled(question);
                            }
                        } else {
                            openQuestionDetail(question);
                        }
                    } else {
                        Snackbar.make(recyclerView, Localization.getLocalizedValue(activity, AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
                    }
                    break;

                case R.id.rel_send_to_screen_question_moderator:
                case R.id.iv_send_to_screen_question_moderator:

                    if (AppUtils.isOnline(this.context)) {

                        if (view instanceof RelativeLayout) {
                            view = ((RelativeLayout) view).getChildAt(0);
                        }
                        // A lit screen icon means the question is on the external screen, so the
                        // tap turns it off; a dim one turns it on. Each direction reports to its
                        // own listener method. The answered flag is written back with the value
                        // read at the start, and the whole list is redrawn.
                        if (view.getAlpha() == alphaFull) {

                            question.values.put("question_showonexternalscreen", "0");
                            question.values.put("question_isanswered",isAnswered);
                            notifyDataSetChanged();
                            listener.onResult(question);
                        } else {

                            question.values.put("question_showonexternalscreen", "1");
                            question.values.put("question_isanswered",isAnswered);
                            notifyDataSetChanged();
                            listener.onError(question);
                        }

                    } else {


                        Snackbar.make(recyclerView, Localization.getLocalizedValue(activity,Localization.getLocalizedValue(context, AskQuestionStrings.checkinNoInternetLabelAsk)), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case R.id.iv_send_to_speaker_question_moderator:
                case R.id.rel_send_to_speaker_question_moderator:
                    if (AppUtils.isOnline(this.context)) {

                        if (view instanceof RelativeLayout) {
                            view = ((RelativeLayout) view).getChildAt(0);
                        }
                        // On an unanswered question the send-to-speaker icon toggles: lit means
                        // sent, so the tap reverts the status to pending; dim means not sent, so
                        // the status becomes senttospeaker. Answered questions open the detail
                        // screen instead.
                        if (isAnswered.equalsIgnoreCase("0")) {
                            if (view.getAlpha() == alphaFull) {

                                question.values.put("question_questionstatus", AskQuestionStrings.pendingStatus);
                                notifyItemChanged(position);
                                listener.onItemRemoved(question);

                            } else {

                                question.values.put("question_questionstatus", "senttospeaker");
                                notifyItemChanged(position);
                                listener.onLoadFinished(question);
                            }
                        } else {
                            openQuestionDetail(question);
                        }
                    } else {
                        Snackbar.make(recyclerView, Localization.getLocalizedValue(activity, AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case R.id.iv_like_question_speaker:
                case R.id.iv_like_question_moderator:
                case R.id.rel_like_question_moderator:
                case R.id.iv_like_question_attendee:
                    if (AppUtils.isOnline(this.context)) {
                        // Without settings or without an allowlike key the tap is dropped
                        // silently. A key whose value isn't "1" also does nothing below, since the
                        // like rows are hidden in that case anyway.
                        if (settings == null || !settings.contains("allowlike")) {
                            break;
                        }
                        if (isAnswered.equalsIgnoreCase("0")) {
                            if (settings.getString("allowlike").equalsIgnoreCase("1")) {

                                String like_dislike = question.getString("like_dislike");
                                // No vote yet: the like count goes up by one and the state becomes
                                // like. Integer.parseInt throws NumberFormatException if
                                // like_count isn't a number.
                                if (like_dislike == null) {

                                    int likeCount = Integer.parseInt(question.getString("like_count")) + 1;
                                    question.values.put("like_dislike", "like");
                                    question.values.put("like_count", likeCount + "");
                                    notifyItemChanged(position);
                                    listener.onItemAdded(question);
                                    AnalyticsTracker.instance.trackAction("addlikequestion", "question", question.getString("id"));
                                } else if (like_dislike.equalsIgnoreCase("dislike")) {
                                    int likeCount = Integer.parseInt(question.getString("like_count")) + 1;
                                    question.values.put("like_dislike", "like");
                                    question.values.put("like_count", likeCount + "");
                                    if (like_dislike.equalsIgnoreCase("dislike")) {
                                        likeCount = Integer.parseInt(question.getString("dislike_count")) - 1;
                                        if (likeCount < 0) {
                                            likeCount = 0;
                                        }
                                        question.values.put("dislike_count", likeCount + "");
                                    }
                                    notifyItemChanged(position);
                                    listener.onItemAdded(question);
                                    AnalyticsTracker.instance.trackAction("addlikequestion", "question", question.getString("id"));
                                } else if (like_dislike.equalsIgnoreCase("like")) {
                                    int likeCount = Integer.parseInt(question.getString("like_count")) - 1;
                                    if (likeCount < 0) {
                                        likeCount = 0;
                                    }
                                    question.values.put("like_dislike", null);
                                    question.values.put("like_count", likeCount + "");
                                    notifyItemChanged(position);
                                    listener.onItemClicked(question);
                                    AnalyticsTracker.instance.trackAction("removelikequestion", "question", question.getString("id"));
                                } else if (like_dislike.equalsIgnoreCase("null")) {
                                    int likeCount = Integer.parseInt(question.getString("like_count")) + 1;
                                    question.values.put("like_dislike", "like");
                                    question.values.put("like_count", likeCount + "");
                                    notifyItemChanged(position);
                                    listener.onItemAdded(question);
                                    AnalyticsTracker.instance.trackAction("addlikequestion", "question", question.getString("id"));
                                }
                            }
                        } else {
                            openQuestionDetail(question);
                        }
                    } else {
                        Snackbar.make(recyclerView, Localization.getLocalizedValue(activity, AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case R.id.iv_dislike_question_speaker:
                case R.id.iv_dislike_question_moderator:
                case R.id.rel_dislike_question_moderator:
                case R.id.iv_dislike_question_attendee:
                    if (AppUtils.isOnline(this.context)) {
                        // Mirrors the like handling with the like and dislike roles swapped;
                        // without settings or an allowdislike key the tap is dropped silently.
                        if (settings == null || !settings.contains("allowdislike")) {
                            break;
                        }

                        if (isAnswered.equalsIgnoreCase("0")) {
                            String like_dislike;
                            if (settings.getString("allowdislike").equalsIgnoreCase("1")) {

                                like_dislike = question.getString("like_dislike");
                                if (like_dislike == null) {
                                    int disLikeCount = Integer.parseInt(question.getString("dislike_count")) + 1;
                                    question.values.put("like_dislike", "dislike");
                                    question.values.put("dislike_count", disLikeCount + "");
                                    notifyItemChanged(position);
                                    listener.onTextReady(question);
                                    AnalyticsTracker.instance.trackAction("adddislikequestion", "question", question.getString("id"));
                                } else if (like_dislike.equalsIgnoreCase("like")) {
                                    int disLikeCount = Integer.parseInt(question.getString("dislike_count")) + 1;
                                    question.values.put("like_dislike", "dislike");
                                    question.values.put("dislike_count", disLikeCount + "");
                                    if (like_dislike.equalsIgnoreCase("like")) {
                                        disLikeCount = Integer.parseInt(question.getString("like_count")) - 1;
                                        if (disLikeCount < 0) {
                                            disLikeCount = 0;
                                        }
                                        question.values.put("like_count", disLikeCount + "");
                                    }
                                    notifyItemChanged(position);
                                    listener.onTextReady(question);
                                    AnalyticsTracker.instance.trackAction("adddislikequestion", "question", question.getString("id"));
                                } else if (like_dislike.equalsIgnoreCase("dislike")) {
                                    int disLikeCount = Integer.parseInt(question.getString("dislike_count")) - 1;
                                    if (disLikeCount < 0) {
                                        disLikeCount = 0;
                                    }
                                    question.values.put("like_dislike", null);
                                    question.values.put("dislike_count", disLikeCount + "");
                                    notifyItemChanged(position);
                                    listener.onAttachmentReady(question);
                                    AnalyticsTracker.instance.trackAction("removedislikequestion", "question", question.getString("id"));
                                } else if (like_dislike.equalsIgnoreCase("null")) {
                                    int disLikeCount = Integer.parseInt(question.getString("dislike_count")) + 1;
                                    question.values.put("like_dislike", "dislike");
                                    question.values.put("dislike_count", disLikeCount + "");
                                    notifyItemChanged(position);
                                    listener.onTextReady(question);
                                    AnalyticsTracker.instance.trackAction("adddislikequestion", "question", question.getString("id"));
                                }
                            }
                        } else {
                            openQuestionDetail(question);
                        }
                    } else {
                        Snackbar.make(recyclerView, Localization.getLocalizedValue(activity, AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                // Mark-answered is a plain toggle on the stored flag with no alpha check: "0"
                // becomes "1" and anything else becomes "0". Unlike the other actions it stays
                // usable on answered questions.
                case R.id.rel_mark_as_question_moderator:
                case R.id.iv_question_mark_as_answered_speaker:
                case R.id.iv_mark_as_answered_question_moderator:
                    if (AppUtils.isOnline(this.context)) {
                        if (isAnswered.equalsIgnoreCase("0")) {
                            if (isAnswered.equalsIgnoreCase("0")) {
                                question.values.put("question_isanswered", "1");
                                notifyItemChanged(position);
                                listener.onLoadFailed(question);
                            }
                        } else {
                            question.values.put("question_isanswered", "0");
                            notifyItemChanged(position);
                            listener.onProgress(question);
                        }
                    } else {

                        Snackbar.make(recyclerView, Localization.getLocalizedValue(activity, AskQuestionStrings.checkinNoInternetLabelAsk), Snackbar.LENGTH_LONG).show();
                    }
                    break;
                // Opens the detail screen with the tag's question rather than the variable read
                // earlier, though both come from the same tag.
                case R.id.relative_layout_question_top:
                    openQuestionDetail(tag.getQuestion());
                    break;
            }
        }

    }

    /**
     * Does nothing in read-only mode. Otherwise it passes the event id, question id and viewer
     * role as intent extras and lets FormNavigator start the question detail screen under the
     * localized questions title.
     */
    private void openQuestionDetail(DataRow question) {

        if(!readOnly) {
            Intent intent = new Intent();
            intent.putExtra("eventid", question.getString("eventid"));
            intent.putExtra("questionid", question.getString("id"));
            intent.putExtra("registrant_role", registrantRole);
            // Every branch makes the same navigation call, so whether an answer exists doesn't
            // change where the user lands.
            if (question.contains("question_answer")) {
                if (question.getString("question_answer").length() > 0) {
                    FormNavigator.navigateToClassName(activity, intent, FormNavigator.questionDetailClassName, Localization.getLocalizedValue(context, AskQuestionStrings.questionsLabel));
                } else {
                    FormNavigator.navigateToClassName(activity, intent, FormNavigator.questionDetailClassName, Localization.getLocalizedValue(context, AskQuestionStrings.questionsLabel));

                }
            } else {
                FormNavigator.navigateToClassName(activity, intent, FormNavigator.questionDetailClassName, Localization.getLocalizedValue(context, AskQuestionStrings.questionsLabel));

            }
        }
    }

    /**
     * Asks for confirmation before deleting; the negative button only dismisses, so nothing
     * changes unless the user confirms.
     */
    private void confirmDelete(final int position, final DataRow question) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle(Localization.getLocalizedValue(context, AskQuestionStrings.deleteQuestionAction));
        builder.setMessage(Localization.getLocalizedValue(context, AskQuestionStrings.areYouSureLabel));
        builder.setPositiveButton(Localization.getLocalizedValue(context, AskQuestionStrings.yesAction), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the item by the position captured in the tag, then leaves read-only
                // mode, which rebinds all rows, refreshes again and tells the listener last, so
                // the list shrinks locally before any outside handling.
                questions.remove(position);
                setReadOnly(false);
                QuestionListAdapter.this.notifyDataSetChanged();
                listener.onItemUpdated(question);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(Localization.getLocalizedValue(context, AskQuestionStrings.noAction), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Constant names are lower case because Role.valueOf must match registrantRole exactly; a role
     * string with any other spelling or case makes the holder constructor throw
     * IllegalArgumentException.
     */
    private enum Role {
        attendee,
        moderator,
        speaker
    }

    /**
     * Takes the new list by reference. RecyclerView rejects change notifications made while it
     * computes a layout or scrolls, which is when bindQuestion's trimming calls in here, so the
     * refresh and the optional scroll are posted to run afterwards. new Handler() binds to the
     * calling thread's Looper, so this must be called from a thread that has one, such as the main
     * thread.
     */
    @Override
    public void onSessionsLoaded(final List<DataRow> eventList, final boolean scrollToHeard) {
        this.questions = eventList;

        new Handler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();

                        // Scrolls to the index saved by the last page request, so the view lands
                        // on the first row of the newly loaded page.
                        if (scrollToHeard) {
                            recyclerView.scrollToPosition(scrollTarget);
                        }
                    }
                }
        );
    }

    /**
     * Looks up every view of a card once, then sets the parts that depend only on role, settings
     * and theme. bindQuestion later fills in the parts that depend on the question.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {

        private String logTag = "QuestionViewHolder";
        /**
         * Matches alphaHalf in the adapter, so a freshly created holder shows every action as not
         * in effect until bindQuestion lights some of them.
         */
        private Float dimmedAlpha = .5f;
        private View rootView;
        private RoundedImageView attendeeAvatar;
        private TextView questionerName;
        private TextView questionerCompany;
        private TextView statusText;
        private TextView questionText;
        private TextView attendeeLikeCount;
        private TextView attendeeDislikeCount;
        private ImageView attendeeLikeIcon;
        private ImageView attendeeDislikeIcon;
        private ImageView deleteIcon;
        private TextView profileInitial;
        private TextView anonymousName;
        private RelativeLayout topRow;
        private ImageView anonymousIcon;
        private View lineMiddle;
        private View lineBeforeApprove;
        private View lineBeforeDeny;
        private View lineAfterSentToSpeaker;
        private TextView speakerLikeCount;
        private TextView speakerDislikeCount;
        private ImageView speakerLikeIcon;
        private ImageView speakerDislikeIcon;
        private ImageView speakerMarkAnswered;
        private RelativeLayout moderatorLikeRow;
        private RelativeLayout moderatorDislikeRow;
        private TextView moderatorLikeCount;
        private TextView moderatorDislikeCount;
        private ImageView moderatorLikeIcon;
        private ImageView moderatorDislikeIcon;
        private RelativeLayout approveRow;
        private ImageView approveIcon;
        private RelativeLayout denyRow;
        private ImageView denyIcon;
        private RelativeLayout sendToSpeakerRow;
        private ImageView sendToSpeakerIcon;
        private RelativeLayout sendToScreenRow;
        private ImageView sendToScreenIcon;
        private RelativeLayout markAnsweredRow;
        private ImageView markAnsweredIcon;
        private LinearLayout attendeeOptions;
        private LinearLayout speakerOptions;
        private RelativeLayout moderatorOptions;
        private RelativeLayout attendeeLikeRow;
        private RelativeLayout attendeeDislikeRow;
        private RelativeLayout speakerLikeRow;
        private RelativeLayout speakerDislikeRow;
        private TextView timeText;
        private CardView card;

        /**
         * Runs once per created holder, so it reads allowLike, allowDislike, registrantRole and
         * moderation at creation time. Holders that already exist keep their layout if those
         * change.
         */
        public QuestionViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            // Uses getAdapterPosition at click time instead of the bind-time position held in the
            // QuestionTag, so a tap on the card body follows the row's current place in the list.
            rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(logTag, "Question at position " + getAdapterPosition() + " clicked.");
                    DataRow question = questions.get(getAdapterPosition());
                    openQuestionDetail(question);
                }
            });
            attendeeAvatar = (RoundedImageView) itemView.findViewById(R.id.rounded_image_attendee_item);
            questionerName = (TextView) itemView.findViewById(R.id.tv_questioner_name);
            questionerCompany = (TextView) itemView.findViewById(R.id.tv_questioner_company_name);
            statusText = (TextView) itemView.findViewById(R.id.tv_question_status);
            questionText = (TextView) itemView.findViewById(R.id.tv_question);
            attendeeLikeCount = (TextView) itemView.findViewById(R.id.tv_likeCount_question_attendee);
            attendeeDislikeCount = (TextView) itemView.findViewById(R.id.tv_DislikeCount_question_attendee);
            attendeeLikeIcon = (ImageView) itemView.findViewById(R.id.iv_like_question_attendee);
            attendeeDislikeIcon = (ImageView) itemView.findViewById(R.id.iv_dislike_question_attendee);
            deleteIcon = (ImageView) itemView.findViewById(R.id.iv_delete_question);
            profileInitial = (TextView) itemView.findViewById(R.id.tv_profile_initial);
            anonymousName = (TextView) itemView.findViewById(R.id.tv_questioner_name_anonymous);
            topRow = (RelativeLayout) itemView.findViewById(R.id.relative_layout_question_top);
            anonymousIcon = (ImageView) itemView.findViewById(R.id.image_view_anonymous);
            lineMiddle = itemView.findViewById(R.id.ln_line);
            lineBeforeApprove = itemView.findViewById(R.id.line_before_approve);
            lineBeforeDeny = itemView.findViewById(R.id.line_before_deny);
            lineAfterSentToSpeaker = itemView.findViewById(R.id.line_after_sent_to_speaker);
            speakerLikeCount = (TextView) itemView.findViewById(R.id.tv_likeCount_question_speaker);
            speakerDislikeCount = (TextView) itemView.findViewById(R.id.tv_dislikeCount_question_speaker);
            speakerLikeIcon = (ImageView) itemView.findViewById(R.id.iv_like_question_speaker);
            speakerDislikeIcon = (ImageView) itemView.findViewById(R.id.iv_dislike_question_speaker);
            speakerMarkAnswered = (ImageView) itemView.findViewById(R.id.iv_question_mark_as_answered_speaker);
            moderatorLikeRow = (RelativeLayout) itemView.findViewById(R.id.rel_like_question_moderator);
            moderatorDislikeRow = (RelativeLayout) itemView.findViewById(R.id.rel_dislike_question_moderator);
            moderatorLikeCount = (TextView) itemView.findViewById(R.id.tv_likeCount_question_moderator);
            moderatorDislikeCount = (TextView) itemView.findViewById(R.id.tv_dislikeCount_question_moderator);
            moderatorLikeIcon = (ImageView) itemView.findViewById(R.id.iv_like_question_moderator);
            moderatorDislikeIcon = (ImageView) itemView.findViewById(R.id.iv_dislike_question_moderator);
            approveRow = (RelativeLayout) itemView.findViewById(R.id.rel_approve_question_moderator);
            approveIcon = (ImageView) itemView.findViewById(R.id.iv_approve_question_moderator);
            denyRow = (RelativeLayout) itemView.findViewById(R.id.rel_deny_question_moderator);
            denyIcon = (ImageView) itemView.findViewById(R.id.iv_deny_question_moderator);
            sendToSpeakerRow = (RelativeLayout) itemView.findViewById(R.id.rel_send_to_speaker_question_moderator);
            sendToSpeakerIcon = (ImageView) itemView.findViewById(R.id.iv_send_to_speaker_question_moderator);
            sendToScreenRow = (RelativeLayout) itemView.findViewById(R.id.rel_send_to_screen_question_moderator);
            sendToScreenIcon = (ImageView) itemView.findViewById(R.id.iv_send_to_screen_question_moderator);
            markAnsweredRow = (RelativeLayout) itemView.findViewById(R.id.rel_mark_as_question_moderator);
            markAnsweredIcon = (ImageView) itemView.findViewById(R.id.iv_mark_as_answered_question_moderator);
            attendeeOptions = (LinearLayout) itemView.findViewById(R.id.linear_layout_attendee_options);
            speakerOptions = (LinearLayout) itemView.findViewById(R.id.linear_layout_speaker_options);
            moderatorOptions = (RelativeLayout) itemView.findViewById(R.id.relative_layout_moderator_options);
            attendeeLikeRow = (RelativeLayout) itemView.findViewById(R.id.rel_like_attendee);
            attendeeDislikeRow = (RelativeLayout) itemView.findViewById(R.id.rel_dislike_attendee);
            speakerLikeRow = (RelativeLayout) itemView.findViewById(R.id.rel_like_speaker);
            speakerDislikeRow = (RelativeLayout) itemView.findViewById(R.id.rel_dislike_speaker);
            timeText = (TextView) itemView.findViewById(R.id.mTextViewTime);
            card = (CardView) itemView.findViewById(R.id.card_view);
            // Hides the like or dislike rows for all three roles at once when the setting is off.
            if (!allowLike) {
                moderatorLikeRow.setVisibility(View.GONE);
                attendeeLikeRow.setVisibility(View.GONE);
                speakerLikeRow.setVisibility(View.GONE);
            }

            if (!allowDislike) {
                moderatorDislikeRow.setVisibility(View.GONE);
                attendeeDislikeRow.setVisibility(View.GONE);
                speakerDislikeRow.setVisibility(View.GONE);
            }

            // An attendee with both like and dislike disabled has no action row, so the middle
            // separator line is hidden too.
            if (registrantRole.equalsIgnoreCase(AskQuestionStrings.attendeeRole)) {
                if (!allowDislike && !allowLike) {
                    lineMiddle.setVisibility(View.GONE);
                }
            }

            // Starts every action icon dimmed so a recycled or fresh holder shows no action as
            // active before binding.
            attendeeLikeIcon.setAlpha(dimmedAlpha);
            attendeeDislikeIcon.setAlpha(dimmedAlpha);
            speakerLikeIcon.setAlpha(dimmedAlpha);
            speakerDislikeIcon.setAlpha(dimmedAlpha);
            speakerMarkAnswered.setAlpha(dimmedAlpha);
            moderatorDislikeIcon.setAlpha(dimmedAlpha);
            markAnsweredIcon.setAlpha(dimmedAlpha);
            moderatorLikeIcon.setAlpha(dimmedAlpha);
            approveIcon.setAlpha(dimmedAlpha);
            denyIcon.setAlpha(dimmedAlpha);
            sendToSpeakerIcon.setAlpha(dimmedAlpha);
            sendToScreenIcon.setAlpha(dimmedAlpha);

            // Accessibility labels, localized by key, so screen readers can announce the icons,
            // which have no text.
            String like = Localization.getLocalizedValue(QuestionListAdapter.this.context, "general_action_like");
            String disLike = Localization.getLocalizedValue(QuestionListAdapter.this.context, "general_action_dislike");
            String answered = Localization.getLocalizedValue(QuestionListAdapter.this.context, "ask_a_question_info_label_mark_as_answered");
            String approve = Localization.getLocalizedValue(QuestionListAdapter.this.context, "ask_a_question_info_label_approve_question");
            String deny = Localization.getLocalizedValue(QuestionListAdapter.this.context, "ask_a_question_info_label_deny_question");
            String sendSpeaker = Localization.getLocalizedValue(QuestionListAdapter.this.context, "ask_a_question_label_status_senttospeaker");
            String sendScreen = Localization.getLocalizedValue(QuestionListAdapter.this.context, "ask_a_question_info_label_send_to_monitor");
            attendeeLikeIcon.setContentDescription(like);
            attendeeDislikeIcon.setContentDescription(disLike);
            speakerLikeIcon.setContentDescription(like);
            speakerDislikeIcon.setContentDescription(disLike);
            speakerMarkAnswered.setContentDescription(answered);
            moderatorDislikeIcon.setContentDescription(disLike);
            markAnsweredIcon.setContentDescription(answered);
            moderatorLikeIcon.setContentDescription(like);
            approveIcon.setContentDescription(approve);
            denyIcon.setContentDescription(deny);
            sendToSpeakerIcon.setContentDescription(sendSpeaker);
            sendToScreenIcon.setContentDescription(sendScreen);

            int overlayColor = ThemeColors.getColor("actionImageOverlayColor");
            int color = ThemeColors.getColor("actionImageOverlayColor");
            if (color != -1) {
                color = overlayColor;
            }

            // Tints the shared action drawables by resource id with the theme's overlay color.
            ViewStyler.tintIcon(QuestionListAdapter.this.activity, R.drawable.question_action_icon_like, color);
            ViewStyler.tintIcon(QuestionListAdapter.this.activity, R.drawable.question_action_icon_dislike, color);
            ViewStyler.tintIcon(QuestionListAdapter.this.activity, R.drawable.question_action_icon_approve, color);
            ViewStyler.tintIcon(QuestionListAdapter.this.activity, R.drawable.question_action_icon_deny, color);
            ViewStyler.tintIcon(QuestionListAdapter.this.activity, R.drawable.question_action_icon_send_to_speaker, color);
            ViewStyler.tintIcon(QuestionListAdapter.this.activity, R.drawable.question_action_icon_send_to_screen, color);
            ViewStyler.tintIcon(QuestionListAdapter.this.activity, R.drawable.question_action_icon_mark_as_answered, color);

            ViewStyler.applyTextStyle(questionerName);
            ViewStyler.applyTextStyle(statusText);
            ViewStyler.applyTextStyle(questionText);
            ViewStyler.applyTextStyle(attendeeLikeCount);
            ViewStyler.applyTextStyle(attendeeDislikeCount);
            ViewStyler.applyTextStyle(speakerLikeCount);
            ViewStyler.applyTextStyle(speakerDislikeCount);
            ViewStyler.applyTextStyle(moderatorLikeCount);
            ViewStyler.applyTextStyle(moderatorDislikeCount);
            ViewStyler.applyTextStyle(anonymousName);
            ViewStyler.applyTextStyle(timeText);

            // Counts and status start half transparent like the icons; bindQuestion raises the
            // count alphas to match the vote state.
            statusText.setAlpha(dimmedAlpha);
            attendeeLikeCount.setAlpha(dimmedAlpha);
            attendeeDislikeCount.setAlpha(dimmedAlpha);
            moderatorLikeCount.setAlpha(dimmedAlpha);
            moderatorDislikeCount.setAlpha(dimmedAlpha);
            speakerLikeCount.setAlpha(dimmedAlpha);
            speakerDislikeCount.setAlpha(dimmedAlpha);

            // Text colors come from the theme; the like and dislike counts use the same overlay
            // color as the tinted icons so each count matches its icon.
            ViewStyler.applyTextColor(R.id.tv_questioner_name, ThemeColors.getColor("textcolor"), rootView);
            ViewStyler.applyTextColor(R.id.tv_questioner_company_name, ThemeColors.getColor("textcolor"), rootView);
            ViewStyler.applyTextColor(R.id.tv_question_status, ThemeColors.getColor("textcolor"), rootView);
            ViewStyler.applyTextColor(R.id.tv_question, ThemeColors.getColor("textcolor"), rootView);
            ViewStyler.applyTextColor(R.id.tv_likeCount_question_attendee, ThemeColors.getColor("actionImageOverlayColor"), rootView);
            ViewStyler.applyTextColor(R.id.tv_DislikeCount_question_attendee, ThemeColors.getColor("actionImageOverlayColor"), rootView);
            ViewStyler.applyTextColor(R.id.tv_likeCount_question_speaker, ThemeColors.getColor("actionImageOverlayColor"), rootView);
            ViewStyler.applyTextColor(R.id.tv_dislikeCount_question_speaker, ThemeColors.getColor("actionImageOverlayColor"), rootView);
            ViewStyler.applyTextColor(R.id.tv_likeCount_question_moderator, ThemeColors.getColor("actionImageOverlayColor"), rootView);
            ViewStyler.applyTextColor(R.id.tv_dislikeCount_question_moderator, ThemeColors.getColor("actionImageOverlayColor"), rootView);
            ViewStyler.applyTextColor(R.id.mTextViewTime, ThemeColors.getColor("textcolor"), rootView);
            ViewStyler.applyTextColor(R.id.tv_questioner_name_anonymous, ThemeColors.getColor("textcolor"), rootView);
            // A color of 0 is fully transparent, so the card background shows through the root
            // view.
            rootView.setBackgroundColor(0);

            // Shows exactly one option group per role. Moderators additionally adapt their rows to
            // the moderation mode.
            switch (Role.valueOf(registrantRole)) {
                case attendee:
                    attendeeOptions.setVisibility(View.VISIBLE);
                    speakerOptions.setVisibility(View.GONE);
                    moderatorOptions.setVisibility(View.GONE);
                    break;

                case moderator:
                    attendeeOptions.setVisibility(View.GONE);
                    speakerOptions.setVisibility(View.GONE);
                    moderatorOptions.setVisibility(View.VISIBLE);
                    lineMiddle.setVisibility(View.GONE);
                    // With no moderation value the moderator loses approve, deny and
                    // send-to-speaker along with their separators, though bindQuestion shows
                    // send-to-speaker again for questions that have a speaker id.
                    if (getModeration() == null) {
                        approveRow.setVisibility(View.GONE);
                        denyRow.setVisibility(View.GONE);
                        sendToSpeakerRow.setVisibility(View.GONE);
                        lineBeforeApprove.setVisibility(View.GONE);
                        lineBeforeDeny.setVisibility(View.GONE);
                        lineAfterSentToSpeaker.setVisibility(View.GONE);
                    } else if (getModeration().equalsIgnoreCase(AskQuestionStrings.noneValue)) {
                        attendeeOptions.setVisibility(View.VISIBLE);
                        speakerOptions.setVisibility(View.GONE);
                        moderatorOptions.setVisibility(View.GONE);
                    } else if (getModeration().equalsIgnoreCase(AskQuestionStrings.oneStepMode)) {
                        approveRow.setVisibility(View.GONE);
                        denyRow.setVisibility(View.GONE);
                        lineBeforeApprove.setVisibility(View.GONE);
                        lineBeforeDeny.setVisibility(View.GONE);
                        sendToSpeakerRow.setVisibility(View.VISIBLE);
                    } else if (getModeration().equalsIgnoreCase(AskQuestionStrings.twoStepMode)) {

                    }
                    break;

                case speaker:
                    attendeeOptions.setVisibility(View.GONE);
                    moderatorOptions.setVisibility(View.GONE);
                    speakerOptions.setVisibility(View.VISIBLE);
                    // Speakers never see the status line, whatever the moderation mode.
                    statusText.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
