/*
 * Receives the page's JavaScript calls, which arrive off the main thread, and forwards connection,
 * sending and notification settings to the BotCore singleton. The activity supplies the callbacks
 * for picking media and requesting notification permission. Results flow back when the activity
 * calls notifyImagePicked or notifyPickCancelled. These build a script and post it to the main
 * looper, where the WebView evaluates it. Constructing the bridge resets BotCore's page state and
 * attaches the given WebView, so it must be built with the WebView that loads the page.
 */
package com.melrotec.qchat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

/**
 * 作为 WebView 的 JS 接口对象（{@code addJavascriptInterface(obj, "NativeBot")}），
 * 将前端发出的请求交给 {@link BotCore} 处理，并把选图结果回调给前端。
 * <p>
 * 具体收发由全局单例 {@link BotCore} 完成，本类只是 JS 桥。
 */
public class OneBotBridge {

    /** 选图/选视频请求：(context, maxSide)。 context 原样回传给 JS。 */
    public interface PickRequester {
        void requestPick(String context, int maxSide);
    }

    /** 通知权限请求：由 Activity 触发系统弹窗 */
    public interface PermissionRequester {
        void requestPermission();
    }

    private final WebView webView;
    private final String versionName;
    private final PickRequester pickRequester;
    /**
     * Not final because the activity sets it after construction. Until it is set, permission
     * requests from the page do nothing.
     */
    private PermissionRequester permissionRequester;
    /**
     * Main-looper handler through which script evaluation and permission requests are posted,
     * since interface methods run on the JavaScript bridge thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public OneBotBridge(WebView webView, String versionName, PickRequester pickRequester) {
        this.webView = webView;
        this.versionName = versionName;
        this.pickRequester = pickRequester;
        // BotCore receives the context before its page state is reset and this WebView is
        // attached.
        BotCore.I.setContext(webView.getContext());
        BotCore.I.resetPage();                       // 重置页面状态
        BotCore.I.attachWeb(webView, false);         // 绑前台 webView
    }

    public void setPermissionRequester(PermissionRequester permissionRequester) {
        this.permissionRequester = permissionRequester;
    }

    // ---------- JS 接口：状态 ----------

    @JavascriptInterface
    public void ready() {
        // 页面就绪了：允许给它推消息
        BotCore.I.setWebReady(true);
    }

    /** 切换当前活动小号 */
    @JavascriptInterface
    public void setActiveBot(String botId) {
        BotCore.I.setActiveBot(botId);
    }

    // ---------- JS 接口：连接管理 ----------

    @JavascriptInterface
    public void connect(String botId, String host, int port, String token, long selfId, String label) {
        BotCore.I.connect(webView.getContext(), botId, host, port, token, selfId, label);
    }

    @JavascriptInterface
    public void reconnect(String botId) {
        BotCore.I.reconnect(webView.getContext(), botId);
    }

    @JavascriptInterface
    public void disconnect(String botId) {
        BotCore.I.disconnect(botId);
    }

    /** 彻底删除该小号 */
    @JavascriptInterface
    public void removeBot(String botId) {
        BotCore.I.removeBot(botId);
    }

    @JavascriptInterface
    public boolean isConnected(String botId) {
        return BotCore.I.isConnected(botId);
    }

    // ---------- JS 接口：发送 ----------

    @JavascriptInterface
    public boolean sendText(String botId, String text) {
        return BotCore.I.sendText(botId, text);
    }

    @JavascriptInterface
    public boolean sendImage(String botId, String dataUrl) {
        // Strips the data: URL header by keeping everything after the first comma, so
        // "data:image/jpeg;base64,AAA" passes "AAA". A string without a comma gives indexOf -1 and
        // is passed whole.
        return BotCore.I.sendImage(botId, dataUrl.substring(dataUrl.indexOf(',') + 1));
    }

    @JavascriptInterface
    public boolean sendVideo(String botId, String dataUrl) {
        // Same header stripping as for images, so BotCore receives only the base64 payload.
        return BotCore.I.sendVideo(botId, dataUrl.substring(dataUrl.indexOf(',') + 1));
    }

    // ---------- JS 接口：后台 / 通知 ----------

    @JavascriptInterface
    public void setNotifyEnabled(boolean enabled) {
        BotCore.I.setNotifyEnabled(enabled);
    }

