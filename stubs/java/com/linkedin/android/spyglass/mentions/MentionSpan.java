// Stand-in for com.linkedin.android.spyglass:spyglass 1.4.0 (support-library era; not served):
// the coloured span marking an inserted mention.
package com.linkedin.android.spyglass.mentions;

import android.text.style.ForegroundColorSpan;

public class MentionSpan extends ForegroundColorSpan {

    private final Mentionable mention;

    public MentionSpan(Mentionable mention, MentionSpanConfig config) {
        super(config.normalTextColor);
        this.mention = mention;
    }

    public Mentionable getMention() {
        return mention;
    }

    public String getDisplayString() {
        return mention.getTextForDisplayMode(Mentionable.MentionDisplayMode.FULL);
    }
}
