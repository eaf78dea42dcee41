/*
 * Shadows ContextImpl so that service calls reach Host. Start and stop first let Robolectric
 * record the call, then ask Host, and prefer Host's answer when it resolved a declared service.
 * Binding goes only to Host, while unbinding falls back to Robolectric for connections Host never
 * recorded.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test host only: Robolectric records started and bound services but does not run them. This shadow
 * (registered in robolectric.properties) hands those calls to {@link Host}, which runs the services
 * as the system would. Everything else stays Robolectric's.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        // Called first, so Robolectric's records of started services stay available to tests;
        // Host's component is returned when it is not null.
        ComponentName recorded = super.startService(service);
        ComponentName started = Host.start(service);
        return started != null ? started : recorded;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        ComponentName recorded = super.startForegroundService(service);
        ComponentName started = Host.start(service);
        return started != null ? started : recorded;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent name) {
        boolean recorded = super.stopService(name);
        // Host.stop is the first operand, so it always runs; the result is true if either side
        // accepted the stop.
        return Host.stop(name) || recorded;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // The superclass is skipped, so Robolectric keeps no record of these bindings.
        return Host.bind(service, conn, flags);
    }

    @Implementation(minSdk = Build.VERSION_CODES.Q)
    @Override
    protected boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
        // The executor is ignored; Host delivers the connection callbacks on the main looper.
        return Host.bind(service, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        // Only a connection Host never recorded is passed on to Robolectric.
        if (!Host.unbind(conn)) {
            super.unbindService(conn);
        }
    }
}
