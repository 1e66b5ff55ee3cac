package com.jalteno.views2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalteno.BuildConfig;
import com.jalteno.R;
import com.jalteno.services.dermservice;

/**
 * Shows the app's name, a short description and the installed version, e.g. "1.0.0.1.37 (137)".
 */
public class About extends BaseLivActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about2);

        TextView versionText = findViewById(R.id.tv_info);
        versionText.setText(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");

        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * This screen uses neither the service nor broadcasts, so these hooks are left empty.
     */
    @Override
    protected void onServiceConnected(dermservice service) {

    }

    @Override
    protected void addBroadCastReceiverFilter(IntentFilter intentFilter) {

    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {

    }
}
