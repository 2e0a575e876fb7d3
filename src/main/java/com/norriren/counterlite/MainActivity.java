/*
 * Main screen activity that chooses a layout, treats the screen as single-pane when no details
 * view exists, and sends menu actions and volume keys to the counting-board controller. The board
 * count is stored in the "settings" preferences under "totalBoards", and the new-board item is
 * hidden once it reaches 256. If a name or delete dialog is showing when state is saved, it is
 * dismissed and its arguments go into the bundle. onCreate reads them back into fields, and
 * onResume reopens the dialog after refreshing the item list.
 */
package com.norriren.counterlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

public class MainActivity extends SettingsAwareActivity {
    ItemsFragment itemsFragment;
	AlertDialog boardDialog;

	private AlertDialog deleteDialog;
	MenuItem deleteBoardItem, newBoardItem, renameBoardItem;
	CountingBoardFragment controller;
	private SharedPreferences prefs;
	private boolean singlePane;
	private boolean returnedFromSettings = false;
	boolean darkTheme = false;
	private boolean restoringRenameDialog = false;
	private boolean restoringDeleteDialog = false;
	boolean restoreNewBoard = false;
	boolean restoreNewCounter = false;
	/**
	 * The -1 indexes and the -2 color match the arguments passed for a plain new or rename board
	 * dialog. A counter index above -1 marks the dialog as one naming a counter.
	 */
	int restoreBoardIndex = -1;
	int restoreCounterIndex = -1;
    String pendingBoardName;
	private int restoredColor = -2;

