/*
 * Screen that applies the saved language, with the about title, and the saved theme before the
 * activity is created, then shows the version and website view built by EulaDialog.
 */
package com.norriren.counterlite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Shows the same view as the first-run dialog: the version and the website.
 */
public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        AppUtils.applyLanguage(this, prefs, R.string.about);
        AppUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);
        setContentView(EulaDialog.inflateAboutView(this));
    }
}
