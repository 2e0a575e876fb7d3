/*
 * Base class for the Robolectric tests, sharing the app's "settings" preferences and short helpers
 * that drive screens and their dialogs. Before each test it marks the first run as done and
 * registers the click sound with ShadowMediaPlayer, so counting can play it. The helpers run the
 * main looper after each action, so posted work has finished before the test checks the result.
 * Dialog helpers always act on the latest dialog shown.
 */
package com.norriren.counterlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Helpers for the tests: the app's settings, starting screens, answering dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Each test starts from Robolectric's application, and writes to these preferences shape what
     * the screens read.
     */
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    @Before
    public void firstRunDoneAndClickPlayable() {
        // commit writes at once, so the setting is in place before any screen starts.
        prefs.edit().putBoolean("eula", true).commit();
        // Registers media info for the click resource's URI so the shadow player can prepare and
        // start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.click), new ShadowMediaPlayer.MediaInfo(10, 0));
    }

    /**
     * Runs everything queued on the main looper, such as fragment transactions and posted clicks.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup takes the activity through create, start, resume and becoming visible, with the board
     * index in the "index" extra.
     */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, int boardIndex) {
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("index", boardIndex)).setup();
        idle();
        return controller;
    }

    /**
     * Fails with a cast error if the latest dialog is not an AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the text into the showing name dialog and presses its positive button. */
    static void answer(String text) {
        ((EditText) dialog().findViewById(R.id.entInput)).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void press(int button) {
        // Only the latest dialog's button is pressed, so nested dialogs must be answered in order.
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Chooses the options menu item on the activity as a user would.
     */
    static void click(Activity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
    }

    /**
     * Reads the text of the first item of the primary clip, which the copy actions set.
     */
    String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Lets another app, as the test registers it, take intents with the action, scheme and type. */
    void handle(String action, String scheme, String type) throws Exception {
        // Both categories are added because the package manager matches an intent only if the
        // filter lists every category the intent carries.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        ComponentName other = new ComponentName("com.example.other", "Other");
        // Adds the component to the package manager and then gives it the filter, so intent
        // resolution finds a handler.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
    }
}
