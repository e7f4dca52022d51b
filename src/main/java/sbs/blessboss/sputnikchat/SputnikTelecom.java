/*
 * Wraps TelecomManager so incoming calls can be handed to the system through a self-managed phone
 * account served by SputnikConnectionService. showIncoming works only if the user flag in the
 * "sputnik_telecom" preferences is on and register succeeds. register in turn requires the
 * MANAGE_OWN_CALLS permission and a TelecomManager. The caller data travels in an extras bundle
 * under the shared KEY_ constants, which the connection service reads back. end and endActive both
 * call SputnikConnectionService.endCurrent: end leaves an answered call alone, while endActive
 * forces it closed.
 */
package sbs.blessboss.sputnikchat;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Системные звонки — обёртка над TelecomManager для SputnikConnectionService.
 * Выключено по умолчанию (флаг в prefs); {@link #showIncoming} без включённого
 * флага ничего не делает.
 */
public final class SputnikTelecom {
    private SputnikTelecom() {}

    private static final String TAG = "SputnikTelecom";
    private static final String PREFS = "sputnik_telecom";
    private static final String KEY_ENABLED = "enabled";
    /**
     * This flag is static, so it is lost only with the process. While it is true, register skips
     * the system registration call.
     */
    private static boolean registered = false;

    // Ключи extras, общие для этого класса и SputnikConnectionService.
    public static final String KEY_FROM = "sputnik_from";
    public static final String KEY_NAME = "sputnik_name";
    public static final String KEY_VIDEO = "sputnik_video";
    public static final String KEY_SID = "sputnik_sid";

    /** Включено ли юзером «отдавать звонки системе». */
    public static boolean isEnabled(Context ctx) {
        try {
            // A missing value or any failure reads as off, so system calls stay disabled unless
            // they were explicitly turned on.
            return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getBoolean(KEY_ENABLED, false);
        } catch (Throwable t) {
            return false;
        }
    }

    public static void setEnabled(Context ctx, boolean on) {
        try {
            ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_ENABLED, on).apply();
            // Turning the flag off only stores false; it does not unregister the account.
            if (on) register(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "не удалось сохранить настройку", t);
        }
    }

    /**
     * The same component and id are built every time, so registration and addNewIncomingCall
     * always refer to the same account.
     */
    private static PhoneAccountHandle handle(Context ctx) {
        return new PhoneAccountHandle(
                new ComponentName(ctx.getApplicationContext(), SputnikConnectionService.class),
                "SputnikChat");
    }

    /** Есть ли разрешение MANAGE_OWN_CALLS и TelecomManager. */
    public static boolean available(Context ctx) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.MANAGE_OWN_CALLS)
                != PackageManager.PERMISSION_GRANTED) return false;
        try {
            return ctx.getSystemService(TelecomManager.class) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Зарегистрировать аккаунт звонков (один раз за процесс). Безопасно звать
     * сколько угодно. Без разрешения/TelecomManager — false.
     */
    public static boolean register(Context ctx) {
        // Availability is checked before the cached flag, so a revoked permission makes register
        // return false even after an earlier success.
        if (!available(ctx)) return false;
        if (registered) return true;
        try {
            Context app = ctx.getApplicationContext();
            TelecomManager tm = app.getSystemService(TelecomManager.class);
            if (tm == null) return false;
            PhoneAccount acct = PhoneAccount.builder(handle(app), "Sputnik")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setShortDescription("Звонки Sputnik")
                    .build();
            tm.registerPhoneAccount(acct);
            registered = true;
            Log.i(TAG, "аккаунт звонков зарегистрирован");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "регистрация не удалась", t);
            return false;
        }
    }

    /**
     * Отдать входящий звонок системе (если флаг включён и аккаунт зарегистрирован).
     * Возвращает false, если система звонок не приняла.
     */
    public static boolean showIncoming(Context ctx, String from, String name, boolean video, String sid) {
        if (!isEnabled(ctx)) return false;
        if (!register(ctx)) return false;
        try {
            Context app = ctx.getApplicationContext();
            TelecomManager tm = app.getSystemService(TelecomManager.class);
            if (tm == null) return false;

            Bundle extras = new Bundle();
            extras.putString(KEY_FROM, from == null ? "" : from);
            extras.putString(KEY_NAME, name == null ? "" : name);
            extras.putBoolean(KEY_VIDEO, video);
            extras.putString(KEY_SID, sid == null ? "" : sid);
            Bundle call = new Bundle();
            // The sip address uses the sender, or "sputnikchat" when the sender is null or empty.
            Uri addr = Uri.fromParts("sip", (from == null || from.isEmpty()) ? "sputnikchat" : from, null);
            call.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, addr);
            call.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras);

            // A true result only means the call was handed over. If the system later refuses it,
            // onCreateIncomingConnectionFailed shows the fallback notification instead.
            tm.addNewIncomingCall(handle(app), call);
            Log.i(TAG, "звонок передан системе: " + from);
            return true;
        } catch (SecurityException se) {
            Log.w(TAG, "система не приняла звонок (права)", se);
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "система не приняла звонок", t);
            return false;
        }
    }

    /** Сбросить входящий; уже принятый звонок не трогается. */
    public static void end(Context ctx) {
        try {
            // With force=false, a call that is still ringing is disconnected, while an answered
            // one is left running.
            SputnikConnectionService.endCurrent(false);
        } catch (Throwable t) {
            Log.w(TAG, "не удалось закрыть системный звонок", t);
        }
    }

    /** Сбросить и активный разговор. */
    public static void endActive(Context ctx) {
        try {
            SputnikConnectionService.endCurrent(true);
        } catch (Throwable t) {
            Log.w(TAG, "не удалось закрыть системный разговор", t);
        }
    }
}
