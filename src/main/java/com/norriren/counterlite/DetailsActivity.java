/*
 * Hosts one counting board's CountingBoardFragment as a full screen, reading the board index from
 * the "index" extra. The options menu renames, deletes or copies the board through the fragment
 * and through CountingBoardFragment.showNameDialog, and the volume keys step the highlighted
 * counter when the fragment accepts them. A showing name or delete dialog is dismissed in
 * onSaveInstanceState with its state written to the bundle; onCreate reads that state into flags,
 * and onResume reopens the dialog once and clears the flags. Any preference change made while
 * another window had focus is handled by SettingsAwareActivity, which recreates this screen.
 */
package com.norriren.counterlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Shows one counting board on a screen of its own, for the single-pane layout.
 */
public class DetailsActivity extends SettingsAwareActivity {
    /**
     * The board's fragment; the key handling checks it for null before use.
     */
    CountingBoardFragment controller;
    /**
     * The showing name dialog, checked on save so its text and kind survive a rotation.
     */
    AlertDialog boardDialog;
    /**
     * Text typed into the name dialog before a rotation, put back when the dialog reopens.
     */
    String pendingBoardName;
    /**
     * -1 means the name dialog is for the board; a value above -1 is the counter being named.
     */
    int restoreCounterIndex = -1;
    boolean darkTheme = false;
    /**
     * The showing delete dialog, reopened after a rotation when it was up.
     */
    private AlertDialog deleteDialog;
    private SharedPreferences prefs;
    private int boardIndex;
    /**
     * These flags carry saved dialog state from onCreate to onResume, where each is acted on once
     * and reset.
     */
    private boolean restoringNameDialog = false;
    private boolean restoreNewCounter = false;
    private boolean restoringDeleteDialog = false;

    /**
     * Reads the display rather than Configuration.smallestScreenWidthDp, which needs API 13.
     */
    static int getSmallestWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts the shorter side to dp, for example 1080 by 1920 pixels at density 3 gives 360.
        return (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events count, so one press steps once and not again on release.
        int keyCode = event.getKeyCode();
        // As in MainActivity, a consumed key press does not also change the system volume.
        if (controller != null && event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && controller.stepHighlightedCounter(keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment sets the title to the board's name, so applyLanguage sets none.
        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Passing -1 leaves the title to the fragment.
        AppUtils.applyLanguage(this, prefs, -1);
        // Keeps whether the dark theme was applied, for code that styles by theme.
        darkTheme = AppUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);
        // Board 0 is shown when the intent carries no index.
        boardIndex = getIntent().getIntExtra("index", 0);
        MainActivity.disableActionBarTouchFocus(this);

        // The fragment builds its view only inside a container: the content view is one. After a
        // rotation the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            // Adding the fragment only on the first creation avoids a second copy on top of the
            // one the fragment manager restores.
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, CountingBoardFragment.newInstance(boardIndex)).commit();
        } else if (savedInstanceState.getBoolean("renameDialog")) {
            // The rename state and the delete flag are saved exclusively of each other, so only
            // one kind is read back.
            pendingBoardName = savedInstanceState.getString("newBoardName");
            restoreCounterIndex = savedInstanceState.getInt("dialogCounterToName");
            restoreNewCounter = savedInstanceState.getBoolean("dialogNewCounter");
            restoringNameDialog = true;
        } else {
            restoringDeleteDialog = savedInstanceState.getBoolean("deleteDialog");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_details, menu);
        // The last remaining board cannot be deleted.
        menu.findItem(R.id.itmDeleteBoard).setEnabled(prefs.getInt("totalBoards", 1) > 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itmRenameBoard:
                // showNameDialog records nothing for a board here, so the last counter's index goes.
                restoreCounterIndex = -1;
                boardDialog = CountingBoardFragment.showNameDialog(pendingBoardName, false,
                        false, false, this, boardIndex, prefs, -1, -2);
                return true;
            case R.id.itmDeleteBoard:
                deleteDialog = controller.showRemoveBoardDialog();
                return true;
            case R.id.itmCopy:
                controller.copyBoardSummary();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume so a changed keep-screen-on setting takes effect on return.
        AppUtils.applyKeepScreenOn(this, prefs);
        // A restoreCounterIndex above -1 reopens the dialog as a counter dialog, and
        // restoreNewCounter picks the new-counter kind.
        if (restoringNameDialog) {
            boardDialog = CountingBoardFragment.showNameDialog(pendingBoardName, false,
                    restoreCounterIndex > -1, restoreNewCounter, this, boardIndex, prefs,
                    restoreCounterIndex, -2);
            restoringNameDialog = false;
        }
        if (restoringDeleteDialog) {
            deleteDialog = controller.showRemoveBoardDialog();
            restoringDeleteDialog = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a dialog still on screen is saved; a dismissed one leaves nothing in the bundle.
        if (boardDialog != null && boardDialog.isShowing()) {
            // The field text is kept whether or not it was edited, and showNameDialog records no
            // new-counter flag here: a new counter's dialog is the counter dialog that says Create.
            outState.putBoolean("renameDialog", true);
            outState.putString("newBoardName",
                    ((EditText) boardDialog.findViewById(R.id.entInput)).getText().toString());
            // Saved so the reopened dialog names the same counter, or the board when it is -1.
            outState.putInt("dialogCounterToName", restoreCounterIndex);
            outState.putBoolean("dialogNewCounter", getString(R.string.create).equals(
                    boardDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()));
            // Dismissed after its state is saved so it does not outlive the activity being
            // destroyed; onResume shows a fresh one.
            boardDialog.dismiss();
        } else if (deleteDialog != null && deleteDialog.isShowing()) {
            outState.putBoolean("deleteDialog", true);
            deleteDialog.dismiss();
        }
    }
}
