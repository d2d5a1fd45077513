/*
 * Reports changed ItemCounter values and whether a refresh is needed.
 */
package com.melvovio.app.modules.agenda;

import java.util.List;

public interface SelectionListener {
	void onSelectionChanged(List<ItemCounter> callback, boolean isRefreshNeeded);
}
