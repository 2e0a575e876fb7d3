package com.norriren.counterlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Hosts the list of counters for a single counting board.
 */
public class CountingBoardFragment extends Fragment {
    /** The ListView implementation of the list of counters on the counting board. */
    private ListView countersList;

    /** The adapter for filling countersList. */
    private CounterAdapter adapter;

    /** The program's settings. */
    private SharedPreferences prefs;

    /** The system's clipboard. Used for copying text. */
    private ClipboardManager clipboard;

    /** ArrayList containing indices of counters in this board in the order they should be displayed. */
    private ArrayList<Integer> counterIndices;

    /** Board's index that is displayed by this fragment. */
    private int boardIndex;

    /**
     * Shows a popup to get a name from user.
     *
     * @param name         The text to start the text field with.
     * @param isNewBoard   Whether it's a new board being named.
     * @param isCounter    Whether it's a counter being named.
     * @param isNewCounter Whether it's a new counter being named. One more counter than the
     *                     preferences has is being requested.
     * @param activity     Calling activity.
     * @param boardIndex   Board's index to use for preferences.
     * @param prefs        Program's settings to use for finding and editing of counter name.
     * @param counterIndex When calling with a counter the index of the counter in
     *                     prefs. Otherwise this doesn't matter.
     * @param position     Where the counter is showing in the counters list. Not used by this method.
     */
    static AlertDialog showNameDialog(String name, final boolean isNewBoard, final boolean isCounter,
                                      final boolean isNewCounter, final Activity activity, final int boardIndex,
                                      final SharedPreferences prefs, final int counterIndex, final int position) {
        // The exact class match means any activity that is not MainActivity itself is cast to
        // DetailsActivity in this method.
        final boolean isMainActivity = activity.getClass() == MainActivity.class;
        final String positive;

        // Records the dialog's arguments on the hosting activity. DetailsActivity keeps only the
        // counter index, and only for counters.
        if (isMainActivity) {
            ((MainActivity) activity).restoreNewBoard = isNewBoard;
            ((MainActivity) activity).restoreBoardIndex = boardIndex;
            ((MainActivity) activity).restoreCounterIndex = counterIndex;
            ((MainActivity) activity).restoreNewCounter = isNewCounter;
        } else if (isCounter) {
            ((DetailsActivity) activity).restoreCounterIndex = counterIndex;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View showingView = LayoutInflater.from(activity).inflate(R.layout.layout_text_dialog, null);

        if (isNewBoard) {
            builder.setTitle(activity.getString(R.string.newCountingBoardName));
            positive = activity.getString(R.string.create);
        } else if (isNewCounter) {
            builder.setTitle(activity.getString(R.string.newCounter));
            positive = activity.getString(R.string.create);
        } else if (isCounter) {
            builder.setTitle(activity.getString(R.string.renameCounter));
            positive = activity.getString(R.string.rename);
        } else {
            builder.setTitle(activity.getString(R.string.renameCountingBoard));
            positive = activity.getString(R.string.rename);
        }

        builder.setView(showingView);
        // The layout must contain an EditText with id entInput, or the calls below fail on null.
        final EditText input = showingView.findViewById(R.id.entInput);

        // A null name means the stored name is loaded. For counters this branch is reached with
        // isNewCounter, where counterIndex is the last existing slot. The key therefore uses
        // counterIndex + 1, and the default label is numbered one higher. Example: with 3
        // counters, counterIndex is 2, the key is "counterName<board>,3" and the default name is
        // numbered 4.
        if (name == null) {
            if (!isCounter) {
                input.setText(getBoardName(prefs, boardIndex, activity));
            } else {
                input.setText(prefs.getString("counterName" + boardIndex
                                + "," + (counterIndex + 1), activity.getString(R.string.counterDefaultName,
                        counterIndex + 2)));
            }
        } else {
            input.setText(name);
        }

        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // New boards are only requested from MainActivity, and the board is added before
                // its name is stored under boardIndex.
                if (isNewBoard) {
                    ((MainActivity) activity).addBoard();
                }

                String inputText = input.getText().toString();

                // Empty input is never stored. The board falls back to the default name numbered
                // boardIndex + 1.
                if (!isCounter) {
                    if (!inputText.equals("")) {
                        prefs.edit().putString("board" + boardIndex, inputText).apply();
                    } else {
                        prefs.edit().putString("board" + boardIndex,
                                activity.getString(R.string.defaultCountBoardName,
                                        boardIndex + 1)).apply();
                    }
                } else {
                    int counterIndexToUse = counterIndex;

                    // A new counter goes into the slot after counterIndex. This matches the key
                    // used to prefill the field above.
                    if (isNewCounter) {
                        counterIndexToUse++;
                    }

                    if (!inputText.equals("")) {
                        prefs.edit().putString("counterName" + boardIndex
                                + "," + counterIndexToUse, inputText).apply();
                    } else {
                        prefs.edit().putString("counterName" + boardIndex
                                        + "," + counterIndexToUse,
                                activity.getString(R.string.counterDefaultName, counterIndexToUse + 1)).apply();
                    }
                }

                if (isCounter) {
                    final CountingBoardFragment countingBoardFragment;

                    if (isMainActivity) {
                        countingBoardFragment = ((MainActivity) activity).controller;
                    } else {
                        countingBoardFragment = ((DetailsActivity) activity).controller;
                    }

                    // addCounter gets counterCount by value and persists count + 1. The fragment's
                    // own field is then incremented here so both stay equal.
                    if (isNewCounter) {
                        addCounter(countingBoardFragment.counterCount, prefs, countingBoardFragment.boardIndex,
                                countingBoardFragment.adapter, countingBoardFragment.countersList,
                                countingBoardFragment.counterIndices, countingBoardFragment.newCounterButton);

                        countingBoardFragment.counterCount++;
                    } else {
                        // A rename changes no positions, so redrawing the rows is enough.
                        countingBoardFragment.adapter.notifyDataSetChanged();
                    }
                }
                if (isMainActivity) {
                    if (!isCounter) {
                        //to show new board name in adapter
                        ((MainActivity) activity).itemsFragment.refreshBoards();
                    }

                    //removes saved text change
                    ((MainActivity) activity).pendingBoardName = null;
                } else {
                    //removes saved text change
                    ((DetailsActivity) activity).pendingBoardName = null;

                    // The value just stored is either the input or the default name, so the title
                    // gets a real name here.
                    if (!isCounter) {
                        //to show new board name on title bar
                        setActivityTitle(prefs.getString("board" + boardIndex, activity.getString(R.string.defaultCountBoardName,
                                boardIndex + 1)), activity, -1);
                    }
                }
            }
        });

        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //removes saved text change
                if (isMainActivity) {
                    ((MainActivity) activity).pendingBoardName = null;
                } else {
                    ((DetailsActivity) activity).pendingBoardName = null;
                }
            }
        });

        // Selecting the whole prefilled text lets typing replace it.
        input.setSelection(0, input.getText().length());
        input.requestFocus();

        // Added after setText so the prefilled name is not recorded as a pending edit. Only
        // changes made by the user are saved.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //saves the text in the text field so the text box can be recreated even when the orientation changes
                if (activity.getClass() == MainActivity.class) {
                    ((MainActivity) activity).pendingBoardName = s.toString();
                } else {
                    ((DetailsActivity) activity).pendingBoardName = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // getWindow() is checked because the keyboard mode can only be set on an existing window.
        AlertDialog showingDialog = builder.create();

        //opens the keyboard at the launch of the dialog
        if (showingDialog.getWindow() != null) {
            showingDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        showingDialog.show();

        return showingDialog;
    }

    /**
     * Factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param boardIndex Parameter. The counting board to display.
     * @return A new instance of fragment CountingBoardFragment.
     */
    public static CountingBoardFragment newInstance(int boardIndex) {
        CountingBoardFragment fragment = new CountingBoardFragment();
        Bundle args = new Bundle();
        args.putInt("index", boardIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Whether side button controls are enabled.
     */
    private boolean sideButtonControlsEnabled = false;

    /**
     * The counting board has changed. If true the highlighted counter might need to change.
     */
    private boolean boardChanged = false;

    /**
     * The number of counters this board has.
     */
    int counterCount;

    /**
     * The calling activity.
     */
    private Activity activity;

    /**
     * The button to create new counters.
     */
    private Button newCounterButton;

    /**
     * The position of the counter selected to be edited (by the context menu).
     */
    private int selectedCounter = -1;

    /** The Intent for calling third-party tally mark displaying app. */
    private final Intent tallyIntent = new Intent("com.example.action.SHOW_TALLY_MARKS");

    /**
     * Adds a counter to the board in preferences and to the list.
     */
    private static void addCounter(int counterCount, SharedPreferences prefs, int boardIndex,
                                   CounterAdapter adapter, ListView listView, ArrayList<Integer> indices,
                                   Button newCounterButton) {
        // This increments the local copy only. The new counter's index is the old count, so 3
        // counters become 4 and index 3 is appended. The caller must increment its own count.
        counterCount++;
        prefs.edit().putInt("counterTotal" + boardIndex, counterCount).apply();
        AppUtils.saveTimestamp(prefs, boardIndex, counterCount - 1);
        indices.add(counterCount - 1);
        // Re-setting the adapter rebuilds every row, including the newly appended one.
        listView.setAdapter(adapter);

        // Boards are capped at 32 counters; the button stays disabled once that count is reached.
        if (counterCount >= 32 && newCounterButton != null) {
            newCounterButton.setEnabled(false);
        }
    }

    /**
     * Gets the name of the counting board.
     */
    private static String getBoardName(SharedPreferences prefs, int index, Context context) {
        return prefs.getString("board" + index,
                context.getString(R.string.defaultCountBoardName, index + 1));
    }

    /**
     * Sets the title to the activity. If no name is given the default for the widget is used.
     */
    private static void setActivityTitle(String name, Activity activity, int index) {
        // An empty name falls back to the widget default, numbered index + 1.
        if (!name.equals("")) {
            activity.setTitle(name);
        } else {
            activity.setTitle(activity.getString(R.string.defaultWidgetName, index + 1));
        }
    }

    /**
     * Gets the name of the counter.
     */
    private String getCounterName(int counterIndex) {
        // Default counter names are numbered from 1, so index 0 shows as counter 1.
        return prefs.getString("counterName" + boardIndex + "," + counterIndex,
                getString(R.string.counterDefaultName, counterIndex + 1));
    }

    /**
     * Deletes the displayed counting board from preferences.
     */
    private void removeBoard() {
        SharedPreferences.Editor editor = prefs.edit();

        // Nothing written through this editor is visible until apply(). Every read below therefore
        // sees the values from before the deletion.
        int totalBoards = prefs.getInt("totalBoards", 1);
        editor.remove("board" + boardIndex);
        editor.remove("step" + boardIndex);
        editor.remove("start" + boardIndex);

        //deletes board contents
        int deletedCounters = prefs.getInt("counterTotal" + boardIndex, 1);
        // A board without a stored total counts as having one counter.
        editor.remove("counterTotal" + boardIndex);

        // Clears every counter key of the deleted board. Keys that are refilled by the shift below
        // are overwritten later in the same editor.
        for (int j = 0; j < deletedCounters; j++) {
            editor.remove("counterName" + boardIndex + "," + j);
            editor.remove("counterTicks" + boardIndex + "," + j);
            editor.remove("date" + boardIndex + "," + j);
            editor.remove("color" + boardIndex + "," + j);
        }

        //moves other boards to take the place of the deleted one
        for (int i = boardIndex; i < totalBoards - 1; i++) {
            // Each later board moves down one index. Example: with 3 boards, deleting index 0
            // copies board 1 to 0 and board 2 to 1, then clears index 2. Missing values are
            // written as their defaults.
            editor.putString("board" + i, prefs.getString("board" + (i + 1),
                    activity.getString(R.string.defaultCountBoardName, i + 1)));

            editor.putString("step" + i, prefs.getString("step" + (i + 1), "1"));
            editor.putString("start" + i, prefs.getString("start" + (i + 1), "0"));

            int counterTotal = prefs.getInt("counterTotal" + (i + 1), 1);
            editor.putInt("counterTotal" + i, counterTotal);

            //moves board contents

            for (int j = 0; j < counterTotal; j++) {
                editor.putString("counterName" + i + "," + j,
                        prefs.getString("counterName" + (i + 1) + "," + j, getString(R.string.counterDefaultName,
                                j + 1)));

                editor.putString("counterTicks" + i + "," + j,
                        prefs.getString("counterTicks" + (i + 1) + "," + j, "0"));

                editor.putString("date" + i + "," + j,
                        prefs.getString("date" + (i + 1) + "," + j, " "));

                editor.putInt("color" + i + "," + j,
                        prefs.getInt("color" + (i + 1) + "," + j, -1));
            }
        }

        //removes last board contents because they are duplicates
        editor.remove("board" + (totalBoards - 1));
        // The last index is now a copy of the board before it, or it is the deleted board itself
        // when that was last, so its keys are cleared.
        editor.remove("step" + (totalBoards - 1));
        editor.remove("start" + (totalBoards - 1));

        int lastCounters = prefs.getInt("counterTotal" + (totalBoards - 1), 1);
        editor.remove("counterTotal" + (totalBoards - 1));

        for (int j = 0; j < lastCounters; j++) {
            editor.remove("counterName" + (totalBoards - 1) + "," + j);
            editor.remove("counterTicks" + (totalBoards - 1) + "," + j);
            editor.remove("date" + (totalBoards - 1) + "," + j);
            editor.remove("color" + (totalBoards - 1) + "," + j);
        }

        // The total drops by one. With a single board it becomes 0.
        editor.putInt("totalBoards", totalBoards - 1);

        editor.apply();
    }

    /**
     * @return The board's index for the board displayed by this fragment.
     */
    public int getBoardIndex() {
        // Without an "index" argument the fragment shows board 0.
        return getArguments().getInt("index", 0);
    }

    /**
     * Changes the tick count of the highlighted counter.
     *
     * @param increase This increases the counter instead of decreasing it.
     * @return Whether side button controls are enabled and the counter was changed.
     */
    boolean stepHighlightedCounter(boolean increase) {
        // Returns false and changes nothing while side button controls are off.
        boolean result = false;

        if (sideButtonControlsEnabled) {
            if (increase) {
                // Ticks are stored as decimal strings and stepped with BigDecimal, so there is no
                // int overflow or floating-point rounding. The highlighted position is used
                // directly as the counter index.
                prefs.edit().putString("counterTicks" + boardIndex + "," + adapter.highlightedPosition,
                        new BigDecimal(prefs.getString("counterTicks" + boardIndex + "," + adapter.highlightedPosition,
                                "0")).add(BigDecimal.ONE).toPlainString()).apply();
            } else {
                prefs.edit().putString("counterTicks" + boardIndex + "," + adapter.highlightedPosition,
                        new BigDecimal(prefs.getString("counterTicks" + boardIndex + "," + adapter.highlightedPosition,
                                "0")).subtract(BigDecimal.ONE).toPlainString()).apply();
            }

            //plays sound
            AppUtils.playClickSound(activity, CounterAdapter.clickVolume);

            adapter.notifyDataSetChanged();
            result = true;
        }
        return result;
    }

    /**
     * Copies the counting board summary to the clipboard.
     */
    void copyBoardSummary() {
        StringBuilder summary = new StringBuilder();

        // Each shown value is ticks × step + start. Example: 3 ticks with step 2.5 and start 10
        // gives 17.5.
        BigDecimal step = new BigDecimal(prefs.getString("step" + boardIndex, "1"));
        BigDecimal start = new BigDecimal(prefs.getString("start" + boardIndex, "0"));
        String boardName = getBoardName(prefs, boardIndex, activity);

        summary.append(getString(R.string.countingBoardInfo, boardName,
                step.toPlainString(), start.toPlainString())).append("\n\n");

        for (int i = 0; i < counterCount; i++) {
            BigDecimal ticks = new BigDecimal(prefs.getString("counterTicks" + boardIndex + "," + i, "0"));

            summary.append(prefs.getString("counterName" + boardIndex + "," + i,
                    getString(R.string.counterDefaultName, i + 1))).append(": ")
                    .append(ticks.multiply(step).add(start).toPlainString()).append(" (")
                    .append(prefs.getString("date" + boardIndex + "," + i, "--")).append(")\n");
        }

        clipboard.setPrimaryClip(ClipData.newPlainText(boardName, summary.toString()));

        //shows toast because of no dialog
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(activity, getString(R.string.copyToast), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies text to the clipboard informing about a counter and shows a toast.
     *
     * @param numberOnly Whether to copy the information or just it's ticked number.
     * @param position   The displayed position in the list of counters of
     *                   the counter to copy.
     */
    private void copyCounter(boolean numberOnly, int position) {
        // The list position doubles as the counter index, because counterIndices always holds
        // 0..counterCount-1 in order.
        String ticks = prefs.getString("counterTicks" + boardIndex + "," + position, "0");
        BigDecimal bigdStep = new BigDecimal(prefs.getString("step" + boardIndex, "1"));
        BigDecimal bigdTicks = new BigDecimal(ticks);
        BigDecimal bigdStart = new BigDecimal(prefs.getString("start" + boardIndex, "0"));
        String total = bigdTicks.multiply(bigdStep).add(bigdStart).toPlainString();

        String text;

        if (!numberOnly) {
            text = getString(R.string.counterInfo, getCounterName(position), total,
                    prefs.getString("date" + boardIndex + "," + position, "--"),
                    bigdStep.toPlainString(), bigdStart.toPlainString());
        } else {
            text = total;
        }

        clipboard.setPrimaryClip(ClipData.newPlainText(getCounterName(position), text));

        //shows toast because of no dialog
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(activity, getString(R.string.copyToast), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the context menu of a counter.
     */
    void openCounterMenu(int position) {
        // Must be set before the menu opens, because onCreateContextMenu and onContextItemSelected
        // both read it.
        selectedCounter = position;
        activity.openContextMenu(countersList);
    }

    /**
     * Shows a prompt for verifying the user wants to delete a board.
     *
     * @return The created dialog. Use this for saving across orientation changes.
     */
    AlertDialog showRemoveBoardDialog() {
        return new AlertDialog.Builder(activity).setTitle(R.string.removeCountingBoard)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Runs before getBoardIndex is read. The index therefore still names the
                        // removed slot, which the next board now occupies.
                        removeBoard();
                        if (activity.getClass() == MainActivity.class) {
                            MainActivity activity = (MainActivity) CountingBoardFragment.this.activity;
                            int lastBoardIndex = getBoardIndex();
                            activity.itemsFragment.refreshBoards();
                            activity.itemsFragment.showBoard(lastBoardIndex, true);

                            // The delete item is disabled once one board or fewer remain.
                            if (prefs.getInt("totalBoards", 1) <= 1) {
                                activity.deleteBoardItem.setEnabled(false);
                            }

                            activity.newBoardItem.setVisible(true).setEnabled(true);
                        } else {
                            // A lone DetailsActivity has no board left to show, so it closes.
                            activity.finish();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setIcon(android.R.drawable.ic_delete)
                .show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.itmRenameCounter:
                // The position -2 passed here is ignored by showNameDialog.
                AlertDialog dialog = showNameDialog(prefs.getString("counterName" + boardIndex + "," + selectedCounter,
                        getString(R.string.counterDefaultName, selectedCounter + 1)), false,
                        true, false, activity, boardIndex, prefs, selectedCounter, -2);
                if (activity.getClass() == MainActivity.class) {
                    ((MainActivity) activity).boardDialog = dialog;
                } else {
                    ((DetailsActivity) activity).boardDialog = dialog;
                }
                break;
            case R.id.itmCopyCounterNumber:
                copyCounter(true, selectedCounter);
                break;
            case R.id.itmCopyCounter:
                copyCounter(false, selectedCounter);
                break;
            case R.id.itmDelete:
                SharedPreferences.Editor editor = prefs.edit();

                //moves counters to replace the deleted counter
                for (int i = selectedCounter; i < counterCount - 1; i++) {
                    // Counters after the deleted one shift down one slot. Example: with 4
                    // counters, deleting 1 moves 2→1 and 3→2 and clears slot 3, leaving 3
                    // counters.
                    editor.putString("counterName" + boardIndex + "," + i,
                            prefs.getString("counterName" + boardIndex + "," + (i + 1), getString(R.string.counterDefaultName, i + 1)));
                    editor.putString("counterTicks" + boardIndex + "," + i,
                            prefs.getString("counterTicks" + boardIndex + "," + (i + 1), "0"));
                    editor.putString("date" + boardIndex + "," + i,
                            prefs.getString("date" + boardIndex + "," + (i + 1), ""));
                    editor.putInt("color" + boardIndex + "," + i,
                            prefs.getInt("color" + boardIndex + "," + (i + 1), -1));
                }

                editor.remove("counterName" + boardIndex + "," + (counterCount - 1));
                editor.remove("counterTicks" + boardIndex + "," + (counterCount - 1));
                editor.remove("date" + boardIndex + "," + (counterCount - 1));
                editor.remove("color" + boardIndex + "," + (counterCount - 1));

                editor.putInt("counterTotal" + boardIndex, counterCount - 1);

                editor.apply();

                // With an int argument this removes by position, not by value. Because the list
                // holds 0..n-1, dropping the last position keeps it in step with counterCount.
                counterIndices.remove(counterCount - 1);
                counterCount--;
                // Below the cap of 32 counters again, so a new one may be added.
                newCounterButton.setEnabled(true);
                adapter.notifyDataSetChanged();
                break;
            case R.id.itmDisplayAsTallies:
                startActivity(tallyIntent);
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = activity.getMenuInflater();
        menu.setHeaderTitle(getCounterName(selectedCounter));
        inflater.inflate(R.menu.context_counter, menu);

        // The extra is set each time the menu opens, so the tally intent carries the selected
        // counter's current total.
        BigDecimal ticks = new BigDecimal(prefs.getString("counterTicks" + boardIndex + "," + selectedCounter, "0"));
        BigDecimal step = new BigDecimal(prefs.getString("step" + boardIndex, "1"));
        BigDecimal start = new BigDecimal(prefs.getString("start" + boardIndex, "0"));
        BigDecimal total = ticks.multiply(step).add(start);

        // intValue() drops any fraction, so 2.7 is sent as 2.
        tallyIntent.putExtra("com.example.extra.INT_SHOW", total.intValue());

        //disables delete itmDelete if last counter
        if (counterCount <= 1) {
            // At least one counter is always kept on a board.
            menu.findItem(R.id.itmDelete).setEnabled(false);
        }

        //disables display as tally marks if no app exists or the number is too big or not positive
        MenuItem tallyItem = menu.findItem(R.id.itmDisplayAsTallies);

        // The item is hidden when no app can handle the intent. Otherwise it is enabled only for
        // totals greater than 0 and at most 99999.
        if (tallyIntent.resolveActivity(activity.getPackageManager()) != null) {
            tallyItem.setEnabled(total.compareTo(new BigDecimal(99999)) <= 0
                    && total.compareTo(BigDecimal.ZERO) > 0);
        } else {
            tallyItem.setEnabled(false).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is built. Fields such as prefs and adapter then stay null,
        // which onResume checks for.
        if (container == null) {
            return null;
        }

        activity = getActivity();
        prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        LayoutInflater linearInflater = LayoutInflater.from(activity);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        boardIndex = getBoardIndex();

        //sets boolean value for if board has changed
        boardChanged = (prefs.getInt("lastBoardIndex", 0) != boardIndex);
        //saves the new board's index
        prefs.edit().putInt("lastBoardIndex", boardIndex).apply();

        //gets the number of counting boards for main
        int totalBoards = prefs.getInt("totalBoards", 1);

        // boardChanged was computed before lastBoardIndex was overwritten; swapping those two
        // lines would make it always false.
        View view = linearInflater.inflate(R.layout.fragment_counting_board, null);

        boolean darkTheme;

        // The fragment registers itself as the activity's controller. showNameDialog reaches the
        // list and counter count through that field.
        if (activity.getClass() == MainActivity.class) {
            darkTheme = ((MainActivity) activity).darkTheme;
            ((MainActivity) activity).controller = this;
        } else {
            darkTheme = ((DetailsActivity) activity).darkTheme;
            ((DetailsActivity) activity).controller = this;
        }

        //uses a light divider on dark backgrounds
        if (darkTheme) {
            view.findViewById(R.id.viewDivider).setBackgroundColor(0x66FFFFFF);
        }
        //copy functionality
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        countersList = view.findViewById(R.id.lstCounters);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            countersList.setKeyboardNavigationCluster(true);
            view.findViewById(R.id.lytBoardOptions).setKeyboardNavigationCluster(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { //labels for the text boxes
            view.findViewById(R.id.txtStep).setLabelFor(R.id.entStep);
            view.findViewById(R.id.txtStart).setLabelFor(R.id.entStart);
        }

        registerForContextMenu(countersList);

        // The counters' indices in the order they should be shown
        counterIndices = new ArrayList<>();

        // Indices start as 0..counterCount-1. addCounter and delete only append or drop the last
        // one, so position always equals index.
        counterCount = prefs.getInt("counterTotal" + boardIndex, 1);
        for (int i = 0; i < counterCount; i++) {
            counterIndices.add(i);
        }

        adapter = new CounterAdapter(activity, counterIndices, boardIndex, this);
        countersList.setAdapter(adapter);

        newCounterButton = view.findViewById(R.id.btnNewCounter);
        newCounterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // counterCount - 1 with isNewCounter makes the dialog write to slot counterCount,
                // the next free one.
                AlertDialog dialog = showNameDialog(null, false, true, true,
                        activity, boardIndex, prefs, counterCount - 1, -1);
                if (activity.getClass() == MainActivity.class) {
                    ((MainActivity) activity).boardDialog = dialog;
                } else {
                    ((DetailsActivity) activity).boardDialog = dialog;
                }
            }
        });

        // Any host that is not exactly DetailsActivity is treated as MainActivity here. Its menu
        // items may not exist yet.
        if (activity.getClass() == DetailsActivity.class) {//we are in a lone DetailsActivity
            activity.setTitle(getBoardName(prefs, boardIndex, activity));
        } else if (((MainActivity) activity).renameBoardItem != null) {//menu items exist
            if (totalBoards > 1) { //sets item menu state according to totalBoards
                ((MainActivity) activity).deleteBoardItem.setEnabled(true).setVisible(true);
            }
            ((MainActivity) activity).renameBoardItem.setEnabled(true).setVisible(true);
        }

        EditText stepEntry = view.findViewById(R.id.entStep);
        stepEntry.setText(prefs.getString("step" + boardIndex, "1"));
        stepEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Only text that parses as a BigDecimal is saved, so partial input like "-" or
                    // "" is skipped. toPlainString stores "1E+3" as "1000".
                    String step = new BigDecimal(s.toString()).toPlainString(); //to catch only valid numbers

                    prefs.edit().putString("step" + boardIndex, step).apply();

                    // Re-setting the adapter redraws every total with the new step.
                    countersList.setAdapter(adapter);
                } catch (Exception exception) {    //invalid number, not saved
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        EditText startEntry = view.findViewById(R.id.entStart);
        startEntry.setText(prefs.getString("start" + boardIndex, "0"));
        startEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String startNumber = new BigDecimal(s.toString()).toPlainString(); //to catch only valid numbers

                    prefs.edit().putString("start" + boardIndex, startNumber).apply();

                    // Re-setting the adapter redraws every total with the new start value.
                    countersList.setAdapter(adapter);
                } catch (Exception exception) {//invalid number, not saved
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //sets padding from the margin dimensions
        int padding;
        float screenDensity = getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        // getDimension returns pixels. Dividing by density gives dp, cast to int, and
        // applyDimension converts back to pixels. Example: 16dp at density 2.625 is 42px, then 16
        // dp, then 42px again.
        padding = (int) (getResources().getDimension(R.dimen.activity_horizontal_margin) / screenDensity);
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, metrics);

        view.setPadding(padding, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                ((int) (getResources().getDimension(R.dimen.activity_vertical_margin) / screenDensity)),
                metrics), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                ((int) (getResources().getDimension(R.dimen.activity_vertical_margin) / screenDensity)),
                metrics), padding);

        scrollView.addView(view);

        // Loads the "volume" setting, default 10, into the static field later passed to
        // playClickSound.
        CounterAdapter.clickVolume = prefs.getInt("volume", 10);

        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.playClickSound(activity, 0);

        // prefs is still null when onCreateView returned early without a container.
        if (prefs != null) {
            boolean settingsChanged;
            boolean currentSideButtonState = prefs.getBoolean("sideButtonControls", false);

            // If side button controls are on and the user has changed boards, the first
            // counter has to become the highlighted one
            if (currentSideButtonState && adapter != null) {
                // After a board switch the highlight restarts at the first counter, because the
                // saved position belongs to another board.
                if (boardChanged) {
                    adapter.highlightedPosition = 0;
                } else {
                    adapter.highlightedPosition = prefs.getInt("lastHighlightedCounter", 0);
                }
            }

            // The list is redrawn only when the side button setting actually changed.
            if (currentSideButtonState != sideButtonControlsEnabled) {
                sideButtonControlsEnabled = currentSideButtonState;
                settingsChanged = true;
            } else {
                settingsChanged = false;
            }

            // Redraws the counters if the setting has changed
            if (settingsChanged && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
