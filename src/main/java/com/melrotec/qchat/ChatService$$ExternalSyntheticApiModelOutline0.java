package com.melrotec.qchat;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;

public final /* synthetic */ class ChatService$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ ComponentName m(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
