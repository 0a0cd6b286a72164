/*
 * Watches notifications from the com.tencent.mm package and treats any whose title plus body text
 * contains 红包 or 恭喜发财 as a red-packet message. For such a message, handle reads two switches from
 * the tow_notification_config_v2 preferences. When the jump switch is on, it fires the
 * notification's own contentIntent, which has the same effect as tapping it. extractText supplies
 * the body text by falling back through several notification extras.
 */
package com.dalritor.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

/**
 * 微信红包处理模块 - 拖车提醒器
 * 监听微信通知栏中的红包消息，按配置自动跳转
 *
 * 原理：触发微信通知自带的 contentIntent (PendingIntent)，
 * 效果等同于点击该通知
 */
public class RedPacketHandler {

    private static final String TAG = "RedPacketHandler";
    private static final String PREFS_NAME = "tow_notification_config_v2";
    private static final String KEY_RP_NOTIFY = "red_packet_notify";
    private static final String KEY_RP_JUMP = "red_packet_jump";

    /**
     * 分析微信通知，判断是否为红包消息
     * 如果是且"自动跳转"开启，则执行 PendingIntent 跳转到微信
     */
    public static void handle(Context context, StatusBarNotification sbn) {
        // Null inputs return silently before anything is logged.
        if (context == null || sbn == null) return;

        // Every failure below is caught and only logged, including a
        // PendingIntent.CanceledException from send(), so callers never see an exception.
        try {
            // 只处理微信通知
            if (!"com.tencent.mm".equals(sbn.getPackageName())) return;

            Notification notification = sbn.getNotification();
            if (notification == null) return;

            // 获取标题和文本用于关键词过滤
            String title = "";
            if (notification.extras != null) {
                // The "" default means an absent title yields an empty string rather than null.
                title = notification.extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
            }
            String text = extractText(notification);

            // Title and body are joined with a space so one keyword check covers both, e.g. title
            // "家族群" with text "[微信红包]恭喜发财" matches.
            String fullContent = (title != null ? title : "") + " " + (text != null ? text : "");
            // Only the first 40 characters of the body are logged; Math.min keeps substring in
            // range for shorter text.
            Log.i(TAG, "收到微信通知 title=[" + title + "] text=[" + (text != null ? text.substring(0, Math.min(text.length(), 40)) : "") + "]");

            // 判断是否为红包消息
            boolean isRedPacket = fullContent.contains("红包")
                    || fullContent.contains("恭喜发财");

            if (!isRedPacket) return;

            // 读取配置
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The notify switch defaults to true when it has never been written.
            boolean notify = prefs.getBoolean(KEY_RP_NOTIFY, true);
            // 跳转开关：默认 true（未设置时也启用）
            boolean jump = true;
            // An unset jump key leaves jump true; once the key exists the stored value wins, so
            // the false default is never used.
            if (prefs.contains(KEY_RP_JUMP)) {
                jump = prefs.getBoolean(KEY_RP_JUMP, false);
            }
            Log.i(TAG, "红包消息 detected notify=" + notify + " jump=" + jump + " containsJump=" + prefs.contains(KEY_RP_JUMP));

            // 自动跳转到微信
            if (jump) {
                // 尝试通过 PendingIntent 跳转到微信
                PendingIntent contentIntent = notification.contentIntent;
                Log.i(TAG, "尝试跳转 contentIntent=" + (contentIntent != null ? "not null" : "null"));
                if (contentIntent != null) {
                    // Runs the intent exactly as WeChat built it; this throws CanceledException if
                    // WeChat has already cancelled it.
                    contentIntent.send();
                    Log.i(TAG, "红包自动跳转已触发(PendingIntent.send)");
                } else {
                    Log.w(TAG, "contentIntent 为 null,无法跳转");
                }
            } else {
                Log.w(TAG, "红包跳转开关=false,不跳转(检查settings是否同步到原生)");
            }

        } catch (Exception e) {
            Log.e(TAG, "handle异常: " + e.getMessage(), e);
        }
    }

    /**
     * 从通知中提取文本内容
     */
    private static String extractText(Notification notification) {
        // Tries EXTRA_TEXT, then EXTRA_BIG_TEXT, then the last entry of EXTRA_TEXT_LINES, then
        // tickerText, returning the first non-empty one.
        try {
            if (notification.extras != null) {
                String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT, "").toString();
                if (TextUtils.isEmpty(text)) {
                    text = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT, "").toString();
                }
                if (!TextUtils.isEmpty(text)) return text;

                CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (lines != null && lines.length > 0) {
                    return lines[lines.length - 1].toString();
                }
            }
            if (notification.tickerText != null) {
                return notification.tickerText.toString();
            }
        } catch (Exception e) {
            // ignore
        }
        // Returns an empty string when every source is absent or a lookup throws, so handle gets a
        // non-null value.
        return "";
    }
}
