/*
 * Runs the DataSource's execute with the stored operations on the loader's background thread and
 * returns the result through an unchecked cast to T.
 */
package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.network.AsyncInputOperations;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public class AsyncDataLoader<T> extends AsyncTaskLoader<T> {

    private DataSource dataSource;
    private AsyncInputOperations operations;

    public AsyncDataLoader(Context context, DataSource source, AsyncInputOperations operation) {
        super(context);
        this.dataSource = source;
        this.operations = operation;
    }

    @Override
    public T loadInBackground() {
        return (T) dataSource.execute(operations);
    }
}
