package com.pribefen.guard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 执行规则：前台应用变化（无障碍）与采样循环都走 check()；
 * 面部检测决定模式（孩子 / 自由），每次结果写入检测记录。
 */
public class Enforcer {
    /** 最近的前台包名（无障碍服务维护，UsageTracker 读取） */
    public static volatile String currentPkg;
    private static volatile long lastVerifyAt = 0;

    /** 本程序、桌面、系统界面永不拦截 */
    public static boolean isSafe(Context ctx, String pkg) {
        if (pkg == null) return false;
        if (pkg.equals(ctx.getPackageName()) || pkg.equals("com.android.systemui")) return true;
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo ri : ctx.getPackageManager().queryIntentActivities(home, 0)) {
            if (ri.activityInfo != null && pkg.equals(ri.activityInfo.packageName)) return true;
        }
        return false;
    }

    /** 新装应用已拦：通知家长（点开进应用规则），并向服务器发审批请求 */
    public static void notifyInstallRequest(Context ctx, Prefs p, String pkg) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("install_ch", "新装应用", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent pi = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, AppsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(ctx, "install_ch")
                .setSmallIcon(R.drawable.ic_launcher_main)
                .setContentTitle("新装应用已拦截")
                .setContentText("「" + PkgUtil.labelOf(ctx, pkg) + "」在家长允许前禁止使用")
                .setContentIntent(pi).setAutoCancel(true).build();
        nm.notify(pkg.hashCode(), n);
        RemoteCmd.sendRequestAsync(ctx, pkg, 0);
    }

    /** 无障碍：前台切到 pkg */
    public static void onForeground(Context ctx, String pkg) {
        boolean entering = pkg != null && !pkg.equals(currentPkg);
        currentPkg = pkg;
        check(ctx, pkg, entering);
    }

    /** 检查前台应用；entering = 刚切进来（只在此时限速等待） */
    static void check(Context ctx, String pkg, boolean entering) {
        Prefs p = Prefs.get(ctx);
        if (!p.enabled() || pkg == null || isSafe(ctx, pkg)) return;
        long now = System.currentTimeMillis();
        long parentUntil = p.manualParentUntil();
        if (parentUntil > now) return;
        if (parentUntil != 0) {
            p.setManualParentUntil(0);
            lastVerifyAt = now;
            faceCheck(ctx, "家长时段结束");
            return;
        }
        String who = p.lastHitProfile();
        int rule = who == null ? -1 : p.childRuleMode(who, pkg);
        int min = rule >= 0 ? p.childRuleMin(who, pkg) : p.ruleMin(pkg);
        if (rule < 0) rule = p.ruleMode(pkg);
        if (p.mode() != Prefs.MODE_CHILD) {
            // 非孩子模式打开受控应用：验证一次是谁（每分钟至多一次）
            if (rule != Prefs.RULE_ALLOW && now - lastVerifyAt >= 60_000L) {
                lastVerifyAt = now;
                faceCheck(ctx, "进入受控应用验证");
            }
            return;
        }
        int nowMin = Prefs.nowMinutes();
        if (inWindow(nowMin, p.lockStartMin(), p.lockEndMin())) {
            OverlayManager.showLockout(ctx,
                    "休息时段 " + AppsActivity.fmtT(p.lockStartMin()) + " - " + AppsActivity.fmtT(p.lockEndMin()));
            return;
        }
        int ws = p.ruleWinStart(pkg), we = p.ruleWinEnd(pkg);
        if (ws >= 0 && we >= 0 && ws != we && !inWindow(nowMin, ws, we)) rule = Prefs.RULE_ALLOW;
        if (rule == Prefs.RULE_BLOCK) {
            block(ctx, p, "「" + PkgUtil.labelOf(ctx, pkg) + "」已被禁止使用", "家长设置了禁止使用该应用", null);
            return;
        }
        if (rule == Prefs.RULE_LIMIT && p.usedSec(pkg) >= (min + p.bonusMin(pkg)) * 60) {
            block(ctx, p, "「" + PkgUtil.labelOf(ctx, pkg) + "」今日时间已用完",
                    "每日限时 " + min + " 分钟，今日已用 " + UsageTracker.fmt(p.usedSec(pkg)), pkg);
            return;
        }
        int budget = who != null ? p.childBudgetMin(who) : 0;
        int used = budget > 0 ? p.childUsedSec(who) : p.totalUsedSec();
        if (budget <= 0) budget = p.dailyBudgetMin();
        if (budget > 0 && used >= budget * 60) {
            block(ctx, p, "今日总时长已用完", "每日总额 " + budget + " 分钟，今日已用 " + UsageTracker.fmt(used), null);
            return;
        }
        if (rule == Prefs.RULE_LIMIT && entering && p.slowWaitSec() > 0) {
            OverlayManager.showWait(ctx, p.slowWaitSec(), PkgUtil.labelOf(ctx, pkg));
        }
    }

    private static void block(Context ctx, Prefs p, String reason, String detail, String bonusPkg) {
        if (p.stealth()) OverlayManager.showFakeNet(ctx, 3, reason);
        else OverlayManager.showBlock(ctx, reason, detail, bonusPkg);
        GuardAccessibilityService.goHome();
    }

    /** 分钟数是否落在 [s, e) 内；s > e 时跨午夜；s == e 或未设置视为无时段 */
    static boolean inWindow(int now, int s, int e) {
        if (s < 0 || e < 0 || s == e) return false;
        return s < e ? (now >= s && now < e) : (now >= s || now < e);
    }

    /** 面部检测：前置相机拍一次，比对档案后定模式；没有档案时不检测 */
    public static void faceCheck(final Context ctx, final String why) {
        final Prefs p = Prefs.get(ctx);
        if (FaceStore.profiles(p).isEmpty()) return;
        FaceScanner.captureOnce(ctx, FaceScanner.FACING_FRONT, new FaceScanner.Cb() {
            @Override public void onOk(float[] emb, Bitmap crop) { decide(ctx, why, emb); }
            @Override public void onErr(String err) { log(p, why, "未完成（" + err + "），模式不变"); }
        });
    }

    /** 按一个特征向量定模式：与最像档案的相似度达阈值 = 孩子，否则自由 */
    static void decide(Context ctx, String why, float[] emb) {
        Prefs p = Prefs.get(ctx);
        FaceStore.Match m = FaceStore.best(p, emb);
        if (m == null) { log(p, why, "没有档案"); return; }
        p.setLastMatch(m.who, m.sim);
        String sim = String.format(Locale.US, "%.2f", m.sim);
        String result;
        if (m.sim >= p.threshold()) {
            p.setMode(Prefs.MODE_CHILD);
            p.setLastHitProfile(m.who);
            result = "识别为孩子「" + m.who + "」（相似度 " + sim + "）";
        } else {
            p.setMode(Prefs.MODE_FREE);
            result = "非孩子（最像「" + m.who + "」" + sim + "），自由使用";
        }
        p.setModeReason(why + "：" + result);
        log(p, why, result);
    }

    private static void log(Prefs p, String why, String result) {
        p.addCheckLog(new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date()) + " " + why + "：" + result);
    }
}
