/*
 * An ArrayAdapter over a mixed list: String entries become section separators, ListItem entries
 * become rows with a title, subtitles, an icon or initials, and optionally a selection checkbox.
 * allItems keeps the unfiltered entries given to the constructor. The Filter matches against
 * allItems and republishes the result through clear and addAll, dropping separators that have no
 * matching item left under them. Selected item ids live in one list shared with
 * CheckChangeListener, which adds and removes ids, tints the row and reports to the
 * SelectionListener. setSelectedIds swaps in the caller's list, which the listener then changes in
 * place.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SectionListAdapter extends ArrayAdapter<Object> {


    protected SelectionListener selectionListener;
    protected boolean checkable;
    protected List<String> selectedIds = new ArrayList<>();
    /**
     * The theme text colour is read once, when the adapter is created.
     */
    protected int textColor = ThemeColors.getColor("textcolor");
    private static class ViewHolder {
        TextView title;
        TextView subtitle1;
        TextView subtitle2;
        TextView initial;
        ImageView icon;
        CheckBox checkBox;
    }


    protected int layoutResId;
    /**
     * 0 shows the item's image; any other value shows initials taken from the title instead.
     */
    protected int initialsMode = 0;

    /**
     * allItems gets its own copy of the entries at construction, so filtering always starts from
     * this original set.
     */
    public SectionListAdapter(final Context ctx, final List<Object> list, final int initialsMode, SelectionListener listener, boolean checkable) {
        super(ctx, 0, list);
        this.initialsMode = initialsMode;
        this.selectionListener = listener;
        this.checkable = checkable;
        allItems.addAll(list);
        imageLoader = new ImageLoader(ctx);
    }

    public SectionListAdapter(final Context ctx, final List list, SelectionListener listener, boolean checkable) {
        this(ctx, list, 0, listener, checkable);
    }

    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    protected ImageLoader imageLoader; // Loads images into the row icons

    @Override
    public View getView(final int position, View row, final ViewGroup parent) {
        final Object o = getItem(position);

        // detect and handle ListItem
        if (o instanceof ListItem) {
            ListItem listItem = (ListItem) o;

            // Items tagged "childcount:0" use the checkbox cell, all others the plain cell. The
            // row tag "tlo" plus the layout id lets a recycled row be reused only for the same
            // layout. Separator rows are tagged "sep", so they never match and are inflated again.
            if(listItem.tags.contains("childcount:0")){
                layoutResId = R.layout.cell_tcobject_checkbox;
            }else{
                layoutResId = R.layout.cell_tcobject;
            }
            // check if we need to inflate a new view or reuse
            if (row == null || row.getTag() == null || !row.getTag().equals("tlo" + layoutResId)) {
                // inflate a new view
                row = LayoutInflater.from(getContext()).inflate(layoutResId, null);
                // Styling is applied only when a row is freshly inflated; a recycled row keeps the
                // styling it already has.
                ViewStyler.style((TextView) row.findViewById(android.support.v4.R.id.text));
                ViewStyler.style((TextView) row.findViewById(R.id.initial));
                ViewStyler.style((TextView) row.findViewById(R.id.sub1));
                ViewStyler.style((TextView) row.findViewById(R.id.sub2));
                row.setTag("tlo" + layoutResId); // mark that this view can be reused
            }

            // bind the inflated (or recycled) view
            final ViewHolder holder = new ViewHolder();
            // A new holder is filled on every call, because the row tag holds the layout marker
            // and not the holder.
            holder.title = (TextView) row.findViewById(android.support.v4.R.id.text);
            holder.initial = (TextView) row.findViewById(R.id.initial);
            holder.subtitle1 = (TextView) row.findViewById(R.id.sub1);
            holder.subtitle2 = (TextView) row.findViewById(R.id.sub2);
            holder.icon = (ImageView) row.findViewById(android.support.v4.R.id.icon);
            holder.checkBox = (CheckBox) row.findViewById(R.id.checkbox);



            // In checkable mode only the title and checkbox are shown; the subtitles are not bound
            // then, so they stay hidden.
            if(checkable){
                // The icon can still become visible further down when the item has an image URL.
                holder.initial.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.subtitle1.setVisibility(View.GONE);
                holder.subtitle2.setVisibility(View.GONE);
            }

            // Colors
            holder.title.setTextColor(textColor);
            holder.subtitle1.setTextColor(textColor);
            holder.subtitle2.setTextColor(textColor);
            // The background is reset here so a recycled row does not keep an earlier item's
            // selection tint; the checkbox branch sets it again.
            row.setBackgroundColor(Color.TRANSPARENT);

            setTextOrHide(holder.title, listItem.getTitle());
            if (!checkable) {
                setTextOrHide(holder.subtitle1, listItem.getSubtitle1());
                setTextOrHide(holder.subtitle2, listItem.getSubtitle2());
            }

            // The icon stays hidden unless the image URL is non-null, and that holds in checkable
            // mode too.
            holder.icon.setVisibility(View.GONE);
            if (listItem.getImageUrl() != null) {

                holder.icon.setVisibility(View.VISIBLE);

                if (holder.initial != null) {
                    holder.initial.setVisibility(View.GONE);
                }


                if (initialsMode == 0) {
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                    holder.initial.setVisibility(View.VISIBLE);

                    // "Grand Hotel Plaza" gives "GH", "hotel" gives "H". An empty title gives no
                    // initials.
                    String[] titleSplit = listItem.getTitle().trim().split(" +");
                    String initials = "";

                    initials = (titleSplit[0].length() > 0 ? titleSplit[0].substring(0, 1) : "")
                            + (titleSplit.length > 1 ? titleSplit[1]
                            .substring(0, 1) : "");

                    holder.initial.setText(initials.toUpperCase());

                }

                // An empty URL still shows the icon or initials but starts no load. The
                // layout-param size is passed as height first, then width.
                if (!listItem.getImageUrl().equals("")) {

                    int height = holder.icon.getLayoutParams().height;
                    int width = holder.icon.getLayoutParams().width;
                    imageLoader.displayImage(listItem.getImageUrl(), holder.icon, height, width);
                }
            }

            if(holder.checkBox != null){

                // The listener is replaced before setChecked. Otherwise a recycled checkbox would
                // report the change to the previous item's listener and id. Restoring the checked
                // state can itself fire the new listener. That call changes no ids, because the
                // state already matches selectedIds, but it still notifies selectionListener.
                holder.checkBox.setOnCheckedChangeListener(new CheckChangeListener(listItem.getItemId(), row));
                if(selectedIds.contains(listItem.getItemId())){
                    row.setBackgroundColor(Color.parseColor("#ff00ddff"));
                    holder.checkBox.setChecked(true);
                }else{
                    row.setBackgroundColor(Color.TRANSPARENT);
                    holder.checkBox.setChecked(false);
                }


            }
        }

        // detect and handle separators (Strings)
        else if (o.getClass() == String.class) {
            // inflate a separator view
            row = LayoutInflater.from(getContext()).inflate(R.layout.separator, parent, false);
            // Separators are inflated anew on every call, with background and text colours taken
            // from the theme.
            TextView sep = (TextView) row.findViewById(android.support.v4.R.id.text);
            row.setTag("sep"); // mark as a separator view
            ViewStyler.style(sep);
            sep.setBackgroundColor(ThemeColors.getColor("seperatorBackgroundColor"));
            sep.setTextColor(ThemeColors.getColor("separatorTextColor"));
            sep.setText((String) o);
        }

        // detect unknown list items and return a blank view
        else {
            // An entry that is neither a ListItem nor a String is shown as an empty view.
            row = new View(getContext());
        }

        return row;
    }

    /**
     * Hides on null and shows the view again otherwise, so a recycled row is shown for each item
     * with text; an empty string is shown.
     */
    protected void setTextOrHide(TextView view, String text) {
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    List<Object> allItems = new ArrayList<Object>(); // Unfiltered items used for searches

    @Override
    public Filter getFilter() {

        return new Filter(){
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(final CharSequence constraint, final FilterResults results) {

                // publishResults runs on the UI thread and replaces the adapter contents. For an
                // empty query, the list passed in is allItems itself.
                final List<Object> filtered = (List<Object>) results.values;
                clear();
                addAll(filtered);
                notifyDataSetChanged();

            }

            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {

                // The query is lower-cased once; matching below lower-cases each title and search
                // text to compare against it.
                final String filterString = constraint.toString().toLowerCase();
                final FilterResults results = new FilterResults();
                // We implement here the filter logic
                final List<Object> filtered = new ArrayList<Object>();
                final List<Object> all = new ArrayList<Object>();

                // An empty query restores every original entry, separators included.
                if (filterString == null || filterString.toString().length() <= 0) {
                    results.count = allItems.size();
                    results.values = allItems;
                } else {
                    // We perform filtering operation

                    // check if there is a non-ascii char
                    boolean hasNonAscii = false;
                    int l = filterString.length();
                    for (int i = 0; i < l; i++) {
                        // A single character above 0x7F marks the query as non-ASCII. Titles then
                        // skip LetterFolder.fold and are compared only lower-cased.
                        if (filterString.charAt(i) > 0x7F) {
                            hasNonAscii = true;
                        }
                    }

                    int size = allItems.size();
                    for (int i = 0; i < size; i++) {

                        // Child

                        // Don't filter a separator
                        if (allItems.get(i).getClass() == ListItem.class) {
                            ListItem child = (ListItem) allItems.get(i);
                            String value = child.getTitle().toLowerCase();

                            if (!hasNonAscii) {
                                value = LetterFolder.fold(value);
                            }

                            // An item matches when its (possibly folded) title or its lower-cased
                            // search text contains the query: "ber" matches a title "Berlin". The
                            // search text is never folded.
                            if (value.contains(filterString) || (child.getSearchText() != null && child.getSearchText().toLowerCase().contains(filterString))) {
                                all.add(child);
                            }
                        } else {
                            all.add(allItems.get(i));
                        }
                    }

                    // Check if there is a separator without children
                    size = all.size();
                    // A separator is kept only when the next entry is a ListItem; a separator in
                    // last place is dropped. Example: after filtering, ["A", "B", "C", item2]
                    // keeps only "C" and item2.
                    for (int i = 0; i < size; i++) {
                        Object o = all.get(i);

                        // Keep a separator only if a ListItem follows it
                        if (o.getClass() == String.class) {
                            if (i + 1 < size) {
                                Object check = all.get(i + 1);
                                if (check.getClass() == ListItem.class)
                                    filtered.add(o);
                            }
                        } else {
                            filtered.add(o);
                        }
                    }

                    results.count = filtered.size();
                    results.values = filtered;

                }


                return results;
            }};
    }

    public interface SelectionListener {
        void onSelectionChanged(List<String> selectedIds);
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Bound to one row's item id and view, so a checkbox change updates that id and tints that
     * row.
     */
    protected class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        String itemId;
        View rowView;

        public CheckChangeListener(String itemId, View rowView) {
            this.itemId = itemId;
            this.rowView = rowView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The id list changes only when the new state disagrees with it, so an id is never
            // added twice. The selection listener is called on every change, even when nothing was
            // added or removed.
            if (isChecked && !selectedIds.contains(itemId)) {
                selectedIds.add(itemId);
                rowView.setBackgroundColor(Color.parseColor("#ff00ddff"));
            } else if (!isChecked && selectedIds.contains(itemId)) {
                selectedIds.remove(itemId);
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }

            if(selectionListener != null){
                selectionListener.onSelectionChanged(selectedIds);
            }

        }
    }
}
