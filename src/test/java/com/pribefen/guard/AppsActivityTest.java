package com.pribefen.guard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {
    static final String GAME = "com.tencent.tmgp.sgame", VIDEO = "tv.danmaku.bili", NOTE = "com.example.notes";

    /** 装一个有桌面入口的应用 */
    static void install(String pkg, String label) {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        spm.installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, f);
    }

    @Before public void setUp() {
        ReflectionHelpers.setStaticField(Prefs.class, "inst", null);
        install(GAME, "王者荣耀");
        install(VIDEO, "哔哩哔哩");
        install(NOTE, "记事本");
    }

    private AppsActivity open() throws Exception {
        AppsActivity a = Robolectric.buildActivity(AppsActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lvApps);
        for (int i = 0; i < 100 && lv.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    private static String row(ListView lv, int i) {
        LinearLayout texts = (LinearLayout) ((LinearLayout) lv.getAdapter().getView(i, null, lv)).getChildAt(1);
        return ((TextView) texts.getChildAt(0)).getText() + "|" + ((TextView) texts.getChildAt(1)).getText();
    }

    private static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void globalRulesSearchAndBatch() throws Exception {
        Prefs.get(RuntimeEnvironment.getApplication()).setRule(NOTE, Prefs.RULE_BLOCK, 30);
        AppsActivity a = open();
        ListView lv = a.findViewById(R.id.lvApps);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("记事本|禁止使用", row(lv, 0));   // 有规则的排前面

        ((EditText) a.findViewById(R.id.etSearch)).setText("BILI");
        assertEquals(1, lv.getAdapter().getCount());
        assertTrue(row(lv, 0).startsWith("哔哩哔哩"));

        // 单个应用：每日限时 45 分钟，再设生效时段与锁机时段一致
        shadowOf(lv).performItemClick(0);
        pick(2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("45");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Prefs p = Prefs.get(a);
        assertEquals(Prefs.RULE_LIMIT, p.ruleMode(VIDEO));
        assertEquals(45, p.ruleMin(VIDEO));
        shadowOf(lv).performItemClick(0);
        pick(3);
        pick(1);
        assertEquals(p.lockStartMin(), p.ruleWinStart(VIDEO));
        assertEquals("哔哩哔哩|每日限时 45 分钟（今日 0 分） · 生效 21:30 - 07:00", row(lv, 0));

        // 游戏类一键禁止：只动游戏
        ((EditText) a.findViewById(R.id.etSearch)).setText("");
        a.findViewById(R.id.btnBatchGame).performClick();
        pick(0);
        assertEquals(Prefs.RULE_BLOCK, p.ruleMode(GAME));
        assertEquals(Prefs.RULE_LIMIT, p.ruleMode(VIDEO));
    }

    @Test public void childRulesAndClearingThem() throws Exception {
        Prefs p = Prefs.get(RuntimeEnvironment.getApplication());
        FaceStore.addSample(p, "小明", new float[]{1, 0}, null);
        p.setRule(GAME, Prefs.RULE_BLOCK, 30);
        p.setRule(NOTE, Prefs.RULE_LIMIT, 45);
        AppsActivity a = open();
        a.findViewById(R.id.btnProfile).performClick();
        pick(1);
        assertEquals("规则对象：「小明」专属", ((TextView) a.findViewById(R.id.btnProfile)).getText().toString());
        ListView lv = a.findViewById(R.id.lvApps);
        assertEquals("王者荣耀|未设专属（禁止使用）", row(lv, 0));
        assertEquals("记事本|未设专属（每日限时 45 分钟（今日 0 分））", row(lv, 1));   // 没专属 → 全局分钟

        shadowOf(lv).performItemClick(0);
        pick(1);                                        // 专属：不受限（豁免全局禁止）
        a.findViewById(R.id.btnBatchEnt).performClick();
        pick(0);                                        // 视频/社交类对小明禁止
        assertEquals(Prefs.RULE_ALLOW, p.childRuleMode("小明", GAME));
        assertEquals(Prefs.RULE_BLOCK, p.childRuleMode("小明", VIDEO));
        assertEquals(Prefs.RULE_BLOCK, p.ruleMode(GAME));   // 全局不变
        assertEquals(Prefs.RULE_ALLOW, p.ruleMode(VIDEO));

        a.findViewById(R.id.btnProfile).performClick();
        pick(2);                                        // 清除「小明」的全部专属规则
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, p.childRuleMode("小明", GAME));
        assertEquals(-1, p.childRuleMode("小明", VIDEO));
    }
}
