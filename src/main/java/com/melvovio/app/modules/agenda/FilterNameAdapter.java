/*
 * Shows location or track rows as a pick list of filter names: the locationname column for
 * Location and the name column for Track. The selected name is drawn in the navbar theme colour
 * and the others in the text colour. Tapping a row stores its name as the selection, passes the
 * row to the FilterSelectListener, redraws, and hides the RecyclerView captured in
 * onAttachedToRecyclerView. Track rows also get a circle tinted from the row's color column. The
 * context used for the fallback colour is captured in onCreateViewHolder.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.agenda.AgendaTypes.ViewKind;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ViewStyler;

import java.util.ArrayList;

public class FilterNameAdapter extends RecyclerView.Adapter<FilterNameAdapter.FilterViewHolder> {
    private ArrayList<DataRow> items;
    private ViewKind filterType;
    private FilterSelectListener listener;
    /**
     * The column that is both shown and compared with selectedValue. Only Location and Track set
     * it, so any other ViewKind leaves the previous key, or null on first construction.
     */
    private String nameKey;
    private Context context;
    private String selectedValue;
    private RecyclerView recyclerView;

    interface FilterSelectListener {
        void onFilterSelected(DataRow row);
    }

    /**
     * When defaultLocation is blank, the first row's name becomes the selection, so items must
     * then hold at least one row.
     */
    public FilterNameAdapter(FilterSelectListener listener, ArrayList<DataRow> items, ViewKind type, String defaultLocation) {
        this.items = items;
        this.listener = listener;
        filterType = type;
        if (filterType == ViewKind.Location) {
            nameKey = "locationname";
        } else if (filterType == AgendaTypes.ViewKind.Track) {
            nameKey = "name";
        }
        if(!TextHelper.isBlank(defaultLocation)){
            selectedValue = defaultLocation;
        }else{
            selectedValue = items.get(0).get(nameKey);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * selectedValue is not reset here, so a name picked in an earlier list stays highlighted if a
     * new row has the same name.
     */
    public void updateItems(ArrayList<DataRow> newItems, ViewKind filterType) {
        items = newItems;
        this.filterType = filterType;
        if (filterType == ViewKind.Location) {
            nameKey = "locationname";
        } else if (filterType == AgendaTypes.ViewKind.Track) {
            nameKey = "name";
        }
        notifyDataSetChanged();
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captured here because binding always follows creation, and the fallback black circle
        // colour needs a context.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_name_item, parent, false);
        FilterViewHolder holder = new FilterViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        holder.nameText.setText(items.get(position).get(nameKey));
        // The row is stored as the tag so the click handler reads whichever row this recycled view
        // currently shows, not the row from when the handler was made.
        holder.itemView.setTag(items.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataRow dr = (DataRow) v.getTag();
                selectedValue = dr.get(nameKey);
                listener.onFilterSelected(dr);
                // Redrawing moves the highlight to the new selection before the list is hidden.
                // recyclerView is the one set in onAttachedToRecyclerView.
                notifyDataSetChanged();
                recyclerView.setVisibility(View.GONE);
            }
        });

        if (filterType == ViewKind.Track) {
            holder.circleImage.setVisibility(View.VISIBLE);
            // mutate() gives this row its own drawable state, so tinting one circle does not
            // recolour the circles in other rows that use the same resource.
            LayerDrawable circleSymbol = (LayerDrawable) holder.circleImage.getDrawable().mutate();
            GradientDrawable shape = (GradientDrawable) circleSymbol.findDrawableByLayerId(R.id.track_circle);
            if (!TextHelper.isBlank(items.get(position).get("color"))) {
                // Color.parseColor takes values such as "#FF0000" (red); a blank color falls back
                // to black.
                shape.setColor(Color.parseColor(items.get(position).get("color")));
            } else {
                shape.setColor(ContextCompat.getColor(context, R.color.black));
            }
        } else {
            holder.circleImage.setVisibility(View.GONE);
        }

        // Comparison ignores case, so a selection of "Hall A" highlights a row named "hall a".
        if (!TextHelper.isBlank(selectedValue) && selectedValue.equalsIgnoreCase(items.get(position).get(nameKey))) {
            ViewStyler.setTextColor(R.id.tv_filter_item_name, ThemeColors.getColor("navbarColor"), holder.itemView);
        } else {
            ViewStyler.setTextColor(R.id.tv_filter_item_name, ThemeColors.getColor("textcolor"), holder.itemView);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ViewKind getFilterType() {
        return filterType;
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView circleImage;

        public FilterViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_filter_item_name);
            circleImage = (ImageView) itemView.findViewById(R.id.iv_track_circle);
            // Default colour set at creation; onBindViewHolder sets the colour again on every
            // bind.
            ViewStyler.setTextColor(R.id.tv_filter_item_name, ThemeColors.getColor("textcolor"), itemView);
        }
    }
}
