/*
 * Callbacks CalendarBuilder sends when an enabled day is tapped and on every scroll.
 */
package com.melvovio.app.modules.agenda.horizontalcalendar;

import java.util.Calendar;

public class CalendarListeners {

    public interface OnDateSelectedListener {
        void onDateSelected(Calendar date, int position);

        void onCalendarScrolled();
    }
}
