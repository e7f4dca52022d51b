package sbs.blessboss.sputnikchat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

/**
 * Системные звонки: self-managed ConnectionService для входящих через TelecomManager.
 * Если система не пустила звонок — показывается обычное уведомление о входящем.
 */
public class SputnikConnectionService extends ConnectionService {
    private static final String TAG = "SputnikTelecom";

    // Текущее соединение — статическое, чтобы его можно было закрыть или обновить
    // снаружи (endCurrent/setVideo/hasActive).
    private static SputnikConnection current;

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        Bundle extras = request.getExtras();
        Bundle inc = extras == null ? null
                : extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        String from = inc == null ? "" : inc.getString(SputnikTelecom.KEY_FROM, "");
        String name = inc == null ? "" : inc.getString(SputnikTelecom.KEY_NAME, "");
        boolean video = inc != null && inc.getBoolean(SputnikTelecom.KEY_VIDEO, false);

        SputnikConnection conn = new SputnikConnection(this, from);
        conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        conn.setAudioModeIsVoip(true);
        // An empty or missing name is shown as "Sputnik".
        conn.setCallerDisplayName(name == null || name.isEmpty() ? "Sputnik" : name,
                TelecomManager.PRESENTATION_ALLOWED);
        Uri addr = request.getAddress();
        if (addr != null) {
            conn.setAddress(addr, TelecomManager.PRESENTATION_ALLOWED);
        }
        conn.setVideoState(video ? VideoProfile.STATE_BIDIRECTIONAL
                : VideoProfile.STATE_AUDIO_ONLY);
        // The call is put into ringing state. A new incoming call closes a previous one that is
        // still ringing and takes its place.
        conn.setRinging();
        endCurrent(false);
        current = conn;
        Log.i(TAG, "входящий звонок принят системой: " + from);
        return conn;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle handle, ConnectionRequest request) {
        // Система не пустила звонок — показываем собственное уведомление о входящем.
        Log.w(TAG, "система не пустила звонок - показываю уведомление");
        Bundle extras = request.getExtras();
        Bundle inc = extras == null ? null
                : extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        String from = inc == null ? "" : inc.getString(SputnikTelecom.KEY_FROM, "");
        String name = inc == null ? "" : inc.getString(SputnikTelecom.KEY_NAME, "");
        boolean video = inc != null && inc.getBoolean(SputnikTelecom.KEY_VIDEO, false);
        // sid is read only on this fallback path; the connection itself keeps only from.
        String sid = inc == null ? "" : inc.getString(SputnikTelecom.KEY_SID, "");
        KeepAliveService.showIncomingCall(this, from, name, video, sid, true);
    }

    /** Закрыть текущее соединение. force=false — уже принятый звонок не трогать. */
    public static void endCurrent(boolean force) {
        final SputnikConnection c = current;
        if (c == null) return;
        // With force=false an answered call stays current and connected.
        if (!force && c.answered) return;
        // current is cleared before disconnecting, so a repeated call returns at once.
        current = null;
        try {
            // REMOTE is reported as the cause whoever asked to close.
            c.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
            c.destroy();
        } catch (Throwable t) {
            Log.w(TAG, "не удалось закрыть соединение", t);
        }
    }

    /** Обновить видеостатус текущего соединения. */
    public static void setVideo(boolean video) {
        final SputnikConnection c = current;
        if (c == null) return;
        try {
            c.setVideoState(video ? VideoProfile.STATE_BIDIRECTIONAL
                    : VideoProfile.STATE_AUDIO_ONLY);
        } catch (Throwable t) {
            Log.w(TAG, "видеостатус не обновился", t);
        }
    }

    /** Есть ли текущее соединение. */
    public static boolean hasActive() {
        return current != null;
    }

    /**
     * Само соединение. Кнопка «Принять» в системном UI зовёт onAnswer,
     * и приложение открывается с действием «accept».
     */
    static class SputnikConnection extends Connection {
        private final Context ctx;
        private final String from;
        boolean answered = false; // принят ли звонок (см. endCurrent)

        SputnikConnection(Context ctx, String from) {
            // Keeps the application context, not the service itself.
            this.ctx = ctx.getApplicationContext();
            this.from = from == null ? "" : from;
        }

        @Override
        public void onShowIncomingCallUi() {
            // Показать собственный экран входящего звонка.
            Intent i = new Intent(ctx, CallActivity.class);
            i.putExtra(SputnikTelecom.KEY_FROM, from);
            i.putExtra("sputnik_title", getCallerDisplayName());
            // NEW_TASK is required because ctx is an application context, not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }

        @Override
        public void onAnswer() {
            // Set first, so from here on endCurrent(false) leaves this call alone.
            answered = true;
            setActive();
            KeepAliveService.hideIncomingCall(ctx);
            // The accept action is stored as well as sent in the intent extras, and both happen
            // before MainActivity is opened.
            KeepAliveService.setPendingCallAction("accept");
            // Открыть приложение с действием «принять».
            Intent i = new Intent(ctx, MainActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.putExtra("sputnik_call", "accept");
            i.putExtra(SputnikTelecom.KEY_FROM, from);
            // SINGLE_TOP delivers the intent to a MainActivity already on top instead of starting
            // a second one.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ctx.startActivity(i);
        }

        @Override
        public void onReject() {
            // Reject and disconnect both broadcast a decline. Only the cause differs: REJECTED
            // versus LOCAL.
            if (current == this) current = null; // освободить ссылку
            decline();
            setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
            destroy();
        }

        @Override
        public void onDisconnect() {
            if (current == this) current = null; // освободить ссылку — иначе hasActive останется true
            decline();
            setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            destroy();
        }

        @Override
        public void onAbort() {
            // Abort sends no decline and does not hide the notification. It only tears down the
            // connection.
            setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
            destroy();
            if (current == this) current = null;
        }

        /** Скрыть уведомление о входящем и разослать отказ через CallActionReceiver. */
        private void decline() {
            KeepAliveService.hideIncomingCall(ctx);
            // Explicit broadcast to CallActionReceiver, carrying the caller id.
            Intent it = new Intent(ctx, CallActionReceiver.class);
            it.setAction("sbs.blessboss.sputnikchat.DECLINE_CALL");
            it.putExtra(SputnikTelecom.KEY_FROM, from);
            ctx.sendBroadcast(it);
        }
    }
}
