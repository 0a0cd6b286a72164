/*
 * Drives each NotificationActionPlugin action through a CordovaHost, as the page's cordova.exec
 * would. Each check covers both the callback result and what the plugin did on the device: started
 * activities, stored preferences and spoken text. Every call builds a fresh host that denies
 * permission requests, except where a granting host is used on purpose. Static state in the
 * listener service and TowAlertPlayer outlives a single test.
 */
package com.dalritor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Html;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTextToSpeech;

/** 插件各操作：经 config.xml 建出的 PluginManager 调用，如同网页的 cordova.exec */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // TowAlertPlayer 的引擎是静态的：引擎失败的用例在 speakSpeaks… 之前，结束时引擎已清空
public class PluginActionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void disconnectListener() {
        // Otherwise the listener's static instance would survive into later tests and give
        // launchApp stale active notifications.
        if (TowNotificationListenerService.getInstance() != null) TowNotificationListenerService.getInstance().onListenerDisconnected();
    }

    private PluginResult call(String action, String args) throws Exception {
        return new CordovaHost(app, false).exec("NotificationActionPlugin", action, args);
    }

    private static void assertOk(String expected, PluginResult r) {
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
        assertEquals(expected, r.getStrMessage());
    }

    private static void assertError(String expected, PluginResult r) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        assertEquals(expected, r.getStrMessage());
    }

    private Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }

    @Test
    public void checkPermissionStatusReportsBrandAndPermissions() throws Exception {
        // Under Robolectric's default build the manufacturer is no known brand, so brand is other.
        // Notification posting counts as allowed, while listener access and CALL_PHONE are not
        // held.
        JSONObject r = new JSONObject(call("checkPermissionStatus", "[]").getMessage());
        assertEquals("other", r.getString("brand"));
        JSONObject p = r.getJSONObject("permissions");
        assertFalse(p.getBoolean("notificationListener"));
        assertFalse(p.getBoolean("callPhone"));
        assertTrue(p.getBoolean("notifications"));

        // The listener is enabled by writing its package/class component name to the secure
        // setting the plugin reads.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
            "com.dalritor.app/com.dalritor.app.TowNotificationListenerService");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowBuild.setManufacturer("HONOR");
        r = new JSONObject(call("checkPermissionStatus", "[]").getMessage());
        // The manufacturer is reported lower-cased, and a sub-brand such as Redmi is reported
        // under its parent brand.
        assertEquals("honor", r.getString("brand"));
        assertEquals("honor", r.getString("manufacturer"));
        assertTrue(r.getJSONObject("permissions").getBoolean("notificationListener"));
        assertTrue(r.getJSONObject("permissions").getBoolean("callPhone"));
        ShadowBuild.setManufacturer("Redmi");
        assertEquals("xiaomi", new JSONObject(call("checkPermissionStatus", "[]").getMessage()).getString("brand"));
    }

    private Notification notification(CharSequence title, CharSequence text, String marker) {
        // The distinct request codes from marker.hashCode keep the PendingIntents apart. Intents
        // that differ only in extras count as equal for PendingIntent matching, so one shared code
        // would return the first PendingIntent with its marker.
        Intent open = new Intent(Intent.ACTION_VIEW).putExtra("marker", marker);
        return new Notification.Builder(app, "c").setContentTitle(title).setContentText(text)
            .setContentIntent(PendingIntent.getActivity(app, marker.hashCode(), open, PendingIntent.FLAG_IMMUTABLE)).build();
    }

    @Test
    public void launchAppSendsMatchingOrNewestNotificationElseLauncher() throws Exception {
        TowNotificationListenerService svc = Robolectric.buildService(TowNotificationListenerService.class).create().get();
        svc.onListenerConnected();
        // Four active notifications are added: a styled one, the matching one and the last-added
        // one for WeChat, then one for another package with the same title and text that must
        // never be picked for com.tencent.mm.
        shadowOf(svc).addActiveNotification("com.tencent.mm", 0, notification(Html.fromHtml("<b>救援群</b>", 0), Html.fromHtml("<b>隧道口</b>追尾需要拖车", 0), "styled"));
        shadowOf(svc).addActiveNotification("com.tencent.mm", 1, notification("拖车群", "高速路口有车抛锚需要拖车", "match"));
        shadowOf(svc).addActiveNotification("com.tencent.mm", 2, notification("家人群", "晚上吃什么", "newest"));
        shadowOf(svc).addActiveNotification("com.other", 3, notification("拖车群", "高速路口有车抛锚需要拖车", "other"));

        // The arguments are package, title and a piece of the text. A match sends that
        // notification's content intent and answers ok_match, which is read back through the
        // marker extra.
        assertOk("ok_match", call("launchApp", "[\"com.tencent.mm\", \"拖车群\", \"高速路口有车抛锚\"]"));
        assertEquals("match", nextStarted().getStringExtra("marker"));
        assertOk("ok_match", call("launchApp", "[\"com.tencent.mm\", \"救援群\", \"隧道口追尾\"]")); // 带样式的标题和正文
        assertEquals("styled", nextStarted().getStringExtra("marker"));
        // With no title and text, or with ones that match nothing, the last-added WeChat
        // notification is sent and the answer is plain ok.
        assertOk("ok", call("launchApp", "[\"com.tencent.mm\"]"));
        assertEquals("newest", nextStarted().getStringExtra("marker"));
        assertOk("ok", call("launchApp", "[\"com.tencent.mm\", \"无关\", \"完全不相干的内容\"]"));
        assertEquals("newest", nextStarted().getStringExtra("marker"));

        // 无该包的活跃通知：启动其启动页；未安装：app_not_found
        assertOk("ok_fallback", call("launchApp", "[\"com.dalritor.app\"]"));
        // The app's own package has no active notification here, so its launch activity is started
        // instead.
        assertEquals("com.dalritor.app.MainActivity", nextStarted().getComponent().getClassName());
        assertError("app_not_found", call("launchApp", "[\"com.not.installed\"]"));
        assertError("包名为空", call("launchApp", "[\"\"]"));

        svc.onListenerDisconnected();
        assertNull(TowNotificationListenerService.getInstance());
        // With the instance gone, launchApp still answers by launching the package's launch
        // activity.
        assertOk("ok_fallback", call("launchApp", "[\"com.dalritor.app\"]"));
    }

    @Test
    public void dialPhoneCallsWithPermissionElseAsksAndFallsBackToDialler() throws Exception {
        // The denying host refuses CALL_PHONE, so the plugin opens the dialler with a tel: URI and
        // answers dial_only.
        assertOk("dial_only", call("dialPhone", "[\"10086\"]")); // 请求被拒绝
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // The granting host also grants the permission in the shadow application, which is why the
        // next call, on a denying host, places the call at once.
        assertOk("ok", new CordovaHost(app, true).exec("NotificationActionPlugin", "dialPhone", "[\"10086\"]"));
        assertEquals(Intent.ACTION_CALL, nextStarted().getAction());
        assertOk("ok", call("dialPhone", "[\"12122\"]")); // 已授予，不再请求
        assertEquals("tel:12122", nextStarted().getDataString());
        assertError("号码为空", call("dialPhone", "[\"\"]"));
    }

    @Test
    public void setRedPacketConfigStoresWhatRedPacketHandlerReads() throws Exception {
        assertOk("ok", call("setRedPacketConfig", "[true,false]"));
        // Defaults opposite to the stored values prove both flags were written: notify comes from
        // the first argument and jump from the second.
        SharedPreferences prefs = app.getSharedPreferences("tow_notification_config_v2", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("red_packet_notify", false));
        assertFalse(prefs.getBoolean("red_packet_jump", true));
    }

    @Test
    public void openPermissionSettingOpensEachScreen() throws Exception {
        // Each row holds the setting key, the expected intent action and the expected data URI,
        // with null where none is set. An unknown key falls back to the app details screen.
        String[][] cases = {
            { "notification_listener", "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", null },
            { "app_detail", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.dalritor.app" },
            { "overlay", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:com.dalritor.app" },
            { "notification", Settings.ACTION_APP_NOTIFICATION_SETTINGS, null },
            { "battery", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:com.dalritor.app" },
            { "other", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.dalritor.app" },
        };
        for (String[] c : cases) {
            assertOk("ok", call("openPermissionSetting", "[\"" + c[0] + "\"]"));
            Intent i = nextStarted();
            // The key serves as the assertion message, so a failure names its row.
            assertEquals(c[0], c[1], i.getAction());
            assertEquals(c[0], c[2], i.getDataString());
        }
        assertError("参数错误", call("openPermissionSetting", "[\"\"]"));
    }

    @Test
    public void speakSpeaksTextOnceEngineIsReady() throws Exception {
        // The engine is not ready yet, so the text is only queued. Firing the shadow's init
        // listener with SUCCESS must then speak it.
        assertOk("ok", call("speak", "[\"拖车来了\"]"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("拖车来了", shadowOf(tts).getLastSpokenText());
        // Once the engine is ready, text is spoken directly on the same engine.
        assertOk("ok", call("speak", "[\"再说一遍\"]"));
        assertEquals("再说一遍", shadowOf(tts).getLastSpokenText());
    }

    /** 没有可用语音引擎的设备：TextToSpeech 在构造中就回报失败 */
    @Implements(TextToSpeech.class)
    public static class ShadowMissingEngine extends ShadowTextToSpeech {
        /**
         * Calls the listener with ERROR from inside the constructor, before the new TextToSpeech
         * is returned to its caller, like a device with no speech engine.
         */
        @Implementation
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine, String packageName, boolean useFallback) {
            super.__constructor__(context, listener, engine, packageName, useFallback);
            listener.onInit(TextToSpeech.ERROR);
        }
    }

    @Test
    @Config(shadows = ShadowMissingEngine.class)
    public void speakMakesNewEngineAfterOneFailedAtOnce() throws Exception {
        assertOk("ok", call("speak", "[\"拖车来了\"]"));
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertOk("ok", call("speak", "[\"再说一遍\"]"));
        // The failed engine was dropped, so the second speak builds a different instance.
        assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void openUrlViewsTheUrl() throws Exception {
        // The URL is opened with a plain ACTION_VIEW intent that carries it as data.
        assertOk("ok", call("openUrl", "[\"https://example.com/a\"]"));
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/a", i.getDataString());
    }

    @Test
    public void unknownActionAnswersError() throws Exception {
        // Unknown actions still answer through the callback, with an error that names the action.
        assertError("未知操作: foo", call("foo", "[]"));
    }
}
