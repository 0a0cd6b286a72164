/*
 * Static helpers manage two notification channels and the notifications posted on them. One is a
 * low-importance channel for an ongoing "listening" notification. The other is a high-importance
 * channel, with the default sound, lights and vibration, for keyword alerts.
 * createNotificationChannel creates each channel only if it is absent. sendLocalNotification calls
 * it when the alert channel is missing, then turns a JSON payload into a tap-to-open alert.
 * buildForegroundNotification only builds its notification and leaves posting it to the caller.
 */
package com.dalritor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知助手 - 拖车提醒器
 * 前台服务常驻通知 + 消息提醒通知通道
 */
public class TowNotifHelper {

    private static final String TAG = "TowNotifHelper"; // 日志标签
    private static final String CHANNEL_ID = "tow_reminder_foreground"; // 前台服务通道ID
    private static final String CHANNEL_NAME = "拖车提醒器后台服务"; // 前台服务通道名称
    private static final String CHANNEL_ID_ALERT = "tow_keyword_alert"; // 消息提醒通道ID
    private static final String CHANNEL_NAME_ALERT = "关键词提醒"; // 消息提醒通道名称

    // 创建通知通道
    public static void createNotificationChannel(Context context) { // 创建通知通道
        // Channels exist only from Android O, so older versions return without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // 前台服务持久通道 - 低重要性避免打扰
        if (nm.getNotificationChannel(CHANNEL_ID) == null) { // 不存在则创建
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("拖车提醒器后台通知监听服务");
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }

        // 关键词消息提醒通道 - 高重要性有声音提示
        if (nm.getNotificationChannel(CHANNEL_ID_ALERT) == null) { // 不存在则创建
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID_ALERT, CHANNEL_NAME_ALERT, NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("拖车提醒器消息通知");
            ch.enableLights(true);
            ch.enableVibration(true);
            // The alert channel uses the system default notification sound with notification-usage
            // audio attributes.
            ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            nm.createNotificationChannel(ch);
        }
        Log.d(TAG, "通知通道已创建");
    }

    // 构建前台服务通知
    public static Notification buildForegroundNotification(Context context) { // 构建前台通知
        Intent intent = new Intent();
        // The target class is named by a string, so a renamed activity is not caught at compile
        // time.
        intent.setClassName(context, "com.dalritor.app.MainActivity");
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of its task, delivering
        // the intent to it instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 here and 100 for alerts keep the two PendingIntents separate even though
        // their intents are equal.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle("拖车提醒器")
                .setContentText("正在监听群消息...")
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    // 发送本地关键词提醒通知
    public static void sendLocalNotification(Context context, JSONObject payload) { // 发送通知
        Log.d(TAG, "sendLocalNotification 被调用");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // 确保通道存在
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android O 以上需要通道
            if (nm.getNotificationChannel(CHANNEL_ID_ALERT) == null) { // 通道不存在则创建
                createNotificationChannel(context);
            }
        }

        try { // 构建通知内容
            // optString returns the given default when a key is missing; a null payload fails here
            // inside the try and is only logged.
            String groupName = payload.optString("group_name", "微信群"); // 群名称
            String category = payload.optString("category", "本地群"); // 所在群组
            String content = payload.optString("content", ""); // 消息内容
            // Null when the key is missing or not an array, in which case no keyword prefix is
            // built.
            JSONArray keywords = payload.optJSONArray("keywords"); // 匹配关键词

            // 构建关键词标签
            StringBuilder kwTags = new StringBuilder();
            // With keywords ["拖车","救援"] the prefix becomes "匹配：拖车·救援 · ", placed before the
            // message content.
            if (keywords != null && keywords.length() > 0) { // 有匹配关键词
                kwTags.append("匹配：");
                for (int i = 0; i < keywords.length(); i++) {
                    if (i > 0) kwTags.append("·");
                    // Non-string entries appear in their string form.
                    kwTags.append(keywords.optString(i));
                }
                kwTags.append(" · ");
            }

            Intent intent = new Intent();
            intent.setClassName(context, "com.dalritor.app.MainActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(context, 100, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String title = "拖车提醒 - " + category; // 通知标题
            
            // 构建通知正文（内容超过60字截断）
            String displayContent = content.length() > 60 ? content.substring(0, 60) + "..." : content;
            String fullText = kwTags.toString() + displayContent;

            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID_ALERT)
                    .setContentTitle(title)
                    .setContentText(fullText)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentIntent(pi)
                    .setAutoCancel(true);

            // The ID is the low 32 bits of the current millisecond time, so alerts posted in
            // different milliseconds stack rather than replace one another.
            nm.notify((int) System.currentTimeMillis(), builder.build());
            Log.i(TAG, "通知已发送: " + title + " | " + fullText);
        } catch (Exception e) {
            // Build or post failures are only logged, so callers cannot tell whether the alert
            // appeared.
            Log.e(TAG, "sendLocalNotification failed: " + e.getMessage());
        }
    }
}
