package com.melvovio.app.utils.network;

/**
 * A unit of background work run by AsyncOperationLoader.
 */
public interface AsyncOperation {
	/**
	 * 
	 * @param inputOperations The operation code and payload
	 * @return The result of the operation.
	 */
	Object execute(AsyncInputOperations inputOperations);
}
