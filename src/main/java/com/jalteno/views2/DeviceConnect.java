/*
 * Shows a static connection screen from a layout whose only wired control is a close button that
 * finishes the activity.
 */
package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalteno.R;
import com.jalteno.services.dermservice;

public class DeviceConnect extends BaseLivActivity {

    /**
     * BaseLivActivity requires these hooks; no service or broadcast handling is needed here, so
     * all three stay empty.
     */
    @Override
    protected void onServiceConnected(dermservice service) {
        // Don't do anything
    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {
        //Empty Implementation
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
        //Empty Implementation
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All content comes from the layout; nothing is loaded, and only the close button is
        // bound.
        setContentView(R.layout.activity_third_party_connect2);

        Button button = findViewById(R.id.btn_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
