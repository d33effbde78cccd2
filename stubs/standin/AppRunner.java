/*
 * Runs MainActivity under Robolectric as an interactive session. main runs run() through JUnit,
 * and run() loops for good: it idles the main looper for 100 ms, does the device's part, then
 * takes one stdin line from a reader thread. The end of input becomes quit.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.melrotec.qchat.ChatService;
import com.melrotec.qchat.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start on this machine, where Robolectric plays the phone (its WebView runs no script).
 * It builds MainActivity as the phone would, keeps the main looper running, does the device's part
 * (starts the service, says yes to permission requests, shows the gallery, notifications and
 * activities) and reads what the page or the user does, one command a line:
 *   {@code <NativeBot method> <args…>} (the last String argument takes the rest of the line),
 *   {@code pick <file>}, {@code pick cancel}, {@code back}, {@code home}, {@code open}, {@code tap}, {@code quit}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.PrintingWebView.class)
public class AppRunner {

    /** WebView that keeps, and in the runner prints in full ("\/" shown as "/"), each script the app evaluates. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        public static final List<String> scripts = new CopyOnWriteArrayList<>();
        static boolean print;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // ShadowWebView only records the script and its callback; it runs nothing and never
            // calls the callback, unlike a real WebView. scripts is static, so it keeps growing
            // across activities until cleared.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            if (print) System.out.println("[page] " + script.replace("\\/", "/"));
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (print) System.out.println("[page] load " + url);
        }
    }

    public static void main(String[] args) {
        List<Failure> failures = JUnitCore.runClasses(AppRunner.class).getFailures();
        failures.forEach(f -> System.out.println(f.getTrace()));
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private ActivityController<MainActivity> controller;
    private ShadowActivity.PermissionsRequest asked;
    private PendingIntent newest;
    private Intent picker;
    private boolean away;
    private ServiceController<ChatService> service;

    @Test
    public void run() throws Exception {
        PrintingWebView.print = true;
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            device();
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank()) continue;
            if (line.equals("quit")) return;
            try {
                command(line.trim());
            } catch (Exception e) {
                System.out.println("[app] " + line + ": " + e);
            }
        }
    }

    private Activity activity() { return controller.get(); }

    private WebView web() { return web(activity()); }

    /** The full-screen WebView that MainActivity sets as its content. */
    public static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the phone does by itself: services, permission dialogs, started activities, notifications. */
    private void device() throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("[phone] start service " + i.getComponent().getShortClassName());
            if (!i.getComponent().getClassName().equals(ChatService.class.getName())) continue;
            if (service == null) service = Robolectric.buildService(ChatService.class, i).create(); // runs on until quit
            service.startCommand(0, 1);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request != null && request != asked) {
            asked = request;
            System.out.println("[phone] permission " + Arrays.toString(request.requestedPermissions) + ": allowed");
            // Every request is granted with no dialog and its result goes straight to
            // onRequestPermissionsResult, unlike a phone, where the user may refuse.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) continue; // the dialog, answered above
            System.out.println("[phone] start activity " + i + " " + i.getExtras());
            i = new Intent(i); // each start gets its own copy, as on a phone
            if (Intent.ACTION_GET_CONTENT.equals(i.getAction())) picker = i;
            else if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                if (activity().isFinishing()) {
                    controller = Robolectric.buildActivity(MainActivity.class, i).create().start().resume();
                    away = false;
                } else {
                    controller.newIntent(i);
                    command("open");
                }
            }
        }
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (!shown.add(n.getNotification())) continue;
            System.out.println("[phone] notification " + n.getId() + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.getNotification().contentIntent != null) newest = n.getNotification().contentIntent;
        }
    }

    private void command(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "pick":
                if (picker == null) { System.out.println("[phone] no gallery open"); return; }
                Intent result = rest.equals("cancel") ? null : new Intent().setData(Uri.fromFile(new File(rest)));
                shadowOf(activity()).receiveResult(picker, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
                picker = null;
                return;
            case "back":
                activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                ValueCallback<String> answer = shadowOf(web()).getLastEvaluatedJavascriptCallback();
                if (answer != null) answer.onReceiveValue(null); // the page gives no answer
                if (activity().isFinishing()) {
                    controller.pause().stop().destroy();
                    System.out.println("[phone] app closed");
                }
                return;
            case "home":
                if (!away) controller.pause();
                away = true;
                return;
            case "open":
                if (away) controller.resume();
                away = false;
                return;
            case "tap":
                if (newest != null) newest.send();
                return;
            default:
                Object bridge = shadowOf(web()).getJavascriptInterface("NativeBot");
                for (Method m : bridge.getClass().getMethods()) {
                    if (!m.getName().equals(words[0])) continue;
                    Class<?>[] types = m.getParameterTypes();
                    String[] parts = types.length == 0 ? new String[0] : rest.split(" ", types.length);
                    Object[] values = new Object[types.length];
                    for (int k = 0; k < types.length; k++) values[k] = value(types[k], k < parts.length ? parts[k] : "");
                    Object returned = m.invoke(bridge, values);
                    if (m.getReturnType() != void.class) System.out.println("[app] " + m.getName() + " = " + returned);
                    return;
                }
                System.out.println("[app] no NativeBot method " + words[0]);
        }
    }

    private static Object value(Class<?> type, String s) {
        if (type == int.class) return Integer.parseInt(s);
        if (type == long.class) return Long.parseLong(s);
        if (type == boolean.class) return Boolean.parseBoolean(s);
        if (type == float.class) return Float.parseFloat(s);
        return s;
    }
}
