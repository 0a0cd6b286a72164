/*
 * Speaks text with the platform TextToSpeech engine, using one static engine, ready flag and queue
 * guarded by the class lock. speak queues text and builds the engine on first use, and onInit then
 * flushes the queue in order on success or drops both engine and queue on failure.
 */
package com.dalritor.app;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音播报 - 拖车提醒器
 * 用系统 TextToSpeech 朗读文字；引擎就绪前要求的文字在就绪后播报
 */
public class TowAlertPlayer {

    private static final String TAG = "TowAlertPlayer";
    private static TextToSpeech tts = null;
    private static boolean ready = false;
    private static final List<String> pending = new ArrayList<>();

    public static synchronized void speak(Context context, String text) {
        if (ready) { tts.speak(text, TextToSpeech.QUEUE_ADD, null, "tow_alert"); return; }
        pending.add(text);
        if (tts == null) tts = new TextToSpeech(context.getApplicationContext(), TowAlertPlayer::onInit);
        // pending can be empty after the add only if onInit already ran inside the constructor. In
        // that case its tts = null was overwritten by the assignment above, so it is redone here.
        if (pending.isEmpty()) tts = null; // 构造中已同步回报失败：不留失败的引擎，下次重建
    }

    private static synchronized void onInit(int status) { // 引擎初始化结果
        if (status != TextToSpeech.SUCCESS) {
            Log.e(TAG, "语音引擎初始化失败: " + status);
            tts = null; pending.clear();
            return;
        }
        ready = true;
        for (String text : pending) tts.speak(text, TextToSpeech.QUEUE_ADD, null, "tow_alert");
        pending.clear();
    }
}
