/*
 * Hosts the app's Cordova plugins without an activity. The constructor reads res/xml/config.xml
 * with Cordova's parser and builds a web view and PluginManager from it, and exec calls a plugin's
 * execute with a callback that records the result. Permission requests are answered at once with
 * the fixed grant-or-deny choice passed in.
 */
package com.dalritor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cordova 活动一侧的替身（示例与测试共用）。
 * Robolectric 下无法创建 CordovaActivity，这里以应用 Context 实现 CordovaInterface：
 * 权限检查读应用已授予的权限，权限请求按运行者给的回答（授予或拒绝）应答；
 * 插件由 Cordova 自己的 ConfigXmlParser（res/xml/config.xml）、CordovaWebViewImpl 与 PluginManager 接上。
 */
public class CordovaHost implements CordovaInterface {

    private final Application app;
    /**
     * This answer is given to every permission request and stays fixed for the host's lifetime.
     */
    private final boolean grantRequests;
    private final CordovaWebView webView;
    private final PluginManager pluginManager;
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    public CordovaHost(Application app, boolean grantRequests) {
        this.app = app;
        this.grantRequests = grantRequests;
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(app);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(app, parser.getPreferences()));
        pluginManager = new PluginManager(webView, this, parser.getPluginEntries());
    }

    /** 像网页的 cordova.exec(ok, fail, service, action, args) 一样调用插件，返回回调收到的结果 */
    public PluginResult exec(String service, String action, String rawArgs) throws JSONException {
        // A one-element array lets the anonymous callback store the result. exec returns null if
        // the plugin answers only after execute returns.
        PluginResult[] result = new PluginResult[1];
        CallbackContext cb = new CallbackContext("host", webView) {
            @Override
            public void sendPluginResult(PluginResult r) { result[0] = r; }
        };
        pluginManager.getPlugin(service).execute(action, rawArgs, cb);
        return result[0];
    }

    @Override
    public boolean hasPermission(String permission) {
        return app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        requestPermissions(plugin, requestCode, new String[] { permission });
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        int[] results = new int[permissions.length];
        // Every permission in a request gets the same answer. Granting also updates the shadow
        // application, so a later hasPermission check sees the permission as held and the plugin
        // need not ask again.
        java.util.Arrays.fill(results, grantRequests ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grantRequests) shadowOf(app).grantPermissions(permissions);
        try {
            // The plugin's callback runs synchronously, before requestPermissions returns. Its
            // checked JSONException is rethrown unchecked because the interface method does not
            // declare it.
            plugin.onRequestPermissionResult(requestCode, permissions, results);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Context getContext() { return app; }

    /**
     * No activity exists under Robolectric, so plugins reach the application through getContext
     * instead.
     */
    @Override
    public AppCompatActivity getActivity() { return null; }

    @Override
    public ExecutorService getThreadPool() { return threadPool; }

    @Override
    public Object onMessage(String id, Object data) { return null; }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Any plugin path that needs an activity result fails loudly here.
        throw new UnsupportedOperationException("no activity");
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) { }
}
