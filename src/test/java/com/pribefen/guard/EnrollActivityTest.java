/*
 * Drives the enrollment screen with synthetic face photos and checks the results. Each photo is
 * written as a PNG to the cache folder. Its URI is returned through the screen's gallery chooser
 * result. The tests then read the progress text, the sample strip, the profile rows and the stored
 * FaceStore data. They cover saving, editing, deleting, the too-few-samples refusal, the pro gate
 * on a second child and rename confirmation, plus direct checks of eye alignment and FaceStore
 * keys and matching.
 */
package com.pribefen.guard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EnrollActivityTest {
    private EnrollActivity a;
    private Prefs p;

    @Before public void reset() {
        // Clearing the static instance makes Prefs.get build fresh preferences, so profiles from
        // an earlier test do not leak in. It runs before the activity is built so that the
        // activity and p see the same new instance.
        ReflectionHelpers.setStaticField(Prefs.class, "inst", null);
        a = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        p = Prefs.get(a);
    }

    /** A light face with two dark, level eyes (i shifts them and the skin); no eyes = no face. */
    private Uri photo(int i, boolean eyes) throws Exception {
        // The background colour steps by 0x030303, adding 3 to each of red, green and blue per
        // unit of i. For example, i=2 gives 0xFFE8C8A8+0x060606 = 0xFFEECEAE.
        int w = 200, h = 240;
        int[] px = new int[w * h];
        Arrays.fill(px, 0xFFE8C8A8 + i * 0x030303);
        // Each eye is a 14×14 dark square on rows 90+i to 103+i. The left one starts at column
        // 60+i and the right one at 126−i, so both eyes stay on one row while moving inward as i
        // grows. For i=0 they cover columns 60–73 and 126–139.
        if (eyes) for (int y = 90 + i; y < 104 + i; y++) for (int x = 0; x < 14; x++) {
            px[y * w + 60 + i + x] = 0xFF202020;
            px[y * w + 126 - i + x] = 0xFF202020;
        }
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, w, 0, 0, w, h);
        // The name joins i and the flag, for example "p0true.png", so a face and a faceless photo
        // with the same i never overwrite each other.
        File f = new File(a.getCacheDir(), "p" + i + eyes + ".png");
        // PNG at quality 100 is lossless, so the exact eye and skin colours reach the analyser.
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return Uri.fromFile(f);
    }

    /**
     * Uses i = 0..n−1, so every photo has a different shade and eye position.
     */
    private Uri[] faces(int n) throws Exception {
        Uri[] u = new Uri[n];
        for (int i = 0; i < n; i++) u[i] = photo(i, true);
        return u;
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Picks photos in the gallery chooser the screen opens and waits for the analysis. */
    private void gallery(Uri... uris) throws Exception {
        // The button opens a chooser. The test checks that the chooser wraps an ACTION_GET_CONTENT
        // request, then answers it with a multi-item ClipData as a multi-select gallery would.
        a.findViewById(R.id.btnPickPhoto).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ClipData cd = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) cd.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(cd);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, data);
        // Analysis finishes asynchronously, so this polls up to 100 times, 50 ms apart, idling the
        // main looper so posted UI updates run. It stops once the success phrase appears. A
        // timeout is not reported here; the following assertions fail instead.
        for (int k = 0; k < 100 && !text(R.id.tvProgress).contains("成功加入"); k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private void name(String n) { ((EditText) a.findViewById(R.id.etName)).setText(n); }
    private void save() { a.findViewById(R.id.btnSave).performClick(); }
    private LinearLayout box() { return (LinearLayout) a.findViewById(R.id.profileBox); }
    /**
     * Children of a profile row are used by index: 0 name, 1 sample count, 2 edit, 3 delete.
     */
    private LinearLayout row(int i) { return (LinearLayout) box().getChildAt(i); }
    private int strip() { return ((LinearLayout) a.findViewById(R.id.sampleStrip)).getChildCount(); }

    /**
     * Fails unless the most recent dialog has the expected title, then returns that dialog so its
     * buttons can be pressed.
     */
    private AlertDialog dialog(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        return d;
    }

    @Test public void galleryPhotosSavedListedEditedAndDeleted() throws Exception {
        // The padded name is later expected as plain "小明", so saving trims it.
        name(" 小明 ");
        // copyOf grows the array to 6, and the empty last slot gets an eyeless photo. Five photos
        // are accepted and one is reported as having no face, out of a shown cap of 16.
        Uri[] u = Arrays.copyOf(faces(5), 6);
        u[5] = photo(9, false);
        gallery(u);
        assertTrue(text(R.id.tvProgress), text(R.id.tvProgress).contains("成功加入 5 张，未识别到人脸 1 张"));
        assertEquals("本次样本 5/16", text(R.id.tvSampleTitle));
        assertEquals(5, strip());

        save();
        assertEquals(Arrays.asList("小明"), FaceStore.profiles(p));
        assertEquals("小明", ((TextView) row(0).getChildAt(0)).getText().toString());
        assertEquals("5 张", ((TextView) row(0).getChildAt(1)).getText().toString());

        // edit: cleared editor, then 编辑 loads the stored set; saving again replaces, not adds
        a.findViewById(R.id.btnClearSamples).performClick();
        assertEquals("本次样本 0/16", text(R.id.tvSampleTitle));
        name("");
        // The name field was emptied first, so "小明" appearing afterwards can only come from the
        // edit button loading the profile.
        row(0).getChildAt(2).performClick();
        assertEquals("小明", text(R.id.etName));
        assertEquals(5, strip());
        save();
        assertEquals("5 张", ((TextView) row(0).getChildAt(1)).getText().toString());

        // Rules and a budget are written straight into Prefs so the profile picker in AppsActivity
        // can show the rule count. The deletion below must then remove both.
        p.setChildRule("小明", "com.game", Prefs.RULE_BLOCK, 30);
        p.setChildBudgetMin("小明", 60);
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        apps.findViewById(R.id.btnProfile).performClick();
        assertEquals("小明（1 个专属规则）",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());

        row(0).getChildAt(3).performClick();
        dialog("删除「小明」？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the confirm button finish before the store is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FaceStore.profiles(p).isEmpty());
        // -1 and 0 are the values returned once the child's rule and budget no longer exist.
        assertEquals(-1, p.childRuleMode("小明", "com.game"));
        assertEquals(0, p.childBudgetMin("小明"));
        assertTrue(text(R.id.tvSampleTitle).endsWith(" 0/16"));
        // With no profiles left, the box's first child is a placeholder text instead of a row.
        assertTrue(((TextView) box().getChildAt(0)).getText().toString().startsWith("还没有录入"));
        assertEquals("已删除「小明」", ShadowToast.getTextOfLatestToast());
    }

    @Test public void tooFewSecondChildAndRenameAreRefusedOrAsked() throws Exception {
        // Five two-value embeddings are stored directly, and the activity is rebuilt so it lists
        // this profile on creation.
        for (int i = 0; i < 5; i++) FaceStore.addSample(p, "小明", new float[]{1, i}, null);
        p.setChildRule("小明", "com.game", Prefs.RULE_BLOCK, 30);
        a = Robolectric.buildActivity(EnrollActivity.class).setup().get();

        // Saving under a new name with an empty editor is refused for having fewer than 5 samples.
        name("小红");
        save();
        assertEquals("至少需要 5 张有效样本", ShadowToast.getTextOfLatestToast());

        // Five valid samples under a second name reach the pro-only dialog, and nothing is stored.
        gallery(faces(5));
        save();
        dialog("多孩子档案是专业版功能");
        assertEquals(Arrays.asList("小明"), FaceStore.profiles(p));

        // Clicking the row loads the existing five samples. Saving them under a different name
        // asks for confirmation before anything changes.
        row(0).performClick();
        assertEquals(5, strip());
        name("小强");
        save();
        AlertDialog d = dialog("检测到改名");
        assertEquals(Arrays.asList("小明"), FaceStore.profiles(p));
        assertEquals("取消", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Confirming moves the five samples to the new name and drops the child rules kept under
        // the old name.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("小强"), FaceStore.profiles(p));
        assertEquals(5, FaceStore.count(p, "小强"));
        assertEquals(-1, p.childRuleMode("小明", "com.game"));
    }

    /** A light 160×160 face with two dark 10×8 eyes centred at (50,ly) and (110,ry). */
    private static Bitmap eyes(int ly, int ry) {
        // Each eye spans rows centre−4 to centre+3; the left eye spans columns 45–54 and the right
        // eye columns 105–114.
        Bitmap b = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFE8C8A8);
        for (int y = -4; y < 4; y++) for (int x = -5; x < 5; x++) {
            b.setPixel(50 + x, ly + y, 0xFF202020);
            b.setPixel(110 + x, ry + y, 0xFF202020);
        }
        return b;
    }

    @Test public void alignByEyesLevelsATiltedFaceAndLeavesALevelOne() {
        // The tilted face's eye centres differ by 15 px vertically over 60 px horizontally, so a
        // new rotated bitmap comes back. Level eyes return the input bitmap itself.
        Bitmap tilted = eyes(55, 70), level = eyes(60, 60);
        assertNotSame(tilted, FaceScanner.FaceDetect.alignByEyes(tilted, 62));
        assertSame(level, FaceScanner.FaceDetect.alignByEyes(level, 62));
    }

    @Test public void storeKeysReplacesDeletesAndMatches() {
        // Keys are trimmed and '.' becomes '·', so " a.b " and "a.b" name the same profile.
        assertEquals("a·b", FaceStore.key(" a.b "));
        assertNull(FaceStore.best(p, new float[]{1, 0}));
        // All three samples land under one key despite the spaces, and clear removes them all.
        // Only the {0,1} sample added next remains.
        for (int i = 0; i < 3; i++) FaceStore.addSample(p, " a.b ", new float[]{1, 0}, null);
        FaceStore.clear(p, "a.b");
        FaceStore.addSample(p, "a.b", new float[]{0, 1}, null);
        FaceStore.addSample(p, "乙", new float[]{1, 0}, null);
        assertEquals(Arrays.asList("a·b", "乙"), FaceStore.profiles(p));
        assertEquals(1, FaceStore.count(p, "a.b"));
        assertArrayEquals(new float[]{0, 1}, FaceStore.allSamples(p, "a.b").get(0).emb, 0f);

        // Similarity is cosine: {3,4} against {0,1} gives 4/5 = 0.8, and against 乙's {1,0} gives
        // 3/5 = 0.6. So "a·b" wins with 0.8.
        FaceStore.Match m = FaceStore.best(p, new float[]{3, 4});
        assertEquals("a·b", m.who);
        assertEquals(0.8f, m.sim, 1e-5);

        FaceStore.delete(p, "a.b");
        assertEquals(Arrays.asList("乙"), FaceStore.profiles(p));
        assertEquals("乙", FaceStore.best(p, new float[]{3, 4}).who);

        // A single vector has no pairs, so the average is 0. For three vectors the pair cosines
        // are 0, 1 and 0, giving 1/3. A plain dot product would make the {1,0},{2,0} pair 2
        // instead of 1.
        assertEquals(0f, FaceStore.pairwiseAvg(Arrays.asList(new float[]{1, 0})), 0f);
        assertEquals(1 / 3f, FaceStore.pairwiseAvg(Arrays.asList(
                new float[]{1, 0}, new float[]{0, 1}, new float[]{2, 0})), 1e-5);
    }
}
