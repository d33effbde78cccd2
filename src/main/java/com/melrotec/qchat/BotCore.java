/*
 * Keeps one process-wide hub, reached through I, that holds a WebSocket link per bot id and
 * bridges each link to a WebView page and to system notifications. connect or reconnect fills a
 * Conn and calls open, which closes any old socket and posts a delayed job that calls
 * createSocket. Listener callbacks drop events from replaced sockets, and failures or closes feed
 * scheduleReconnect, which loops back into open. Incoming action frames are answered and parsed by
 * handleFrame, then turned into JavaScript calls that push either runs in the page or queues in
 * the bot's pending inbox until setWebReady or onOpen flushes it. Conn state is shared between the
 * main-thread Handler and OkHttp callback threads.
 */
package com.melrotec.qchat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BotCore —— 后台通信中心（单例，进程级，与 Activity/WebView 生命周期解耦）。
 *
 * 支持多个机器人并发连接。每个机器人一条独立的 ws 链路：
 *  - 各自的 ip:port、token、独立收件箱 flush、独立重连退避、独立通知 ID。
 *  - 通知标题始终是机器人名称。
 *
 * 保活与重连策略：
 *  - OkHttp 自带 pingInterval 心跳（20s），能更早发现半开连接；
 *  - onFailure / onClosed 后做指数退避重连（2,4,8,16,30s…），只要仍需连接就不放弃；
 *  - 任何时刻被显式 connect/reconnect 都会重置退避并立即重连。
 */
public class BotCore {
    private static final String TAG = "BotCore";
    /**
     * The single shared instance; the private constructor stops others from being made, so every
     * caller sees the same conns map and WebView reference.
     */
    public static final BotCore I = new BotCore();

    /** 单个机器人的连接与会话状态（内部类，共享 BotCore 的 OkHttp 连接池）。 */
    private static final class Conn {
        /**
         * Same string as this bot's key in conns; scheduleReconnect compares conns.get(id) with
         * this object to tell that the bot was removed.
         */
        final String id;                 // = botId（唯一键）
        WebSocket ws;
        String host = "";
        int port = 6199;
        String token = "";
        long selfId = 10000L;
        String label = "机器人";
        /**
         * Shared counter for outgoing event message_id values and reply message_id values;
         * incrementAndGet makes the first id 1001.
         */
        final AtomicLong seq = new AtomicLong(1000L);
        /**
         * JavaScript snippets waiting for the page, guarded by locking the list itself and capped
         * at 300 entries by push.
         */
        final List<String> pending = new ArrayList<>();
        /**
         * Runnables posted to the main Handler for this bot; copy-on-write lets cancelJobs iterate
         * while a backoff job removes itself from inside run.
         */
        final List<Runnable> reconnectJobs = new CopyOnWriteArrayList<>();
        boolean connected = false;
        /**
         * True while the bot should stay connected; open and scheduleReconnect do nothing when it
         * is false, which is how stop ends the retry loop.
         */
        boolean want = false;
        /**
         * Backoff step count; scheduleReconnect turns it into a delay and increments it, while
         * connect, reconnect and a successful onOpen reset it to zero.
         */
        int retry = 0;
        /**
         * Bumped by every open call; a posted create job runs only if its captured value still
         * matches, so only the latest of several quick open calls builds a socket.
         */
        int generation = 0;

        Conn(String id) { this.id = id; }
    }

    /** 2000 起始；每个机器人占独立通知 ID，避免多机器人同时消息覆盖通知。 */
    public static final int NOTIF_MSG_BASE = 2000;
    /** 前台服务常驻通知固定 ID（由 ChatService 使用）。 */
    public static final int NOTIF_PERSIST = 1001;

    private BotCore() {}

    /**
     * Keeps the application context of the first non-null caller, so an Activity passed in is not
     * retained; later calls never replace it.
     */
    public void setContext(Context c) {
        if (appCtx == null && c != null) appCtx = c.getApplicationContext();
    }

    /** 指定机器人的有效链路状态（用于激活时判断是否复用现有连接）。 */
    public boolean isConnected(String botId) {
        Conn c = conns.get(botId);
        return c != null && c.connected && c.ws != null;
    }

