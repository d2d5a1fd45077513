// Stand-in for com.linkedin.android.spyglass:spyglass 1.4.0 (support-library era; not served).
package com.linkedin.android.spyglass.mentions;

import android.graphics.Color;

/**
 * Only the text colour; spyglass also keeps background and selected colours.
 */
public class MentionSpanConfig {

    public final int normalTextColor;

    private MentionSpanConfig(int normalTextColor) {
        this.normalTextColor = normalTextColor;
    }

    public static class Builder {
        private int mentionTextColor = Color.parseColor("#00a0dc");

        public Builder setMentionTextColor(int color) {
            mentionTextColor = color;
            return this;
        }

        public MentionSpanConfig build() {
            return new MentionSpanConfig(mentionTextColor);
        }
    }
}
