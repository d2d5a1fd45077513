/*
 * Builder collects the range, patterns, colours and options. build fills in the defaults, and the
 * private constructor expands the range into one Calendar per day, attaches the adapter and scroll
 * listener, and applies any preset date. selectedPosition is the one shared selection state.
 * selectDate and a tap both set it and redraw every cell, and each bind derives the colours, bold
 * number, selection bar and dimming from it. The listener hears taps on enabled days and scrolls,
 * never a selection made in code.
 */
package com.melvovio.app.modules.agenda.horizontalcalendar;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shows the days from the range start to its end in a HorizontalCalendarView, daysToShow at a
 * time. Days are selectable when the calendar is enabled or when they are among the enabled
 * dates; tapping one selects it and reports it to the listener.
 */
public class CalendarBuilder {

    private final Builder config;
    private final HorizontalCalendarView calendarView;
    private final List<Calendar> days = new ArrayList<>();
    /**
     * Index into days, or -1 while nothing is selected, so no cell matches.
     */
    private int selectedPosition = -1;
    private CalendarListeners.OnDateSelectedListener listener;

    private CalendarBuilder(Builder config) {
        this.config = config;
        calendarView = (HorizontalCalendarView) config.rootView.findViewById(config.calendarViewId);
        Calendar day = (Calendar) config.start.clone();
        // The end day is included whatever its time of day. Start on day 1 at 10:00 and end on day
        // 3 at 09:00 gives days 1, 2 and 3 at 10:00: day 3 is after end but sameDay with it, and
        // day 4 ends the loop. A start after end gives no days unless both fall on the same day.
        while (!day.after(config.end) || sameDay(day, config.end)) {
            days.add((Calendar) day.clone());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendarView.setAdapter(new DaysAdapter());
        calendarView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires on every scroll, including smooth scrolls started by selectDate.
                if (listener != null)
                    listener.onCalendarScrolled();
            }
        });
        // Runs before any listener can be set, and selectDate never notifies one. A preset date is
        // therefore selected silently, with a jump instead of an animation.
        if (config.selectedDate != null)
            selectDate(config.selectedDate, false);
    }

    public void setOnDateSelectedListener(CalendarListeners.OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void selectToday(boolean animate) {
        selectDate(Calendar.getInstance(), animate);
    }

    /**
     * Only the calendar day counts, not the time. A date outside the range matches nothing and
     * changes neither the selection nor the scroll.
     */
    public void selectDate(Calendar date, boolean animate) {
        for (int i = 0; i < days.size(); i++) {
            if (sameDay(days.get(i), date)) {
                selectedPosition = i;
                calendarView.getAdapter().notifyDataSetChanged();
                if (animate)
                    calendarView.smoothScrollToPosition(i);
                else
                    ((LinearLayoutManager) calendarView.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                return;
            }
        }
    }

    private boolean isEnabled(Calendar day) {
        // When the whole calendar is enabled, enabledDates is ignored. Otherwise a null array
        // leaves every day disabled.
        if (config.enabled)
            return true;
        if (config.enabledDates != null)
            for (Calendar enabledDate : config.enabledDates)
                if (sameDay(enabledDate, day))
                    return true;
        return false;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Compares year and day of year from each Calendar's own fields, so instances in different
        // time zones can disagree about the same instant.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private class DaysAdapter extends RecyclerView.Adapter<DaysAdapter.DayHolder> {

        class DayHolder extends RecyclerView.ViewHolder {
            TextView header, number, name;
            View selectionBar;

            DayHolder(LinearLayout cell) {
                super(cell);
                header = addText(cell, 12);
                number = addText(cell, 20);
                name = addText(cell, 12);
                header.setVisibility(config.showHeader ? View.VISIBLE : View.GONE);
                // The selection is a bar under the day's texts, so they keep their colours.
                selectionBar = new View(cell.getContext());
                // The bar is 3 dp high. At density 2.0 that is Math.round(6.0) = 6 px; at 1.5 it
                // is Math.round(4.5) = 5 px.
                cell.addView(selectionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(3 * cell.getResources().getDisplayMetrics().density)));
            }

            private TextView addText(LinearLayout cell, int sizeSp) {
                TextView text = new TextView(cell.getContext());
                text.setGravity(Gravity.CENTER);
                text.setTextSize(sizeSp);
                cell.addView(text);
                return text;
            }
        }

        @Override
        public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout cell = new LinearLayout(parent.getContext()) {
                // Each day takes its share of the strip's width, also when it is created before
                // the strip has been laid out.
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The strip width is split by integer division. 1080 px over 5 days gives 216
                    // px each, and 1000 px over 3 days gives 333 px, leaving 1 px unused.
                    int width = calendarView.getLayoutManager().getWidth() / config.daysToShow;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            };
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new DayHolder(cell);
        }

        @Override
        public void onBindViewHolder(DayHolder holder, final int position) {
            final Calendar day = days.get(position);
            boolean selected = position == selectedPosition;
            // Checked against the current time on each bind, so the today colour moves to the next
            // day only once the cells are rebound after midnight.
            boolean today = sameDay(day, Calendar.getInstance());
            final boolean enabled = isEnabled(day);

            holder.header.setText(DateFormat.format(config.monthPattern, day));
            holder.number.setText(DateFormat.format(config.dayNumberPattern, day));
            holder.name.setText(DateFormat.format(config.dayNamePattern, day));

            // Selection wins over today. A selected today gets selectedTextColor, an unselected
            // today gets todayColor, and every other day gets textColor.
            int color = selected ? config.selectedTextColor : today ? config.todayColor : config.textColor;
            holder.header.setTextColor(color);
            holder.number.setTextColor(color);
            holder.name.setTextColor(color);
            holder.number.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            // Colour 0 is fully transparent, so only the selected day shows a bar.
            holder.selectionBar.setBackgroundColor(selected ? config.selectedColor : 0);
            // Disabled days are dimmed to 40% and get no click listener, so tapping them selects
            // nothing.
            holder.itemView.setAlpha(enabled ? 1f : 0.4f);
            holder.itemView.setOnClickListener(!enabled ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    // Rebinds every cell, so the previous selection loses its colours and bar.
                    notifyDataSetChanged();
                    // Also reports a day that was already selected.
                    if (listener != null)
                        listener.onDateSelected(day, position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return days.size();
        }
    }

    public static class Builder {
        private final View rootView;
        private final int calendarViewId;
        private Calendar start, end, selectedDate;
        private Calendar[] enabledDates;
        private int daysToShow;
        private String dayNamePattern, dayNumberPattern, monthPattern;
        private boolean showHeader = true;
        private boolean enabled = true;
        private Integer textColor, selectedTextColor, selectedColor, todayColor;

        public Builder(View rootView, int calendarViewId) {
            this.rootView = rootView;
            this.calendarViewId = calendarViewId;
        }

        public Builder setRange(Calendar start, Calendar end) {
            this.start = start;
            this.end = end;
            return this;
        }

        public Builder setDaysToShow(int daysToShow) {
            this.daysToShow = daysToShow;
            return this;
        }

        /**
         * Fills in every value not set yet.
         */
        public Builder setDefaults() {
            // Zero means unset and becomes 5, which also keeps onMeasure from dividing by zero.
            if (daysToShow == 0) daysToShow = 5;
            if (dayNamePattern == null) dayNamePattern = "EEE";
            if (dayNumberPattern == null) dayNumberPattern = "dd";
            if (monthPattern == null) monthPattern = "MMM";
            if (textColor == null) textColor = 0xff888888;
            if (selectedTextColor == null) selectedTextColor = 0xff000000;
            if (selectedColor == null) selectedColor = 0;
            // Copies textColor as it is now. Calling setDefaults and then setTextColor leaves
            // today in the old text colour.
            if (todayColor == null) todayColor = textColor;
            return this;
        }

        public Builder setDayNamePattern(String pattern) {
            this.dayNamePattern = pattern;
            return this;
        }

        public Builder setDayNumberPattern(String pattern) {
            this.dayNumberPattern = pattern;
            return this;
        }

        public Builder setMonthPattern(String pattern) {
            this.monthPattern = pattern;
            return this;
        }

        public Builder setShowHeader(boolean showHeader) {
            this.showHeader = showHeader;
            return this;
        }

        /**
         * false: only the enabled dates can be selected.
         */
        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setTextColors(int textColor, int selectedTextColor) {
            this.textColor = textColor;
            this.selectedTextColor = selectedTextColor;
            return this;
        }

        public Builder setSelectedColor(int color) {
            this.selectedColor = color;
            return this;
        }

        public Builder setTodayColor(int color) {
            this.todayColor = color;
            return this;
        }

        public Builder setSelectedDate(Calendar date) {
            this.selectedDate = date;
            return this;
        }

        /**
         * Only consulted after setEnabled(false).
         */
        public Builder setEnabledDates(Calendar[] dates) {
            this.enabledDates = dates;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public CalendarBuilder build() {
            // Fills only what is still null or zero, so every value set before build is kept.
            setDefaults();
            return new CalendarBuilder(this);
        }
    }
}
