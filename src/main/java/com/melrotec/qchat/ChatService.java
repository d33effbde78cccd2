/*
 * Runs a started foreground service that keeps the process at foreground priority while BotCore
 * holds its bot links, and registers the two notification channels the app posts to. onCreate
 * registers the channels first and then calls startForeground with the silent ongoing notice under
 * BotCore.NOTIF_PERSIST, because on Android 8.0 and later a notification must name an existing
 * channel; BotCore's message notifications use CH_MSG from here.
 */
package com.melrotec.qchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * ChatService —— 前台服务，使进程处于“前台进程”优先级，
 * 退到后台/切换其它应用时降低被系统回收的概率。
 * 同时创建两个通知渠道：静默的后台运行渠道，以及 IMPORTANCE_HIGH 的消息通知渠道。
 *
 * 其自身通知已静音（setSilent），仅承担“保活”职责；消息通知由 BotCore 发出。
 */
public class ChatService extends Service {
    /**
     * BotCore.notifyNewMessage builds its notifications on this id; the system keys user channel
     * settings by id.
     */
    public static final String CH_MSG = "qchat_message";
    public static final String CH_SVC = "qchat_service";
    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        createChannels();
        try {
            // Any failure to enter the foreground state is swallowed, leaving the service running
            // without foreground priority.
            startForeground(BotCore.NOTIF_PERSIST, buildSilent());
        } catch (Throwable ignored) {}
    }

    /**
     * START_STICKY asks the system to recreate the service after its process is killed; the intent
     * is unused, so a null redelivery is harmless.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    private void createChannels() {
        // Channels exist only on API 26 and later; below that, the channel ids given to the
        // builders are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            // Minimum importance with no sound, vibration or badge keeps the persistent notice
            // unobtrusive.
            NotificationChannel svc = new NotificationChannel(CH_SVC, "后台运行", NotificationManager.IMPORTANCE_MIN);
            svc.setDescription("保持与机器人的连接（静默）");
            svc.setShowBadge(false);
            svc.setSound(null, null);
            svc.enableVibration(false);
            nm.createNotificationChannel(svc);

            // High importance lets message notifications appear as heads-up alerts, with vibration
            // on.
            NotificationChannel msg = new NotificationChannel(CH_MSG, "消息通知", NotificationManager.IMPORTANCE_HIGH);
            msg.setDescription("收到机器人消息时提醒，标题为机器人名称");
            msg.enableVibration(true);
            nm.createNotificationChannel(msg);
        }
    }

    /** 前台服务自身通知：完全静音的最小驻留通告，仅用于保活。 */
    private Notification buildSilent() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_SVC)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("肥鱼悦聊")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSilent(true)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setGroup("qchat_silent");
        return b.build();
    }
}
