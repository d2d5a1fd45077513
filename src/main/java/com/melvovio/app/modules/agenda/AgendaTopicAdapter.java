/*
 * Shows agenda topics in a RecyclerView and tracks which are selected in an id-to-name map. Each
 * row is a switch when the view kind is Topic and a checkbox for any other kind. Every topic
 * starts selected. A click adds or removes the row's id, but the last selected id can't be
 * removed, and a toast explains why. After each click the map goes to the listener and every row
 * is rebound, so the checked states and alpha match the map.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.ThemeColors;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AgendaTopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
	/**
	 * Replaced by the constructor's list; the adapter keeps that same list reference.
	 */
	private ArrayList<DataRow> items = new ArrayList<>();
	/**
	 * Keyed by row id with the row name as value, in insertion order; a row counts as selected
	 * when its id has a non-null value here.
	 */
	private LinkedHashMap<String, String> selectedIds = new LinkedHashMap<>();
	private AgendaTypes.ViewKind viewType;
	private OnSelectionChangedListener listener;
	private View currentView;
	private RecyclerView recyclerView;
	private Context context;

	/**
	 * All rows of one adapter share a single type, chosen in getItemViewType from viewType.
	 */
	private final int VIEW_TYPE_TOPIC = 0;
	private final int VIEW_TYPE_TIMELINE = 1;

	public AgendaTopicAdapter(ArrayList<DataRow> items, OnSelectionChangedListener listener, AgendaTypes.ViewKind viewType) {
		this.items = items;
		this.listener = listener;
		this.viewType = viewType;
		// Every row starts selected. Duplicate ids collapse into one entry that keeps the last
		// name seen.
		for (DataRow item : this.items) {
			selectedIds.put(item.get("id"), item.get("name"));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Stays null if viewType matches neither constant; getItemViewType only returns these two.
		RecyclerView.ViewHolder holder = null;
		// Cached for the toasts in onClick and toggleSelection, so a holder must be created before
		// any click is handled.
		context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		switch (viewType) {
			case VIEW_TYPE_TOPIC:
				currentView = inflater.inflate(R.layout.agenda_topic_item, parent, false);
				holder = new TopicViewHolder(currentView);
				break;
			case VIEW_TYPE_TIMELINE:
				currentView = inflater.inflate(R.layout.agenda_timeline_topic_item, parent, false);
				holder = new TimelineViewHolder(currentView);
				break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch (holder.getItemViewType()) {
			case VIEW_TYPE_TOPIC:
				TopicViewHolder topicViewHolder = (TopicViewHolder) holder;
				// The row's DataRow is stored in the view's tag so that onClick can recover its id
				// and name.
				topicViewHolder.switchView.setTag(this.items.get(position));
				topicViewHolder.switchView.setOnClickListener(this);
				topicViewHolder.titleView.setText(this.items.get(position).get("name"));
				// Set selection of topic.

				if (this.selectedIds.get(this.items.get(position).get("id")) != null) {
					// When the id is in selectedIds, the switch is on and the title is fully
					// opaque; otherwise the switch is off and the title is dimmed to half alpha.
					topicViewHolder.switchView.setChecked(true);
					topicViewHolder.titleView.setAlpha(1f);

				} else {
					topicViewHolder.switchView.setChecked(false);
					topicViewHolder.titleView.setAlpha(0.5f);
				}
				break;

			case VIEW_TYPE_TIMELINE:
				TimelineViewHolder timelineViewHolder = (TimelineViewHolder) holder;
				timelineViewHolder.checkBox.setText(this.items.get(position).get("name"));

				timelineViewHolder.checkBox.setTag(this.items.get(position));
				timelineViewHolder.checkBox.setOnClickListener(this);

				// Set selection of topic.
				if (this.selectedIds.get(this.items.get(position).get("id")) != null) {
					// This rebind is also what restores a refused deselect, because the id stays
					// in the map and notifyDataSetChanged brings the row back here.
					timelineViewHolder.checkBox.setChecked(true);
					timelineViewHolder.checkBox.setAlpha(1f);
				} else {
					timelineViewHolder.checkBox.setChecked(false);
					timelineViewHolder.checkBox.setAlpha(0.5f);
				}

				break;
		}

	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		this.recyclerView = recyclerView;
	}

	@Override
	public int getItemViewType(int position) {
		// Same result for every position: for example, ViewKind.Topic gives 0 (switch rows) and
		// any other kind gives 1 (checkbox rows).
		return (this.viewType == AgendaTypes.ViewKind.Topic) ? VIEW_TYPE_TOPIC : VIEW_TYPE_TIMELINE;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the clicked view's id: the checkbox id goes to toggleSelection, and the
		// switch id is handled inline.
		switch (view.getId()) {
			case R.id.check_box_session_group:
				toggleSelection(view);
				break;

			case R.id.switch_topic:
				Switch switchItem = null;
				boolean selected = false;
				// A Switch flips its checked state before its click listener runs, so isChecked is
				// already the new state.
				if (view instanceof Switch) {
					switchItem = (Switch) view;
					selected = switchItem.isChecked();
				}
				DataRow dataRow = (DataRow) view.getTag();
				String id = dataRow.get("id");
				if (selected) {
					if (selectedIds.get(id) == null) { // Doesn't exist
						selectedIds.put(id, dataRow.get("name"));
					}
				} else {
					if (selectedIds.get(id) != null) { // Exists

						// Worked case: with one id left, size is 1, so the id stays and the switch
						// is forced back on.
						if (selectedIds.size() > 1) {
							selectedIds.remove(id);
						} else {
							// At least one topic must stay selected
							switchItem.setChecked(true);
							Toast.makeText(context, Localization.getLocalizedValue(context, "agenda_label_one_should_be_selected"), Toast.LENGTH_LONG).show();
						}
					}
				}
				// The listener gets the live map itself, and true as the second argument.
				listener.onSelectionChanged(this.selectedIds, true);
				// Rebinds every row so all switches and alphas match the map.
				notifyDataSetChanged();
				break;
		}
	}

	/**
	 * Clicks on the row itself toggle the row's CheckBox and pass it here, so its checked state is
	 * the new state.
	 */
	private void toggleSelection(View view) {
		boolean selected = false;
		if (view instanceof CheckBox) {
			selected = ((CheckBox) view).isChecked();
		}
		// Reads the row from the checkbox's tag, which onBindViewHolder sets.
		DataRow dataRow = (DataRow) view.getTag();
		String id = dataRow.get("id");
		if (selected) {
			if (selectedIds.get(id) == null) { // Doesn't exist
				selectedIds.put(id, dataRow.get("name"));
			}
		} else {
			if (selectedIds.get(id) != null) { // Exists

				if (selectedIds.size() > 1) {
					selectedIds.remove(id);
				} else {
					// The checkbox isn't reset here; notifyDataSetChanged below rebinds it as
					// checked because its id is still in the map.
					Toast.makeText(context, Localization.getLocalizedValue(context, "agenda_label_one_should_be_selected"), Toast.LENGTH_LONG).show();
				}
			}
		}
		listener.onSelectionChanged(this.selectedIds, true);
		notifyDataSetChanged();
	}

	class TopicViewHolder extends RecyclerView.ViewHolder {
		private TextView titleView;
		private Switch switchView;

		public TopicViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.text_view_topic_name);
			switchView = (Switch) itemView.findViewById(R.id.switch_topic);

			// Applies the separatorTextColor theme color to the row's header_text view through
			// ViewStyler.
			ViewStyler.styleTextColor(R.id.header_text, ThemeColors.getColor("separatorTextColor"), itemView);
		}
	}

	class TimelineViewHolder extends RecyclerView.ViewHolder {
		private CheckBox checkBox;

		public TimelineViewHolder(View itemView) {
			super(itemView);

			checkBox = (CheckBox) itemView.findViewById(R.id.check_box_session_group);
			checkBox.setTextColor(ThemeColors.getColor("textcolor"));
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// NO_POSITION means the holder is no longer bound to an item, so the click is
					// ignored.
					int position = getAdapterPosition();
					if (position == RecyclerView.NO_POSITION) {
						return;
					}
					view.setTag(items.get(position));
					// toggle doesn't fire the checkbox's click listener, so the selection is
					// updated only once, by the call below.
					checkBox.toggle();
					toggleSelection(checkBox);
				}
			});
		}
	}

	/**
	 * Receives the live selection map after each click.
	 */
	interface OnSelectionChangedListener {
		void onSelectionChanged(LinkedHashMap<String, String> selectedTopics, boolean selected);
	}
}
