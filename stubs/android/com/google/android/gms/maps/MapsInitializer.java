// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Play services maps, not
// available here). It gives the app's maps.camera.CameraUpdateFactory the in-process camera update
// delegate, as Play services would give it its own.
package com.google.android.gms.maps;

import android.content.Context;

import androidx.core.util.Preconditions;

import com.google.android.gms.maps.internal.InProcessCameraUpdateFactory;

import maps.camera.CameraUpdateFactory;

public final class MapsInitializer {
    private static boolean initialized;

    private MapsInitializer() {
    }

    public static synchronized void initialize(Context context) {
        Preconditions.checkNotNull(context, "Context is null");
        if (!initialized) {
            CameraUpdateFactory.initialize(new InProcessCameraUpdateFactory());
            initialized = true;
        }
    }
}
