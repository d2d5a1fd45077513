/*
 * Lets the user start a chat with another registrant of the current event. It shows suggested
 * contacts from the local registrant table, excluding the current user. A search submitted through
 * SearchMenu runs RegistrantSearchTask, and when that task calls onCancel the list is reloaded
 * from the tmp_registrant table. Tapping a contact starts a one-to-one chat. The group chat
 * control opens a creation activity whose result (request code 1) opens the new conversation.
 * showContentViews and showStartTypingHint switch between the list area and a placeholder.
 */
package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.listeners.Callbacks;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.tasks.RegistrantSearchTask;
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
import com.melvovio.app.views.SearchMenu;
import com.melvovio.app.views.Separator;

import java.util.ArrayList;
import java.util.List;

public class NewGroupChatFragment extends BaseListFragment implements SearchMenu.SearchListener {

    private SearchMenu searchHelper;
    private List<Integer> selectedRegistrantIds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused. On a repeat call it is detached from its old parent and
        // viewRecreated is set.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message_new_chat, container, false);
        } else {
            viewRecreated = true;
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A new SearchMenu is built each time the menu is created, with this fragment as listener,
        // so onTextChanged and onSubmit arrive here.
        searchHelper = new SearchMenu(getContext(), this);
        searchHelper.setupSearchMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();
        if (context != null) {
            // Runs after onCreateView has set rootView, which loadSuggestedContacts and its
            // helpers look views up in.
            loadSuggestedContacts(context);

            // A white navbar color falls back to the navigation color
            if (ThemeColors.getColor("navbarColor") == Color.WHITE) {
                ViewStyler.tintIcon(context, R.drawable.icon_group_chat, ThemeColors.getColor("navigationColor"));
            } else {
                ViewStyler.tintIcon(context, R.drawable.icon_group_chat, ThemeColors.getColor("navbarColor"));
            }
        }

        Localization.applyTextById(view, R.id.group_chat_control_text, "inbox_action_new_groupchat");
        // Same white-navbar fallback as above, applied to the control's text colour.
        if (ThemeColors.getColor("navbarColor") == Color.WHITE) {
            ViewStyler.tintViewById(R.id.group_chat_control_text, ThemeColors.getColor("navigationColor"), view);
        } else {
            ViewStyler.tintViewById(R.id.group_chat_control_text, ThemeColors.getColor("navbarColor"), view);
        }

        view.findViewById(R.id.group_chat_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                Intent intent = new Intent();
                if (activity != null) {
                    // Request code 1 is the value onActivityResult checks for a created group
                    // chat.
                    FormNavigator.navigateForResult(activity, intent, FormNavigator.GROUP_CHAT_ACTIVITY,
                            Localization.getLocalizedValue(activity, "inbox_title_new_groupchat"), 1);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on an OK result that carries "conversationid". Other results, such as a
        // cancel, leave this screen as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data.hasExtra("conversationid")) {
            String conversationId = data.getStringExtra("conversationid");

            FragmentActivity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent();
                intent.putExtra("id", conversationId);
                // goBack is called before opening the conversation. The conversation row must
                // already exist locally, because its data supplies the title passed to the new
                // screen.
                FormNavigator.goBack(this);
                DataRow conversation = DatabaseHelper.queryFirst("conversation", "id", conversationId);
                FormNavigator.navigateToClassName(activity, intent, FormNavigator.CONVERSATION_ACTIVITY, TextHelper.getRegistrantName(conversation));
            }
        }
    }

    /**
     * Shows the list area first, then queries registrants of the current event. Rows are skipped
     * when they belong to the current user or when firstname and name are both empty. full_name
     * joins the two with IFNULL, so a missing part becomes an empty string, and results are
     * ordered by it. An empty result swaps in the start-typing placeholder.
     */
    private void loadSuggestedContacts(Context context) {
        if (context != null) {
            showContentViews();

            Separator suggestedContactsSeparator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
            suggestedContactsSeparator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);

            suggestedContactsSeparator.setText(Localization.getLocalizedValue(context, "inbox_label_suggested_contacts"));



            String eventId = CurrentEvent.getInstance().getEventId();
            ItemLoader.ItemTemplate registrantItemTemplate = new ItemLoader.ItemTemplate("full_name", null, "imageurl");

            String sql = "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM registrant" +
                    " WHERE (registrant.firstname != '' OR registrant.name != '')" +
                    " AND id != '" + LoginChecker.getCurrentUser(context).getOrDefault("id", "") + "'" +
                    " AND eventid = '" + eventId + "'" +
                    " ORDER BY full_name";

            List<Object> registrants = ItemLoader.loadItems(sql, registrantItemTemplate, false);


            if (registrants.size() == 0) {

                showStartTypingHint();

            } else {
                ListItem.ListItemAdapter registrantLiAdapter = new ListItem.ListItemAdapter(context, registrants);
                registrantLiAdapter.setItemLayout(R.layout.cell_tcobject_compact);

                setListAdapter(registrantLiAdapter);
            }
        }
    }

    /**
     * Same query and display as loadSuggestedContacts, but read from tmp_registrant. An empty
     * result also pops an alert with the no-results text before showing the placeholder.
     */
    private void loadTempSuggestedContacts(Context context) {
        if (context != null) {
            showContentViews();

            Separator suggestedContactsSeparator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
            suggestedContactsSeparator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
            suggestedContactsSeparator.setText(Localization.getLocalizedValue(context, "inbox_label_suggested_contacts"));
            String eventId = CurrentEvent.getInstance().getEventId();
            ItemLoader.ItemTemplate registrantItemTemplate = new ItemLoader.ItemTemplate("full_name", null, "imageurl");

            String sql = "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name FROM tmp_registrant as registrant " +
                    "WHERE (registrant.firstname != '' OR registrant.name != '')" +
                    " AND id != '" + LoginChecker.getCurrentUser(context).getOrDefault("id", "") + "'" +
                    " AND eventid = '" + eventId + "'" +
                    " ORDER BY full_name";

            List<Object> registrants = ItemLoader.loadItems(sql, registrantItemTemplate, false);
            if (registrants.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(Localization.getLocalizedValue(getActivity(),"inbox_error_no_results"));
                builder.show();
                showStartTypingHint();

            } else {
                ListItem.ListItemAdapter registrantLiAdapter = new ListItem.ListItemAdapter(context, registrants);
                registrantLiAdapter.setItemLayout(R.layout.cell_tcobject_compact);

                setListAdapter(registrantLiAdapter);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, final View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Object item = l.getItemAtPosition(position);
        if (item instanceof ListItem) {
            String registrantId = ((ListItem) item).getId();
            PubNubChannels.startChat(getActivity(), registrantId, loadingDialog, this);
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start) {
        // Clearing the text only shows the placeholder. The list is reloaded when an empty keyword
        // is submitted.
        if (s.toString().equals("")) {
            showStartTypingHint();
        }
    }

    @Override
    public void onSubmit(String keyword) {
        Context context = getContext();
        // An empty submission returns to the local suggestions instead of searching.
        if (keyword.equals("")) {
            loadSuggestedContacts(context);
        } else {
            // onBegin shows the loading dialog if it is hidden. onCancel dismisses it and then
            // loads the search results from tmp_registrant. onBegin with a message only dismisses
            // the dialog.
            RegistrantSearchTask task = new RegistrantSearchTask(new Callbacks.CancelListener() {
                @Override
                public void onBegin() {
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                }

                @Override
                public void onCancel() {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    loadTempSuggestedContacts(getContext());
                }

                @Override
                public void onBegin(String message) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            }, getActivity());
            task.execute(keyword);
        }
    }

    /**
     * Hides the separator and group chat control and shows the placeholder with its text and
     * image. The list adapter is left as it was, and showContentViews undoes these visibility
     * changes.
     */
    private void showStartTypingHint() {

        rootView.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.GONE);
        rootView.findViewById(R.id.group_chat_control).setVisibility(View.GONE);
        Localization.applyTextById(rootView, R.id.no_content_text, "inbox_label_start_typing");

        ImageView noContentImg = (ImageView) rootView.findViewById(R.id.no_content_img);
        noContentImg.setImageResource(R.drawable.placeholder_search_contacts);

        rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
    }

    private void showContentViews() {
        rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
        rootView.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.group_chat_control).setVisibility(View.VISIBLE);
    }

}
