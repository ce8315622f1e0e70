package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.milatix.hotspotinfoforjio.activities.SampleActivityBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the hourly history of data used, as saved in the "data/map" file: one row per entry,
 * its hour and the data used.
 */
public class HistoryActivity extends SampleActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver reads the same file that every writer of the history uses.
        NotificationService reader = new NotificationService();
        reader.context = this;
        Map<String, String> history = reader.readHistFromFile();

        List<String> rows = new ArrayList<String>();
        if (history != null)
            for (Map.Entry<String, String> entry : history.entrySet())
                rows.add(entry.getKey() + "    " + entry.getValue());

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);

        // setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getActionBar().setElevation(0);
        getActionBar().setIcon(android.R.color.transparent);
    }
}
