/*
 * Declares callbacks for item changes, clicks, load start, finish, failure and cancellation,
 * progress, results and errors, each taking an untyped Object that implementers must cast or
 * inspect themselves.
 */
package com.melvovio.app.modules.askaquestion;

public interface AsyncOperationListener {

	public abstract void onRangeChanged(int start, int end);

	public abstract void onItemAdded(Object item);

	public abstract void onItemRemoved(Object item);

	public abstract void onItemUpdated(Object item);

	public abstract void onItemClicked(Object item);

	public abstract void onLoadStarted(Object item);

	public abstract void onLoadFinished(Object item);

	public abstract void onLoadFailed(Object item);

	public abstract void onCancelled(Object item);

	public abstract void onProgress(Object item);

	public abstract void onResult(Object item);

	public abstract void onAttachmentReady(Object item);

	public abstract void onTextReady(Object item);

	/**
	 * The parameter is named string but typed Object, so callers may pass any object.
	 */
	public abstract void onError(Object string);

}
