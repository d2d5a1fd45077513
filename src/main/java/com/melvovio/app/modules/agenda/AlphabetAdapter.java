/*
 * A RecyclerView adapter that shows a list of AlphabetItem entries as tappable text. Entries
 * flagged bold are drawn in bold. A tap reports the item's own index and its adapter position to
 * an optional OnLetterClickListener. setLetters swaps in a new list and redraws every row.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;

import java.util.List;

public class AlphabetAdapter extends RecyclerView.Adapter<AlphabetAdapter.AlphabetViewHolder> {
    private List<AlphabetItem> letters;
    private Context context;
    private OnLetterClickListener listener;

    public AlphabetAdapter(Context context, List<AlphabetItem> characterList) {
        this.context = context;
        this.letters = characterList;
    }

    public void setListener(OnLetterClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the given list itself and redraws every row; passing null leaves the adapter with zero
     * rows.
     */
    public void setLetters(List<AlphabetItem> c) {
        this.letters = c;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView never asks to bind a position.
        return letters == null ? 0 : letters.size();
    }

    @Override
    public AlphabetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alphabet_layout, parent, false);
        return new AlphabetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlphabetViewHolder holder, int position) {
        // The position is passed along so a tap can report both the item's index and where the row
        // sits.
        holder.bind(letters.get(position), position);
    }

    public class AlphabetViewHolder extends RecyclerView.ViewHolder {
        TextView wordText;

        public AlphabetViewHolder(View v) {
            super(v);
            wordText = (TextView) v.findViewById(R.id.tv_word);
        }

        public void bind(final AlphabetItem item, final int position) {
            // Items that are null or have no text are shown blank and do not respond to taps.
            if (item != null && item.text != null) {
                wordText.setText(item.text);
                wordText.setTypeface(null, item.bold ? Typeface.BOLD : Typeface.NORMAL);
                wordText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener field is read at tap time, so setListener also works for
                        // rows that are already bound. A null listener makes taps do nothing.
                        if (listener != null) listener.onLetterClick(item.index, position);
                    }
                });
            } else {
                // Holders are recycled, so without this reset a blank row would keep the text and
                // click handler of the item it last showed.
                wordText.setText(null);
                wordText.setOnClickListener(null);
            }
        }
    }

    /**
     * Receives the tapped item's index value together with its adapter position.
     */
    public interface OnLetterClickListener {
        void onLetterClick(int index, int pos);
    }
}
