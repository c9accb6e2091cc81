package com.pribefen.guard;

import android.content.Context;

/**
 * 按应用统计使用时长。
 * 每次调用 tick()：把"上一个包停留到现在"的时长记到上一个包名名下，并累加至 Prefs。
 * 仅在孩子模式（MODE_CHILD）下统计，且只统计非安全应用。
 */
public class UsageTracker {
    private static volatile String lastPkg = null;
    private static volatile long   lastTs  = 0L;

    /** 由采样线程每次调用。 */
    public static void tick(Context ctx) {
        Prefs p = Prefs.get(ctx);
        String cur = Enforcer.currentPkg;      // 由 Enforcer 维护的最近前台包
        long now = System.currentTimeMillis();
        if (lastTs == 0L) { lastTs = now; lastPkg = cur; return; }
        long dt = now - lastTs;
        lastTs = now;
        if (dt < 0 || dt > 90000) dt = 0;      // 屏幕关闭等长间隙不计入

        // 只在开启(enabled)+孩子模式+上一个包不是本程序且不是安全应用时才计时
        if (p.enabled() && p.mode() == Prefs.MODE_CHILD && lastPkg != null
                && !lastPkg.equals(ctx.getPackageName())
                && !Enforcer.isSafe(ctx, lastPkg)) {
            int sec = (int)(dt / 1000);
            if (sec > 0) { p.addUsedSec(lastPkg, sec); p.addChildUsedSec(p.lastHitProfile(), sec); }
        }
        lastPkg = cur;
    }

    /** 灭屏时重置，避免锁屏间隙被算进前一个包。 */
    public static void onScreenOff() { lastTs = 0L; lastPkg = null; }

    /** 把总秒数格式化为 "X 分 Y 秒"。 */
    public static String fmt(int sec) { return (sec / 60) + " 分 " + (sec % 60) + " 秒"; }
}
