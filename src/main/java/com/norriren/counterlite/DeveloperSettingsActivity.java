/*
 * Trampoline screen that launches the system developer options and finishes straight away, so it
 * leaves nothing of its own on the back stack.
 */
package com.norriren.counterlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Opens the system's developer options and closes.
 */
public class DeveloperSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        finish();
    }
}
