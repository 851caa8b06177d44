/*
 * Overrides only the service-intent check of Robolectric's ContextImpl shadow. The check is
 * decided per context from its ApplicationInfo, so it follows the targetSdkVersion the test app is
 * configured with. At exactly 21, Robolectric's refusal still applies.
 */
package com.pelrinex.android.host;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host configuration: Robolectric refuses every implicit service intent. The platform refuses them
 * only for apps that target Android 5.0 (API 21) or later and starts them for older targets; this
 * shadow of ContextImpl does as the platform does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class PlatformServiceIntentContextShadow extends ShadowContextImpl {
    @RealObject
    private Context context;

    @Override
    protected void validateServiceIntent(Intent service) {
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
