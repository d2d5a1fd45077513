/*
 * Fills the message detail layout from one of two sources, chosen by the arguments. With an "id"
 * it loads that row from messages and shows its title, its sender and its description rendered
 * from HTML. Without an id it hides title and sender and shows the "text" argument as plain text.
 * Theme colours are applied in both cases.
 */
package com.melvovio.app.modules.inbox;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.database.DatabaseHelper;

/**
 * The inbox detail (FormNavigator.DETAIL): a personal message by its "id", or an announcement's
 * "text".
 */
public class MessageDetailFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.inbox_message_detail, container, false);
		TextView title = (TextView) view.findViewById(R.id.name);
		TextView sender = (TextView) view.findViewById(R.id.sub1);
		TextView text = (TextView) view.findViewById(R.id.text);
		String id = getArguments().getString("id");
		if (id != null) {
			DataRow message = DatabaseHelper.queryFirst("messages", "id", id);
			title.setText(message.getString("title"));
			// The sender falls back to "senderusername" when the row has no "name".
			sender.setText(message.getString("name", message.getString("senderusername")));
			// The description is parsed as HTML; the "" default is passed when the row has none.
			text.setText(Html.fromHtml(message.getString("description", "")));
		} else {
			title.setVisibility(View.GONE);
			sender.setVisibility(View.GONE);
			// Announcement text is set as given, without HTML parsing.
			text.setText(getArguments().getString("text"));
		}
		title.setTextColor(ThemeColors.getColor("titleFontColor"));
		sender.setTextColor(ThemeColors.getColor("textcolor"));
		text.setTextColor(ThemeColors.getColor("textcolor"));
		return view;
	}
}
