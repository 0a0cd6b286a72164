/*
 * Runs one plugin action chosen by system properties through a CordovaHost and prints the
 * callback's status and message. It then reports any activity the action started and any text it
 * asked to speak.
 */
package com.dalritor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * 示例：在 Robolectric 里像网页一样调用一次插件，打印回调结果及其在设备上做了什么。
 * mvn -q test -Dtest=PluginCallExample -Dsurefire.failIfNoSpecifiedTests=false -Daction=checkPermissionStatus -Dargs='[]'
 * -Danswer=denied 时拒绝插件请求的权限（默认授予）。
 */
@RunWith(RobolectricTestRunner.class)
public class PluginCallExample {

    @Test
    public void call() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission requests are granted unless answer is exactly denied.
        CordovaHost host = new CordovaHost(app, !"denied".equals(System.getProperty("answer")));
        String action = System.getProperty("action", "checkPermissionStatus");
        PluginResult result = host.exec("NotificationActionPlugin", action, System.getProperty("args", "[]"));
        // getStatus is an int, so success is judged against the OK ordinal.
        System.out.println("结果: " + (result.getStatus() == PluginResult.Status.OK.ordinal() ? "成功 " : "失败 ") + result.getMessage());

        Intent started = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity returns null when nothing was started.
        if (started != null) {
            System.out.println("启动的 Activity: action=" + started.getAction() + " data=" + started.getData()
                + " extras=" + (started.getExtras() != null ? started.getExtras().toString() : "无")
                + " component=" + started.getComponent());
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null) {
            // Speech stays queued until the engine reports ready, so init is fired by hand before
            // the spoken text is read.
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // 语音引擎就绪
            System.out.println("播报: " + shadowOf(tts).getLastSpokenText());
        }
    }
}
