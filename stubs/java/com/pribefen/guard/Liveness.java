package com.pribefen.guard;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the on-device liveness model, which cannot be had here. Class 1 (live) when the
 * crop's grey levels spread beyond a small bound, else class 0 (a flat print or screen); the crop
 * is real when its class equals Prefs.liveRealLabel().
 */
public class Liveness {
    private static final double MIN_STDDEV = 8.0;
    private static Liveness inst;
    private final Context app;

    private Liveness(Context c) { app = c.getApplicationContext(); }

    public static synchronized Liveness get(Context c) {
        if (inst == null) inst = new Liveness(c);
        return inst;
    }

    public boolean isReal(Bitmap crop) {
        int w = crop.getWidth(), h = crop.getHeight();
        int[] px = new int[w * h];
        crop.getPixels(px, 0, w, 0, 0, w, h);
        double sum = 0, sq = 0;
        for (int p : px) {
            double g = ((p >> 16 & 0xFF) * 299 + (p >> 8 & 0xFF) * 587 + (p & 0xFF) * 114) / 1000.0;
            sum += g; sq += g * g;
        }
        double mean = sum / px.length;
        int cls = Math.sqrt(Math.max(0, sq / px.length - mean * mean)) > MIN_STDDEV ? 1 : 0;
        return cls == Prefs.get(app).liveRealLabel();
    }
}
