package com.linkedin.android.spyglass.tokens;

import android.text.Spanned;

/**
 * Describes how a token is delimited within a piece of text.
 */
public interface TokenBoundaries {

    /**
     * Checks whether the character is a token character or not.
     *
     * @param c the character to check.
     * @return true if the character is a valid token character.
     */
    boolean isTokenChar(char c);

    /**
     * Checks whether the character is a token terminator or not.
     *
     * @param c the character to check.
     * @return true if the character terminates a token.
     */
    boolean isTokenTerminator(char c);

    /**
     * Checks whether the section of text between the provided start and end positions
     * is a valid token or not.
     *
     * @param text  text to check
     * @param start start index
     * @param end   end index
     * @return true if the text between start and end is a valid token, false if otherwise.
     */
    boolean isValidToken(Spanned text, int start, int end);

    /**
     * Finds the beginning of the token in which the cursor is currently situated.
     *
     * @param text      text to check
     * @param cursorPos position of the cursor in the text
     * @return index of the start of the token in which the cursor exists.
     */
    int findTokenStart(Spanned text, int cursorPos);

    /**
     * Finds the end of the token in which the cursor is currently situated.
     *
     * @param text      text to check
     * @param cursorPos position of the cursor in the text
     * @return index of the end of the token in which the cursor exists.
     */
    int findTokenEnd(Spanned text, int cursorPos);
}
