// Stand-in for com.linkedin.android.spyglass:spyglass 1.4.0 (support-library era; not served):
// renders one suggestion (implemented by the in-tree SuggestionRenderer).
package com.linkedin.android.spyglass.suggestions.interfaces;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface SuggestionViewRenderer {

    View getView(Suggestible suggestion, View convertView, ViewGroup parent, Context context,
                 LayoutInflater inflater, Resources resources);
}
