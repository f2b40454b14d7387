/*
 * Extends MultiDexApplication so the app can load classes from several dex files.
 */
package spark64.uvlensandroidapplication;

import androidx.multidex.MultiDexApplication;

// Used for Multidex
public class UVLensApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
