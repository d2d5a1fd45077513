/*
 * Builds the form that names a new group chat for a preset list of participants and creates it on
 * the server. onCreate copies the participant ids from the "participants" argument into
 * participantIds, which both the invitee list query and the save request read. The Save menu item
 * stays hidden until the name field holds text. Tapping Save sends the event id, name, participant
 * ids and a fresh UUID to "conversation/add". The callback stores the returned conversation,
 * subscribes to its channel and, when the response has an id, returns it as the "conversationid"
 * result and navigates back.
 */
package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.ApiRequest2;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ItemLoader;
import com.melvovio.app.utils.JsonSyncHelper;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.Separator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupChatFragment extends BaseListFragment {

    /**
     * Filled only in onCreate, in argument order and with duplicates kept; an empty list still
     * produces a valid request and query below.
     */
    private List<Integer> participantIds = new ArrayList<Integer>();
    /**
     * Null until onCreateOptionsMenu adds the item, so code that touches it has to allow for that.
     */
    private MenuItem saveItem;
    private EditText nameField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();

        // Without arguments or the key the list stays empty, so Save later sends "[]" as
        // registrants.
        if (args != null && args.containsKey("participants")) {
            int[] participants = args.getIntArray("participants");

            for (int id : participants) {
                participantIds.add(id);
            }
        }
    }

    /**
     * Save is shown only while the name has at least one character. Text restored before
     * onCreateOptionsMenu finds no saveItem yet and leaves Save hidden.
     */
    private void updateSaveVisibility() {
        if (saveItem == null) return;
        if (nameField.getText().length() > 0) {
            saveItem.setVisible(true);
        } else {
            saveItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inflated once and kept; a later call reuses it and first detaches it from
        // its old parent, because Android throws when a view that already has a parent is added
        // again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_create_group, container, false);
        } else {
            viewRecreated = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // Style icons
        if (ThemeColors.getColor("navbarColor") == Color.WHITE) {
            ViewStyler.styleIcon(getContext(), R.drawable.icon_group_chat, ThemeColors.getColor("navigationColor"));
        } else {
            ViewStyler.styleIcon(getContext(), R.drawable.icon_group_chat, ThemeColors.getColor("navbarColor"));
        }

        return rootView;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Name field
        nameField = (EditText) view.findViewById(R.id.conversation_name);
        Localization.applyHint(nameField, "inbox_placeholder_groupchat_name");
        // Every edit, including clearing the field, re-runs the visibility check, so Save hides
        // again when the name becomes empty.
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                CreateGroupChatFragment.this.updateSaveVisibility();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Load participants list
        Context context = getContext();
        // getContext is null once the fragment is detached; the list is then not loaded.
        if (context != null) {
            loadParticipants(context);
        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 1 is the value matched by case 1 in onOptionsItemSelected.
        saveItem = menu.add(0, 1, 0, Localization.getLocalizedValue(getContext(), "inbox_action_save"));
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        saveItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                CurrentEvent.getInstance().getEventId();
                final Context context = getContext();
                if (context != null) {
                    // Joins ids with commas and wraps them in brackets: ids 5, 9 and 12 give
                    // "5,9,12" and then "[5,9,12]"; no ids give "[]".
                    String participantsCSV = "";
                    for (int participantId : participantIds) {
                        if (participantsCSV.equals("")) {
                            participantsCSV += participantId;
                        } else {
                            participantsCSV += "," + participantId;
                        }
                    }
                    participantsCSV = "[" + participantsCSV + "]";

                    new ApiRequest2(context, "conversation/add")
                    .addParam("eventid", CurrentEvent.getInstance().getEventId())
                    .addParam("name", nameField.getText().toString())
                    .addParam("registrants", participantsCSV)
                    .addParam("pubnubchannelid", UUID.randomUUID().toString())
                    .setProgressDialog(loadingDialog)
                    .setCallback(new ApiRequest2.Callback() {
                        @Override
                        protected void onReceivedJsonObject (JSONObject json) throws JSONException {
                            super.onReceivedJsonObject(json);

                            // Parse/save conversation object and set as result
                            JsonSyncHelper.saveConversation(json, LoginChecker.getUserId(CreateGroupChatFragment.this.getContext()));

                            String id = null;
                            if (json.has("id")) {
                                // The id is turned into a String because InterestsView reads
                                // "conversationid" with getStringExtra.
                                id = json.getInt("id") + "";
                            }

                            String channelId = null;
                            if (json.has("pubnubchannelid")) {
                                channelId = json.getString("pubnubchannelid");
                            }

                            // Subscribes to the channel id from the response, not the UUID
                            // generated in the request; it is null when the response lacks that
                            // field.
                            PubNubChannels.subscribeChannel((TCActivity) CreateGroupChatFragment.this.getActivity(), channelId);

                            // Without an id no result is set and the form stays open.
                            if (id != null) {
                                Intent intent = new Intent();
                                intent.putExtra("conversationid", id);
                                CreateGroupChatFragment.this.setResult(Activity.RESULT_OK, intent);
                                FormNavigator.goBack(CreateGroupChatFragment.this);
                            }
                        }
                    })
                    .run();
                }
                break;
        }

        // Item 1 also falls through to super, and its return value is what the menu receives.
        return super.onOptionsItemSelected(item);
    }

    private void loadParticipants (Context context) {
        if (context != null) {
            // EventID
            String eventId = CurrentEvent.getInstance().getEventId();

            // List adapter
            ItemLoader.ItemTemplate template = new ItemLoader.ItemTemplate("full_name", null, "imageurl");
            // The user's id drives the ORDER BY: "registrant.id = userId" is 1 for the user and 0
            // for others, so with DESC the user sorts first and the rest follow by full_name.
            String userId = LoginChecker.getSession(context).getValue("id", "");
            String participantsCSV = "";
            // Quotes each id for the IN clause: ids 5 and 9 give "'5','9'".
            for (int participantId : participantIds) {
                if (participantsCSV.equals("")) {
                    participantsCSV += "'" + participantId + "'";
                } else {
                    participantsCSV += ",'" + participantId + "'";
                }
            }

            // Keeps only registrants of the current event with a non-empty first name or name;
            // full_name joins both with a space, and a NULL part becomes empty text.
            List listItems = ItemLoader.query("SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM registrant WHERE registrant.id IN (" + participantsCSV + ") AND (registrant.firstname != '' OR registrant.name != '') AND registrant.eventid = '" + eventId + "' ORDER BY registrant.id = '" + userId + "' DESC, full_name", template, false);
            ListItem.ListItemAdapter listAdapter = new ListItem.ListItemAdapter(context, listItems);
            listAdapter.setLayoutResource(R.layout.cell_tcobject_compact);
            setListAdapter(listAdapter);

            // Separator
            Separator separator = (Separator) rootView.findViewById(R.id.participants_separator);
            if (separator != null) {
                // The label count is the number of rows the query returned, so e.g. three ids with
                // one filtered out show "(2)".
                separator.setText(Localization.getLocalizedValue(context, "inbox_label_invitees") + " (" + listItems.size() + ")");
            }
        }
    }
}
