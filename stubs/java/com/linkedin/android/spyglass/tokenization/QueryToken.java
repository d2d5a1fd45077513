// Stand-in for com.linkedin.android.spyglass:spyglass 1.4.0 (support-library era; not served):
// the text being typed as a mention query.
package com.linkedin.android.spyglass.tokenization;

public class QueryToken {

    private final String tokenString;
    private final boolean explicit;

    public QueryToken(String tokenString, boolean explicit) {
        this.tokenString = tokenString;
        this.explicit = explicit;
    }

    /** The token as typed, explicit character included. */
    public String getTokenString() {
        return tokenString;
    }

    /** The token without its explicit character. */
    public String getKeywords() {
        return explicit ? tokenString.substring(1) : tokenString;
    }
}
