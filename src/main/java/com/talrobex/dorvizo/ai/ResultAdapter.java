package com.talrobex.dorvizo.ai;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.ai.data.ScoreManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The stored result: first a row with the total score and, once known, the rank (tapping it
 * reaches the listener as a tap on R.id.btn_rank), then one row per model.
 */
class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.Holder> {

    private final Context context;
    private final View.OnClickListener listener;
    private final JSONObject result = ScoreManager.getInstance().getResult();
    private final JSONArray models;
    private int rankNo;
    private int rankPer;

    ResultAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
        JSONArray array = result.optJSONArray("models");
        models = array == null ? new JSONArray() : array;
    }

    void updateRank(int rankNo, int rankPer) {
        this.rankNo = rankNo;
        this.rankPer = rankPer;
        notifyItemChanged(0);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_ai_classify_result, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if (position == 0) {
            holder.itemView.setId(R.id.btn_rank);
            holder.itemView.setOnClickListener(listener);
            holder.nameView.setText(context.getString(R.string.score_unit, (float) result.optInt("score")));
            int descResId = rankPer >= 80 ? R.string.ai_rank_desc_good
                    : rankPer >= 60 ? R.string.ai_rank_desc_normal : R.string.ai_rank_desc_bad;
            holder.descView.setText(rankNo > 0 ? context.getString(descResId, rankNo, rankPer) : "");
        } else {
            JSONObject model = models.optJSONObject(position - 1);
            holder.itemView.setId(View.NO_ID);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            String name = model.optString("name");
            holder.nameView.setText(name.equals("inceptionv3") ? R.string.inception
                    : name.equals("resnet34") ? R.string.resnet : R.string.vgg16);
            holder.descView.setText(String.format(Locale.getDefault(), "%s\n%.1ffps\nTop1:%d%%\nTop5:%d%%",
                    context.getString(R.string.score_unit, (float) model.optInt("score")),
                    model.optDouble("fps"), model.optInt("top1"), model.optInt("top5")));
        }
    }

    @Override
    public int getItemCount() {
        return 1 + models.length();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView descView;

        Holder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
            descView = itemView.findViewById(R.id.tv_desc);
        }
    }
}
