/*
 * Callback to open an activity of a given class, optionally with extras and reversed animations.
 */
package com.pelrinex.android.util;

import android.os.Bundle;

public interface TransitionToActivityListener {
	void transitionToActivity(Class<?> activityType);
	void transitionToActivity(Class<?> activityType, Bundle bundle);
	void transitionToActivity(Class<?> activityType, Bundle bundle, boolean reverseAnimations);
}
