/*
 * Device-admin receiver whose only custom behaviour is the warning text returned when the user
 * asks to deactivate it.
 */
package com.pribefen.guard;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 设备管理员接收器（用于防卸载）。
 * 用户请求取消激活时，返回提示文案，说明关闭后将不再防卸载。
 */
public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return "关闭后「儿童守护」将不再防卸载，确定继续？";
    }
}
