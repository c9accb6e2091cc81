/*
 * Wraps one private SharedPreferences file, named guard, behind a process-wide singleton, with
 * typed getters and setters for settings, the PIN hash, child mode, per-app and per-child rules,
 * daily usage counters, server choice and licence state. Every setter uses apply(), so the disk
 * write happens later, but a following getter already sees the new value. Per-day data lives under
 * keys that embed today()'s yyyyMMdd string, so counters start from zero each local day just by
 * reading a new key, and trimUsage deletes the old ones. Per-app settings use a short prefix
 * followed by the package name.
 */
package com.pribefen.guard;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Prefs {
    public static final String VERSION = "1.6.1";

    public static final int DETECT_FACE = 0;
    public static final int DETECT_SCHEDULE = 1;

    /**
     * MODE_UNKNOWN is what mode() returns until setMode has been called.
     */
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_CHILD = 1;
    public static final int MODE_FREE = 2;

    public static final int ICON_NORMAL = 0;
    public static final int ICON_DISGUISE = 1;
    public static final int ICON_HIDE = 2;

    /**
     * Rule codes stored under rm. keys; a missing key reads as RULE_ALLOW.
     */
    public static final int RULE_ALLOW = 0;
    public static final int RULE_BLOCK = 1;
    public static final int RULE_LIMIT = 2;

    /**
     * After any last good server, these are offered in this order, and the first one is the final
     * fallback of serverUrl.
     */
    private static final String[] SERVERS = {"https://api.guard.example", "https://mirror.guard.example"};

    private static Prefs inst;
    private final SharedPreferences sp;

    private Prefs(Context c) {
        // Uses the application context, so the singleton holds no Activity.
        sp = c.getApplicationContext().getSharedPreferences("guard", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads calling first at the same moment still build one instance; the
     * Context passed on later calls is ignored.
     */
    public static synchronized Prefs get(Context c) {
        if (inst == null) inst = new Prefs(c);
        return inst;
    }

    /**
     * Gives callers the backing store for keys that have no typed setter here, such as the install
     * request written by the package receiver.
     */
    public SharedPreferences raw() { return sp; }

    /**
     * Protection counts as on when the key has never been written.
     */
    public boolean enabled() { return sp.getBoolean("enabled", true); }
    public void setEnabled(boolean on) { sp.edit().putBoolean("enabled", on).apply(); }

    public String pinHash() { return sp.getString("pin", null); }
    /**
     * Only the SHA-256 hex of the PIN is kept; checkPin hashes the candidate the same way and
     * compares strings, and returns false until a PIN has been set.
     */
    public void setPin(String pin) { sp.edit().putString("pin", sha256(pin)).apply(); }
    public boolean checkPin(String pin) {
        String h = pinHash();
        return h != null && h.equals(sha256(pin));
    }
    public static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 64 characters for the
            // 32-byte digest.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return "x" + s.hashCode(); }
    }

    public int iconMode() { return sp.getInt("icon", ICON_NORMAL); }
    public void setIconMode(int m) { sp.edit().putInt("icon", m).apply(); }
    public int detectMode() { return sp.getInt("detectMode", DETECT_FACE); }
    public void setDetectMode(int m) { sp.edit().putInt("detectMode", m).apply(); }
    public boolean stealth() { return sp.getBoolean("stealth", false); }
    public void setStealth(boolean on) { sp.edit().putBoolean("stealth", on).apply(); }
    /**
     * The check interval defaults to 300 seconds when setNumbers has never run.
     */
    public int intervalSec() { return sp.getInt("interval", 300); }
    public int parentTtlSec() { return sp.getInt("parentTtl", 300); }
    public float threshold() { return sp.getFloat("thr", 0.55f); }
    public int slowWaitSec() { return sp.getInt("slow", 0); }
    public boolean strictUnknown() { return sp.getBoolean("strictUnknown", false); }
    public void setStrictUnknown(boolean on) { sp.edit().putBoolean("strictUnknown", on).apply(); }
    /**
     * Night and lock windows are minutes since midnight on the nowMinutes scale: the default start
     * 21 * 60 + 30 is 1290, and the end 7 * 60 is 420.
     */
    public int nightStartMin() { return sp.getInt("nightS", 21 * 60 + 30); }
    public int nightEndMin() { return sp.getInt("nightE", 7 * 60); }
    public void setNight(int s, int e) { sp.edit().putInt("nightS", s).putInt("nightE", e).apply(); }
    public String lastMatchProfile() { return sp.getString("lm.p", null); }
    /**
     * -1 means no match has been recorded yet.
     */
    public float lastMatchSim() { return sp.getFloat("lm.s", -1f); }
    public long lastMatchAt() { return sp.getLong("lm.t", 0); }
    public void setLastMatch(String p, float s) {
        sp.edit().putString("lm.p", p).putFloat("lm.s", s).putLong("lm.t", System.currentTimeMillis()).apply();
    }
    public String modeReason() { return sp.getString("mr", null); }
    public void setModeReason(String r) { sp.edit().putString("mr", r).apply(); }
    public String checkLog() { return sp.getString("clog", ""); }
    // 新行加在最前，截到第 162 个换行之前
    public void addCheckLog(String line) {
        // Newest first: after the prepend, the loop stops at the 162nd newline and keeps the text
        // before it, which holds 161 newlines, so 162 lines. With fewer newlines, cut stays 0 and
        // everything is kept.
        String raw = line + "\n" + checkLog();
        int cut = 0, n = 0;
        for (int i = 0; i < raw.length(); i++) {
            if (raw.charAt(i) == '\n' && ++n == 162) { cut = i; break; }
        }
        String kept = cut > 0 ? raw.substring(0, cut) : raw;
        sp.edit().putString("clog", kept).apply();
    }
    public int dailyBudgetMin() { return sp.getInt("daily", 0); }
    public int lockStartMin() { return sp.getInt("lockS", 21 * 60 + 30); }
    public int lockEndMin() { return sp.getInt("lockE", 7 * 60); }
    /**
     * All seven numbers go into one editor, so they are committed together.
     */
    public void setNumbers(int interval, int pttl, float thr, int slow, int daily, int ls, int le) {
        sp.edit().putInt("interval", interval).putInt("parentTtl", pttl).putFloat("thr", thr).putInt("slow", slow)
                .putInt("daily", daily).putInt("lockS", ls).putInt("lockE", le).apply();
    }

    public int mode() { return sp.getInt("mode", MODE_UNKNOWN); }
    /**
     * Stamps modeTs with the current time on every call, even when the mode does not change.
     */
    public void setMode(int m) {
        sp.edit().putInt("mode", m).putLong("modeTs", System.currentTimeMillis()).apply();
    }
    public long modeTs() { return sp.getLong("modeTs", 0); }
    public long manualParentUntil() { return sp.getLong("mpu", 0); }
    public void setManualParentUntil(long ms) { sp.edit().putLong("mpu", ms).apply(); }

    /**
     * A missing rule reads as allow with 30 minutes, which is why clearRule, not a stored 0, is
     * how an app is allowed.
     */
    public int ruleMode(String pkg) { return sp.getInt("rm." + pkg, RULE_ALLOW); }
    public int ruleMin(String pkg) { return sp.getInt("rn." + pkg, 30); }
    public void setRule(String pkg, int rmode, int min) {
        sp.edit().putInt("rm." + pkg, rmode).putInt("rn." + pkg, min).apply();
    }
    public void clearRule(String pkg) {
        sp.edit().remove("rm." + pkg).remove("rn." + pkg).apply();
    }

    // 按孩子独立的应用规则：rmc.<childKey>.<pkg>。无记录或 childKey 为空 = -1。
    public int childRuleMode(String childKey, String pkg) {
        if (childKey == null || childKey.length() == 0) return -1;
        return sp.getInt("rmc." + childKey + "." + pkg, -1);
    }
    public int childRuleMin(String childKey, String pkg) {
        if (childKey == null || childKey.length() == 0) return 30;
        return sp.getInt("rnc." + childKey + "." + pkg, 30);
    }
    public void setChildRule(String childKey, String pkg, int rmode, int min) {
        if (childKey == null || childKey.length() == 0 || pkg == null || pkg.length() == 0) return;
        String k = FaceStore.key(childKey);
        SharedPreferences.Editor e = sp.edit();
        // A negative mode deletes both keys, so childRuleMode reads -1 again.
        if (rmode < 0) {
            e.remove("rmc." + k + "." + pkg).remove("rnc." + k + "." + pkg);
        } else {
            e.putInt("rmc." + k + "." + pkg, rmode).putInt("rnc." + k + "." + pkg, min);
        }
        e.apply();
    }
    // 清空某孩子的全部应用规则
    public void clearChildRules(String childKey) {
        if (childKey == null || childKey.length() == 0) return;
        String k = FaceStore.key(childKey);
        String p1 = "rmc." + k + ".", p2 = "rnc." + k + ".";
        SharedPreferences.Editor e = sp.edit();
        boolean dirty = false;
        // Scans every stored key because SharedPreferences has no prefix query. The trailing dot
        // keeps one child from matching another: the prefix rmc.ab. does not match rmc.abc.pkg.
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith(p1) || key.startsWith(p2)) { e.remove(key); dirty = true; }
        }
        // Applies only when something was removed, so an empty scan writes nothing.
        if (dirty) e.apply();
    }

    // 移除某孩子的本地数据：应用规则 + 每日预算
    public void removeChildData(String childKey) {
        if (childKey == null || childKey.length() == 0) return;
        String k = FaceStore.key(childKey);
        String p1 = "rmc." + k + ".", p2 = "rnc." + k + ".";
        String budgetKey = "cb." + k; // 孩子每日预算
        SharedPreferences.Editor e = sp.edit();
        boolean dirty = false;
        for (String key : sp.getAll().keySet()) {
            // The budget key is matched exactly, while the rule keys are matched by prefix.
            if (key.startsWith(p1) || key.startsWith(p2) || key.equals(budgetKey)) { e.remove(key); dirty = true; }
        }
        if (dirty) e.apply();
    }

    // 时段：rs.<pkg> / re.<pkg>（分钟数，未设置为 -1）
    public int ruleWinStart(String pkg) { return sp.getInt("rs." + pkg, -1); }
    public int ruleWinEnd(String pkg) { return sp.getInt("re." + pkg, -1); }
    public void setRuleWindow(String pkg, int s, int e) {
        sp.edit().putInt("rs." + pkg, s).putInt("re." + pkg, e).apply();
    }

    /**
     * Returns every stored entry, not only rule keys; callers filter by prefix.
     */
    public java.util.Map<String, ?> ruleKeys() { return sp.getAll(); }

    public static String today() {
        // Locale.US keeps the digits ASCII on any device language; this string is the day part of
        // every per-day key.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
    public int usedSec(String pkg) { return sp.getInt("u" + today() + "." + pkg, 0); }
    public void addUsedSec(String pkg, int sec) {
        // Zero or negative amounts are ignored, so counters only grow.
        if (sec <= 0) return;
        // Reads the per-app and total counters first, then writes both sums in one edit; for
        // example, 120 and 900 with sec 30 become 150 and 930.
        int cur = usedSec(pkg);
        int total = totalUsedSec();
        sp.edit().putInt("u" + today() + "." + pkg, cur + sec)
                .putInt("T" + today(), total + sec).apply();
    }
    public int totalUsedSec() { return sp.getInt("T" + today(), 0); }

    // 保留最近 days 天的明细，其余逐日键（u/T/bo/uc）删掉，防 SP 无限增长
    public void trimUsage(int days) {
        java.util.HashSet<String> keep = new java.util.HashSet<String>();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
        // Collects the date strings of today and the days - 1 days before it, so days 3 keeps
        // today, yesterday and the day before. With days 0 or less nothing is kept, and every
        // dated key is removed.
        for (int i = 0; i < days; i++) { keep.add(df.format(cal.getTime())); cal.add(java.util.Calendar.DAY_OF_YEAR, -1); }
        SharedPreferences.Editor e = sp.edit();
        boolean dirty = false;
        for (String key : sp.getAll().keySet()) {
            String day = null;
            try {
                // Each key shape is recognised by where its date ends: u plus eight digits plus a
                // dot puts the dot at index 9, T plus eight digits is 9 long, bo. plus eight
                // digits puts the next dot at 11, and uc plus eight digits puts the dot at 10. A
                // uc key also starts with u, but its dot at 10 fails the first test and matches
                // the last.
                if (key.startsWith("u") && key.indexOf('.') == 9) day = key.substring(1, 9);
                else if (key.startsWith("T") && key.length() == 9) day = key.substring(1);
                else if (key.startsWith("bo.") && key.indexOf('.', 3) == 11) day = key.substring(3, 11);
                else if (key.startsWith("uc") && key.indexOf('.') == 10) day = key.substring(2, 10);
            } catch (Throwable ignored) {}
            // Keys of any other shape leave day null and are kept.
            if (day != null && day.length() == 8 && !keep.contains(day)) { e.remove(key); dirty = true; }
        }
        if (dirty) e.apply();
    }
    // 今日额外加时（分钟）
    public int bonusMin(String pkg) { return sp.getInt("bo." + today() + "." + pkg, 0); }
    public void addBonusMin(String pkg, int min) {
        // min is added as given, so a negative value lowers today's bonus.
        sp.edit().putInt("bo." + today() + "." + pkg, bonusMin(pkg) + min).apply();
    }
    public static int nowMinutes() {
        Calendar c = Calendar.getInstance();
        // Minutes since local midnight, so 21:30 gives 1290, the same scale as the night and lock
        // windows.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    // ── 服务器 ────────────────────────────────────────
    public String serverUrl() {
        String s = sp.getString("svr", "");
        // A stored svr value wins unless it is empty or equals the one fixed local address;
        // otherwise the last server that worked is used, and failing that the first built-in
        // server.
        if (s.length() > 0 && !s.equals("http://192.168.0.112:8000")) return s;
        return lastGoodServer() != null ? lastGoodServer() : SERVERS[0];
    }

    public String[] serverCandidates() {
        String pinned = sp.getString("svr", "");
        // 手动指定的服务器（非默认 LAN 地址）作为唯一候选
        if (pinned.length() > 0 && !pinned.equals("http://192.168.0.112:8000")) {
            return new String[]{pinned};
        }
        // With no pinned server, the last good one leads and the built-in list follows without
        // duplicates; if the last good equals the second built-in, the result is that one and then
        // the first.
        String last = lastGoodServer();
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (last != null && last.length() > 0) out.add(last);
        for (String s : SERVERS) {
            if (!out.contains(s)) out.add(s);
        }
        return out.toArray(new String[out.size()]);
    }

    public String lastGoodServer() { return sp.getString("svrGood", null); }
    public void setLastGoodServer(String url) { sp.edit().putString("svrGood", url).apply(); }
    public void setServerUrl(String url) { sp.edit().putString("svr", url).apply(); }
    // 上次间隔检查时间
    public long lastGapCheck() { return sp.getLong("gapAt", 0L); }
    public void setLastGapCheck(long ms) { sp.edit().putLong("gapAt", ms).apply(); }
    public long lastCmdId() { return sp.getLong("cmdId", 0L); }
    public void setLastCmdId(long v) { sp.edit().putLong("cmdId", v).apply(); }
    public int liveRealLabel() { return sp.getInt("liveReal", 1); }
    public void setLiveRealLabel(int v) { sp.edit().putInt("liveReal", v).apply(); }
    /**
     * Returns 0 when no budget has been stored for this key.
     */
    public int childBudgetMin(String who) { return sp.getInt("cb." + who, 0); }
    public void setChildBudgetMin(String who, int m) { sp.edit().putInt("cb." + who, m).apply(); }
    public String lastHitProfile() { return sp.getString("lastHit", null); }
    public void setLastHitProfile(String who) { sp.edit().putString("lastHit", who).apply(); }
    // 按孩子累计的今日使用时长（秒）
    public int childUsedSec(String who) {
        // A null child reads 0, and addChildUsedSec ignores it; the key uses the uc-plus-date
        // shape that trimUsage prunes.
        if (who == null) return 0;
        return sp.getInt("uc" + today() + "." + who, 0);
    }
    public void addChildUsedSec(String who, int sec) {
        if (who == null || sec <= 0) return;
        String k = "uc" + today() + "." + who;
        sp.edit().putInt(k, sp.getInt(k, 0) + sec).apply();
    }
    public long lastUpdateCheck() { return sp.getLong("updAt", 0L); }
    public void setLastUpdateCheck(long t) { sp.edit().putLong("updAt", t).apply(); }
    public boolean autoUpdate() { return sp.getBoolean("autoUpd", false); }
    public void setAutoUpdate(boolean on) { sp.edit().putBoolean("autoUpd", on).apply(); }

    // 最近一次安装请求的时间与包名
    public long installReqAt() { return sp.getLong("installReqAt", 0L); }
    public String installReqPkg() { return sp.getString("installReqPkg", null); }
    // 允许安装的临时放行截止时间（毫秒时间戳）
    public long installAllowUntil() { return sp.getLong("installAllowUntil", 0L); }
    public void setInstallAllowUntil(long t) { sp.edit().putLong("installAllowUntil", t).apply(); }

    // 上次周报时间
    public long lastWeeklyAt() { return sp.getLong("weeklyAt", 0L); }
    public void setLastWeeklyAt(long t) { sp.edit().putLong("weeklyAt", t).apply(); }
    // 云端是否连通
    public boolean cloudUp() { return sp.getBoolean("cloudUp", false); }
    public void setCloudUp(boolean b) { sp.edit().putBoolean("cloudUp", b).apply(); }
    // 上次上报报告的时间
    public long lastReportUpAt() { return sp.getLong("reportUpAt", 0L); }
    public void setLastReportUpAt(long t) { sp.edit().putLong("reportUpAt", t).apply(); }
    // 上次上报状态的时间
    public long lastStatusUpAt() { return sp.getLong("statusUpAt", 0L); }
    public void setLastStatusUpAt(long t) { sp.edit().putLong("statusUpAt", t).apply(); }

    // ── 高级版（付费授权）────────────────────────────────────
    public boolean isPro() { return sp.getBoolean("pro", false); }
    /**
     * Pro stays off until setPro(true) is called.
     */
    public void setPro(boolean on) { sp.edit().putBoolean("pro", on).apply(); }
    // 统计上报（默认 false）+ 上次上报时间
    public boolean statsOptIn() { return sp.getBoolean("statsOptIn", false); }
    public void setStatsOptIn(boolean on) { sp.edit().putBoolean("statsOptIn", on).apply(); }
    public long lastStatsAt() { return sp.getLong("statsAt", 0L); }
    public void setLastStatsAt(long t) { sp.edit().putLong("statsAt", t).apply(); }

    // 稳定的设备标识（生成一次即持久化）
    public synchronized String deviceId() {
        // Synchronized so concurrent first calls cannot store two different random ids; after the
        // first call the same value is returned.
        String id = sp.getString("devid", null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            sp.edit().putString("devid", id).apply();
        }
        return id;
    }

    // 激活码校验：HMAC-SHA256(SECRET, deviceId) 取前 4 字节 → "KID-xxxxxxxx"
    private static final String LICENSE_SECRET = "LICENSE_SECRET_PLACEHOLDER";
    /**
     * The entered code is trimmed and compared without regard to case, so a full code is KID- plus
     * eight hex digits. A null argument or any exception from the Mac returns false.
     */
    public static boolean checkLicense(String deviceId, String code) {
        if (deviceId == null || code == null) return false;
        try {
            javax.crypto.Mac m = javax.crypto.Mac.getInstance("HmacSHA256");
            m.init(new javax.crypto.spec.SecretKeySpec(LICENSE_SECRET.getBytes("UTF-8"), "HmacSHA256"));
            byte[] d = m.doFinal(deviceId.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder("KID-");
            for (int i = 0; i < 4; i++) sb.append(String.format(Locale.US, "%02x", d[i]));
            return sb.toString().equalsIgnoreCase(code.trim());
        } catch (Throwable e) { return false; }
    }
}
