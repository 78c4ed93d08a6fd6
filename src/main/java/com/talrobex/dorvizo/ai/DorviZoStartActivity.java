/*
 * Entry screen for the benchmark: with a saved result it goes straight to AIResultActivity, and
 * otherwise it shows the device name, a start button and an update icon. Start opens
 * AICheckingActivity. A receiver closes this screen when the benchmark screen sends
 * "finish_start_bench_activity".
 */
package com.talrobex.dorvizo.ai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrobex.dorvizo.App;
import com.talrobex.dorvizo.BaseActivity;
import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.ai.data.ScoreManager;
import app.update.ApkUpdater;
import app.util.ViewId;
import app.util.ViewInjector;
import reflectutil.Logger;

public class DorviZoStartActivity extends BaseActivity implements View.OnClickListener {

    @ViewId(R.id.btn_start_bench)
    Button startButton;
    @ViewId(R.id.tv_device_name)
    TextView deviceName;
    BroadcastReceiver finishReceiver;

    private ApkUpdater checker;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        if (ScoreManager.getInstance().hasResult()) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // Finishes before starting the results screen; both transitions fade so the switch is
            // not visible.
            finish();
            startActivity(AIResultActivity.createIntent());
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            setContentView(R.layout.activity_ai_start);
            ViewInjector.inject(this);
            deviceName.setText(App.instance.getMarketName());
            startButton.setOnClickListener(this);
            findViewById(R.id.updateImg).setOnClickListener(this);
            // Registered only in this branch, so finishReceiver stays null when a result already
            // exists.
            finishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            // Only this app sends the broadcast, so the receiver is not exported. Android 14 requires
            // the flag from apps targeting SDK 34; it exists from Android 13.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(finishReceiver, new IntentFilter("finish_start_bench_activity"), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(finishReceiver, new IntentFilter("finish_start_bench_activity"));
            }
        }
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.updateImg) {
            // Created on first tap and reused afterwards.
            if (checker == null) {
                checker = new ApkUpdater(this);
            }
            checker.requestUpdateConfig();
        } else {
            startActivity(AICheckingActivity.createIntent());
        }
    }

    @Override
    protected void onDestroy() {
        // Wrapped because no receiver was registered when the result branch ran, and unregistering
        // that would throw.
        try {
            unregisterReceiver(finishReceiver);
        } catch (Throwable throwable) {
            Logger.e("BaseActivity", throwable);
        }
        super.onDestroy();
    }
}
