package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN, not the real bot: the OneBot v11 bot program (a bot framework's server) that the app
 * dials over a reverse WebSocket can't be had here. This one listens on 127.0.0.1, answers HTTP 401
 * to a request that is not for /ws or lacks "Bearer <token>" when a token is set, answers each
 * message event with a send_private_msg action carrying the event's own segments, and sends each
 * line typed on standard input to every connected app. It prints each frame it gets.
 * Usage: BotStandIn <port> [token]
 */
public final class BotStandIn extends Dispatcher implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final String token;
    private final Map<WebSocket, Long> apps = new ConcurrentHashMap<>(); // socket -> the app's X-Self-ID
    private final AtomicLong echo = new AtomicLong();
    /** Every frame the apps sent, in order. */
    public final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

    public BotStandIn(int port, String token) throws IOException {
        this.token = token == null ? "" : token;
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int port() { return server.getPort(); }

    /** How many apps are linked; the app may see its link open before the stand-in has taken it in. */
    public int apps() { return apps.size(); }

    /** The next request an app made (the WebSocket handshake), or null after 10 s. */
    public RecordedRequest takeRequest() throws InterruptedException { return server.takeRequest(10, TimeUnit.SECONDS); }

    @Override public MockResponse dispatch(RecordedRequest request) {
        String self = request.getHeader("X-Self-ID");
        if (!"/ws".equals(request.getPath()) || (!token.isEmpty() && !("Bearer " + token).equals(request.getHeader("Authorization")))) {
            log("refused " + request.getPath() + " from self " + self);
            return new MockResponse().setResponseCode(401);
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                apps.put(ws, self == null ? 0L : Long.parseLong(self));
                log("app connected: self " + self + ", bot " + request.getHeader("X-Bot-Id"));
            }
            @Override public void onMessage(WebSocket ws, String text) {
                log("<- " + cut(text));
                frames.add(text);
                try {
                    JSONObject event = new JSONObject(text);
                    if ("message".equals(event.optString("post_type")))
                        sendPrivate(ws, event.optLong("user_id"), event.get("message"));
                } catch (JSONException e) { log("not JSON: " + e.getMessage()); }
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                apps.remove(ws);
                ws.close(1000, null);
                log("app closed: " + code + " " + reason);
            }
            @Override public void onFailure(WebSocket ws, Throwable t, Response response) { apps.remove(ws); }
        });
    }

    /** Sends a raw action frame to every connected app. */
    public void send(String frame) {
        for (WebSocket ws : apps.keySet()) ws.send(frame);
        log("-> " + cut(frame));
    }

    private void sendPrivate(WebSocket ws, long userId, Object message) throws JSONException {
        JSONObject params = new JSONObject().put("user_id", userId).put("message", message);
        String frame = new JSONObject().put("action", "send_private_msg").put("params", params)
                .put("echo", echo.incrementAndGet()).toString();
        ws.send(frame);
        log("-> " + cut(frame));
    }

    @Override public void close() throws IOException { server.shutdown(); }

    /** Cuts long base64 payloads short for printing. */
    public static String cut(String s) {
        return s.replace("\\/", "/").replaceAll("(base64(?:://|,)[A-Za-z0-9+/]{12})[A-Za-z0-9+/=]{8,}", "$1…");
    }

    private static void log(String s) { System.out.println("[bot] " + s); }

    public static void main(String[] args) throws Exception {
        try (BotStandIn bot = new BotStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "")) {
            log("listening on ws://127.0.0.1:" + bot.port() + "/ws" + (bot.token.isEmpty() ? "" : " (token set)"));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; )
                for (Map.Entry<WebSocket, Long> app : bot.apps.entrySet()) bot.sendPrivate(app.getKey(), app.getValue(), line);
        }
    }
}