    /**
     * 查询本应用的通知权限状态："granted" | "denied" | "prompt"。
     * 两层检查：Android13+ 的 POST_NOTIFICATIONS 运行时权限用 checkSelfPermission 读取
     * （未授权时系统总开关也读作关闭，故先查它）；再查系统通知总开关（areNotificationsEnabled）。
     */
    @JavascriptInterface
    public String notifyPermission() {
        Context ctx = webView.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx,
                        android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return "prompt";
        }
        // Reached on older Android or once the runtime permission is held. A disabled system
        // switch then reads as "denied", which the page can answer by opening settings instead of
        // prompting.
        if (!areNotificationsEnabled(ctx)) return "denied";
        return "granted";
    }

    /** 请求通知权限（Android13+ 弹系统对话框；回调由 Activity 处理） */
    @JavascriptInterface
    public void requestNotifyPermission() {
        // Posted so the activity's permission launcher runs on the UI thread. With no requester
        // set, the post does nothing.
        main.post(() -> {
            if (permissionRequester != null) permissionRequester.requestPermission();
        });
    }

    /** 跳转到本应用的系统通知设置页（用户在那里手动开启通知） */
    @JavascriptInterface
    public void openNotificationSettings() {
        Context ctx = webView.getContext();
        try {
            Intent intent;
            // The per-app notification settings screen with the package extra is used from Android
            // 8. Older versions open the app details page. NEW_TASK lets startActivity work from
            // any Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Throwable t) {
            // 兜底：打开应用详情页
            try {
                // If the notification screen cannot be opened, the app details page is tried once
                // more. A second failure is ignored.
                Intent fb = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fb.setData(Uri.parse("package:" + ctx.getPackageName()));
                fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(fb);
            } catch (Throwable ignored) {}
        }
    }

    /** 系统级通知总开关是否开启（读取失败视为开启） */
    private static boolean areNotificationsEnabled(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing service or any exception counts as enabled, so notifyPermission then
            // reports "granted".
            if (nm == null) return true;
            return nm.areNotificationsEnabled();
        } catch (Throwable t) {
            return true;
        }
    }

    // ---------- JS 接口：选图 / 视频 ----------

    @JavascriptInterface
    public void pickImage(String context, int maxSide) {
        if (pickRequester != null) pickRequester.requestPick(context, maxSide);
        // Activity 里通过 notifyImagePicked/notifyPickCancelled 回传
    }

    /** 选视频：context 被转给 notifyImagePicked，走同一条 __onImagePicked 回调链路 */
    @JavascriptInterface
    public void pickVideo(String context) {
        // Sends 0 as maxSide. Whether the video picker opens is decided by the requester from the
        // context value.
        if (pickRequester != null) pickRequester.requestPick(context, 0);
        // 视频不缩放，maxSide 传 0
    }

    /** Activity 选图完成后回传：dataUrl 为 null 表示取消/失败 */
    public void notifyImagePicked(String dataUrl, String context) {
        // A null dataUrl, which ImageUtil returns on failure or oversize, becomes a cancel. Each
        // notify call thus produces exactly one of the two page callbacks.
        if (dataUrl == null) {
            notifyPickCancelled(context);
            return;
        }
        // JSONObject.quote wraps both strings as escaped JSON string literals, so a long base64
        // URL or a context containing quotes is embedded as data. The call is skipped when the
        // page has no handler defined.
        String ctx = org.json.JSONObject.quote(context);
        String js = "window.__onImagePicked && window.__onImagePicked("
                + org.json.JSONObject.quote(dataUrl) + ", " + ctx + ")";
        emit(js);
    }

    /** 取消/失败回传 */
    public void notifyPickCancelled(String context) {
        String js = "window.__onPickCancel && window.__onPickCancel("
                + org.json.JSONObject.quote(context) + ")";
        emit(js);
    }

    // ---------- JS 接口：系统字体 / 版本 ----------

    /**
     * 返回系统「字体大小」缩放比（Configuration.fontScale，1.0=默认）。
     */
    @JavascriptInterface
    public float systemFontScale() {
        try {
            // Returns 1.0 when the configuration cannot be read.
            return webView.getContext().getResources().getConfiguration().fontScale;
        } catch (Throwable t) {
            return 1f;
        }
    }

    /** 当前应用版本号 */
    @JavascriptInterface
    public String appVersion() {
        // Gives JavaScript an empty string rather than null when no version is known.
        return versionName == null ? "" : versionName;
    }

    // ---------- 内部：主线程下发 JS ----------

    private void emit(String js) {
        // Posting lets emit be called from any thread. Exceptions thrown by evaluateJavascript are
        // swallowed, and the script is simply lost.
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.evaluateJavascript(js, null);
                } catch (Exception ignore) { }
            }
        });
    }
}
