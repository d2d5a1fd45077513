package com.melvovio.app.modules.inbox;

import android.content.Context;

import com.melvovio.app.utils.TextHelper;

/**
 * Meeting data shown in the inbox.
 */
public class Meeting {

    /**
     * A meeting's confirmation status as stored with the message ("confirmed", "declined",
     * "awaiting response").
     */
    public static class MeetingStatus {
        private final String status;

        public MeetingStatus(Context context, String status) {
            this.status = status;
        }

        public CharSequence getStatus() {
            return status;
        }

        public boolean hasStatus() {
            return !TextHelper.isBlank(status);
        }

        public String getStatusText() {
            return status.substring(0, 1).toUpperCase() + status.substring(1);
        }
    }
}
