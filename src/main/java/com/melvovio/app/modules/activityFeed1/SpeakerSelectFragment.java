/*
 * Shows the event's speakers in a two-column grid where each card has a button to follow or
 * unfollow that speaker, and a menu action moves on to topic selection or the activity feed. A
 * background load task fetches the speaker rows and the two button labels, then hands the list to
 * the fragment, which caches it so a rebuilt view can show it again without reloading. The adapter
 * draws each card from the row's values and sends follow toggles to the repository on a new
 * thread. When the repository reports success, the adapter flips the row's local "Following" value
 * and redraws the list.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.views.GridSpacingItemDecoration;
import com.melvovio.app.views.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The instance is retained across configuration changes, so the cached list and the running load
 * task survive while only the view is rebuilt.
 */
public class SpeakerSelectFragment extends BaseFragment {

    /**
     * Both labels are set by the load task on its worker thread; the adapter falls back to a fresh
     * localized lookup while they are still null.
     */
    private String followLabel;
    private String unfollowLabel;

    /**
     * A compile-time constant, so it can serve as a case label in onOptionsItemSelected.
     */
    private final int menuItemId = 111;

    private RecyclerView recyclerView;
    private SpeakerLoadTask loadTask;

    /**
     * The list may be null or empty; speakersLoaded separates "loaded with nothing" from "not
     * loaded yet".
     */
    private List<DataRow> loadedSpeakers;
    private boolean speakersLoaded;

    /**
     * Read from the "launcherid" argument and used only as the extra in the page-view analytics
     * event.
     */
    private String launcherId;

    private int textColor;

    /**
     * Runs once per retained instance, because setRetainInstance keeps the fragment alive when its
     * activity is recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);

        // Cancels any earlier task before replacing it, so two loads never deliver into the same
        // fragment.
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Loading starts before the view exists; showSpeakers stores the result and onViewCreated
        // draws it once the view is there.
        loadTask = new SpeakerLoadTask(this);
        loadTask.execute();

        if(getArguments() != null ){
            launcherId = getArguments().getString("launcherid", null);
            AnalyticsTracker.instance.trackPageWithExtra("launcher", launcherId, "followspeaker");
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The single "next" action is always shown in the action bar rather than in the overflow
        // menu.
        final MenuItem item = menu.add(0, menuItemId, 0, Localization.getLocalizedValue(getActivity(), "form_action_next"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The call falls through to super after goNext, so the method returns whatever the
            // base class returns.
            case menuItemId:
                goNext();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Picks the next page from the repository's topic count: with 3 topics it goes to topic
     * selection, with 0 it goes straight to the activity feed, each with a matching localized
     * title.
     */
    private void goNext(){

        String page = null;
        String titleKey = "";

        ActivityFeedRepository repository = new ActivityFeedRepository();
        int numberOfTopics = repository.countTopics();
        if(numberOfTopics > 0) {
            page = FormNavigator.PAGE_SELECT_TOPICS;
            titleKey = "activityfeed_title_selecttopics";
        }else {
            page = FormNavigator.PAGE_ACTIVITY_FEED;
            titleKey = "activityfeed_label_activity_feed";
        }

        // The attendee check is requested for every launcher view except "slidein"; a missing
        // value defaults to "" and so still requires the check.
        boolean requiresCheck = !DatabaseHelper.queryFirst("events", "id", CurrentEvent.getInstance().getEventId())
                .getString("launcherview", "").equals("slidein");


        Intent i = new Intent();

        FormNavigator.navigateWithAttendeeCheck(
                getActivity()
                , i
                , page
                , Localization.getLocalizedValue(getActivity(), titleKey)
                , FormNavigator.NavigationMode.ActivityChild
                , true
                , requiresCheck);
    }


