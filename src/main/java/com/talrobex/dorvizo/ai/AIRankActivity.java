package com.talrobex.dorvizo.ai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrobex.dorvizo.App;
import com.talrobex.dorvizo.AppBaseActivity;
import com.talrobex.dorvizo.AppSettings;
import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.ai.score.ScoreManager;
import com.talrobex.dorvizo.ai.score.task.ClassifyTask;
import com.talrobex.dorvizo.ai.score.task.RankItem;
import com.talrobex.dorvizo.ai.score.task.RankLoader;
import com.talrobex.dorvizo.task.ReportUploader;
import com.talrobex.dorvizo.task.TaskRunner;
import com.talrobex.dorvizo.task.ThreadType;
import com.talrobex.dorvizo.util.DisplayUtils;
import com.talrobex.dorvizo.util.callback.Callback;
import com.talrobex.dorvizo.util.callback.TriCallback;
import com.talrobex.dorvizo.util.inject.ViewId;
import com.talrobex.dorvizo.util.inject.ViewInjector;
import com.talrobex.dorvizo.commonui.NaviBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows this device's score, a rank description and a ranking list. The list and the description
 * are both loaded on worker threads.
 */
public class AIRankActivity extends AppBaseActivity {

    @ViewId(R.id.naviBar)
    private NaviBar naviBar;
    @ViewId(R.id.recycle_view)
    private RecyclerView recyclerView;
    @ViewId(R.id.tv_device_name)
    private TextView deviceNameView;
    @ViewId(R.id.tv_score)
    private TextView scoreView;
    @ViewId(R.id.tv_desc)
    private TextView descView;

    @ViewId(R.id.view_loading)
    private View loadingView;
    @ViewId(R.id.tv_loading)
    private TextView loadingText;
    @ViewId(R.id.iv_loading)
    private ImageView loadingImage;

    private RankAdapter adapter = new RankAdapter(this);

