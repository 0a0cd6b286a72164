/*
 * Keeps the app alive in the background through a foreground service that shows an ongoing,
 * silent, low-importance notification. startKeepAlive and stopKeepAlive both send an intent
 * carrying an action to onStartCommand. The stop action takes the service out of the foreground
 * and ends it. Any other intent, including the null one sent on a system restart, posts the
 * ongoing notification. onCreate runs before the first onStartCommand, so the channel already
 * exists when the notification is posted on it.
 */
package com.dalritor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * TowKeepAliveService - 拖车提醒器保活前台服务
 * 
 * 策略:
 *   - 低重要性通知通道(IMPORTANCE_LOW),无声音、无震动、无角标
 *   - 常驻通知,点击打开应用
 */
public class TowKeepAliveService extends Service {

    private static final String TAG = "TowKeepAlive";
    public static final String ACTION_START = "com.dalritor.app.START_KEEPALIVE";
    public static final String ACTION_STOP = "com.dalritor.app.STOP_KEEPALIVE";
    /**
     * A fixed ID means repeated start requests replace the single ongoing notification instead of
     * adding more.
     */
    private static final int FOREGROUND_NOTIF_ID = 8888;
    private static final String CHANNEL_ID_FG = "tow_keepalive_channel";
    private static final String CHANNEL_NAME_FG = "拖车提醒器后台服务";

    // —— 启动服务 ——
    public static void startKeepAlive(Context context) {
        try {
            Intent intent = new Intent(context, TowKeepAliveService.class);
            intent.setAction(ACTION_START);
            // From Android O a background start must go through startForegroundService, which
            // obliges the service to call startForeground shortly afterwards; onStartCommand does
            // this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            Log.i(TAG, "前台保活服务已请求启动");
        } catch (Exception e) {
            Log.e(TAG, "启动保活服务失败: " + e.getMessage());
        }
    }

    // —— 停止服务 ——
    public static void stopKeepAlive(Context context) {
        try {
            Intent intent = new Intent(context, TowKeepAliveService.class);
            intent.setAction(ACTION_STOP);
            // Stop is sent through startService so that onStartCommand handles it. If the service
            // is not running, it is created first and then stops itself.
            context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "停止保活服务失败: " + e.getMessage());
        }
    }

    // —— 服务生命周期 ——
    @Override
    public void onCreate() { // 服务创建
        super.onCreate();
        createForegroundChannel();
        Log.i(TAG, "保活服务已创建");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { // 服务启动
        // The intent is null when the system recreates the service after START_STICKY, so that
        // case falls through to a foreground start.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            // Passing true also removes the ongoing notification.
            stopForeground(true);
            stopSelf();
            // NOT_STICKY keeps the system from recreating the service after a deliberate stop.
            return START_NOT_STICKY;
        }
        startForegroundWithNotification();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // —— 前台服务通道 ——
    private void createForegroundChannel() { // 创建前台服务通知通道
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        // 前台服务通道 - 低重要性+不提示声音
        if (nm.getNotificationChannel(CHANNEL_ID_FG) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID_FG, CHANNEL_NAME_FG, NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("拖车提醒器后台运行服务");
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            // A null sound URI makes the channel silent.
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    private void startForegroundWithNotification() { // 启动前台服务通知
        try {
            // This can be null if the package has no launcher activity, so an empty Intent is used
            // as a fallback below.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent, and FLAG_IMMUTABLE
            // stops whoever fires it from altering the wrapped intent.
            PendingIntent pi = PendingIntent.getActivity(
                    this, 0, launchIntent != null ? launchIntent : new Intent(),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, CHANNEL_ID_FG);
            } else {
                builder = new Notification.Builder(this);
                // Before O there are no channels, so low priority is set on the notification
                // itself.
                builder.setPriority(Notification.PRIORITY_LOW);
            }

            // The type stays NONE below Q and becomes DATA_SYNC on Q and above.
            int types = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                types = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            }

            Notification notification = builder
                    .setContentTitle("拖车提醒器")
                    .setContentText("正在运行中...")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentIntent(pi)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build();

            // On Q and above the type is always DATA_SYNC here, so the typed startForeground runs
            // there and the two-argument form runs only on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && types != android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE) {
                startForeground(FOREGROUND_NOTIF_ID, notification, types);
            } else {
                startForeground(FOREGROUND_NOTIF_ID, notification);
            }
            Log.i(TAG, "前台服务已启动 - 常驻通知已显示");
        } catch (Exception e) {
            // Any failure to build or post the notification is only logged.
            Log.e(TAG, "启动前台服务失败: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "保活服务已销毁");
    }
}
