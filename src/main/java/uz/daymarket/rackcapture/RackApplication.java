/*
 * Starts diagnostics when the process is created; a runtime failure there is ignored so startup
 * continues.
 */
package uz.daymarket.rackcapture;

import android.app.Application;

public final class RackApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Diagnostics.initialize(this);
        } catch (RuntimeException ignored) {
            // Diagnostics are optional.
        }
    }
}
