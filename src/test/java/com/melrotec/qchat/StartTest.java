/*
 * Starts MainActivity once at font scale 1.3 and checks what the app sets up: index.html loaded
 * from the assets and using NativeBot, the version and font scale OneBotBridge reports, and the
 * ChatService start. The service is then built from the started intent, so its notification
 * channels and foreground notification can be read.
 */
package com.melrotec.qchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppRunner;

/** Jobs 1 and 13: the app starts its page, its bridge and its foreground service; the page reads the phone's settings. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startOpensThePageAndTheForegroundService() throws Exception {
        // The font scale is set before the activity is built, so systemFontScale must report
        // exactly 1.3.
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = AppRunner.web(activity);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("window.NativeBot"));
        }
        OneBotBridge bot = (OneBotBridge) shadowOf(web).getJavascriptInterface("NativeBot");
        assertEquals("1.0", bot.appVersion());
        assertEquals(1.3f, bot.systemFontScale(), 0f);

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ChatService.class.getName(), started.getComponent().getClassName());
        ChatService service = Robolectric.buildService(ChatService.class, started).create().get();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The service channel is expected at minimum importance and the message channel at high
        // importance. The foreground notification uses id 1001.
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel(ChatService.CH_SVC).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(ChatService.CH_MSG).getImportance());
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
    }
}
