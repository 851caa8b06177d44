package com.pelrinex.android.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host configuration: replaces Robolectric's own TabActivity shadow with one that implements nothing,
 * so the platform's TabActivity (and its LocalActivityManager) runs as on a device.
 */
@Implements(TabActivity.class)
public class RealTabActivityShadow extends ShadowActivity {
}