    /**
     * Both extras are read back in onCreate with a default of 0. showRank treats 0 or any negative
     * value as "no rank" and leaves the description blank.
     */
    static Intent createIntent(int rankNo, int rankPer) {
        Intent intent = new Intent(App.instance, AIRankActivity.class);
        intent.putExtra("rank_no", rankNo);
        intent.putExtra("rank_per", rankPer);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_rank);
        ViewInjector.inject(this);
        naviBar.setListener(new NaviBar.NaviBarListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onRightClick() {

            }
        });
        deviceNameView.setText(App.instance.getDeviceName());
        // The span covers every character except the last, so the last character keeps the
        // TextView's size. For a score of 1234 with a one-character unit, the four digits are
        // drawn at 30dp.
        SpannableString span = new SpannableString(ScoreManager.getInstance().score + getString(R.string.score_unit));
        span.setSpan(new AbsoluteSizeSpan(30, true), 0, span.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreView.setText(span);
        Intent intent = getIntent();
        // Shows the rank passed in the intent straight away. The ClassifyTask started in loadData
        // overwrites it with its own values.
        showRank(intent.getIntExtra("rank_no", 0), intent.getIntExtra("rank_per", 0));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SpacingItemDecoration());
        recyclerView.setAdapter(adapter);

        loadData();

        ReportUploader.upload(AppSettings.INSTANCE.getReportEvent(), AppSettings.INSTANCE.getReportLabel(), null);
    }

    /**
     * At or above 80 percent the text is "good", from 60 to 79 it is "normal", and below 60 it is
     * "bad". For example, rankPer 75 picks the normal text. The chosen string is formatted with
     * rankNo and then rankPer.
     */
    private void showRank(int rankNo, int rankPer) {
        if (rankNo <= 0 || rankPer <= 0) {
            descView.setText("");
        } else {
            int descResId;
            if (rankPer >= 80) {
                descResId = R.string.ai_rank_desc_good;
            } else if (rankPer >= 60) {
                descResId = R.string.ai_rank_desc_normal;
            } else {
                descResId = R.string.ai_rank_desc_bad;
            }
            descView.setText(getString(descResId, rankNo, rankPer));
        }
    }


    /**
     * Puts the screen into its loading state and starts both tasks. It runs again on every retry
     * tap, so it must reset the image, the animation and the text each time.
     */
    private void loadData() {
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        loadingImage.setImageResource(R.drawable.ai_loading);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.infinite_rotate);
        loadingImage.startAnimation(operatingAnim);
        loadingText.setText(R.string.loading);
        List tasks = new ArrayList<>(2);

        RankLoader rankTask = new RankLoader(new Callback<List<RankItem>, Void>() {
            @Override
            public Void call(List<RankItem> list) {
                // The results can arrive after the activity has finished, so views are touched
                // only while it is still alive.
                if (!isActivityFinished()) {
                    // A null list means the load failed. An empty list still shows the list view,
                    // with no rows.
                    if (list == null) {
                        loadingImage.clearAnimation();
                        loadingImage.setImageResource(R.drawable.ai_loading_failed);
                        loadingText.setText(R.string.ai_checking_failed);
                        // tapping the failed state retries the load
                        loadingView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadData();
                            }
                        });

                    } else {
                        loadingImage.clearAnimation();
                        loadingView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // The whole list is replaced and fully redrawn. Nothing is merged.
                        adapter.items = list;
                        adapter.notifyDataSetChanged();
                    }
                }
                return null;
            }
        });
        tasks.add(rankTask);
        ClassifyTask classifyTask = new ClassifyTask(new TriCallback<Integer, Integer, String, Void>() {
            @Override
            public Void call(Integer rankNo, Integer rankPer, String labels) {
                if (!isActivityFinished()) {
                    // The Integer values unbox to int here, so the task must deliver non-null
                    // values.
                    showRank(rankNo, rankPer);
                }
                return null;
            }
        });
        tasks.add(classifyTask);
        // Each callback updates only its own views, so it does not matter which task finishes
        // first.
        TaskRunner.INSTANCE.submitAll(ThreadType.WORKER, tasks, 0);
    }


    /**
     * Adds 5dp below every row, the last row included.
     */
    private static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, DisplayUtils.dp2px(App.instance, 5));
        }
    }

    static class RankAdapter extends RecyclerView.Adapter<RankAdapter.RankViewHolder> {

        private Context context;

        /**
         * Stays null until the first successful load. getItemCount reports 0 until then.
         */
        List<RankItem> items;

        RankAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RankViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recycle_ai_rank, parent, false));
        }

        @Override
        public void onBindViewHolder(RankViewHolder holder, int position) {
            RankItem rankItem = items.get(position);
            // The rank shown is the list position plus one, so the loader must return items
            // already in rank order.
            holder.rankNoView.setText(String.valueOf(position + 1));
            // This device's own row shows its device name through the imhere string. A null name
            // on any other row is shown as blank.
            holder.nameView.setText(rankItem.isMine ? context.getString(R.string.imhere, App.instance.getDeviceName()) :
                    rankItem.name == null ? "" : rankItem.name);
            holder.scoreView.setText(String.valueOf(rankItem.score));
            // Holders are recycled, so the enabled state and the progress drawable must be set on
            // every bind for both kinds of row.
            holder.rankNoView.setEnabled(!rankItem.isMine);
            holder.scoreView.setEnabled(!rankItem.isMine);
            holder.nameView.setEnabled(!rankItem.isMine);
            // Scores are scaled against 1500. For example, 750 fills half the bar, and anything
            // above 1500 shows a full bar.
            holder.progressBar.setMax(1500);
            holder.progressBar.setProgress(rankItem.score);
            holder.progressBar.setProgressDrawable(context.getResources().getDrawable(rankItem.isMine
                    ? R.drawable.progress_rank_my_pos_bg : R.drawable.progress_rank_bg));
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        static class RankViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView scoreView;
            TextView rankNoView;
            ProgressBar progressBar;

            RankViewHolder(View itemView) {
                super(itemView);
                rankNoView = (TextView) itemView.findViewById(R.id.tv_rank_no);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                scoreView = (TextView) itemView.findViewById(R.id.tv_score);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            }
        }
    }

}
