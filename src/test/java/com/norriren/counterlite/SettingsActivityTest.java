/*
 * Tests SettingsActivity: toggles and volume saved to preferences, the language spinner, CSV
 * export and import through the clipboard or a picked document, the 256-board limit, and the
 * developer settings shortcut. Imports run as AsyncTask work. The @Before method runs that work
 * inline, and the file test swaps in a queue to choose when reading ends. Every import appends
 * after the boards already stored, and the result dialog's title reports the count.
 */
package com.norriren.counterlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SettingsActivityTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void importsRunAtOnce() {
        // Running AsyncTask work at once makes a clipboard import finish within the button press,
        // so its result dialog can be checked straight away.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private SettingsActivity settings() {
        return start(SettingsActivity.class, 0).get();
    }

    /**
     * Reads the body text of the current dialog, as distinct from its title.
     */
    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void togglesAndVolumeAreStoredAndKeepScreenOnApplies() {
        SettingsActivity activity = settings();
        activity.findViewById(R.id.tgbKeepScreenOn).performClick();
        activity.findViewById(R.id.tgbButtonControl).performClick();
        ((SeekBar) activity.findViewById(R.id.skbVolume)).setProgress(3);
        // Each control writes its preference as soon as it changes, with no save step.
        assertTrue(prefs.getBoolean("keepScreenOn", false));
        assertTrue(prefs.getBoolean("sideButtonControls", false));
        assertEquals(3, prefs.getInt("volume", 10));
        // A MainActivity started afterwards turns keepScreenOn into a window flag.
        MainActivity main = start(MainActivity.class, 0).get();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void spanishIsAppliedAndShows() {
        SettingsActivity activity = settings();
        ((Spinner) activity.findViewById(R.id.spnLang)).setSelection(2);
        // idle lets the spinner's selection run. Position 2 sets Spanish as the app locale through
        // LocaleManager.
        idle();
        assertEquals("es", app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        // The "es" qualifier makes the next start load Spanish resources.
        RuntimeEnvironment.setQualifiers("es");
        assertEquals("Ajustes", settings().getTitle().toString());
    }

    /**
     * The expected export for twoBoards. A board line is name, step, start, counter count. It is
     * followed by one line per counter, last index first: name, ticks, color, date. A comma inside
     * a name is written as [comma]. A missing color is -1 and a missing date is a space.
     * 0xFF00FF00 is written as the signed int -16711936.
     */
    private static final String CSV = "A[comma]b,2,1,2\nCounter 2,-1,-1, \nx[comma]y,3,-16711936,2026-1-1 1:1:1\nC,0.5,0,1\nCounter 1,0,-1, ";

    /**
     * Two boards: board 0 has two counters with a named, colored and dated counter 0. Board 1 has
     * only a name and a step of "0.5", so its start and single counter are defaults.
     */
    private void twoBoards() {
        prefs.edit().putInt("totalBoards", 2).putString("board0", "A,b").putString("step0", "2").putString("start0", "1")
                .putInt("counterTotal0", 2).putString("counterName0,0", "x,y").putString("counterTicks0,0", "3")
                .putInt("color0,0", 0xFF00FF00).putString("date0,0", "2026-1-1 1:1:1").putString("counterTicks0,1", "-1")
                .putString("board1", "C").putString("step1", "0.5").commit();
    }

    /**
     * With no document picker registered, the import button asks first, and the positive answer
     * takes the clipboard text.
     */
    private void importFromClipboard(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("csv", text));
        settings().findViewById(R.id.btnImport).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Two seeded boards plus two imported make 4, so the copy of board 0 lands at index 2 and
     * board 1's copy at 3. Counters return to their original indexes despite the reversed order in
     * the CSV.
     */
    private void assertImportedAfterTheFirstBoard() {
        assertEquals(4, prefs.getInt("totalBoards", 0));
        assertEquals("A,b", prefs.getString("board2", null));
        assertEquals("2", prefs.getString("step2", null));
        assertEquals("1", prefs.getString("start2", null));
        assertEquals(2, prefs.getInt("counterTotal2", 0));
        assertEquals("x,y", prefs.getString("counterName2,0", null));
        assertEquals("3", prefs.getString("counterTicks2,0", null));
        assertEquals(0xFF00FF00, prefs.getInt("color2,0", 0));
        assertEquals("2026-1-1 1:1:1", prefs.getString("date2,0", null));
        assertEquals("-1", prefs.getString("counterTicks2,1", null));
        assertEquals("0.5", prefs.getString("step3", null));
        assertEquals("2 boards imported.", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void exportAndImportThroughTheClipboard() {
        twoBoards();
        settings().findViewById(R.id.btnExport).performClick();
        // Export asks before copying; the positive answer puts the CSV on the clipboard.
        assertEquals(app.getString(R.string.exportClipboard), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CSV, clip());
        importFromClipboard(clip());
        assertImportedAfterTheFirstBoard();
    }

    @Test
    public void exportAndImportThroughAPickedFile() throws Exception {
        twoBoards();
        // With handlers for creating and opening text documents, export and import go straight to
        // a picker instead of the clipboard dialog.
        handle(Intent.ACTION_CREATE_DOCUMENT, null, "text/*");
        handle(Intent.ACTION_OPEN_DOCUMENT, null, "text/*");
        ActivityController<SettingsActivity> settings = start(SettingsActivity.class, 0);
        SettingsActivity activity = settings.get();
        Intent picked = new Intent().setData(Uri.fromFile(folder.newFile("boards.csv")));
        activity.findViewById(R.id.btnExport).performClick();
        // Hands the picked file back as the picker's result; export then writes the CSV into it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
        assertEquals(CSV, new String(Files.readAllBytes(new File(picked.getData().getPath()).toPath()), StandardCharsets.UTF_8));
        List<Runnable> reading = new ArrayList<>();
        // Queueing the read instead of running it lets the screen be recreated while the import is
        // still pending.
        ShadowPausedAsyncTask.overrideExecutor(reading::add);
        activity.findViewById(R.id.btnImport).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
        // Rotated before the import reports: the new screen shows the result and no progress.
        settings.recreate();
        reading.get(0).run();
        idle();
        assertImportedAfterTheFirstBoard();
        // The result dialog belongs to the recreated screen, and exactly one dialog is showing, so
        // no progress dialog is left over.
        assertSame(settings.get(), ((ContextWrapper) dialog().getContext()).getBaseContext());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void importKeepsTheGoodBoardsAndReportsNone() {
        // Four board lines: Good has one counter line, Short's counter line "c,5" lacks fields,
        // Bad has step "x", and Next declares no counters. Three are kept, with Good at index 1
        // and Next at index 3 after the default board 0.
        importFromClipboard("Good,1,0,1\nc,5,-1, \nShort,1,0,1\nc,5\nBad,x,0,1\nNext,1,0,0");
        assertEquals("3 boards imported.", shadowOf(dialog()).getTitle().toString());
        assertEquals("Good", prefs.getString("board1", null));
        assertEquals("5", prefs.getString("counterTicks1,0", null));
        assertEquals("Next", prefs.getString("board3", null));
        // Text with no board lines leaves totalBoards at 4 and titles the dialog with errorParse.
        importFromClipboard("no boards here");
        assertEquals(app.getString(R.string.errorParse), shadowOf(dialog()).getTitle().toString());
        assertEquals(4, prefs.getInt("totalBoards", 0));
    }

    @Test
    public void importStopsAt256Boards() {
        // 255 boards leave room for one, so A is stored at index 255 with its counter and B is
        // dropped. The title then reports the limit.
        prefs.edit().putInt("totalBoards", 255).commit();
        importFromClipboard("A,1,0,1\nc,5,-1, \nB,1,0,0");
        assertEquals("1 board imported. The limit of 256 boards is reached.", shadowOf(dialog()).getTitle().toString());
        assertEquals(256, prefs.getInt("totalBoards", 0));
        assertEquals("5", prefs.getString("counterTicks255,0", null));
        // At 256 boards the import button shows fullMessage at once instead of asking for a
        // source.
        settings().findViewById(R.id.btnImport).performClick();
        assertEquals(app.getString(R.string.fullMessage), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void developerSettingsButtonShowsOnlyWhileTheyAreOn() {
        assertEquals(View.GONE, settings().findViewById(R.id.btnDevSettings).getVisibility());
        // The button shows only when DEVELOPMENT_SETTINGS_ENABLED is 1, so a screen started after
        // the change shows it.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        SettingsActivity activity = settings();
        activity.findViewById(R.id.btnDevSettings).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeveloperSettingsActivity.class.getName(), opened.getComponent().getClassName());
        // DeveloperSettingsActivity starts the system development settings and finishes at once.
        DeveloperSettingsActivity developer = start(DeveloperSettingsActivity.class, 0).get();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(developer).getNextStartedActivity().getAction());
        assertTrue(developer.isFinishing());
    }
}
