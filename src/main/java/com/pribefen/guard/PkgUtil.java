/*
 * Builds the list of installed apps that have a launcher entry, excluding this app. Each entry
 * carries its label, icon, the local Prefs rule, today's used seconds and a game or leisure flag,
 * and the list comes back ordered by SORTER. batchApply walks such a list and writes or clears
 * Prefs rules for the flagged entries. labelOf and ruleText turn a package name or an App into
 * display text.
 */
package com.pribefen.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 已安装应用列表（限时 / 禁止 / 不受限）。 */
public class PkgUtil {
    /**
     * One row of the app list; ruleMode, ruleMin and usedSec are snapshots read from Prefs when
     * the list is built, and the two flags select rows for batchApply.
     */
    public static class App {
        public String pkg, label;
        public Drawable icon;
        public int ruleMode;
        public int ruleMin;
        public int usedSec;   // 今日已用（秒）
        public boolean isGame, isEntertain; // 启发式分类，供批量操作
    }

    // 批量操作：已知游戏包
    private static final Set<String> GAMES = new HashSet<String>(Arrays.asList(
            "com.tencent.tmgp.sgame", "com.tencent.tmgp.pubgmhd", "com.tencent.tmgp.speedmobile",
            "com.tencent.tmgp.cf", "com.miHoYo.Yuanshen", "com.miHoYo.hkrpg", "com.netease.dwrg",
            "com.netease.party", "com.tencent.ig", "com.supercell.clashofclans", "com.roblox.client",
            "com.mojang.minecraftpe", "com.minitech.miniworld", "com.tencent.KiHan", "com.tencent.lolm"));
    // 已知消遣（社交/视频/电商)
    private static final Set<String> ENTERTAIN = new HashSet<String>(Arrays.asList(
            "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.smile.gifmaker",
            "com.kuaishou.nebula", "tv.danmaku.bili", "com.tencent.qqlive", "com.qiyi.video",
            "com.youku.phone", "com.mgtv", "com.hunantv.imgo.activity", "com.tencent.mm",
            "com.tencent.mobileqq", "com.sina.weibo", "com.xingin.xhs", "com.taobao.taobao",
            "com.xunmeng.pinduoduo", "com.tencent.weishi"));

    public static java.util.List<App> launchableApps(Context c) {
        PackageManager pm = c.getPackageManager();
        java.util.List<App> out = new ArrayList<App>();
        List<ApplicationInfo> infos;
        // If the package manager throws, the empty list is returned instead of an error.
        try { infos = pm.getInstalledApplications(0); } catch (Throwable e) { return out; }
        Prefs p = Prefs.get(c);
        for (ApplicationInfo ai : infos) {
            if (ai == null || ai.packageName == null) continue;
            if (ai.packageName.equals(c.getPackageName())) continue;
            // 仅可启动的应用（有 launcher 入口）
            if (pm.getLaunchIntentForPackage(ai.packageName) == null) continue;
            App a = new App();
            a.pkg = ai.packageName;
            CharSequence nm = pm.getApplicationLabel(ai);
            // Falls back to the package name when there is no label, which keeps label non-null
            // for SORTER's compareToIgnoreCase.
            a.label = nm == null ? ai.packageName : nm.toString();
            try { a.icon = ai.loadIcon(pm); } catch (Throwable ignored) {}
            a.ruleMode = p.ruleMode(a.pkg);
            a.ruleMin = p.ruleMin(a.pkg);
            a.usedSec = p.usedSec(a.pkg);
            // 启发式分类：API26+ CATEGORY_GAME 或已知游戏包；消遣名单命中
            a.isGame = (Build.VERSION.SDK_INT >= 26 && ai.category == ApplicationInfo.CATEGORY_GAME)
                    || GAMES.contains(a.pkg);
            a.isEntertain = ENTERTAIN.contains(a.pkg);
            out.add(a);
        }
        Collections.sort(out, SORTER);
        return out;
    }

    // 批量：给本地 Prefs 批量套用规则（kind=1游戏/其他=消遣）。返回影响数。
    public static int batchApply(Prefs p, java.util.List<App> apps, int kind, int mode, int min) {
        int n = 0;
        for (App a : apps) {
            // kind 1 selects isGame; every other value, including 0, selects isEntertain.
            boolean hit = (kind == 1) ? a.isGame : a.isEntertain;
            if (!hit) continue;
            // RULE_ALLOW removes both rule keys instead of storing 0, so the app reads back the
            // Prefs defaults of allow and 30 minutes. Each hit counts once, so three flagged apps
            // return 3.
            if (mode == Prefs.RULE_ALLOW) p.clearRule(a.pkg);
            else p.setRule(a.pkg, mode, min);
            n++;
        }
        return n;
    }

    // 按包名取应用名，取不到时返回包名
    public static String labelOf(Context c, String pkg) {
        try {
            PackageManager pm = c.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            return pm.getApplicationLabel(ai).toString();
        } catch (Throwable e) { return pkg; }
    }

    // 规则文案
    public static String ruleText(Prefs p, App a) {
        // The usage suffix appears only from 30 seconds up, and minutes are floored, so 119
        // seconds shows as 1 minute.
        String used = a.usedSec >= 30 ? " · 今日 " + (a.usedSec / 60) + " 分" : "";
        if (a.ruleMode == Prefs.RULE_BLOCK) return "禁止使用" + used;
        // The limit text always shows today's minutes, even when they are 0.
        if (a.ruleMode == Prefs.RULE_LIMIT) return "每日限时 " + a.ruleMin + " 分钟（今日 " + (a.usedSec / 60) + " 分）";
        return "不受限" + used;
    }

    // 有规则的在前，其次今日用时多的在前，再按名称
    public static final Comparator<App> SORTER = new Comparator<App>() {
        public int compare(App a, App b) {
            boolean aLim = a.ruleMode != Prefs.RULE_ALLOW, bLim = b.ruleMode != Prefs.RULE_ALLOW;
            if (aLim != bLim) return aLim ? -1 : 1;
            // Larger usedSec comes first: with a at 600 and b at 120, 120 - 600 is negative, so a
            // sorts ahead.
            if (a.usedSec != b.usedSec) return b.usedSec - a.usedSec;
            return a.label.compareToIgnoreCase(b.label);
        }
    };
}
