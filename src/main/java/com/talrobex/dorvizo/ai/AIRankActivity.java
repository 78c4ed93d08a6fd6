/*
 * Shows the benchmark ranking: the device name, the stored score with its digits enlarged, a
 * description of the rank, and a list of ranked devices with score bars. initContent fills the
 * fixed parts and shows the rank passed in through createIntent. It then wires the RecyclerView to
 * RankAdapter and calls loadData. loadData puts up the spinner and sends a rank request through
 * ApiClient. Its callback moves to the UI thread and hands the RankSummary to showRankList, which
 * either shows a tap-to-retry failure state or fills the adapter and refreshes the description
 * through showRank.
 */
package com.talrobex.dorvizo.ai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
import com.talrobex.dorvizo.BaseActivity;
import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.ai.data.ScoreManager;
import analytics.AiServerV3;
import analytics.StatisticsReporter;
import api.ApiClient;
import dorvizo.RankItem;
import dorvizo.RankSummary;
import app.util.DisplayUtils;
import func.Callback;
import app.util.ViewId;
import app.util.ViewInjector;
import com.talrobex.dorvizo.commonui.NaviBar;

import java.util.List;

public class AIRankActivity extends BaseActivity {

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

    /**
     * Created with the activity and attached in initContent. Its items stay null until the first
     * successful request, so the list has no rows before then.
     */
    private RankAdapter adapter = new RankAdapter(this);

    /**
     * Stores the two values under the keys initContent reads back with a default of 0. The intent
     * is built from the application context and has no flags.
     */
    static Intent createIntent(int rankNo, int rankPer) {
        Intent intent = new Intent(App.instance, AIRankActivity.class);
        intent.putExtra("rank_no", rankNo);
        intent.putExtra("rank_per", rankPer);
        return intent;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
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
        deviceNameView.setText(App.instance.getMarketName());
        // The span covers the digits, so the unit keeps the TextView's size. For a score of 1234
        // the four digits are drawn at 30dp.
        int score = ScoreManager.getInstance().score;
        SpannableString span = new SpannableString(getString(R.string.score_unit, (float) score));
        span.setSpan(new AbsoluteSizeSpan(30, true), 0, String.valueOf(score).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreView.setText(span);
        Intent intent = getIntent();
        // Shows the rank passed in the intent straight away. The rank request started in loadData
        // overwrites it with its own values.
        showRank(intent.getIntExtra("rank_no", 0), intent.getIntExtra("rank_per", 0));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SpacingItemDecoration());
        recyclerView.setAdapter(adapter);

        loadData();

        StatisticsReporter.reportBehaviour("ai_bench", "rank");
    }

    /**
     * Chooses the description by beat percentage and fills it with rankNo and rankPer. A rank or
     * percentage of 0 or less clears the text; a missing extra gives 0. For example, 85 picks the
     * good text, 70 the normal one and 40 the bad one.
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
     * Puts the screen into its loading state and requests the rank list. It runs again on every
     * retry tap, so it must reset the image, the animation and the text each time.
     */
    private void loadData() {
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        loadingImage.setImageResource(R.drawable.ai_loading);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.infinite_rotate);
        loadingImage.startAnimation(operatingAnim);
        loadingText.setText(R.string.loading);
        // The callback gets either null or a summary. It touches no views itself, because it is
        // not known to run on the UI thread, and posts the work with runOnUiThread instead.
        ApiClient.request(AiServerV3.INSTANCE, ScoreManager.getInstance().rankRequest(new Callback<RankSummary, Void>() {
            @Override
            public Void apply(final RankSummary summary) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRankList(summary);
                    }
                });
                return null;
            }
        }));
    }

    /**
     * Runs on the UI thread. A null summary and a summary without a list are both handled as a
     * failed load.
     */
    private void showRankList(RankSummary summary) {
        List<RankItem> list = summary == null ? null : summary.getRankList();
        // The answer can arrive after the activity has started closing, and the views are then
        // left alone.
        if (!isFinishing()) {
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
                // Hiding the loading view also stops taps on the retry listener that an earlier
                // failure left on it.
                loadingView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // The adapter reads items directly, so the list is swapped in and the whole data
                // set is reported as changed.
                adapter.items = list;
                adapter.notifyDataSetChanged();
                showRank(summary.getRanking(), summary.getBeatPercentage());
            }
        }
    }


    /**
     * Leaves a 5dp gap under every row, the last one included, and none above a row or at its
     * sides.
     */
    private static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, DisplayUtils.dpToPx(5));
        }
    }

    /**
     * Binds RankItem rows in list order. Each bind sets every view of the recycled holder,
     * including enabled state and progress drawable, so no row keeps the look of the device's own
     * row.
     */
    static class RankAdapter extends RecyclerView.Adapter<RankAdapter.RankViewHolder> {

        private Context context;

        /**
         * Set directly by showRankList and null until then.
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
            // The shown rank is the position plus one, so the order of the server's list is the
            // ranking: the first item shows 1.
            holder.rankNoView.setText(String.valueOf(position + 1));
            // The device's own row shows the imhere text with the market name instead of the
            // item's name. A null name on any other row shows as empty text.
            holder.nameView.setText(rankItem.isMine() ? context.getString(R.string.imhere, App.instance.getMarketName()) :
                    rankItem.getName() == null ? "" : rankItem.getName());
            holder.scoreView.setText(String.valueOf(rankItem.getScore()));
            // Only the own row has its text views disabled. Every bind sets the state both ways,
            // since holders are reused.
            holder.rankNoView.setEnabled(!rankItem.isMine());
            holder.scoreView.setEnabled(!rankItem.isMine());
            holder.nameView.setEnabled(!rankItem.isMine());
            // The bar spans scores 0 to 1500, so a score of 750 fills half of it and a score above
            // 1500 fills all of it. The own row gets its own drawable.
            holder.progressBar.setMax(1500);
            holder.progressBar.setProgress(rankItem.getScore());
            holder.progressBar.setProgressDrawable(context.getResources().getDrawable(rankItem.isMine()
                    ? R.drawable.progress_rank_my_pos_bg : R.drawable.progress_rank_bg));
        }

        @Override
        public int getItemCount() {
            // Returns 0 before any list has arrived, so the RecyclerView asks for no rows.
            return items == null ? 0 : items.size();
        }

        static class RankViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView scoreView;
            TextView rankNoView;
            ProgressBar progressBar;

            RankViewHolder(View itemView) {
                super(itemView);
                rankNoView = itemView.findViewById(R.id.tv_rank_no);
                nameView = itemView.findViewById(R.id.tv_name);
                scoreView = itemView.findViewById(R.id.tv_score);
                progressBar = itemView.findViewById(R.id.progress_bar);
            }
        }
    }

}
