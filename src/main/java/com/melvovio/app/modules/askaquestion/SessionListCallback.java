/*
 * Callback that receives loaded session rows and a flag telling whether they were cached.
 */
package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.DataRow;

import java.util.List;

public interface SessionListCallback {
    void onSessionsLoaded(List<DataRow> sessions, boolean cached);
}
