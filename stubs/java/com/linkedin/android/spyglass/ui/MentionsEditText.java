// Stand-in for com.linkedin.android.spyglass:spyglass 1.4.0 MentionsEditText (support-library era;
// not served): an EditText that sends the mention query at the cursor to its receiver, inserts
// mentions as coloured spans and reports mentions added and deleted.
package com.linkedin.android.spyglass.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.MentionSpanConfig;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.tokenization.interfaces.Tokenizer;

import java.util.ArrayList;
import java.util.List;

public class MentionsEditText extends EditText {

    private final List<MentionWatcher> mentionWatchers = new ArrayList<>();
    private final List<MentionSpan> mentionSpans = new ArrayList<>();
    private Tokenizer tokenizer;
    private QueryTokenReceiver queryTokenReceiver;
    private MentionSpanConfig mentionSpanConfig = new MentionSpanConfig.Builder().build();
    private boolean editing;

    public MentionsEditText(Context context) {
        this(context, null);
    }

    public MentionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (editing) {
                    return;
                }
                editing = true;
                removeBrokenMentions(text);
                editing = false;
                QueryToken queryToken = getQueryTokenIfValid();
                if (queryToken != null && queryTokenReceiver != null) {
                    queryTokenReceiver.onQueryReceived(queryToken);
                }
            }
        });
    }

    public void setTokenizer(Tokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    public void setQueryTokenReceiver(QueryTokenReceiver queryTokenReceiver) {
        this.queryTokenReceiver = queryTokenReceiver;
    }

    public void setMentionSpanConfig(MentionSpanConfig config) {
        mentionSpanConfig = config;
    }

    public void addMentionWatcher(MentionWatcher watcher) {
        mentionWatchers.add(watcher);
    }

    public QueryToken getQueryTokenIfValid() {
        int cursor = getSelectionStart();
        Editable text = getText();
        if (tokenizer == null || cursor < 0) {
            return null;
        }
        int start = tokenizer.findTokenStart(text, cursor);
        int end = tokenizer.findTokenEnd(text, cursor);
        if (!tokenizer.isValidMention(text, start, end)) {
            return null;
        }
        String tokenString = text.subSequence(start, end).toString();
        return new QueryToken(tokenString, tokenizer.isExplicitChar(tokenString.charAt(0)));
    }

    /** Replaces the query token at the cursor (or inserts at the cursor) with the mention. */
    public void insertMention(Mentionable mention) {
        Editable text = getText();
        int cursor = Math.max(getSelectionStart(), 0);
        int start = cursor;
        int end = cursor;
        if (tokenizer != null && getQueryTokenIfValid() != null) {
            start = tokenizer.findTokenStart(text, cursor);
            end = tokenizer.findTokenEnd(text, cursor);
        }
        String display = mention.getTextForDisplayMode(Mentionable.MentionDisplayMode.FULL);
        MentionSpan span = new MentionSpan(mention, mentionSpanConfig);
        editing = true;
        text.replace(start, end, display + " ");
        text.setSpan(span, start, start + display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editing = false;
        mentionSpans.add(span);
        setSelection(start + display.length() + 1);
        for (MentionWatcher watcher : mentionWatchers) {
            watcher.onMentionAdded(mention, text.toString(), start, start + display.length());
        }
    }

    // A mention whose text was edited is removed whole (FULL_DELETE), then reported deleted.
    private void removeBrokenMentions(Editable text) {
        for (MentionSpan span : new ArrayList<>(mentionSpans)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if (start >= 0 && text.subSequence(start, end).toString().equals(span.getDisplayString())) {
                continue;
            }
            if (start >= 0) {
                text.removeSpan(span);
                text.delete(start, end);
            } else {
                start = end = Math.max(getSelectionStart(), 0);
            }
            mentionSpans.remove(span);
            for (MentionWatcher watcher : mentionWatchers) {
                watcher.onMentionDeleted(span.getMention(), text.toString(), start, end);
            }
        }
    }

    public interface MentionWatcher {
        void onMentionAdded(Mentionable mention, String text, int start, int end);

        void onMentionDeleted(Mentionable mention, String text, int start, int end);

        /**
         * This stub never calls onMentionPartiallyDeleted; the library calls it when a mention is
         * only partly removed under a partial delete style.
         */
        void onMentionPartiallyDeleted(Mentionable mention, String text, int start, int end);
    }
}
