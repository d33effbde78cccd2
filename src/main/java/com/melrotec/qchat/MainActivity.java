/*
 * Hosts the bundled chat page in a single WebView and exposes the native bridge to it as
 * NativeBot. When the page asks for media, the bridge callback stores the request in the pending
 * fields. The activity then checks the read permission and opens a system content picker. The
 * picker's result is converted by ImageUtil and handed back to the bridge. A botId extra on the
 * starting or a later intent selects a bot, through the URL hash at launch or a JavaScript call
 * afterwards. The activity also starts ChatService and tells BotCore when it enters or leaves the
 * foreground.
 */
package com.melrotec.qchat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * 主 Activity：承载一个全屏 WebView，加载聊天界面。
 * 前端通过 {@link OneBotBridge} 的 JS 接口收发消息。
 */
public class MainActivity extends AppCompatActivity {

    private WebView web;
    private OneBotBridge bot;
    private ActivityResultLauncher<String> imagePicker;
    private ActivityResultLauncher<String> videoPicker;
    private ActivityResultLauncher<String[]> permLauncher;
    /**
     * The pending fields carry one pick request from the bridge callback, across the permission
     * dialog, to the picker callbacks. A new request overwrites them.
     */
    private String pendingContext = "chat";
    private int pendingMaxSide = 1280;
    /**
     * Set only while a permission dialog launched for a pick is open, so that a notification
     * permission result, which arrives through the same launcher, does not open a picker.
     */
    private boolean pendingAfterPerm = false;
    private boolean pendingIsVideo = false;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 图片 / 视频 / 权限 launcher 在 onCreate 中注册
        imagePicker = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // A null Uri means the user left the picker without choosing. The page is told
                    // through the cancel callback with the stored context.
                    if (uri == null) {
                        if (bot != null) bot.notifyPickCancelled(pendingContext);
                        return;
                    }
                    // 82 is the JPEG quality. A null result from ImageUtil is reported to the page
                    // as a cancel by the bridge.
                    String dataUrl = ImageUtil.uriToDataUrl(MainActivity.this, uri, pendingMaxSide, 82);
                    if (bot != null) bot.notifyImagePicked(dataUrl, pendingContext);
                });

        videoPicker = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri == null) {
                        if (bot != null) bot.notifyPickCancelled(pendingContext);
                        return;
                    }
                    // Videos are capped at 6 × 1024 × 1024 = 6,291,456 raw bytes. A larger file
                    // yields null and therefore a cancel. Video results reuse the image callback
                    // path.
                    String dataUrl = ImageUtil.videoToDataUrl(MainActivity.this, uri, 6L * 1024 * 1024);
                    if (bot != null) bot.notifyImagePicked(dataUrl, pendingContext);
                });

        // 权限申请结果返回后（不论是否通过），若有待处理的选图，补一次
        permLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    if (pendingAfterPerm) {
                        // The flag is cleared before launching, so a later notification permission
                        // result cannot reopen the picker.
                        pendingAfterPerm = false;
                        launchPickerSafely();
                    }
                });

        // The WebView is created in code and used as the whole content view, without a layout
        // resource.
        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);        // 允许从 file:// 读本地 assets
        s.setAllowContentAccess(true);
        // 允许 file 页面访问本地 file:// 资源
        try {
            s.setAllowFileAccessFromFileURLs(true);
            s.setAllowUniversalAccessFromFileURLs(false);
        } catch (Throwable ignored) {}
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 让移动端模拟较好（不强制缩放）
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);

        // This callback is reached from a JavaScript interface call. It turns a null or empty
        // context into "chat" and a non-positive maxSide into 1280; for example, pickVideo's 0
        // becomes 1280, which the video path does not use. Only a context of exactly "video"
        // selects the video picker.
        bot = new OneBotBridge(web, readVersionName(), (ctx, maxSide) -> {
            // JS 请求选图：记录 context/maxSide，判断是否需要先申请权限
            pendingContext = (ctx == null || ctx.isEmpty()) ? "chat" : ctx;
            pendingMaxSide = maxSide > 0 ? maxSide : 1280;
            pendingIsVideo = "video".equals(ctx);
            requestPermissionThenPick();
        });
        // 注入通知权限请求回调（Android 13+ 弹系统对话框）
        bot.setPermissionRequester(this::requestNotifPermission);
        // The bridge is registered before loadUrl, so the page sees window.NativeBot on its first
        // load.
        web.addJavascriptInterface(bot, "NativeBot");

        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient());

        web.setBackgroundColor(0xFFF5F2FF);

        // 启动 intent 若带 botId，通过 URL hash 交给页面切换到对应小号
        String openBot = (getIntent() == null) ? null : getIntent().getStringExtra("botId");
        String url = "file:///android_asset/index.html";
        if (openBot != null && !openBot.isEmpty()) {
            // Uri.encode escapes the id so it cannot break the hash. For example, "a b" becomes
            // #bot=a%20b.
            url += "#bot=" + Uri.encode(openBot);
            getIntent().removeExtra("botId"); // 只用一次，旋屏等别重复触发
        }
        web.loadUrl(url);

        // 启动后台 Service
        try {
            Intent svc = new Intent(this, ChatService.class);
            // On Android 8 and later the service is started as a foreground service. Any failure
            // to start it is ignored so the UI still comes up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
            else startService(svc);
        } catch (Exception ignored) {}
    }

    /**
     * Gives the page the app's versionName, or an empty string when it is unset or cannot be read.
     */
    private String readVersionName() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "";
        } catch (Throwable t) {
            return "";
        }
    }

    // 已在运行时收到新 intent：用新 intent 里的 botId 切换
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the new extras instead of
        // the launch intent.
        setIntent(intent);
        handleOpenIntent(intent);
    }

    private void handleOpenIntent(Intent intent) {
        if (intent == null || web == null) return;
        String openBot = intent.getStringExtra("botId");
        if (openBot == null || openBot.isEmpty()) return;
        // The extra is removed so the same intent does not switch bots twice. JSONObject.quote
        // makes the id a string literal, so it is inserted into the script as data. The script
        // does nothing if the page has not defined __openBot.
        intent.removeExtra("botId");
        String js = "window.__openBot && window.__openBot(" + org.json.JSONObject.quote(openBot) + ")";
        web.evaluateJavascript(js, null);
    }

    /** Android 13+ 请求通知权限（否则新消息通知弹不出） */
    private void requestNotifPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            try {
                // Shares permLauncher with media requests; pendingAfterPerm stays untouched here,
                // so this result opens no picker.
                permLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
            } catch (Exception ignored) {}
        }
        // Android 12 及以下通知权限默认给予，无需申请
    }

    // -------- 选图 / 权限 --------

    private String pickPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * If the permission is missing, the request is made and the picker is deferred to the
     * permission callback. If launching the request throws, the flag is reset and the picker opens
     * directly.
     */
    private void requestPermissionThenPick() {
        String perm = pickPermission();
        boolean granted = ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            pendingAfterPerm = true;
            try {
                permLauncher.launch(new String[]{perm});
            } catch (Exception e) {
                pendingAfterPerm = false;
                launchPickerSafely();
            }
            return;
        }
        launchPickerSafely();
    }

    private void launchPickerSafely() {
        // Posts to the UI thread because this runs both from the JavaScript bridge thread and from
        // activity callbacks. If a launcher throws, the page receives a cancel instead of waiting
        // forever.
        runOnUiThread(() -> {
            try {
                if (pendingIsVideo) videoPicker.launch("video/*");
                else imagePicker.launch("image/*");
            } catch (Exception e) {
                if (bot != null) bot.notifyPickCancelled(pendingContext);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground state and WebView attachment are set on every resume and cleared on every
        // pause, so BotCore sees this WebView attached only while the activity is visible.
        BotCore.I.setForeground(true); // 在前台
        if (web != null) BotCore.I.attachWeb(web, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BotCore.I.setForeground(false); // 切后台
        BotCore.I.detachWeb();
    }

    /** 返回键：先问 JS 是否消费（关抽屉/返回会话列表等），没人消费再退应用 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null) {
            // The script returns '1' or '0', which evaluateJavascript delivers JSON-encoded (for
            // example "\"1\""), hence the contains check. The key is consumed immediately by
            // returning true. The activity finishes later in the callback only when the page did
            // not handle it. A script error or a null value counts as unhandled.
            web.evaluateJavascript(
                    "(function(){try{return (window.__onBackKey && window.__onBackKey()) ? '1':'0';}"
                            + "catch(e){return '0';}})()",
                    value -> {
                        boolean handled = value != null && value.contains("1");
                        if (!handled) finish();
                    });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Activity 销毁时分离 webView
        if (web != null) BotCore.I.detachWeb();
        super.onDestroy();
    }
}
