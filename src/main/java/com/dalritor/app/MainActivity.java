package com.dalritor.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * 主界面 - 拖车提醒器
 * 加载 config.xml 中的启动页，并启动保活服务
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keep-alive service starts before the start page loads, so it runs even if the page
        // never finishes loading.
        TowKeepAliveService.startKeepAlive(this);
        // 启动页由 config.xml 的 <content src="index.html" /> 指定
        loadUrl(launchUrl);
    }
}
