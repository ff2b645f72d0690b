/*
 * Keeps getApplicationContext rather than the context passed in, so an Activity given to init is
 * not held for the app's lifetime. synchronized makes the first call win even when calls arrive at
 * the same time.
 */
package setup;

import android.content.Context;

/**
 * App-wide set-up that must run before any renderer works. Keeps the application context, once,
 * however many renderers are made.
 */
public final class AppInitializer {
    private static Context appContext;

    private AppInitializer() {
    }

    public static synchronized void init( final Context context ) {
        if( appContext == null ) {
            appContext = context.getApplicationContext();
        }
    }
}
