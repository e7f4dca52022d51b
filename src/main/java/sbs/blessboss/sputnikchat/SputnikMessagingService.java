/*
 * Handles Firebase pushes and token changes. onMessageReceived first records the push's time, type
 * and priorities, then takes the title and body from the notification payload or, failing that,
 * from the data map. A data message whose type names a call is handed to KeepAliveService as an
 * incoming call. Any other push shows a notification and wakes the page only when XMPP has not
 * been seen within KeepAliveService.XMPP_FRESH_MS. Every path ensures the keep-alive service is
 * started. onNewToken stores the token in the "sputnikchat" preferences and also passes it to the
 * push plugin.
 */
package sbs.blessboss.sputnikchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Приём push-уведомлений (Firebase). Звонок из data-сообщения показывается
 * как входящий; остальное — уведомлением, если XMPP-соединение не свежее.
 */
public class SputnikMessagingService extends FirebaseMessagingService {

    public static final String PREFS = "sputnikchat";
    public static final String KEY_TOKEN = "fcm_token";
    private static final String CHANNEL_ID_OLD = "sputnikchat-push";
    private static final String CHANNEL_ID = "sputnikchat-push-v2";
    /**
     * All push notifications share this one id, so each new one replaces the previous one instead
     * of stacking.
     */
    private static final int NOTIF_ID = 43001;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Токен может смениться — сохраняем и передаём плагину.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
        PushNotificationsPlugin.onNewToken(token);
    }

    /** Отметка о пришедшем пуше: время, тип и приоритеты. */
    private void notePushArrived(RemoteMessage msg) {
        // Any failure in this bookkeeping is swallowed so it can never stop the message from being
        // handled; a missing type is stored as "?".
        try {
            String kind = msg.getData().get("type");
            getSharedPreferences("sputnikchat_call", MODE_PRIVATE)
                .edit().putLong("last_push_at", System.currentTimeMillis())
                .putString("last_push_kind", kind == null ? "?" : kind)
                .putInt("last_push_priority", msg.getPriority())
                .putInt("last_push_original_priority", msg.getOriginalPriority())
                .apply();
        } catch (Throwable ignored) {}
    }

    private void ensureChannel() {
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Сообщения (пуш)", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Уведомления, когда приложение закрыто");
        ch.enableVibration(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // показывать и на экране блокировки
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            // прежний пуш-канал удаляется
            try { nm.deleteNotificationChannel(CHANNEL_ID_OLD); } catch (Throwable ignored) {}
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        notePushArrived(msg);
        RemoteMessage.Notification n = msg.getNotification();
        String title = "Sputnik";
        String body = "Новое сообщение";
        // A notification payload skips the data map entirely, so the call branch below runs only
        // for pure data messages.
        if (n != null) {
            title = n.getTitle() != null ? n.getTitle() : title;
            body = n.getBody() != null ? n.getBody() : body;
        } else {
            Map<String, String> data = msg.getData();
            if (data != null) {
                if (data.get("title") != null) title = data.get("title");
                if (data.get("body") != null) body = data.get("body");
                String type = data.get("type");
                // Звонок показывается как входящий.
                if (type != null && type.toLowerCase().contains("call")) {
                    // When "caller" or "title" is missing, the body text fills in, e.g. data
                    // {type=call, body=Bob} gives caller "Bob" and name "Bob".
                    String caller = data.get("caller") != null ? data.get("caller") : body;
                    String name = data.get("title") != null ? data.get("title") : body;
                    String callMedia = data.get("media"); // звонок или видеозвонок
                    // Any media value containing "video" (for example "video") makes it a video
                    // call; a missing value or "audio" gives an audio call.
                    boolean video = callMedia != null && callMedia.contains("video");
                    KeepAliveService.showIncomingCall(this, caller, name, video, data.get("sid") == null ? "" : data.get("sid"));
                    KeepAliveService.ensureStarted(this);
                    // The page is woken only when XMPP was not seen within XMPP_FRESH_MS; the
                    // keep-alive service is ensured in any case.
                    if (!KeepAliveService.xmppFresh(KeepAliveService.XMPP_FRESH_MS)) KeepAliveService.wakePage();
                    return;
                }
            }
        }
        // Свежий XMPP сам доставит сообщение; иначе — уведомление и пробуждение.
        if (!KeepAliveService.xmppFresh(KeepAliveService.XMPP_FRESH_MS)) {
            showNotification(title, body);
            wakeConnection();
            KeepAliveService.wakePage();
            return;
        }
        wakeConnection();
    }

    private void showNotification(String title, String body) {
        ensureChannel();
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        // If there is no launch intent for the package, MainActivity is opened directly.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                open != null ? open : new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notif = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(NOTIF_ID, notif);
    }

    private void wakeConnection() {
        KeepAliveService.ensureStarted(this);
    }

}
