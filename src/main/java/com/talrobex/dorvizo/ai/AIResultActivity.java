package com.talrobex.dorvizo.ai;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talrobex.dorvizo.App;
import com.talrobex.dorvizo.AppBaseActivity;
import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.ai.score.ScoreManager;
import com.talrobex.dorvizo.ai.score.task.ClassifyTask;
import com.talrobex.dorvizo.task.TaskRunner;
import com.talrobex.dorvizo.task.ThreadType;
import com.talrobex.dorvizo.util.update.UpdateHelper;
import com.talrobex.dorvizo.util.callback.TriCallback;
import com.talrobex.dorvizo.util.inject.ViewId;
import com.talrobex.dorvizo.util.inject.ViewInjector;

/**
 * Shows the stored result and links to re-evaluation, the ranking and update checks. Without a
 * stored result it hands over to the checking screen.
 */
public class AIResultActivity extends AppBaseActivity implements View.OnClickListener {

    public static Intent createIntent() {
        Intent intent = new Intent(App.instance, AIResultActivity.class);
        // CLEAR_TASK with NEW_TASK makes this the only activity in the task, so back leaves the
        // app. NEW_TASK is also needed because the intent is built from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @ViewId(R.id.recycle_view)
    private RecyclerView recyclerView;

    private ResultAdapter adapter;

    /**
     * Both stay 0 until ClassifyTask answers. Opening the ranking before then passes 0, and that
     * screen shows no description until its own task finishes.
     */
    private int rankNo = 0;

    private int rankPer = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_result);
        ViewInjector.inject(this);

        // With no result there is nothing to list, so the user goes to the checking screen and
        // this one closes.
        if (ScoreManager.getInstance().hasResult()) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new ResultAdapter(this, this);
            recyclerView.setAdapter(adapter);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getDrawable(R.drawable.item_divider));
            recyclerView.addItemDecoration(dividerItemDecoration);
            loadResult();
        } else {
            startActivity(AICheckingActivity.createIntent());
            finish();
        }
    }

    private void loadResult() {
        TaskRunner.INSTANCE.submit(ThreadType.WORKER, new ClassifyTask(new TriCallback<Integer, Integer, String, Void>() {
            @Override
            public Void call(Integer rankNo, Integer rankPer, String labels) {
                // The values are saved even when the activity has finished. Only the adapter
                // update is skipped.
                AIResultActivity.this.rankNo = rankNo;
                AIResultActivity.this.rankPer = rankPer;
                if (!isActivityFinished()) {
                    adapter.updateRank(rankNo, rankPer);
                }
                return null;
            }
        }), 0);
    }

    private UpdateHelper updateHelper;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.updateImg:
                // Created on the first tap and reused for later taps.
                if (updateHelper == null) {
                    updateHelper = new UpdateHelper(this);
                }
                updateHelper.checkUpdate();
                break;
            case R.id.btn_evaluate_again:
                startActivity(AICheckingActivity.createIntent());
                // Finishing here keeps the old result from staying under the new check.
                finish();
                break;
            case R.id.btn_rank:
                startActivity(AIRankActivity.createIntent(rankNo, rankPer));
                break;
        }
    }

}
