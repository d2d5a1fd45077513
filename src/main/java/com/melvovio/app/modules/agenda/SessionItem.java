/*
 * Timeline entry for one session row, wrapping its DataRow and counting as one item.
 */
package com.melvovio.app.modules.agenda;

import com.melvovio.app.utils.DataRow;

public class SessionItem extends ItemCounter {
	private DataRow record;

	/**
	 * Each session adds one to a count of items.
	 */
	@Override
    public int getCount() { return 1; };

	public DataRow getRecord() {
		return record;
	}

	public void setRecord(DataRow record) {
		this.record = record;
	}
}
