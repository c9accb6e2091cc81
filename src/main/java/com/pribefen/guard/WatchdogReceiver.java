package com.pribefen.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 看门狗：收到广播时若 GuardService 未运行，则重新启动它。
 */
public class WatchdogReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!GuardService.running) {
            GuardService.start(context);
        }
    }
}