    /**
     * Once the page has reported ready, reattaching a WebView counts as ready at once, until
     * resetPage clears pageEverReady.
     */
    public void attachWeb(WebView wv, boolean ready) {
        web = new WeakReference<>(wv);
        setWebReady(ready || pageEverReady);
    }
    public void setWebReady(boolean r) {
        webReady = r;
        // On becoming ready, inboxes are flushed and every bot's current state is replayed in one
        // script, because emitStatus drops statuses sent while the page was not ready.
        if (r) {
            pageEverReady = true;
            flushPending();
            StringBuilder b = new StringBuilder();
            for (Conn c : snapshot()) b.append("window.__obOnStatus && window.__obOnStatus(")
                    .append(JSONObject.quote(c.id)).append(',')
                    .append(JSONObject.quote(c.connected ? "connected" : (c.want ? "connecting" : "closed"))).append(");");
            if (b.length() > 0) emit(b.toString());
        }
    }
    public void setForeground(boolean fg) { foreground = fg; }
    public void resetPage() { webReady = false; pageEverReady = false; }
    public void setActiveBot(String id) { activeBot = (id == null ? "" : id); }
    public void detachWeb() { web = new WeakReference<>(null); webReady = false; }

    private Context appCtx;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered map wrapped for thread safety; iterating it still needs the map's lock,
     * which is why loops go through snapshot.
     */
    private final Map<String, Conn> conns = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile boolean webReady = false;
    private volatile boolean pageEverReady = false;

    private volatile boolean foreground = false;
    private volatile String activeBot = "";
    private WeakReference<WebView> web = new WeakReference<>(null);
    /**
     * With read and write timeouts off for the long-lived socket, the 20-second ping is what
     * detects a dead peer and leads to onFailure.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)      // 0 = 不超时，长连接
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)         // 心跳保活 + 半开检测
            .retryOnConnectionFailure(true)
            .build();
    private boolean notifyEnabled = true;

    private static String clean(String h) {
        if (h == null) return "";
        String s = h.trim();
        s = s.replaceAll("^https?://", "");
        s = s.replaceAll("/+$", "");
        return s;
    }

    private static boolean isVideo(String dataUrl) { return dataUrl != null && dataUrl.startsWith("data:video"); }

    private List<Conn> snapshot() { synchronized (conns) { return new ArrayList<>(conns.values()); } }

    // ================= 连接管理 =================

    /** 建立/重建连接。按 botId 区分，支持多机器人并发。 */
    public void connect(Context c, String botId, String host, int port, String token, long selfId, String label) {
        setContext(c);
        // A null or empty bot id is ignored without any status.
        if (botId == null || botId.isEmpty()) return;
        Conn conn = conns.get(botId);
        if (conn == null) { conn = new Conn(botId); conns.put(botId, conn); }
        conn.host = clean(host);
        // Non-positive port or self id fall back to 6199 and 10000; a null or empty label keeps
        // the previous one.
        conn.port = port > 0 ? port : 6199;
        conn.token = token == null ? "" : token.trim();
        conn.selfId = selfId > 0 ? selfId : 10000L;
        if (label != null && !label.isEmpty()) conn.label = label;
        conn.want = true;
        // Resetting retry means the next failure after an explicit connect waits 2 seconds again.
        conn.retry = 0;
        open(conn);
    }

    /** 用上次配置立即尝试重连。 */
    public void reconnect(Context c, String botId) {
        setContext(c);
        Conn conn = conns.get(botId);
        // Only a bot that was connected before can be reconnected; its stored host, port, token
        // and self id are reused.
        if (conn == null) return;
        conn.want = true;
        conn.retry = 0;
        open(conn);
    }

    /** 主动断开。不再自动重连，但保留会话以便再次连接。 */
    public void disconnect(String botId) {
        Conn c = conns.get(botId);
        if (c == null) return;
        // stop leaves the Conn in conns, so reconnect can later reuse its settings.
        stop(c);
        emitStatus(c.id, "closed");
    }

    /** 彻底移除机器人（连接 + 通知），避免内存泄漏。 */
    public void removeBot(String botId) {
        Conn c = conns.get(botId);
        if (c == null) return;
        stop(c);
        // Once the Conn leaves the map, any callback still in flight fails the identity check in
        // scheduleReconnect and schedules nothing.
        conns.remove(botId);
        if (appCtx != null) {
            try {
                NotificationManager nm = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
                // notifId gives the same id used when posting, so this clears that bot's message
                // notification.
                if (nm != null) nm.cancel(notifId(botId));
            } catch (Exception ignored) {}
        }
    }

