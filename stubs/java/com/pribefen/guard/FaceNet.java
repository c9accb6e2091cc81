package com.pribefen.guard;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the on-device face-embedding model, which cannot be had here. It gives a plain
 * embedding of the face crop: grey levels averaged over a 16×16 grid, mean removed, L2-normalised,
 * so the cosine of two embeddings is their dot product.
 */
public class FaceNet {
    private static final int GRID = 16;
    private static FaceNet inst;

    public static synchronized FaceNet get(Context c) {
        if (inst == null) inst = new FaceNet();
        return inst;
    }

    public float[] embed(Bitmap face) {
        int w = face.getWidth(), h = face.getHeight();
        int[] px = new int[w * h];
        face.getPixels(px, 0, w, 0, 0, w, h);
        float[] v = new float[GRID * GRID];
        int[] n = new int[GRID * GRID];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = px[y * w + x];
                int cell = (y * GRID / h) * GRID + x * GRID / w;
                v[cell] += ((p >> 16 & 0xFF) * 299 + (p >> 8 & 0xFF) * 587 + (p & 0xFF) * 114) / 1000f;
                n[cell]++;
            }
        }
        float mean = 0;
        for (int i = 0; i < v.length; i++) { v[i] = n[i] == 0 ? 0 : v[i] / n[i]; mean += v[i] / v.length; }
        double norm = 0;
        for (int i = 0; i < v.length; i++) { v[i] -= mean; norm += v[i] * v[i]; }
        norm = Math.sqrt(norm);
        if (norm > 0) for (int i = 0; i < v.length; i++) v[i] /= norm;
        return v;
    }
}
