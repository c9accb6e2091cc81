/*
 * Runs the screen for enrolling and editing face profiles: a camera preview opened through
 * FaceScanner on resume, a working list of samples filled from a timed capture series or from
 * gallery photos, and saving that list under a name in FaceStore. The samples list is the working
 * copy. editProfile or ensurePreloaded fill it from the store, capture callbacks and a gallery
 * worker thread add to it under its own lock, and only Save writes it back. loadedName records
 * which profile the working copy came from, so a changed name is reloaded once and a save under a
 * different name counts as a rename. The sample strip and the profile list are rebuilt from
 * scratch on every refresh.
 */
package com.pribefen.guard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribefen.guard.FaceStore.Sample;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EnrollActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the gallery chooser's result.
     */
    private static final int REQ_PICK = 1001;
    /**
     * Number of samples asked of one captureSeries run; saving needs at least 5, so one full run
     * is enough to enable Save, while the working list is capped at 16.
     */
    private static final int WANT = 8;
    private ImageView ivPreview;
    private TextView tvProgress, tvSampleTitle;
    private Button btnStart, btnSave;
    private View btnPickPhoto;
    private TextView btnClearSamples;
    private EditText etName;
    private LinearLayout profileBox, sampleStrip;
    private TextView chipBack, chipFront, chipRot;

    /**
     * Working set shown in the strip and written by save; it is read and changed from the UI
     * thread and from the gallery worker thread, so copies and appends are done inside
     * synchronized(samples).
     */
    private final List<Sample> samples = new ArrayList<Sample>();
    /**
     * Stays within 0, 90, 180 and 270 through the modulo step, and is reset to 0 on a camera
     * switch.
     */
    private int extraRot = 0;           // 预览画面的额外旋转角度
    private boolean frontCam = true;    // 默认前置
    private boolean capturing = false;
    private boolean uiAlive = false;    // 仅页面在前台时才打开预览
    private String loadedName = null;   // 当前已载入样本的档案名（切换才重载）

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_enroll);
        ivPreview = findViewById(R.id.ivPreview);
        tvProgress = findViewById(R.id.tvProgress);
        tvSampleTitle = findViewById(R.id.tvSampleTitle);
        btnStart = findViewById(R.id.btnStart);
        btnSave = findViewById(R.id.btnSave);
        btnPickPhoto = findViewById(R.id.btnPickPhoto);
        btnClearSamples = findViewById(R.id.btnClearSamples);
        etName = findViewById(R.id.etName);
        profileBox = findViewById(R.id.profileBox);
        sampleStrip = findViewById(R.id.sampleStrip);
        chipBack = findViewById(R.id.chipBack);
        chipFront = findViewById(R.id.chipFront);
        chipRot = findViewById(R.id.chipRot);

        btnStart.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startCapture(); } });
        btnPickPhoto.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { addFromGallery(); } });
        btnSave.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { save(); } });
        btnClearSamples.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                synchronized (samples) { samples.clear(); }
                // Marking the current name as loaded stops ensurePreloaded from pulling the stored
                // samples back in on the next capture or gallery add, so the cleared list really
                // starts empty; stored profiles are untouched until Save.
                loadedName = currentName();
                btnSave.setEnabled(false);
                refreshSampleStrip();
                Toast.makeText(EnrollActivity.this,
                        "已清空本次样本（保存前不影响已录入的档案）", Toast.LENGTH_SHORT).show();
            }
        });

        // 切换摄像头（会重启预览）
        View.OnClickListener camL = new View.OnClickListener() {
            public void onClick(View v) {
                // Both chips share this listener; the tapped view decides the wanted facing, and
                // tapping the already active chip does nothing.
                boolean want = (v == chipFront);
                if (want == frontCam) return;
                frontCam = want;
                updateChips();
                // 切镜头后重置旋转
                extraRot = 0; FaceScanner.setExtraRot(0);
                // openPreview returns early while FaceScanner.isBusy() is true, so the reopen is
                // deferred by 600 ms rather than run straight after the cancel.
                FaceScanner.cancel();
                tvProgress.setText("已切换摄像头，正在打开…");
                ivPreview.postDelayed(new Runnable() { public void run() { openPreview(); } }, 600);
            }
        };
        chipBack.setOnClickListener(camL);
        chipFront.setOnClickListener(camL);

        // 手动旋转预览，每次 90°
        chipRot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cycles 0 → 90 → 180 → 270 → 0; from 270 the sum 360 wraps back to 0.
                extraRot = (extraRot + 90) % 360;
                FaceScanner.setExtraRot(extraRot);
                tvProgress.setText("已旋转预览（只影响画面显示，不影响识别）");
            }
        });

        // Paints the chips for the default front facing before the first onResume.
        updateChips();
    }

    private void updateChips() {
        chipBack.setBackgroundResource(frontCam ? R.drawable.chip_off : R.drawable.chip_on);
        chipFront.setBackgroundResource(frontCam ? R.drawable.chip_on : R.drawable.chip_off);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // uiAlive must be set before openPreview, which returns at once while it is false.
        uiAlive = true;
        refreshProfiles();
        refreshSampleStrip();
        openPreview();   // 进入页面即自动打开预览，对准人脸即可录入
    }

    /**
     * Clearing uiAlive here makes any delayed openPreview or capture runnable that fires after the
     * page leaves the foreground return without touching the camera.
     */
    @Override protected void onPause() { super.onPause(); uiAlive = false; FaceScanner.cancel(); capturing = false; }
    @Override protected void onDestroy() { FaceScanner.cancel(); super.onDestroy(); }

    private int currentFacing() {
        return frontCam ? FaceScanner.FACING_FRONT : FaceScanner.FACING_BACK;
    }

    private void openPreview() {
        // 页面不在前台时不打开镜头
        if (!uiAlive) return;
        // FaceScanner 正忙时不重复打开
        if (FaceScanner.isBusy()) return;
        // Without the camera permission no preview is attempted; the page only says where to grant
        // it.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            tvProgress.setText("未授予摄像头权限：请回主界面第 3 步授权后再来录入");
            return;
        }
        tvProgress.setText("正在打开摄像头…");
        FaceScanner.setExtraRot(extraRot);
        FaceScanner.openPreviewOn(EnrollActivity.this, ivPreview, currentFacing());
        // 短暂后给出是否成功的反馈
        ivPreview.postDelayed(new Runnable() { public void run() {
            // After 1600 ms a busy FaceScanner is taken as the sign the preview opened; if it is
            // no longer busy by then, failure is reported.
            if (FaceScanner.isBusy()) tvProgress.setText("预览已开启 — 对准人脸后点「开始采集」");
            else tvProgress.setText("摄像头打开失败：请确认已授予摄像头权限，退出本页重进重试");
        } }, 1600);
    }

    // ---- 多档案库：头部列表（点击载入编辑；可逐条删除） ----
    private void refreshProfiles() {
        // Rebuilt in full on each call: all rows are removed, then one row is added per stored
        // profile name, or a single hint line when there are none.
        LinearLayout box = profileBox; if (box == null) return;
        box.removeAllViews();
        Prefs p = Prefs.get(this);
        java.util.List<String> names = FaceStore.profiles(p);
        if (names.isEmpty()) {
            TextView t = new TextView(this);
            t.setText("还没有录入：采集后点「保存」");
            t.setTextSize(13);
            t.setTextColor(0xFF7A8794);
            t.setPadding(0, dp(6), 0, 0);
            profileBox.addView(t);
            return;
        }
        // n is final so the click listeners of this row capture its profile name.
        for (final String n : names) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, 0);

            TextView name = new TextView(this); // 名字
            name.setText(n);
            name.setTextSize(15);
            name.setTextColor(0xFF1C2530);
            // Width 0 with weight 1 lets the name take all the space left over by the count and
            // the two buttons.
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));

            TextView cnt = new TextView(this);
            cnt.setText(FaceStore.count(p, n) + " 张");
            cnt.setTextSize(13);
            cnt.setTextColor(0xFF7A8794);
            cnt.setPadding(0, 0, dp(8), 0);
            row.addView(cnt);

            // 「编辑」按钮：把样本载入下方编辑区
            Button edit = new Button(this);
            edit.setText("编辑");
            edit.setTextSize(13);
            edit.setAllCaps(false);
            // Both minimum widths are zeroed so the button shrinks to its text plus padding.
            edit.setMinWidth(0); edit.setMinimumWidth(0);
            edit.setPadding(dp(14), 0, dp(14), 0);
            edit.setBackgroundResource(R.drawable.bg_btn_ghost);
            edit.setTextColor(0xFF176B6B);
            edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { editProfile(n); } });
            row.addView(edit, new LinearLayout.LayoutParams(-2, dp(36)));

            Button del = new Button(this);
            del.setText("删除");
            del.setTextSize(13);
            del.setAllCaps(false);
            del.setMinWidth(0); del.setMinimumWidth(0);
            del.setPadding(dp(14), 0, dp(14), 0);
            del.setBackgroundResource(R.drawable.bg_btn_ghost);
            del.setTextColor(0xFFD9534F);
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { confirmDelete(n); } });
            row.addView(del, new LinearLayout.LayoutParams(-2, dp(36)));

            // Tapping anywhere on the row loads the profile, the same as the Edit button.
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { editProfile(n); } });
            profileBox.addView(row);
        }
    }

    // 编辑已存档案：载入名字 + 全部样本到编辑区，可删改/补采后「保存」覆盖
    private void editProfile(String n) {
        etName.setText(n);
        // Matching loadedName to the name in the field makes the next ensurePreloaded a no-op, so
        // the loaded samples are not reloaded over edits.
        loadedName = n;
        Prefs p = Prefs.get(this);
        synchronized (samples) { samples.clear(); samples.addAll(FaceStore.allSamples(p, n)); }
        refreshSampleStrip();
        // Save needs at least 5 samples, the same bound save() enforces.
        btnSave.setEnabled(samples.size() >= 5);
        tvProgress.setText("正在编辑「" + n + "」：点 ✕ 删照片，采集/相册可加照片，改完点「保存」");
    }

    // 删除某档案（带确认）；若删的是当前正在编辑的档案，同时清空编辑区
    private void confirmDelete(final String n) {
        new android.app.AlertDialog.Builder(this)
            .setTitle("删除「" + n + "」？")
            .setMessage("删除后该孩子将不再被限制，需要重新录入。其专属规则与限额同时清除。")
            .setPositiveButton("删除", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    // Removes both the stored samples and the per-child data in Prefs. The working
                    // list is cleared only when the name in the field equals the deleted name, and
                    // loadedName is reset so a later capture reloads from the store.
                    FaceStore.delete(Prefs.get(EnrollActivity.this), n);
                    Prefs.get(EnrollActivity.this).removeChildData(n);
                    if (currentName().equals(n)) { synchronized (samples) { samples.clear(); } loadedName = null; refreshSampleStrip(); }
                    refreshProfiles();
                    Toast.makeText(EnrollActivity.this, "已删除「" + n + "」", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("取消", null).show();
    }

    // ---- 摄像头采集 ----
    private void startCapture() {
        ensurePreloaded();   // 按当前名字载入已有样本
        btnSave.setEnabled(samples.size() >= 5);
        btnStart.setEnabled(false);
        capturing = true;
        boolean back = !frontCam;   // 后置时对准孩子，前置时本人看屏幕
        tvProgress.setText("采集中…请让" + (back ? "孩子正对镜头" : "本人正对屏幕") + "保持不动");
        // The preview is cancelled and the series starts 700 ms later; it is skipped if the page
        // has left the foreground in the meantime.
        FaceScanner.cancel();
        ivPreview.postDelayed(new Runnable() { public void run() {
            if (!uiAlive) return;
            // Asks for WANT samples; each accepted sample arrives in onOk, progress in onSample,
            // and the end of the run in onDone or onErr.
            FaceScanner.captureSeries(EnrollActivity.this, ivPreview, currentFacing(), WANT, 700,
                new FaceScanner.Cb() {
                    public void onOk(float[] emb, Bitmap thumb) {
                        synchronized (samples) {
                            // Samples beyond 16 are dropped, the same cap shown in the strip title
                            // and checked by the gallery loop.
                            if (samples.size() < 16) {
                                Sample s = new Sample();
                                s.emb = emb; s.thumb = thumb;
                                samples.add(s);
                            }
                        }
                        refreshSampleStrip();   // 采集中实时加到样本条
                    }
                    public void onErr(String reason) {
                        capturing = false;
                        btnStart.setEnabled(true);
                        // A reason of cancelled re-enables the start button but shows no error
                        // message.
                        if ("cancelled".equals(reason)) return;
                        tvProgress.setText("采集失败：" + reason + "（可换摄像头或稍后重试）");
                    }
                }, new FaceScanner.SeriesCb() {
                    public void onCameraReady() {}
                    public void onSample(int cnt, int total, float cons) {
                        tvProgress.setText(String.format(Locale.CHINA,
                                "已采集 %d/%d 张，样本一致性 %.2f%s",
                                cnt, total, cons,
                                (cons < 0.35f && cnt >= 3) ? "\n⚠ 一致性偏低：正对镜头、避免逆光，建议重采" : ""));
                        // Save becomes available from the fifth sample.
                        if (cnt >= 5) btnSave.setEnabled(true);
                    }
                    public void onDone(String err) {
                        capturing = false;
                        btnStart.setEnabled(true);
                        if ("cancelled".equals(err)) return;
                        // 提示采集结果；入库需手动点「保存」
                        if (err != null && samples.isEmpty())
                            tvProgress.setText("采集未完成：" + err);
                        else if (err == null)
                            tvProgress.setText("采集完成，点「保存」入库（已采 " + samples.size() + " 张）");
                        // 采完后回到预览，继续对准人脸
                        ivPreview.postDelayed(new Runnable() { public void run() { openPreview(); } }, 600);
                    }
                });
        } }, 700);
    }

    // 保存：
    //  - 改名（载入A保存为B）→ 确认是否删除旧档案
    //  - 非专业版新增第二个档案 → 提示专业版
    //  - 其余 → 直接覆盖保存该档案
    private void save() {
        final List<Sample> toSave;
        // Works on a snapshot, so later changes to the list, for example from a gallery thread, do
        // not alter what is written.
        synchronized (samples) { toSave = new ArrayList<Sample>(samples); }
        if (toSave.size() < 5) { Toast.makeText(this, "至少需要 5 张有效样本", Toast.LENGTH_SHORT).show(); return; }
        FaceScanner.cancel();
        capturing = false;
        final String name = currentName();
        final Prefs p = Prefs.get(this);
        // A rename means the working list came from a profile still stored under loadedName's key
        // and the typed name maps to a different key. With A stored: load A and type B gives
        // renamed; load A and type A does not.
        boolean renamed = (loadedName != null)
                && !FaceStore.key(loadedName).equals(FaceStore.key(name))
                && FaceStore.profiles(p).contains(FaceStore.key(loadedName));

        // 非专业版 + 新名字不在已有档案中且不是改名（等同想录第二个孩子）→ 拦下给付费提示
        java.util.List<String> pnames = FaceStore.profiles(p);
        // Without pro, saving is blocked when at least one profile exists, this is not a rename,
        // and the typed name's key is not among them; with only A stored, saving B is blocked
        // while saving A again passes.
        if (!p.isPro() && !renamed && pnames.size() >= 1 && !pnames.contains(FaceStore.key(name))) {
            new android.app.AlertDialog.Builder(this)
                .setTitle("多孩子档案是专业版功能")
                .setMessage("本机设备码（到「守护设置 → 关于 → 专业版」激活）：\n"
                    + p.deviceId() + "\n\n当前输入的「" + name + "」未保存。")
                .setPositiveButton("知道了", null).show();
            return;
        }

        // 改名 / 加人：给明确选项，避免被当成纠错而误删旧孩子。
        if (renamed) {
            // Confirming deletes the old profile through performSave with oldName. Keeping both
            // adds a profile, so it is offered only with pro; otherwise the second button only
            // cancels.
            final String oldName = loadedName;
            // nameTaken changes only the warning text; the target profile is replaced either way.
            boolean nameTaken = FaceStore.profiles(p).contains(FaceStore.key(name));
            android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this)
                .setTitle("检测到改名")
                .setMessage("把「" + oldName + "」的样本保存为「" + name + "」。\n\n"
                    + (nameTaken
                       ? "⚠「" + name + "」已有档案，保存后其样本将被替换。\n\n"
                       : "")
                    + "旧档案「" + oldName + "」要删除吗？" +
                      "删除 = 改名；保留 = 两份档案并存。")
                .setPositiveButton("删除旧档案（改名）",
                    new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int w) {
                        performSave(name, toSave, oldName); } });
            if (p.isPro())
                b.setNegativeButton("保留两份",
                    new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int w) {
                        performSave(name, toSave, null); } });
            else b.setNegativeButton("取消", null);
            b.show();
            return;
        }
        performSave(name, toSave, null);
    }

    // 真正写入：删旧档案（若改名）→ 替换目标档案（先清空再写入，样本不重复累积）→ 重绘
    private void performSave(String name, List<Sample> toSave, String oldName) {
        Prefs p = Prefs.get(this);
        if (oldName != null) {
            // The old profile and its data are removed before the target is written.
            FaceStore.delete(p, oldName);
            // 同时清除旧档案的专属数据
            Prefs.get(this).removeChildData(oldName);
        }
        FaceStore.clear(p, name);
        for (Sample s : toSave) FaceStore.addSample(p, name, s.emb, s.thumb);
        loadedName = name;   // 转为针对该档案的编辑态，后续再点保存=覆盖
        Toast.makeText(this, "「" + name + "」已保存 " + toSave.size()
                + " 张；删除样本后再点一次「保存」生效", Toast.LENGTH_LONG).show();
        tvProgress.setText("已保存。删除样本后记得再点一次「保存」");
        // Save stays enabled so that samples removed after saving can be written with another
        // press.
        btnSave.setEnabled(true);
        refreshProfiles();
    }

    /**
     * Blank or whitespace-only input falls back to a default name, so saves and preloads always
     * get a non-empty name.
     */
    private String currentName() {
        String n = etName.getText().toString().trim();
        return n.isEmpty() ? "孩子" : n;
    }

    // 按当前输入名字预载该档案样本：开始采集或相册添加时触发。
    // 仅在名字变化时重载（loadedName 标记），避免覆盖未保存的新采集。
    private void ensurePreloaded() {
        String n = currentName();
        if (n.equals(loadedName)) return;
        // When the name differs from loadedName, the working list is replaced by that name's
        // stored samples, which is empty for a name with no profile.
        List<Sample> ex = FaceStore.allSamples(Prefs.get(this), n);
        synchronized (samples) { samples.clear(); samples.addAll(ex); }
        if (!ex.isEmpty()) {
            Toast.makeText(this, "已载入「" + n + "」现有 " + ex.size()
                    + " 张样本（可继续补充）", Toast.LENGTH_SHORT).show();
        }
        loadedName = n;
        refreshSampleStrip();
    }

    // ---- 相册添加照片 ----
    private void addFromGallery() {
        ensurePreloaded();   // 按当前名字载入已有样本
        // GET_CONTENT with EXTRA_ALLOW_MULTIPLE lets the picker return one or several images;
        // onActivityResult reads both result shapes.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Any failure to start the chooser is caught and shown as a toast.
        try { startActivityForResult(Intent.createChooser(i, "选择人脸照片"), REQ_PICK); }
        catch (Throwable t) { Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show(); }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful REQ_PICK result that carries data is handled.
        if (req != REQ_PICK || res != RESULT_OK || data == null) return;
        final List<Uri> uris = new ArrayList<Uri>();
        try {
            // Several picks arrive as ClipData and a single one through getData(); an error while
            // reading them keeps whatever URIs were gathered so far.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    uris.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) uris.add(data.getData());
        } catch (Throwable t) {}
        if (uris.isEmpty()) return;
        tvProgress.setText("正在分析相册照片…（" + uris.size() + " 张）");
        // Decoding, face cropping and embedding run on a worker thread; each photo counts as ok or
        // fail, and the loop stops once the working list holds 16.
        new Thread(new Runnable() { public void run() {
            int ok = 0, fail = 0;
            for (Uri u : uris) {
                synchronized (samples) { if (samples.size() >= 16) break; }
                Bitmap b = loadScaled(u, 1600);
                if (b == null) { fail++; continue; }
                // An undecodable photo, one with no detectable face, or one whose embedding throws
                // or returns null counts as fail.
                Bitmap face = FaceScanner.FaceDetect.cropLargestFace(b);
                if (face == null) { fail++; continue; }
                float[] emb = null;
                try { emb = FaceNet.get(EnrollActivity.this).embed(face); } catch (Throwable t) {}
                if (emb == null) { fail++; continue; }
                Sample s = new Sample(); s.emb = emb; s.thumb = face;
                synchronized (samples) { samples.add(s); }
                ok++;
            }
            final int fok = ok, ffail = fail;
            // UI updates go back to the main thread, and the list size for the message is read
            // under the lock.
            runOnUiThread(new Runnable() { public void run() {
                refreshSampleStrip();
                int n;
                synchronized (samples) { n = samples.size(); }
                if (n >= 5) btnSave.setEnabled(true);
                tvProgress.setText("相册照片：成功加入 " + fok + " 张"
                        + (ffail > 0 ? "，未识别到人脸 " + ffail + " 张（请选正脸清晰的照片）" : "")
                        + "；当前共 " + n + " 张，点「保存」生效");
            } });
        } }).start();
    }

    // 相册照片可能很大：先解码边界再按需采样，避免 OOM
    private Bitmap loadScaled(Uri u, int maxSide) {
        try {
            InputStream in = getContentResolver().openInputStream(u);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixel memory.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            if (in != null) in.close();
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / sample > maxSide) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            // Each decode consumes its stream, so a fresh one is opened for each pass.
            InputStream in2 = getContentResolver().openInputStream(u);
            Bitmap b = BitmapFactory.decodeStream(in2, null, o2);
            if (in2 != null) in2.close();
            if (b == null) return null;
            // 按 EXIF 方向校正；读取失败时放弃该照片
            InputStream in3 = getContentResolver().openInputStream(u);
            int orientation;
            try {
                android.media.ExifInterface ex = new android.media.ExifInterface(in3);
                orientation = ex.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                        android.media.ExifInterface.ORIENTATION_NORMAL);
            } catch (Throwable t) {
                // Closes the stream and rethrows into the outer catch, which returns null, so a
                // photo with unreadable EXIF is dropped.
                try { in3.close(); } catch (Throwable t2) {}
                throw t;
            }
            // Only the three rotate tags are handled; any other value, including the flip tags,
            // leaves deg at 0.
            int deg = 0;
            if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_90) deg = 90;
            else if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_180) deg = 180;
            else if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_270) deg = 270;
            try { in3.close(); } catch (Throwable t) {}
            if (deg != 0) {
                android.graphics.Matrix m = new android.graphics.Matrix();
                m.postRotate(deg);
                // The rotated, filtered copy replaces b; for 90 and 270 its width and height are
                // swapped.
                b = android.graphics.Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            }
            return b;
        } catch (Throwable t) { return null; }
    }

    private void refreshSampleStrip() {
        // Returns when the strip view is absent; otherwise every cell is rebuilt from a snapshot
        // of the list.
        LinearLayout strip = sampleStrip; if (strip == null) return;
        strip.removeAllViews();
        final List<Sample> snap;
        synchronized (samples) { snap = new ArrayList<Sample>(samples); }
        tvSampleTitle.setText("本次样本 " + snap.size() + "/" + 16);
        for (int i = 0; i < snap.size(); i++) {
            // s is final so the remove badge deletes this exact Sample object.
            final Sample s = snap.get(i);
            android.widget.FrameLayout cell = new android.widget.FrameLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(52), dp(62));
            lp.rightMargin = dp(6);
            cell.setLayoutParams(lp);
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundResource(R.drawable.bg_step_row);
            if (s.thumb != null) iv.setImageBitmap(s.thumb);
            // -1 is MATCH_PARENT width; the image is 48 dp tall inside a 62 dp cell, leaving room
            // below.
            cell.addView(iv, new android.widget.FrameLayout.LayoutParams(-1, dp(48)));
            TextView x = new TextView(this);
            x.setText("✕");
            x.setTextSize(11); x.setTextColor(0xFFFFFFFF); x.setGravity(Gravity.CENTER);
            x.setBackgroundResource(R.drawable.bg_badge_todo);
            // A 16 dp badge pinned to the top end corner of the cell.
            android.widget.FrameLayout.LayoutParams xlp = new android.widget.FrameLayout.LayoutParams(dp(16), dp(16), Gravity.TOP | Gravity.END);
            x.setLayoutParams(xlp);
            x.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                synchronized (samples) { samples.remove(s); }
                // Removing down to fewer than 5 samples disables Save again.
                btnSave.setEnabled(samples.size() >= 5);
                refreshSampleStrip();
            } });
            cell.addView(x);
            strip.addView(cell);
        }
        // An empty list shows a hint in place of cells.
        if (snap.isEmpty()) {
            TextView t = new TextView(this);
            t.setText("（空）点「开始采集」或「相册补充」");
            t.setTextSize(12); t.setTextColor(0xFF7A8794);
            strip.addView(t);
        }
    }

    /**
     * Converts dp to pixels by the display density, truncating; 36 at density 2.75 gives 99.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}
