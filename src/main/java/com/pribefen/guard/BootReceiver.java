/*
 * Starts the guard service through GuardService.start on every broadcast it receives, without
 * checking the action.
 */
package com.pribefen.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 开机自启守护服务。 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        GuardService.start(ctx);
    }
}