	/**
	 * Looks up the framework action bar views by resource name, and skips any whose id lookup
	 * returns 0. Any exception is swallowed, so failure only leaves the default touch focus
	 * behavior.
	 */
	public static void disableActionBarTouchFocus(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				int actionBarContainerId = activity.getResources().getIdentifier("action_bar_container", "id", "android");
				int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");
				if (actionBarContainerId != 0) {
					ViewGroup container = activity.findViewById(actionBarContainerId);
					container.setTouchscreenBlocksFocus(false);
				}
				if (actionBarId != 0) {
					ViewGroup actionBar = activity.findViewById(actionBarId);
					actionBar.setTouchscreenBlocksFocus(false);
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * The old count becomes the new board's index. For example, totalBoards 3 gives the new board
	 * index 3 and stores 4. The list is refreshed before the item is added, and delete becomes
	 * available because there are now at least two boards.
	 */
	void addBoard() {
        pendingBoardName = null;
        int index = prefs.getInt("totalBoards", 1);
        prefs.edit().putInt("totalBoards", index+1).apply();
        itemsFragment.refresh();
        itemsFragment.addItem(index, true);
        deleteBoardItem.setVisible(true).setEnabled(true);
        if (index + 1 >= 256)
            newBoardItem.setEnabled(false).setVisible(false);
	}

	/**
	 * Only key-down presses step the counter. Key-up events, and presses the controller does not
	 * consume, reach super, so the system volume still changes when no counter is stepped.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (controller != null) {
			int action = event.getAction();
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					if (action == KeyEvent.ACTION_DOWN) {
						if (controller.stepHighlightedCounter(true)) {
							return true;
						}
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (action == KeyEvent.ACTION_DOWN) {
						if (controller.stepHighlightedCounter(false)) {
							return true;
						}
					}
					break;
				default:
					break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Language and theme are applied before super.onCreate and setContentView so the first
        // inflation already uses them. applyTheme also says whether the dark theme is in use.
        prefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
		AppUtils.applyLanguage(this, prefs, R.string.app_name);
        darkTheme = AppUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);

		// The older layout is used only on pre-Honeycomb MR2 devices whose smallest width exceeds
		// 600dp.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 && DetailsActivity.getSmallestWidthDp(this) > 600) {
			setContentView(R.layout.activity_main_old);
		} else {
			setContentView(R.layout.activity_main);
		}

        // Single-pane mode is detected from the inflated layout rather than from the screen size.
        singlePane = findViewById(R.id.details) == null;

        // Saved dialog arguments are held in fields until onResume, after the item list exists.
        // The rename dialog takes precedence over the delete dialog.
        if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("renameDialog")) {
                pendingBoardName = savedInstanceState.getString("newBoardName");
				restoreNewBoard = savedInstanceState.getBoolean("dialogNewBoard");
				restoreNewCounter = savedInstanceState.getBoolean("dialogNewCounter");
				restoreBoardIndex =  savedInstanceState.getInt("dialogBoardToName");
				restoreCounterIndex = savedInstanceState.getInt("dialogCounterToName");
				restoredColor = savedInstanceState.getInt("restoredColor");
				restoringRenameDialog = true;
			} else {
				if (savedInstanceState.getBoolean("deleteDialog")) {
					restoringDeleteDialog = true;
				}
			}
		}
		disableActionBarTouchFocus(this);
        new EulaDialog(this).showEulaDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);

		deleteBoardItem = menu.findItem(R.id.itmDeleteBoard);
		newBoardItem = menu.findItem(R.id.itmNewBoard);
		renameBoardItem = menu.findItem(R.id.itmRenameBoard);
		// Without a controller there is no current board to delete or rename.
		if (controller == null) {
			deleteBoardItem.setEnabled(false).setVisible(false);
            renameBoardItem.setEnabled(false).setVisible(false);
        }
        int boards = prefs.getInt("totalBoards", 1);
		// With one board, delete stays visible but disabled. The else-if means the 256 limit is
		// checked only when more than one board exists.
		if (boards <= 1) {
            deleteBoardItem.setEnabled(false);
		} else if (boards >= 256)
            newBoardItem.setEnabled(false).setVisible(false);
		// Copying a board summary is offered only in two-pane mode.
		if (singlePane) {
			menu.findItem(R.id.itmCopy).setVisible(false).setEnabled(false);
		} else {
			menu.findItem(R.id.itmCopy).setVisible(true).setEnabled(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.itmTally:
				startActivity(new Intent(this, TallyActivity.class));

				return true;
			case R.id.itmSettings:
				startActivity(new Intent(this, SettingsActivity.class));
				// Flagged so the next onResume recreates the activity and onCreate reapplies
				// language and theme.
				returnedFromSettings = true;
				return true;
			case R.id.itmAbout:
				startActivity(new Intent(this, AboutActivity.class));

				return true;
			case R.id.itmBuyFull:
                AppUtils.openStoreLink(this);
				return true;
			case R.id.itmNewBoard:
				boardDialog = CountingBoardFragment.showNameDialog(pendingBoardName, true,
						false, false, MainActivity.this,
						prefs.getInt("totalBoards", 1), prefs, -1, -2);
				return true;
			case R.id.itmRenameBoard:
				boardDialog = CountingBoardFragment.showNameDialog(pendingBoardName, false,
						false, false, MainActivity.this,
						controller.getBoardIndex(), prefs, -1, -2);
				return true;
			case R.id.itmDeleteBoard:
			    deleteDialog = controller.showRemoveBoardDialog();
				return true;
            case R.id.itmCopy:
	            if (controller != null) {
					controller.copyBoardSummary();
				}
                return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
    public void onResume() {
        super.onResume();
        AppUtils.playClickSound(this, 0);
        // The recreated instance starts with the flag false, so it reads volume and keep-screen-on
        // normally.
        if (returnedFromSettings) {
            recreate();
        } else {
            CounterAdapter.clickVolume = prefs.getInt("volume", 10);
            AppUtils.applyKeepScreenOn(this, prefs);
        }
        // The refresh runs before the dialog is reopened, so the restored dialog acts on current
        // items.
        itemsFragment.refresh();
        if (restoringRenameDialog) {
            boardDialog = CountingBoardFragment.showNameDialog(pendingBoardName, restoreNewBoard,
                    restoreCounterIndex > -1,
                    restoreNewCounter, MainActivity.this, restoreBoardIndex, prefs, restoreCounterIndex, restoredColor);
            restoringRenameDialog = false;
        }
		// If no controller exists yet, the flag stays set and the delete dialog stays pending.
		if (restoringDeleteDialog && controller != null) {
            deleteDialog = controller.showRemoveBoardDialog();
            restoringDeleteDialog = false;
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The showing dialog is dismissed after its state is saved. The restored instance builds a
		// new one in onResume instead of keeping this window.
		if (boardDialog != null && boardDialog.isShowing()) {
			outState.putBoolean("renameDialog", true);
			// for boardDialog
            outState.putString("newBoardName", pendingBoardName);
			outState.putBoolean("dialogNewBoard", restoreNewBoard);
			outState.putBoolean("dialogNewCounter", restoreNewCounter);
			outState.putInt("dialogBoardToName", restoreBoardIndex);
			outState.putInt("dialogCounterToName", restoreCounterIndex);
			outState.putInt("restoredColor", restoredColor);
			boardDialog.dismiss();
        } else if (deleteDialog != null && deleteDialog.isShowing()) {
			outState.putBoolean("deleteDialog", true);
            deleteDialog.dismiss();
        }
	}
}