    /**
     * Only inflates the layout and keeps the grid; styling and data binding wait for
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_select_speaker, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_speaker);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is set only when the host is a TCActivity, since only that type exposes the
        // support action bar here.
        if (getActivity() instanceof TCActivity) {
            ActionBar actionBar = ((TCActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(Localization.getLocalizedValue(getContext(), "activityfeed_title_selectspeakers"));
        }


        TextView messageTextView = (TextView) view.findViewById(R.id.tv_message);
        messageTextView.setText(Localization.getLocalizedValue(getContext(), "activityfeed_label_speakers_instruction_text"));


        // Shared styling runs first, then the theme text color is read; the adapter takes this
        // color later, so it must be set before showSpeakers runs.
        ViewStyler.applyStyle((ViewGroup) view);

        textColor = ThemeColors.getColor("textcolor");

        messageTextView.setTextColor(textColor);

        Localization.applyTextById(view, R.id.no_content_text, "ask_a_question_label_content_unavailable");

        // Covers a view rebuilt after the load finished, for example after rotation: the cached
        // list is shown without another fetch.
        if (speakersLoaded) {
            showSpeakers(loadedSpeakers);
        }
    }


    /**
     * Called both by the load task and by onViewCreated; it records the result first so that
     * nothing is lost when no view exists yet.
     */
    private void showSpeakers(final List<DataRow> speakers) {
        loadedSpeakers = speakers;
        speakersLoaded = true;

        // The task can finish after the view is destroyed. In that case the result is kept for
        // the next view.
        if(getView() == null) {
            return;
        }

        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);

