/*
 * Tests MainActivity's board list, its first-run dialog and its new, rename and delete flows,
 * checking both the list rows and the stored preferences. Each test seeds preferences before
 * starting the activity, because the expected rows depend on values read at start. Single-pane
 * tests check that a board opens through an intent to DetailsActivity with an "index" extra. Tests
 * marked sw600dp instead check which board the details pane shows, through shownBoard. rows and
 * shownBoard read state back from the list fragment and the details fragment.
 */
package com.norriren.counterlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {
    /**
     * Reads every adapter item in list order and casts it to String, so the result compares
     * directly with a List.of board names.
     */
    private static List<String> rows(MainActivity activity) {
        ListView list = activity.itemsFragment.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    /**
     * Only called from sw600dp tests, where R.id.details holds a CountingBoardFragment whose board
     * index is the board on screen.
     */
    private static int shownBoard(MainActivity activity) {
        return ((CountingBoardFragment) activity.getFragmentManager().findFragmentById(R.id.details)).getBoardIndex();
    }

    @Test
    public void firstRunDialogShowsUntilOk() {
        // Removing "eula" makes this a first run, so the dialog must appear.
        prefs.edit().remove("eula").commit();
        start(MainActivity.class, 0);
        AlertDialog about = dialog();
        assertTrue(about.isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("eula", false));
        // Once the positive answer stored "eula", a second start adds no dialog and the shown
        // count stays at the one from the first start.
        start(MainActivity.class, 0);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void listShowsStoredNamesAndDefaults() {
        // Only board1 has a stored name, so indexes 0 and 2 fall back to "Board " plus index + 1,
        // giving Board 1, Laps, Board 3.
        prefs.edit().putInt("totalBoards", 3).putString("board1", "Laps").commit();
        assertEquals(List.of("Board 1", "Laps", "Board 3"), rows(start(MainActivity.class, 0).get()));
    }

    @Test
    public void newBoardTakesNameOrDefaultAndOpensIt() {
        MainActivity activity = start(MainActivity.class, 0).get();
        // The first new board, named Laps, becomes index 1 after the default board. The empty
        // answer then takes the default name Board 3 from its index 2.
        click(activity, R.id.itmNewBoard);
        answer("Laps");
        click(activity, R.id.itmNewBoard);
        answer("");
        assertEquals(List.of("Board 1", "Laps", "Board 3"), rows(activity));
        assertEquals(3, prefs.getInt("totalBoards", 1));
        // Single-pane MainActivity shows no board, so it offers no board to delete.
        assertFalse(activity.deleteBoardItem.isVisible());
        // The intent checked here carries index 2, the board created last.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("index", -1));
    }

    @Test
    public void tapInSinglePaneOpensDetailsForThatBoard() {
        // Two boards, so list position 1 exists.
        prefs.edit().putInt("totalBoards", 2).commit();
        MainActivity activity = start(MainActivity.class, 0).get();
        // No details container means the single-pane layout, where a tap must start an activity
        // instead of filling a pane.
        assertNull(activity.findViewById(R.id.details));
        ListView list = activity.itemsFragment.getListView();
        // The extra "index" equals the tapped position, 1.
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("index", -1));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPaneShowsLastBoardThenTappedOne() {
        // lastBoardIndex chooses the board that the pane shows at start.
        prefs.edit().putInt("totalBoards", 2).putInt("lastBoardIndex", 1).commit();
        MainActivity activity = start(MainActivity.class, 0).get();
        assertEquals(1, shownBoard(activity));
        activity.itemsFragment.getListView().performItemClick(null, 0, 0);
        // Lets the pane swap finish before the shown board is read.
        idle();
        assertEquals(0, shownBoard(activity));
        assertTrue(activity.renameBoardItem.isVisible());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void renameBoard() {
        // With nothing stored the list has one row, so the rename replaces its only name.
        MainActivity activity = start(MainActivity.class, 0).get();
        click(activity, R.id.itmRenameBoard);
        answer("Laps");
        assertEquals(List.of("Laps"), rows(activity));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void deleteShiftsLaterBoardsDownAndKeepsTheLast() {
        // Board 0 keeps its default name, while board 2 has two counters and ticks "5" on counter
        // 1. Deleting the shown board 0 must move board 2's keys down to index 1 and drop the
        // "board2" key.
        prefs.edit().putInt("totalBoards", 3).putString("board1", "B").putString("board2", "C")
                .putInt("counterTotal2", 2).putString("counterTicks2,1", "5").commit();
        ActivityController<MainActivity> main = start(MainActivity.class, 0);
        click(main.get(), R.id.itmDeleteBoard);
        // A rotation shows the confirmation again; once answered, a later resume does not.
        main.recreate();
        idle();
        assertTrue(dialog().isShowing());
        press(DialogInterface.BUTTON_NEGATIVE);
        // The count after cancelling lets the pause and resume step prove that no dialog
        // reappeared.
        int shown = ShadowDialog.getShownDialogs().size();
        main.pause().resume();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // recreate replaced the activity, so the current instance is fetched again.
        MainActivity activity = main.get();
        click(activity, R.id.itmDeleteBoard);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("B", "C"), rows(activity));
        assertEquals("5", prefs.getString("counterTicks1,1", null));
        assertFalse(prefs.contains("board2"));
        // Tapping C and deleting it leaves only B. The pane falls back to board 0, and delete is
        // disabled so the last board stays.
        activity.itemsFragment.getListView().performItemClick(null, 1, 1);
        idle();
        click(activity, R.id.itmDeleteBoard);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("B"), rows(activity));
        assertEquals(0, shownBoard(activity));
        assertFalse(activity.deleteBoardItem.isEnabled());
    }
}
