package com.pribefen.guard;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/** 无障碍服务：窗口切换时把前台包名交给 Enforcer；拦截后回桌面。 */
public class GuardAccessibilityService extends AccessibilityService {
    private static volatile GuardAccessibilityService running;

    @Override protected void onServiceConnected() { running = this; }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e == null || e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        if (e.getPackageName() == null) return;
        Enforcer.onForeground(this, e.getPackageName().toString());
    }

    @Override public void onInterrupt() {}

    @Override public void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }

    /** 回桌面；服务没在运行时什么也不做。 */
    public static void goHome() {
        GuardAccessibilityService s = running;
        if (s != null) s.performGlobalAction(GLOBAL_ACTION_HOME);
    }
}
