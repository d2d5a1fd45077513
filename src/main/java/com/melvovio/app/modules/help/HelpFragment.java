/*
 * Shows a scrolling list of help cells, each with a localized title, description and icon, chosen
 * by the "screen" argument. onCreateView reads the arguments, builds a list of HelpItem entries
 * for that screen type (and, for question screens, for the like and dislike flags), stores the
 * screen in a field and passes the list to addHelpCells. addHelpCells inflates one alternating
 * cell per item into the content layout. The screen field and layoutInflater must both be set
 * before addHelpCells runs, since it reads them. onDestroyView clears the view references so the
 * next creation inflates a new layout.
 */
package com.melvovio.app.modules.help;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.StringKeys.AskQuestionStrings;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;

public class HelpFragment extends BaseFragment {

    /**
     * Copied from the arguments in onCreateView; addHelpCells reads it to decide which cell layout
     * starts the alternation.
     */
    String screen;
    private LinearLayout contentLayout;
    private LayoutInflater layoutInflater;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ArrayList<HelpItem> items = new ArrayList<HelpFragment.HelpItem>();
		Bundle bundle = getArguments();
		// The arguments must carry a "screen" value because it is compared with equals below; a
		// value matching none of the branches leaves items empty, so no cells are added.
		String screen = bundle.getString("screen");

		// Both flags default to false, so an attendee screen whose arguments set neither shows no
		// cells at all.
		boolean like = bundle.getBoolean("showlike",false);
		boolean dislike= bundle.getBoolean("dislike", false);

		this.screen = screen;

