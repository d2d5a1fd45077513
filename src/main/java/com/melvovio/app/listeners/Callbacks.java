/*
 * Groups three listener interfaces; each start or begin hook has one overload with a message and
 * one without.
 */
package com.melvovio.app.listeners;

public class Callbacks {
	public interface CancelListener {
		void onCancel();

		void onBegin(String message);

		void onBegin();
	}

	public interface ErrorListener {
		void onStart();
		void onStart(String message);

		void onError(String message);
	}

	public interface ResultListener {
		void onSuccess();

		void onSuccess(String result);

		void onFailure(String message);
	}
}
