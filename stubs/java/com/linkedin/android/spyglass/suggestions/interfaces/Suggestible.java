// Stand-in for com.linkedin.android.spyglass:spyglass 1.4.0 (support-library era; not served).
package com.linkedin.android.spyglass.suggestions.interfaces;

import android.os.Parcelable;

public interface Suggestible extends Parcelable {

    String getSuggestiblePrimaryText();

    // The text SuggestionRenderer shows for a suggestion.
    default String getDisplayText() {
        return getSuggestiblePrimaryText();
    }
}
