/*
 * A support-library loader that runs the given operation with its stored inputs on the loader's
 * background thread and hands back the result.
 */
package com.melvovio.app.utils.network;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public class AsyncOperationLoader<T> extends AsyncTaskLoader<T> {

	private AsyncOperation operation;
	private AsyncInputOperations inputs;
	
	public AsyncOperationLoader(Context context, AsyncOperation operation, AsyncInputOperations inputs) {
		super(context);
		this.operation = operation;
		this.inputs = inputs;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T loadInBackground() {
		// Unchecked cast: a result of the wrong type only fails where the caller uses it as T.
		return (T) operation.execute(inputs);
	}

}
