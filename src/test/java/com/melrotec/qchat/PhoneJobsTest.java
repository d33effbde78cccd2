/*
 * Checks the app's work that goes through Android rather than the link: gallery picks,
 * notifications and their tap, the notification permission and the back key. Robolectric plays the
 * device, so each test acts for the user by hand. It grants permissions, calls
 * onRequestPermissionsResult, feeds activity results through receiveResult and sends notification
 * intents. Helpers read the outcome back from the shadow application's started activities, the
 * NotificationManager and the scripts PrintingWebView recorded. linked() sets up bots against a
 * BotStandIn when a test needs incoming messages.
 */
package com.melrotec.qchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import standin.AppRunner;
import standin.AppRunner.PrintingWebView;
import standin.BotStandIn;

/** Jobs 4 and 5 (picking), 8, 9, 10 and 12: what runs through the activity and the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.PrintingWebView.class)
public class PhoneJobsTest {
    private final Application phone = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = phone.getSystemService(NotificationManager.class);

    /** The next activity the app started with this action. */
    private Intent started(String action) {
        // getNextStartedActivity removes each intent it returns, so intents with other actions are
        // skipped and lost, and the next call starts after the match.
        for (Intent i; (i = shadowOf(phone).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction())) return i;
        throw new AssertionError("nothing started for " + action);
    }

    /** The arguments of the newest call of the page's callback. */
    private static JSONArray lastCall(String callback) throws Exception {
        for (int i = PrintingWebView.scripts.size() - 1; i >= 0; i--) {
            // The pattern is anchored at the end, so it only matches a script that ends with the
            // callback call. The captured argument list is wrapped in brackets and parsed as JSON;
            // for example, window.__onImagePicked("data:…","chat") gives ["data:…","chat"].
            Matcher m = Pattern.compile("window\\." + callback + "\\((.*)\\)$").matcher(PrintingWebView.scripts.get(i));
            if (m.find()) return new JSONArray("[" + m.group(1) + "]");
        }
        throw new AssertionError("the page got no " + callback);
    }

    private File file(String name, int bytes) throws Exception {
        File f = new File(phone.getCacheDir(), name);
        // The file holds the given number of zero bytes, so the expected base64 can be built from
        // new byte[bytes].
        Files.write(f.toPath(), new byte[bytes]);
        return f;
    }

    @Test
    public void picksImagesAsScaledJpegAndVideosUpToSixMiB() throws Exception {
        App app = new App();
        Activity activity = app.controller.get();
        File png = new File(phone.getCacheDir(), "big.png");
        // A 300×200 PNG: picking with 100 must give a JPEG whose longer side, 300 here, has become
        // 100.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }

        app.bot.pickImage("chat", 100);
        // pickImage first asks for READ_MEDIA_IMAGES. The test grants it and hands the result to
        // the activity as the system would after the user agreed, and only then is the gallery
        // expected to open.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, asked.requestedPermissions);
        shadowOf(phone).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // idle() runs whatever the permission result posted to the main looper before the started
        // activities are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = started(Intent.ACTION_GET_CONTENT);
        assertEquals("image/*", gallery.getType());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The picked image comes back through window.__onImagePicked(dataUrl, tag), where the tag
        // is the first argument given to pickImage.
        App.untilPage("__onImagePicked");
        JSONArray picked = lastCall("__onImagePicked");
        String jpeg = picked.getString(0);
        assertTrue(jpeg.startsWith("data:image/jpeg;base64,"));
        byte[] bytes = Base64.decode(jpeg.substring(jpeg.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap scaled = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(100, Math.max(scaled.getWidth(), scaled.getHeight()));
        assertEquals("chat", picked.getString(1));

        app.bot.pickVideo("video");
        shadowOf(Looper.getMainLooper()).idle();
        gallery = started(Intent.ACTION_GET_CONTENT);
        assertEquals("video/*", gallery.getType());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("small.mp4", 3000))));
        App.untilPage("__onImagePicked(\"data:video");
        picked = lastCall("__onImagePicked");
        // A 3000-byte video is passed whole as a data URL, base64 without line breaks, and tagged
        // with the pickVideo argument.
        assertEquals("data:video/mp4;base64," + Base64.encodeToString(new byte[3000], Base64.NO_WRAP), picked.getString(0));
        assertEquals("video", picked.getString(1));

        app.bot.pickVideo("video");
        shadowOf(Looper.getMainLooper()).idle();
        // This file is one byte over 6 MiB (6 291 457 bytes), so the pick is expected to be
        // refused and reported through __onPickCancel instead of __onImagePicked.
        File big = file("big.mp4", 6 * 1024 * 1024 + 1);
        shadowOf(activity).receiveResult(started(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        App.untilPage("__onPickCancel(\"video\")");

        app.bot.pickImage("chat", 100);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled gallery gives RESULT_CANCELED with no data, which the page also sees as
        // __onPickCancel with its tag.
        shadowOf(activity).receiveResult(started(Intent.ACTION_GET_CONTENT), Activity.RESULT_CANCELED, null);
        App.untilPage("__onPickCancel(\"chat\")");
    }

    private StatusBarNotification notification(String title) {
        // Finds an active notification by its title, which the tests expect to be the bot's name.
        // Returns null when none matches.
        for (StatusBarNotification n : nm.getActiveNotifications())
            if (title.equals(n.getNotification().extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    /** The app, its page ready, linked to the stand-in as bots "a", "b"… with these names. */
    private static App linked(BotStandIn standIn, String... names) throws Exception {
        App app = new App();
        app.bot.ready();
        for (int i = 0; i < names.length; i++) {
            // Ids are "a", "b", … taken from the index. Each bot gets user id i + 1 and an empty
            // token, matching the BotStandIn these tests build with "".
            String id = String.valueOf((char) ('a' + i));
            app.bot.connect(id, "127.0.0.1", standIn.port(), "", i + 1, names[i]);
            // apps is copied into an effectively final local so the lambda can use it. The wait
            // makes sure every link so far is counted before the next connect.
            int apps = i + 1;
            App.until("link " + id, () -> app.bot.isConnected(id) && standIn.apps() == apps);
        }
        return app;
    }

    @Test
    public void notifiesOncePerBotUnderItsNameUnlessActiveInFrontOrOff() throws Exception {
        try (BotStandIn standIn = new BotStandIn(0, "")) {
            App app = linked(standIn, "小鱼", "大鱼");

            // BotStandIn.send reaches both links. With a active and the activity in front, a shows
            // the message on the page and only b notifies, on channel CH_MSG.
            app.bot.setActiveBot("a");
            standIn.send("{\"action\":\"send_private_msg\",\"params\":{\"message\":\"hi\"}}");
            App.until("b's notification", () -> notification("大鱼") != null);
            App.untilPage("(\"a\",\"hi\")");
            assertEquals(1, nm.getActiveNotifications().length);
            assertEquals(ChatService.CH_MSG, notification("大鱼").getNotification().getChannelId());

            // Once paused, even the active bot notifies. The 100-character text is cut to its
            // first 80 characters plus an ellipsis, and each bot keeps its own notification id, so
            // two notifications are shown.
            app.controller.pause();
            String longText = "长".repeat(100);
            standIn.send("{\"action\":\"send_private_msg\",\"params\":{\"message\":\"" + longText + "\"}}");
            String cut = "长".repeat(80) + "…";
            App.until("both notifications cut at 80", () -> notification("小鱼") != null
                    && cut.equals(notification("小鱼").getNotification().extras.getString(Notification.EXTRA_TEXT))
                    && cut.equals(notification("大鱼").getNotification().extras.getString(Notification.EXTRA_TEXT)));
            assertEquals(2, nm.getActiveNotifications().length);
            assertFalse(notification("小鱼").getId() == notification("大鱼").getId());

            // With notifications off, nothing is shown. The wait ends when the last bot in dump()
            // holds two pending messages.
            app.bot.setNotifyEnabled(false);
            nm.cancelAll();
            standIn.send("{\"action\":\"send_private_msg\",\"params\":{\"message\":\"quiet\"}}");
            App.until("inbox", () -> BotCore.I.dump().contains("\"pending\":2}]"));
            assertEquals(0, nm.getActiveNotifications().length);
        }
    }

    @Test
    public void tappingTheNotificationOpensItsBot() throws Exception {
        try (BotStandIn standIn = new BotStandIn(0, "")) {
            App app = linked(standIn, "小鱼");
            app.controller.pause();
            standIn.send("{\"action\":\"send_private_msg\",\"params\":{\"message\":\"hi\"}}");
            App.until("notification", () -> notification("小鱼") != null);

            // Sending the content intent must start MainActivity with FLAG_ACTIVITY_SINGLE_TOP, so
            // that a running activity receives it through newIntent.
            notification("小鱼").getNotification().contentIntent.send();
            Intent open = shadowOf(phone).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

            // Delivering a copy through newIntent and then resuming must make the page call
            // __openBot with the notified bot's id.
            app.controller.newIntent(new Intent(open)).resume(); // a running app: singleTop
            App.untilPage("window.__openBot(\"a\")");

            // A cold start with the same intent passes the bot in the page URL's fragment, #bot=a.
            Activity cold = Robolectric.buildActivity(MainActivity.class, new Intent(open)).setup().get();
            assertEquals("file:///android_asset/index.html#bot=a", shadowOf(AppRunner.web(cold)).getLastLoadedUrl());
        }
    }

    @Test
    public void notificationPermissionIsShownAskedAndSetUp() throws Exception {
        App app = new App();
        shadowOf(nm).setNotificationsEnabled(false); // Android 13+: off until the permission is granted
        // notifyPermission is expected to report prompt before any request, granted once
        // notifications are on after the grant, and denied when they are off again even though the
        // permission is held.
        assertEquals("prompt", app.bot.notifyPermission());
        app.bot.requestNotifyPermission();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(app.controller.get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(phone).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(nm).setNotificationsEnabled(true);
        assertEquals("granted", app.bot.notifyPermission());
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals("denied", app.bot.notifyPermission());

        app.bot.openNotificationSettings();
        Intent settings = started(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The settings screen is opened for this app's package through EXTRA_APP_PACKAGE.
        assertEquals("com.melrotec.qchat", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void backKeyAsksThePageAndClosesTheAppWhenUnused() throws Exception {
        App app = new App();
        Activity activity = app.controller.get();
        ShadowWebView web = shadowOf(app.web());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The back key is consumed and handed to the page as __onBackKey(). The page's answer
        // arrives through the evaluateJavascript callback, which the test calls by hand with a
        // JSON string: "1" keeps the app open and "0" finishes the activity.
        assertTrue(activity.dispatchKeyEvent(back));
        assertTrue(web.getLastEvaluatedJavascript().contains("window.__onBackKey()"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(back);
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(activity.isFinishing());
    }
}
