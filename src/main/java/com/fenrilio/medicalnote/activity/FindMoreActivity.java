/*
 * Inflates the activity_find_more layout and wires its back view to finish the activity, so
 * leaving returns to the screen that launched it. No data comes in through the intent and none
 * goes back.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Bundle;
import android.view.View;

import com.renvivex.application.activity.CBSActivity;
import com.fenrilio.medicalnote.R;

/**
 * The Find tab's "more" screen: a titled page with a back button.
 */
public class FindMoreActivity extends CBSActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_more);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
