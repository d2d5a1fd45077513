/*
 * Shows one stored note, picked by the "id" fragment argument, and offers an edit action and, when
 * enabled, a share action. onCreateView inflates the layout and reads the id. Each onResume then
 * recolors the text views and reloads the note from the "note" table, so changes saved in the note
 * form appear on return. loadNote fills the title, text, linked item name and image pager, and
 * keeps the row in `row`, which share() reads, so sharing depends on a prior load. The edit action
 * reopens the note form with the note's id, link and event.
 */
package com.melvovio.app.modules.notes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AgendaSession;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AttachmentFiles;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class NoteDetailFragment extends BaseFragment {

	/**
	 * Note id taken from the fragment arguments in onCreateView; every query here looks up this
	 * id.
	 */
	private String id;
	/**
	 * Root view inflated in onCreateView; all view lookups go through it, so none may run before
	 * it is set.
	 */
	private View co;
	/**
	 * Note row from the latest loadNote call; share() reads its title and text.
	 */
	private DataRow row;
	
	/**
	 * Menu item ids that onOptionsItemSelected switches on.
	 */
	private final int MENU_EDIT         = 987;
	private final int MENU_SHARE         = 988;
	
	
    @Override
    public void onResume() {
        super.onResume();
        setTextColors();
		loadNote();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Without this flag onCreateOptionsMenu is never called for this fragment.
    	setHasOptionsMenu(true);
    	
    	super.onCreate(savedInstanceState);
    }
     
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    	MenuItem menuItem = menu.add(0, MENU_EDIT, 0, Localization.getLocalizedValue(getActivity(), "note_action_edit_note"));
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menuItem.setIcon(ViewStyler.tint(getActivity(), R.drawable.icon_notes_nav, ThemeColors.get("navigationColor")));
		
		// the share action is only offered when social sharing is enabled for module "35" of the current event
		if (LauncherHelper.isSocialShareEnabled("35", CurrentEvent.getInstance().getEventId())) {
			menuItem = menu.add(0, MENU_SHARE, 0, Localization.getLocalizedValue(getActivity(), "note_action_share"));
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setIcon(ViewStyler.tint(getActivity(), R.drawable.icon_share, ThemeColors.get("navigationColor")));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		co = inflater.inflate(R.layout.note_detail, container, false);

		// The fragment must be created with an "id" argument; getArguments() is used without a
		// null check.
		id = getArguments().getString("id");
		
		ModuleLoader.loadModule(this, null);
		

		return co;
	}
	private void setTextColors() {
		((TextView) co.findViewById(R.id.tvTitle)).setTextColor(ThemeColors.get("titleFontColor"));
		((TextView) co.findViewById(R.id.tvSub)).setTextColor(ThemeColors.get("separatorTextColor"));
		((TextView) co.findViewById(R.id.tvText)).setTextColor(ThemeColors.get("textcolor"));
	}
	
	private void loadNote() {
		
		// The row is used below without a null check, so the id must match a stored note.
		row = DatabaseHelper.queryFirst("note", "id", id);

		((TCActivity)getActivity()).getSupportActionBar().setTitle(row.get("title"));
		
		TextView tvTitle = (TextView) co.findViewById(R.id.tvTitle);
		tvTitle.setText(row.get("title"));
		tvTitle.setTextColor(ThemeColors.get("textcolor"));
		
		
		TextView tvText = (TextView) co.findViewById(R.id.tvText);
		tvText.setText(row.get("text"));
		tvText.setTextColor(ThemeColors.get("textcolor"));
		
		// Only linked notes carry "type", which names the table holding the linked item, with
		// "typeid" as its id.
		if (row.has("type")) {
			TextView tvSub = (TextView) co.findViewById(R.id.tvSub);
			tvSub.setTextColor(ThemeColors.get("textcolor"));
			// the item the note is attached to
			DataRow linked = DatabaseHelper.queryFirst(row.get("type"), "id", row.get("typeid"));
			// Speakers show first name and name joined by TextHelper.joinWords; any other item
			// shows "name", else "title", else an empty string.
			tvSub.setText(
						"speakers".equalsIgnoreCase(row.get("type")) ?
							TextHelper.joinWords(linked.get("firstname"), linked.get("name"))
						: linked.getOrDefault("name", linked.getOrDefault("title", ""))
				);
		}
		
		loadImages(row);
	}
	
	/**
	 * Opens the note form for this note. Every note sends id and eventid; a note linked to an item
	 * (has type and typeid, and type is not "eventid") also sends type and typeid so the form
	 * keeps the link.
	 */
	public void openLinkedItem(){
		if(id != null){
			DataRow r = DatabaseHelper.queryFirst("note", "id", id);
			
			if(!r.has("typeid") || !r.has("type") || r.get("type").equals("eventid")){
				Intent intent = new Intent();
				intent.putExtra("id", id);
				intent.putExtra("eventid", r.get("eventid"));
				FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.NOTE_FORM, "");
			}else{
				Intent intent = new Intent();
				intent.putExtra("id", id);
				intent.putExtra("type", r.get("type"));
				intent.putExtra("typeid", r.get("typeid"));
				intent.putExtra("eventid", r.get("eventid"));

				FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.NOTE_FORM, "");
			}
		}
	}

	/**
	 * Shows the note's attached images in the pager, or hides the pager when there are none.
	 */
	private void loadImages(DataRow data){
		// A row without an id skips the lookup and leaves the pager's visibility unchanged.
		if (data.has("id")) {
			List<File> files = AttachmentFiles.getFiles(getActivity(), "note", data.get("id"));
			List<String> strFiles = new ArrayList<String>();

			// The adapter takes absolute path strings, so each attachment File is turned into its
			// path.
			if(files.size() != 0) {
				for (File f : files) {
					strFiles.add(f.getAbsolutePath());
				}

				ViewPager pager = (ViewPager) co
						.findViewById(R.id.viewerpager);
				AgendaSession adapter = new AgendaSession(getActivity(),
						strFiles, (LinearLayout) co.findViewById(R.id.pager),
						true);
				pager.setAdapter(adapter);
				pager.setVisibility(View.VISIBLE);
			} else {
				((ViewPager) co.findViewById(R.id.viewerpager)).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Ids other than the two menu items fall through to the super call.
		switch (item.getItemId()) {
			case MENU_EDIT:
				openLinkedItem();
				break;
			case MENU_SHARE:
				share();
				break;
		}
		return super.onContextItemSelected(item);
		
	}
	
	public void share() {
		String title = "";
	
		// The shared text is title and text joined by a newline, or whichever one exists; for
		// title "Booth 12" and text "Ask for demo" it is "Booth 12\nAsk for demo". With neither,
		// only a log line is written.
		if (row.has("title")) {
	
			
			if(row.has("text")) {
				title = row.get("title") + "\n" + row.get("text");
			} else {
				title = row.get("title");
			}
		} else 	if(row.has("text")) {
			title = row.get("text");
		} else {
			AppConfig.Logger.logTagged("Note", "Data not available");
			return;
		}

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, CurrentEvent.getInstance().getEventName(getActivity()));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
		
		// The composed text goes to ShareUtils.shareText along with the localized share label.
		ShareUtils.shareText(getActivity(), title, null
					, Localization.getLocalizedValue(getActivity(), "note_action_share"));
		
		
	}
}