		// rootView is kept until onDestroyView clears it; a kept view is first detached from its
		// old parent so it can be returned and attached again.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.layout_scrollview, container,false);
		}else{
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
		// Stored in a field because addHelpCells inflates every cell with it.
		layoutInflater = getLayoutInflater(savedInstanceState);

		// The lead and checkin screens list the same five tips, while the question screens add
		// like and dislike only when flagged and then the actions of that role.
		if(screen.equals("lead")){
			items.add(new HelpItem("checkin_label_explain_wifi_title","checkin_label_explain_wifi_text",R.drawable.help_wifi));
			items.add(new HelpItem("leadtracking_label_explain_darklocation_title","leadtracking_label_explain_darklocation_text",R.drawable.help_dark_location));
			items.add(new HelpItem("leadtracking_label_explain_reflection_title","leadtracking_label_explain_reflection_text",R.drawable.help_reflection));
			items.add(new HelpItem("leadtracking_label_explain_print_quality_title","leadtracking_label_explain_print_quality_text",R.drawable.help_print));
			items.add(new HelpItem("leadtracking_label_explain_manual_input_title","leadtracking_label_explain_manual_input_text",R.drawable.help_manual_input));
		}else if(screen.equals("checkin")){
			items.add(new HelpItem("checkin_label_explain_wifi_title","checkin_label_explain_wifi_text",R.drawable.help_wifi));
			items.add(new HelpItem("leadtracking_label_explain_darklocation_title","leadtracking_label_explain_darklocation_text",R.drawable.help_dark_location));
			items.add(new HelpItem("leadtracking_label_explain_reflection_title","leadtracking_label_explain_reflection_text",R.drawable.help_reflection));
			items.add(new HelpItem("leadtracking_label_explain_print_quality_title","leadtracking_label_explain_print_quality_text",R.drawable.help_print));
			items.add(new HelpItem("leadtracking_label_explain_manual_input_title","leadtracking_label_explain_manual_input_text",R.drawable.help_manual_input));
		}else if(screen.equals("attendee")){
			// For example, like true and dislike false gives an attendee screen exactly one cell.
			if(like){
				items.add(new HelpItem(AskQuestionStrings.likeQuestionInfo, AskQuestionStrings.likeQuestionDetail, R.drawable.help_icon_like));
			}
			if(dislike){
				items.add(new HelpItem(AskQuestionStrings.dislikeQuestionInfo, AskQuestionStrings.dislikeQuestionDetail, R.drawable.help_icon_dislike));
			}
		}else if(screen.equals("moderator")){
			if(like){
				items.add(new HelpItem(AskQuestionStrings.likeQuestionInfo, AskQuestionStrings.likeQuestionDetail, R.drawable.help_icon_like));
			}
			if(dislike){
				items.add(new HelpItem(AskQuestionStrings.dislikeQuestionInfo, AskQuestionStrings.dislikeQuestionDetail, R.drawable.help_icon_dislike));
			}
			items.add(new HelpItem(AskQuestionStrings.approveQuestionInfo, AskQuestionStrings.approveQuestionDetail, R.drawable.help_icon_approve_question));
			items.add(new HelpItem(AskQuestionStrings.denyQuestionInfo, AskQuestionStrings.denyQuestionDetail, R.drawable.help_icon_deny_question));
			items.add(new HelpItem(AskQuestionStrings.sendToSpeakerInfo, AskQuestionStrings.sendToSpeakerDetail, R.drawable.help_icon_send_to_speaker));
			items.add(new HelpItem(AskQuestionStrings.sendToMonitorInfo, AskQuestionStrings.sendToMonitorDetail, R.drawable.help_icon_sent_to_screen));
			items.add(new HelpItem(AskQuestionStrings.markAsAnsweredInfo, AskQuestionStrings.markAsAnsweredDetail, R.drawable.help_icon_mark_as_answered));
		}else if(screen.equals("speaker")){
			if(like){
				items.add(new HelpItem(AskQuestionStrings.likeQuestionInfo, AskQuestionStrings.likeQuestionDetail, R.drawable.help_icon_like));
			}
			if(dislike){
				items.add(new HelpItem(AskQuestionStrings.dislikeQuestionInfo, AskQuestionStrings.dislikeQuestionDetail, R.drawable.help_icon_dislike));
			}
			items.add(new HelpItem(AskQuestionStrings.markAsAnsweredInfo, AskQuestionStrings.markAsAnsweredDetail, R.drawable.help_icon_mark_as_answered));
		}

		addHelpCells(items);

		return rootView;
	}

	/**
	 * title and description hold localization keys, not display text; addHelpCells resolves them,
	 * and iconRes is a drawable resource id.
	 */
	private class HelpItem {
		public HelpItem(String title, String description, int iconRes) {
			this.title = title;
			this.description = description;
			this.iconRes = iconRes;

		}

		public String title;
		public String description;
		public int iconRes;
	}

	/**
	 * Does nothing when the fragment has no context.
	 */
	private void addHelpCells(ArrayList<HelpItem> items) {
		Context context = getContext();
		if (context == null) {
			return;
		}

		for(int i = 0; i < items.size(); i++){
			HelpItem item = items.get(i);
			int resId;
			LinearLayout child;

			// Question screens start with the inverted cell, the others with the normal one
			if(!screen.equalsIgnoreCase("attendee") && !screen.equalsIgnoreCase("moderator") && !screen.equalsIgnoreCase("speaker")){
				if(i % 2 == 0){
					resId = R.layout.cell_help;
				}else{
					resId = R.layout.cell_help_inverted;
				}
			}else{
				if(i % 2 == 0){
					resId = R.layout.cell_help_inverted;
				}else{
					resId = R.layout.cell_help;
				}
			}
			// Inflated without a parent; addView at the end of the loop attaches it.
			child = (LinearLayout) layoutInflater.inflate(resId, null);

			TextView title = (TextView) child.findViewById(R.id.title);
			title.setText( Localization.getLocalizedValue(context, item.title));

			TextView description = (TextView) child.findViewById(R.id.description);
			description.setText( Localization.getLocalizedValue(context, item.description));

			ImageView image = (ImageView) child.findViewById(R.id.image);
			image.setImageResource(item.iconRes);

			// Only the last cell hides its divider, so the list does not end on a separator; with
			// a single item that is the first cell.
			if(i == items.size()-1){
				View div = child.findViewById(R.id.line);
				div.setVisibility(View.GONE);
			}

			contentLayout.addView(child);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing rootView makes the next onCreateView inflate a new layout instead of reusing
		// the old one.
		layoutInflater = null;
		contentLayout = null;
		rootView = null;
	}
}
