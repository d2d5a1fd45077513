/*
 * Builds an activity feed screen from three parts: a horizontal strip of topics loaded off the
 * main thread, a filter panel of source toggles, and a child content fragment placed in the
 * fl_view container. onViewCreated reads the current event's feed settings, starts LoadTopicsTask,
 * and shows the unfiltered content at once; when the task finishes, showTopics creates the
 * TopicAdapter, whose taps call showTopicContent to swap the child fragment. The six show* flags
 * are shared state: putFilterFlags copies them into each new child's arguments, and the filter
 * panel's listener pushes later changes into a live FeedContentFragment through setFilters.
 * Activity and permission results are forwarded to the child, and the child is removed when this
 * view is destroyed.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Most methods call getActivity() and getView() directly, so they expect the fragment to be
 * attached with its view created; only removeContentFragment checks both for null.
 */
public class ActivityFeedFragment extends BaseFragment{

    /**
     * Panel whose visibility toggleFilter flips; tapping the panel itself also calls toggleFilter,
     * so a tap outside the toggles closes it.
     */
    private View filterView;
    private ImageView speakerIcon;
    private ImageView attendeeIcon;
    private ImageView newsToggle;
    /**
     * Read from the "title" argument in onCreate and copied into every child's bundle; it stays
     * null when no arguments were given.
     */
    private String title;

//region -- Variables
    private RecyclerView topicList;
    /**
     * Null until the load task delivers a non-empty topic list while countTopics is positive, and
     * reset to null in onDestroy; refreshTopic checks for null before using it.
     */
    private TopicAdapter topicAdapter;
    /**
     * All flags start true and are flipped by the filter panel; showFacebook and showTwitter are
     * also forced by the feed settings in onViewCreated and by the topic choice in
     * showTopicContent.
     */
    private boolean showNews = true;
    private boolean showSpeakers = true;
    private boolean showAttendees = true;
    private ImageView twitterToggle;
    private ImageView facebookToggle;
    private ImageView instagramToggle;
    private boolean showTwitter = true;
    private boolean showFacebook = true;
    private boolean showInstagram = true;
    private ProgressBar loadingBar;
    /**
     * Only one task is kept; onViewCreated and onDestroy cancel the previous one before dropping
     * it.
     */
    private LoadTopicsTask loadTask;

//endregion


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if(arguments != null){
            title = arguments.getString("title");
            // The activity title is set here as well as being passed to the child fragments.
            getActivity().setTitle(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_activity_activity_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topicList = (RecyclerView) view.findViewById(R.id.rv_topic);
        filterView = view.findViewById(R.id.view_filter);
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter();
            }
        });
        view.findViewById(R.id.filter).setBackgroundColor(Color.WHITE);
        loadingBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        newsToggle = (ImageView) view.findViewById(R.id.toggle_news);
        speakerIcon = (ImageView) view.findViewById(R.id.iv_speaker);
        attendeeIcon = (ImageView) view.findViewById(R.id.iv_attendee);
        facebookToggle = (ImageView) view.findViewById(R.id.toggle_facebook);
        twitterToggle = (ImageView) view.findViewById(R.id.toggle_twitter);
        instagramToggle = (ImageView) view.findViewById(R.id.toggle_instagram);
        instagramToggle.setVisibility(View.GONE);

        // Settings row for the current event; missing columns fall back to "0", so speaker
        // following is off unless the value is "1" and social feeds stay on unless
        // disable_socialfeeds is "1".
        DataRow settings = DatabaseHelper.queryFirst("activityfeedsettings", "eventid", CurrentEvent.getInstance().getEventId());
        if(!"1".equals(settings.getValue("allowspeakerfollowings", "0"))){
            // A disabled view does not fire click listeners, so the filter listener can never flip
            // showSpeakers here.
            speakerIcon.setEnabled(false);
        }

        // Runs before the first content is shown, so the initial child receives facebook and
        // twitter as false when social feeds are disabled.
        if("1".equals(settings.getValue("disable_socialfeeds", "0"))){
            showFacebook = false;
            showTwitter = false;
            facebookToggle.setVisibility(View.GONE);
            twitterToggle.setVisibility(View.GONE);
        }

        // Cancels a task from an earlier view of the same fragment instance; cancel(true) keeps
        // that task's onPostExecute from running, so stale topics are never delivered.
        if(loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadTopicsTask(this);
        loadTask.execute();

        // The default content is shown straight away without waiting for topics; a null topic
        // takes the first branch of showTopicContent.
        showTopicContent(null);

    }

    /**
     * Builds an Intent for FormNavigator.createFragment, where "clazz" names the child class and
     * the extras become its arguments: a null topic or blank id gives FeedContentFragment with the
     * current flags, TOPIC_SUBSCRIBE gives SubscribeFragment with only the title and
     * KEY_NOTIFY_RESULT, and any other id gives FeedContentFragment plus that id.
     */
    private void showTopicContent(DataRow topic) {
        Intent intent = new Intent();
        if(topic == null){
            intent.putExtra("clazz", FeedContentFragment.class.getCanonicalName());
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            putFilterFlags(bundle);
            intent.putExtras(bundle);
        }else {
            String sId = topic.values.get("id");
            if(TextHelper.isBlank(sId)){
                // No topic id, just show all.
                intent.putExtra("clazz", FeedContentFragment.class.getCanonicalName());
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                putFilterFlags(bundle);
                intent.putExtras(bundle);
            }else if(TopicAdapter.TOPIC_SUBSCRIBE.equals(sId)){
                intent.putExtra("clazz", SubscribeFragment.class.getCanonicalName());
                intent.putExtra("KEY_NOTIFY_RESULT", true);
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                intent.putExtras(bundle);
            }else{
                // Picking TOPIC_ALL restores both social toggles and forces their flags true
                // unless the settings disable social feeds; any other topic hides them and forces
                // false. This overrides the user's earlier choice, e.g. Twitter switched off then
                // TOPIC_ALL picked sends twitter as true.
                if(TopicAdapter.TOPIC_ALL.equals(sId) && !"1".equals(DatabaseHelper.queryFirst("activityfeedsettings", "eventid",
                        CurrentEvent.getInstance().getEventId()).getValue("disable_socialfeeds", "0"))){
                    facebookToggle.setVisibility(View.VISIBLE);
                    twitterToggle.setVisibility(View.VISIBLE);
                    showTwitter = true;
                    showFacebook = true;
                }else{
                    facebookToggle.setVisibility(View.GONE);
                    twitterToggle.setVisibility(View.GONE);
                    showTwitter = false;
                    showFacebook = false;
                }
                intent.putExtra("clazz", FeedContentFragment.class.getCanonicalName());
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                putFilterFlags(bundle);
                intent.putExtras(bundle);

                // The id goes in as its own extra, outside the argument bundle, and is sent for
                // TOPIC_ALL too.
                intent.putExtra("id", topic.values.get("id"));
            }
        }

        DataRow moduleData = DatabaseHelper.queryFirst("events", "id", CurrentEvent.getInstance().getEventId());
        // With no launcherview value the default "" is used, so MODULE_NOLEFTSWIPE is only added
        // for "slidein".
        String sThemeView = moduleData.getValue("launcherview", "");
        if (sThemeView.equals("slidein"))
            intent.putExtra(BaseFragment.MODULE_NOLEFTSWIPE, false);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // The replace only happens when this fragment's layout contains fl_view; commit()
            // schedules the change rather than running it at once.
            if (fragmentTransaction != null && getView().findViewById(R.id.fl_view) != null) {
                fragmentTransaction.replace(R.id.fl_view, FormNavigator.createFragment(getActivity(), intent)).commit();
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeContentFragment();
    }

    /**
     * Any exception is swallowed, for example commit() throwing once the activity state is saved,
     * so view teardown continues and the child may simply stay in place.
     */
    private void removeContentFragment() {
        try{
            if(getActivity() != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager != null && getView() != null &&
                        getView().findViewById(R.id.fl_view) != null) {
                    Fragment contentFragment = fragmentManager.findFragmentById(R.id.fl_view);
                    if(contentFragment != null){
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(contentFragment);
                        fragmentTransaction.commit();
                    }
                }
            }
        }catch(Exception e){
            // Ignored
        }
    }

    /**
     * Flags are stored under fixed keys; note that showNews goes in as "organizer".
     */
    private void putFilterFlags(Bundle bundle) {
        bundle.putBoolean("organizer", showNews);
        bundle.putBoolean("speaker", showSpeakers);
        bundle.putBoolean("attendee", showAttendees);
        bundle.putBoolean("facebook", showFacebook);
        bundle.putBoolean("twitter", showTwitter);
        bundle.putBoolean("instagram", showInstagram);
    }

    /**
     * Public entry point for topic changes; it is a no-op until the topic strip exists and after
     * onDestroy.
     */
    public void refreshTopic(DataRow topic) {
        if(topicAdapter != null){
            topicAdapter.updateTopic(topic);
        }
    }

    /**
     * Selection lives in each row's own "KEY_TOPIC_SELECTED" value ("1" means selected), so it
     * survives rebinding; selectedTopic only remembers which row to clear on the next tap.
     */
    private class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> implements View.OnClickListener {

        public static final String TOPIC_ALL = "TOPIC_ID_GENERAL_";
        public static final String TOPIC_SUBSCRIBE = "TOPIC_ID_SUBSCRIBE";

        private List<DataRow> topics;
        private DataRow selectedTopic;
        public boolean enabled;

        public TopicAdapter(List<DataRow> data){
            enabled = true;
            topics = data;
        }
        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.layout_list_text_item, parent, false);
            TopicViewHolder result = new TopicViewHolder(view);
            return result;
        }

        @Override
        public void onBindViewHolder(TopicViewHolder holder, int position) {
            DataRow topic = topics.get(position);

            holder.titleText.setText(topic.values.get("name"));
            String sSelected = topic.values.get("KEY_TOPIC_SELECTED");
            if("1".equals(sSelected)){
                holder.titleText.setTextColor(Color.parseColor("#4a4a4a"));
                // The selected row is also picked up during binding, so a row that arrived with
                // "1" is known once it is bound; if two rows carry "1", the last one bound wins.
                selectedTopic = topic;
            }else{
                holder.titleText.setTextColor(Color.parseColor("#bcbcbc"));
            }
            // The tag carries the row so the one shared click listener can find which topic was
            // tapped.
            holder.itemView.setTag(topic);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            int result = 0;
            result = (topics == null)? 0 : topics.size();
            return result;
        }

        @Override
        public void onClick(View v) {
            // enabled is false between showLoading and hideLoading, so taps during loading are
            // ignored.
            if(v.getTag() instanceof DataRow && enabled){
                DataRow topic = (DataRow) v.getTag();
                topic.values.put("KEY_TOPIC_SELECTED", "1");
                if(selectedTopic != null) {
                    selectedTopic.values.put("KEY_TOPIC_SELECTED", "0");
                }
                selectedTopic = topic;
                // All rows are rebound so the old and new selections change colour before the
                // content is swapped.
                this.notifyDataSetChanged();
                showTopicContent(topic);
            }
        }

        /**
         * Rows are matched by "id", which must be non-null on every listed row. An existing row is
         * removed if the update is not subscribed and left as is if it is; a new subscribed topic
         * is inserted, e.g. [A, B, X] with subscribed C becomes [A, B, C, X]; a new unsubscribed
         * topic changes nothing.
         */
        public synchronized void updateTopic(DataRow topic) {
            if(topic != null) {
                boolean exists = false;
                String sSubScribed = topic.values.get("Subscribed");
                boolean subscribed = "1".equals(sSubScribed);
                for (DataRow row : topics) {
                    if (row.values.get("id").equals(topic.values.get("id"))) {
                        exists = true;
                        if (!subscribed) {
                            // The break right after remove stops the for-each before its iterator
                            // advances over the modified list.
                            topics.remove(row);
                        }
                        break;
                    }
                }
                // Subscribed topics are inserted before the last entry
                if (!exists && subscribed) {
                    topics.add(topics.size() - 1, topic);
                }
                notifyDataSetChanged();
            }
        }
    }

    private class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        public TopicViewHolder(View itemView) {
            super(itemView);
            // The holder caches the text view so binding does not search the item layout each
            // time.
            titleText = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }

    /**
     * Closes the panel and returns if it is open; otherwise it opens the panel, resets the icons,
     * sets each toggle to alpha 1 when its flag is on or 0.2 when off, and attaches one shared
     * listener to all six toggles. The listeners are only set here, so the toggles do not respond
     * until the panel has been opened once.
     */
    public void toggleFilter() {
        if(filterView.getVisibility() == View.VISIBLE) {
            filterView.setVisibility(View.GONE);
            return;
        }else{
            filterView.setVisibility(View.VISIBLE);
        }
        speakerIcon.setVisibility(View.VISIBLE);
        attendeeIcon.setVisibility(View.VISIBLE);
        newsToggle.setImageResource(R.drawable.feed_news_on);
        speakerIcon.setImageResource(R.drawable.ic_filter_speaker);
        attendeeIcon.setImageResource(R.drawable.ic_filter_attendee);
        twitterToggle.setImageResource(R.drawable.feed_twitter_on);
        facebookToggle.setImageResource(R.drawable.feed_facebook_on);
        instagramToggle.setImageResource(R.drawable.feed_instagram_on);
        if(showNews){
            newsToggle.setAlpha(1f);
        }else{
            newsToggle.setAlpha(0.2f);
        }
        if(showSpeakers){
            speakerIcon.setAlpha(1f);
        }else{
            speakerIcon.setAlpha(0.2f);
        }
        if(showAttendees){
            attendeeIcon.setAlpha(1f);
        }else{
            attendeeIcon.setAlpha(0.2f);
        }
        if(showTwitter){
            twitterToggle.setAlpha(1f);
        }else{
            twitterToggle.setAlpha(0.2f);
        }
        if(showFacebook){
            facebookToggle.setAlpha(1f);
        }else{
            facebookToggle.setAlpha(0.2f);
        }
        if(showInstagram){
            instagramToggle.setAlpha(1f);
        }else{
            instagramToggle.setAlpha(0.2f);
        }

        // Flips the flag matching the tapped view's id and its alpha, then sends the full set to
        // the current child if it is a FeedContentFragment. A SubscribeFragment child gets no
        // update, but the flags persist into the next showTopicContent.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()){
                    case R.id.toggle_news:
                        showNews = !showNews;
                        if(showNews){
                            newsToggle.setAlpha(1f);
                        }else{
                            newsToggle.setAlpha(0.2f);
                        }
                        break;
                    case R.id.iv_speaker:
                        showSpeakers = !showSpeakers;
                        if(showSpeakers){
                            speakerIcon.setAlpha(1f);
                        }else{
                            speakerIcon.setAlpha(0.2f);
                        }
                        break;
                    case R.id.iv_attendee:
                        showAttendees = !showAttendees;
                        if(showAttendees){
                            attendeeIcon.setAlpha(1f);
                        }else{
                            attendeeIcon.setAlpha(0.2f);
                        }
                        break;
                    case R.id.toggle_twitter:
                        showTwitter = !showTwitter;
                        if(showTwitter){
                            twitterToggle.setAlpha(1f);
                        }else{
                            twitterToggle.setAlpha(0.2f);
                        }
                        break;
                    case R.id.toggle_facebook:
                        showFacebook = !showFacebook;
                        if(showFacebook){
                            facebookToggle.setAlpha(1f);
                        }else{
                            facebookToggle.setAlpha(0.2f);
                        }
                        break;
                    case R.id.toggle_instagram:
                        showInstagram = !showInstagram;
                        if(showInstagram){
                            instagramToggle.setAlpha(1f);
                        }else{
                            instagramToggle.setAlpha(0.2f);
                        }
                        break;
                }
                Fragment contentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_view);
                if(contentFragment instanceof FeedContentFragment){
                    ((FeedContentFragment)contentFragment).setFilters(showNews, showAttendees, showSpeakers, showTwitter, showFacebook, showInstagram);
                }
            }
        };
        newsToggle.setOnClickListener(listener);
        speakerIcon.setOnClickListener(listener);
        attendeeIcon.setOnClickListener(listener);
        twitterToggle.setOnClickListener(listener);
        facebookToggle.setOnClickListener(listener);
        instagramToggle.setOnClickListener(listener);
    }

    /**
     * The strip is shown only when the list is non-empty and countTopics is positive; this runs on
     * the main thread because it is called from onPostExecute. Otherwise the strip is hidden and
     * no new adapter is created.
     */
    private void showTopics(List<DataRow> topics) {
        if(topics != null && !topics.isEmpty() && new ActivityFeedRepository().countTopics() > 0){
            topicList.setVisibility(View.VISIBLE);
            topicAdapter = new TopicAdapter(topics);
            // A horizontal layout manager lays the topics out as a single scrolling row.
            topicList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            topicList.setAdapter(topicAdapter);
        }else{
            topicList.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The child is cast to BaseFragment and given the result directly; super is not called, so
        // only the child handles it.
        BaseFragment baseFragment = (BaseFragment) getActivity().getSupportFragmentManager().
                findFragmentById(R.id.fl_view);
        if(baseFragment != null){
            baseFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Unlike onActivityResult, super runs first, then the child receives the same result.
        BaseFragment baseFragment = (BaseFragment) getActivity().getSupportFragmentManager().
                findFragmentById(R.id.fl_view);
        if(baseFragment != null){
            baseFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here means a task that is still running never calls showTopics on a destroyed
        // fragment; clearing the adapter turns refreshTopic into a no-op.
        if(loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
        topicAdapter = null;
    }

//region --- Loading state
    public void showLoading() {
        // Expects topicAdapter to exist; it blocks topic taps until hideLoading re-enables them.
        loadingBar.setVisibility(View.VISIBLE);
        topicAdapter.enabled = false;
    }

    public void hideLoading() {
        // Shows the topic strip as usable again after loading finishes.
        loadingBar.setVisibility(View.GONE);
        topicAdapter.enabled = true;
    }

    /**
     * Holds the fragment through a WeakReference so a pending task does not keep it alive;
     * doInBackground and onPostExecute just delegate to loadTopics and deliverTopics.
     */
    private class LoadTopicsTask extends AsyncTask<Void, Void, List<DataRow>> {

        private WeakReference<ActivityFeedFragment> activityRef;
        private LoadTopicsTask(ActivityFeedFragment activityFeedFragment) {
            activityRef = new WeakReference<>(activityFeedFragment);
        }

        @Override
        protected List<DataRow> doInBackground(Void... params) {
            return loadTopics(params);
        }

        @Override
        protected void onPostExecute(List<DataRow> topics) {
            deliverTopics(topics);
        }

        protected List<DataRow> loadTopics(Void... params) {

            List<DataRow> result = null;
            // A collected fragment yields null, and deliverTopics then has no fragment to deliver
            // to.
            if(activityRef.get() == null){
                return result;
            }

            ActivityFeedRepository repository = new ActivityFeedRepository();
            // The application context is passed to the repository for the query on the background
            // thread.
            result = repository.getTopicFilters(activityRef.get().getContext().getApplicationContext());

            return result;
        }

        protected void deliverTopics(List<DataRow> topics) {
            // AsyncTask's own onPostExecute does nothing, so this call has no effect on delivery.
            super.onPostExecute(topics);
            if(activityRef.get() != null){
                activityRef.get().showTopics(topics);
            }
        }
    }

//endregion
}
