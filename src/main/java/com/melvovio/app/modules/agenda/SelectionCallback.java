/*
 * Callbacks for selecting or deselecting an item, optionally with its group object.
 */
package com.melvovio.app.modules.agenda;

public interface SelectionCallback {

	void onItemSelected(Object object);

	void onItemSelected(Object object, Object groupObject);

	void onItemDeselected(Object object);

	void onItemDeselected(Object object, Object groupObject);
}
