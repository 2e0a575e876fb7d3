/*
 * Tests counting on one board: totals from ticks, step and start, validated step and start fields,
 * adding counters up to a limit, the counter menu, handing a total to another app, copying the
 * board summary and volume-key stepping. Most tests seed the preferences first, start
 * DetailsActivity on board 0 and act through the rows, buttons and menus, checking both the stored
 * preferences and the drawn text. Rows are read after forcing a layout of the list, because the
 * list only creates child views once it is measured and laid out.
 */
package com.norriren.counterlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

public class CountingBoardTest extends AppTest {
    /**
     * Starts a fresh DetailsActivity on board 0 each call, so it reads the preferences as they are
     * then.
     */
    private DetailsActivity board() {
        return start(DetailsActivity.class, 0).get();
    }

    /** The counter rows as the list lays them out. */
    private static ListView counters(Activity activity) {
        ListView list = activity.findViewById(R.id.lstCounters);
        // A size of 480 by 2000 is tall enough for every row used here to be laid out and
        // reachable by position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static View row(Activity activity, int position) {
        return counters(activity).getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses the counter's row and picks the item from its menu, if the menu lists it. */
    private static boolean pick(DetailsActivity activity, int position, int itemId) {
        // The long press opens the counter menu dialog, whose list holds the menu items.
        row(activity, position).performLongClick();
        idle();
        ListView menu = dialog().getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            MenuItem item = (MenuItem) menu.getItemAtPosition(i);
            // A disabled or absent item returns false, which the tests use to check what the menu
            // offers.
            if (item.getItemId() == itemId && item.isEnabled()) {
                menu.performItemClick(null, i, i);
                idle();
                return true;
            }
        }
        return false;
    }

