/*
 * Base activity that remembers the language, click volume, keep-screen-on and side-button settings
 * when it is created and recreates itself when any of them differs on regaining window focus. This
 * covers settings changed on another screen while this one was in the background. Language is
 * compared only below API 33. Subclasses inherit this by extending the class and calling
 * super.onCreate.
 */
package com.norriren.counterlite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

/**
 * Subclasses that apply settings before super.onCreate get a snapshot matching what they applied.
 */
public class SettingsAwareActivity extends Activity {

    /**
     * Snapshot of the settings taken at creation, compared whenever focus returns.
     */
    private int languageSetting, volumeLevel;
    private boolean keepScreenOn, sideButtonControls;
    private SharedPreferences preferences;
    private boolean hasFocused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Language is tracked only below API 33, where the app applies it itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            languageSetting = preferences.getInt("lang", -1);
        }
        // These defaults must match the ones used in onWindowFocusChanged, or a recreate fires
        // even though nothing changed.
        volumeLevel = preferences.getInt("volume", 10);
        keepScreenOn = preferences.getBoolean("keepScreenOn", false);
        sideButtonControls = preferences.getBoolean("sideButtonControls", false);
        // Reset so the focus gained on first showing after a create or recreate is not treated as
        // a return.
        hasFocused = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        //recreate when settings changed while another window had focus
        if (hasFocused && hasWindowFocus) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && languageSetting != preferences.getInt("lang", -1)) || volumeLevel != preferences.getInt("volume", 10) ||
                    keepScreenOn != preferences.getBoolean("keepScreenOn", false) || sideButtonControls != preferences.getBoolean("sideButtonControls", false)) {
                // Recreating runs onCreate again, which applies the new settings and takes a new
                // snapshot.
                recreate();
            }
        }
        hasFocused = true;
    }
}
