/*
 * Adds a lastsynctimestamp param from the subclass and runs the parsed request, then reads the row
 * count stored under counterKey; a missing count counts as 0. A count at or above syncLimit
 * repeats the request recursively. Otherwise the inherited dataUpdated flag chooses onSyncDeferred
 * when true and onSyncNeeded when false.
 */
package com.melvovio.app.utils;

import android.content.Context;

public abstract class ThrottledSyncTask extends ApiRequest2 {
	
	private int syncLimit;
	private String counterKey;

	public ThrottledSyncTask(Context context, String url, String counterKey, int syncLimit){
		super(context, url);
		
		this.syncLimit = syncLimit;
		this.counterKey = counterKey;
		
		enableParsing();
	}
	
	@Override
	public void run() {
		addParam("lastsynctimestamp", getSyncTimestamp());
		super.run();
		
		Integer counterVal = getRowCounts().get(counterKey);
		if (counterVal == null) counterVal = 0;

		// For example, with syncLimit 100, a count of 100 starts another run with a new timestamp,
		// while a count of 40 goes on to the callbacks.
		if (counterVal.intValue() >= syncLimit){
			run();
		} else if(dataUpdated){
			onSyncDeferred();
		} else {
			onSyncNeeded();
		}
	}

	@Override
	public void runSync() {
		addParam("lastsynctimestamp", getSyncTimestamp());
		super.runSync();
	
		Integer counterVal = getRowCounts().get(counterKey);
		if (counterVal == null) counterVal = 0;
		
		if (counterVal.intValue() >= syncLimit){
			runSync();
		} else if (dataUpdated){
			onSyncDeferred();
		} else {
			onSyncNeeded();
		}
	}
	
	protected abstract void onSyncNeeded();
	
	protected abstract void onSyncDeferred();
	
	protected abstract String getSyncTimestamp();

}