    @Test
    public void plusAndMinusCountWithStepAndStartAndClick() {
        // Volume 5 is stored before the screen starts so the adapter's click volume comes from it.
        prefs.edit().putString("step0", "2.5").putString("start0", "10").putInt("volume", 5)
                .putInt("color0,0", 0xFFFF0000).commit();
        DetailsActivity activity = board();
        ShadowMediaPlayer[] click = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> click[0] = shadow);
        row(activity, 0).findViewById(R.id.btnPlus).performClick();
        // The test expects a left volume of 0.25 for volume 5, a quarter of the 0 to 20 range.
        assertEquals(0.25f, click[0].getLeftVolume(), 0.001f);
        assertEquals(ShadowMediaPlayer.State.STARTED, click[0].getState());
        row(activity, 0).findViewById(R.id.btnPlus).performClick();
        row(activity, 0).findViewById(R.id.btnMinus).performClick();
        // Plus, plus, minus leaves 1 tick.
        assertEquals("1", prefs.getString("counterTicks0,0", null));
        // 1 tick × 2.5 + 10 gives 12.5.
        assertEquals("12.5", text(row(activity, 0), R.id.txtCounterTotal));
        assertEquals("Counter 1", text(row(activity, 0), R.id.txtCounterName));
        assertEquals(0xFFFF0000, ((ColorDrawable)
                row(activity, 0).findViewById(R.id.viewColor).getBackground()).getColor());
    }

    @Test
    public void stepAndStartStoreOnlyValidNumbers() {
        prefs.edit().putString("counterTicks0,0", "3").commit();
        DetailsActivity activity = board();
        ((EditText) activity.findViewById(R.id.entStep)).setText("1E+1");
        ((EditText) activity.findViewById(R.id.entStart)).setText("-");
        ((EditText) activity.findViewById(R.id.entStart)).setText("-2");
        ((EditText) activity.findViewById(R.id.entStep)).setText("x");
        assertEquals("10", prefs.getString("step0", null));
        assertEquals("-2", prefs.getString("start0", null));
        // 3 ticks × 10 − 2 gives 28.
        assertEquals("28", text(row(activity, 0), R.id.txtCounterTotal));
    }

    @Test
    public void newCounterTakesNameOrDefaultUpTo32() {
        DetailsActivity activity = board();
        activity.findViewById(R.id.btnNewCounter).performClick();
        // The first new counter becomes index 1 with the given name; an empty answer stores the
        // default name, numbered 3 for index 2.
        answer("Laps");
        activity.findViewById(R.id.btnNewCounter).performClick();
        answer("");
        assertEquals("Laps", text(row(activity, 1), R.id.txtCounterName));
        assertEquals("Counter 3", prefs.getString("counterName0,2", null));
        assertEquals(3, counters(activity).getCount());
        // Starting at 31 counters, one more reaches 32, after which the new counter button is
        // disabled.
        prefs.edit().putInt("counterTotal0", 31).commit();
        activity = board();
        activity.findViewById(R.id.btnNewCounter).performClick();
        answer("");
        assertEquals(32, prefs.getInt("counterTotal0", 0));
        assertFalse(activity.findViewById(R.id.btnNewCounter).isEnabled());
    }

    @Test
    public void counterMenuRenamesCopiesAndDeletesButKeepsTheLast() {
        // Counter 1 has 4 ticks at step 2, so its total is 8.
        prefs.edit().putInt("counterTotal0", 2).putString("counterName0,0", "Laps")
                .putString("counterTicks0,1", "4").putString("step0", "2").commit();
        DetailsActivity activity = board();
        assertTrue(pick(activity, 1, R.id.itmRenameCounter));
        answer("Rounds");
        assertEquals("Rounds", text(row(activity, 1), R.id.txtCounterName));
        assertTrue(pick(activity, 0, R.id.itmRenameCounter));
        // An empty rename stores the default name instead of an empty one.
        answer("");
        assertEquals("Counter 1", prefs.getString("counterName0,0", null));
        assertTrue(pick(activity, 1, R.id.itmCopyCounterNumber));
        assertEquals("8", clip());
        assertTrue(pick(activity, 1, R.id.itmCopyCounter));
        // The copied line carries the name, the total, and the board's step and start.
        assertEquals("Rounds: 8 (--, step 2, start 0)", clip());
        // Deleting counter 0 shifts counter 1 down, so its name and its 4 ticks now sit at index 0
        // and one counter remains.
        assertTrue(pick(activity, 0, R.id.itmDelete));
        assertEquals("Rounds", text(row(activity, 0), R.id.txtCounterName));
        assertEquals("4", prefs.getString("counterTicks0,0", null));
        assertEquals(1, prefs.getInt("counterTotal0", 0));
        // The delete item is not offered for the board's last counter.
        assertFalse(pick(activity, 0, R.id.itmDelete));
    }

    @Test
    public void displayAsTallyMarksSendsTheTotalWhenAnAppTakesIt() throws Exception {
        prefs.edit().putString("counterTicks0,0", "7").commit();
        // With no app able to take the action, the tally-marks item is not offered.
        assertFalse(pick(board(), 0, R.id.itmDisplayAsTallies));
        handle("com.example.action.SHOW_TALLY_MARKS", null, null);
        DetailsActivity activity = board();
        assertTrue(pick(activity, 0, R.id.itmDisplayAsTallies));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.action.SHOW_TALLY_MARKS", sent.getAction());
        // The 7 stored ticks at the default step 1 and start 0 are sent as the total.
        assertEquals(7, sent.getIntExtra("com.example.extra.INT_SHOW", 0));
    }

    @Test
    public void copyBoardSummary() {
        // With the default step 1, 2 ticks from start 1 total 3, and the counter's stored date key
        // is copied in brackets after the total.
        prefs.edit().putString("board0", "Laps").putString("start0", "1").putString("counterTicks0,0", "2")
                .putString("date0,0", "2026-1-2 3:4:5").commit();
        DetailsActivity activity = board();
        click(activity, R.id.itmCopy);
        assertEquals("Laps (step 1, start 1)\n\nCounter 1: 3 (2026-1-2 3:4:5)\n", clip());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void volumeKeysStepTheTappedCounterOnlyWithSideButtonControls() {
        prefs.edit().putInt("counterTotal0", 2).commit();
        MainActivity activity = start(MainActivity.class, 0).get();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Without side button controls the key is not consumed and nothing is counted.
        assertFalse(activity.dispatchKeyEvent(up));
        assertNull(prefs.getString("counterTicks0,0", null));
        prefs.edit().putBoolean("sideButtonControls", true).commit();
        activity = start(MainActivity.class, 0).get();
        // Tapping row 1 moves the highlight there and stores position 1.
        row(activity, 1).performClick();
        assertEquals(1, prefs.getInt("lastHighlightedCounter", 0));
        assertTrue(activity.dispatchKeyEvent(up));
        assertTrue(activity.dispatchKeyEvent(up));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // Up, up, down on counter 1 leaves 1 tick.
        assertEquals("1", prefs.getString("counterTicks0,1", null));
        // The highlighted row's background has a visible alpha.
        assertTrue(((ColorDrawable) row(activity, 1).getBackground()).getAlpha() > 0);
    }
}
