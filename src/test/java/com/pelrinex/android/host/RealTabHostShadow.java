package com.pelrinex.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration: replaces Robolectric's own TabHost shadow with one that implements nothing,
 * so the TabHost of the layout is the one the activity gets.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    /** Drops Robolectric's TabSpec shadow along with its TabHost shadow. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
