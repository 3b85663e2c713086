/*
 * Shows the saves passed under "snapshotmetaList" as a two-line list and returns the one the
 * player taps. The rows are built in the same order as the metadata list, so a tapped position
 * indexes straight into it. Every extra the activity was started with is copied into the result,
 * except the list itself.
 */
package com.evnedor.special;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets the player pick one of the saves in "snapshotmetaList". A pick finishes with RESULT_OK and the
 * picked metadata under "snapshotmeta", with "conflictId" and "retrycount" as they came; going back
 * finishes with RESULT_CANCELED.
 */
public class SelectSnapshotActivity extends ListActivity {

    /**
     * Holds the received metadata in row order; onListItemClick depends on that order to map a
     * position to a save.
     */
    private ArrayList<SnapshotMetadata> snapshots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply this extra, because the loop below iterates over it directly.
        snapshots = getIntent().getParcelableArrayListExtra("snapshotmetaList");
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        for (SnapshotMetadata metadata : snapshots) {
            Map<String, String> row = new HashMap<>();
            row.put("name", metadata.getUniqueName());
            // The second line shows the description, then the last-modified date and time in the
            // device's own date and time formats.
            row.put("detail", metadata.getDescription() + " - "
                    + DateFormat.getDateFormat(this).format(metadata.getLastModifiedTimestamp()) + " "
                    + DateFormat.getTimeFormat(this).format(metadata.getLastModifiedTimestamp()));
            rows.add(row);
        }
        setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] { "name", "detail" }, new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Copying every incoming extra is what carries conflictId and retrycount back; removing
        // the list afterwards keeps the result small.
        Intent result = new Intent().putExtras(getIntent());
        result.removeExtra("snapshotmetaList");
        // The position counts from 0 in the same order as snapshots, because the rows were built
        // from it in that order.
        result.putExtra("snapshotmeta", snapshots.get(position));
        setResult(RESULT_OK, result);
        finish();
    }
}