        // A null list, as well as an empty one, shows the no-content panel and hides the data
        // panel.
        if (speakers == null || speakers.isEmpty()) {
            getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_data).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);

            RecyclerView.LayoutManager mLayoutManager;

            final int columnCount = 2;
            final int spacingPx = 24;

            // Each call sets a new layout manager and adapter, so a rebuilt view gets a fresh
            // grid.
            mLayoutManager = new GridLayoutManager(getContext(), 2);
            recyclerView.setLayoutManager(mLayoutManager);


            SpeakerAdapter adapter = new SpeakerAdapter(this, speakers, textColor);

            // Spacing is 24 pixels across 2 columns, matching the grid's column count.
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(columnCount, spacingPx));

            recyclerView.setAdapter(adapter);
        }
    }


    /**
     * Cancelling here stops a load still running when the fragment is finally destroyed; with a
     * retained instance this does not happen on rotation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }


    /**
     * Drops the grid reference together with the view; showSpeakers checks getView for null before
     * it touches any view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
    }

    /**
     * Looks up each card's views once and applies the shared styling and the given text color to
     * all four text fields.
     */
    private static class SpeakerViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView iv_profile_picture;
        private TextView tv_initial;
        private TextView tv_name;
        private TextView tv_function;

        private TextView tv_status;



        public SpeakerViewHolder(View v, int textColor) {
            super(v);
            iv_profile_picture = (RoundedImageView) v.findViewById(R.id.iv_profile_picture);
            tv_initial = (TextView) v.findViewById(R.id.tv_initial);
            tv_name = (TextView) v.findViewById(R.id.tv_name);
            tv_function = (TextView) v.findViewById(R.id.tv_position);
            tv_status = (TextView) v.findViewById(R.id.tv_status);

            ViewStyler.applyStyle((ViewGroup) v);
            tv_initial.setTextColor(textColor);
            tv_name.setTextColor(textColor);
            tv_function.setTextColor(textColor);
            tv_status.setTextColor(textColor);
        }
    }

    /**
     * Holds the fragment only weakly, so a pending follow toggle or a late bind does not keep a
     * destroyed fragment in memory; each step that needs it is skipped once it is gone.
     */
    private static class SpeakerAdapter extends RecyclerView.Adapter<SpeakerViewHolder> implements View.OnClickListener, ActivityFeedRepository.Callback{
        private WeakReference<SpeakerSelectFragment> fragmentRef;
        private int textColor;

        private List<DataRow> speakers;

        public SpeakerAdapter(final SpeakerSelectFragment selectFragment, List<DataRow> speakerList, int textColor) {
            speakers = speakerList;
            fragmentRef = new WeakReference<>(selectFragment);
            this.textColor = textColor;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {


            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_speaker_list_item, parent, false);

            return new SpeakerViewHolder(v, textColor);
        }


        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, final int position) {

            // The name is the first name and surname joined by TextHelper.joinWords; the same
            // string feeds both the initials and the name field.
            final DataRow speakerRow = speakers.get(position);

            String str = TextHelper.joinWords(
                speakerRow.getString("firstname"),
                    speakerRow.getString("name"));

            // Without an image URL the card shows initials in place of the picture; with one, the
            // picture loads with an exhibitor icon as placeholder.
            String imageUrl = speakerRow.values.get("imageurl");

            if (TextHelper.isBlank(imageUrl))
            {
                holder.iv_profile_picture.setVisibility(View.GONE);
                holder.tv_initial.setVisibility(View.VISIBLE);

                holder.tv_initial.setText(TextHelper.getInitials(new String[]{str}));
            }
            else
            {
                holder.iv_profile_picture.setVisibility(View.VISIBLE);
                holder.tv_initial.setVisibility(View.GONE);

                // The image is loaded only while the fragment still exists, because the loader
                // needs its context.
                if (fragmentRef.get() != null) {
                    ImageUtil.loadWithPlaceholder(fragmentRef.get().getContext(), holder.iv_profile_picture, imageUrl, R.drawable.icon_exhibitors);
                }
            }


            // The name is read as HTML, so markup in the stored values is rendered rather than
            // shown as text.
            StringBuilder sbName = new StringBuilder();
            if (!TextHelper.isBlank(str))
                sbName = sbName.append(str);

            // Before Android N only the one-argument fromHtml exists; from N on, legacy mode is
            // passed explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                holder.tv_name.setText(Html.fromHtml(sbName.toString()));
            } else {
                holder.tv_name.setText(Html.fromHtml(sbName.toString(), Html.FROM_HTML_MODE_LEGACY));
            }


            // Builds "function, company" and leaves out any blank part: "Engineer" and "Acme" give
            // "Engineer, Acme", a blank function gives "Acme", and both blank hide the field.
            StringBuilder sbPosition = new StringBuilder();

            String function = speakerRow.values.get("Function");
            if (!TextHelper.isBlank(function))
                sbPosition.append(function);

            String company = speakerRow.values.get("Company");
            if (!TextHelper.isBlank(company)) {
                if (!TextHelper.isBlank(sbPosition.toString()))
                    sbPosition.append(", ");
                sbPosition.append(company);
            }

            if (TextHelper.isBlank(sbPosition.toString()))
                holder.tv_function.setVisibility(View.GONE);
            else {
                holder.tv_function.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    holder.tv_function.setText(Html.fromHtml(sbPosition.toString()));
                } else {
                    holder.tv_function.setText(Html.fromHtml(sbPosition.toString(), Html.FROM_HTML_MODE_LEGACY));
                }


            }



            // The status button is restyled only when its background is a GradientDrawable;
            // otherwise its text and colors are left as they are.
            Drawable drawable = holder.tv_status.getBackground();
            if (drawable instanceof GradientDrawable) {
                String following = speakerRow.values.get("Following");

                // Only the exact value "1" counts as following and gets the unfollow label, a
                // filled button-color background and button text color; blank, "0" or any other
                // value gets the follow style.
                if(!TextHelper.isBlank(following) && "1".equals(following)) {

                    boolean isFollowing = "1".equals(following);

                    if (isFollowing) {

                        // set text
                        if (fragmentRef.get() != null) {
                            if (fragmentRef.get().unfollowLabel != null) {
                                holder.tv_status.setText(fragmentRef.get().unfollowLabel);
                            } else {
                                holder.tv_status.setText(Localization.getLocalizedValue(fragmentRef.get().getContext(), "activityfeed_action_unfollow"));
                            }
                        }

                        // set background color
                        ((GradientDrawable) drawable).setColor(ThemeColors.getColor("buttonBackgroundColor"));
                        ((GradientDrawable) drawable).setStroke(2, ThemeColors.getColor("buttonBackgroundColor"));

                        // set text color
                        holder.tv_status.setTextColor(ThemeColors.getColor("textcolorButtons"));
                    }
                } else {
                    // set text
                    if (fragmentRef.get() != null) {
                        if (fragmentRef.get().followLabel != null) {
                            holder.tv_status.setText(fragmentRef.get().followLabel);
                        } else {
                            holder.tv_status.setText(Localization.getLocalizedValue(fragmentRef.get().getContext(), "activityfeed_action_follow"));
                        }
                    }

                    // set background color
                    ((GradientDrawable) drawable).setColor(Color.WHITE);
                    ((GradientDrawable) drawable).setStroke(2, ThemeColors.getColor("buttonBackgroundColor"));

                    // set text color
                    holder.tv_status.setTextColor(ThemeColors.getColor("buttonBackgroundColor"));
                }
            }

            // The row itself is stored as the tag, so onClick finds the speaker without a position
            // lookup.
            holder.tv_status.setOnClickListener(this);
            holder.tv_status.setTag(speakerRow);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return speakers == null ? 0 : speakers.size();
        }

        /**
         * Only taps on the status button start a toggle, and only while the fragment is still
         * there.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.tv_status:

                    if (fragmentRef.get() != null) {
                        if (v.getTag() instanceof DataRow) {
                            DataRow speaker = (DataRow) v.getTag();
                            // Passes the application context to the worker thread and this adapter
                            // as the callback that receives the result.
                            toggleFollow(fragmentRef.get().getContext().getApplicationContext(), speaker, this);
                        }
                    }

                    break;
            }
        }



        /**
         * The repository call runs on a new thread so the tap does not block the UI thread.
         */
        private void toggleFollow(final Context context, final DataRow speaker, final ActivityFeedRepository.Callback callback) {
            new Thread(new Runnable()
            {
                @Override
                public void run() {
                    ActivityFeedRepository repository = new ActivityFeedRepository();
                    repository.toggleSpeakerFollow(context, speaker, callback);
                }
            }).start();

        }


        /**
         * Expects the speaker row first and a Boolean success flag second; a null argument or a
         * failed toggle leaves the row unchanged.
         */
        @Override
        public void onResult(Object o, Object o2) {

            if (o == null || o2 == null) {
                return;
            }
            DataRow speaker = null;
            if (o instanceof DataRow) {
                speaker = (DataRow) o;
            }


            boolean success = false;
            if (o2 instanceof  Boolean) {
                success = (Boolean) o2;
            }

            // Flips the local flag: "1" becomes "0", while a blank value, "0" or any other value
            // becomes "1".
            if (success) {
                String following = speaker.values.get("Following");

                boolean isFollowing = true;
                if (!TextHelper.isBlank(following)) {
                    isFollowing = !"1".equals(following);
                }

                if (isFollowing) {
                    speaker.values.put("Following", "1");
                } else {
                    speaker.values.put("Following", "0");
                }

                // Redraws every card, so the toggled row picks up its new label and colors.
                notifyDataSetChanged();
            }
        }
    }


    /**
     * Loads the speaker list off the UI thread and delivers it to the fragment whether the task
     * completes or is cancelled; it stops early if the fragment has been collected.
     */
    private static class SpeakerLoadTask extends AsyncTask<Void, Void, List<DataRow>> {

        private WeakReference<SpeakerSelectFragment> fragmentRef;

        public SpeakerLoadTask(final SpeakerSelectFragment speakerSelectFragment) {

            fragmentRef = new WeakReference<>(speakerSelectFragment);
        }

        @Override
        protected List<DataRow> doInBackground(Void... params) {
            return loadSpeakers(params);
        }


        @Override
        protected void onPostExecute(List<DataRow> speakers) {
            deliverResult(speakers);
        }


        @Override
        protected void onCancelled(List<DataRow> speakers) {
            deliverCancelled(speakers);
        }


        /**
         * Runs on the worker thread and returns null when the fragment is already gone, which the
         * fragment treats as an empty result.
         */
        protected List<DataRow> loadSpeakers(Void... params) {
            List<DataRow> speakers = null;
            if (fragmentRef.get() == null) {
                return speakers;
            }

            // Caches both button labels on the fragment so the adapter does not need to look them
            // up for each bound card.
            fragmentRef.get().unfollowLabel = Localization.getLocalizedValue(fragmentRef.get().getContext(), "activityfeed_action_unfollow");
            fragmentRef.get().followLabel = Localization.getLocalizedValue(fragmentRef.get().getContext(), "activityfeed_action_follow");

            ActivityFeedRepository repository = new ActivityFeedRepository();
            // The fetch uses the fragment's context, which is taken again from the weak reference
            // at this point.
            speakers = repository.fetchSpeakers(fragmentRef.get().getContext());

            return speakers;
        }


        /**
         * Runs on the UI thread; the list goes to showSpeakers, which caches it even if there is
         * no view yet.
         */
        protected void deliverResult(List<DataRow> speakers) {
            super.onPostExecute(speakers);

            if (fragmentRef.get() == null) {
                return;
            }

            fragmentRef.get().showSpeakers(speakers);
        }


        /**
         * A cancelled task still passes along whatever result it has, so the loading state is
         * ended the same way as on completion.
         */
        protected void deliverCancelled(List<DataRow> speakers) {
            super.onCancelled(speakers);

            if (fragmentRef.get() == null) {
                return;
            }


            fragmentRef.get().showSpeakers(speakers);
        }
    }
}
