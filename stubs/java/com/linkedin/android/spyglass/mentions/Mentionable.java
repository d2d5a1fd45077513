// Stand-in for com.linkedin.android.spyglass:spyglass 1.4.0 (support-library era; not served).
package com.linkedin.android.spyglass.mentions;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

public interface Mentionable extends Suggestible {

    String getTextForDisplayMode(MentionDisplayMode mode);

    MentionDeleteStyle getDeleteStyle();

    enum MentionDisplayMode {
        FULL
    }

    /** FULL_DELETE: removing any character of the mention removes the whole mention. */
    enum MentionDeleteStyle {
        FULL_DELETE
    }
}
