/*
 * Feeds a counting board's list with one row per counter, reading every name, total, color and
 * count from the "settings" preferences under keys built from the board index and the counter
 * index. Positions in the list map through counterIndices to the stored counter indices, so keys
 * use the index and not the position. The plus and minus buttons write the new tick count straight
 * back to the preferences and then redraw. With side button controls on, a tap moves the highlight
 * that the volume keys step, and a long press hands the row's position to the owning
 * CountingBoardFragment for its menu.
 */
package com.norriren.counterlite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * ListAdapter showing a counting board's counters, each with its name, total and buttons to count.
 */
class CounterAdapter extends BaseAdapter {
    /** The click volume, 0 to 20, that MainActivity and the fragment load from the settings. */
    static int clickVolume = 10;

    /** The position of the counter that the side buttons step. */
    int highlightedPosition = 0;

    private final Activity activity;
    private final LayoutInflater inflater;
    private final SharedPreferences prefs;
    /**
     * Maps each list position to the counter index used in the preference keys; the adapter reads
     * it but never changes it.
     */
    private final ArrayList<Integer> counterIndices;
    private final int boardIndex;
    private final CountingBoardFragment fragment;

    CounterAdapter(Activity activity, ArrayList<Integer> counterIndices, int boardIndex,
                   CountingBoardFragment fragment) {
        this.activity = activity;
        this.counterIndices = counterIndices;
        this.boardIndex = boardIndex;
        this.fragment = fragment;
        inflater = LayoutInflater.from(activity);
        prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * The counter's shown total, ticks × step + start. Example: 3 ticks with step 2.5 and start
     * 10 gives 17.5.
     */
    static BigDecimal getTotal(SharedPreferences prefs, int boardIndex, int counterIndex) {
        // Every part is a decimal string parsed by BigDecimal, so a step such as 2.5 adds up
        // exactly; a counter with nothing stored shows 0 × 1 + 0 = 0.
        return new BigDecimal(prefs.getString("counterTicks" + boardIndex + "," + counterIndex, "0"))
                .multiply(new BigDecimal(prefs.getString("step" + boardIndex, "1")))
                .add(new BigDecimal(prefs.getString("start" + boardIndex, "0")));
    }

    @Override
    public int getCount() {
        return counterIndices.size();
    }

    @Override
    public Object getItem(int position) {
        return counterIndices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row, so every field and listener below is set again for this position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_counter, parent, false);
        }
        // The default name numbers from one, so counter index 2 gets the default with 3.
        final int counterIndex = counterIndices.get(position);
        ((TextView) convertView.findViewById(R.id.txtCounterName)).setText(prefs.getString("counterName"
                + boardIndex + "," + counterIndex, activity.getString(R.string.counterDefaultName,
                counterIndex + 1)));
        ((TextView) convertView.findViewById(R.id.txtCounterTotal))
                .setText(getTotal(prefs, boardIndex, counterIndex).toPlainString());

        // -1 is the stored value for no color.
        int color = prefs.getInt("color" + boardIndex + "," + counterIndex, -1);
        // A stored color of 0xFFFF0000 paints the swatch with that color; the stored -1 leaves it
        // transparent.
        convertView.findViewById(R.id.viewColor).setBackgroundColor(color == -1 ? Color.TRANSPARENT : color);

        // Read once per bind, so the tap listener below acts on the setting as it was when the row
        // was drawn.
        final boolean sideButtonControls = prefs.getBoolean("sideButtonControls", false);
        // Only the row at highlightedPosition gets the highlight color, and only while side button
        // controls are on.
        convertView.setBackgroundColor(sideButtonControls && position == highlightedPosition
                ? 0x553399FF : Color.TRANSPARENT);

        // Listeners capture this row's counterIndex and must be replaced on every bind, since a
        // recycled row may have served another counter.
        convertView.findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTicks(counterIndex, BigDecimal.ONE);
            }
        });
        convertView.findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTicks(counterIndex, BigDecimal.ONE.negate());
            }
        });
        // With side button controls a tapped counter becomes the one the side buttons step.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sideButtonControls) {
                    // The position is also stored, so the choice is kept in the settings beyond
                    // this adapter.
                    highlightedPosition = position;
                    prefs.edit().putInt("lastHighlightedCounter", position).apply();
                    // Redraws every row, which clears the highlight from the previously chosen
                    // row.
                    notifyDataSetChanged();
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Passes the list position, not the counter index, to the fragment.
                fragment.openCounterMenu(position);
                return true;
            }
        });
        return convertView;
    }

    /**
     * Adds the change to the counter's ticks, plays the click and redraws the totals.
     */
    private void changeTicks(int counterIndex, BigDecimal change) {
        String key = "counterTicks" + boardIndex + "," + counterIndex;
        // Reads, adds and writes back in one step, for example "1" plus -1 stores "0"; nothing
        // stops the count from going below zero.
        prefs.edit().putString(key, new BigDecimal(prefs.getString(key, "0")).add(change).toPlainString()).apply();
        AppUtils.playClickSound(activity, clickVolume);
        // The total shown is recomputed from the new ticks when the rows are redrawn.
        notifyDataSetChanged();
    }
}
