/*
 * Shows a list of choices and returns the one the user taps. The "values" extra is parsed as an
 * SJson array, and each row shows the field named by the "key" extra. A tap returns the row id as
 * "value" with RESULT_OK and closes.
 */
package com.torlefen.neighbours;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlefen.control.SJsonAdapter;
import com.torlefen.data.SJson;

public class SelectValueActivity extends PageActivity {

    @Override
    protected boolean OnMessage(String message) {
        return false;
    }

    SJson lists = null;
    String key = "";

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_value);
        bHaveBackButton = true;
        Intent intent = getIntent();

        String values = intent.getStringExtra("values");
        key = intent.getStringExtra("key");
        lists = SJson.parseFrom(values);
        // If "values" is missing or fails to parse, no adapter is set and the list stays empty;
        // only back leaves the page.
        if (lists == null) return;

        SJsonAdapter adapter = new SJsonAdapter(this, lists) {
            @Override
            protected String defaultColumn(int index) {
                return "ID";
            }

            @Override
            protected void FillContent(int i, View convertView, ViewGroup parent, SJson json) {
                TextView value = (TextView) convertView.findViewById(R.id.value);
                // Reads the row text from the activity's own list by position and the "key" field,
                // not from the json argument.
                value.setText(SelectValueActivity.this.lists.get(i).getValue(SelectValueActivity.this.key));
            }

            @Override
            protected int getInflateID(int i, SJson item) {
                return R.layout.list_value;
            }
        };

        ListView gridView = (ListView) findViewById(R.id.lists);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                // The long row id is narrowed to int, and the caller compares it with each item's
                // "ID".
                intent.putExtra("value", (int) l);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
