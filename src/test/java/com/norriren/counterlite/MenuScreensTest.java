/*
 * Tests the screens opened from MainActivity's options menu and how MainActivity reacts to
 * settings changed while it lacked focus. open checks that the menu item started the expected
 * screen, then builds that screen with start, since the started intent is only recorded. Calls to
 * handle come before the screen starts, and tests that make no such call check the path where no
 * app can take the intent.
 */
package com.norriren.counterlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MenuScreensTest extends AppTest {
    /** Picks the item from MainActivity's menu and starts the screen that it opens. */
    private <T extends Activity> T open(int menuItem, Class<T> screen) {
        MainActivity main = start(MainActivity.class, 0).get();
        click(main, menuItem);
        assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The check above ties the screen to the menu item; the instance returned is a fresh start
        // of that class.
        return start(screen, 0).get();
    }

    @Test
    public void aboutShowsVersionAndTheWebsiteAsTextWithoutABrowser() {
        AboutActivity about = open(R.id.itmAbout, AboutActivity.class);
        assertEquals("About", about.getTitle().toString());
        assertEquals("Version 1.1", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        // With no app for a view intent, the button is hidden and the address is shown as text.
        assertEquals(View.GONE, about.findViewById(R.id.btnWebsite).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.txtWebsite).getVisibility());
    }

    @Test
    public void aboutWebsiteButtonOpensTheAddress() throws Exception {
        // With an https handler present before start, the button shows and its click starts a view
        // of the site string.
        handle(Intent.ACTION_VIEW, "https", null);
        AboutActivity about = open(R.id.itmAbout, AboutActivity.class);
        about.findViewById(R.id.btnWebsite).performClick();
        assertEquals(about.getString(R.string.ojanenSite), shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void tallyListsEveryBoardsCountersWithTotals() {
        // Board 0 has step "2", start "1" and two counters, with ticks 3 on counter 1. Each shown
        // value is start + ticks × step, so 1 + 0 × 2 = 1 and 1 + 3 × 2 = 7. Board 1 keeps
        // defaults, so Cars shows its ticks, -4, as is.
        prefs.edit().putInt("totalBoards", 2).putString("board0", "Laps").putInt("counterTotal0", 2)
                .putString("counterTicks0,1", "3").putString("step0", "2").putString("start0", "1")
                .putString("counterName1,0", "Cars").putString("counterTicks1,0", "-4").commit();
        TallyActivity tally = open(R.id.itmTally, TallyActivity.class);
        // The content root is a ScrollView whose first child is the tally text, with each board
        // block ending in a blank line.
        ScrollView view = (ScrollView) ((ViewGroup) tally.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Laps\n    Counter 1: 1\n    Counter 2: 7\n\nBoard 2\n    Cars: -4\n\n",
                ((TextView) view.getChildAt(0)).getText().toString());
    }

    @Test
    public void buyFullOpensTheStoreOrSaysNoAppCan() throws Exception {
        MainActivity main = start(MainActivity.class, 0).get();
        // With no handler, the click only shows the linkError toast; after handle, the same item
        // starts a view of storeLink.
        click(main, R.id.itmBuyFull);
        assertEquals(main.getString(R.string.linkError), ShadowToast.getTextOfLatestToast());
        handle(Intent.ACTION_VIEW, "https", null);
        click(main, R.id.itmBuyFull);
        assertEquals(main.getString(R.string.storeLink), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsChangedElsewhereRecreateTheScreen() {
        ActivityController<MainActivity> main = start(MainActivity.class, 0);
        MainActivity before = main.get();
        // The first focus gain sees unchanged settings. After "volume" changes, the next focus
        // gain must recreate the screen and apply the new click volume.
        before.onWindowFocusChanged(true);
        prefs.edit().putInt("volume", 4).commit();
        before.onWindowFocusChanged(true);
        idle();
        assertNotSame(before, main.get());
        assertEquals(4, CounterAdapter.clickVolume);
    }
}
