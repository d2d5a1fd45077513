/*
 * Shows one chat conversation from the local database, lets the user send text, photo and
 * linked-content messages, and keeps the list in step with PubNub broadcasts. onCreateView builds
 * the RecyclerView from conversationmessage rows through refreshMessages, which inserts an unread
 * separator row. onResume registers the broadcast receivers that reload the list, marks the
 * conversation read and publishes its id in PubNubChannels.openConversationId until onPause clears
 * it. The send button switches between photo picking and sending depending on the typed text and
 * pendingImagePath; camera and gallery results are written to a file under external storage,
 * previewed, and uploaded before an image message goes out. MessageAdapter picks a layout for each
 * row from its sender, imageurl, messagepayload and the conversation's flags.
 */
package com.melvovio.app.modules.pubnub;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pubnub.api.PubNubException;
import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.listeners.Callbacks;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.pubnub.views.ChatMessageView;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiRequest2;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ChoiceDialog;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageUtils;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.LoginChecker;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationFragment extends BaseFragment {
    /**
     * Theme colours read in onCreateView; the binding code in MessageAdapter calls ThemeColors
     * again rather than reading these fields.
     */
    int navbarColor;
    int navigationColor;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    /**
     * Rows shown by the adapter, in timestamp order, with the synthetic unread separator placed
     * before the first unread message. getItemCount, getItemViewType and bindMessage all index
     * into this list directly, so it must be replaced before notifyDataSetChanged is called.
     */
    private List<DataRow> messages;
    private String conversationId;
    private EditText messageEditText;
    /**
     * Cached conversation row; callers set it to null to make getConversation read it again from
     * the database after an update.
     */
    private DataRow conversation;
    private MenuItem muteMenuItem;
    /**
     * Absolute path of the image waiting to be sent. While it is non-null, updateSendButton shows
     * the send button and a send click uploads the image instead of sending plain text.
     */
    private String pendingImagePath;

    /**
     * typeSelfText has the value 0, the same as typeDefault, so an own message with neither
     * imageurl nor messagepayload, which getItemViewType returns as typeDefault, is inflated with
     * the self text layout.
     */
    private final int typeSelfText = 0;
    private final int typeSelfImage = 1;

    /**
     * Permission request codes passed by checkCameraPermission and checkGalleryPermission and
     * matched again in onRequestPermissionsResult.
     */
    private final int cameraRequestCode = 64;
    private final int galleryRequestCode = 65;

    /**
     * Item ids given to the options menu items and compared in onOptionsItemSelected.
     */
    private final int menuMuteId = 1;
    private final int menuLeaveId = 2;

    /**
     * View type codes returned by getItemViewType and matched in createMessageHolder and
     * bindMessage; typeImage has the same value as typeSelfImage.
     */
    private final int typeDefault = 0;
    private final int typeImage = 1;
    private final int typeLinked = 2;
    private final int typeText = 3;
    private final int typeImageOther = 4;
    private final int typeLinkedOther = 5;
    private final int typeGroupText = 6;
    private final int typeGroupImage = 7;
    private final int typeGroupLinked = 8;
    private final int typeSeparator = 10;
    private final int typeFullImage = 11;

    /**
     * Value stored under "type" in the synthetic separator row; getItemViewType maps it to
     * typeSeparator before looking at any other column.
     */
    private final String unreadSeparatorType = "unread_separator";
    private DataRow unreadSeparator = null;

    /**
     * Request code for the launcher screen opened from the attachment context menu;
     * onActivityResult matches it as case 9.
     */
    private final int launcherRequestCode = 9;
    /**
     * Id of the current registrant, loaded in onResume; getItemViewType compares each row's
     * senderid to it to tell own messages from others'.
     */
    private String myUserId = "";
    private int counter = 0;
    /**
     * Display names keyed by sender id, filled from the registrant table on the first bind of a
     * group row and reused for the fragment's lifetime.
     */
    private HashMap<String,String> senderNames = new HashMap();
    /**
     * Set to false in onCreateView when the messaging settings have enablechat "0"; it then hides
     * the mute and leave menu items and the members header link.
     */
    private boolean chatEnabled = true;

    /**
     * Lazily loads the conversation row. The id comes from the hosting activity's "id" intent
     * extra on first use, and the row stays cached until a caller resets conversation to null.
     */
    private DataRow getConversation() {
        if (conversation == null) {
            if (conversationId == null) {
                conversationId = getActivity().getIntent().getStringExtra("id");
            }
            conversation = DatabaseHelper.queryFirst("conversation", "id", conversationId);
        }
        return conversation;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context act = getContext();
        if (act != null) {
            // Both receivers are registered on every resume and unregistered in onPause, so
            // broadcasts only reach this fragment while it is resumed.
            PubNubChannels.registerReceiver(act, "TC.PUBNUB.loading_channels_completed", loadingChannelsReceiver);
            PubNubChannels.registerReceiver(act, "TC.PUBNUB.message_received", messageReceiver);
            // Read before the list is bound again, since getItemViewType depends on it to classify
            // own messages.
            myUserId = LoginChecker.getRegistrantId(act);
        }
        // Exposes the open conversation id to PubNubChannels while the fragment is resumed;
        // onPause puts it back to null.
        PubNubChannels.openConversationId = conversationId;
        updateSendButton();
        // Every stored message of this conversation is marked read on each resume, including ones
        // that arrived while the screen was away.
        markConversationRead();
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof TCActivity) {
            PubNubChannels.loadChannels((TCActivity) activity);
            // Drops the cached row so the action bar title below is built from a fresh database
            // read.
            conversation = null;
            ActionBar ab = ((TCActivity)activity).getSupportActionBar();
            if (!TextHelper.isBlank((TextHelper.getRegistrantName(getConversation())))) {
                ab.setTitle(TextHelper.getRegistrantName(getConversation()));
            }
        }
    }

    /**
     * Writes read = "1" to all conversationmessage rows of the current conversation; the where
     * clause is built as text, so the id goes through sqlLiteral.
     */
    private void markConversationRead() {
        ContentValues values = new ContentValues();
        values.put("read", "1");
        DatabaseHelper.updateRow("conversationmessage", values, "conversationid = " + sqlLiteral(getConversation().getString("id")));
    }

    /**
     * Returns the value as an SQL string literal via DatabaseUtils.sqlEscapeString, e.g. it's
     * becomes 'it''s'; String.valueOf turns a null value into the text "null" first.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Reads muted through getConversation, so callers clear the cache first to see a new value;
     * muteMenuItem must already have been created by onCreateOptionsMenu.
     */
    private void updateMuteTitle() {
        if (getConversation().getValue("muted", "0").equals("1")) {
            muteMenuItem.setTitle(Localization.getLocalizedValue(getContext(), "inbox_label_unmute"));
        } else {
            muteMenuItem.setTitle(Localization.getLocalizedValue(getContext(), "inbox_label_mute"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The item shows the action that a tap will perform: a conversation stored with muted "1"
        // offers unmute, anything else offers mute.
        if (getConversation().getValue("muted", "0").equals("1")) {
            this.muteMenuItem = menu.add(Menu.NONE, menuMuteId, Menu.NONE, Localization.getLocalizedValue(getContext(), "inbox_label_unmute"));
        } else {
            this.muteMenuItem = menu.add(Menu.NONE, menuMuteId, Menu.NONE, Localization.getLocalizedValue(getContext(), "inbox_label_mute"));
        }
        muteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Only group conversations, those without one_on_one_registrant_id, get a leave item.
        if (!getConversation().hasValue("one_on_one_registrant_id")) {
            MenuItem leaveMenuItem = menu.add(Menu.NONE, menuLeaveId, Menu.NONE, Localization.getLocalizedValue(getContext(), "inbox_label_leave"));
            leaveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            if (!chatEnabled) {
                leaveMenuItem.setVisible(false);
            }
        }

        if (!chatEnabled) {
            muteMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles muted: a stored "1" writes "0" and anything else writes "1". The cache is then
        // cleared so updateMuteTitle reads the new value, e.g. after writing "0" the item reads
        // the mute label.
        if (item.getItemId() == menuMuteId) {
            DataRow conversation = getConversation();
            ContentValues values = new ContentValues();
            if (conversation.getValue("muted", "0").equals("1")) {
                values.put("muted", "0");
            } else {
                values.put("muted", "1");
            }
            DatabaseHelper.updateRow("conversation", values, "id = " + sqlLiteral(conversation.getString("id")));
            this.conversation = null;
            updateMuteTitle();
        } else if (item.getItemId() == menuLeaveId) {
            Context act = getContext();
            if (act != null) {
                // Leaving first drops the PubNub subscription and push registration for the
                // conversation's channel, when the host is a BaseActivity, and then asks the
                // server; local rows are removed only once the server answers.
                String pubnubChannelId = getConversation().getString("pubnubchannelid");
                FragmentActivity fa = getActivity();
                if (fa != null && fa instanceof BaseActivity) {
                    BaseActivity ba = (BaseActivity) fa;
                    List<String> channels = new ArrayList<String>();
                    channels.add(pubnubChannelId);
                    TCApplication.getPubNub().unsubscribe().channels(channels).execute();
                    try {
                        // sync() runs the push removal as a blocking call; a PubNubException is
                        // only logged and the leave request below still runs.
                        TCApplication.getPubNub().removePushNotificationsFromChannels().channels(channels).sync();
                    } catch (PubNubException e) {
                        e.printStackTrace();
                    }
                }
                // Sends the conversation id and the current event id to conversation/leave,
                // showing the fragment's loadingDialog while the request runs.
                new ApiRequest2(act, "conversation/leave")
                        .addParam("id", getConversation().getString("id"))
                        .addParam("eventid", CurrentEvent.getInstance().getEventId())
                        .setProgressDialog(loadingDialog).setCallback(new ApiRequest2.Callback() {
                    @Override
                    protected void onReceivedJsonObject(JSONObject object) throws JSONException {
                        super.onReceivedJsonObject(object);
                        // The id from the reply selects the rows deleted from the conversation,
                        // participant and message tables; a reply without an id leaves local data
                        // in place and stays on this screen.
                        if (object.has("id")) {
                            String conversationId = object.getString("id");
                            DatabaseHelper.deleteWhereEquals("conversation", "id", conversationId);
                            DatabaseHelper.deleteWhereEquals("conversationparticipant", "conversationid", conversationId);
                            DatabaseHelper.deleteWhereEquals("conversationmessage", "conversationid", conversationId);
                            FormNavigator.goBack(ConversationFragment.this);
                        }
                    }
                }).run();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registrations done in onResume, so no list reload is triggered while the
        // fragment is paused.
        PubNubChannels.openConversationId = null;
        FragmentActivity act = getActivity();
        if (act != null) {
            LocalBroadcastManager.getInstance(act).unregisterReceiver(messageReceiver);
            LocalBroadcastManager.getInstance(act).unregisterReceiver(loadingChannelsReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root view is kept across view recreations; a retained root is detached from
        // its previous parent before being returned again, and viewRecreated records that reuse.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.recyclerview, container, false);
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewRecreated = true;
        }
        navbarColor = ThemeColors.getColor("navbarColor");
        navigationColor = ThemeColors.getColor("navigationColor");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The list is loaded before the chat settings are read below; refreshMessages looks up
        // messageEditText itself when there are rows.
        refreshMessages();
        DataRow msgSettings = DatabaseHelper.queryFirst("messagingsettings", "eventid", CurrentEvent.getInstance().getEventId());
        messageEditText = (EditText) rootView.findViewById(R.id.editText);
        // Chat stays enabled when the settings row has no enablechat value; only "0", compared
        // case-insensitively, hides the input controls and disables chat.
        if(msgSettings.hasValue("enablechat")) {
            if(msgSettings.getString("enablechat").equalsIgnoreCase("0")) {
                rootView.findViewById(R.id.message_controls).setVisibility(View.GONE);
                chatEnabled = false;
            } else {
                chatEnabled = true;
            }
        }
        // Public conversations get no options menu, so mute and leave are not offered for them.
        if (getConversation().getValue("public", "0").equals("1")) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }
        return rootView;
    }

    /**
     * Reloads the list from the database when PubNubChannels broadcasts that loading channels has
     * completed.
     */
    private BroadcastReceiver loadingChannelsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMessages();
        }
    };

    /**
     * Only a broadcast whose conversationid extra equals this fragment's conversation id triggers
     * a reload.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String conversationId = intent.getStringExtra("conversationid");
            if (conversationId.equals(ConversationFragment.this.conversationId)) {
                reloadMessages();
            }
        }
    };

    /**
     * Rebuilds messages from the stored rows ordered by "timestamp +0", which makes SQLite compare
     * timestamps as numbers. Example: rows with read values 1, 1, 0, 0 and no separator yet give
     * [m1, m2, separator, m3, m4].
     */
    private void refreshMessages() {
        List<DataRow> batch = DatabaseHelper.queryAllOrdered("conversationmessage", "conversationid", getConversation().getString("id"), "timestamp +0");
        messages = new ArrayList();
        //check to see if there are unread messages stored in the batch.
        for (DataRow dr : batch) {
            // The separator is created only while the field is still null and goes before the
            // first row whose read value is "0"; a row with no read value also counts as unread.
            if (unreadSeparator == null) {
                String unread = dr.getValue("read", "0");
                if (unread.equals("0")) {
                    unreadSeparator = new DataRow();
                    unreadSeparator.values.put("type", unreadSeparatorType);
                    messages.add(unreadSeparator);
                }
            }
            messages.add(dr);
        }
        // With no rows the list is hidden and the empty-inbox image and localized text are shown
        // in its place.
        if (messages.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
            ((ImageView)rootView.findViewById(R.id.no_content_img)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_no_messages, null));
            ((TextView)rootView.findViewById(R.id.no_content_text)).setText(Localization.getLocalizedValue(getContext(), "messaging_label_empty_inbox_text"));
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
            updateAdapter();
            // Without a separator the list jumps to its last row; with one it jumps to the
            // separator's index so the first unread message is in view.
            if(unreadSeparator == null) {
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            } else {
                recyclerView.scrollToPosition(messages.indexOf(unreadSeparator));
            }
            messageEditText = (EditText) rootView.findViewById(R.id.editText);
            // Repeats the options menu choice from onCreateView, so a refresh after the
            // conversation row changes keeps the menu in line with its public flag.
            if (getConversation().getValue("public", "0").equals("1")) {
                setHasOptionsMenu(false);
            } else {
                setHasOptionsMenu(true);
            }
        }
    }

    /**
     * Creates the adapter once and attaches it; later calls only notify, since the adapter reads
     * the messages field directly.
     */
    private void updateAdapter() {
        if (adapter == null) {
            adapter = new MessageAdapter();
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * refreshMessages replaces messages with its own ordered query and inserts the separator, then
     * the list smooth-scrolls towards position getItemCount to reach its end.
     */
    private void reloadMessages() {
        messages = DatabaseHelper.queryRaw("SELECT * FROM conversationmessage WHERE conversationid = " + sqlLiteral(getConversation().getString("id")) + " GROUP BY timestamp ORDER BY timestamp");
        refreshMessages();
        recyclerView.smoothScrollToPosition(adapter.getItemCount());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so rootView, messageEditText and recyclerView
        // are already set here.
        Localization.applyHintById(rootView, R.id.editText, "inbox_placeholder_message");
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change re-evaluates whether the right-hand button shows the photo
                // picker or the send action.
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //scroll to bottom when keyboard opens
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom than before means the list got shorter, as happens when the
                // soft keyboard opens; after a 100 ms delay the list scrolls to its last row.
                if (bottom < oldBottom) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }, 100);
                }
            }
        });

        rootView.findViewById(R.id.iv_add_attachment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registering the icon only around openContextMenu shows the attachment menu on a
                // normal click without leaving a long-press menu attached to the icon.
                registerForContextMenu(v);
                getActivity().openContextMenu(v);
                unregisterForContextMenu(v);
            }
        });
        // Only private group conversations with chat enabled get the "tap for more" subtitle;
        // tapping the header opens the members screen for this conversation, titled with its name.
        if (getConversation().getValue("public", "0").equals("0") && !getConversation().hasValue("one_on_one_registrant_id") && chatEnabled) {
            final FragmentActivity act = getActivity();
            if (act != null && act instanceof TCActivity) {
                TCActivity tcact = (TCActivity) act;
                tcact.getSupportActionBar().setSubtitle(Localization.getLocalizedValue(act, "inbox_label_tap_for_more"));
                tcact.getHeaderView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("id", getConversation().getString("id"));
                        FormNavigator.navigateToClassName(act, intent, FormNavigator.MEMBERS_TARGET, TextHelper.getRegistrantName(getConversation()));
                    }
                });
            }
        }
        // allowreply "0" hides the input controls; a missing value counts as "1", so replies are
        // allowed.
        if (getConversation().getValue("allowreply", "1").equals("0")) {
            rootView.findViewById(R.id.message_controls).setVisibility(View.GONE);
        }

        Context act2 = getContext();
        if (act2 != null) {
            // The attach icon is tinted with the navbar colour, matching the tint used for the
            // send and photo buttons.
            ImageView attach = (ImageView) rootView.findViewById(R.id.iv_add_attachment);
            attach.setImageDrawable(ViewStyler.tintDrawable(act2, R.drawable.icon_attach, ThemeColors.getColor("navbarColor")));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Adds one menu item per configured launcher among these six types, using the launcher's
        // numeric id as the item id so onContextItemSelected can find the row again. Types whose
        // launcher id is empty or whose launcher row has no id are left out.
        String[] types = {LauncherHelper.exhibitors, LauncherHelper.sessions, LauncherHelper.speakers, LauncherHelper.sponsors, LauncherHelper.attendees, LauncherHelper.places};
        String eventId = CurrentEvent.getInstance().getEventId();
        for (String type : types) {
            String launcherId = LauncherHelper.getLauncherId(type, eventId);
            if (!launcherId.equals("")) {
                DataRow launcher = DatabaseHelper.queryFirst("launchers", "id", launcherId);
                if (launcher.hasValue("id")) {
                    menu.add(0, Integer.parseInt(launcher.getString("id")), 0, launcher.getString("title"));
                }
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is turned back into a string to look up the launcher; its screen is opened
        // for a result with launcherRequestCode, which onActivityResult passes to
        // handleLeaveResult.
        DataRow launcher = DatabaseHelper.queryFirst("launchers", "id", "" + item.getItemId());
        if (launcher.hasValue("id")) {
            Intent intent = new Intent();
            intent.putExtra("launcherid", launcher.getString("id"));
            FragmentActivity act = getActivity();
            if (act != null) {
                FormNavigator.navigateForResult(act, intent, FormNavigator.LAUNCHER_TARGET, launcher.getString("title"), launcherRequestCode);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Example: with empty text and no pending image the photo button is shown; typing one
     * character or picking an image switches it to the send button. Nothing changes while the
     * fragment has no context.
     */
    private void updateSendButton() {
        Context act = getContext();
        if (act != null) {
            if (messageEditText.getText().toString().length() == 0 && pendingImagePath == null) {
                setupPhotoButton(act);
            } else {
                setupSendButton(act);
            }
        }
    }

    /**
     * Resets the input after a send: empty text, photo button, no pending image, preview cleared
     * and hidden, attachment icon visible again.
     */
    private void clearInput() {
        messageEditText.setText("");
        setupPhotoButton(getContext());
        pendingImagePath = null;
        ImageView preview = (ImageView) rootView.findViewById(R.id.img_preview);
        preview.setImageDrawable(null);
        preview.setVisibility(View.GONE);
        rootView.findViewById(R.id.iv_add_attachment).setVisibility(View.VISIBLE);
    }

    /**
     * The click handler reads the text and pendingImagePath at click time. Plain text goes
     * straight to PubNubChannels and the input is cleared at once; an image is first uploaded
     * through ApiClient.uploadImage and the typed text travels with it as its caption.
     */
    private void setupSendButton(Context act) {
        if (act == null) {
            return;
        }
        ImageView send = (ImageView) rootView.findViewById(R.id.iv_send);
        send.setContentDescription(Localization.getLocalizedValue(act, "messaging_action_send"));
        send.setImageDrawable(ViewStyler.tintDrawable(act, R.drawable.msg_send, ThemeColors.getColor("navbarColor")));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity act = getActivity();
                if (act != null && act instanceof TCActivity) {
                    final String message = messageEditText.getText().toString();
                    if (pendingImagePath == null) {
                        PubNubChannels.sendTextMessage((TCActivity) act, conversationId, message);
                        clearInput();
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.show();
                        }
                        ApiClient.uploadImage(act.getApplicationContext(), pendingImagePath, new Callbacks.ErrorListener() {
                            @Override
                            public void onStart() {
                                if (loadingDialog != null && !loadingDialog.isShowing()) {
                                    loadingDialog.show();
                                }
                            }

                            @Override
                            public void onStart(String s) {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                PubNubChannels.sendImageMessage((TCActivity) act, conversationId, s, message);
                                clearInput();
                            }

                            @Override
                            public void onError(String error) {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                Context context = getContext();
                                if (context != null) {
                                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Turns the right-hand button into the photo button; its click opens a choice dialog whose
     * gallery entry runs checkGalleryPermission and whose take-picture entry runs
     * checkCameraPermission.
     */
    private void setupPhotoButton(Context act) {
        if (act == null) {
            return;
        }
        ImageView send = (ImageView) rootView.findViewById(R.id.iv_send);
        send.setContentDescription(Localization.getLocalizedValue(act, "general_action_add_picture"));
        send.setVisibility(View.VISIBLE);
        send.setImageDrawable(ViewStyler.tintDrawable(act, R.drawable.photos, ThemeColors.getColor("navbarColor")));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChoiceDialog(getContext()).setCameraOption("activityfeed_action_open_gallery", new Runnable() {
                    @Override
                    public void run() {
                        checkGalleryPermission();
                    }
                }).setFirstOption("activityfeed_action_take_picture", new Runnable() {
                    @Override
                    public void run() {
                        checkCameraPermission();
                    }
                }).show();
            }
        });
    }

    private void checkCameraPermission() {
        // When AppUtils.hasPermission reports CAMERA as granted the camera starts at once;
        // otherwise the camera and both storage permissions are checked, and if any is missing all
        // three are requested with cameraRequestCode so the camera starts from
        // onRequestPermissionsResult.
        boolean hasPermission = AppUtils.hasPermission(getContext(), "CAMERA");
        if (!hasPermission) {
            hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                launchCamera();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, cameraRequestCode);
            }
        } else {
            launchCamera();
        }
    }

    private void checkGalleryPermission() {
        // Uses the same CAMERA check and the same three permissions as checkCameraPermission, but
        // requests them with galleryRequestCode and ends in launchGallery.
        boolean hasPermission = AppUtils.hasPermission(getContext(), "CAMERA");
        if (!hasPermission) {
            hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                launchGallery();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, galleryRequestCode);
            }
        } else {
            launchGallery();
        }
    }

    private void launchCamera() {
        // The target folder under external storage is created if needed; if it still does not
        // exist afterwards, a toast is shown and no camera is started.
        File img = new File(Environment.getExternalStorageDirectory() + "/MelvoVio");
        if (!img.exists()) {
            img.mkdirs();
            if (!img.exists()) {
                Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The file name is built from the current day, month, year, hour, minute and second with
        // an English locale, plus ".png".
        pendingImagePath = Environment.getExternalStorageDirectory() + "/MelvoVio/" + new SimpleDateFormat("ddMMyyyyHHmmss", Locale.ENGLISH).format(new Date()) + ".png";
        // Sets the skip-next-logout flag in LoginCredentialStore before control passes to the
        // camera app; launchGallery does the same.
        PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);

        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // The path is also stored in shared preferences, and the file handed to the camera is
        // built from the stored value; handleCameraResult reads it back the same way, so it does
        // not depend on pendingImagePath alone.
        saveImagePath(pendingImagePath);
        File file = new File(loadImagePath());
        // On API 24 and later the file is shared through a FileProvider uri with authority
        // "<package>.fileprovider"; older versions get a plain file uri. The grant flags let the
        // camera app write to that uri.
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, 24 <= Build.VERSION.SDK_INT ? FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file) : Uri.fromFile(file));
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Started on the activity with request code 0; onActivityResult maps 0 to
        // handleCameraResult.
        getActivity().startActivityForResult(intent, 0);
    }

    private void launchGallery() {
        PrefsHelper.LoginCredentialStore.setSkipNextLogout(getContext(), true);
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Picks from the external image store; request code 1 maps to handleGalleryResult in
        // onActivityResult.
        getActivity().startActivityForResult(galleryIntent, 1);
    }

    /**
     * Gallery picks get a new file under /images named with the current milliseconds, creating
     * that folder; a path that is already pending, such as one set by launchCamera, is returned
     * unchanged.
     */
    private String ensurePendingImagePath() {
        if (pendingImagePath == null) {
            pendingImagePath = Environment.getExternalStorageDirectory() + "/images/activity_feed_" + System.currentTimeMillis() + ".png";
            File img = new File(Environment.getExternalStorageDirectory() + "/images");
            img.mkdirs();
        }
        return pendingImagePath;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0], the first of the three requested permissions (CAMERA), decides
        // whether the camera or gallery is launched; the storage results are not looked at.
        if (requestCode == cameraRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            }
        } else if (requestCode == galleryRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchGallery();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than RESULT_OK are ignored, except that a cancelled camera capture (code
        // 0) drops the pending path, so the next updateSendButton shows the photo button again.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    handleCameraResult(intent);
                    break;
                case 1:
                    handleGalleryResult(intent);
                    break;
                case 9:
                    handleLeaveResult(intent);
                    break;
            }
        } else if (requestCode == 0) {
            pendingImagePath = null;
        }
    }

    /**
     * Handles the launcher result (request code 9): a returned "path" extra is sent as a payload
     * message to this conversation; without it nothing is sent.
     */
    private void handleLeaveResult(Intent intent) {
        FragmentActivity act = getActivity();
        if (act != null) {
            if (intent.hasExtra("path")) {
                PubNubChannels.sendPayloadMessage((TCActivity) act, conversationId, intent.getStringExtra("path"));
            }
        }
    }

    private void handleCameraResult(Intent data) {
        Bitmap photo = null;
        // Prefers the full-size file the camera wrote at the stored path; only when that cannot be
        // decoded is the "data" extra bitmap used instead.
        photo = ImageUtils.decodeScaledBitmap(getActivity(), loadImagePath());
        if (photo == null && data != null && data.hasExtra("data")) {
            photo = (Bitmap) data.getExtras().get("data");
        }
        // The photo is rotated by the EXIF data of the stored file and written back as PNG to the
        // same path, so the file later uploaded matches the preview.
        photo = ImageUtils.rotateByExif(photo, loadImagePath());
        ImageUtils.saveAsPng(photo, loadImagePath());
        showImagePreview(photo);
    }

    /**
     * Asks the content resolver for the DATA column of the uri and returns its first value; the
     * result is "" when the cursor is null or has no rows.
     */
    private String getFilePathFromUri(Uri selectedImageUri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
        String picturePath = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return picturePath;
    }

    /**
     * Turns a picked gallery uri into a local file copy. When the uri gives no file path, a copy
     * is first stored in the media store and its path used; if that also fails, a toast is shown
     * and no image becomes pending.
     */
    private void handleGalleryResult(Intent data) {
        Uri selectedImageUri = data.getData();
        String picturePath = getFilePathFromUri(selectedImageUri);
        // fall back to a media store copy when no file path is available
        if (TextHelper.isBlank(picturePath)) {
            Uri selectedImageUri2 = resolveImageUri(getContext().getApplicationContext(), selectedImageUri);
            picturePath = selectedImageUri2 == null ? "" : getFilePathFromUri(selectedImageUri2);
            if (TextHelper.isBlank(picturePath)) {
                Toast.makeText(getActivity(), Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Copies the picked file in 1024-byte chunks into the fragment's own pending path, so the
        // upload and the delete in onDestroy act on this copy rather than on the user's file.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(new File(picturePath));
            out = new FileOutputStream(new File(ensurePendingImagePath()));
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // On success the streams are closed here and again in finally; closing an already
            // closed file stream has no effect.
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or copying shows a toast and returns before a preview is
            // shown; pendingImagePath may already hold the new path at that point.
            Toast.makeText(getActivity(), Localization.getLocalizedValue(getActivity(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        // The preview is decoded from the copy, and showImagePreview then switches the button to
        // send mode.
        Bitmap photo = ImageUtils.decodeScaledBitmap(getActivity(), ensurePendingImagePath());
        showImagePreview(photo);
    }

    /**
     * Closes c when it is non-null, logging an IOException instead of throwing it.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the image behind the given uri and stores a copy of it in the media store.
     *
     * @param inImage the uri of the selected image
     * @return the uri of the media store copy, or null when the uri has no authority
     */
    public static Uri resolveImageUri(Context context, Uri inImage) {
        Uri imgUri = null;
        if (inImage.getAuthority() != null) {
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(inImage);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                imgUri = saveBitmapToMediaStore(context, bmp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imgUri;
    }

    /**
     * MediaStore insertImage stores the bitmap with the title "Title" and returns the new item's
     * uri as text, which is parsed into the returned Uri.
     */
    public static Uri saveBitmapToMediaStore(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Shows the bitmap, hides the attachment icon so only one attachment is pending at a time, and
     * turns the button into the send button.
     */
    private void showImagePreview(Bitmap photo) {
        ImageView preview = (ImageView) rootView.findViewById(R.id.img_preview);
        preview.setImageBitmap(photo);
        preview.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.iv_add_attachment).setVisibility(View.GONE);
        setupSendButton(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ensurePendingImagePath creates a new /images path when none is pending, so this deletes
        // the pending image file if one is set and otherwise only checks a freshly named file.
        File tmp = new File(ensurePendingImagePath());
        if (tmp.exists()) {
            tmp.delete();
        }
    }

    // save the image path
    public void saveImagePath(String filename) {
        // Stores the camera target path under "filename"; commit writes synchronously, so the
        // value is saved before launchCamera reads it back and starts the camera.
        SharedPreferences prefs = getActivity().getSharedPreferences("realtimemessaging", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("filename", filename);
        editor.commit();
    }

    // load the image path
    public String loadImagePath() {
        SharedPreferences prefs = getActivity().getSharedPreferences("realtimemessaging", Context.MODE_PRIVATE);
        // the pending image path is the default value, so a missing entry does not give null
        return prefs.getString("filename", pendingImagePath);
    }

    /**
     * Adapter over the fragment's messages list. Every holder wraps a ChatMessageView, and the
     * holder subclasses differ only in their type, which createMessageHolder chooses per view
     * type.
     */
    public class MessageAdapter extends RecyclerView.Adapter {
        public class MessageHolder extends RecyclerView.ViewHolder {
            public ChatMessageView view;

            public MessageHolder(ChatMessageView view) {
                super(view);
                this.view = view;
            }
        }

        public class TextMessageHolder extends MessageHolder {
            public TextMessageHolder(ChatMessageView view) {
                super(view);
            }
        }

        public class LinkedMessageHolder extends MessageHolder {
            public LinkedMessageHolder(ChatMessageView view) {
                super(view);
            }
        }

        public class ImageMessageHolder extends MessageHolder {
            public ImageMessageHolder(ChatMessageView view) {
                super(view);
            }
        }

        public class GroupImageMessageHolder extends MessageHolder {
            public GroupImageMessageHolder(ChatMessageView view) {
                super(view);
            }
        }

        public class FullImageMessageHolder extends MessageHolder {
            public FullImageMessageHolder(ChatMessageView view) {
                super(view);
            }
        }

        public class SeparatorHolder extends MessageHolder {
            public SeparatorHolder(ChatMessageView view) {
                super(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createMessageHolder only returns MessageHolder subclasses.
            bindMessage((MessageHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMessageHolder(parent, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            // Separator rows are matched first, so they are never classified by sender. Example:
            // senderid "7" that is not the user's, in a group chat, with imageurl set, gives
            // typeGroupImage.
            DataRow row = messages.get(position);
            if (row.getValue("type", "").equals(unreadSeparatorType)) {
                return typeSeparator;
            }
            String senderId = row.getString("senderid");

            // Own messages: an image takes priority over a payload, and a row with neither falls
            // through to typeDefault, which uses the self text layout.
            if (senderId != null && senderId.equals(myUserId)) {
                if (row.hasValue("imageurl")) {
                    return typeSelfImage;
                }
                if (row.hasValue("messagepayload")) {
                    return typeLinked;
                }
            } else {
                // Others' messages in group conversations with a sender other than "0" carry a
                // sender name; a sender of "0" or a one-on-one conversation uses the plain
                // incoming layouts.
                if (!row.getValue("senderid", "0").equals("0") && !getConversation().hasValue("one_on_one_registrant_id")) {
                    if (row.hasValue("imageurl")) {
                        return typeGroupImage;
                    }
                    if (row.hasValue("messagepayload")) {
                        return typeGroupLinked;
                    }
                    return typeGroupText;
                } else {
                    if (row.hasValue("imageurl")) {
                        // Reads the cached field directly rather than through getConversation;
                        // while it is null, the image is shown as typeImageOther instead of full
                        // width.
                        if(conversation != null && conversation.getValue("fromorganizer","0").equals("1")) {
                            return typeFullImage;
                        } else {
                            return typeImageOther;
                        }
                    }
                    if (row.hasValue("messagepayload")) {
                        return typeLinkedOther;
                    }
                    return typeText;
                }
            }
            return typeDefault;
        }

        /**
         * Maps each view type to its layout and holder; any value not listed falls back to the
         * plain incoming text layout with a TextMessageHolder.
         */
        public MessageHolder createMessageHolder(ViewGroup parent, int viewType) {
            MessageHolder holder;
            if (viewType == typeSelfText) {
                ChatMessageView view = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_self, parent, false);
                holder = new SeparatorHolder(view);
            } else if (viewType == typeSelfImage) {
                ChatMessageView view = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_image_self, parent, false);
                holder = new ImageMessageHolder(view);
            } else if (viewType == typeLinked) {
                ChatMessageView view = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_linked_self, parent, false);
                holder = new LinkedMessageHolder(view);
            } else if (viewType == typeText) {
                ChatMessageView view = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message, parent, false);
                holder = new TextMessageHolder(view);
            } else if (viewType == typeImageOther) {
                ChatMessageView view = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_image, parent, false);
                holder = new GroupImageMessageHolder(view);
            } else if(viewType == typeFullImage) {
                ChatMessageView view = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_full_image, parent, false);
                holder = new FullImageMessageHolder(view);
            } else if (viewType == typeLinkedOther) {
                ChatMessageView view = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_linked, parent, false);
                holder = new LinkedMessageHolder(view);
            } else if (viewType == typeGroupText) {
                ChatMessageView view = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_group, parent, false);
                holder = new GroupImageMessageHolder(view);
            } else if (viewType == typeGroupImage) {
                ChatMessageView view = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_image_group, parent, false);
                holder = new GroupImageMessageHolder(view);
            } else if (viewType == typeGroupLinked) {
                ChatMessageView view = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message_linked_group, parent, false);
                holder = new LinkedMessageHolder(view);
            }
            //additional separator layout added for unread messages
            else if(viewType == typeSeparator) {
                ChatMessageView view = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_unread_separator, parent, false);
                holder = new SeparatorHolder(view);
            } else {
                ChatMessageView view = (ChatMessageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_message, parent, false);
                holder = new TextMessageHolder(view);
            }

            return holder;
        }

        /**
         * Separator rows only get the localized unread label and navbar-coloured text and stripes;
         * every other row gets body, time and image url, with full-width loading requested only
         * for typeFullImage.
         */
        public void bindMessage(MessageHolder holder, int position) {
            final DataRow row = messages.get(position);

            if(holder.getItemViewType() == typeSeparator) {
                holder.view.setText(Localization.getLocalizedValue(getContext(), "messaging_label_unread"));
                TextView textView = (TextView) holder.view.findViewById(android.support.v4.R.id.text);
                textView.setTextColor(ThemeColors.getColor("navbarColor"));
                holder.view.findViewById(R.id.left_stripe).setBackgroundColor(ThemeColors.getColor("navbarColor"));
                holder.view.findViewById(R.id.right_stripe).setBackgroundColor(ThemeColors.getColor("navbarColor"));
            }
            else {
                holder.view.setText(row.getString("messagebody"));
                holder.view.setTime(row.getString("timestamp"));
                boolean fullImage = (holder.getItemViewType() == typeFullImage);
                holder.view.loadImage(row.getString("imageurl"), fullImage);
                View bg = holder.view.findViewById(R.id.should_get_bg);

                // Own messages get a bubble tinted with navbarColor, the text bubble for text and
                // linked rows and the image background for image rows. Linked rows bind their
                // payload, while own text and image rows colour text and time with
                // navigationColor.
                if (holder.getItemViewType() == typeSelfText || holder.getItemViewType() == typeSelfImage || holder.getItemViewType() == typeLinked) {
                    if (bg != null) {
                        if (holder.getItemViewType() == typeSelfText || holder.getItemViewType() == typeLinked) {
                            Drawable drawable = getContext().getResources().getDrawable(R.drawable.msg_text_self_bg);
                            drawable.setColorFilter(ThemeColors.getColor("navbarColor"), PorterDuff.Mode.SRC_IN);
                            bg.setBackgroundDrawable(drawable);
                        } else if (holder.getItemViewType() == typeSelfImage) {
                            Drawable drawable = getContext().getResources().getDrawable(R.drawable.msg_background_with_image);
                            drawable.setColorFilter(ThemeColors.getColor("navbarColor"), PorterDuff.Mode.SRC_IN);
                            bg.setBackgroundDrawable(drawable);
                        }
                    }
                    if (holder.getItemViewType() == typeLinked) {
                        holder.view.bind(getActivity(), row.getString("messagebody"), row.getString("messagepayload"), true);
                    } else {
                        TextView textView = (TextView) holder.view.findViewById(android.support.v4.R.id.text);
                        textView.setTextColor(ThemeColors.getColor("navigationColor"));
                        TextView timeView = (TextView) holder.view.findViewById(R.id.timestamp);
                        timeView.setTextColor(ThemeColors.getColor("navigationColor"));
                    }
                } else {
                    // Incoming linked rows, in both one-on-one and group form, bind their payload
                    // with the flag set to false, unlike own linked rows.
                    if (holder.getItemViewType() == typeLinkedOther || holder.getItemViewType() == typeGroupLinked) {
                        holder.view.bind(getActivity(), row.getString("messagebody"), row.getString("messagepayload"), false);
                    }

                    // Group rows show the sender's name, built as "firstname name" from the
                    // registrant table and cached per sender id in senderNames.
                    if (holder.getItemViewType() == typeGroupText || holder.getItemViewType() == typeGroupImage || holder.getItemViewType() == typeGroupLinked) {
                        String senderId = row.getString("senderid");
                        if (!senderNames.containsKey(senderId)) {
                            DataRow registrant = DatabaseHelper.queryFirst("registrant", "id", senderId);
                            senderNames.put(senderId, registrant.getValue("firstname", "") + " " + registrant.getString("name"));
                        }
                        holder.view.setSender(senderNames.get(senderId));
                    }

                    // In public conversations the first child of an incoming row is stretched to
                    // full width, with its right margin set equal to its left.
                    if (conversation.getValue("public", "0").equals("1") && holder.view.getChildCount() > 0) {
                        View v = holder.view.getChildAt(0);
                        if (v != null) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                            lp.rightMargin = lp.leftMargin;
                            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                            v.setLayoutParams(lp);
                        }
                    }
                }
            }

            // Image rows open the Gallery activity with the row's imageurl as the "urls" extra and
            // showClose set, so a tap shows the image on its own screen.
            if (holder.getItemViewType() == typeImageOther || holder.getItemViewType() == typeGroupImage || holder.getItemViewType() == typeSelfImage || holder.getItemViewType() == typeFullImage) {
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), Gallery.class);
                        i.putExtra("urls", row.getValue("imageurl", ""));
                        i.putExtra("showClose", true);
                        startActivity(i);
                    }
                });
            }
        }

        /**
         * The count includes the separator row when present, so it can be one more than the number
         * of stored messages.
         */
        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
