// Stand-in for com.google.android:flexbox 1.0.0 FlexDirection (not served).
package com.google.android.flexbox;

public interface FlexDirection {
    int ROW = 0;
}
