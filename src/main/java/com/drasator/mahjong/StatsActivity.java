/*
 * Shows either the signed-in user's finished-game history or the global leaderboard on one list
 * screen, chosen by the intent's mode extra. onCreate sends one GET whose action follows the mode.
 * On success it replaces the shared rows array and refreshes the inner adapter, which reads rows
 * directly for its count and for each row view. The summary line comes from the response's stats
 * object when present, otherwise from whether rows is empty. On error the spinner is hidden and
 * the message is shown as a toast, leaving the list empty.
 */
package com.drasator.mahjong;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Riwayat permainan pribadi & papan peringkat global. */
public class StatsActivity extends AppCompatActivity {

    /**
     * Any value other than exactly "leaderboard", including a missing extra, selects history mode.
     */
    public static final String EXTRA_MODE = "mode"; // "history" | "leaderboard"

    /**
     * Username from SecureStore, compared with each leaderboard row's username to mark the user's
     * own entry.
     */
    private String me;
    private boolean leaderboard;
    /**
     * Starts as an empty array so the adapter reports zero rows before the response arrives; it is
     * later replaced whole, not appended to.
     */
    private JSONArray rows = new JSONArray();

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_stats);
        leaderboard = "leaderboard".equals(getIntent().getStringExtra(EXTRA_MODE));
        me = new SecureStore(this).getUsername();

        TextView title = findViewById(R.id.tvTitle);
        TextView summary = findViewById(R.id.tvSummary);
        ProgressBar progress = findViewById(R.id.progress);
        ListView list = findViewById(R.id.list);
        title.setText(leaderboard ? "🏆 Papan Peringkat" : "📜 Riwayat Permainan");

        final Adapter adapter = new Adapter();
        list.setAdapter(adapter);

        new ApiClient(this).get("action=" + (leaderboard ? "leaderboard" : "history"),
                new ApiClient.Callback() {
                    @Override public void onSuccess(JSONObject j) {
                        progress.setVisibility(View.GONE);
                        // A missing or non-array "rows" field falls back to an empty array, so
                        // getCount never works on null.
                        rows = j.optJSONArray("rows") != null ? j.optJSONArray("rows") : new JSONArray();
                        JSONObject st = j.optJSONObject("stats");
                        if (st != null) {
                            summary.setText("Main " + st.optInt("games") + " · Juara " + st.optInt("wins")
                                    + " · Hu " + st.optInt("hu") + " · Total poin " + st.optInt("total_score"));
                        } else {
                            // Without a stats object, an empty result gets the no-finished-games
                            // text and a non-empty one gets the leaderboard caption.
                            summary.setText(rows.length() == 0
                                    ? "Belum ada permainan yang selesai."
                                    : "Peringkat berdasarkan total poin");
                        }
                        // Required because rows now points at a new array; without it the list
                        // keeps showing the old count.
                        adapter.notifyDataSetChanged();
                    }
                    @Override public void onError(String m, int st) {
                        progress.setVisibility(View.GONE);
                        Toast.makeText(StatsActivity.this, m, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Reads the outer fields leaderboard, rows and me on every call, so it always reflects the
     * latest response.
     */
    private class Adapter extends BaseAdapter {
        @Override public int getCount() { return rows.length(); }
        @Override public Object getItem(int i) { return rows.optJSONObject(i); }
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int i, View v, ViewGroup p) {
            // Inflates only when no recycled view is passed in; recycled views have every field
            // overwritten below.
            if (v == null) v = LayoutInflater.from(StatsActivity.this).inflate(R.layout.item_stat, p, false);
            JSONObject r = rows.optJSONObject(i);
            TextView rank = v.findViewById(R.id.tvRank);
            TextView main = v.findViewById(R.id.tvMain);
            TextView sub = v.findViewById(R.id.tvSub);
            TextView score = v.findViewById(R.id.tvScore);
            int pts;
            if (leaderboard) {
                // Rank is list position plus one, so it depends on the server returning rows
                // already sorted.
                rank.setText(String.valueOf(i + 1));
                main.setText(r.optString("name") + (r.optString("username").equals(me) ? "  (Anda)" : ""));
                sub.setText("Main " + r.optInt("games") + " · Juara " + r.optInt("wins")
                        + " · Hu " + r.optInt("hu") + " · Fan max " + r.optInt("best_fan"));
                pts = r.optInt("total_score");
            } else {
                // Index 0 is a placeholder so rank_pos indexes the array directly; 4 shows as
                // plain "4", and values outside 1..4, including 0 from a missing field, print as
                // the number itself.
                String[] medal = {"", "🥇", "🥈", "🥉", "4"};
                int rp = r.optInt("rank_pos");
                rank.setText(rp >= 1 && rp <= 4 ? medal[rp] : String.valueOf(rp));
                main.setText(r.optString("room"));
                sub.setText(r.optString("played_at") + " · " + r.optInt("hands_played") + " ronde · Hu "
                        + r.optInt("hands_won") + " · Fan max " + r.optInt("best_fan"));
                pts = r.optInt("score");
            }
            // Example: 12 shows "+12", 0 shows "0", and -5 shows "-5" with the minus from the int
            // itself.
            score.setText((pts > 0 ? "+" : "") + pts);
            // Zero takes the non-negative colour.
            score.setTextColor(Color.parseColor(pts < 0 ? "#FF9A9A" : "#7EE2B0"));
            return v;
        }
    }
}
