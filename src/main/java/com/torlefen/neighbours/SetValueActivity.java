/*
 * Edits one text value. Optional "label", "value" and "introduce" extras fill the page, and done
 * returns the edited text as "value" with RESULT_OK.
 */
package com.torlefen.neighbours;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

public class SetValueActivity extends PageActivity {

    @Override
    protected boolean OnMessage(String message) {
        return false;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_set_value);
        bHaveDoneButton = true;
        bHaveBackButton = true;

        Intent intent = getIntent();
        String label = intent.getStringExtra("label");
        String value = intent.getStringExtra("value");
        String introduce = intent.getStringExtra("introduce");

        // Each extra is optional; a null leaves that view as the layout defines it.
        if (label != null) {
            ((TextView) findViewById(R.id.label)).setText(label);
        }
        if (value != null) {
            ((EditText) findViewById(R.id.value)).setText(value);
        }
        if (introduce != null) {
            ((TextView) findViewById(R.id.introduce)).setText(introduce);
        }
    }

    @Override
    public void done() {
        EditText value = (EditText) findViewById(R.id.value);
        Intent intent = new Intent();
        // Returns the current text even if it is unchanged or empty.
        intent.putExtra("value", value.getText().toString());

        setResult(RESULT_OK, intent);
        finish();
    }
}
