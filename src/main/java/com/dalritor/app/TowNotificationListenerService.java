/*
 * Bound by the system once notification access is granted. While connected it exposes itself
 * through the static instance so other code can read active notifications, and it passes each
 * posted notification to RedPacketHandler.
 */
package com.dalritor.app;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * 通知监听服务 - 拖车提醒器
 * 用户授予通知使用权后由系统绑定；保存已连接的实例供 launchApp 读取活跃通知，
 * 新通知交给 RedPacketHandler 处理
 */
public class TowNotificationListenerService extends NotificationListenerService {

    private static final String TAG = "TowNotifListener";
    private static TowNotificationListenerService instance = null;

    public static TowNotificationListenerService getInstance() { return instance; }

    @Override
    public void onListenerConnected() { // 系统已连接
        super.onListenerConnected();
        // The instance is cleared again on disconnect, so getInstance returns null whenever the
        // listener is not bound.
        instance = this;
        Log.i(TAG, "通知监听已连接");
    }

    @Override
    public void onListenerDisconnected() { // 系统已断开
        super.onListenerDisconnected();
        instance = null;
        Log.i(TAG, "通知监听已断开");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) { // 收到新通知
        RedPacketHandler.handle(this, sbn);
    }
}
