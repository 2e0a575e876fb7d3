/*
 * Tests DetailsActivity together with the board list in MainActivity: renaming, deleting, the
 * volume key, and name dialogs that survive a rotation. Tests that touch the list start
 * MainActivity first, then check the board screen's title and the preferences. Calling boards
 * pauses and resumes MainActivity before counting its list rows. The rotation test recreates the
 * activity with a dialog open and checks it reappears with its typed text and its kind.
 */
package com.norriren.counterlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DetailsActivityTest extends AppTest {
    /**
     * The pause and resume give MainActivity its return path, and the row count is read after the
     * looper runs.
     */
    private static int boards(ActivityController<MainActivity> main) {
        main.pause().resume();
        idle();
        return main.get().itemsFragment.getListView().getCount();
    }

    @Test
    public void renameChangesTitleAndTheListOnReturn() {
        prefs.edit().putInt("totalBoards", 2).commit();
        ActivityController<MainActivity> main = start(MainActivity.class, 0);
        DetailsActivity activity = start(DetailsActivity.class, 1).get();
        // Board index 1 with no stored name gets the default title numbered 2.
        assertEquals("Board 2", activity.getTitle().toString());
        click(activity, R.id.itmRenameBoard);
        answer("Laps");
        assertEquals("Laps", activity.getTitle().toString());
        assertEquals(2, boards(main));
        assertEquals("Laps", main.get().itemsFragment.getListView().getItemAtPosition(1));
    }

    @Test
    public void deleteClosesTheScreenAndTheListDropsTheBoard() {
        prefs.edit().putInt("totalBoards", 2).commit();
        ActivityController<MainActivity> main = start(MainActivity.class, 0);
        DetailsActivity activity = start(DetailsActivity.class, 0).get();
        click(activity, R.id.itmDeleteBoard);
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting a board finishes its screen, and the list then holds one board instead of two.
        assertTrue(activity.isFinishing());
        assertEquals(1, boards(main));
    }

    @Test
    public void volumeKeyStepsTheHighlightedCounter() {
        prefs.edit().putBoolean("sideButtonControls", true).commit();
        DetailsActivity activity = start(DetailsActivity.class, 0).get();
        // Side button controls are on and nothing was tapped, so the first counter, at position 0,
        // is the one stepped.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("1", prefs.getString("counterTicks0,0", null));
    }

    @Test
    public void nameDialogsSurviveRotation() {
        ActivityController<DetailsActivity> details = start(DetailsActivity.class, 0);
        details.get().findViewById(R.id.btnNewCounter).performClick();
        ((EditText) dialog().findViewById(R.id.entInput)).setText("Laps");
        // The new counter dialog is showing with "Laps" typed, so the saved state marks it as a
        // counter dialog for a new counter.
        details.recreate();
        idle();
        assertTrue(dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        // The reopened dialog still creates counter index 1 with the typed name.
        assertEquals("Laps", prefs.getString("counterName0,1", null));
        assertEquals(2, prefs.getInt("counterTotal0", 0));
        click(details.get(), R.id.itmRenameBoard);
        // The board rename dialog is recreated too, and its answer sets the title while both
        // counters remain.
        details.recreate();
        idle();
        assertTrue(dialog().isShowing());
        answer("Trip");
        assertEquals("Trip", details.get().getTitle().toString());
        ListView counters = details.get().findViewById(R.id.lstCounters);
        assertEquals(2, counters.getCount());
    }
}
