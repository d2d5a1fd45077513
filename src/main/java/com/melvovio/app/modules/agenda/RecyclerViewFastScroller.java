/*
 * Hosts its own vertical RecyclerView of letters and receives its taps. attach must supply the
 * list and its items, and setSections the letters, before the first tap arrives. A tap then scans
 * the list positions for a matching section title.
 */
package com.melvovio.app.modules.agenda;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Letter bar beside the agenda list: a tapped letter scrolls the attached list to the first item
 * whose section title is that letter.
 */
public class RecyclerViewFastScroller extends FrameLayout implements AlphabetAdapter.OnLetterClickListener {

    public interface SectionTitleProvider {
        String getSectionTitle(int position);
    }

    private RecyclerView target;
    private List<ItemCounter> items;
    private List<AlphabetItem> sections;
    private AlphabetAdapter alphabetAdapter;

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        RecyclerView letters = new RecyclerView(context);
        letters.setLayoutManager(new LinearLayoutManager(context));
        alphabetAdapter = new AlphabetAdapter(context, null);
        alphabetAdapter.setListener(this);
        letters.setAdapter(alphabetAdapter);
        addView(letters, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void attach(RecyclerView recyclerView, List<ItemCounter> items) {
        this.target = recyclerView;
        this.items = items;
    }

    /**
     * With refresh false the bar keeps showing its old letters, while taps look up letters by
     * position in this new list.
     */
    public void setSections(List<AlphabetItem> sections, boolean refresh) {
        this.sections = sections;
        if (refresh)
            alphabetAdapter.setLetters(sections);
    }

    @Override
    public void onLetterClick(int index, int pos) {
        // The list's adapter must implement SectionTitleProvider and its layout manager must be a
        // LinearLayoutManager, or these casts throw.
        SectionTitleProvider provider = (SectionTitleProvider) target.getAdapter();
        String letter = sections.get(pos).text;
        // Linear scan over items.size() positions. The first case-insensitive match is scrolled to
        // the top, and no match leaves the list where it is.
        for (int i = 0; i < items.size(); i++) {
            if (letter.equalsIgnoreCase(provider.getSectionTitle(i))) {
                ((LinearLayoutManager) target.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                return;
            }
        }
    }
}
