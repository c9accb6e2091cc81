/*
 * Exercises the enforcement path end to end. A local GuardServer writes into a temporary folder,
 * two fake apps are installed (a launchable game and a home app), and window-change events are fed
 * to the accessibility service. Each test then checks which overlay appears, how many times the
 * child is sent home, and what lands in Prefs, the notification list or the server folder. Covered
 * cases include block and limit rules, rule windows, rest time, daily and per-child budgets,
 * stealth waits, PIN-granted bonus time, the service's usage loop, new apps, restarts and
 * face-check logging.
 */
package com.pribefen.guard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

// 本包受插桩，System.currentTimeMillis 才随 idleFor 前进
@Config(instrumentedPackages = "com.pribefen.guard")
@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    static final String GAME = "com.kid.game", HOME = "com.kid.home";
    Application ctx;
    Prefs p;
    GuardAccessibilityService acc;
    GuardServer server;
    File dir;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void setUp() throws Exception {
        // These static fields outlive a single test, so the Prefs singleton, open overlays, the
        // usage timestamp, the foreground package and the running flag are all reset before each
        // test.
        ReflectionHelpers.setStaticField(Prefs.class, "inst", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(OverlayManager.class, "shown")).clear();
        ReflectionHelpers.setStaticField(UsageTracker.class, "lastTs", 0L);
        Enforcer.currentPkg = null;
        GuardService.running = false;
        ctx = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        dir = tmp.newFolder();
        server = new GuardServer(0, dir);
        p = Prefs.get(ctx);
        // Pointing the app at the local server sends its network requests there, so files such as
        // requests.txt appear in dir.
        p.setServerUrl(server.url());
        // From the other tests, the fourth argument is the wait in seconds, the fifth the daily
        // total in minutes, and the last two the rest-time start and end in minutes of the day.
        p.setNumbers(300, 300, 0.55f, 0, 0, 0, 0);   // 无休息时段
        p.setMode(Prefs.MODE_CHILD);
        install(GAME, "小游戏", Intent.CATEGORY_LAUNCHER);
        install(HOME, "桌面", Intent.CATEGORY_HOME);
        acc = Robolectric.setupService(GuardAccessibilityService.class);
        acc.onServiceConnected();
    }

    @After public void tearDown() { server.stop(); }

    /**
     * Registers the package with a label and a Main activity that answers ACTION_MAIN in the given
     * category. GAME becomes a launcher app and HOME a home app, which the rules below never
     * block.
     */
    void install(String pkg, String label, String category) throws Exception {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
        spm.installPackage(pi);
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(category);
        spm.addIntentFilterForActivity(c, f);
    }

    /**
     * Stands in for the system reporting that pkg's window came to the front.
     */
    void front(String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        acc.onAccessibilityEvent(e);
    }

    /** 清掉浮层后把 pkg 切到前台：是否弹出拦截 */
    boolean blocks(String pkg) {
        // Dismissing first ensures a block overlay left from an earlier call cannot make the
        // result true.
        OverlayManager.dismissAll(ctx);
        front(pkg);
        return OverlayManager.isShowing(OverlayManager.ID_BLOCK);
    }

    View overlay(int id) {
        return ((Map<Integer, View>) ReflectionHelpers.getStaticField(OverlayManager.class, "shown")).get(id);
    }

    /** 浮层 id 里文字含 s 的控件，没有为 null */
    TextView find(int id, String s) {
        return (TextView) find(overlay(id), v -> v instanceof TextView && ((TextView) v).getText().toString().contains(s));
    }

    /**
     * Depth-first search that checks the root too, returns the first match, and returns null for a
     * null root or no match.
     */
    View find(View v, Predicate<View> f) {
        if (v == null || f.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = find(((ViewGroup) v).getChildAt(i), f);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Counts every GLOBAL_ACTION_HOME the service performed, that is, how often the child was sent
     * to the home screen.
     */
    int homes() {
        return (int) shadowOf(acc).getGlobalActionsPerformed().stream()
                .filter(a -> a == AccessibilityService.GLOBAL_ACTION_HOME).count();
    }

    void idle(int sec) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec)); }

    @Test public void blockedAppShowsBlockAndGoesHomeOrFakeNetInStealth() {
        p.setRule(GAME, Prefs.RULE_BLOCK, 30);
        // A plain block shows the message without an extra-time button and sends the child home
        // once.
        assertTrue(blocks(GAME));
        assertNotNull(find(OverlayManager.ID_BLOCK, "「小游戏」已被禁止使用"));
        assertNull(find(OverlayManager.ID_BLOCK, "申请加时"));
        assertEquals(1, homes());

        p.setStealth(true);
        // In stealth mode a wait overlay replaces the block while still sending the child home.
        // After 3 seconds it shows a network error text.
        assertFalse(blocks(GAME));
        assertTrue(OverlayManager.isShowing(OverlayManager.ID_WAIT));
        assertEquals(2, homes());
        idle(3);
        assertNotNull(find(OverlayManager.ID_WAIT, "网络异常"));
    }

    @Test public void limitPastMinutesOffersBonusThatParentPinGrants() {
        p.setRule(GAME, Prefs.RULE_LIMIT, 1);
        // 59 of the 60 allowed seconds are used, so the app is still allowed but throttled by the
        // 3-second wait. One more second reaches the limit and blocks it.
        p.addUsedSec(GAME, 59);
        p.setNumbers(300, 300, 0.55f, 3, 0, 0, 0);       // 未到限额：限速等 3 秒
        assertFalse(blocks(GAME));
        assertNotNull(find(OverlayManager.ID_WAIT, "请稍候 3 秒后再使用"));
        idle(3);
        assertFalse(OverlayManager.isShowing(OverlayManager.ID_WAIT));
        p.addUsedSec(GAME, 1);
        p.setPin("2468");
        assertTrue(blocks(GAME));
        assertNotNull(find(OverlayManager.ID_BLOCK, "每日限时 1 分钟，今日已用 1 分 0 秒"));
        // The PIN overlay grants 15 bonus minutes and closes the block. A further 900 seconds of
        // use exhausts the bonus, so the app blocks again.
        find(OverlayManager.ID_BLOCK, "申请加时 15 分钟").performClick();
        assertTrue(OverlayManager.isShowing(OverlayManager.ID_PIN));
        EditText pin = (EditText) find(overlay(OverlayManager.ID_PIN), v -> v instanceof EditText);
        pin.setText("2468");
        find(OverlayManager.ID_PIN, "确定加时").performClick();
        assertEquals(15, p.bonusMin(GAME));
        assertFalse(OverlayManager.isShowing(OverlayManager.ID_BLOCK));
        front(GAME);
        assertFalse(OverlayManager.isShowing(OverlayManager.ID_BLOCK));
        // 加时也用完：再次拦截
        p.addUsedSec(GAME, 15 * 60);
        assertTrue(blocks(GAME));
    }

    @Test public void ruleAppliesOnlyInItsWindowAndRestLockLocksOut() {
        // 1438 ≡ −2 mod 1440, so s is two minutes ago and e three minutes ahead. The window
        // contains now even when it crosses midnight. The window from now+5 to now+10 does not
        // contain now, so the rule is idle.
        int now = Prefs.nowMinutes(), s = (now + 1438) % 1440, e = (now + 3) % 1440;
        p.setRule(GAME, Prefs.RULE_BLOCK, 30);
        p.setRuleWindow(GAME, (now + 5) % 1440, (now + 10) % 1440);
        assertFalse(blocks(GAME));
        p.setRuleWindow(GAME, s, e);
        assertTrue(blocks(GAME));
        // The same span as rest time shows a lock overlay instead of a block, which is why
        // blocks() returns false here.
        p.setNumbers(300, 300, 0.55f, 0, 0, s, e);
        assertFalse(blocks(GAME));
        assertNotNull(find(OverlayManager.ID_LOCK, String.format("休息时段 %02d:%02d - %02d:%02d", s / 60, s % 60, e / 60, e % 60)));
    }

    @Test public void safeAppFreeModeAndGuardingOffNeverBlock() {
        p.setRule(GAME, Prefs.RULE_BLOCK, 30);
        p.setRule(HOME, Prefs.RULE_BLOCK, 30);
        // HOME keeps a BLOCK rule but is never blocked. Free mode and disabled guarding also never
        // block, and no home action happens anywhere in this test.
        assertFalse(blocks(HOME));
        p.setMode(Prefs.MODE_FREE);
        assertFalse(blocks(GAME));
        p.setMode(Prefs.MODE_CHILD);
        p.setEnabled(false);
        assertFalse(blocks(GAME));
        assertEquals(0, homes());
        p.setEnabled(true);
        assertTrue(blocks(GAME));
    }

    @Test public void faceCheckSetsModeAndLogsForReport() {
        // The identical embedding scores 1.00 and switches to child mode. {0,1,0} has cosine 0
        // with {1,0,0.2}, so the check falls back to free mode while still naming the closest
        // child. Each log line starts with the reason passed in.
        FaceStore.addSample(p, "小明", new float[]{1, 0, 0.2f}, null);
        p.setMode(Prefs.MODE_FREE);
        Enforcer.decide(ctx, "手动检测", new float[]{1, 0, 0.2f});
        assertEquals(Prefs.MODE_CHILD, p.mode());
        assertEquals("小明", p.lastHitProfile());
        Enforcer.decide(ctx, "定时复检", new float[]{0, 1, 0});
        assertEquals(Prefs.MODE_FREE, p.mode());
        ReportActivity a = Robolectric.buildActivity(ReportActivity.class).setup().get();
        String log = ((TextView) a.findViewById(R.id.tvLog)).getText().toString();
        assertTrue(log, log.contains("手动检测：识别为孩子「小明」（相似度 1.00）"));
        assertTrue(log, log.contains("定时复检：非孩子（最像「小明」0.00），自由使用"));
    }

    @Test public void serviceLoopCountsChildUseThenLimitBites() {
        p.setRule(GAME, Prefs.RULE_LIMIT, 1);
        p.setLastHitProfile("小明");
        Robolectric.buildService(GuardService.class).create();
        front(GAME);
        // Twelve 5-second ticks count 11×5 = 55 seconds for both the app and the child, still
        // under the 60-second limit. The next tick reaches 60, which blocks and sends the child
        // home.
        for (int i = 0; i < 12; i++) idle(5);   // 第一次只记起点，之后每 5 秒记一次
        assertEquals(55, p.usedSec(GAME));
        assertEquals(55, p.childUsedSec("小明"));
        assertFalse(OverlayManager.isShowing(OverlayManager.ID_BLOCK));
        idle(5);
        assertEquals(60, p.usedSec(GAME));
        assertTrue(OverlayManager.isShowing(OverlayManager.ID_BLOCK));
        assertEquals(1, homes());
    }

    @Test public void newLaunchableAppInChildModeIsBlockedAndParentTold() throws Exception {
        String pkg = "com.kid.newapp";
        // The service is created before the broadcast so its package receiver exists. Only then
        // does the new launchable app get a BLOCK rule and trigger the notification.
        Robolectric.buildService(GuardService.class).create();
        install(pkg, "新应用", Intent.CATEGORY_LAUNCHER);
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        idle(0);
        assertEquals(Prefs.RULE_BLOCK, p.ruleMode(pkg));
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("「新应用」")));
        File req = new File(dir, "requests.txt");
        String got = "";
        // The request reaches the server in the background, so this polls up to 50 times, 100 ms
        // apart, for requests.txt to mention the package.
        for (int i = 0; i < 50 && !got.contains(pkg); i++) {
            Thread.sleep(100);
            if (req.exists()) got = new String(Files.readAllBytes(req.toPath()), "UTF-8");
        }
        assertTrue(got, got.contains(pkg));
    }

    @Test public void bootAndWatchdogStartServiceOnlyWhenDown() {
        // Boot and the watchdog both start GuardService while it is not running. Once the service
        // has been created, the watchdog starts nothing.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals(GuardService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        new WatchdogReceiver().onReceive(ctx, new Intent());
        assertEquals(GuardService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(GuardService.class).create();
        new WatchdogReceiver().onReceive(ctx, new Intent());
        assertNull(shadowOf(ctx).getNextStartedService());
        assertTrue(new AdminReceiver().onDisableRequested(ctx, new Intent()).toString().contains("将不再防卸载"));
    }

    @Test public void windowsCrossMidnight() {
        // With start > end the window wraps past midnight: 1430–20 includes 1435 and 10, excludes
        // its end 20, and excludes 600. start == end gives an empty window.
        assertTrue(Enforcer.inWindow(1435, 1430, 20));
        assertTrue(Enforcer.inWindow(10, 1430, 20));
        assertFalse(Enforcer.inWindow(20, 1430, 20));
        assertFalse(Enforcer.inWindow(600, 1430, 20));
        assertFalse(Enforcer.inWindow(600, 600, 600));
    }

    @Test public void childRuleOverridesGlobalRule() {
        // 小红 has no rule of her own, so the global BLOCK applies. 小明's ALLOW overrides it, and his
        // LIMIT of 1 minute is checked against the 60 seconds used.
        p.setRule(GAME, Prefs.RULE_BLOCK, 30);
        p.setLastHitProfile("小红");
        assertTrue(blocks(GAME));
        p.setLastHitProfile("小明");
        p.setChildRule("小明", GAME, Prefs.RULE_ALLOW, 30);
        assertFalse(blocks(GAME));
        p.setChildRule("小明", GAME, Prefs.RULE_LIMIT, 1);   // 孩子自己的分钟数
        p.addUsedSec(GAME, 60);
        assertTrue(blocks(GAME));
        assertNotNull(find(OverlayManager.ID_BLOCK, "每日限时 1 分钟"));
    }

    @Test public void dailyBudgetThenChildBudgetBlockEveryUnsafeApp() {
        // Sixty seconds used in another package fill the one-minute daily total, so every unsafe
        // app blocks while HOME stays exempt. 小明's own 2-minute budget then takes precedence, and
        // blocking resumes only after his 120 seconds.
        p.setNumbers(300, 300, 0.55f, 0, 1, 0, 0);   // 每日总额 1 分钟
        p.addUsedSec("com.kid.other", 60);
        assertTrue(blocks(GAME));
        assertNotNull(find(OverlayManager.ID_BLOCK, "每日总额 1 分钟"));
        assertFalse(blocks(HOME));
        p.setLastHitProfile("小明");
        p.setChildBudgetMin("小明", 2);               // 孩子自己的额度优先
        assertFalse(blocks(GAME));
        p.addChildUsedSec("小明", 120);
        assertTrue(blocks(GAME));
        assertNotNull(find(OverlayManager.ID_BLOCK, "每日总额 2 分钟"));
    }

    /** 等后台相机线程结束（这里没有相机：检测以 no-front-camera 收场），返回最新一条检测记录 */
    String lastCheck() throws Exception {
        // Waits up to 100 rounds of 20 ms while the scanner is busy or nothing is logged. Index 0
        // is taken because the latest record comes first.
        for (int i = 0; i < 100 && (FaceScanner.isBusy() || p.checkLog().isEmpty()); i++) { Thread.sleep(20); idle(0); }
        idle(0);
        return p.checkLog().split("\n")[0];
    }

    @Test public void eachTriggerRunsAFaceCheckAndLogsIt() throws Exception {
        FaceStore.addSample(p, "小明", new float[]{1, 0}, null);
        p.setRule(GAME, Prefs.RULE_BLOCK, 30);
        p.setPin("2468");
        assertTrue(blocks(GAME));
        find(OverlayManager.ID_BLOCK, "家长验证").performClick();
        ((EditText) find(overlay(OverlayManager.ID_PIN), v -> v instanceof EditText)).setText("2468");
        find(OverlayManager.ID_PIN, "确定").performClick();
        // A correct PIN on the block overlay switches to free mode. During that parent period
        // nothing is blocked or checked.
        assertEquals(Prefs.MODE_FREE, p.mode());
        assertFalse(blocks(GAME));                        // 家长时段内不拦也不检测
        assertEquals("", p.checkLog());
        // After 301 seconds the parent period has ended, and the next foreground change runs a
        // check. With no camera the check cannot finish and the mode stays as it is.
        idle(301);
        front(HOME);
        front(GAME);
        assertTrue(lastCheck(), lastCheck().endsWith("家长时段结束：未完成（no-front-camera），模式不变"));
        idle(61);
        front(HOME);
        front(GAME);                                       // 自由模式进受控应用：验证
        assertTrue(lastCheck().contains("进入受控应用验证：未完成"));
        Robolectric.buildService(GuardService.class).create();
        // Unlock triggers a check only through the receiver that the created service registers.
        ctx.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertTrue(lastCheck().contains("解锁：未完成"));
        front(HOME);
        idle(300);
        assertTrue(lastCheck().contains("定时复检：未完成"));
    }
}
