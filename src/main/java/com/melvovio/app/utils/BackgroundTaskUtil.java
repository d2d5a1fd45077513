/*
 * Runs keyed work on AsyncTask and sends its start, result and cancel callbacks to a listener held
 * by weak reference. A static map from task id to task lets callers cancel by id and check whether
 * an id is still running. Starting an id that is already present cancels the old task first. Each
 * task removes its own entry when it finishes or is cancelled, but only while it is still the one
 * stored. Tasks started with a LifecycleOwner hold their result while paused and hand it over
 * again on resume.
 */
package com.melvovio.app.utils;

import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.AsyncTask;

import com.melvovio.app.utils.locale.Localization;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BackgroundTaskUtil {
	/**
	 * Null until the first start and set back to null when the last entry is removed, so every
	 * reader checks for null first.
	 */
	private static HashMap<String, BackgroundTask> tasks;

	/**
	 * Only performTask runs on the worker thread; the other callbacks run on the main thread.
	 */
	public interface BackgroundTaskListener {
		void onPreTask(String taskId);
		Object performTask(String taskId, Object taskRole);
		void onPostTask(String taskId, Object result);
		Context getContext();

		void onCancelTask(String taskId, Object result);
	}

	public static void executeTask(BackgroundTaskListener listener, String taskId, Object taskRole){
		startTask(listener, taskId, taskRole, false, "");
	}

	public static void executeTaskWithOwner(LifecycleOwner lifecycleOwner, BackgroundTaskListener listener, String taskId, Object taskRole){
		startTaskWithOwner(lifecycleOwner, listener, taskId, taskRole, false, "");
	}

	public static void executeTaskWithDialog(BackgroundTaskListener listener, String taskId, Object taskRole, String progressMessage){
		startTask(listener, taskId, taskRole, true, progressMessage);
	}

	public static void executeTaskWithDialogAndOwner(LifecycleOwner lifecycleOwner, BackgroundTaskListener listener, String taskId, Object taskRole, String progressMessage){
		startTaskWithOwner(lifecycleOwner, listener, taskId, taskRole, true, progressMessage);
	}

	public static void executeTaskWithLoadingDialog(BackgroundTaskListener listener, String taskId, Object taskRole){
		// The loading text is looked up through the listener's context, so the listener must
		// already return a usable context at this call.
		startTask(listener, taskId, taskRole, true, Localization.getLocalizedValue(listener.getContext(), "general_alert_message_loading"));
	}

	public static void executeTaskWithLoadingDialogAndOwner(LifecycleOwner lifecycleOwner, BackgroundTaskListener listener, String taskId, Object taskRole){
		startTaskWithOwner(lifecycleOwner, listener, taskId, taskRole, true, Localization.getLocalizedValue(listener.getContext(), "general_alert_message_loading"));
	}

	public synchronized static void cancelTaskForListener(String taskId, BackgroundTaskListener listener){
		AppConfig.Logger.logTagged("BackgroundTask", "Stopping task for Id : " + taskId);
		if (tasks == null){
			AppConfig.Logger.logTagged("BackgroundTask", "Stopping task failed : Task not found) for Id : " + taskId);
			return;	
		}
		
		final BackgroundTask task = tasks.get(taskId);
		//preventing canceling task from another module
		if (task == null || (task.listenerRef != null &&  task.listenerRef.get() != null && task.listenerRef.get() != listener)) {
			AppConfig.Logger.logTagged("BackgroundTask", "Stopping task failed(Task is already completed or not found) for Id : " + taskId);
			return;
		}
		
		// cancel(true) may interrupt the worker thread, and AsyncTask then calls onCancelled
		// instead of onPostExecute.
		task.cancel(true);
	}

	/**
	 * Unlike cancelTaskForListener, this cancels whatever task holds the id, whichever listener
	 * started it.
	 */
	public synchronized static void cancelTask(String taskId){
		AppConfig.Logger.logTagged("BackgroundTask", "Stopping task for Id : " + taskId);
		if (tasks == null){
			AppConfig.Logger.logTagged("BackgroundTask", "Stopping task failed : Task not found) for Id : " + taskId);
			return;	
		}
		
		final BackgroundTask task = tasks.get(taskId);
		if (task == null) {
			AppConfig.Logger.logTagged("BackgroundTask", "Stopping task failed(Task is already completed or not found) for Id : " + taskId);
			return;
		}
		
		task.cancel(true);
	}

	private synchronized static void startTaskWithOwner(LifecycleOwner lifecycleOwner, BackgroundTaskListener listener, String taskId, Object taskRole, boolean showProgressDialog, String progressMessage) {
		AppConfig.Logger.logTagged("BackgroundTask", "Performing task for Id : " + taskId);

		if (tasks == null) {
			tasks = new HashMap<String, BackgroundTask>();
		}else{
			// Owner-bound starts replace a task with the same id even if another listener started
			// it.
			cancelTask(taskId);
		}

		BackgroundTask task = new BackgroundTask(lifecycleOwner, listener, taskId, showProgressDialog, progressMessage);
		tasks.put(taskId, task);
		task.execute(taskRole);		
	}

	private synchronized static void startTask(BackgroundTaskListener listener, String taskId, Object taskRole, boolean showProgressDialog, String progressMessage) {
		AppConfig.Logger.logTagged("BackgroundTask", "Performing task for Id : " + taskId);

		if (tasks == null) {
			tasks = new HashMap<String, BackgroundTask>();
		}else{
			// If another live listener owns this id, its task is not cancelled. It keeps running
			// while put below overwrites its map entry, and its later removeTaskIfCurrent leaves
			// the new entry in place.
			cancelTaskForListener(taskId, listener);
		}

		BackgroundTask task = new BackgroundTask(listener, taskId, showProgressDialog, progressMessage);
		tasks.put(taskId, task);
		task.execute(taskRole);		
	}


	public synchronized static boolean isTaskRunning(String taskId){
		if (tasks == null) return false;


		// True from the start of a task until its finish or cancel callback removes it, including
		// while a result is held for a paused owner.
		return tasks.containsKey(taskId);
	}

	private synchronized static void removeTaskIfCurrent(String taskId, BackgroundTask task){
		// The identity check keeps a replaced task, which finishes later, from removing the entry
		// of the newer task with the same id.
		if (tasks != null && tasks.get(taskId) == task) {
			removeTask(taskId);
		}
	}

	private synchronized static void removeTask(String taskId){
		if(tasks != null){
			synchronized(tasks) {
				AppConfig.Logger.logTagged("BackgroundTask", "Removing task from memory of Id : " + taskId);
				tasks.remove(taskId);
				// Dropping the empty map lets the next start build a fresh one.
				if (tasks.isEmpty()) {
					tasks = null;
				}	
			}
		}
	}

	/**
	 * Carries taskRole as its single parameter and passes the result to the listener on the main
	 * thread. The flags below decide whether that result is delivered now or stored until
	 * releaseResult.
	 */
	private static class BackgroundTask extends AsyncTask<Object, Object, Object>{
		private WeakReference<BackgroundTaskListener> listenerRef;
		private BackgroundObserver lifecycleObserver;
		private ProgressDialog progressDialog;
		private boolean showProgress;
		private String progressMessage;
		private String taskId;
		/**
		 * Set by holdResult and cleared by releaseResult. While it is set, onPostExecute stores
		 * the result in pendingResult instead of calling onPostTask.
		 */
		private boolean resultHeld;
		private Object pendingResult;
		private boolean resultPending;
		/**
		 * Set before super.onCancelled(result), because the default AsyncTask implementation then
		 * calls onCancelled(). That call returns early, so the listener gets onCancelTask once.
		 */
		private boolean cancelledWithResult;

		public BackgroundTask(BackgroundTaskListener listener, String taskId, boolean showProgressDialog, String progressMessage){
			listenerRef = new WeakReference<BackgroundTaskListener>(listener);
			this.taskId = taskId;
			showProgress = showProgressDialog;
			this.progressMessage = progressMessage;
		}

		public BackgroundTask(LifecycleOwner lifecycleOwner, BackgroundTaskListener listener, String taskId, boolean showProgressDialog, String progressMessage){
			lifecycleObserver = new BackgroundObserver(lifecycleOwner, this);
			listenerRef = new WeakReference<BackgroundTaskListener>(listener);
			this.taskId = taskId;
			showProgress = showProgressDialog;
			this.progressMessage = progressMessage;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			AppConfig.Logger.logTagged("BackgroundTask", "Performing preTask() task of Id : " + taskId);

			// With no listener, neither the dialog nor onPreTask runs, but doInBackground still
			// runs and returns null.
			if(listenerRef.get() == null){
				AppConfig.Logger.logTagged("BackgroundTask", "Performing preTask() failed for Id : " + taskId);
				return;
			}

			if (showProgress) {
				progressDialog = new ProgressDialog(listenerRef.get().getContext());
				progressDialog.setMessage(progressMessage);
				// Not cancelable, so the dialog stays until dismissProgressDialog runs after the
				// result or the cancel.
				progressDialog.setCancelable(false);	
				progressDialog.show();					
			}



			listenerRef.get().onPreTask(taskId);
		}

		@Override
		protected Object doInBackground(Object... params) {
			AppConfig.Logger.logTagged("BackgroundTask", "Performing performTask() task of Id : " + taskId);

			if (listenerRef.get() == null) {
				AppConfig.Logger.logTagged("BackgroundTask", "Performing performTask() failed for Id : " + taskId);
				return null;
			}


			// params[0] is the taskRole given to execute.
			return listenerRef.get().performTask(taskId, params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			AppConfig.Logger.logTagged("BackgroundTask", "Performing postTask() task of Id : " + taskId);

			// The entry is removed before the result is delivered or held, so isTaskRunning is
			// false from here on.
			removeTaskIfCurrent(taskId, this);

			if (listenerRef.get() == null) {
				AppConfig.Logger.logTagged("BackgroundTask", "Performing postTask() failed for Id : " + taskId);
				return;
			}

			// A paused owner gets its result later. The dialog is still dismissed now, and the
			// listener receives onPostTask when releaseResult replays this method.
			if (resultHeld) {
				resultPending = true;
				pendingResult = result;				
			}else{
				listenerRef.get().onPostTask(taskId, result);

				if (lifecycleObserver != null) {
					// This calls holdResult, so resultHeld is set again after the result is
					// delivered.
					lifecycleObserver.removeListener();
				}					
			}

			dismissProgressDialog();
		}

		private void dismissProgressDialog() {
			if (showProgress && progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		@Override
		protected void onCancelled(Object result) {
			cancelledWithResult = true;
			super.onCancelled(result);

			AppConfig.Logger.logTagged("BackgroundTask", "Performing cancelTask() task of Id : " + taskId);

			removeTaskIfCurrent(taskId, this);

			if (listenerRef.get() == null) {
				AppConfig.Logger.logTagged("BackgroundTask", "Performing cancelTask() failed for Id : " + taskId);
				return;
			}

			listenerRef.get().onCancelTask(taskId, result);

			if (lifecycleObserver != null) {
				lifecycleObserver.removeListener();
			}

			dismissProgressDialog();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (cancelledWithResult) {
				return;
			}

			AppConfig.Logger.logTagged("BackgroundTask", "Performing cancelTask() task of Id : " + taskId);

			removeTaskIfCurrent(taskId, this);

			if (listenerRef.get() == null) {
				AppConfig.Logger.logTagged("BackgroundTask", "Performing cancelTask() failed for Id : " + taskId);
				return;
			}


			// Reached only through a direct onCancelled() call with no result, so the listener
			// gets a null result.
			listenerRef.get().onCancelTask(taskId, null);

			if (lifecycleObserver != null) {
				lifecycleObserver.removeListener();
			}

			dismissProgressDialog();
		}



		//hold task when the activity goes to background and returns on resume
		public void releaseResult() {
			resultHeld = false;
			// Only a held result is replayed.
			if (resultPending) {
				resultPending = false;
				// The replay runs removeTaskIfCurrent again, which matches nothing once the entry
				// is gone or replaced. With resultHeld now false, the stored result goes to
				// onPostTask.
				onPostExecute(pendingResult);
				pendingResult = null;
			}
		}

		public void holdResult() {
			resultHeld = true;
		}

	}

	/**
	 * Registers itself on the owner's lifecycle when built. ON_PAUSE sets the task's hold flag,
	 * and ON_RESUME clears it and replays any held result.
	 */
	private static class BackgroundObserver
			implements LifecycleObserver {
		private BackgroundTask task;

		public BackgroundObserver(LifecycleOwner lifecycleOwner, BackgroundTask task) {
			this.task = task;

			lifecycleOwner.getLifecycle().addObserver(this);
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
		public void addListener(){
			task.releaseResult();
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
		public void removeListener(){
			task.holdResult();
		}
	}
}
