package com.talrobex.dorvizo.ai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrobex.dorvizo.App;
import com.talrobex.dorvizo.AppBaseActivity;
import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.ai.data.ScoreManager;
import com.talrobex.dorvizo.util.update.UpdateHelper;
import com.talrobex.dorvizo.util.inject.ViewId;
import com.talrobex.dorvizo.util.inject.ViewInjector;
import reflectutil.Logger;

public class DorviZoStartActivity extends AppBaseActivity implements View.OnClickListener {

    @ViewId(R.id.btn_start_bench)
    Button startButton;
    @ViewId(R.id.tv_device_name)
    TextView deviceName;
    BroadcastReceiver finishReceiver;

    private UpdateHelper checker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ScoreManager.getInstance().hasResult()) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
            startActivity(AIResultActivity.createIntent());
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            setContentView(R.layout.activity_ai_start);
            ViewInjector.inject(this);
            deviceName.setText(App.INSTANCE.getDeviceName());
            startButton.setOnClickListener(this);
            finishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            registerReceiver(finishReceiver, new IntentFilter("finish_start_bench_activity"));
        }
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.updateImg) {
            if (checker == null) {
                checker = new UpdateHelper(this);
            }
            checker.check();
        } else {
            startActivity(AICheckingActivity.createIntent());
        }
    }

    @Override
    public void finish() {
        try {
            unregisterReceiver(finishReceiver);
        } catch (Throwable throwable) {
            Logger.e("BaseActivity", throwable);
        }
        super.finish();
    }
}
