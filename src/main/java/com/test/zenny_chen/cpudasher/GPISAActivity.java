/*
 * Gets the instruction names from the native getInstructionNameList and shows them in a ListView.
 * Tapping a row opens InstructionShowActivity with the row's position and name as string extras,
 * and that activity later passes the position to its native calcInstCycles.
 */
package com.test.zenny_chen.cpudasher;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GPISAActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_overview);

        // ZennyCPUUtils.cpuFreq is divided by 1,000,000 and truncated, so 1804800000 prints as
        // 1804 MHz; MainActivity refreshes it just before starting this activity.
        final int freqMHz = (int)(ZennyCPUUtils.cpuFreq / 1000000.0);
        System.out.println("Current CPU Frequency: " + freqMHz + " MHz");

        final String[] instNames = getInstructionNameList();

        // Construct data
        final String tableItemKey = String.valueOf(R.id.list_item_textView);
        // SimpleAdapter copies each row map's value under this key into the view at the same index
        // of to; MainActivity.getMapObject builds those one-entry maps with the same key.
        final String[] from = {tableItemKey};
        final int[] to = {R.id.list_item_textView};

        // Construct the data source
        final List<Map<String, Object>> mapArrayItems = new ArrayList<>(20);
        // Names are taken in order up to the first null or empty entry, so row positions stay
        // equal to array indices and instNames[position] in the click handler names the tapped
        // row.
        for(String instName : instNames) {
            if(instName == null || instName.length() == 0)
                break;
            mapArrayItems.add(MainActivity.getMapObject(tableItemKey, instName));
        }

        final ListView listView = findViewById(R.id.overviewListView);
        listView.setAdapter(new SimpleAdapter(this, mapArrayItems, R.layout.list_item, from, to));

        // Set the list view item click event
        final GPISAActivity self = this;
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final Intent intent = new Intent(self, InstructionShowActivity.class);
            intent.putExtra("com.test.zenny_chen.cpudasher.index", String.valueOf(position));
            intent.putExtra("com.test.zenny_chen.cpudasher.inst_name", instNames[position]);
            self.startActivity(intent);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Pop back to the top level activity
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private native String[] getInstructionNameList();
}
