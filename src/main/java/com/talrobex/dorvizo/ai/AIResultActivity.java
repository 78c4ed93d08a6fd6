/*
 * Shows the result of the AI benchmark; when ScoreManager holds no result, it starts the checking
 * screen and closes instead. With a result, initContent sets up the list with ResultAdapter and
 * dividers, routes the update, evaluate-again and rank buttons to onClick, and calls loadResult.
 * loadResult asks for the ranking. Its answer is stored in rankNo and rankPer on the UI thread and
 * passed to the adapter. The rank button hands those two fields to AIRankActivity.
 */
package com.talrobex.dorvizo.ai;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.talrobex.dorvizo.App;
import com.talrobex.dorvizo.BaseActivity;
import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.ai.data.ScoreManager;
import analytics.AiServerV3;
import api.ApiClient;
import app.update.ApkUpdater;
import dorvizo.RankSummary;
import func.Callback;
import app.util.ViewId;
import app.util.ViewInjector;

public class AIResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The flags start the screen as the root of a fresh task and clear any activities already in
     * that task.
     */
    public static Intent createIntent() {
        Intent intent = new Intent(App.instance, AIResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @ViewId(R.id.recycle_view)
    private RecyclerView recyclerView;

    private ResultAdapter adapter;

    /**
     * Both stay 0 until the rank request answers. Opening the ranking before then passes 0, and that
     * screen shows no description until its own task finishes.
     */
    private int rankNo = 0;

    /**
     * Beat percentage, set together with rankNo.
     */
    private int rankPer = 0;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        setContentView(R.layout.activity_ai_result);
        ViewInjector.inject(this);

        if (ScoreManager.getInstance().hasResult()) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new ResultAdapter(this, this);
            recyclerView.setAdapter(adapter);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getDrawable(R.drawable.item_divider));
            recyclerView.addItemDecoration(dividerItemDecoration);
            findViewById(R.id.updateImg).setOnClickListener(this);
            findViewById(R.id.btn_evaluate_again).setOnClickListener(this);
            findViewById(R.id.btn_rank).setOnClickListener(this);
            loadResult();
        } else {
            startActivity(AICheckingActivity.createIntent());
            finish();
        }
    }

    /**
     * Both fields are written on the UI thread, the same thread onClick reads them on. The adapter
     * is only updated while the activity is not finishing.
     */
    private void loadResult() {
        ApiClient.request(AiServerV3.INSTANCE, ScoreManager.getInstance().rankRequest(new Callback<RankSummary, Void>() {
            @Override
            public Void apply(final RankSummary summary) {
                // A failed request leaves both values at 0.
                if (summary == null) return null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AIResultActivity.this.rankNo = summary.getRanking();
                        AIResultActivity.this.rankPer = summary.getBeatPercentage();
                        if (!isFinishing()) {
                            adapter.updateRank(rankNo, rankPer);
                        }
                    }
                });
                return null;
            }
        }));
    }

    /**
     * Created on the first update tap and reused for later taps.
     */
    private ApkUpdater updateHelper;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.updateImg:
                if (updateHelper == null) {
                    updateHelper = new ApkUpdater(this);
                }
                updateHelper.requestUpdateConfig();
                break;
            // This screen is finished once the new check starts, so going back does not return to
            // the old result.
            case R.id.btn_evaluate_again:
                startActivity(AICheckingActivity.createIntent());
                finish();
                break;
            case R.id.btn_rank:
                startActivity(AIRankActivity.createIntent(rankNo, rankPer));
                break;
        }
    }

}
