/*
 * Runs a headless Camera2 capture on a background handler thread, turning each ImageReader frame
 * into a Bitmap that is optionally drawn into an ImageView. For sampling jobs it also orients the
 * frame, finds and aligns a face, and turns the 112x112 crop into an embedding that is posted back
 * on the main thread. The static entry points share one busy flag and one current Job, so a
 * request made while a job runs is turned away. A Job moves through open, configure and request,
 * then handles frames in onImage, and ends through finish, which releases the hardware, stops the
 * thread, clears busy and reports the outcome. Static volatile fields publish the chosen preview
 * size, the sensor orientation, the last facing and an extra preview rotation.
 */
package com.pribefen.guard;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 无界面相机采样:Camera2 + ImageReader 取帧,检脸、裁齐、提取特征后回调。
 * 全链路 try 包裹,任何失败都 finish(关相机并释放 busy)。
 */
public class FaceScanner {

    /**
     * cameraId maps FACING_BACK to the back lens and any other value to the front lens.
     */
    public static final int FACING_FRONT = 0;
    public static final int FACING_BACK = 1;

    /** 最近一次打开相机时请求的朝向(前=0/后=1) */
    public static volatile int lastFacing;
    /** 预览附加的顺时针旋转角度(0~359) */
    public static volatile int extraRotDeg = 0;

    /** 设置预览附加旋转角度,归一到 0~359(只影响 render 预览) */
    public static void setExtraRot(int deg) { extraRotDeg = ((deg % 360) + 360) % 360; }

    /** 采集阶段实时回报(在主线程回调) */
    public interface StageSink { void onStage(final String text); }
    /**
     * Read by stage() on both the posting side and the main-thread side, so setting it to null
     * turns progress reporting off, even for messages already queued.
     */
    public static volatile StageSink stageSink;

