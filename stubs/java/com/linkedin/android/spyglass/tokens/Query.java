// Stand-in for com.linkedin.android.spyglass:spyglass 1.4.0 (support-library era; not served):
// the query type the in-tree tokens.Tokenizer takes.
package com.linkedin.android.spyglass.tokens;

public class Query {
}
