/*
 * Gives each test a freshly started MainActivity and the OneBotBridge it registers as NativeBot,
 * after clearing what the shared BotCore.I singleton and the static PrintingWebView.scripts list
 * kept from earlier tests. Tests then call bridge methods, and use until, script and untilPage to
 * run the paused main looper until the expected script text has reached the page.
 */
package com.melrotec.qchat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.AppRunner;
import standin.AppRunner.PrintingWebView;

/** The app as the phone starts it (one process per test), and what reaches its page. */
final class App {
    final ActivityController<MainActivity> controller;
    final OneBotBridge bot;

    App() throws Exception {
        // a new process: the BotCore singleton keeps no context or bots of an earlier test
        JSONArray bots = new JSONArray(BotCore.I.dump());
        for (int i = 0; i < bots.length(); i++) BotCore.I.removeBot(bots.getJSONObject(i).getString("id"));
        // appCtx is private, so reflection sets it to null; without this the singleton would keep
        // the previous test's application context.
        Field ctx = BotCore.class.getDeclaredField("appCtx");
        ctx.setAccessible(true);
        ctx.set(BotCore.I, null);
        BotCore.I.setNotifyEnabled(true);
        BotCore.I.setActiveBot("");
        PrintingWebView.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bot = (OneBotBridge) shadowOf(web()).getJavascriptInterface("NativeBot");
    }

    WebView web() {
        return AppRunner.web(controller.get());
    }

    /** Runs the paused main looper, its clock moving, until the condition holds (at most 15 s). */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; the page got " + PrintingWebView.scripts);
            // Each pass moves the looper's clock on by 100 ms, so delayed tasks such as redials
            // can fire. The 10 ms sleep gives other threads time to post their work to the looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Index of the first script the page got that holds the text, or -1. */
    static int script(String text) {
        for (int i = 0; i < PrintingWebView.scripts.size(); i++)
            if (PrintingWebView.scripts.get(i).contains(text)) return i;
        return -1;
    }

    static void untilPage(String text) { until("page to get " + text, () -> script(text) >= 0); }
}
