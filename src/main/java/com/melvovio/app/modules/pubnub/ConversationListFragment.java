/*
 * Shows the signed-in registrant's conversations for the current event, read from the local
 * database, and refreshes them when channel or message broadcasts arrive. onResume loads the list,
 * registers four receivers and, in a TCActivity host, asks PubNubChannels to load channels.
 * onPause unregisters the receivers from LocalBroadcastManager. loadConversations turns each query
 * row into a ListItem and gives the adapter both lists, so the adapter can read the row behind
 * each cell by position to style public, organizer and group conversations. Tapping a row opens
 * that conversation through FormNavigator.
 */
package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.views.LabelView;

import java.util.ArrayList;
import java.util.List;

public class ConversationListFragment extends BaseListFragment {
    /**
     * Rebuilt by every loadConversations call. It holds one ListItem per query row, in row order,
     * so its indexes line up with the adapter's DataRow list.
     */
    private List<Object> conversations;

    /**
     * Shows and styles the loading bar when channel loading starts. The bar is null-checked
     * because the layout may not contain it.
     */
    private BroadcastReceiver channelsLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View loadingBar = getLoadingBar();
            if (loadingBar != null) {
                ViewStyler.styleLoadingBar(getActivity(), loadingBar);
                loadingBar.setVisibility(View.VISIBLE);
            }
        }
    };

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("FRD_REF", "new messages broadcast");
            // Rebuilds the whole list from the database on each message broadcast rather than
            // updating a single row.
            loadConversations();
        }
    };

    private BroadcastReceiver channelsLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hides the bar. The reload is skipped when no list view exists yet.
            if (getLoadingBar() != null)
                getLoadingBar().setVisibility(View.GONE);
            if (getListView() != null) {
                Log.v("FRD_REF", "channels refreshed broadcast");
                loadConversations();
            }
        }
    };

    /**
     * Hides the bar and shows a dialog with the intent's "error" text if there is one, otherwise a
     * localized generic message.
     */
    private BroadcastReceiver channelsErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getLoadingBar() != null) {
                getLoadingBar().setVisibility(View.GONE);
            }

            if (intent.hasExtra("error")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(intent.getStringExtra("error"));
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"));
                builder.show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The new-chat action is added only for signed-in users. Its item id 1 is what
        // onOptionsItemSelected matches.
        if (LoginChecker.isLoggedIn(getContext())) {
            MenuItem item = menu.add(0, 1, 0, Localization.getLocalizedValue(getActivity(), "inbox_title_new_chat"));
            item.setIcon(R.drawable.new_post);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreations. It is detached from its old parent first,
        // because a View with a parent cannot be added to another container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            viewRecreated = true;
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity == null) return;

        Context context = activity.getApplicationContext();
        if (context == null) return;

        // Shows what is already in the database before the channel refresh below reports back.
        loadConversations();

        // Registered on every resume and paired with the unregister calls in onPause, so the
        // receivers only fire while the fragment is resumed.
        PubNubChannels.registerReceiver(context, "TC.PUBNUB.loading_channels_started", channelsLoadingReceiver);
        PubNubChannels.registerReceiver(context, "TC.PUBNUB.loading_channels_completed", channelsLoadedReceiver);
        PubNubChannels.registerReceiver(context, "TC.PUBNUB.loading_channels_error", channelsErrorReceiver);
        PubNubChannels.registerReceiver(context, "TC.PUBNUB.message_received", messageReceiver);

        // Only TCActivity hosts start a channel refresh. Other hosts show the database contents
        // alone.
        if (activity instanceof TCActivity) {
            PubNubChannels.loadChannels((TCActivity) activity);
        }
    }

    @Override
    public void onPause() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(channelsLoadingReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(channelsLoadedReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(channelsErrorReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(messageReceiver);
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 1 is the new-chat item. The return value still comes from super for every item.
        switch (item.getItemId()) {
            case 1:
                openNewConversation();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openNewConversation() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent data = new Intent();
            FormNavigator.navigateToClassName(activity, data, FormNavigator.NEW_CONVERSATION_TARGET, Localization.getLocalizedValue(activity, "inbox_title_new_chat"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns early without an activity or a root view. An empty or null result shows the
     * empty-inbox placeholder instead of the list.
     */
    private void loadConversations() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Keeps current-event conversations that are public with a lastmessage other than the text
        // 'null', or that the current registrant has joined. The joins repeat rows, so GROUP BY
        // collapses them to one per conversation. Public ones sort first, then by newest message
        // time.
        List<DataRow> dataRows = DatabaseHelper.queryRaw("SELECT conversation.* FROM conversation " +
                "LEFT JOIN conversationmessage ON conversationmessage.conversationid = conversation.id " +
                "LEFT JOIN conversationparticipant ON conversationparticipant.conversationid = conversation.id " +
                "LEFT JOIN registrant ON registrant.id = conversationparticipant.registrantid AND registrant.eventid = '" + CurrentEvent.getInstance().getEventId() + "' " +
                "WHERE conversation.eventid = '" + CurrentEvent.getInstance().getEventId() + "' " +
                "AND ((conversation.public != '1') OR (conversation.public = '1' AND conversation.lastmessage != 'null')) " +
                "AND ((registrant.id = '" + LoginChecker.getRegistrantId(activity) + "' AND conversationparticipant.status = 'joined') OR conversation.public = '1') " +
                "GROUP BY conversation.id " +
                "ORDER BY conversation.public DESC, MAX(conversationmessage.timestamp) DESC");

        View view = getView();
        if (view == null) return;

        if (dataRows != null && !dataRows.isEmpty()) {
            View listView = view.findViewById(android.R.id.list);
            listView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.no_content).setVisibility(View.GONE);

            conversations = new ArrayList<>();
            DataRow currentUser = LoginChecker.getCurrentUser(activity);
            // Built as "firstname name", e.g. "Ana" and "Lee" give "Ana Lee". It is compared with
            // the last author below so the user's own messages show no author.
            String username = currentUser.getString("firstname", "") + " " + currentUser.getString("name", "");
            for (DataRow dr : dataRows) {
                String id = dr.getString("id");
                String name = dr.getString("name");
                String passon = dr.getString("lastmessageauthor");
                String body = dr.getString("lastmessage");
                String datestr = dr.getString("lastmessagedate");
                String imageurl = dr.getString("imageurl", "");

                // one-on-one conversations without a name take the other registrant's name and image
                if (name == null && dr.getBoolean("one_on_one_registrant_id")) {
                    DataRow user = DatabaseHelper.queryFirst("registrant", "id", dr.getString("one_on_one_registrant_id", ""));
                    name = user.getString("firstname", "") + " " + user.getString("name", "");
                    if (imageurl.equals("")) imageurl = user.getString("imageurl", "");
                }

                // For organizer conversations the body becomes the localized info text, prefixed
                // with a non-breaking-space entity. When there is no author, the original message
                // text moves into the author slot.
                if (dr.getString("fromorganizer", "0").equals("1")) {
                    if (passon == null)
                        passon = dr.getString("lastmessage");
                    body = "&nbsp;" + Localization.getLocalizedValue(getActivity(), "messaging_label_organizer_info_text");
                }

                // Drops the author line when it just repeats the conversation name or is the
                // current user.
                if (name != null && passon != null && (name.equals(passon) || passon.equals(username))) {
                    passon = null;
                }

                // The stored date is in seconds, possibly fractional, and is scaled to
                // milliseconds: "1.5" becomes 1500. If parsing fails, the raw string is shown.
                if (datestr != null) {
                    try {
                        double dateDouble = Double.valueOf(datestr) * 1000;
                        datestr = TimeFormatter.formatTimestamp(new Double(dateDouble).longValue(), activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ListItem li = new ListItem(id, name, passon, body, datestr, imageurl);
                // Any value other than the exact string "0" is shown as a badge, as text.
                String unreadstr = dr.getString("unreadcount", "0");

                if (dr.getString("muted", "0").equals("1")) {
                    // Muted conversations get a fixed glyph label, white on a transparent
                    // background.
                    li.addLabel(new LabelView(getContext(), "\uD83D\uDD07", Color.WHITE, Color.TRANSPARENT));
                }

                if (!unreadstr.equals("0"))
                    li.addLabel(new LabelView(getContext(), unreadstr, ThemeColors.getColor("navigationColor"), ThemeColors.getColor("navbarColor")));
                conversations.add(li);
            }

            // The rows go in alongside the items so that getView can look up row data at the same
            // position.
            ConversationAdapter adapter = new ConversationAdapter(activity, conversations, dataRows);
            adapter.setItemLayout(R.layout.cell_tcobject_with_right_text);
            setListAdapter(adapter);
        } else {
            // Empty state: hides the list and shows the no-messages image with localized text.
            View listView = view.findViewById(android.R.id.list);
            listView.setVisibility(View.GONE);
            view.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.no_content_img)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_no_messages, null));
            ((TextView) (view.findViewById(R.id.no_content_text))).setText(Localization.getLocalizedValue(getContext(), "messaging_label_empty_inbox_text"));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Object o = l.getItemAtPosition(position);

        FragmentActivity activity = getActivity();
        // The class test is exact, so subclasses of ListItem do not navigate. The conversation id
        // is passed as the "id" extra, and the item title becomes the screen title.
        if (activity != null && o.getClass() == ListItem.class) {
            ListItem item = (ListItem) o;
            Intent data = new Intent();
            data.putExtra("id", item.getId());
            FormNavigator.navigateToClassName(activity, data, FormNavigator.CONVERSATION_TARGET, item.getTitle());
        }
    }

    /**
     * This relies on rootView having been set in onCreateView.
     */
    private View getLoadingBar() {
        // Returns null when the inflated layout has no view with this id.
        return rootView.findViewById(R.id.loading_bar);
    }

    /**
     * Adds per-row styling on top of the base list cell, using the DataRow at the same position as
     * each item.
     */
    private class ConversationAdapter extends ListItem.ListItemAdapter {
        List<DataRow> items;

        public ConversationAdapter(Context context, List objects, List<DataRow> items) {
            super(context, objects);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // Guards against positions that have no matching row.
            if (position < items.size()) {
                final DataRow row = items.get(position);
                // Public conversations get a fixed grey background.
                if (row.getString("public", "0").equals("1"))
                    v.setBackgroundColor(Color.parseColor("#e9e9e9"));

                if (row.getString("fromorganizer", "0").equals("1")) {
                    final TextView subtitle = (TextView) v.findViewById(R.id.sub2);
                    // the info icon is scaled to the measured text height once layout is done
                    subtitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Drawable img = ContextCompat.getDrawable(getActivity(), R.drawable.list_icon_info);
                            // Scales the icon to the subtitle's height and keeps its aspect ratio
                            // using integer math: a 24x24 icon beside a 36-pixel-high subtitle
                            // gets bounds 36x36.
                            img.setBounds(0, 0, (img.getIntrinsicWidth() * subtitle.getMeasuredHeight()) / img.getIntrinsicHeight(), subtitle.getMeasuredHeight());
                            subtitle.setCompoundDrawables(img, null, null, null);
                            int sdk = Build.VERSION.SDK_INT;
                            // The listener is removed only on API 16 and later, where
                            // removeOnGlobalLayoutListener exists. On older versions it stays and
                            // runs again on each layout pass.
                            if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
                                subtitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
                }

                // Conversations with no image that are not one-on-one hide the initial and show
                // the group icon instead.
                if (row.getString("imageurl", "").equals("") && !row.getBoolean("one_on_one_registrant_id")) {
                    v.findViewById(R.id.initial).setVisibility(View.GONE);
                    ImageView iv = (ImageView) v.findViewById(android.support.v4.R.id.icon);
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                        iv.setImageResource(R.drawable.icon_group);
                    }
                }
            }
            return v;
        }
    }
}
