/*
 * Turns a plain string into clickable, coloured spans for hashtags, mentions, URLs, phone numbers,
 * emails and custom prefixes, chosen by integer modes 0 to 5 registered with setModeType. setText
 * runs a regex per mode over the text, wraps each match in a ClickableSpan and installs
 * LinkMovementMethod so the spans receive taps. A tapped span reports its mode, text and range to
 * the LinkClickListener and sets a flag that makes the next performClick return false. Colours,
 * modes and patterns are read when setText runs, so they must be set before it.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import com.melvovio.app.utils.TextHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MelvovioTextView extends AppCompatTextView {

    private int mentionColor = Color.BLUE;
    private int hashtagColor = Color.BLUE;
    private int urlColor = Color.BLUE;
    private int phoneColor = Color.BLUE;
    private int emailColor = Color.BLUE;
    private int customColor = Color.BLUE;
    /**
     * Set by a span tap and cleared by the next performClick. This is state shared between the
     * span callbacks and the view's own click handling.
     */
    private boolean suppressClick = false;

    private LinkClickListener clickListener;
    /**
     * Null until a mode is added, and findMatches then produces no spans. The List overload stores
     * the caller's list as it is.
     */
    private List<Integer> modeTypes;
    private ArrayList<String> customPatterns;

    private static final String phonePattern = android.util.Patterns.PHONE.pattern();
    private static final String emailPattern = android.util.Patterns.EMAIL_ADDRESS.pattern();

    public MelvovioTextView(Context context) {
        super(context);
    }

    public MelvovioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MelvovioTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passing the SpannableString picks TextView's CharSequence overload rather than this one, so
     * there is no recursion. The movement method is what delivers taps to the ClickableSpans.
     */
    public void setText(String text) {
        setText(linkify(text));
        setMovementMethod(new LinkMovementMethod());
    }

    public interface LinkClickListener {
        void onClick(Context context, int mode, String matchedText, int matchedFilterStart, int matchedFilterEnd);
    }

    public void setClickListener(LinkClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Adds a mode once, with duplicates ignored. Modes are matched in the order they were added.
     */
    public void setModeType(int type) {
        if (null == modeTypes) {
            modeTypes = new ArrayList<>();
        }
        if (!modeTypes.contains(type)) {
            modeTypes.add(type);
        }
    }

    public void setModeType(List<Integer> modes) {
        modeTypes = modes;
    }

    public void setColorModeMention(int color) {
        mentionColor = color;
    }

    public void setColorModeHashtag(int color) {
        hashtagColor = color;
    }

    public void setColorModeUrl(int color) {
        urlColor = color;
    }

    public void setColorModePhone(int color) {
        phoneColor = color;
    }

    public void setColorModeEmail(int color) {
        emailColor = color;
    }

    public void setColorModeCustom(int color) {
        customColor = color;
    }

    public void setCustomPattern(ArrayList<String> patterns) {
        customPatterns = patterns;
    }

    private SpannableString linkify(String text) {
        SpannableString linkified = new SpannableString(text);

        for (final LinkMatch linkInfo : findMatches(text)) {
            // The colour is resolved now, so a later setColorMode call affects only text set after
            // that call.
            final int color = colorForMode(linkInfo.type);

            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (null != clickListener) {
                        suppressClick = true;
                        // The listener receives the application context, the mode, and the start
                        // and end after findMatches adjusted them. The text is the full regex
                        // group, which can still include the one leading separator character.
                        clickListener.onClick(getContext().getApplicationContext(), linkInfo.type, linkInfo.text, linkInfo.start, linkInfo.end);
                    }
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    // super applies the standard link styling, then the colour is replaced with
                    // the mode's colour and any background highlight is cleared.
                    super.updateDrawState(paint);
                    paint.setColor(color);
                    paint.bgColor = Color.TRANSPARENT;
                }
            };
            linkified.setSpan(clickSpan, linkInfo.start, linkInfo.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return linkified;
    }

    @Override
    public boolean performClick() {
        boolean performClick;
        // After a span tap, this swallows one click: it returns false without the view's own click
        // handling and resets the flag.
        if (suppressClick) {
            performClick = false;
            suppressClick = false;
        } else {
            performClick = super.performClick();
        }
        return performClick;
    }

    /**
     * Maps 0 hashtag, 1 mention, 2 URL, 3 phone, 4 email and 5 custom, the same numbering as
     * patternForMode. Unknown modes get blue.
     */
    private int colorForMode(int type) {
        int color;
        switch (type) {
            case 0:
                color = hashtagColor;
                break;
            case 1:
                color = mentionColor;
                break;
            case 2:
                color = urlColor;
                break;
            case 3:
                color = phoneColor;
                break;
            case 4:
                color = emailColor;
                break;
            case 5:
                color = customColor;
                break;
            default:
                color = Color.BLUE;
                break;
        }
        return color;
    }

    private List<LinkMatch> findMatches(String text) {
        List<LinkMatch> matches = new LinkedList<>();

        if (null != modeTypes) {
            for (int type : modeTypes) {
                String pattern = patternForMode(type);
                if (!"".equals(pattern)) {
                    Pattern p = Pattern.compile(pattern);
                    Matcher match = p.matcher(text);

                    // Phone matches shorter than 8 characters are dropped, so "12345" gets no
                    // span, but "555-1234567" does.
                    if (3 == type) {
                        while (match.find()) {
                            if (match.group().length() > 7) {
                                matches.add(new LinkMatch(match.start(), match.end(), match.group(), type));
                            }
                        }
                    } else {
                        while (match.find()) {
                            // Skip the leading character consumed by the pattern's prefix group
                            int start = match.start();
                            // The hashtag, mention, custom and URL patterns can consume one
                            // separator before the link. In "hi #tag", the match " #tag" starts at
                            // 2 and is moved to 3, and the end stays at 7. At position 0 there is
                            // no separator, and email matches are left as they are.
                            if (start > 0 && 4 != type) {
                                start += 1;
                            }
                            matches.add(new LinkMatch(start, match.end(), match.group(), type));
                        }
                    }
                }
            }
        }
        return matches;
    }

    private String patternForMode(int type) {
        String pattern;

        switch (type) {
            case 0:
                pattern = "(?:^|\\s|$)#[\\p{L}0-9_]*";
                break;
            case 1:
                pattern = "(?:^|\\s|$)@[\\p{L}0-9_]*";
                break;
            case 2:
                pattern = "(^|[\\s.:;?\\-\\]<\\(])((https?://|www\\.|pic\\.)[-\\w;/?:@&=+$\\|\\_.!~*\\|'()\\[\\]%#,\u263a]+[\\w/#](\\(\\))?)(?=$|[\\s',\\|\\(\\).:;?\\-\\[\\]>\\)])";
                break;
            case 3:
                pattern = phonePattern;
                break;
            case 4:
                pattern = emailPattern;
                break;
            case 5:
                pattern = getCustomRegularExpression();
                break;
            default:
                pattern = "";
                break;
        }
        return pattern;
    }

    /**
     * Joins the non-blank custom prefixes into one regex, each as a whitespace or boundary, then
     * the prefix and word characters. The prefixes are inserted unquoted, so they act as regex
     * syntax.
     */
    private String getCustomRegularExpression() {
        String pattern;

        if (null == customPatterns) {
            pattern = "";
        } else {
            int size = customPatterns.size();

            StringBuilder builder = new StringBuilder();
            // With more than one entry, the alternatives are wrapped in a single group. For
            // entries a and b, the result is ((?:^|\s|$)a[\p{L}0-9_]*|(?:^|\s|$)b[\p{L}0-9_]*).
            if (1 < size) {
                builder.append("(");
            }

            for (int i = 0; i < size; i++) {
                String customPattern = customPatterns.get(i);

                if (!TextHelper.isBlank(customPattern)) {
                    // A length above 1 means an alternative already follows the opening
                    // parenthesis, so blank entries never produce an empty "|" branch.
                    if (1 < size && builder.length() > 1) {
                        builder.append("|");
                    }
                    builder.append("(?:^|\\s|$)" + customPattern + "[\\p{L}0-9_]*");
                }
            }

            if (1 < size) {
                builder.append(")");
            }
            // If every entry was blank, only "()" is left, and it is turned into "" so that
            // findMatches skips the mode. A single blank entry or an empty list already gives "".
            pattern = "()".equals(builder.toString()) ? "" : builder.toString();
        }
        return pattern;
    }

    /**
     * Holds one span's range, the raw matched group and the mode number, captured by the span's
     * click handler.
     */
    private static class LinkMatch {
        private int start;
        private int end;
        private String text;
        private int type;

        public LinkMatch(int start, int end, String matched, int type) {
            this.start = start;
            this.end = end;
            this.text = matched;
            this.type = type;
        }
    }
}
