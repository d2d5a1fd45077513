/*
 * Callbacks for agenda resets, refreshes, filter changes and option changes.
 */
package com.melvovio.app.modules.agenda;

public interface AgendaListener {
	void onReset();
	void onRefresh();
	void onFilterChanged(String type, String value);
	void onOptionChanged(boolean isChanged);
}
