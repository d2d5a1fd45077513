package com.melvovio.app.modules.filter;

/**
 * Extra keys of the group filter screen.
 */
public class FilterExtras {
    /**
     * The checked group names the filter screen returns; the same key it is given them under.
     */
    public static final String GALLERY_REQUEST = "checkeditems";
}
