/*
 * Keeps an in-memory list of board names read from the "totalBoards" and "board" preferences and
 * shows it through a ListItemAdapter. A tapped row goes to showBoard, which either replaces the
 * CountingBoardFragment in the details container of the two-pane layout or starts DetailsActivity
 * with the index as an extra. MainActivity reaches this fragment through the field set in onAttach
 * and calls refresh, refreshBoards or addItem after boards change. The name list is shared with
 * the adapter, so each change to it is followed by notifyDataSetChanged.
 */
package com.norriren.counterlite;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the counting boards by name and shows the tapped one: beside the list in the two-pane
 * layout, else in DetailsActivity.
 */
public class ItemsFragment extends ListFragment {
    /** The boards' names in index order. */
    private final ArrayList<String> boardNames = new ArrayList<>();

    /** The activity showing this list. */
    private MainActivity activity;

    /** The program's settings. */
    private SharedPreferences prefs;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // MainActivity reaches the list through this field, which nothing else assigns.
        this.activity = (MainActivity) activity;
        // Set before refreshBoards runs, so MainActivity can call back into the list as soon as it
        // is attached.
        this.activity.itemsFragment = this;
        prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The adapter is handed the same boardNames list, so clearing and refilling it here
        // changes what the list shows.
        setListAdapter(new ListItemAdapter(activity, boardNames));
        // Loads the names at once, as the adapter starts with an empty list.
        refreshBoards();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        showBoard(position, false);
    }

    /**
     * Rereads the names and the menu, which another screen may have changed. The two-pane layout
     * shows the last shown board when it shows none yet.
     */
    void refresh() {
        refreshBoards();
        // Rebuilds the options menu, whose items may depend on how many boards exist.
        activity.invalidateOptionsMenu();
        // A details container on screen marks the two-pane layout; with no fragment in it the
        // saved last board is shown, board 0 by default.
        if (activity.findViewById(R.id.details) != null
                && getFragmentManager().findFragmentById(R.id.details) == null) {
            showBoard(prefs.getInt("lastBoardIndex", 0), true);
        }
    }

    /**
     * Rereads the boards' names, for example after a rename or a delete.
     */
    void refreshBoards() {
        boardNames.clear();
        // One board is assumed when none is stored, so the list is never empty by default.
        int totalBoards = prefs.getInt("totalBoards", 1);
        for (int i = 0; i < totalBoards; i++) {
            // A board with no stored name gets the default name numbered from one, so index 0
            // shows the default with 1.
            boardNames.add(prefs.getString("board" + i,
                    activity.getString(R.string.defaultCountBoardName, i + 1)));
        }
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Lists a new board, unless a refresh has listed it already, and shows it.
     */
    void addItem(int index, boolean scroll) {
        // Adds only when the index lies past the end, so a board already listed by a refresh is
        // not listed twice.
        if (boardNames.size() <= index) {
            boardNames.add(activity.getString(R.string.defaultCountBoardName, index + 1));
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
        showBoard(index, scroll);
    }

    /**
     * Shows a board. An index past the last board, as after the last one was deleted, shows the
     * last board.
     *
     * @param scroll Whether the list scrolls to the board's row.
     */
    void showBoard(int index, boolean scroll) {
        // Clamps to the last row, for example index 3 with three boards shows index 2.
        index = Math.min(index, boardNames.size() - 1);
        if (scroll) {
            getListView().setSelection(index);
        }
        if (activity.findViewById(R.id.details) != null) {
            // Replacing keeps a single board fragment in the details pane.
            getFragmentManager().beginTransaction()
                    .replace(R.id.details, CountingBoardFragment.newInstance(index)).commit();
        } else {
            // In the single-pane layout the board opens as its own screen, with the index passed
            // as the "index" extra.
            startActivity(new Intent(activity, DetailsActivity.class).putExtra("index", index));
        }
    }
}
