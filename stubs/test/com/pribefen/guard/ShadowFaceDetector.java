package com.pribefen.guard;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric shadow standing in for the native part of android.media.FaceDetector, which
 * Robolectric leaves empty so that no face is ever found. The centroids of the dark pixels in the
 * left and right halves are the eyes: one face at their midpoint, eye distance their distance,
 * confidence 0.6. No face when either half has no dark pixels, or when dark pixels fill a quarter
 * of the picture or more (a blank or dark picture).
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private float midX, midY, eyes;

    @Implementation
    protected int fft_detect(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        double lx = 0, ly = 0, rx = 0, ry = 0;
        int ln = 0, rn = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = px[y * w + x];
                int g = ((p >> 16 & 0xFF) * 299 + (p >> 8 & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                if (g >= 90) continue;
                if (x < w / 2) { lx += x; ly += y; ln++; } else { rx += x; ry += y; rn++; }
            }
        }
        if (ln == 0 || rn == 0 || (ln + rn) * 4 >= w * h) return 0;
        lx /= ln; ly /= ln; rx /= rn; ry /= rn;
        midX = (float) (lx + rx) / 2;
        midY = (float) (ly + ry) / 2;
        eyes = (float) Math.hypot(rx - lx, ry - ly);
        return 1;
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        ReflectionHelpers.setField(face, "mConfidence", 0.6f);
        ReflectionHelpers.setField(face, "mMidPointX", midX);
        ReflectionHelpers.setField(face, "mMidPointY", midY);
        ReflectionHelpers.setField(face, "mEyesDist", eyes);
    }
}
