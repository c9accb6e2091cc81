/*
 * When protection is enabled and the device is in child mode, a newly installed app that has a
 * launcher entry gets a block rule with a 30-minute limit value. The install time and package are
 * then stored, and Enforcer is asked to notify the parent. Any exception is swallowed, so the
 * broadcast never crashes the app.
 */
package com.pribefen.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听 PACKAGE_ADDED 广播。
 *
 * 管理模式下孩子新装的可启动应用默认标记为禁止使用，
 * 记录安装请求并通知家长，由家长决定是否放行。
 */
public class PackageAddedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        try {
            String action = intent.getAction();
            if (!Intent.ACTION_PACKAGE_ADDED.equals(action)) return;
            if (intent.getData() == null) return;
            String pkg = intent.getData().getSchemeSpecificPart();
            if (pkg == null || pkg.length() == 0) return;
            // Skips this app's own package, so installing itself never puts a rule on itself.
            if (pkg.equals(c.getPackageName())) return;
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return; // 升级安装不拦

            Prefs p = Prefs.get(c);
            if (!p.enabled()) return;
            if (p.mode() != Prefs.MODE_CHILD) return;

            // 仅拦「可启动」应用（有 launch intent）
            android.content.pm.PackageManager pm = c.getPackageManager();
            if (pm.getLaunchIntentForPackage(pkg) == null) return;

            // 立即标记为 BLOCK（默认拦；家长批准才放）
            p.setRule(pkg, Prefs.RULE_BLOCK, 30);
            // Written through raw() under the same keys that Prefs.installReqAt() and
            // installReqPkg() read back, in one apply.
            p.raw().edit()
                    .putLong("installReqAt", System.currentTimeMillis())
                    .putString("installReqPkg", pkg)
                    .apply();

            // 通知家长
            Enforcer.notifyInstallRequest(c, p, pkg);
        } catch (Throwable ignored) {}
    }
}
