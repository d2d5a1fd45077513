/*
 * Timeline heading that holds only its title text and counts as zero items.
 */
package com.melvovio.app.modules.agenda;

public class TitleItem extends ItemCounter {
	private String title;

	/**
	 * Headings add nothing to a count of items.
	 */
	@Override
    public int getCount() { return 0; };

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
