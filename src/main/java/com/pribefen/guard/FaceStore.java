package com.pribefen.guard;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * 面部档案库，存在 Prefs 的 "guard" 里：
 *   fs.<key>.n      样本数（有它才算一份档案）
 *   fs.<key>.<i>.e  第 i 个样本的特征向量（逗号分隔）
 *   fs.<key>.<i>.t  第 i 个样本的缩略图（PNG，Base64）
 */
public class FaceStore {
    public static class Sample { public float[] emb; public Bitmap thumb; }

    /** 识别结果：最像的档案及其相似度 */
    public static class Match { public String who; public float sim; }

    /** 档案键：名字去首尾空白，'.'（键分隔符）换成 '·' */
    public static String key(String name) {
        return name == null ? "" : name.trim().replace('.', '·');
    }

    /** 已存档案的键，按名字排序 */
    public static List<String> profiles(Prefs p) {
        TreeSet<String> out = new TreeSet<String>();
        for (String k : p.raw().getAll().keySet()) {
            if (k.startsWith("fs.") && k.endsWith(".n") && k.indexOf('.', 3) == k.length() - 2) {
                out.add(k.substring(3, k.length() - 2));
            }
        }
        return new ArrayList<String>(out);
    }

    public static int count(Prefs p, String name) {
        return p.raw().getInt("fs." + key(name) + ".n", 0);
    }

    public static List<Sample> allSamples(Prefs p, String name) { return samples(p, name, true); }

    /** thumbs = false 时不解码缩略图（识别只比特征向量） */
    private static List<Sample> samples(Prefs p, String name, boolean thumbs) {
        String k = "fs." + key(name) + ".";
        List<Sample> out = new ArrayList<Sample>();
        int n = count(p, name);
        for (int i = 0; i < n; i++) {
            float[] emb = parse(p.raw().getString(k + i + ".e", null));
            if (emb == null) continue;
            Sample s = new Sample();
            s.emb = emb;
            String t = thumbs ? p.raw().getString(k + i + ".t", null) : null;
            if (t != null) {
                byte[] png = Base64.decode(t, Base64.NO_WRAP);
                s.thumb = BitmapFactory.decodeByteArray(png, 0, png.length);
            }
            out.add(s);
        }
        return out;
    }

    public static void addSample(Prefs p, String name, float[] emb, Bitmap thumb) {
        String k = "fs." + key(name) + ".";
        int n = count(p, name);
        SharedPreferences.Editor e = p.raw().edit();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < emb.length; i++) { if (i > 0) sb.append(','); sb.append(emb[i]); }
        e.putString(k + n + ".e", sb.toString());
        if (thumb != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
            e.putString(k + n + ".t", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        }
        e.putInt(k + "n", n + 1).apply();
    }

    /** 清空该档案的全部样本（档案随之消失，直到再加样本） */
    public static void clear(Prefs p, String name) {
        String k = "fs." + key(name) + ".";
        SharedPreferences.Editor e = p.raw().edit();
        for (String pk : p.raw().getAll().keySet()) {
            if (pk.startsWith(k)) e.remove(pk);
        }
        e.apply();
    }

    public static void delete(Prefs p, String name) { clear(p, name); }

    /** 两两余弦相似度的平均；不足两个样本为 0 */
    public static float pairwiseAvg(List<float[]> embs) {
        double sum = 0; int n = 0;
        for (int i = 0; i < embs.size(); i++) {
            for (int j = i + 1; j < embs.size(); j++) { sum += cosine(embs.get(i), embs.get(j)); n++; }
        }
        return n == 0 ? 0f : (float) (sum / n);
    }

    /** 与各档案全部样本比对，取相似度最高的档案；没有档案返回 null */
    public static Match best(Prefs p, float[] emb) {
        Match m = null;
        for (String who : profiles(p)) {
            for (Sample s : samples(p, who, false)) {
                float sim = cosine(emb, s.emb);
                if (m != null && sim <= m.sim) continue;
                m = new Match();
                m.who = who;
                m.sim = sim;
            }
        }
        return m;
    }

    static float cosine(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) return 0f;
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i]; }
        return na == 0 || nb == 0 ? 0f : (float) (dot / Math.sqrt(na * nb));
    }

    private static float[] parse(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            String[] parts = s.split(",");
            float[] v = new float[parts.length];
            for (int i = 0; i < parts.length; i++) v[i] = Float.parseFloat(parts[i]);
            return v;
        } catch (NumberFormatException e) { return null; }
    }
}
