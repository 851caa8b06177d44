/*
 * JUnit rule for tests that talk to the API server. Before each test it clears the static
 * _instance fields of BreezyClient and UserSettings, so both are built again for the new test's
 * application, and then starts a StubApiServer at the app's api_base_url. After the test it stops
 * whichever server is current, including one made by restart().
 */
package com.pelrinex.android;

import com.pelrinex.android.util.UserSettings;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.stubs.api.StubApiServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test helper: starts the stand-in API server where api_base_url points, and drops the app's
 * singletons that still hold the previous test's application.
 */
public class StubServerRule extends ExternalResource {
    private StubApiServer server;

    public StubApiServer server() {
        return server;
    }

    @Override
    protected void before() throws Exception {
        reset(BreezyClient.class, "_instance");
        reset(UserSettings.class, "_instance");
        server = StubApiServer.start(RuntimeEnvironment.getApplication().getString(R.string.api_base_url));
    }

    /** Starts a new server (seeded afresh) after a test stopped this one. */
    public void restart() throws Exception {
        server = StubApiServer.start(RuntimeEnvironment.getApplication().getString(R.string.api_base_url));
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Sets a static field to null; it throws NoSuchFieldException when the type declares no field
     * of that name.
     */
    static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
