/*
 * Builds a read-only text report of every board and its counters from the "settings" preferences
 * and shows it in a scrolling text view. Totals come from CounterAdapter.getTotal, so they match
 * what the counter rows show. Boards and counters without stored names use the numbered defaults,
 * and the report is rebuilt each time the screen is created.
 */
package com.norriren.counterlite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Lists every counting board with its counters' names and totals. It stores nothing.
 */
public class TallyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        AppUtils.applyLanguage(this, prefs, R.string.tally);
        AppUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);

        StringBuilder tally = new StringBuilder();
        int totalBoards = prefs.getInt("totalBoards", 1);
        for (int i = 0; i < totalBoards; i++) {
            tally.append(prefs.getString("board" + i,
                    getString(R.string.defaultCountBoardName, i + 1))).append("\n");
            // One counter is assumed for a board with no stored count.
            int counterTotal = prefs.getInt("counterTotal" + i, 1);
            for (int j = 0; j < counterTotal; j++) {
                // Each counter line is indented under its board, for example a counter with 3
                // ticks, step 2.5 and start 10 reads its name followed by 17.5.
                tally.append("    ").append(prefs.getString("counterName" + i + "," + j,
                        getString(R.string.counterDefaultName, j + 1))).append(": ")
                        .append(CounterAdapter.getTotal(prefs, i, j).toPlainString()).append("\n");
            }
            // A blank line separates one board from the next.
            tally.append("\n");
        }

        // The view is built in code, with the activity margin as padding on all sides, rather than
        // from a layout.
        TextView tallyText = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        tallyText.setPadding(padding, padding, padding, padding);
        tallyText.setText(tally);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(tallyText);
        setContentView(scrollView);
    }
}
