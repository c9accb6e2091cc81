/*
 * Drives the app's network jobs (update checks, the daily update prompt, feedback upload, remote
 * commands, approval requests and server fallback) against a GuardServer on loopback backed by a
 * temporary folder. Each test starts from a reset Prefs singleton and polling flag, with the saved
 * server URL pointing at that server. Files in the folder are both what the server answers and the
 * record of what the app sent. Background work is awaited by checking a condition while idling the
 * main looper, so posted toasts, dialogs and callbacks get to run. An unreachable server is
 * imitated by a loopback port that was opened and closed again.
 */
package com.pribefen.guard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * JUnit gives each test a new folder; GuardServer serves version.json and KidGuard.apk from it
     * and appends feedback.txt and requests.txt there.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GuardServer server;
    private Application app;
    private Prefs p;

    @Before public void setUp() throws Exception {
        // Clears the cached Prefs instance and RemoteCmd's static polling flag, so state from an
        // earlier test does not carry into this one.
        ReflectionHelpers.setStaticField(Prefs.class, "inst", null);
        ReflectionHelpers.setStaticField(RemoteCmd.class, "polling", false);
        // Port 0 lets the system pick a free port, which url() then reports.
        server = new GuardServer(0, tmp.getRoot());
        app = RuntimeEnvironment.getApplication();
        p = Prefs.get(app);
        p.setServerUrl(server.url());
    }

    @After public void tearDown() {
        server.stop();
        // The export-flag check switched on by the update test is a JVM-wide system property, so
        // it is cleared after every test.
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    /** Bounded wait (5 s) for a background thread, running the main looper meanwhile. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s; each round first runs whatever the background
        // thread has posted to the main looper.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) { shadowOf(getMainLooper()).idle(); Thread.sleep(20); }
        // Once the condition holds, a short extra sleep and idle let work posted right after it
        // run as well.
        Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The code is an Object so a test can serve a non-numeric code and reach the malformed-version
     * path.
     */
    private void version(String name, Object code) throws Exception {
        Files.write(new File(tmp.getRoot(), "version.json").toPath(),
                new JSONObject().put("version", name).put("code", code).put("notes", "").toString().getBytes("UTF-8"));
    }

    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
    }

    /** A loopback URL where nothing listens. */
    private static String dead() throws Exception {
        // Backlog 1 on the loopback address; the socket closes when the try block ends, so nothing
        // listens on the returned port and connections to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    /**
     * String.valueOf turns a missing toast into "null", so startsWith in the wait conditions does
     * not throw before the first toast.
     */
    private static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    @Test public void updateCheckSaysLatestOffersNewerDownloadsAndInstalls() throws Exception {
        // With this property set, Robolectric checks the export flags of receivers registered at
        // runtime, so the download-complete flow below runs under that check.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");   // 如 Android 14 真机
        Activity a = Robolectric.buildActivity(ReportActivity.class).setup().get();
        version("1.6.1", 161);
        UpdateChecker.checkAsync(a, false);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已是最新版本 v1.6.1", toast());

        // A code that is not a number must produce the version-info error toast instead of an
        // update offer.
        version("1.7.0", "一七零");
        UpdateChecker.checkAsync(a, false);
        // The previous toast is still the latest, so the wait keys on the new toast's first
        // characters instead of on any toast.
        waitFor(() -> toast().startsWith("版本"));
        assertEquals("版本信息异常，暂无法检查更新", toast());

        version("1.6.2", 162);
        UpdateChecker.checkAsync(a, false);
        // Code 162 is higher than the versions served so far and opens the update dialog, whose
        // positive button queues the download.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("下载安装", ok.getText().toString());
        ok.performClick();
        shadowOf(getMainLooper()).idle();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        // ShadowDownloadManager numbers requests with a static counter, so its current value is
        // the id of the request just queued.
        long id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(id));
        assertEquals(server.url() + "/KidGuard.apk", req.getUri().toString());
        // Marks the download as finished and sends the completion broadcast the system would send;
        // the app then starts a view intent for the package archive.
        req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
        Intent inst = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, inst.getAction());
        assertEquals("application/vnd.android.package-archive", inst.getType());

        // A refused connection must produce the network-unavailable toast.
        p.setServerUrl(dead());
        UpdateChecker.checkAsync(a, false);
        waitFor(() -> toast().startsWith("检查失败"));
        assertEquals("检查失败：网络不可用，请稍后再试", toast());
    }

    @Test public void gapPromptAsksOnceADayAndOnlyForABigGap() throws Exception {
        Activity a = Robolectric.buildActivity(ReportActivity.class).setup().get();
        version("1.6.5", 165);                       // same 1.6 line, +4: not worth a prompt
        UpdateChecker.checkGapOnOpen(a);
        // cloudUp becomes true after a successful server call, which marks the end of this
        // background check.
        waitFor(p::cloudUp);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Records when the check ran; the same-day call below must leave this value unchanged.
        long asked = p.lastGapCheck();

        // 1.7.0 would be worth a prompt, but the check for this day has already been used.
        version("1.7.0", 170);
        UpdateChecker.checkGapOnOpen(a);               // same day: not asked again
        assertEquals(asked, p.lastGapCheck());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // System.currentTimeMillis is the wall clock for the app's classes here: move the last check a day back
        p.setLastGapCheck(asked - 24L * 3600 * 1000);
        // With the last check a full day back, the check runs again and now offers v1.7.0.
        UpdateChecker.checkGapOnOpen(a);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("建议更新到 v1.7.0", shadowOf(d).getTitle().toString());
        assertEquals("下载安装", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // within a line only a gap of 20 codes counts
        assertTrue(UpdateChecker.bigGap(161, "1.6.1", 181, "1.6.9"));
        // 181 − 161 = 20 counts as a big gap; 180 − 161 = 19 does not.
        assertFalse(UpdateChecker.bigGap(161, "1.6.1", 180, "1.6.9"));
    }

    @Test public void feedbackPostsTextWithCrashTailOrSaysItFailed() throws Exception {
        StringBuilder big = new StringBuilder();
        // 900 × "old-crash " is 9,000 characters, so the crash log cannot be sent whole and only
        // its tail goes out.
        for (int i = 0; i < 900; i++) big.append("old-crash ");
        CrashLog.save(app, "old", new RuntimeException(big.toString()));
        Throwable t = new IllegalStateException("相机卡住");
        // A fixed one-frame stack trace makes the expected trace text exact.
        t.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("com.pribefen.guard.GuardService", "loop", "GuardService.java", 42)});
        CrashLog.save(app, "GuardService.loop", t);
        // Saving keeps the log file at or under 8 KiB even after the 9,000-character entry.
        assertTrue(CrashLog.file(app).length() <= 8 * 1024);

        // A one-element array lets the lambda store the callback's message, since captured locals
        // must be effectively final.
        final String[] msg = new String[1];
        FeedbackSender.Cb cb = (ok, m) -> msg[0] = m;
        FeedbackSender.sendAsync(app, "识别太慢", cb);
        waitFor(() -> msg[0] != null);
        assertEquals("已提交，感谢反馈", msg[0]);
        String fb = file("feedback.txt");
        assertTrue(fb.contains("---- 反馈内容 ----\n识别太慢"));
        assertTrue(fb.contains("…（仅尾部）"));
        assertTrue(fb.contains("java.lang.IllegalStateException: 相机卡住\n\tat com.pribefen.guard.GuardService.loop(GuardService.java:42)"));

        // Cleared so that the wait below detects the second callback and not the first.
        msg[0] = null;
        p.setServerUrl(dead());
        FeedbackSender.sendAsync(app, "再试", cb);
        waitFor(() -> msg[0] != null);
        assertEquals("提交失败：网络不可用，请稍后再试", msg[0]);
    }

    /** Queues cmd as the parent would (none: nothing new), then polls once and waits for the poll to end. */
    private void poll(String cmd) throws Exception {
        // Posting to /cmd/<deviceId> makes the server store the command as that device's newest
        // one, under the next id.
        if (cmd != null)
            assertTrue(Net.post(server.url() + "/cmd/" + p.deviceId(), cmd.getBytes("UTF-8"), 3000, 3000));
        RemoteCmd.pollAsync(app);
        // RemoteCmd's static polling flag is read by reflection; the poll is over once it is
        // false.
        waitFor(() -> !(Boolean) ReflectionHelpers.getStaticField(RemoteCmd.class, "polling"));
    }

    @Test public void remoteCommandsRunOnceAndProOnesNeedPro() throws Exception {
        p.setPin("2468");
        poll("approve-bonus:com.game:30");
        assertEquals(30, p.bonusMin("com.game"));
        assertEquals("家长已批准：加时 30 分钟", toast());
        // The server still answers with the command whose id is 1, so the bonus stays at 30
        // minutes instead of rising to 60.
        poll(null);                                     // the same id again
        assertEquals(30, p.bonusMin("com.game"));
        poll("reset-pin");
        assertNull(p.pinHash());
        // Without Pro, this command leaves the liveness real label at 1.
        poll("set-live-real:0");                        // Pro only
        assertEquals(1, p.liveRealLabel());
        // Three commands were posted, with ids 1 to 3; the id of the refused Pro command is
        // recorded too.
        assertEquals(3, p.lastCmdId());
    }

    @Test public void approvalRequestReachesTheParent() throws Exception {
        RemoteCmd.sendRequestAsync(app, "com.game", 15);
        waitFor(p::cloudUp);
        // The server appends a newline after each request body, so trim leaves a single JSON
        // object.
        JSONObject j = new JSONObject(file("requests.txt").trim());
        assertEquals("com.game", j.getString("pkg"));
        assertEquals(15, j.getInt("min"));
        assertEquals(p.deviceId(), j.getString("deviceId"));
    }

    @Test public void fallbackSkipsFailingServersRemembersTheGoodOneAndReportsNoneLeft() throws Exception {
        // Removes the prefs entry under svr, so the candidate list starts from the remembered
        // server.
        p.raw().edit().remove("svr").apply();
        String dead = dead();
        p.setLastGoodServer(dead);
        final String[] c = p.serverCandidates();       // dead, then the two built-ins
        assertEquals(3, c.length);
        assertEquals(dead, c[0]);
        version("1.6.1", 161);
        final List<String> tried = new ArrayList<String>();
        // Built-in hosts are never contacted: the first answers nothing, the second stands for GuardServer.
        Net.Call<JSONObject> call = base -> {
            tried.add(base);
            // A null result counts as a failed server, so withFallback moves on to c[2].
            if (base.equals(c[1])) return null;
            return Net.getJson((base.equals(c[2]) ? server.url() : base) + "/version.json", 2000, 2000);
        };
        // c[0] is refused, c[1] gives null, and c[2] answers with code 161; that server is then
        // remembered and the cloud is marked up.
        assertEquals(161, Net.withFallback(p, call).getInt("code"));
        assertEquals(Arrays.asList(c), tried);
        assertEquals(c[2], p.lastGoodServer());
        assertTrue(p.cloudUp());

        tried.clear();
        assertNotNull(Net.withFallback(p, call));        // the remembered one goes first
        // Once c[2] answers, no other candidate is tried.
        assertEquals(Arrays.asList(c[2]), tried);

        tried.clear();
        assertNull(Net.withFallback(p, base -> { tried.add(base); return null; }));
        // When every call fails, the result is null, the cloud is marked down and the remembered
        // server stays c[2]; only c[2] and then c[1] are tried in this round.
        assertEquals(Arrays.asList(c[2], c[1]), tried);
        assertFalse(p.cloudUp());
        assertEquals(c[2], p.lastGoodServer());
    }
}
