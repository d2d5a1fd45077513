/*
 * Sets a horizontal, non-reversed LinearLayoutManager on creation. CalendarBuilder relies on that
 * type when it casts it to jump to a day, and divides its width among the visible days.
 */
package com.melvovio.app.modules.agenda.horizontalcalendar;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Horizontally scrolling strip of days; CalendarBuilder fills it.
 */
public class HorizontalCalendarView extends RecyclerView {

    public HorizontalCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }
}
