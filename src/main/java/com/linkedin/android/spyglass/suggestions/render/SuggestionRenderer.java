/*
 * Builds one suggestion list row by reusing the recycled view when one is given, or else inflating
 * the platform one-line list item. It then writes the suggestion's display text in black on white.
 */
package com.linkedin.android.spyglass.suggestions.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionViewRenderer;

public class SuggestionRenderer implements SuggestionViewRenderer {

    /**
     * Use {@link android.R.layout#simple_list_item_1} as the basis for the list item.
     */
    @Override
    public View getView(Suggestible suggestion, View convertView, ViewGroup parent, Context context, LayoutInflater inflater, Resources resources) {
        View view;
        if (convertView == null) {
            // Passing false means the row is not attached to parent here; the list attaches it
            // itself.
            view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        } else {
            view = convertView;
        }
        // A recycled view that is not a TextView is returned with its old content left unchanged.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(suggestion.getDisplayText());
            textView.setTextColor(Color.BLACK);
            textView.setBackgroundColor(Color.WHITE);
        }
        return view;
    }
}
