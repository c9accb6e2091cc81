package com.pribefen.guard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 检查更新 + 下载安装
 *  - 检查：拉取 version.json，比较版本号。
 *  - 下载：用系统 DownloadManager 下载安装包；HTTPS 线路可走任意网络，
 *          HTTP 线路仅允许 WiFi 下载。
 */
public class UpdateChecker {

    /** 检查版本；手动检查时给提示。 */
    public static void checkAsync(final Activity act, final boolean quiet) {
        new Thread(new Runnable() { public void run() {
            String[] ver = fetchVersion(act);
            if (ver == null) {
                if (!quiet) toast(act, "检查失败：网络不可用，请稍后再试");
                return;
            }
            // ver = {version, code, notes}
            int remote;
            try { remote = Integer.parseInt(ver[1]); } catch (Exception e) {
                if (!quiet) toast(act, "版本信息异常，暂无法检查更新");
                return;
            }
            int local = installedCode(act);
            if (remote <= local) {
                if (!quiet) toast(act, "已是最新版本 v" + ver[0]);
                return;
            }
            act.runOnUiThread(new Runnable() { public void run() {
                if (act.isFinishing() || act.isDestroyed()) return;
                new AlertDialog.Builder(act)
                        .setTitle("发现新版本 v" + ver[0])
                        .setMessage((ver.length > 2 && ver[2] != null && ver[2].length() > 0)
                                ? ver[2] : "是否下载安装？")
                        .setPositiveButton("下载安装", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { download(act); }
                        })
                        .setNegativeButton("以后再说", null)
                        .show();
            }});
        }}).start();
    }

    private static void toast(final Activity act, final String s) {
        act.runOnUiThread(new Runnable() { public void run() { Toast.makeText(act, s, Toast.LENGTH_SHORT).show(); }});
    }

    private static String[] fetchVersion(Context context) {
        JSONObject j = Net.withFallback(Prefs.get(context), new Net.Call<JSONObject>() {
            public JSONObject run(String base) throws Exception {
                return Net.getJson(base + "/version.json", 4000, 4000);
            }
        });
        if (j == null) return null;
        return new String[]{ j.optString("version", "?"), j.optString("code", "0"), j.optString("notes", "") };
    }

    // ---- 启动时一天一次的"大版本差距"提示 ----

    /** 进主页时调用：每天最多检测一次，差距足够大才弹一次「建议更新」。 */
    public static void checkGapOnOpen(final Activity act) {
        Prefs p = Prefs.get(act);
        long now = System.currentTimeMillis();
        if (now - p.lastGapCheck() < 24L * 3600 * 1000) return;   // 当天已检测过
        p.setLastGapCheck(now);
        new Thread(new Runnable() { public void run() {
            String[] ver = fetchVersion(act);
            if (ver == null) return;                                   // 网络不可用：静默
            int remote;
            try { remote = Integer.parseInt(ver[1]); } catch (Exception e) { return; }
            int local = installedCode(act);
            if (remote <= local) return;                               // 已最新
            String localName = installedName(act);
            if (!bigGap(local, localName, remote, ver[0])) return;     // 差距不大：不打扰
            final String toVer = ver[0], fromVer = localName;
            act.runOnUiThread(new Runnable() { public void run() {
                if (act.isFinishing() || act.isDestroyed()) return;
                new AlertDialog.Builder(act)
                        .setTitle("建议更新到 v" + toVer)
                        .setMessage("当前 v" + fromVer + " 与最新版本差距较大，为避免功能异常，建议更新。\n\n"
                                + ((ver.length > 2 && ver[2] != null && ver[2].length() > 0) ? ver[2] + "\n\n" : "")
                                + "是否现在下载安装？")
                        .setPositiveButton("下载安装", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { download(act); }
                        })
                        .setNegativeButton("以后再说", null)
                        .show();
            }});
        }}).start();
    }

    /**
     * 判定「是否差距大到该提示」：
     *  - 主/次版本线（major.minor，如 2.4）发生变化，算大变动
     *    （例：2.3.x→2.4.0 提示；2.4.1→2.5.x 也提示）；
     *  - 否则（同 2.4 线内更新）仅当版本号相差 ≥20 才提示；
     *  - 比当前高的几个小版本（20 以下）不打扰。
     */
    static boolean bigGap(int local, String localName, int remote, String remoteName) {
        String lm = minor(localName), rm = minor(remoteName);
        if (lm != null && rm != null && !lm.equals(rm)) return true;   // 主/次版本变了
        return remote - local >= 20;                                   // 同线内小版本差 ≥20
    }
    /** 取版本号前两段作为"主/次版本线"，如 "2.4.1"→"2.4"；解析失败返回 null。 */
    static String minor(String v) {
        if (v == null) return null;
        String[] p = v.split("\\.");
        return p.length >= 2 ? p[0] + "." + p[1] : null;
    }

    private static String installedName(Context c) {
        try { PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
              return p.versionName == null ? "" : p.versionName; }
        catch (Throwable e) { return ""; }
    }

    private static int installedCode(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Throwable e) { return 0; }
    }

    /** 用系统 DownloadManager 拉 APK，完成后由 rx 回调引导安装。 */
    public static void download(Context context) {
        final Context app = context.getApplicationContext();
        // HTTP 线路只允许 WiFi 下载；HTTPS 则可走任意网络。
        try {
            registerRx(app);
            DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(Prefs.get(app).serverUrl() + "/KidGuard.apk");
            DownloadManager.Request req = new DownloadManager.Request(uri);
            req.setTitle("儿童守护 更新包");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setMimeType("application/vnd.android.package-archive");
            boolean secure = Prefs.get(app).serverUrl().startsWith("https");
            req.setAllowedOverMetered(secure);   // HTTPS 可走移动网络，HTTP 仅 WiFi
            req.setAllowedOverRoaming(false);
            dm.enqueue(req);
            Toast.makeText(app, secure ? "已开始下载，完成后请点「安装」"
                                       : "已开始下载（仅 WiFi），完成后请点「安装」",
                           Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(app, "下载失败：" + t, Toast.LENGTH_LONG).show();
        }
    }

    // ---- 下载完成后直接拉起系统安装器 ----

    /** 直接启动系统安装界面（用户只需点"安装"）。返回是否成功。 */
    private static boolean launchInstaller(Context c, Uri uri) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            c.startActivity(it);
            return true;
        } catch (Throwable t) { return false; }
    }

    /** 直接启动失败时的兜底：发通知，点击即安装。 */
    private static void notifyInstall(Context c, Uri uri) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26)
                nm.createNotificationChannel(new NotificationChannel("update_ch", "软件更新", NotificationManager.IMPORTANCE_HIGH));
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PendingIntent pi = PendingIntent.getActivity(c, (int)(System.currentTimeMillis() & 0x7fffffff), it,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(c, "update_ch") : new Notification.Builder(c);
            b.setSmallIcon(android.R.drawable.stat_sys_download_done)
             .setContentTitle("更新包已下载")
             .setContentText("点击安装新版本")
             .setContentIntent(pi).setAutoCancel(true);
            nm.notify(2002, b.build());
        } catch (Throwable t) { /* best effort */ }
    }

    // ---- 下载完成回调：引导安装 ----
    private static boolean rxRegistered = false;

    private static void registerRx(Context app) {
        if (rxRegistered) return;
        rxRegistered = true;
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                try {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id < 0) return;
                    DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
                    // 确认是成功状态
                    int status = -1; Cursor cur = dm.query(new DownloadManager.Query().setFilterById(id));
                    if (cur != null) { if (cur.moveToFirst()) status = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)); cur.close(); }
                    if (status != DownloadManager.STATUS_SUCCESSFUL) return;
                    Uri uri = dm.getUriForDownloadedFile(id);
                    if (uri == null) return;
                    // 首选：直接拉起安装器（用户只需点"安装"）。失败则转通知兜底。
                    if (!launchInstaller(c, uri)) notifyInstall(c, uri);
                } catch (Throwable t) { /* 尽力而为 */ }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