    private void stop(Conn c) {
        c.want = false;
        cancelJobs(c);
        closeSocket(c);
        // Scripts queued for the page are discarded for a stopped bot.
        synchronized (c.pending) { c.pending.clear(); }
    }

    private void open(Conn c) {
        if (!c.want) return;
        // Without a host nothing is opened and no status is emitted.
        if (c.host == null || c.host.isEmpty()) return;
        String url = "ws://" + c.host + ":" + c.port + "/ws";
        Log.i(TAG, "open[" + c.id + "] " + url + " self=" + c.selfId);

        Request.Builder rb = new Request.Builder().url(url)
                .header("X-Self-ID", String.valueOf(c.selfId))
                .header("X-Client-Role", "Universal")
                .header("X-Bot-Id", c.id)
                .header("User-Agent", "QChat/2.0");
        // The Bearer header is sent only when a non-empty token was given.
        if (!c.token.isEmpty()) rb.header("Authorization", "Bearer " + c.token);
        final Request request = rb.build();

        // 拆掉旧 socket（忽略其回调）
        closeSocket(c);
        emitStatus(c.id, "connecting");

        final int gen = ++c.generation;
        Runnable job = new Runnable() {
            @Override public void run() {
                if (!c.want || c.generation != gen) return;
                createSocket(c, request);
            }
        };
        c.reconnectJobs.add(job);
        // The 400 ms delay lets several rapid open calls collapse into one socket through the
        // generation check.
        main.postDelayed(job, 400);
    }

