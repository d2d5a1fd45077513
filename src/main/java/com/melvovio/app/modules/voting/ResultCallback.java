/*
 * Callback interface that hands one string result to its listener.
 */
package com.melvovio.app.modules.voting;

public interface ResultCallback {
    void onResult(String result);
}