    /**
     * Skips the post when no sink is set, and reads the sink again inside the runnable so that a
     * sink cleared after the post is not called.
     */
    private static void stage(final String t) {
        final StageSink s = stageSink; if (s == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
            StageSink x = stageSink; if (x != null) x.onStage(t);
        }});
    }

    /** 预览分辨率(宽/高) */
    public static volatile int previewW = 640, previewH = 480;
    /** 传感器方向(度),旋转逻辑按它算 */
    public static volatile int sensorDeg = 270;

    /**
     * Both methods are invoked from main-thread posts inside Job; onErr receives a short reason
     * string such as "busy", "timeout", "photo-attack" or "no-frame".
     */
    public interface Cb { void onOk(float[] emb, Bitmap crop); void onErr(String why); }

    /** 采样集回调:onSample(第 n 次/want, 当前组内平均相似度) / onDone(err,null=成功) */
    public interface SeriesCb {
        /** 相机参数就绪、即将打开相机时调用 */
        void onCameraReady();
        /**
         * n counts the accepted samples so far, total is the job's want, and groupAvg is
         * FaceStore.pairwiseAvg over every embedding collected in this job.
         */
        void onSample(int n, int total, float groupAvg);
        void onDone(String err);
    }

    /**
     * Set by each entry point before its Job starts and cleared only inside Job.finish;
     * openPreviewOn returns silently when it is set, while the two capture methods report "busy".
     */
    private static volatile boolean busy = false;
    /**
     * Lets cancel() reach the running job; finish clears it only while it still points at that
     * same job.
     */
    private static volatile Job current;

    public static boolean isBusy() { return busy; }

    /**
     * want=1 makes series false, so the job gets the 5s timeout, samples every frame and finishes
     * after the first embedding.
     */
    public static void captureOnce(Context ctx, int facing, final Cb cb) {
        if (busy) { cb.onErr("busy"); return; }
        busy = true;
        current = new Job(ctx, null, facing, 1, 0, cb, null);
        current.start();
    }

    /** 只开相机出预览(want=0 不采样) */
    public static void openPreviewOn(Context ctx, ImageView renderView, int facing) {
        // want=0 makes previewOnly true, so frames are only rendered, no timeout runnable is
        // armed, and cb is null, so only the 10s no-frame check can end it besides cancel.
        if (busy) return; busy = true;
        current = new Job(ctx, renderView, facing, 0, 0, null, null);
        current.start();
    }

    /**
     * 连采 want 次,两次采样至少间隔 gapMs;renderView 非 null 时同时自绘预览。
     * 每采到一张调 onOk(embedding,faceCrop);超时/打不开相机等错误调 onErr,
     * 任何结束都会释放 busy。
     */
    public static void captureSeries(Context ctx, ImageView renderView, int facing, int want, int gapMs, Cb cb, SeriesCb scb) {
        // A series exists only when want > 1; with want=1 this behaves like captureOnce plus
        // rendering, and gapMs is then ignored because the gap test applies only to series.
        if (busy) { cb.onErr("busy"); return; }
        busy = true;
        current = new Job(ctx, renderView, facing, want, gapMs, cb, scb);
        current.start();
    }

    /** 强制结束当前采集:finish 会 busy=false + 关相机 */
    public static void cancel() { Job j = current; if (j != null) j.finish("cancelled"); }

    /**
     * Holds one capture run; camera callbacks, frames and reopen run on the handler thread h,
     * while timeouts, renders and result callbacks run on main.
     */
    static class Job {
        final Context app; final ImageView renderView; final int facing, want, gapMs; final Cb cb; final SeriesCb scb;
        final boolean series; final boolean previewOnly; final Handler main, h; final HandlerThread ht; final Runnable timeout;
        /**
         * The format starts as JPEG. When a session can't be configured for it, the job switches
         * once to YUV_420_888 and reopens.
         */
        CameraManager cm; CameraDevice dev; CameraCaptureSession sess; ImageReader ir; Size size; int fmt = ImageFormat.JPEG;
        /**
         * displayDeg is the default display rotation in degrees (0, 90, 180 or 270), taken as
         * Display.getRotation() times 90.
         */
        String camId; int displayDeg;
        /**
         * got counts accepted samples and decides completion against want; frames counts acquired
         * images; the two timestamps throttle rendering and sampling.
         */
        int got = 0, frames = 0; long lastSampleAt = 0, lastRenderAt = 0;
        /**
         * sawFrame lets the timeouts tell "no frame at all" from "frames but no face"; exifApplied
         * is set per frame by toBitmap and turns off the sensor-based rotation.
         */
        boolean readyNotified = false; volatile boolean finished = false; boolean sawFrame = false; boolean exifApplied = false;
        /**
         * The whole list is handed to pairwiseAvg after each new sample.
         */
        final List<float[]> samples = new ArrayList<>();

        /**
         * Keeps the application context rather than the caller's, and starts the scan thread at
         * once; finish ends it with quitSafely.
         */
        Job(Context ctx, ImageView rv, int f, int w, int g, Cb c, SeriesCb s) {
            app = ctx.getApplicationContext(); renderView = rv; facing = f; want = w; gapMs = g; cb = c; scb = s;
            series = w > 1; previewOnly = (w == 0);
            main = new Handler(app.getMainLooper()); ht = new HandlerThread("guard-scan"); ht.start(); h = new Handler(ht.getLooper());
            timeout = new Runnable() { @Override public void run() { onTimeout(); } };
        }

        /**
         * Must be called once after construction; it arms the timeout on main, then hands open()
         * to the scan thread.
         */
        void start() {
            // 超时:采样集 90s / 单次 5s 到点 finish(busy 复位+关相机)
            if (!previewOnly) main.postDelayed(timeout, series ? 90_000L : 5_000L);
            // 只预览模式 10s 仍没收到一帧 → finish("no-frame")
            else main.postDelayed(new Runnable() { @Override public void run() { if (!finished && !sawFrame) finish("no-frame"); } }, 10_000L);
            h.post(new Runnable() { @Override public void run() { open(); } });
        }

        /**
         * Runs on the scan thread; every failure path calls finish, which releases busy and any
         * hardware opened so far.
         */
        void open() {                      // 全链路包住,任何异常/打不开都安全 finish
            if (finished) return;
            stage("正在打开相机…");
            try {
                cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
                camId = cameraId(cm, facing);
                // The reason names the requested facing, although cameraId returns null only when
                // the device lists no camera at all.
                if (camId == null) { finish(facing == FACING_BACK ? "no-back-camera" : "no-front-camera"); return; }
                if (app.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { finish("no-camera-permission"); return; }
                // Updates the shared static sensorDeg, falling back to 270 when the characteristic
                // is missing.
                try { Integer so = cm.getCameraCharacteristics(camId).get(CameraCharacteristics.SENSOR_ORIENTATION);
                    sensorDeg = so == null ? 270 : so; } catch (Throwable ign) {}
                lastFacing = facing;             // 记下本次朝向
                try { android.view.Display d = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    displayDeg = d == null ? 0 : d.getRotation() * 90; } catch (Throwable ign) {}
                // Uses the current fmt, so after the switch to YUV the size is chosen from the YUV
                // output sizes.
                size = pickSize(cm, camId, fmt);
                previewW = size.getWidth(); previewH = size.getHeight();   // 回报预览分辨率
                // readyNotified keeps onCameraReady to one call even when open() runs again after
                // reopen.
                if (scb != null && !readyNotified) { readyNotified = true; main.post(new Runnable() {
                    @Override public void run() { if (!finished) scb.onCameraReady(); } }); }
                // Holds up to 3 images; onImageInner takes only the newest and closes each one
                // promptly so the reader does not stall.
                ir = ImageReader.newInstance(size.getWidth(), size.getHeight(), fmt, 3);
                ir.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override public void onImageAvailable(ImageReader r) { onImage(r); }
                }, h);
                final List<Surface> outs = new ArrayList<>(); outs.add(ir.getSurface());
                // Callbacks run on h, so configure and request execute on the scan thread in
                // order.
                cm.openCamera(camId, new CameraDevice.StateCallback() {
                    @Override public void onOpened(CameraDevice d) { try {
                        dev = d; stage("相机已打开，配置会话…"); configure(outs);
                    } catch (Throwable t) { CrashLog.save(app, "onOpened", t); finish("open-cb:" + t); } }
                    // Both the disconnect and error paths close the device themselves before
                    // finish, so closeHardware finds dev already null.
                    @Override public void onDisconnected(CameraDevice d) { try { d.close(); dev = null; } catch (Throwable ign) {} finish("disconnected"); }
                    @Override public void onError(CameraDevice d, int e) { try { d.close(); dev = null; } catch (Throwable ign) {} finish("camera-error-" + e); }
                }, h);
            } catch (Throwable t) { finish("open-fail:" + t); }
        }

        /**
         * The session has one output, the ImageReader surface; onConfigured goes straight to
         * request.
         */
        void configure(List<Surface> outs) {
            try {
                dev.createCaptureSession(outs, new CameraCaptureSession.StateCallback() {
                    @Override public void onConfigured(CameraCaptureSession s) { sess = s; request(); }
                    @Override public void onConfigureFailed(CameraCaptureSession s) {
                        // The switch to YUV happens once: a second failure with fmt already YUV
                        // ends the job with "configure-failed".
                        if (fmt == ImageFormat.JPEG) { fmt = ImageFormat.YUV_420_888; reopen(); }
                        else finish("configure-failed");
                    }
                }, h);
            } catch (Throwable t) { finish("config-fail:" + t); }
        }

        /**
         * Closes the session, device and reader first, then posts open() so it runs after the
         * current callback returns; open rebuilds them with the new fmt.
         */
        void reopen() { closeHardware(); h.post(new Runnable() { @Override public void run() { open(); } }); }

        /**
         * Starts a repeating preview request with auto-exposure and continuous-picture autofocus;
         * frames then arrive through the reader listener.
         */
        void request() {
            try {
                CaptureRequest.Builder b = dev.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                b.addTarget(ir.getSurface());
                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                sess.setRepeatingRequest(b.build(), null, h);
                stage("会话就绪，等待画面…");
            } catch (Throwable t) {
                // Fallback when the first attempt throws: the same request without the AE/AF
                // settings; a second failure ends the job.
                try { CaptureRequest.Builder b = dev.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    b.addTarget(ir.getSurface()); sess.setRepeatingRequest(b.build(), null, h); }
                catch (Throwable e2) { finish("req-fail:" + e2); }
            }
        }

        /**
         * Any throwable from frame handling is logged and swallowed, so a bad frame does not end
         * the job; only explicit finish calls do.
         */
        void onImage(ImageReader r) {               // ImageReader onImageAvailable —— 回调里全包 try(防 app 闪退)
            try { onImageInner(r); } catch (Throwable t) { CrashLog.save(app, "onImage", t); }
        }
        private void onImageInner(ImageReader r) {
            if (finished) return;
            // acquireLatestImage drops older queued frames, so slow processing skips frames rather
            // than queuing them.
            Image im = null; try { im = r.acquireLatestImage(); } catch (Throwable t) { im = null; }
            if (im == null) return;
            sawFrame = true;
            frames++; if (frames == 1) stage("已收到画面，检测人脸中…");
            // Example: at about 30 fps, frames are roughly 33ms apart, so with the 70ms gate about
            // every third frame is drawn.
            boolean doRender = false, doSample = false;   // 预览最多约每 70ms 绘一帧
            if (renderView != null) { long nowR = System.currentTimeMillis(); if (nowR - lastRenderAt >= 70) { lastRenderAt = nowR; doRender = true; } }
            // 采样:单次每帧都采;连采按 gapMs 间隔
            if (!previewOnly) { long now = System.currentTimeMillis();
                // Example: with gapMs 500 in a series, the first frame passes because lastSampleAt
                // starts at 0, and the next sample waits until 500ms after that one.
                if (!series || gapMs <= 0 || now - lastSampleAt >= gapMs) doSample = true; }
            // Frames that are neither drawn nor sampled are closed without decoding, which returns
            // the buffer to the reader cheaply.
            if (!doRender && !doSample) { try { im.close(); } catch (Throwable ign) {} return; }   // 既不绘也不采 → 直接关帧不转 Bitmap
            // The image is closed right after conversion, whether conversion worked or not; from
            // here on only the Bitmap is used.
            Bitmap bmp = null; try { bmp = toBitmap(im); } catch (Throwable ign) {} try { im.close(); } catch (Throwable ign) {}
            if (bmp == null) return;
            if (doRender) render(bmp);
            if (!doSample) return;
            // Example: sensorDeg 270 and displayDeg 0 give 270; with displayDeg 90 it is 180; when
            // the JPEG EXIF rotation was already applied it is 0.
            int rot = exifApplied ? 0 : ((sensorDeg - displayDeg) + 360) % 360;
            Bitmap oriented = rot != 0 ? rotate(bmp, rot) : bmp;   // 按传感器/屏幕方向摆正后检脸
            // Stamped before detection, so a frame without a face still uses up its gap slot in a
            // series.
            lastSampleAt = System.currentTimeMillis();
            // 找最大可信人脸并裁齐
            Bitmap crop = FaceDetect.cropLargestFace(oriented);
            // No face keeps the job running; the timeout ends it if no face ever appears.
            if (crop == null) return;
            // Pro 版做活体检测,判为非真人即按照片攻击结束;检测出错时跳过本帧
            boolean real = true;
            // Liveness runs only when Prefs reports Pro; an exception from it drops this frame
            // instead of ending the job.
            if (Prefs.get(app).isPro()) { try { real = Liveness.get(app).isReal(crop); } catch (Throwable ig) { return; } }
            if (!real) { finish("photo-attack"); return; }
            final float[] emb;
            stage("已检测到人脸，提取特征中…");
            try { emb = FaceNet.get(app).embed(crop); } catch (Throwable t) { finish("infer-fail:" + t); return; }
            stage("特征提取完成，比对名单中…");
            samples.add(emb); got++;
            // Averaged over every embedding so far, including the new one.
            final float avg = FaceStore.pairwiseAvg(samples);
            // n and last are captured on the scan thread so the posted runnable reports the values
            // of this sample.
            final int n = got; final boolean last = (got >= want);
            // onOk is skipped if the job finished meanwhile, but onSample and the final
            // finish(null) still run; finish ignores repeat calls.
            main.post(new Runnable() { @Override public void run() {
                if (!finished) cb.onOk(emb, crop);              // 每采到一张就回调
                if (series && scb != null) scb.onSample(n, want, avg);   // 采样集进度
                if (last) finish(null);                          // 采够 want 张即结束
            }});
        }

        /**
         * Runs on main; single mode reports "no-face-detected" when frames arrived and "no-frame"
         * otherwise.
         */
        void onTimeout() {                 // 超时:采样集 90s / 单次 5s 到点没采齐 —— finish 复位+关相机
            if (finished) return;
            if (series) finish("timeout");
            else finish(sawFrame ? "no-face-detected" : "no-frame");   // 区分从没出过帧和有帧但没检出脸
        }

        /**
         * Rotation and mirror are for display only; the sampled frame is oriented separately in
         * onImageInner.
         */
        void render(Bitmap bmp) {   // 预览帧在 App 内自绘到 renderView(全包 try 防闪退)
            // 前摄镜像、后置不镜像;extraRotDeg 为附加旋转
            boolean mirror = (facing == FACING_FRONT);
            // Example: sensorDeg 270, displayDeg 0 and extraRotDeg 180 give (270 + 180) % 360 =
            // 90.
            int rot = ((exifApplied ? 0 : ((sensorDeg - displayDeg) + 360) % 360) + extraRotDeg) % 360;
            Bitmap shown = bmp;
            // The mirror scale is posted after the rotation, so the flip is horizontal in the
            // already rotated picture; if the transform fails the unrotated frame is shown.
            if (rot != 0 || mirror) { try { Matrix mm = new Matrix(); if (rot != 0) mm.postRotate(rot);
                    if (mirror) mm.postScale(-1, 1);
                    shown = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mm, true); } catch (Throwable ign) {} }
            final Bitmap fin = shown;
            // Set on main because view calls must happen there; skipped once the job has finished.
            main.post(new Runnable() { @Override public void run() { if (!finished && renderView != null) renderView.setImageBitmap(fin); } });
        }

        /**
         * err null means success; any non-null string is the failure or cancel reason.
         */
        void finish(String err) {
            // This guard makes finish run once. It is reached from the main thread (timeout,
            // posts, cancel) and from the scan thread, so the test and set share one lock.
            synchronized (this) { if (finished) return; finished = true; }
            // Removing the timeout first stops onTimeout from running after this point.
            main.removeCallbacks(timeout);   // 清超时定时器
            closeHardware();
            // busy is cleared before the callbacks are posted, so code in onErr or onDone can
            // start a new job at once.
            ht.quitSafely(); busy = false; if (current == this) current = null;
            // cb.onErr runs only for errors, and onDone runs for every outcome, including
            // "cancelled".
            main.post(new Runnable() { @Override public void run() {
                if (err != null && cb != null) cb.onErr(err);
                if (scb != null) scb.onDone(err);               // err=null 成功
            }});
        }

        /**
         * Closes the session, then the device, then the reader, nulling each so reopen and finish
         * start from a clean state.
         */
        void closeHardware() {
            try { if (sess != null) sess.close(); } catch (Throwable ign) {} sess = null;
            try { if (dev != null) dev.close(); } catch (Throwable ign) {} dev = null;
            try { if (ir != null) ir.close(); } catch (Throwable ign) {} ir = null;
        }

        /**
         * Both formats end up as JPEG bytes, so a single decode path and the EXIF lookup serve
         * either one.
         */
        Bitmap toBitmap(Image im) throws Exception {
            byte[] data;
            if (im.getFormat() == ImageFormat.JPEG) {
                ByteBuffer buf = im.getPlanes()[0].getBuffer(); data = new byte[buf.remaining()]; buf.get(data);
            } else {
                // YUV_420_888 is repacked to NV21 because YuvImage accepts NV21 here, then
                // compressed at quality 88.
                byte[] nv21 = yuvToNv21(im);
                YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, im.getWidth(), im.getHeight(), null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                yuv.compressToJpeg(new Rect(0, 0, im.getWidth(), im.getHeight()), 88, out);
                data = out.toByteArray();
            }
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp == null) return null;
            // Only the 90, 180 and 270 EXIF orientations rotate; any other tag value, or a read
            // failure, leaves deg at 0.
            int deg = 0;
            try { ExifInterface ex = new ExifInterface(new ByteArrayInputStream(data));
                int o = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (o == ExifInterface.ORIENTATION_ROTATE_90) deg = 90;
                else if (o == ExifInterface.ORIENTATION_ROTATE_180) deg = 180;
                else if (o == ExifInterface.ORIENTATION_ROTATE_270) deg = 270; } catch (Throwable ign) { deg = 0; }
            // Reflects only the latest decoded frame and is read by both render and the sampling
            // rotation.
            exifApplied = (deg != 0);
            return deg != 0 ? rotate(bmp, deg) : bmp;
        }
    }

    /** 按朝向找镜头;该朝向没有时退回第一枚镜头,一枚都没有返回 null */
    static String cameraId(CameraManager cm, int facing) {
        // Any facing value other than FACING_BACK asks for the front lens.
        int want = (facing == FACING_BACK) ? CameraCharacteristics.LENS_FACING_BACK
                                           : CameraCharacteristics.LENS_FACING_FRONT;
        try {
            for (String id : cm.getCameraIdList()) {
                Integer lf = cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lf != null && lf == want) return id;
            }
            // 取不到该朝向:退回第一枚镜头
            String[] all = cm.getCameraIdList(); if (all.length > 0) return all[0];
        } catch (Throwable ignored) {}
        return null;
    }

    /** 选输出档:取最接近 640x480 且宽高都 ≤1920 的尺寸 */
    static Size pickSize(CameraManager cm, String camId, int fmt) throws CameraAccessException {
        // A missing configuration map or no sizes for the format falls back to 640x480.
        StreamConfigurationMap map = cm.getCameraCharacteristics(camId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(fmt);
        if (sizes == null || sizes.length == 0) return new Size(640, 480);
        Size best = null; long bestDiff = Long.MAX_VALUE;
        for (Size s : sizes) {
            if (s.getWidth() > 1920 || s.getHeight() > 1920) continue;
            // Example: 640x480 scores 0, 720x480 scores 80, 1280x720 scores 880; on a tie the
            // first listed size wins.
            long diff = Math.abs(s.getWidth() - 640) + Math.abs(s.getHeight() - 480);
            if (diff < bestDiff) { bestDiff = diff; best = s; }
        }
        // Reached with the default only when every listed size exceeds 1920 on a side.
        return best != null ? best : new Size(640, 480);
    }

    /** YUV_420_888 → NV21(按行跨度/像素跨度逐像素拷贝,VU 交错) */
    static byte[] yuvToNv21(Image im) {
        int w = im.getWidth(), hgt = im.getHeight();
        // Y plane, then interleaved VU at half resolution; example 640x480 gives 307200 + 153600 =
        // 460800 bytes.
        byte[] nv21 = new byte[w * hgt * 3 / 2];
        ByteBuffer y = im.getPlanes()[0].getBuffer().duplicate();
        ByteBuffer u = im.getPlanes()[1].getBuffer().duplicate();
        ByteBuffer v = im.getPlanes()[2].getBuffer().duplicate();
        int yRow = im.getPlanes()[0].getRowStride();
        int uvRow = im.getPlanes()[2].getRowStride();
        int uvPix = im.getPlanes()[2].getPixelStride();
        int o = 0;
        // Copies Y row by row using the row stride, so padding at the end of each row is left out.
        for (int r = 0; r < hgt; r++) { int base = r * yRow; for (int c = 0; c < w; c++) nv21[o++] = y.get(base + c); }
        // The V plane's row and pixel stride address both chroma planes, so U is assumed to share
        // V's layout.
        for (int r = 0; r < hgt / 2; r++) { int base = r * uvRow; for (int c = 0; c < w / 2; c++) {
            int i = base + c * uvPix; nv21[o++] = v.get(i); nv21[o++] = u.get(i); } }
        return nv21;
    }

    /**
     * Returns a new filtered Bitmap; 90 and 270 degrees swap width and height.
     */
    static Bitmap rotate(Bitmap b, int deg) {
        Matrix m = new Matrix(); m.postRotate(deg);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    /**
     * 端侧人脸检测 + 裁齐(Android FaceDetector)。
     * cropLargestFace:依次试原图的四个旋转(0/90/270/180),在第一个检出人脸的方向上
     * 取最可信人脸,按眼距 2.7 倍裁正方形,按眼线摆正后缩放到 112×112。没检测到人脸返回 null。
     */
    static class FaceDetect {
        /**
         * Size of the result array passed to findFaces.
         */
        static final int MAX_FACES = 4;   // 最多检 4 张脸,按眼距×置信度挑最像的
        /**
         * Example: a 640x480 frame is detected at 320x240.
         */
        static final int DET_W = 320;  // 检测图等比缩到该宽;裁图仍切原分辨率

        /**
         * Each rotation is a fresh copy of the input; the first rotation that yields a crop wins,
         * and null means none of the four did.
         */
        static Bitmap cropLargestFace(Bitmap originalBmp) {
            int[] rotations = {0, 90, 270, 180};
            for (int rot : rotations) {
                Bitmap rotated = rot == 0 ? originalBmp : rotate(originalBmp, rot);
                Bitmap crop = detectAndCrop(rotated);
                if (crop != null) return crop;
            }
            return null;
        }

        static Bitmap detectAndCrop(Bitmap bmp) {
            try {
                // FaceDetector 要求 RGB_565:等比缩小后转 565 再检测
                int dw = DET_W, dh = Math.max(8, bmp.getHeight() * DET_W / Math.max(1, bmp.getWidth()));
                // Example: 640x480 gives dh = 480 * 320 / 640 = 240; the height never drops below
                // 8.
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, dw, dh, false);
                Bitmap bmp565 = scaled;
                // FaceDetector works on RGB_565 bitmaps, so other configs are copied first.
                if (scaled.getConfig() != Bitmap.Config.RGB_565) bmp565 = scaled.copy(Bitmap.Config.RGB_565, false);
                if (bmp565 == null) return null;

                // The detector is built for this exact bitmap size and finds at most MAX_FACES
                // faces.
                FaceDetector detector = new FaceDetector(bmp565.getWidth(), bmp565.getHeight(), MAX_FACES);
                FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
                int found = detector.findFaces(bmp565, faces);
                if (found <= 0) return null;
                FaceDetector.Face largest = null;
                float bestScore = -1f;
                for (int i = 0; i < found; i++) {  // 选眼间距×置信度最大的脸
                    // The score favors faces that are both large (wide eye distance) and
                    // confident.
                    if (faces[i] == null || faces[i].confidence() < 0.25f) continue;  // 置信度低于 0.25 的跳过
                    float sc = faces[i].eyesDistance() * faces[i].confidence();
                    if (sc > bestScore) { bestScore = sc; largest = faces[i]; }
                }
                if (largest == null) return null;

                // 检测跑在缩过的图上,坐标换算回原分辨率再裁
                PointF pt = new PointF(); largest.getMidPoint(pt); float eyeDistSm = largest.eyesDistance();
                // Example: a 640-wide original over a 320-wide detection image gives scale 2.
                float scale = (float) bmp.getWidth() / Math.max(1, bmp565.getWidth());
                float midX = pt.x * scale, midY = pt.y * scale;   // 原坐标下人脸中心
                float ed = eyeDistSm * scale;               // 原坐标下眼距
                // 方框:边长眼距×2.7(至少 24),中心下移 0.34×眼距
                float half = Math.max(24f, ed * 2.7f) / 2f;
                // Example: ed 40 gives side 108, half 54; midX 320 and midY 240 give cx 266 and cy
                // round(240 − 54 + 13.6) = 200.
                int cx = Math.round(midX - half), cy = Math.round(midY - half + ed * 0.34f);
                int sz = Math.round(half * 2);

                // Clamps the corner to the image and then shrinks the side so the square fits; it
                // stays square but may no longer be centred.
                if (cx < 0) cx = 0; if (cy < 0) cy = 0;
                if (cx + sz > bmp.getWidth()) sz = bmp.getWidth() - cx;
                if (cy + sz > bmp.getHeight()) sz = Math.min(sz, bmp.getHeight() - cy);
                // Crops smaller than 16 px are treated as no face.
                if (sz < 16) return null;

                Bitmap cropped = Bitmap.createBitmap(bmp, cx, cy, sz, sz);
                // Alignment works on the full-resolution crop before the final scale to 112x112.
                cropped = alignByEyes(cropped, ed);   // 摆正再缩放
                // 缩放到 112×112 的标准脸
                return Bitmap.createScaledBitmap(cropped, 112, 112, true);
            } catch (Throwable t) { return null; }
        }

        /** 摆正人脸:在 22%~55% 高度的带里按左右两半找暗像素重心当两眼,算眼线角度后旋转摆平。
         *  两眼间距不在眼距的 0.45~1.9 倍之间时视为误判,返回原图;倾斜角限制在 ±25° */
        static Bitmap alignByEyes(Bitmap face, float eyeDist) {
            try {
                int w = face.getWidth(), h = face.getHeight();
                // Example: for h = 108, top = 23 and half = 59 − 23 = 36 rows are scanned.
                int top = (int)(h * 0.22f), half = (int)(h * 0.55f) - top;   // 眼区:22%~55% 高度
                if (half < 8 || w < 24) return face;
                int[] px = new int[w * half];
                face.getPixels(px, 0, w, 0, top, w, half);
                int mid = w / 2;
                double lx = 0, ly = 0, lw = 0, rx = 0, ry = 0, rw = 0;   // 左右两半的加权坐标和与权重
                for (int y = 0; y < half; y++) for (int x = 0; x < w; x++) {
                    int p = px[y * w + x];
                    // Weighted grey value from the red, green and blue channels, in the range
                    // 0..255.
                    int g = ((p >> 16 & 0xFF) * 299 + (p >> 8 & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                    if (g < 90) {   // 只取暗像素,越暗权重越大
                        // Darker pixels weigh more: grey 10 gives 80, grey 89 gives 1.
                        double wgt = 90 - g;
                        if (x < mid) { lx += x * wgt; ly += y * wgt; lw += wgt; }
                        else { rx += x * wgt; ry += y * wgt; rw += wgt; }
                    }
                }
                // Both halves need enough dark weight to stand for an eye; otherwise the crop is
                // returned unchanged.
                if (lw < 10 || rw < 10) return face;   // 暗像素太少=找不到眼,原图
                // ex and ey are the horizontal and vertical offsets from the left centroid to the
                // right one; the top offset cancels out in ey.
                float ex = (float)(rx / rw) - (float)(lx / lw);
                float ey = (float)(ry / rw) + top - (float)(ly / lw + top);
                float d = (float)Math.sqrt(ex * ex + ey * ey);
                if (Math.abs(ex) < 4) return face;   // 两眼水平间距太小,原图
                // Example: with eyeDist 40, the centroid distance must lie between 18 and 76, or
                // the centroids are rejected as not being eyes.
                if (d < eyeDist * 0.45f || d > eyeDist * 1.9f) return face;
                // Example: ex 40 and ey 7 give about 9.9 degrees, and the face is rotated by −9.9
                // degrees to level the eye line.
                float ang = (float)Math.toDegrees(Math.atan2(ey, ex));
                if (ang > 25) ang = 25; if (ang < -25) ang = -25;   // 倾斜限制在 ±25°
                // Tilts under 2 degrees are left alone, which avoids a resampling pass.
                if (Math.abs(ang) < 2) return face;
                Matrix mx = new Matrix(); mx.postRotate(-ang, w / 2f, h / 2f);   // 眼线压平
                // The rotated bitmap has a larger bounding box than the input; the caller scales
                // it to 112x112.
                return Bitmap.createBitmap(face, 0, 0, w, h, mx, true);
            } catch (Throwable t) { return face; }
        }
    }
}
