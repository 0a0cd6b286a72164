/*
 * Robolectric checks for the parts Android starts on its own. They cover a connected listener
 * opening red-packet notifications, the keep-alive foreground service started and stopped through
 * its static helpers, the boot broadcast starting that service, and the channels and notifications
 * built by TowNotifHelper. Started activities and services are read back from the shadow
 * application.
 */
package com.dalritor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** 由 Android 启动的部分：红包跳转、保活服务、开机启动、通知助手 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPartsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** 系统向已连接的监听服务投递一条通知，返回因此启动的 Activity */
    private Intent post(TowNotificationListenerService svc, String pkg, String title, CharSequence text) {
        // The content intent targets pkg, so a started activity with that package shows the
        // notification's own content intent was sent.
        Intent open = new Intent(Intent.ACTION_VIEW).setPackage(pkg);
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText(text)
            .setContentIntent(PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE)).build();
        // Registering the notification as active and then posting the last entry of
        // getActiveNotifications imitates the system, which hands the listener the same record it
        // lists. The helper returns null when nothing was started.
        shadowOf(svc).addActiveNotification(pkg, 1, n);
        StatusBarNotification[] active = svc.getActiveNotifications();
        svc.onNotificationPosted(active[active.length - 1]);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void redPacketNotificationFromWeChatIsOpened() throws Exception {
        TowNotificationListenerService svc = Robolectric.buildService(TowNotificationListenerService.class).create().get();
        svc.onListenerConnected();
        try {
            // A red-packet marker in the text opens the notification, and so does a title carrying
            // the greeting or styled Spanned text. Ordinary chat text and other packages open
            // nothing.
            assertEquals("com.tencent.mm", post(svc, "com.tencent.mm", "拖车群", "[微信红包]恭喜发财，大吉大利").getPackage());
            assertNotNull(post(svc, "com.tencent.mm", "恭喜发财", "[图片]"));
            assertNotNull(post(svc, "com.tencent.mm", "拖车群", Html.fromHtml("<b>[微信红包]</b>恭喜发财", 0)));
            assertNull(post(svc, "com.tencent.mm", "拖车群", "晚上吃什么"));
            assertNull(post(svc, "com.other", "拖车群", "[微信红包]恭喜发财"));

            // The arguments are [notify, jump], so with jump off the same red-packet notification
            // no longer starts anything.
            new CordovaHost(app, false).exec("NotificationActionPlugin", "setRedPacketConfig", "[true,false]");
            assertNull(post(svc, "com.tencent.mm", "拖车群", "[微信红包]恭喜发财"));
        } finally {
            // Disconnecting in finally clears the static instance even when an assertion fails, so
            // it cannot leak into other tests.
            svc.onListenerDisconnected();
        }
    }

    @Test
    public void keepAliveRunsInForegroundUntilStopped() {
        TowKeepAliveService.startKeepAlive(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TowKeepAliveService.ACTION_START, start.getAction());
        // The service is driven with the exact intent startKeepAlive sent, so the start path runs
        // as it would on a device.
        ServiceController<TowKeepAliveService> controller = Robolectric.buildService(TowKeepAliveService.class, start).create().startCommand(0, 1);
        TowKeepAliveService svc = controller.get();

        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("拖车提醒器", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("tow_keepalive_channel", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("tow_keepalive_channel").getImportance());
        assertEquals("com.dalritor.app.MainActivity", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        TowKeepAliveService.stopKeepAlive(app);
        // stopKeepAlive also goes through startService with a second intent. Delivering it to the
        // same running service must end foreground mode and stop the service itself.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void bootCompletedStartsKeepAlive() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, which must be idled before the receiver's
        // startService can be observed.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TowKeepAliveService.class.getName(), started.getComponent().getClassName());
        assertEquals(TowKeepAliveService.ACTION_START, started.getAction());
    }

    @Test
    public void notifHelperChannelsForegroundAndKeywordAlert() throws Exception {
        TowNotifHelper.createNotificationChannel(app);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("tow_reminder_foreground").getImportance());
        NotificationChannel alert = nm.getNotificationChannel("tow_keyword_alert");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alert.getImportance());
        assertNotNull(alert.getSound());

        Notification fg = TowNotifHelper.buildForegroundNotification(app);
        assertTrue((fg.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("com.dalritor.app.MainActivity", shadowOf(fg.contentIntent).getSavedIntent().getComponent().getClassName());

        // The sample is 12 characters, so six copies give 72, more than the 60 kept in the alert.
        // The expected text is therefore the matched keywords joined by a middle dot, then the
        // first 60 characters and an ellipsis.
        String longContent = "高速路口有车抛锚需要拖车".repeat(6);
        TowNotifHelper.sendLocalNotification(app, new JSONObject()
            .put("category", "拖车群").put("content", longContent).put("keywords", new JSONArray("[\"拖车\",\"抛锚\"]")));
        Notification alert1 = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("拖车提醒 - 拖车群", alert1.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("匹配：拖车·抛锚 · " + longContent.substring(0, 60) + "...", alert1.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("tow_keyword_alert", alert1.getChannelId());

        // Clearing first makes get(0) the new alert. Without a category or keywords, the title
        // falls back to the local group name and short content is shown whole.
        nm.cancelAll();
        TowNotifHelper.sendLocalNotification(app, new JSONObject().put("content", "短消息"));
        Notification alert2 = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("拖车提醒 - 本地群", alert2.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("短消息", alert2.extras.getString(Notification.EXTRA_TEXT));
    }
}
