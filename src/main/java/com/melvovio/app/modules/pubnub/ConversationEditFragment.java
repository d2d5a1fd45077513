/*
 * Edits an existing conversation's name and participant list. onCreate reads the conversation row
 * named by the "id" argument and fills participantIds with the distinct registrant ids found in
 * its conversationparticipant rows. That list is the shared state for the rest of the screen. The
 * add-participant control hands it to a picker activity, onActivityResult replaces it, and
 * loadParticipantList shows it. The save item sends it to the "conversation/edit" request and,
 * once that succeeds, rewrites the matching local rows and leaves the screen.
 */
package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ApiRequest2;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ItemLoader;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.LoginChecker;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationEditFragment extends BaseListFragment {
    /**
     * Loaded once in onCreate, and read by every later step for its "id" and "pubnubchannelid"
     * columns.
     */
    private DataRow conversation;
    private EditText nameField;
    /**
     * Distinct registrant ids in first-seen order; replaced wholesale when the picker returns.
     */
    private List<Integer> participantIds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // The fragment must be created with arguments holding "id", and a conversation row with
        // that id must exist locally, because the next lines read columns from it straight away.
        String conversationId = args.getString("id");
        conversation = DatabaseHelper.queryFirst("conversation", "id", conversationId);

        List<DataRow> participants = DatabaseHelper.queryAll("conversationparticipant", "conversationid", conversation.getColumn("id"));

        // Each registrantid is parsed as an int, and a value that fails to parse is logged and
        // skipped. Duplicates are dropped, so participant rows 5, 5, 7 give [5, 7].
        for (DataRow p : participants) {
            try {
                int id = Integer.parseInt(p.getColumn("registrantid"));
                if (!participantIds.contains(id)) {
                    participantIds.add(id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls. On a later call it is first detached from its
        // old parent so it can be attached again, and viewRecreated records that this happened.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
        } else {
            viewRecreated = true;
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameField = (EditText) view.findViewById(R.id.conversation_name);
        nameField.setText(TextHelper.getRegistrantName(conversation));

        Localization.applyTextById(view, R.id.add_participant_control_text, "inbox_action_add_participant");

        ImageView addParticipantIcon = (ImageView) view.findViewById(R.id.add_participant_control_img);
        addParticipantIcon.setImageDrawable(ViewStyler.tintIcon(getContext(), R.drawable.icon_add_attendee_to_conversation, ThemeColors.getColor("navbarColor")));

        TextView addParticipantText = (TextView) view.findViewById(R.id.add_participant_control_text);
        addParticipantText.setTextColor(ThemeColors.getColor("navbarColor"));

        view.findViewById(R.id.add_participant_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent();
                    intent.putExtra("conversationId", conversation.getColumn("id"));

                    // Intent extras need a primitive array, so the list is copied into an int[] of
                    // the same order.
                    int[] ids = new int[participantIds.size()];
                    for (int i = 0; i < participantIds.size(); i++) {
                        ids[i] = participantIds.get(i);
                    }

                    intent.putExtra("participants", ids);

                    // Request code 64 must match the check in onActivityResult, or the picked ids
                    // are never applied.
                    FormNavigator.navigateForResult(activity, intent, FormNavigator.ADD_PARTICIPANTS_ACTIVITY,
                            Localization.getLocalizedValue(activity, "inbox_title_add_participants"), 64);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 1 is what onOptionsItemSelected checks to recognise the save action.
        MenuItem menuItem = menu.add(0, 1, 0, Localization.getLocalizedValue(getContext(), "inbox_action_save"));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // A blank name only shows a toast, and no request is sent.
            if (TextHelper.isBlank(nameField.getText().toString())) {
                Toast.makeText(getContext(), Localization.getLocalizedValue(getContext(), "inbox_alert_fill_in_name"), Toast.LENGTH_SHORT).show();
            } else {
                String eventId = CurrentEvent.getInstance().getEventId();
                Context context = getContext();
                if (context != null) {
                    // Builds a bracketed, comma-separated id list for the "registrants" parameter.
                    // For example, ids 3 and 8 become "[3,8]", and an empty list becomes "[]".
                    String participants = "";
                    for (int id : participantIds) {
                        if (participants.equals("")) {
                            participants += id;
                        } else {
                            participants += "," + id;
                        }
                    }

                    participants = "[" + participants + "]";

                    ApiRequest2 request = new ApiRequest2(context, "conversation/edit");
                    request.addParam("id", conversation.getColumn("id"))
                            .addParam("eventid", eventId)
                            .addParam("name", nameField.getText().toString())
                            .addParam("registrants", participants)
                            .addParam("pubnubchannelid", conversation.getColumn("pubnubchannelid"))
                            .setProgressDialog(loadingDialog)
                            .setCallback(new ApiRequest2.Callback() {
                                @Override
                                protected void onReceivedJsonObject(JSONObject jsonObject) throws JSONException {
                                    super.onReceivedJsonObject(jsonObject);
                                    ContentValues values = new ContentValues();
                                    values.put("name", nameField.getText().toString());
                                    DatabaseHelper.updateRow("conversation", values, "id = '" + conversation.getColumn("id") + "'");
                                    DatabaseHelper.deleteWhereEquals("conversationparticipant", "conversationid", conversation.getColumn("id"));

                                    for (int id : participantIds) {
                                        ContentValues registrantChannelValues = new ContentValues();
                                        registrantChannelValues.put("eventid", CurrentEvent.getInstance().getEventId());
                                        registrantChannelValues.put("conversationid", conversation.getColumn("id"));
                                        registrantChannelValues.put("registrantid", "" + id);
                                        registrantChannelValues.put("status", "joined");
                                        DatabaseHelper.insertRow("conversationparticipant", registrantChannelValues);
                                    }

                                    // Leaves the screen only on success, so a failed request keeps
                                    // the user's edits on screen.
                                    FormNavigator.goBack(ConversationEditFragment.this);
                                }
                            }).run();
                }
            }
        }

        // The base result is returned even after save is handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Reloads on every resume so the list reflects the current participantIds.
        super.onResume();

        Context context = getContext();
        if (context != null) {
            loadParticipantList(context);
        }
    }

    private void loadParticipantList(Context context) {
        if (context != null) {
            String eventId = CurrentEvent.getInstance().getEventId();
            ItemLoader.ItemTemplate registrantItemTemplate = new ItemLoader.ItemTemplate("full_name", null, "imageurl");
            String id = LoginChecker.getCurrentUser(context).getOrDefault("id", "");

            // Each id is single-quoted for the SQL IN clause, so 3 and 8 give '3','8'.
            String participants = "";
            for (Integer participantId : participantIds) {
                if (participants.equals("")) {
                    participants += "'" + participantId + "'";
                } else {
                    participants += ",'" + participantId + "'";
                }
            }

            // The current user is listed first
            String sql = "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM registrant" +
                    " WHERE registrant.id IN (" + participants + ")" +
                    " AND (registrant.firstname != '' OR registrant.name != '')" +
                    " AND registrant.eventid = '" + eventId + "'" +
                    " ORDER BY registrant.id = '" + id + "' DESC, full_name";

            // Loads rows using the full_name and imageurl columns named in the template, then
            // shows them with the compact cell layout.
            ArrayList<Object> registrants = ItemLoader.loadItems(sql, registrantItemTemplate, false);
            ListItem.ListItemAdapter registrantLiAdapter = new ListItem.ListItemAdapter(context, registrants);
            registrantLiAdapter.setItemLayout(R.layout.cell_tcobject_compact);

            setListAdapter(registrantLiAdapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker's OK result with code 64 is handled. The returned "registrant_ids"
        // replace the whole list rather than being merged with it, and on OK the result intent is
        // expected to be non-null.
        if (resultCode == Activity.RESULT_OK && requestCode == 64) {
            Context context = getContext();
            int[] participantIds = data.getIntArrayExtra("registrant_ids");
            this.participantIds = new ArrayList<>();
            for (int id : participantIds) {
                this.participantIds.add(id);
            }

            loadParticipantList(context);
        }
    }
}
