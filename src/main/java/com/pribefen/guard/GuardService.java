package com.pribefen.guard;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 守护前台服务：每 5 秒计时并检查前台应用，按间隔做面部复检，每分钟拉一次远程指令；
 * 运行时注册新装应用、灭屏、解锁广播；看门狗闹钟每 15 分钟确认服务还在。
 */
public class GuardService extends Service {
    public static volatile boolean running = false;

    private final Handler h = new Handler(Looper.getMainLooper());
    private BroadcastReceiver pkgRx, screenRx;
    private long lastFaceAt, lastPollAt;

    public static void start(Context ctx) {
        ctx.startForegroundService(new Intent(ctx, GuardService.class));
    }

    private final Runnable loop = new Runnable() {
        @Override public void run() {
            try { tick(); } catch (Throwable t) { CrashLog.save(GuardService.this, "loop", t); }
            h.postDelayed(this, 5000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel("guard", getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(getString(R.string.notif_channel_desc));
        nm.createNotificationChannel(ch);
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        startForeground(1001, new Notification.Builder(this, "guard")
                .setSmallIcon(R.drawable.ic_launcher_main)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(getString(R.string.notif_text_idle))
                .setContentIntent(open).setOngoing(true).build());

        // PACKAGE_ADDED 不再发给清单里的接收器，只能运行时注册
        pkgRx = new PackageAddedReceiver();
        IntentFilter pf = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        pf.addDataScheme("package");
        registerReceiver(pkgRx, pf, RECEIVER_EXPORTED);
        screenRx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (Intent.ACTION_SCREEN_OFF.equals(i.getAction())) UsageTracker.onScreenOff();
                else if (Intent.ACTION_USER_PRESENT.equals(i.getAction())) Enforcer.faceCheck(c, "解锁");
            }
        };
        IntentFilter sf = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        sf.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenRx, sf, RECEIVER_EXPORTED);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent wd = PendingIntent.getBroadcast(this, 0, new Intent(this, WatchdogReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, wd);

        lastFaceAt = System.currentTimeMillis();
        h.postDelayed(loop, 5000);
    }

    private void tick() {
        UsageTracker.tick(this);
        Enforcer.check(this, Enforcer.currentPkg, false);
        Prefs p = Prefs.get(this);
        long now = System.currentTimeMillis();
        if (p.enabled() && now - lastFaceAt >= p.intervalSec() * 1000L) {
            lastFaceAt = now;
            Enforcer.faceCheck(this, "定时复检");
        }
        if (now - lastPollAt >= 60_000L) {
            lastPollAt = now;
            RemoteCmd.pollAsync(this);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        running = false;
        h.removeCallbacks(loop);
        unregisterReceiver(pkgRx);
        unregisterReceiver(screenRx);
        super.onDestroy();
    }
}
