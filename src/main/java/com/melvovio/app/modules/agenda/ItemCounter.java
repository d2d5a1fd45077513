/*
 * An abstract base whose subclasses supply an item count through getCount.
 */
package com.melvovio.app.modules.agenda;

public abstract class ItemCounter {
	public abstract int getCount();
}
