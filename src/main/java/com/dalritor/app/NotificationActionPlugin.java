/*
 * Exposes native actions to a Cordova web page: execute maps each action name to a private
 * handler, and that handler answers through the given CallbackContext. launchApp first tries to
 * send the content intent of an active notification from the target package, found through
 * TowNotificationListenerService's instance and ranked by text similarity, and falls back to the
 * package's launch intent. dialPhone places a call when CALL_PHONE is held; otherwise it stores
 * the request in dialCallback and pendingPhone, and onRequestPermissionResult finishes it. Other
 * handlers report permission state, open settings pages, save two flags, open a URL or pass text
 * to TowAlertPlayer.
 */
package com.dalritor.app;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one dial request can wait for a permission answer at a time: a second dialPhone before the
 * answer overwrites the stored callback and number, so only the latest callback receives a result.
 */
public class NotificationActionPlugin extends CordovaPlugin {

    private static final String TAG       = "NotifActionPlugin";
    /**
     * Request code passed to PermissionHelper and matched in onRequestPermissionResult, so that
     * only the dial permission reply resumes a stored call.
     */
    private static final int    CALL_PHONE_REQ = 100;

    /**
     * Set together with pendingPhone in dialPhone, and read and cleared together in
     * onRequestPermissionResult; both are null when no permission request is open.
     */
    private CallbackContext dialCallback = null;
    private String          pendingPhone = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(TAG, "通知动作插件已初始化");
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext cb) {
        Log.i(TAG, "execute: action=" + action);
        try {
            // Each handler catches its own exceptions and returns true after answering cb, so
            // false comes back only for an unrecognised action name or an exception that escapes a
            // handler.
            if ("launchApp".equals(action))               return launchApp(args, cb);
            if ("dialPhone".equals(action))               return dialPhone(args, cb);
            if ("setRedPacketConfig".equals(action))      return setRedPacketConfig(args, cb);
            if ("checkPermissionStatus".equals(action))   return checkPermissionStatus(args, cb);
            if ("openPermissionSetting".equals(action))   return openPermissionSetting(args, cb);
            if ("speak".equals(action))                   return speakText(args, cb);
            if ("openUrl".equals(action))                 return openUrl(args, cb);
            Log.w(TAG, "未知操作: " + action);
            cb.error("未知操作: " + action);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "execute异常: " + e.getMessage(), e);
            cb.error("插件异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检测各厂商品牌和关键权限状态，供前端展示权限自检卡片。
     *
     * 返回 JSON 示例：
     * {
     *   "brand": "xiaomi",          // xiaomi/vivo/huawei/honor/oppo/samsung/meizu/other
     *   "manufacturer": "xiaomi",
     *   "permissions": {
     *     "notificationListener": true,    // 通知使用权
     *     "notifications": true,           // 通知总开关
     *     "overlay": true,                 // 悬浮窗权限（Android 6.0+）
     *     "callPhone": true                // 拨号权限
     *   }
     * }
     */
    private boolean checkPermissionStatus(CordovaArgs args, CallbackContext cb) {
        try {
            Context ctx = webView.getContext();
            // Every early exit still returns true, because the error has already been delivered
            // through cb.
            if (ctx == null) { cb.error("context_null"); return true; }

            // A null manufacturer becomes "", which matches no test and yields "other".
            String mfr = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
            String brand;
            // The substring tests run in order and the first match wins. The third branch checks a
            // second time to choose between its two labels, and the fourth folds three substrings
            // into one label. The raw lowercased string is still returned as manufacturer, so the
            // page can tell apart makers that share a label.
            if      (mfr.contains("xiaomi") || mfr.contains("redmi")) brand = "xiaomi";
            else if (mfr.contains("vivo"))                             brand = "vivo";
            else if (mfr.contains("huawei") || mfr.contains("honor"))  brand = mfr.contains("honor") ? "honor" : "huawei";
            else if (mfr.contains("oppo") || mfr.contains("realme") || mfr.contains("oneplus"))
                                                                       brand = "oppo";
            else if (mfr.contains("samsung"))                          brand = "samsung";
            else if (mfr.contains("meizu"))                            brand = "meizu";
            else                                                        brand = "other";

            JSONObject result = new JSONObject();
            result.put("brand", brand);
            result.put("manufacturer", mfr);

            JSONObject perms = new JSONObject();

            // 1. 通知使用权（NotificationListenerService）
            String enabledListeners = android.provider.Settings.Secure.getString(
                ctx.getContentResolver(), "enabled_notification_listeners");
            // The secure setting lists enabled listeners as flattened "package/class" names, so
            // the full flattened name of the app's listener component is searched for as a
            // substring.
            String flatCn = new ComponentName(ctx.getPackageName(),
                "com.dalritor.app.TowNotificationListenerService").flattenToString();
            // A null setting, meaning no listener is enabled at all, reports false.
            boolean listenerEnabled = enabledListeners != null
                && (enabledListeners.contains(flatCn));
            perms.put("notificationListener", listenerEnabled);
            android.util.Log.i(TAG, "通知使用权: " + listenerEnabled + " (flatCn=" + flatCn + ")");

            // 2. 通知总开关（API 24+ 用 NotificationManager.areNotificationsEnabled）
            boolean notifEnabled = true;
            // Below API 24 the system cannot be asked, so the flag stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // A missing NotificationManager counts as disabled.
                notifEnabled = nm != null && nm.areNotificationsEnabled();
            }
            perms.put("notifications", notifEnabled);

            // 3. 悬浮窗权限（Android 6.0+）
            boolean overlay = true;
            // Below API 23 there is no runtime overlay check, and the permission is reported as
            // held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                overlay = android.provider.Settings.canDrawOverlays(ctx);
            }
            perms.put("overlay", overlay);

            // 4. 拨号权限（Cordova PermissionHelper）
            boolean callPhone = PermissionHelper.hasPermission(this, Manifest.permission.CALL_PHONE);
            perms.put("callPhone", callPhone);

            result.put("permissions", perms);
            android.util.Log.i(TAG, "checkPermissionStatus: brand=" + brand + " perms=" + perms.toString());

            cb.success(result);
            return true;
        } catch (Exception e) {
            android.util.Log.e(TAG, "checkPermissionStatus异常: " + e.getMessage(), e);
            cb.error("检测失败: " + e.getMessage());
            // Failures still return true, because the error is reported through cb rather than by
            // the return value.
            return true;
        }
    }

    /**
     * 跳转对应权限设置页。
     * args[0] = permission type string: "notification_listener" | "app_detail" | "overlay" | "battery" | "notification"
     */
    private boolean openPermissionSetting(CordovaArgs args, CallbackContext cb) {
        try {
            // getString throws when index 0 is absent; the catch below reports that as a jump
            // failure.
            String type = args.getString(0);
            Context ctx = webView.getContext();
            if (ctx == null || type == null || type.isEmpty()) {
                cb.error("参数错误");
                return true;
            }
            Intent intent;
            // Every branch assigns intent. Older APIs and unknown types fall back to the app
            // details page for "package:<pkg>", so a settings page always opens.
            String pkg = ctx.getPackageName();
            if ("notification_listener".equals(type)) {
                // 通知使用权设置页
                intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                android.util.Log.i(TAG, "跳转: 通知使用权设置");
            } else if ("app_detail".equals(type)) {
                // 应用详情页（自启动、省电等）
                intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + pkg));
                android.util.Log.i(TAG, "跳转: 应用详情页");
            } else if ("overlay".equals(type)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + pkg));
                } else {
                    intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + pkg));
                }
                android.util.Log.i(TAG, "跳转: 悬浮窗权限");
            } else if ("notification".equals(type)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, pkg);
                } else {
                    intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + pkg));
                }
                android.util.Log.i(TAG, "跳转: 应用通知设置");
            } else if ("battery".equals(type)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and later this asks the system directly to exempt the app from
                    // battery optimisation, instead of opening a list of apps.
                    intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + pkg));
                } else {
                    intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + pkg));
                }
                android.util.Log.i(TAG, "跳转: 电池优化设置");
            } else {
                // 未知类型，跳应用详情
                intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + pkg));
                android.util.Log.i(TAG, "跳转: 应用详情页(默认)");
            }
            // The context is not known to be an Activity, and starting an activity from a
            // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no activity handles the intent, startActivity throws, and the catch reports the
            // failure through cb.
            ctx.startActivity(intent);
            cb.success("ok");
            return true;
        } catch (Exception e) {
            android.util.Log.e(TAG, "openPermissionSetting异常: " + e.getMessage(), e);
            cb.error("跳转失败: " + e.getMessage());
            return true;
        }
    }

    /**
     * Arguments are the target package, a group name and a card text; only the first is required.
     * On success, cb receives "ok_match" or "ok" from the notification path, or "ok_fallback" from
     * the launch intent.
     */
    private boolean launchApp(CordovaArgs args, CallbackContext cb) {
        try {
            String pkg         = args.getString(0);
            // 后两个参数可能缺省，用safe方式读取
            String grpName     = optStringSafe(args, 1);
            String cardContent = optStringSafe(args, 2);
            // At most the first 20 characters of the card text are logged.
            Log.i(TAG, "launchApp: pkg=" + pkg + " group=" + grpName
                + " snippet=" + (cardContent != null ? cardContent.substring(0, Math.min(cardContent.length(), 20)) : ""));
            if (pkg == null || pkg.isEmpty()) {
                cb.error("包名为空"); return true;
            }
            Context ctx = webView.getContext();
            if (ctx == null) { cb.error("context_null"); return true; }

            // When this returns true, cb has already been answered; when it returns false, cb is
            // untouched and the launch-intent fallback below answers it.
            if (tryLaunchViaPendingIntent(pkg, grpName, cardContent, cb)) return true;

            Log.i(TAG, "回退到 getLaunchIntentForPackage");
            PackageManager pm = ctx.getPackageManager();
            // Returns null when the package is not installed or has no launcher activity; that
            // case is reported as app_not_found.
            Intent intent = pm.getLaunchIntentForPackage(pkg);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                Log.i(TAG, "启动成功(回退首页): " + pkg);
                cb.success("ok_fallback");
            } else {
                cb.error("app_not_found");
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "launchApp异常: " + e.getMessage(), e);
            cb.error("启动失败: " + e.getMessage());
            return true;
        }
    }

    /**
     * Returns "" for a JSON null, for an index past the end (isNull is true there) and for any
     * read error, so callers never get null from it.
     */
    private String optStringSafe(CordovaArgs args, int idx) {
        try {
            if (args.isNull(idx)) return "";
            return args.getString(idx);
        } catch (Exception e) { return ""; }
    }

    /**
     * Sends the content intent of one of the package's active notifications. It answers cb only on
     * success and returns false in every other case, including when the listener service has no
     * instance.
     */
    private boolean tryLaunchViaPendingIntent(String pkg, String grpName, String cardContent, CallbackContext cb) {
        try {
            TowNotificationListenerService svc = TowNotificationListenerService.getInstance();
            if (svc == null) {
                Log.w(TAG, "TowNotificationListenerService instance 为 null");
                return false;
            }
            StatusBarNotification[] active = svc.getActiveNotifications();
            if (active == null || active.length == 0) {
                Log.w(TAG, "没有活跃通知");
                return false;
            }
            Log.i(TAG, "活跃通知数: " + active.length);
            // With neither hint given, no scoring is done and only the fallback notification can
            // be used.
            boolean hasWords = !TextUtils.isEmpty(grpName) || !TextUtils.isEmpty(cardContent);
            StatusBarNotification best = null; int bestScore = 0;
            StatusBarNotification fallback = null;
            // The array is walked from last to first, so the fallback is the highest-index
            // notification of the package that has a contentIntent.
            for (int i = active.length - 1; i >= 0; i--) {
                StatusBarNotification sbn = active[i];
                if (!pkg.equals(sbn.getPackageName())) continue;
                Notification n = sbn.getNotification();
                if (n == null) continue;
                // The fallback is captured before the hasWords check, so it is available whether
                // or not hints were given.
                if (fallback == null && n.contentIntent != null) fallback = sbn;
                if (!hasWords) continue;
                String title = extractTitle(n), text = extractText(n);
                int score = scoreMatch(title, text, grpName, cardContent);
                Log.d(TAG, "  通知[" + i + "] title=" + title + " score=" + score);
                // The comparison is strict and bestScore starts at 0, so a score of 0 never wins,
                // and on a tie the notification visited first (the higher index) is kept.
                if (score > bestScore) { bestScore = score; best = sbn; }
            }
            StatusBarNotification use = null; String mode;
            if (hasWords && best != null && bestScore > 0) { use = best; mode = "ok_match"; Log.i(TAG, "内容匹配命中, score=" + bestScore); }
            else if (fallback != null) { use = fallback; mode = "ok"; Log.i(TAG, "未匹配内容，回退倒序第一条"); }
            else { Log.w(TAG, "未找到可用 PendingIntent"); return false; }
            Notification n = use.getNotification();
            // A content-matched notification is scored even without a contentIntent; in that case
            // the method returns false here instead of trying the fallback, and launchApp uses the
            // launch intent.
            if (n != null && n.contentIntent != null) {
                Log.i(TAG, "发送 PendingIntent...");
                // send throws if the PendingIntent was cancelled; the catch below turns that into
                // false, so launchApp falls back.
                n.contentIntent.send(); Log.i(TAG, "PendingIntent 发送成功"); cb.success(mode); return true;
            }
            Log.w(TAG, "未找到可用 PendingIntent");
            return false;
        } catch (Exception e) { Log.w(TAG, "tryLaunchViaPendingIntent 失败: " + e.getMessage()); return false; }
    }

    private String extractTitle(Notification n) {
        // Returns the notification's title extra, or "" when the extras or the title are missing
        // or empty.
        try { if (n.extras != null) { String s = n.extras.getCharSequence(Notification.EXTRA_TITLE, "").toString(); if (!TextUtils.isEmpty(s)) return s; } } catch (Exception ignored) {} return "";
    }

    private String extractText(Notification n) {
        // Prefers the text extra, then the big-text extra, and uses tickerText only when both are
        // empty or the extras are missing.
        try { if (n.extras != null) { String t = n.extras.getCharSequence(Notification.EXTRA_TEXT, "").toString(); if (TextUtils.isEmpty(t)) t = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT, "").toString(); if (!TextUtils.isEmpty(t)) return t; }
            if (n.tickerText != null) return n.tickerText.toString(); } catch (Exception ignored) {} return "";
    }

    private String norm(String s) {
        // Lowercases the string and strips whitespace, ASCII punctuation and the listed full-width
        // and typographic punctuation. For example, "Hello, World!" becomes "helloworld". A null
        // string gives "".
        if (s == null) return ""; return s.toLowerCase().replaceAll("[\\s\\p{Punct}，。、；：！？\u2027\u2026\u2014（）【】《》\u201c\u201d\u2018\u2019]","");
    }

    private int scoreMatch(String nTitle, String nText, String needTitle, String needContent) {
        int score = 0;
        if (!TextUtils.isEmpty(needContent)) {
            // A normalised key longer than 6 characters is cut to its first 20 characters, so a
            // key of 30 characters keeps 20 and one of 10 keeps all 10.
            String k = norm(needContent); if (k.length() > 6) k = k.substring(0, Math.min(k.length(), 20));
            String txt = norm(nText);
            // The content hint scores 100 when the notification text contains the key. It scores
            // 60 when the key instead contains a notification text of at least 4 characters, which
            // covers a shortened excerpt. Keys under 4 characters never score.
            if (k.length() >= 4 && txt.contains(k)) score = 100;
            else if (k.length() >= 4 && k.contains(txt) && txt.length() >= 4) score = 60;
        }
        if (!TextUtils.isEmpty(needTitle)) {
            String t1 = norm(needTitle), t2 = norm(nTitle);
            // A title containment in either direction adds 50, so the maximum is 150 (content 100
            // + title 50). A title match alone (50) is still enough to win, because launchApp
            // needs only a score above 0.
            if (t1.length() >= 2 && t2.length() >= 2 && (t2.contains(t1) || t1.contains(t2))) score += 50;
        }
        return score;
    }

    /**
     * When the permission is missing, this returns true without answering cb; the result arrives
     * later through onRequestPermissionResult.
     */
    private boolean dialPhone(CordovaArgs args, CallbackContext cb) {
        try {
            String number = args.getString(0);
            Log.i(TAG, "dialPhone: " + number);
            if (number == null || number.isEmpty()) { cb.error("号码为空"); return true; }
            Context ctx = webView.getContext();
            if (ctx == null) { cb.error("context_null"); return true; }
            boolean hasPerm = PermissionHelper.hasPermission(this, Manifest.permission.CALL_PHONE);
            Log.i(TAG, "CALL_PHONE 权限: " + hasPerm);
            if (hasPerm) return doActionCall(number, cb);
            Log.i(TAG, "请求 CALL_PHONE 权限...");
            dialCallback = cb; pendingPhone = number;
            PermissionHelper.requestPermission(this, CALL_PHONE_REQ, Manifest.permission.CALL_PHONE);
            return true;
        } catch (Exception e) { Log.e(TAG, "dialPhone异常: " + e.getMessage(), e); cb.error("拨号失败: " + e.getMessage()); return true; }
    }

    private boolean setRedPacketConfig(CordovaArgs args, CallbackContext cb) {
        try {
            // optBoolean gives false for missing or non-boolean arguments, so absent flags turn
            // both options off.
            boolean notify = args.optBoolean(0); boolean jump = args.optBoolean(1);
            Context ctx = webView.getContext();
            if (ctx == null) { cb.error("context_null"); return true; }
            android.content.SharedPreferences prefs = ctx.getSharedPreferences("tow_notification_config_v2", Context.MODE_PRIVATE);
            // apply writes the two flags asynchronously; they go into the private preferences file
            // named above.
            prefs.edit().putBoolean("red_packet_notify", notify).putBoolean("red_packet_jump", jump).apply();
            Log.i(TAG, "setRedPacketConfig notify=" + notify + " jump=" + jump); cb.success("ok"); return true;
        } catch (Exception e) { Log.e(TAG, "setRedPacketConfig异常: " + e.getMessage(), e); cb.error("设置失败: " + e.getMessage()); return true; }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        Log.i(TAG, "onRequestPermissionResult: code=" + requestCode);
        // Only the dial request code is handled. A grant places the call; a denial opens the
        // dialer with the number filled in. Both fields are then cleared, so a later reply cannot
        // reuse the callback.
        if (requestCode == CALL_PHONE_REQ) {
            if (dialCallback == null) { Log.w(TAG, "dialCallback 为 null"); return; }
            // An empty result array, as when the request is interrupted, counts as denied.
            boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            Log.i(TAG, "CALL_PHONE 权限结果: " + granted);
            if (granted) doActionCall(pendingPhone, dialCallback);
            else { Log.w(TAG, "用户拒绝 CALL_PHONE 权限，回退到 ACTION_DIAL"); doActionDial(pendingPhone, dialCallback); }
            dialCallback = null; pendingPhone = null;
        }
    }

    /**
     * Success answers "ok". A SecurityException, for example after the permission was revoked,
     * falls back to ACTION_DIAL, so cb receives "dial_only" instead of an error.
     */
    private boolean doActionCall(String number, CallbackContext cb) {
        try {
            Context ctx = webView.getContext();
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(intent);
            Log.i(TAG, "ACTION_CALL 成功: " + number); cb.success("ok"); return true;
        } catch (SecurityException e) { Log.w(TAG, "ACTION_CALL SecurityException, 回退到 ACTION_DIAL: " + e.getMessage()); return doActionDial(number, cb);
        } catch (Exception e) { Log.e(TAG, "ACTION_CALL 失败: " + e.getMessage(), e); cb.error("拨号失败: " + e.getMessage()); return true; }
    }

    private boolean doActionDial(String number, CallbackContext cb) {
        try {
            Context ctx = webView.getContext();
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(intent);
            // ACTION_DIAL only opens the dialer with the number filled in and needs no call
            // permission, so this is the path used whenever calling directly is not possible.
            Log.i(TAG, "ACTION_DIAL 成功: " + number); cb.success("dial_only"); return true;
        } catch (Exception e) { Log.e(TAG, "ACTION_DIAL 失败: " + e.getMessage(), e); cb.error("拨号失败: " + e.getMessage()); return true; }
    }

    // ── 以 ACTION_VIEW 打开传入的链接 ───────────────────────────
    private boolean openUrl(CordovaArgs args, CallbackContext cb) {
        // A missing argument or no activity for the URI ends in the same fixed error string,
        // without the exception message.
        try {
            String url = args.getString(0);
            Context ctx = webView.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            cb.success("ok");
            return true;
        } catch (Exception e) {
            cb.error("open_url_failed");
            return true;
        }
    }

    private boolean speakText(CordovaArgs args, CallbackContext cb) {
        try {
            String text = args.getString(0);
            // Any exception from speak is reported with its raw message through cb.error.
            TowAlertPlayer.speak(webView.getContext(), text);
            cb.success("ok");
            return true;
        } catch (Exception e) {
            cb.error(e.getMessage());
            return true;
        }
    }
}
