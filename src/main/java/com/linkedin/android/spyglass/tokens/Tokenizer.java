package com.linkedin.android.spyglass.tokens;

import com.linkedin.android.spyglass.tokens.Query;

import java.util.List;

/**
 * Extracts a collection of tokens from a query.
 */
public interface Tokenizer {
    /**
     * Extracts the tokens of the provided Query.
     *
     * @param query a Query
     * @return the tokens found in the Query.
     */
    List<String> extractTokens(Query query);
}
