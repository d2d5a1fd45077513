/*
 * Adds a search menu and a Next action to the participant picker inherited from
 * AddParticipantsFragment, whose selectedIds it reads. Next is shown only while at least one
 * attendee is selected. Tapping it passes the selected ids as an int array under "participants" to
 * the group chat creation form, opened for a result with request code 2. When that form returns
 * RESULT_OK with a "conversationid", the id is handed back as this fragment's own result and it
 * navigates back.
 */
package com.melvovio.app.modules.pubnub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.SearchMenu;

/**
 * Shows the attendees that can be picked as participants for a new groupchat.
 */
public class InterestsView extends AddParticipantsFragment {

	/**
	 * A final int with a constant initializer is a compile-time constant, which lets it serve as
	 * the case label in onOptionsItemSelected.
	 */
	private final int nextActionId = 1;
	private MenuItem nextItem;

	private SearchMenu menuHelper;
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuHelper = new SearchMenu(getContext(), this);
        menuHelper.setupSearchMenu(menu, menuInflater);

        Context context = getContext();
        if (context != null) {
            nextItem = menu.add(0, nextActionId, 0, Localization.getLocalizedValue(context, "inbox_action_next"));
            nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Starts hidden; the list click handler shows it once a selection exists.
            nextItem.setVisible(false);
        }
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case nextActionId:
			// Unboxes the selected Integer ids into an int[], since CreateGroupChatFragment reads
			// the extra with getIntArray.
			int[] ids = new int[selectedIds.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = selectedIds.get(i);
			}
			
			Intent intent = new Intent();
			intent.putExtra("participants", ids);
			
			FragmentActivity activity = getActivity();
			if (activity != null) {
                // Request code 2 is the value onActivityResult checks to recognise this form's
                // result.
                FormNavigator.navigateForResult(activity, intent, FormNavigator.createGroupChatClass, Localization.getLocalizedValue(activity, "inbox_title_new_groupchat"), 2);
            }
			break;
		}
		
		// Returns true for every item id, including ones not handled here, without calling super.
		return true;
	}

    @Override
    public void onListItemClick(ListView listView, View clickedView, int position, long id) {
        // The visibility check runs after super, so it sees selectedIds as super leaves it after
        // the click.
        super.onListItemClick(listView, clickedView, position, id);

        showStartTypingHint();
    }

    private void showStartTypingHint() {
        if (selectedIds.size() > 0) {
            nextItem.setVisible(true);
        } else {
            nextItem.setVisible(false);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
        // Only a successful result carrying "conversationid" closes this screen; a cancelled form
        // leaves the picker open with its selection.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data.hasExtra("conversationid")) {
        	Intent resultIntent = new Intent();
        	resultIntent.putExtra("conversationid", data.getStringExtra("conversationid"));
        	setResult(Activity.RESULT_OK, resultIntent);
        	
        	FormNavigator.goBack(this);
        }
    }

}
