/*
 * Shadows ActivityThread so that startActivityNow builds the embedded activity with an
 * ActivityController and creates it under its parent. The controller is kept under the token the
 * caller passed. The lifecycle calls the platform makes later for that activity go back to the
 * same controller. Calls given a token look it up directly; calls given an ActivityClientRecord
 * find it by the controller's own activity token. startActivityNow must therefore run before any
 * other call for that activity.
 */
package com.pelrinex.android.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Host configuration: ActivityThread's own launch path needs a device's system server, so the
 * activities that the real LocalActivityManager embeds (the tabs of a TabActivity) are run
 * through Robolectric's ActivityController, as Robolectric runs every other activity.
 */
@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class EmbeddedActivityThreadShadow extends ShadowActivityThread {
    /**
     * Keyed by the token passed to startActivityNow, which is not the token Robolectric gives the
     * built activity; of() bridges the two.
     */
    private final Map<IBinder, ActivityController<Activity>> embedded = new HashMap<>();

    @SuppressWarnings("unchecked")
    @Implementation
    protected Activity startActivityNow(Activity parent, String id, Intent intent, ActivityInfo info, IBinder token,
            Bundle state, @ClassName("android.app.Activity$NonConfigurationInstances") Object lastInstances,
            IBinder assistToken, IBinder shareableToken) throws Exception {
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) type, intent);
        // Set before create, so getParent() already returns the parent during the child's
        // onCreate.
        shadowOf(controller.get()).setParent(parent);
        controller.create(state);
        embedded.put(token, controller);
        // Points the caller's token at the record Robolectric made under the controller's token,
        // so ActivityThread code that looks records up by the caller's token finds this activity.
        Map<IBinder, Object> records = reflector(Records.class, realActivityThread).getActivities();
        records.put(token, records.get(controller.get().getActivityToken()));
        return controller.get();
    }

    /**
     * Linear search over the embedded controllers; an activity that did not come through
     * startActivityNow gives IllegalStateException.
     */
    private ActivityController<Activity> of(ActivityThread.ActivityClientRecord record) {
        for (Map.Entry<IBinder, ActivityController<Activity>> e : embedded.entrySet()) {
            if (e.getValue().get().getActivityToken() == record.token) {
                return e.getValue();
            }
        }
        throw new IllegalStateException("not an embedded activity");
    }

    @Implementation
    protected void handleStartActivity(ActivityThread.ActivityClientRecord record,
            @ClassName("android.app.servertransaction.PendingTransactionActions") Object actions,
            @ClassName("android.app.ActivityOptions$SceneTransitionInfo") Object info) {
        // start then postCreate(null) runs onStart and then onPostCreate with no saved state.
        of(record).start().postCreate(null);
    }

    @Implementation
    protected boolean performResumeActivity(ActivityThread.ActivityClientRecord record, boolean finalState, String reason) {
        of(record).resume();
        return true;
    }

    @Implementation
    protected void performRestartActivity(ActivityThread.ActivityClientRecord record, boolean start) {
        of(record).restart();
    }

    @Implementation
    protected Bundle performPauseActivity(IBinder token, boolean finished, String reason,
            @ClassName("android.app.servertransaction.PendingTransactionActions") Object actions) {
        // Pause and stop are looked up by the caller's token; a token startActivityNow never saw
        // gives a NullPointerException on the missing controller.
        embedded.get(token).pause();
        return null;
    }

    @Implementation
    protected void performStopActivity(IBinder token, boolean saveState, String reason) {
        embedded.get(token).stop();
    }

    @Implementation
    protected void performDestroyActivity(ActivityThread.ActivityClientRecord record, boolean finishing,
            boolean getNonConfigInstance, String reason) {
        of(record).destroy();
    }

    /**
     * Robolectric reflector over ActivityThread's private mActivities map, keyed by activity
     * token; its values are the platform's activity records, typed as Object here.
     */
    @ForType(ActivityThread.class)
    interface Records {
        @Accessor("mActivities")
        Map<IBinder, Object> getActivities();
    }
}
