/*
 * Launches the main screen as the home screen would. The tests cover the PIN gate (set on first
 * launch, required afterwards), the step list reflecting granted permissions and linking to
 * settings or device admin, the buttons that open other screens or toggle guarding, and the About
 * menu's activation code and update check. The update check is served by a local GuardServer with
 * a version.json.
 */
package com.pribefen.guard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before public void setUp() {
        ReflectionHelpers.setStaticField(Prefs.class, "inst", null);
        // 开屏的版本检查只连本机（关闭的端口），不连内置的外部服务器
        Prefs.get(RuntimeEnvironment.getApplication()).setServerUrl("http://127.0.0.1:1");
    }

    /** 像桌面那样启动主界面 */
    private static MainActivity launch() {
        // An explicit launcher intent reproduces how the home screen opens the app, including the
        // MAIN action and LAUNCHER category.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pribefen.guard", "com.pribefen.guard.MainActivity");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static void pin(MainActivity a, String pin) {
        ((EditText) a.findViewById(R.id.etPin)).setText(pin);
        a.findViewById(R.id.btnPinOk).performClick();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Explicit intents return their class name. Settings intents have no component, so their
     * action is returned instead.
     */
    private static String started(MainActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    private static String text(int id, MainActivity a) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void startSetsPinThenAsksForIt() {
        MainActivity a = launch();
        // The guard service starts at launch, before any PIN is entered.
        assertEquals(GuardService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pinGate).getVisibility());
        assertTrue(text(R.id.tvHint, a).contains("设置"));
        // A two-digit PIN is rejected with a toast and nothing is stored. "2468" is stored as a
        // hash that checkPin accepts, and the gate hides.
        pin(a, "12");
        assertEquals("PIN 至少 4 位", ShadowToast.getTextOfLatestToast());
        assertNull(Prefs.get(a).pinHash());
        pin(a, "2468");
        assertTrue(Prefs.get(a).checkPin("2468"));
        assertEquals(View.GONE, a.findViewById(R.id.pinGate).getVisibility());

        MainActivity b = launch();
        assertTrue(text(R.id.tvHint, b).contains("输入"));
        // On the second launch a wrong PIN keeps the gate visible. The right one reveals the
        // content.
        pin(b, "1111");
        assertEquals("PIN 不正确", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, b.findViewById(R.id.pinGate).getVisibility());
        pin(b, "2468");
        assertEquals(View.VISIBLE, b.findViewById(R.id.content).getVisibility());
    }

    @Test public void buttonsStepsAndPro() {
        // Camera permission and the accessibility service are marked as granted, so steps 2 and 3
        // read as done. Overlay permission is not granted, so step 1 still links to settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(RuntimeEnvironment.getApplication(), GuardAccessibilityService.class).flattenToString());
        MainActivity a = launch();
        pin(a, "2468");
        LinearLayout steps = a.findViewById(R.id.stepBox);
        String[] rows = new String[4];
        // The second child of each step row holds its text.
        for (int i = 0; i < 4; i++) rows[i] = ((TextView) ((ViewGroup) steps.getChildAt(i)).getChildAt(1)).getText().toString();
        assertTrue(rows[0], rows[0].startsWith("第 1 步") && rows[0].endsWith("去设置 ›"));
        assertTrue(rows[1], rows[1].endsWith("已完成"));
        assertTrue(rows[2], rows[2].startsWith("第 3 步 · 摄像头权限") && rows[2].endsWith("已完成"));
        steps.getChildAt(0).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started(a));
        // Step 4 asks the system to add AdminReceiver as device admin.
        steps.getChildAt(3).performClick();
        Intent admin = shadowOf(a).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(AdminReceiver.class.getName(), ((ComponentName)
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN)).getClassName());

        a.findViewById(R.id.btnEnroll).performClick();
        assertEquals(EnrollActivity.class.getName(), started(a));
        a.findViewById(R.id.btnApps).performClick();
        assertEquals(AppsActivity.class.getName(), started(a));
        a.findViewById(R.id.btnReport).performClick();
        assertEquals(ReportActivity.class.getName(), started(a));
        // With no enrolled face, the manual check stops at a toast.
        a.findViewById(R.id.btnCheck).performClick();
        assertEquals("还没有录入孩子面部，请先录入", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnToggle).performClick();
        assertFalse(Prefs.get(a).enabled());
        assertTrue(text(R.id.tvState, a).startsWith("守护：已停用"));

        a.findViewById(R.id.boxAbout).performClick();
        // About item 2 opens a dialog that shows the device ID and holds an input field. A bad
        // code gives a toast and leaves pro off.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains(Prefs.get(a).deviceId()));
        ((EditText) shadowOf(d).getView()).setText("KID-00000000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("激活码无效", ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.get(a).isPro());
    }

    /** README 的启动命令：服务器替身在本机跑着，主界面像桌面那样打开，打印它显示的内容 */
    @Test public void startsAsTheLauncherWould() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        // The server reports version 1.6.1, code 161, and the app answers with the "already
        // latest" toast.
        Files.write(new File(dir, "version.json").toPath(), "{\"version\":\"1.6.1\",\"code\":161}".getBytes());
        GuardServer server = new GuardServer(0, dir);
        try {
            Prefs.get(RuntimeEnvironment.getApplication()).setServerUrl(server.url());
            MainActivity a = launch();
            pin(a, "2468");
            a.findViewById(R.id.boxAbout).performClick();
            // The check runs in the background, so this polls up to 100 times, 50 ms apart, for a
            // toast newer than the ones counted before.
            int toasts = ShadowToast.shownToastCount();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // 检查更新
            for (int i = 0; i < 100 && ShadowToast.shownToastCount() == toasts; i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals("已是最新版本 v1.6.1", ShadowToast.getTextOfLatestToast());
            System.out.println("==== 主界面（" + a.getTitle() + "，服务器 " + server.url() + "）====");
            print(a.findViewById(R.id.content));
            System.out.println("提示：" + ShadowToast.getTextOfLatestToast());
        } finally { server.stop(); }
    }

    /**
     * Prints visible text depth-first and skips hidden subtrees; clickable views appear in
     * brackets.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        } else if (v instanceof TextView) {
            System.out.println((v.isClickable() ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()));
        }
    }
}