    /** 真正创建 OkHttp WebSocket；回调中忽略已被替换的旧 socket。 */
    private void createSocket(final Conn c, final Request request) {
        WebSocketListener listener = new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) {
                // A socket that opens after being replaced is closed at once rather than left
                // running.
                if (stale(c, ws)) { try { ws.close(1000, "stale"); } catch (Exception ignored) {} return; }
                c.connected = true; c.retry = 0;
                Log.i(TAG, "connected[" + c.id + "]");
                emitStatus(c.id, "connected");
                // Flushes every bot's inbox, not only this one; flushConn does nothing unless the
                // page is ready.
                flushPending();
            }
            @Override public void onMessage(WebSocket ws, String text) {
                if (stale(c, ws)) return;
                handleFrame(c, text);
            }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) {
                if (stale(c, ws)) return;
                c.connected = false;
                // Gives e.g. "HTTP 401 " followed by the exception message when the handshake got
                // an HTTP response.
                String msg = (r != null && r.code() > 0 ? "HTTP " + r.code() + " " : "") + (t != null ? String.valueOf(t.getMessage()) : "");
                Log.w(TAG, "failure[" + c.id + "]: " + msg);
                emitStatus(c.id, "error", msg);
                scheduleReconnect(c);
            }
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                if (stale(c, ws)) return;
                c.connected = false;
                Log.i(TAG, "closed[" + c.id + "] " + code);
                emitStatus(c.id, "closed");
                scheduleReconnect(c);
            }
        };
        // Assigning under the Conn's lock pairs with stale, so a callback arriving before
        // newWebSocket returns waits, then compares against the new socket.
        synchronized (c) { c.ws = client.newWebSocket(request, listener); }
    }

    /** 回调可能早于 c.ws 赋值到达（如连接被立即拒绝）：等赋值完成再比对。 */
    private static boolean stale(Conn c, WebSocket ws) {
        synchronized (c) { return c.ws != ws; }
    }

    private void scheduleReconnect(final Conn c) {
        if (!c.want) return;
        // Guards against a callback for a bot that removeBot has already dropped from the map.
        if (conns.get(c.id) != c) return; // 已被彻底移除
        // 指数退避：2,4,8,16,30,30…
        int delaySec = Math.min(30, 2 << Math.min(c.retry, 4));
        c.retry++;
        Log.i(TAG, "reconnect[" + c.id + "] in " + delaySec + "s (attempt " + c.retry + ")");
        Runnable job = new Runnable() {
            // The job unregisters itself before calling open, which posts a fresh create job under
            // a new generation.
            @Override public void run() { c.reconnectJobs.remove(this); open(c); }
        };
        c.reconnectJobs.add(job);
        main.postDelayed(job, delaySec * 1000L);
    }

    private void cancelJobs(Conn c) {
        // Removing each runnable from the Handler cancels both pending create jobs and backoff
        // jobs.
        for (Runnable r : c.reconnectJobs) main.removeCallbacks(r);
        c.reconnectJobs.clear();
    }

    private void closeSocket(Conn c) {
        WebSocket old = c.ws; c.ws = null; c.connected = false;
        if (old != null) { try { old.close(1000, "bye"); } catch (Exception ignored) {} }
    }

    // ================= 发送 =================

    public boolean sendText(String botId, String text) {
        // A null text goes out as an empty text segment; raw_message carries the text itself.
        return sendParts(botId, textParts(text), text == null ? "" : text);
    }

    /** 以 base64 图片段发给机器人。 */
    public boolean sendImage(String botId, String base64) {
        return sendMedia(botId, "image", base64);
    }
    public boolean sendVideo(String botId, String base64) {
        return sendMedia(botId, "video", base64);
    }
    private boolean sendMedia(String botId, String type, String base64) {
        JSONArray msg = new JSONArray();
        try {
            JSONObject seg = new JSONObject(); seg.put("type", type);
            JSONObject d = new JSONObject(); d.put("file", "base64://" + base64);
            seg.put("data", d); msg.put(seg);
        } catch (Exception ignored) {}
        // raw_message gets the placeholder instead of the payload.
        return sendParts(botId, msg, "image".equals(type) ? "[图片]" : "[视频]");
    }

    private boolean sendParts(String botId, JSONArray msg, String browserLabel) {
        Conn c = conns.get(botId);
        WebSocket ws = c == null ? null : c.ws;
        // When the bot is not connected nothing is queued or resent: the page gets an error status
        // "未连接" and the caller gets false.
        if (ws == null || !c.connected) {
            emitStatus(botId == null ? "" : botId, "error", "未连接");
            return false;
        }
        try {
            // Each send wraps the segments as a private friend message whose user_id, self_id and
            // sender user_id all equal the bot's selfId, with time in seconds.
            long msgId = c.seq.incrementAndGet();
            JSONObject sender = new JSONObject(); sender.put("user_id", c.selfId); sender.put("nickname", "app");
            JSONObject evt = new JSONObject();
            evt.put("post_type", "message"); evt.put("message_type", "private"); evt.put("sub_type", "friend");
            evt.put("message_id", msgId); evt.put("user_id", c.selfId); evt.put("self_id", c.selfId);
            evt.put("time", System.currentTimeMillis() / 1000L);
            evt.put("raw_message", browserLabel); evt.put("message", msg); evt.put("sender", sender);
            // Returns OkHttp's send result, which is false when the socket is closing or its
            // outgoing queue is full.
            return ws.send(evt.toString());
        } catch (Exception e) { Log.w(TAG, "send failed", e); return false; }
    }

    private JSONArray textParts(String text) {
        JSONArray arr = new JSONArray();
        try {
            JSONObject seg = new JSONObject(); seg.put("type", "text");
            JSONObject d = new JSONObject(); d.put("text", text == null ? "" : text); seg.put("data", d);
            arr.put(seg);
        } catch (Exception ignored) {}
        return arr;
    }

    // ================= 收包 =================

    private void handleFrame(Conn c, String text) {
        JSONObject obj;
        // Frames that are not JSON objects or carry no action are dropped without a reply.
        try { obj = new JSONObject(text); } catch (Exception e) { return; }
        String action = obj.optString("action", "");
        if (action.isEmpty()) return;

        JSONObject params = obj.optJSONObject("params");
        StringBuilder content = new StringBuilder();
        JSONArray medias = new JSONArray();
        if (params != null) {
            // message may be a segment array or a plain string; unknown segment types add nothing,
            // and unusable image or video files become placeholder text.
            Object msg = params.opt("message");
            if (msg instanceof JSONArray) {
                JSONArray arr = (JSONArray) msg;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject seg = arr.optJSONObject(i);
                    if (seg == null) continue;
                    String type = seg.optString("type", "");
                    JSONObject d = seg.optJSONObject("data");
                    if ("text".equals(type)) content.append(d == null ? "" : d.optString("text", ""));
                    else if ("image".equals(type)) { String u = mediaUrl(d == null ? "" : d.optString("file", ""));
                        if (u != null) medias.put(u); else content.append("[图片]"); }
                    else if ("video".equals(type)) { String u = mediaUrl(d == null ? "" : d.optString("file", ""), true);
                        if (u != null) medias.put(u); else content.append("[视频]"); }
                    else if ("face".equals(type)) content.append("[表情]");
                    else if ("record".equals(type)) content.append("[语音]");
                    else if ("at".equals(type)) content.append("@").append(d == null ? "" : d.optString("qq", ""));
                }
            } else if (msg instanceof String) content.append((String) msg);
            // params.text is used only when neither message text nor media was found.
            if (content.length() == 0 && medias.length() == 0 && params.has("text"))
                content.append(params.optString("text", ""));
        }

        // 返回应答（符合协议）
        try {
            // Every action frame gets an ok reply echoing its echo field with a fresh message_id,
            // including actions not treated as messages.
            JSONObject resp = new JSONObject();
            resp.put("status", "ok"); resp.put("retcode", 0);
            JSONObject data = new JSONObject(); data.put("message_id", c.seq.incrementAndGet());
            resp.put("data", data); resp.put("echo", obj.opt("echo"));
            WebSocket ws = c.ws;
            if (ws != null) ws.send(resp.toString());
        } catch (Exception ignored) {}
        // The pattern matches exactly send_msg, send_private_msg and send_group_msg.
        if (!action.matches("send_(private_|group_)?msg")) return; // 其它动作（如 get_status）只应答，不当作消息

        String msgText = content.toString();
        String preview;
        // The preview prefers text, then a media placeholder chosen from the first media URL, then
        // "[消息]".
        if (!msgText.isEmpty()) preview = msgText;
        else if (medias.length() > 0) preview = isVideo(medias.optString(0, "")) ? "[视频]" : "[图片]";
        else preview = "[消息]";

        String mediaScript = null;
        // Every media URL except the last is pushed at once with no notification; the last is held
        // for deliverBoth, so one frame with two images and "hi" pushes image 1, then image 2 and
        // "hi", and raises one notification showing "hi".
        for (int i = 0; i < medias.length(); i++) {
            String u = medias.optString(i, "");
            if (u.isEmpty()) continue;
            // Media calls pass an empty string as the text argument and the URL as a third
            // argument.
            String s = "window.__obOnBotMsg && window.__obOnBotMsg(" + JSONObject.quote(c.id) + ",'',"
                    + JSONObject.quote(u) + ");";
            if (mediaScript != null) deliver(c, mediaScript, null);
            mediaScript = s;
        }
        String textScript = "window.__obOnBotMsg && window.__obOnBotMsg("
                + JSONObject.quote(c.id) + "," + JSONObject.quote(msgText) + ");";
        // With any media, the text script is pushed as well, even when msgText is empty.
        if (mediaScript == null) deliver(c, textScript, preview); else deliverBoth(c, mediaScript, textScript, preview);
    }

    /**
     * Both scripts go through the same main-thread queue, so the page receives the media before
     * the text.
     */
    private void deliverBoth(Conn c, String first, String second, String preview) {
        push(c, first);
        push(c, second);
        notifyNewMessage(c, preview);
    }

    private String mediaUrl(String f) { return mediaUrl(f, false); }
    private String mediaUrl(String f, boolean video) {
        if (f == null || f.isEmpty()) return null;
        // base64 payloads become data URLs; with the video flag the type is always video/mp4,
        // otherwise prefix checks pick the MIME type, falling back to image/jpeg.
        if (f.startsWith("base64://")) {
            String b = f.substring("base64://".length());
            String mime;
            if (video) mime = "video/mp4";
            else if (b.startsWith("iVBOR")) mime = "image/png";
            else if (b.startsWith("/9j/")) mime = "image/jpeg";
            else if (b.startsWith("R0lGOD")) mime = "image/gif";
            else if (b.startsWith("UklGR")) mime = "image/webp";
            else if (b.startsWith("AAAAHGZ0eXBtcDQy") || b.startsWith("AAAAIGZ0eXBpc29t")) mime = "video/mp4";
            else mime = "image/jpeg";
            return "data:" + mime + ";base64," + b;
        }
        if (f.startsWith("http://") || f.startsWith("https://") || f.startsWith("file://")) return f;
        File file = new File(f);
        if (file.isAbsolute() && file.exists()) return "file://" + f;
        return null;
    }

    private void deliver(Conn c, String js, String notifyText) {
        push(c, js);
        if (notifyText != null) notifyNewMessage(c, notifyText);
    }

    /** webReady 时直推 WebView；页面未就绪或推送失败则入该机器人的收件箱（最多 300 条）。 */
    private void push(final Conn c, final String js) {
        // Posting to the main looper keeps WebView calls on the UI thread and keeps scripts in
        // arrival order.
        main.post(new Runnable() {
            @Override public void run() {
                WebView wv = web.get();
                if (webReady && wv != null) {
                    try { wv.evaluateJavascript(js, null); return; }
                    catch (Exception ignored) {}
                }
                // When the page is not ready or evaluation throws, the script is queued; past 300
                // entries the oldest are dropped.
                synchronized (c.pending) { c.pending.add(js); while (c.pending.size() > 300) c.pending.remove(0); }
            }
        });
    }

    private void flushPending() {
        for (Conn c : snapshot()) flushConn(c);
    }

    /** 把该机器人的离线收件箱推到 WebView（页面未就绪时保留不动）。 */
    private void flushConn(final Conn c) {
        main.post(new Runnable() { @Override public void run() {
            WebView wv = web.get();
            if (!webReady || wv == null) return;
            List<String> take;
            // The inbox is copied and cleared under its lock, so the lock is not held while
            // scripts run in the page.
            synchronized (c.pending) { if (c.pending.isEmpty()) return; take = new ArrayList<>(c.pending); c.pending.clear(); }
            for (String s : take) { try { wv.evaluateJavascript(s, null); } catch (Exception ignored) {} }
        }});
    }

    private void emitStatus(String botId, String state) { emitStatus(botId, state, null); }
    private void emitStatus(String botId, String state, String msg) {
        String js = "window.__obOnStatus && window.__obOnStatus(" + JSONObject.quote(botId) + ","
                + JSONObject.quote(state) + (msg == null ? "" : "," + JSONObject.quote(msg)) + ");";
        // Statuses are not queued while the page is not ready; setWebReady replays the current
        // state instead.
        if (!webReady) return;
        emit(js);
    }
    private void emit(final String js) {
        main.post(new Runnable() { @Override public void run() {
            WebView wv = web.get();
            // webReady is checked again on the main thread because the page may be detached
            // between post and run.
            if (wv != null && webReady) { try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {} }
        }});
    }

    // ================= 系统通知（手机通知栏，每个机器人一条） =================

    /** 每个机器人独占通知 ID，避免多机器人同时消息互相覆盖。 */
    private int notifId(String botId) { return botId == null ? 0 : (botId.hashCode() & 0xfff) + NOTIF_MSG_BASE; }

    public void setNotifyEnabled(boolean enabled) { this.notifyEnabled = enabled; }

    /**
     * 收到机器人消息时发出通知：通知标题为机器人名称。
     * 前台仅压制当前激活机器人的系统通知；其它机器人仍可通知。
     */
    private void notifyNewMessage(Conn c, String preview) {
        if (!notifyEnabled || appCtx == null) return;
        // In the foreground only the active bot is silenced; messages from other bots still
        // notify.
        if (foreground && c.id.equals(activeBot)) return;
        try {
            String txt = preview == null ? "" : preview;
            // A 100-character preview shows its first 80 characters followed by "…".
            if (txt.length() > 80) txt = txt.substring(0, 80) + "…";

            Intent i = new Intent(appCtx, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("botId", c.id);
            // Using the bot's notification id as request code keeps each bot's PendingIntent
            // separate, and FLAG_UPDATE_CURRENT refreshes its botId extra.
            PendingIntent pi = PendingIntent.getActivity(appCtx, notifId(c.id), i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Posts on the CH_MSG channel that ChatService registers.
            NotificationCompat.Builder nb = new NotificationCompat.Builder(appCtx, ChatService.CH_MSG)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(c.label).setContentText(txt)
                    .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(pi);
            NotificationManager nm = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is (hashCode & 0xfff) + 2000, in 2000..6095, so each bot replaces only its
            // own previous notification and never the persistent 1001.
            if (nm != null) nm.notify(notifId(c.id), nb.build());
        } catch (Exception e) { Log.w(TAG, "notify failed", e); }
    }

    /** 当前所有机器人连接状态快照。 */
    public String dump() {
        // Each entry reports id, connection flag, host, port and inbox size; fields are read
        // without locking.
        JSONArray arr = new JSONArray();
        try {
            for (Conn c : snapshot()) {
                JSONObject o = new JSONObject();
                o.put("id", c.id); o.put("connected", c.connected);
                o.put("host", c.host); o.put("port", c.port); o.put("pending", c.pending.size());
                arr.put(o);
            }
        } catch (Exception ignored) {}
        return arr.toString();
    }
}
