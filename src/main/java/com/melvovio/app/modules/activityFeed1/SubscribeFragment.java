/*
 * Shows a list of topics that the user can subscribe to or unsubscribe from, and offers a Next
 * menu action that opens the activity feed. In onCreate a LoadTopicsTask fetches the topics off
 * the main thread, and its result goes to showTopics, which sets up the TopicAdapter. Because the
 * fragment is retained, the loaded list is kept in topicsLoaded and loadedTopics so that a
 * recreated view can show it again without a new load. A tap on a row starts a background toggle
 * through ActivityFeedRepository. The adapter receives the outcome as the repository callback,
 * flips the row's "Subscribed" flag, and can forward the change to an ActivityFeedFragment in
 * contentbox1.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SubscribeFragment extends BaseFragment {
    private RecyclerView topicList;
    private final int mode = 0x0001;
    private TopicAdapter topicAdapter;
    /**
     * Started in onCreate and cancelled in onDestroy; any task still held is cancelled before a
     * new one is started.
     */
    private SubscribeFragment.LoadTopicsTask loadTask;
    private EditText searchField;
    private View searchSeparator;
    /**
     * Tinted check drawable that the load task prepares in the background; onBindViewHolder tints
     * one on the spot while this is null, and onDestroyView clears it.
     */
    private Drawable checkIcon;
    private int textColor;
    private String launcherId;
    /**
     * Read from the KEY_NOTIFY_RESULT argument, default false; when true the Next menu item is
     * left out and each successful toggle is pushed to ActivityFeedFragment.refreshTopic.
     */
    private boolean notifyResult;
    /**
     * Set by every showTopics call, even one with a null list, so onViewCreated knows a result
     * exists to replay.
     */
    private boolean topicsLoaded;
    /**
     * Private copy of the last load result; it stays separate from the list the adapter filters in
     * place.
     */
    private List<DataRow> loadedTopics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // A retained instance keeps loadTask, loadedTopics and the other fields when the activity
        // is recreated, so the load is not restarted for a new view.
        this.setRetainInstance(true);
        if (getArguments() != null) {
            notifyResult = getArguments().getBoolean("KEY_NOTIFY_RESULT", false);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new SubscribeFragment.LoadTopicsTask(this);
        loadTask.execute();
        if (getArguments() != null) {
            launcherId = getArguments().getString("launcherid", null);
            // Page tracking happens only when arguments exist; launcherId stays null if the
            // "launcherid" key is absent.
            AnalyticsTracker.INSTANCE.trackPageWithExtra("launcher", launcherId, "followtopic");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_select_topic, container, false);
        topicList = view.findViewById(R.id.rv_topics);
        searchField = view.findViewById(R.id.et_search);
        searchSeparator = view.findViewById(R.id.view_search_separator);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof TCActivity) {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Localization.getLocalizedValue(getContext(),
                    "activityfeed_title_selecttopics"));
        }
        TextView instructionTextView = view.findViewById(R.id.tv_message);
        instructionTextView.setText(Localization.getLocalizedValue(getContext(),
                "activityfeed_label_topics_instruction_text"));
        searchField.setHint(Localization.getLocalizedValue(getContext(), "general_label_search"));
        searchField.setCompoundDrawablePadding(0);
        // The instruction colour is set after applyStyles, so it is the last colour applied;
        // textColor is also stored for the adapter, which is built later in showTopics.
        ViewStyler.applyStyles((ViewGroup) view);
        textColor = ThemeColors.getColor("textcolor");
        instructionTextView.setTextColor(textColor);
        Localization.applyTextById(view, R.id.no_content_text,
                "ask_a_question_label_content_unavailable");
        // Replays a load that finished before this view existed, or before a view recreation,
        // using the saved result.
        if (topicsLoaded) {
            showTopics(loadedTopics == null ? null : new ArrayList<>(loadedTopics));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!notifyResult) {
            // Item id 0x0001 must match the case in onOptionsItemSelected; with notifyResult set,
            // no Next item is added.
            menu.add(Menu.NONE, 0x0001, Menu.NONE,
                    Localization.getLocalizedValue(getActivity(), "form_action_next"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0x0001:
                openActivityFeed();
                break;
        }
        // The super result is returned even after the item is handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the current event's row; launcherview "slidein" gives notSlideIn false, while any
     * other value, including a missing one that defaults to "", gives true.
     */
    private void openActivityFeed() {
        DataRow row = DatabaseHelper.queryFirst("events",
                "id", CurrentEvent.getInstance().getEventId());
        String launcherview = row.getString("launcherview", "");
        boolean notSlideIn = !launcherview.equals("slidein");
        Intent i = new Intent();
        FormNavigator.navigateWithAttendeeCheck(getActivity(), i, FormNavigator.T, Localization.getLocalizedValue(getActivity(),
                        "activityfeed_label_activity_feed"),
                FormNavigator.NavigationMode.ActivityChild, true, notSlideIn);
    }

    private void showTopics(List<DataRow> datarows) {
        // The load can finish while no view exists, for example after onDestroyView. In that case
        // the result is kept and shown when the view is created again.
        topicsLoaded = true;
        // The copy matters because the adapter's filter clears and refills the list it was given,
        // and that is this same datarows list.
        loadedTopics = datarows == null ? null : new ArrayList<>(datarows);
        if (getView() == null) {
            return;
        }
        View view = getView();
        view.findViewById(R.id.pb_loading).setVisibility(View.GONE);
        // A null list, from a missing context or a cancelled load, is shown the same way as an
        // empty one: the no-content view.
        if (datarows == null || datarows.isEmpty()) {
            view.findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            view.findViewById(R.id.view_data).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.view_no_content).setVisibility(View.GONE);
            view.findViewById(R.id.view_data).setVisibility(View.VISIBLE);

            // The search field is only shown for long topic lists
            if (datarows.size() > 10) {
                searchField.setVisibility(View.VISIBLE);
                searchSeparator.setVisibility(View.VISIBLE);
                searchField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // topicAdapter is null after onDestroyView, so typing against a destroyed
                        // view does nothing.
                        if (topicAdapter != null) {
                            topicAdapter.filter(searchField.getText().toString().toLowerCase(Locale.getDefault()));
                        }
                    }
                });
            } else {
                searchField.setVisibility(View.GONE);
                searchSeparator.setVisibility(View.GONE);

            }

            setupAdapter(datarows);
        }
    }


    private void setupAdapter(List<DataRow> datarows) {
        // The first call for a view sets up the layout manager, divider and adapter; onDestroyView
        // nulls topicAdapter, so a recreated view goes through this branch again.
        if (topicAdapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            topicList.setLayoutManager(layoutManager);
            DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(getContext(),
                    layoutManager.getOrientation());
            topicList.addItemDecoration(mDividerItemDecoration);
            topicAdapter = new TopicAdapter(datarows, this, textColor);
            topicList.setAdapter(topicAdapter);
        } else {
            // Only the shown list is replaced here; the adapter's unfiltered copy keeps the rows
            // it was built with.
            topicAdapter.setItems(datarows);
            topicAdapter.notifyDataSetChanged();
        }
    }

    private boolean isLoggedIn() {
        return LoginChecker.isLoggedIn(getContext());
    }

    /**
     * Opens the login screen with the homebutton and restart extras, request code 0.
     */
    private void startLogin() {
        Intent loginIntent = Login.createIntent(getActivity());
        loginIntent.putExtra("homebutton", true);
        loginIntent.putExtra("restart", true);
        startActivityForResult(loginIntent, 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        topicList = null;
        topicAdapter = null;
        checkIcon = null;
        searchSeparator = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Text colour and styles are applied once, when the holder is created, not on each bind.
     */
    private static class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView checkBox;

        public TopicViewHolder(View itemView, int textColor) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_topic);
            checkBox = itemView.findViewById(R.id.cb_topic);
            ViewStyler.applyStyles((ViewGroup) itemView);
            title.setTextColor(textColor);
        }
    }

    /**
     * topics is the list on screen and is changed in place by filter; allTopics is the full set
     * the filter rebuilds from. The adapter is also the callback that receives the toggle result.
     */
    private static class TopicAdapter extends RecyclerView.Adapter implements View.OnClickListener,
            ActivityFeedRepository.Callback {
        private List<DataRow> topics;
        private List<DataRow> allTopics; // za filter
        /**
         * Weak, so rows being bound or clicked do not keep a destroyed fragment alive; each use
         * checks or reads it again.
         */
        private WeakReference<SubscribeFragment> fragmentRef;
        private int textColor;

        public TopicAdapter(List<DataRow> topics, SubscribeFragment fragment, int textColor) {
            this.topics = topics;
            this.allTopics = new ArrayList<>(topics); // za filter
            fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.layout_topic_list_item, parent, false);
            return new TopicViewHolder(view, textColor);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only a "Subscribed" value of exactly "1" draws the check; null, blank, "0" or
            // anything else draws the empty box.
            DataRow topic = topics.get(position);
            TopicViewHolder tvh = (TopicViewHolder) holder;
            tvh.title.setText(topic.values.get("name"));
            String subscribed = topic.values.get("Subscribed");
            if (TextHelper.isBlank(subscribed) ||
                    !"1".equals(subscribed)) {
                tvh.checkBox.setImageDrawable(AppCompatResources.getDrawable(
                        fragmentRef.get().getContext(), R.drawable.ic_uncheck));
            } else {
                if ("1".equals(subscribed)
                        && fragmentRef.get() != null) {
                    // Uses the icon prepared by LoadTopicsTask when it is ready; before that each
                    // bind builds a tinted check with navbarColor.
                    if (fragmentRef.get().checkIcon == null) {
                        tvh.checkBox.setImageDrawable(ViewStyler.getTintedDrawable(
                                fragmentRef.get().getContext(), R.drawable.ic_check,
                                ThemeColors.getColor("navbarColor")));
                    } else {
                        tvh.checkBox.setImageDrawable(fragmentRef.get().checkIcon);
                    }
                }
            }
            // The row is kept as the item view's tag, so onClick gets the DataRow without looking
            // up an adapter position.
            tvh.itemView.setTag(topic);
            tvh.itemView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return topics == null ? 0 : topics.size();
        }

        /**
         * Logged-in users get the feed's loading indicator and a background toggle; other users
         * are sent to login and no toggle starts.
         */
        @Override
        public void onClick(View view) {
            if (fragmentRef.get() == null) {
                return;
            }
            Object tag = view.getTag();
            if (tag instanceof DataRow) {
                if (fragmentRef.get().isLoggedIn()) {
                    setLoadingVisible(true);
                    subscribeInBackground(fragmentRef.get().getContext().getApplicationContext(),
                            (DataRow) tag, this);
                } else {
                    fragmentRef.get().startLogin();
                }
            }
        }

        /**
         * Only does something when the fragment in contentbox1 is an ActivityFeedFragment;
         * otherwise the call is ignored.
         */
        private void setLoadingVisible(boolean visible) {
            if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null) {
                return;
            }
            FragmentManager fm = fragmentRef.get().getActivity().getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.contentbox1);
            if (fragment instanceof ActivityFeedFragment) {
                if (visible) {
                    ((ActivityFeedFragment) fragment).showLoading();
                } else {
                    ((ActivityFeedFragment) fragment).hideLoading();
                }
            }
        }

        /**
         * Runs the toggle on a new plain thread; its outcome comes back through callback.onResult,
         * which here is this adapter.
         */
        private void subscribeInBackground(final Context context, final DataRow row,
                                           final ActivityFeedRepository.Callback callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ActivityFeedRepository().toggleTopicSubscription(context,
                            row, callback);
                }
            }).start();
        }

        @Override
        public void onResult(Object item, Object extra) {
            if (item == null || extra == null) {
                setLoadingVisible(false);
                return;
            }
            DataRow topic = (item instanceof DataRow) ? (DataRow) item : null;
            boolean subscribed = (extra instanceof Boolean) && (boolean) extra;
            if (subscribed) {
                String currentStatus = topic.values.get("Subscribed");
                boolean shouldSubscribe =
                        TextHelper.isBlank(currentStatus) ||
                                !"1".equals(currentStatus);
                if (shouldSubscribe) {
                    topic.values.put("Subscribed", "1");
                } else {
                    topic.values.put("Subscribed", "0");
                }
                notifyDataSetChanged();

                // Only when notifyResult is set is the changed row passed on, so the feed fragment
                // can update that topic.
                if (fragmentRef.get() != null && fragmentRef.get().notifyResult
                        && fragmentRef.get().getActivity() != null) {
                    FragmentManager fm = fragmentRef.get().getActivity().getSupportFragmentManager();
                    Fragment fragment = fm.findFragmentById(R.id.contentbox1);
                    if (fragment instanceof ActivityFeedFragment) {
                        ((ActivityFeedFragment) fragment).refreshTopic(topic);
                    }
                }
            }
            setLoadingVisible(false);
        }

        public void setItems(List<DataRow> topics) {
            this.topics = topics;
        }

        /**
         * Matches the lowercase query as a substring of each lowercase name, in allTopics order;
         * for example "car" keeps "Car Care" and drops "Tires". A blank query brings back all
         * topics.
         */
        public void filter(String query) {
            if (TextHelper.isBlank(query)) {
                topics.clear();
                topics.addAll(allTopics);
            } else {
                query = query.toLowerCase(Locale.getDefault());
                if (query.length() == 0) {
                    topics.clear();
                    topics.addAll(allTopics);
                } else {
                    topics.clear();
                    for (DataRow topic : allTopics) {
                        // Each row in allTopics is expected to have a "name" value, since it is
                        // lowercased without a check.
                        String nameLower = topic.values.get("name")
                                .toLowerCase(Locale.getDefault());
                        if (nameLower.contains(query)) {
                            topics.add(topic);
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Loads the topic rows in the background and hands them to showTopics, whether the task
     * finishes or is cancelled.
     */
    private static class LoadTopicsTask extends AsyncTask<Void, Void, List<DataRow>> {
        private WeakReference<SubscribeFragment> fragmentRef;

        public LoadTopicsTask(SubscribeFragment fragment) {
            // keep a weak reference so we don't cause leak
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<DataRow> doInBackground(Void... voids) {
            SubscribeFragment fragment = fragmentRef.get();
            // A fragment that is gone, or not attached to a context, makes the task return null,
            // which showTopics shows as no content.
            Context context = fragment != null ? fragment.getContext() : null;
            if (context == null) {
                return null;
            }
            // The check icon is built here as well, so binds can reuse it instead of tinting it
            // again.
            fragment.checkIcon = ViewStyler.getTintedDrawable(context,
                    R.drawable.ic_check, ThemeColors.getColor("navbarColor"));
            return new ActivityFeedRepository().
                    fetchTopics(context.getApplicationContext(), false);
        }

        @Override
        protected void onPostExecute(List<DataRow> topics) {
            super.onPostExecute(topics);
            if (fragmentRef.get() != null) {
                fragmentRef.get().showTopics(topics);
            }
        }

        @Override
        protected void onCancelled(List<DataRow> topics) {
            super.onCancelled(topics);
            if (fragmentRef.get() != null) {
                fragmentRef.get().showTopics(topics);
            }
        }
    }
}
