// Stand-in for com.linkedin.android.spyglass:spyglass 1.4.0 (support-library era; not served).
package com.linkedin.android.spyglass.tokenization.impl;

public class WordTokenizerConfig {

    public final String explicitChars;
    public final int threshold;

    private WordTokenizerConfig(String explicitChars, int threshold) {
        this.explicitChars = explicitChars;
        this.threshold = threshold;
    }

    public static class Builder {
        private String explicitChars = "@";
        private int threshold = 4;

        public Builder setExplicitChars(String explicitChars) {
            this.explicitChars = explicitChars;
            return this;
        }

        /** Characters an implicit (no explicit character) token needs before it is a query. */
        public Builder setThreshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public WordTokenizerConfig build() {
            return new WordTokenizerConfig(explicitChars, threshold);
        }
    }
}
