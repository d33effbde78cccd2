/*
 * Drives OneBotBridge the way the page does and checks both sides: the requests and frames
 * BotStandIn receives, and the scripts PrintingWebView records. Each test gets a new BotStandIn
 * with token "secret" and a new App. connect() is the common precondition for tests that need a
 * live link, and frame() reads the app's outgoing frames in order. Timing checks run on
 * Robolectric's paused main looper, whose clock moves only when the test idles it.
 */
package com.melrotec.qchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AppRunner;
import standin.AppRunner.PrintingWebView;
import standin.BotStandIn;

/** Jobs 2, 3, 4 and 5 (sending), 6, 7, 11 and 14: the page's calls against the bot stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.PrintingWebView.class)
public class BotLinkTest {
    private BotStandIn standIn;
    private App app;

    @Before
    public void start() throws Exception {
        standIn = new BotStandIn(0, "secret");
        app = new App();
    }

    @After
    public void stop() throws Exception {
        standIn.close();
    }

    private void connect(String id) throws Exception {
        // The user id 12345 is what later checks expect back as X-Self-ID and as user_id in sent
        // events. This returns only once the page has the connected state and BotStandIn counts
        // exactly one linked app.
        app.bot.connect(id, "127.0.0.1", standIn.port(), "secret", 12345L, "小鱼");
        App.untilPage("(\"" + id + "\",\"connected\")");
        App.until("the bot to take the link in", () -> standIn.apps() == 1);
        assertNotNull(standIn.takeRequest());
    }

    /** The next frame the app sent that has the key, skipping the rest. */
    private JSONObject frame(String key) throws Exception {
        // poll waits up to 10 s for each frame. Frames without the key are dropped for good, so a
        // test that wants two kinds of frame must ask for them in the order the app sends them.
        for (String f; (f = standIn.frames.poll(10, TimeUnit.SECONDS)) != null; ) {
            JSONObject o = new JSONObject(f);
            if (o.has(key)) return o;
        }
        throw new AssertionError("no frame with " + key);
    }

    @Test
    public void connectDialsTheBotWithItsHeadersAndShowsTheState() throws Exception {
        app.bot.ready();
        app.bot.connect("b1", "http://127.0.0.1/", standIn.port(), " secret ", 12345L, "小鱼");
        App.untilPage("(\"b1\",\"connected\")");
        // script() gives the index of the first match in the order the app evaluated scripts, so
        // this checks that connecting reached the page before connected.
        assertTrue(App.script("(\"b1\",\"connecting\")") < App.script("(\"b1\",\"connected\")"));
        RecordedRequest request = standIn.takeRequest();
        assertEquals("/ws", request.getPath());
        assertEquals("12345", request.getHeader("X-Self-ID"));
        assertEquals("Universal", request.getHeader("X-Client-Role"));
        assertEquals("b1", request.getHeader("X-Bot-Id"));
        assertEquals("Bearer secret", request.getHeader("Authorization"));
        assertTrue(app.bot.isConnected("b1"));

        // dump() is a JSON array with one object per bot. Here the page is ready, so pending must
        // be 0.
        JSONObject dump = new JSONArray(BotCore.I.dump()).getJSONObject(0);
        assertEquals("b1", dump.getString("id"));
        assertTrue(dump.getBoolean("connected"));
        assertEquals("127.0.0.1", dump.getString("host"));
        assertEquals(standIn.port(), dump.getInt("port"));
        assertEquals(0, dump.getInt("pending"));

        // A wrong token is expected to be refused with HTTP 401, shown to the page as an error
        // state, and to leave b2 unconnected.
        app.bot.connect("b2", "127.0.0.1", standIn.port(), "wrong", 0L, "");
        App.untilPage("(\"b2\",\"error\",\"HTTP 401");
        assertFalse(app.bot.isConnected("b2"));
    }

    @Test
    public void sendsTextImageAndVideoAsMessageEvents() throws Exception {
        app.bot.ready();
        connect("b1");
        assertTrue(app.bot.sendText("b1", "你好"));
        JSONObject event = frame("post_type");
        assertEquals("private", event.getString("message_type"));
        assertEquals(12345L, event.getLong("user_id"));
        JSONObject text = event.getJSONArray("message").getJSONObject(0);
        assertEquals("text", text.getString("type"));
        assertEquals("你好", text.getJSONObject("data").getString("text"));

        assertTrue(app.bot.sendImage("b1", "data:image/jpeg;base64,/9j/AAAA"));
        JSONObject image = frame("post_type").getJSONArray("message").getJSONObject(0);
        assertEquals("image", image.getString("type"));
        assertEquals("base64:///9j/AAAA", image.getJSONObject("data").getString("file"));

        assertTrue(app.bot.sendVideo("b1", "data:video/mp4;base64,AAAAIGZ0eXBpc29t"));
        JSONObject video = frame("post_type").getJSONArray("message").getJSONObject(0);
        assertEquals("video", video.getString("type"));
        assertEquals("base64://AAAAIGZ0eXBpc29t", video.getJSONObject("data").getString("file"));

        // Sending to an unknown id returns false and also reports the error to the page, without
        // throwing.
        assertFalse(app.bot.sendText("nobody", "hi"));
        App.untilPage("(\"nobody\",\"error\",\"未连接\")");
    }

    @Test
    public void answersTheBotsActionsAndShowsMediaBeforeText() throws Exception {
        app.bot.ready();
        connect("b1");
        // An action from BotStandIn with text, image, face and at segments. The app must answer
        // with status ok, retcode 0 and the same echo.
        standIn.send("{\"action\":\"send_private_msg\",\"echo\":\"e1\",\"params\":{\"user_id\":12345,\"message\":["
                + "{\"type\":\"text\",\"data\":{\"text\":\"看 \"}},"
                + "{\"type\":\"image\",\"data\":{\"file\":\"base64://iVBORw0KGgo=\"}},"
                + "{\"type\":\"face\",\"data\":{\"id\":\"1\"}},"
                + "{\"type\":\"at\",\"data\":{\"qq\":\"42\"}}]}}");
        JSONObject answer = frame("status");
        assertEquals("ok", answer.getString("status"));
        assertEquals(0, answer.getInt("retcode"));
        assertEquals("e1", answer.getString("echo"));
        // The non-text segments are expected to become text, face as [表情] and at as @ plus the qq
        // number, while the image goes to the page on its own.
        App.untilPage("(\"b1\",\"看 [表情]@42\")");
        int media = App.script("(\"b1\",'',\"data:image\\/png;base64,iVBORw0KGgo=\")");
        assertTrue(media >= 0 && media < App.script("看 [表情]@42"));

        standIn.send("{\"action\":\"get_status\",\"echo\":\"s\"}");
        assertEquals("s", frame("status").getString("echo"));
        // echo may be a number, and it must come back as the same number, not as a string.
        standIn.send("{\"action\":\"send_private_msg\",\"echo\":7,\"params\":{\"user_id\":12345,\"message\":\"plain\"}}");
        assertEquals(7, frame("status").getInt("echo"));
        App.untilPage("(\"b1\",\"plain\")");
        assertEquals(-1, App.script("(\"b1\",\"\")")); // get_status is answered, not shown
    }

    @Test
    public void messagesWaitInTheInboxUntilThePageIsReady() throws Exception {
        // ready() has not been called yet, so both messages must wait in BotCore's inbox (pending
        // 2), and no __obOnBotMsg call reaches the page.
        app.bot.connect("b1", "127.0.0.1", standIn.port(), "secret", 12345L, "小鱼");
        App.until("link", () -> app.bot.isConnected("b1") && standIn.apps() == 1);
        standIn.send("{\"action\":\"send_private_msg\",\"params\":{\"message\":\"one\"}}");
        standIn.send("{\"action\":\"send_private_msg\",\"params\":{\"message\":\"two\"}}");
        App.until("inbox", () -> BotCore.I.dump().contains("\"pending\":2"));
        assertEquals(-1, App.script("__obOnBotMsg"));

        // After ready() the held messages reach the page in arrival order, and the page also gets
        // the link's connected state.
        app.bot.ready();
        App.untilPage("(\"b1\",\"two\")");
        assertTrue(App.script("(\"b1\",\"one\")") < App.script("(\"b1\",\"two\")"));
        App.untilPage("(\"b1\",\"connected\")");
    }

    /** Milliseconds until the app's redial, once the link's failure has scheduled it (the clock stands still meanwhile). */
    private static long redialIn() throws InterruptedException {
        // The link failure is noticed off the main thread, so this polls for up to 5 s (500 × 10
        // ms) until a task is scheduled later than now. It never idles the looper, so the clock
        // stays still while it waits.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++)
            Thread.sleep(10);
        return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void redialsWithBackOffUntilDisconnectedOrRemoved() throws Exception {
        standIn.close();
        int port;
        // Opening and closing a ServerSocket on port 0 finds a free port, so BotStandIn can later
        // be started again on that same port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        standIn = new BotStandIn(port, "secret"); // a given port can be taken again after the bot restarts
        app.bot.ready();
        connect("b1");
        standIn.close(); // the bot goes away; nothing listens on its port
        // The expected delays double from 2 s and stay at 30 s. Each round waits for the error and
        // finds the scheduled redial. It then runs the clock to 1 ms before the redial to check
        // that nothing dialed, and 1 ms more to see the dial.
        for (long backOff : new long[] {2000, 4000, 8000, 16000, 30000, 30000}) {
            App.untilPage("(\"b1\",\"error\"");
            // Clearing the scripts makes each round's error and connecting checks see only that
            // round's output.
            PrintingWebView.scripts.clear();
            long redial = redialIn();
            assertEquals(backOff, redial, 100); // the looper may have run on up to 100 ms before the page saw the error
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(redial - 1));
            assertEquals("no dial before " + backOff + " ms", -1, App.script("(\"b1\",\"connecting\")"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertTrue("a dial after " + backOff + " ms", App.script("(\"b1\",\"connecting\")") >= 0);
        }
        standIn = new BotStandIn(port, "secret");
        // BotStandIn is listening on the same port again, so reconnect can bring b1 back to
        // connected.
        app.bot.reconnect("b1");
        App.untilPage("(\"b1\",\"connected\")");

        app.bot.disconnect("b1");
        App.untilPage("(\"b1\",\"closed\")");
        assertFalse(app.bot.isConnected("b1"));
        PrintingWebView.scripts.clear();
        // 40 s is longer than the 30 s cap, so any redial still scheduled after disconnect would
        // have shown connecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(-1, App.script("connecting"));

        app.bot.removeBot("b1");
        assertFalse(app.bot.isConnected("b1"));
        // After removeBot, dump() holds no bot at all.
        assertEquals("[]", BotCore.I.dump());
    }
}
