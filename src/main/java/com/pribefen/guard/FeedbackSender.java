/*
 * Builds a plain-text feedback report on a background thread, posts it as UTF-8 bytes to the
 * server's feedback path through Net.withFallback, and then reports the outcome on the main
 * thread. The report holds the time, device ID, app version and code, device model, guard state
 * and mode, and the last recognition result. It also holds the tail of the crash log when one
 * exists, and the user's text. readTail limits the crash log to its last 3000 bytes, and code
 * supplies the installed version code.
 */
package com.pribefen.guard;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 本地版反馈上报：通过 Net.withFallback 提交到服务器。
 * 会自动带上「日志摘要」——最近一次识别结果 + 崩溃日志尾部——便于定位问题。 */
public class FeedbackSender {
    public interface Cb { void onDone(boolean ok, String msg); }

    /** 异步提交反馈，结果在主线程回调；提交失败时在结果消息里提示用户。 */
    public static void sendAsync(final Context ctx, final String text, final Cb cb) {
        // The work runs off the main thread because it does network I/O. ok and msg start as the
        // failure outcome, so any early exception leaves them that way.
        new Thread(new Runnable() { @Override public void run() {
            boolean ok = false;
            String msg = "提交失败：网络不可用，请稍后再试";
            try {
                final Context c = ctx.getApplicationContext();
                final Prefs p = Prefs.get(c);
                StringBuilder sb = new StringBuilder();
                sb.append("时间：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');
                sb.append("设备ID：").append(p.deviceId()).append('\n');
                sb.append("版本：v").append(Prefs.VERSION).append(" (code ").append(code(c)).append(")\n");
                sb.append("设备：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                  .append(" / Android ").append(Build.VERSION.RELEASE).append('\n');
                sb.append("守护：").append(p.enabled() ? "开启" : "停用").append(" / 模式 ").append(p.mode())
                  .append(" / 原因 ").append(p.modeReason() == null ? "（无）" : p.modeReason()).append('\n');
                // A negative similarity counts as none and is left out; otherwise it prints with
                // two decimals, so 0.873 becomes " 0.87".
                sb.append("最近识别：").append(p.lastMatchProfile() == null ? "（无）" : p.lastMatchProfile())
                  .append(p.lastMatchSim() < 0 ? "" : String.format(Locale.US, " %.2f", p.lastMatchSim()))
                  .append(" @ ").append(p.lastMatchAt() == 0 ? "（无）"
                        : new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(p.lastMatchAt())))
                  .append('\n');
                File log = CrashLog.file(c);
                if (log.exists() && log.length() > 0) {
                    // The crash section appears only for an existing, non-empty log file.
                    sb.append("---- 崩溃日志（尾部） ----\n").append(readTail(log, 3000)).append('\n');
                }
                // Null or blank text becomes a placeholder; any other text is trimmed first.
                sb.append("---- 反馈内容 ----\n").append(text == null || text.trim().isEmpty() ? "（未填写）" : text.trim()).append('\n');
                final byte[] body = sb.toString().getBytes("UTF-8");
                Boolean res = Net.withFallback(p, new Net.Call<Boolean>() {
                    @Override public Boolean run(String root) throws Exception {
                        // A failed post maps to null rather than FALSE, and only a non-null result
                        // counts as success below.
                        return Net.post(root + "/feedback", body, 5000, 5000) ? Boolean.TRUE : null;
                    }
                });
                ok = res != null;
                msg = ok ? "已提交，感谢反馈" : "提交失败：网络不可用，请稍后再试";
            } catch (Throwable t) { ok = false; msg = "提交失败：网络不可用，请稍后再试"; }
            // These are copied into finals so the main-thread runnable can capture them.
            final boolean done = ok;
            final String message = msg;
            // The callback is posted on the main looper of ctx, so cb runs on the main thread for
            // success and failure alike.
            new Handler(ctx.getMainLooper()).post(new Runnable() { @Override public void run() { cb.onDone(done, message); } });
        } }).start();
    }

    private static int code(Context c) {
        // Any failure reading package info puts 0 in the report.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Throwable t) { return 0; }
    }

    /** 读文件尾部最多 maxBytes 字节，截断处加省略提示 */
    private static String readTail(File f, int maxBytes) {
        try {
            FileInputStream fis = new FileInputStream(f);
            long len = f.length();
            // With a 5000-byte log and maxBytes 3000, the first 2000 bytes are skipped and the last
            // 3000 are read.
            long skip = Math.max(0, len - maxBytes);
            // skip may move fewer bytes than asked, so it loops. If it makes no progress, the loop
            // stops with skip still positive, reading continues from there, and the truncation
            // marker is left off.
            while (skip > 0) { long k = fis.skip(skip); if (k <= 0) break; skip -= k; }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
            fis.close();
            String tail = new String(bos.toByteArray(), "UTF-8");
            // The marker is added only when the file was longer than maxBytes and the whole skip
            // completed.
            return (skip <= 0 && len > maxBytes ? "…（仅尾部）\n" : "") + tail;
        } catch (Throwable t) { return "（读取失败）"; }
    }
}
