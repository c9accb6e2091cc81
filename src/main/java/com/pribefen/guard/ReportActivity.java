package com.pribefen.guard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        LinearLayout chart = findViewById(R.id.chartBox);
        TextView top = findViewById(R.id.tvTop);

        final Prefs p = Prefs.get(this);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String[] keys = new String[7];
        String[] labels = new String[7];
        int[] mins = new int[7];
        Calendar cal = Calendar.getInstance();
        String[] wk = {"日", "一", "二", "三", "四", "五", "六"};
        for (int i = 6; i >= 0; i--) {
            Calendar c = (Calendar) cal.clone();
            c.add(Calendar.DATE, -i);
            keys[6 - i] = fmt.format(c.getTime());
            int sec = p.raw().getInt("T" + keys[6 - i], 0);
            mins[6 - i] = sec / 60;
            if (i == 0) labels[6 - i] = "今天";
            else if (i == 1) labels[6 - i] = "昨天";
            else labels[6 - i] = wk[c.get(Calendar.DAY_OF_WEEK) - 1];
        }
        chart.addView(new BarChart(this, labels, mins), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(210)));

        // Top apps over the 7-day window
        Map<String,Integer> agg = new HashMap<String,Integer>();
        Map<String,?> all = p.raw().getAll();
        for (Map.Entry<String,?> e : all.entrySet()) {
            String k = e.getKey();
            if (!k.startsWith("u") || k.indexOf('.') != 9) continue;
            String date = k.substring(1, 9);
            boolean inWin = false;
            for (String s : keys) if (s.equals(date)) { inWin = true; break; }
            if (!inWin) continue;
            Object v = e.getValue();
            if (!(v instanceof Integer)) continue;
            String pkg = k.substring(10);
            Integer ex = agg.get(pkg);
            agg.put(pkg, (ex == null ? 0 : ex) + (Integer) v);
        }
        List<Map.Entry<String,Integer>> pairs = new ArrayList<Map.Entry<String,Integer>>(agg.entrySet());
        Collections.sort(pairs, new Comparator<Map.Entry<String,Integer>>() {
            public int compare(Map.Entry<String,Integer> a, Map.Entry<String,Integer> b) { return b.getValue() - a.getValue(); }
        });
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Map.Entry<String,Integer> pe : pairs) {
            if (pe.getValue() < 60) continue;
            if (n++ >= 10) break;
            sb.append("• ").append(PkgUtil.labelOf(this, pe.getKey())).append("　")
              .append(pe.getValue() / 60).append(" 分").append(pe.getValue() % 60).append(" 秒\n");
        }
        if (n == 0) sb.append("（近 7 天还没有满 1 分钟的记录）");
        top.setText(sb.toString());

        // 最近检测记录
        TextView log = findViewById(R.id.tvLog);
        String lg = p.checkLog();
        log.setText((lg == null || lg.trim().isEmpty())
                ? "（还没有检测记录：定时复检、解锁、进入受控应用验证、手动检测都会记录在这里）"
                : lg.trim());

        p.trimUsage(14);
    }

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    private static class BarChart extends View {
        private final String[] labels;
        private final int[] mins;
        private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint num = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint axis = new Paint();
        private final float density;

        BarChart(Context ctx, String[] labels, int[] mins) {
            super(ctx);
            this.labels = labels; this.mins = mins;
            this.density = ctx.getResources().getDisplayMetrics().density;
            bar.setColor(0xFF176B6B);
            txt.setColor(0xFF7A8794); txt.setTextSize(11f * density); txt.setTextAlign(Paint.Align.CENTER);
            num.setColor(0xFF1C2530); num.setTextSize(12f * density); num.setTextAlign(Paint.Align.CENTER);
            axis.setColor(0x22000000);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            int w = getWidth(), h = getHeight();
            float pad = 20 * density;
            int n = mins.length, max = 1;
            for (int v : mins) if (v > max) max = v;
            float slot = w / (float) n, barW = slot * 0.42f;
            float baseY = h - pad;
            c.drawLine(0, baseY, w, baseY, axis);
            for (int i = 0; i < n; i++) {
                float cx = slot * i + slot / 2f;
                float bh = mins[i] <= 0 ? 0 : (baseY - 26 * density) * (mins[i] / (float) max);
                if (bh > 0) c.drawRect(cx - barW / 2, baseY - bh, cx + barW / 2, baseY, bar);
                c.drawText(labels[i], cx, baseY + 15 * density, txt);
                if (mins[i] > 0) c.drawText(mins[i] + " 分", cx, baseY - bh - 6 * density, num);
            }
        }
    }
}
