// Stand-in for com.linkedin.android.spyglass:spyglass 1.4.0 (support-library era; not served):
// a token is the word around the cursor, starting at an explicit character if it has one.
package com.linkedin.android.spyglass.tokenization.impl;

import android.text.Spanned;

import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.tokenization.interfaces.Tokenizer;

public class WordTokenizer implements Tokenizer {

    private final WordTokenizerConfig config;

    public WordTokenizer(WordTokenizerConfig config) {
        this.config = config;
    }

    @Override
    public int findTokenStart(Spanned text, int cursor) {
        int start = cursor;
        // Breaks only at whitespace or an explicit character, so a query is one word; the library
        // also honours configured word-break characters and multi-word queries.
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
            start--;
            if (isExplicitChar(text.charAt(start))) {
                break;
            }
        }
        return start;
    }

    @Override
    public int findTokenEnd(Spanned text, int cursor) {
        int end = cursor;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        return end;
    }

    @Override
    public boolean isValidMention(Spanned text, int start, int end) {
        if (start >= end || text.getSpans(start, end, MentionSpan.class).length > 0) {
            return false;
        }
        return isExplicitChar(text.charAt(start)) || end - start >= config.threshold;
    }

    @Override
    public boolean isExplicitChar(char c) {
        return config.explicitChars.indexOf(c) >= 0;
    }
}
