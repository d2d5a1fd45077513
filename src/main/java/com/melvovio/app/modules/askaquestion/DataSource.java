package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.network.AsyncInputOperations;

/**
 * Runs one requested operation and returns its result; AsyncDataLoader calls it off the main
 * thread.
 */
public interface DataSource {
    Object execute(AsyncInputOperations input);
}
