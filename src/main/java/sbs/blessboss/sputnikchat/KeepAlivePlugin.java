/*
 * Exposes the background keep-alive service and related device settings to the web layer as
 * Capacitor plugin methods under the name KeepAlive. Most methods answer at once by building a
 * JSObject and resolving the call. start may instead defer to the notification permission
 * callback, and pushToken resolves later from an asynchronous Firebase listener. State is shared
 * through two SharedPreferences files and through static methods of KeepAliveService, MainActivity
 * and SputnikTelecom. The file sputnikchat_call holds the call sound and push and service
 * diagnostics, and sputnikchat holds the keep-alive flag, the cached token and the crash text.
 */
package sbs.blessboss.sputnikchat;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * JS-обвязка фоновой службы.
 * start/stop/isRunning — служба KeepAliveService.
 * API 33+: разрешение POST_NOTIFICATIONS спрашивается при start().
 */
@CapacitorPlugin(
        name = "KeepAlive",
        permissions = {
                @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
        }
)
public class KeepAlivePlugin extends Plugin {

    /** Диагностика доставки звонков: уведомления, полноэкранный интент, канал звонка,
     *  последний пуш и состояние службы. */
    @PluginMethod
    public void callDiagnostics(PluginCall call) {
        // Every field in the snapshot is filled even when a system service is missing, so the web
        // layer never has to handle absent keys.
        JSObject out = new JSObject();
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        out.put("notificationsEnabled", nm != null && nm.areNotificationsEnabled());
        // Below API 34 there is no full-screen-intent check, so this reports true. On 34 and
        // above, a missing NotificationManager also falls back to true.
        out.put("fullScreenIntent",
                Build.VERSION.SDK_INT >= 34 && nm != null ? nm.canUseFullScreenIntent() : true);
        String channelInfo;
        if (nm != null) {
            // Looks up the call channel by its fixed id. A null result means no channel exists
            // yet, and an existing channel with a null sound is flagged as silent.
            NotificationChannel ch = nm.getNotificationChannel("sputnikchat_incoming_call_v2");
            channelInfo = ch == null
                    ? "канал ещё не создан"
                    : "важность " + ch.getImportance()
                        + (ch.getSound() != null ? ", звук есть" : ", БЕЗ ЗВУКА");
        } else {
            channelInfo = "нет данных";
        }
        out.put("callChannel", channelInfo);
        out.put("manufacturer", Build.MANUFACTURER);
        // Absent keys read as 0 or an empty string, so a device with no recorded push reports
        // lastPushAt 0.
        SharedPreferences p = getContext().getSharedPreferences("sputnikchat_call", Context.MODE_PRIVATE);
        long lastPushAt = p.getLong("last_push_at", 0L);
        out.put("lastPushAt", lastPushAt);
        out.put("lastPushKind", p.getString("last_push_kind", ""));
        // Whole minutes since the last push, truncated: a push 150000 ms ago gives 2. With no
        // recorded push this is -1 rather than the age measured from 0.
        out.put("lastPushAgoMin", lastPushAt > 0L ? (System.currentTimeMillis() - lastPushAt) / 60000L : -1L);
        out.put("lastPushPriority", p.getInt("last_push_priority", 0));
        out.put("lastPushOriginalPriority", p.getInt("last_push_original_priority", 0));
        out.put("serviceRunning", KeepAliveService.isAlive());
        out.put("lastServiceError", p.getString("last_service_error", ""));
        out.put("lastServiceErrorAt", p.getLong("last_service_error_at", 0L));
        try {
            // A missing UsageStatsManager, or any Throwable while asking for the standby bucket,
            // is reported as -1.
            UsageStatsManager usm = getContext().getSystemService(UsageStatsManager.class);
            out.put("standbyBucket", usm != null ? usm.getAppStandbyBucket() : -1);
        } catch (Throwable e) {
            out.put("standbyBucket", -1);
        }
        call.resolve(out);
    }

    @PluginMethod
    public void openFullScreenIntentSettings(PluginCall call) {
        try {
            // On API 34 and above this opens the per-app full-screen-intent page; older releases
            // get the app details screen instead.
            if (Build.VERSION.SDK_INT >= 34) {
                // Системный экран выдачи «Полный экран» именно для этого приложения.
                Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } else {
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
            // Resolves as soon as startActivity returns, without reporting whether the user
            // changed anything. Any failure to launch rejects with the throwable's text.
            call.resolve();
        } catch (Throwable t) {
            call.reject(String.valueOf(t));
        }
    }

    /** Сообщает службе, подключён ли сейчас XMPP. */
    @PluginMethod
    public void noteXmpp(PluginCall call) {
        // Boolean.TRUE.equals turns a null from getBoolean into false instead of failing on
        // unboxing.
        boolean online = Boolean.TRUE.equals(call.getBoolean("online", false));
        KeepAliveService.noteXmpp(online);
        call.resolve();
    }

    /** Экран автозапуска OEM-прошивки. Подбираем список кандидатов по производителю
     *  устройства, запуск — последовательно, успешный — резолвит call. Если ни один не
     *  открылся — падаем в системный App Info. */
    @PluginMethod
    public void openAutostartSettings(PluginCall call) {
        // Lowercases the manufacturer so the substring checks ignore case. A null manufacturer
        // becomes an empty string and matches no vendor family.
        String mfr = Build.MANUFACTURER == null ? ""
                : Build.MANUFACTURER.toLowerCase();
        // Stays empty for manufacturers not listed below, so the loop is skipped and the app
        // details screen opens directly.
        String[][] candidates = new String[0][];
        if (mfr.contains("realme") || mfr.contains("oppo") || mfr.contains("oneplus")) {
            candidates = new String[][] {
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
                {"com.oplus.safecenter",   "com.oplus.safecenter.startupapp.StartupAppListActivity"},
                {"com.oppo.safe",          "com.oppo.safe.permission.startup.StartupAppListActivity"}
            };
        } else if (mfr.contains("xiaomi") || mfr.contains("redmi") || mfr.contains("poco")) {
            candidates = new String[][] {
                {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"}
            };
        } else if (mfr.contains("huawei") || mfr.contains("honor")) {
            candidates = new String[][] {
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"}
            };
        } else if (mfr.contains("vivo") || mfr.contains("iqoo")) {
            candidates = new String[][] {
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                {"com.iqoo.secure",            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
                {"com.iqoo.secure",            "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"}
            };
        }
        // Tries each package and activity pair in order. The first startActivity that does not
        // throw resolves the call and returns, so the call is resolved once and later pairs are
        // not tried.
        for (String[] pair : candidates) {
            try {
                Intent i = new Intent();
                i.setComponent(new android.content.ComponentName(pair[0], pair[1]));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                call.resolve();
                return;
            } catch (Throwable ignored) { /* экрана нет — следующий */ }
        }
        // fallback — системный App Info.
        try {
            // Reached when no pair opened or none applied. Only a failure here rejects the call.
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Throwable t) {
            call.reject(String.valueOf(t));
        }
    }

    /** Какой звук звонка играть (путь в ассетах). Сохраняется в SharedPreferences. */
    @PluginMethod
    public void setCallSound(PluginCall call) {
        String asset = call.getString("asset");
        // Null and empty values are rejected, so an empty path is never stored; any other value is
        // saved as given.
        if (asset == null || asset.isEmpty()) { call.reject("нужен asset"); return; }
        getContext().getSharedPreferences("sputnikchat_call", Context.MODE_PRIVATE)
            .edit().putString("call_sound_asset", asset).apply();
        call.resolve();
    }

    @PluginMethod
    public void start(PluginCall call) {
        // On API 33 and above, notifications need a runtime grant. Without it, the request for the
        // notifications alias is started and this returns without resolving, leaving the call to
        // notifPermCallback.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionForAlias("notifications", call, "notifPermCallback");
                return;
            }
        }
        // The permission is already granted or not needed, so the service starts at once. A
        // RuntimeException from startService leaves this method after it has been recorded.
        startService();
        JSObject ok = new JSObject();
        ok.put("ok", true);
        call.resolve(ok);
    }

    // Capacitor calls this with the same PluginCall after the permission dialog. The service is
    // started whatever the user chose, and the resulting permission state is returned as notif.
    @PermissionCallback
    private void notifPermCallback(PluginCall call) {
        startService();
        JSObject ok = new JSObject();
        ok.put("ok", true);
        ok.put("notif", getPermissionState("notifications").toString());
        call.resolve(ok);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Stopping goes through a plain startService carrying the STOP action, so KeepAliveService
        // handles its own shutdown.
        Intent svc = new Intent(getContext(), KeepAliveService.class);
        svc.setAction("sbs.blessboss.sputnikchat.KEEPALIVE_STOP");
        getContext().startService(svc);
        JSObject ok = new JSObject();
        ok.put("ok", true);
        call.resolve(ok);
    }

    @PluginMethod
    public void isRunning(PluginCall call) {
        JSObject out = new JSObject();
        // Reports only KeepAliveService's static liveness value; nothing is started or probed
        // here.
        out.put("running", KeepAliveService.isAlive());
        call.resolve(out);
    }

    @PluginMethod
    public void batteryOptimizationState(PluginCall call) {
        JSObject out = new JSObject();
        // A missing PowerManager is reported as not ignoring optimizations.
        android.os.PowerManager pm = (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        boolean ignoring = pm != null
                && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        out.put("ignoring", ignoring);
        call.resolve(out);
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimization(PluginCall call) {
        try {
            // Прямой запрос "Не оптимизировать батарею для этого приложения";
            // если он не открылся — общий список оптимизации батареи.
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the direct request cannot start, control drops to the general battery
            // optimization list.
            getContext().startActivity(i);
            JSObject ok = new JSObject();
            ok.put("ok", true);
            call.resolve(ok);
        } catch (Exception e) {
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                JSObject ok = new JSObject();
                ok.put("ok", true);
                call.resolve(ok);
            } catch (Exception e2) {
                // The call is rejected only after both screens failed to open, using the second
                // exception's message or "no settings".
                call.reject(e2.getMessage() != null ? e2.getMessage() : "no settings");
            }
        }
    }

    /**
     * Реальные отступы статус-бара / вырезов / системных баров в dp.
     * Берём значения из MainActivity.insetTop/insetBottom (листенер), иначе из
     * WindowInsets.Type (SDK 30+), иначе fallback на dimen
     * status_bar_height / navigation_bar_height.
     */
    @PluginMethod
    public void screenInsets(PluginCall call) {
        int topPx;
        int bottomPx;
        int leftPx;
        int rightPx;
        String source;
        // MainActivity's static inset fields are read once into locals, so all four sides come
        // from the same moment.
        int t = MainActivity.insetTop;
        int b = MainActivity.insetBottom;
        int l = MainActivity.insetLeft;
        int r = MainActivity.insetRight;
        // Listener values are used only when top or bottom is nonzero. When both are zero they
        // count as not yet reported, even if left or right is set.
        if (t != 0 || b != 0) {
            // Значения от листенера MainActivity.
            topPx = t;
            bottomPx = b;
            leftPx = l;
            rightPx = r;
            source = "listener";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && getActivity() != null) {
            // On API 30 and above with an activity, system bars and display cutout are combined,
            // so a cutout taller than the status bar widens the top inset.
            android.graphics.Insets ins = getActivity().getWindowManager()
                    .getCurrentWindowMetrics()
                    .getWindowInsets()
                    .getInsets(android.view.WindowInsets.Type.systemBars()
                            | android.view.WindowInsets.Type.displayCutout());
            topPx = ins.top;
            bottomPx = ins.bottom;
            leftPx = ins.left;
            rightPx = ins.right;
            source = "metrics";
        } else {
            // In the oldest fallback, top and bottom come from framework dimens, while left and
            // right keep the listener values, which may be zero.
            topPx = sysDimen("status_bar_height");
            bottomPx = sysDimen("navigation_bar_height");
            leftPx = l;
            rightPx = r;
            source = "resources";
        }
        // Pixels become dp by dividing by density and rounding: topPx 66 at density 2.75 gives 24.
        // A non-positive density is replaced with 1 so the division stays meaningful.
        float density = getContext().getResources().getDisplayMetrics().density;
        if (density <= 0f) density = 1f;
        JSObject out = new JSObject();
        out.put("top", Math.round(topPx / density));
        out.put("bottom", Math.round(bottomPx / density));
        out.put("left", Math.round(leftPx / density));
        out.put("right", Math.round(rightPx / density));
        // Raw pixel values are returned for top and bottom only, together with source, which names
        // the branch that produced them.
        out.put("topPx", topPx);
        out.put("bottomPx", bottomPx);
        out.put("source", source);
        call.resolve(out);
    }

    private int sysDimen(String name) {
        // getIdentifier returns 0 when the framework has no such dimen, and then 0 px is returned.
        int resId = getContext().getResources().getIdentifier(name, "dimen", "android");
        if (resId > 0) {
            return getContext().getResources().getDimensionPixelSize(resId);
        }
        return 0;
    }

    @PluginMethod
    public void pushToken(PluginCall call) {
        // Никогда не reject: при неуспехе Task отдаём кэшированный токен,
        // при отсутствии любого токена — source:none.
        try {
            // The call is resolved inside the completion listener once getToken's Task finishes,
            // not when this method returns.
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(t -> {
                        JSObject out = new JSObject();
                        // A successful Task with a null result is handled like a failure and falls
                        // through to the cached token.
                        if (t.isSuccessful() && t.getResult() != null) {
                            out.put("token", t.getResult());
                            out.put("source", "firebase");
                        } else {
                            String cached = getContext()
                                    .getSharedPreferences("sputnikchat", Context.MODE_PRIVATE)
                                    .getString("fcm_token", "");
                            out.put("token", cached);
                            // An empty cached token gives source none. Any Task exception is
                            // attached as error text without turning the result into a rejection.
                            out.put("source", cached.isEmpty() ? "none" : "cache");
                            if (t.getException() != null) out.put("error", String.valueOf(t.getException()));
                        }
                        call.resolve(out);
                    });
        } catch (Throwable e) {
            // Firebase недоступен — тоже не reject, а пустой токен + причина.
            JSObject out = new JSObject();
            // Reached when getting the Firebase instance or its token Task throws synchronously.
            out.put("token", "");
            out.put("source", "none");
            out.put("error", String.valueOf(e));
            call.resolve(out);
        }
    }

    private void startService() {
        // ContextCompat starts the service with startForegroundService on API 26 and above, and
        // with startService before that.
        Intent svc = new Intent(getContext(), KeepAliveService.class);
        svc.setAction("sbs.blessboss.sputnikchat.KEEPALIVE_START");
        try {
            ContextCompat.startForegroundService(getContext(), svc);
        } catch (RuntimeException e) {
            // Неудачный запуск FGS записываем для диагностики и пробрасываем дальше.
            KeepAliveService.noteServiceFailure(getContext(), e);
            throw e;
        }
        // The keepalive flag is written only after the start request returned without throwing.
        getContext().getSharedPreferences("sputnikchat", Context.MODE_PRIVATE)
            .edit().putBoolean("keepalive", true).apply();
    }

    /** Крэш-лог прошлого запуска. Отдаёт и сразу чистит — показали один раз. */
    @PluginMethod
    public void lastCrash(PluginCall call) {
        SharedPreferences p =
            getContext().getSharedPreferences("sputnikchat", Context.MODE_PRIVATE);
        String text = p.getString("last_crash", "");
        // Removing the key only when it is non-empty avoids a preference write on every call.
        // After one read, later calls return empty text until a new crash is stored.
        if (!text.isEmpty()) p.edit().remove("last_crash").apply();
        JSObject out = new JSObject();
        out.put("text", text);
        call.resolve(out);
    }

    /** Над блокировкой ли сейчас активити. */
    @PluginMethod
    public void lockscreenState(PluginCall call) {
        JSObject out = new JSObject();
        // Reports false when there is no activity or it is not a MainActivity.
        boolean above = getActivity() instanceof MainActivity
                && ((MainActivity) getActivity()).isOverLockscreen();
        out.put("overLockscreen", above);
        call.resolve(out);
    }

    @PluginMethod
    public void exitLockscreen(PluginCall call) {
        // Without a MainActivity the call still resolves, having done nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).exitLockscreen();
        }
        call.resolve();
    }

    /** Отложенное действие по звонку и данные этого звонка. */
    @PluginMethod
    public void takeCallAction(PluginCall call) {
        JSObject out = new JSObject();
        // The pending action is read first, then the call's sid, caller and video flag are added
        // to the same reply.
        out.put("action", KeepAliveService.takePendingCallAction());
        out.put("sid", KeepAliveService.pendingSid());
        out.put("from", KeepAliveService.pendingFrom());
        out.put("video", KeepAliveService.pendingVideo());
        call.resolve(out);
    }

    /** Поддерживается ли Telecom на устройстве и включён ли он. */
    @PluginMethod
    public void telecomStatus(PluginCall call) {
        // The application context is used, so these Telecom queries do not depend on the
        // activity's lifetime.
        Context c = getContext().getApplicationContext();
        JSObject out = new JSObject();
        out.put("supported", SputnikTelecom.available(c));
        out.put("enabled", SputnikTelecom.isEnabled(c));
        call.resolve(out);
    }

    /** Включить или выключить интеграцию с Telecom. */
    @PluginMethod
    public void setTelecomEnabled(PluginCall call) {
        Context c = getContext().getApplicationContext();
        Boolean flag = call.getBoolean("enabled", false);
        // A missing or null enabled value means disable. The reply reads the state back from
        // SputnikTelecom rather than echoing the request.
        SputnikTelecom.setEnabled(c, flag != null && flag);
        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("enabled", SputnikTelecom.isEnabled(c));
        out.put("supported", SputnikTelecom.available(c));
        call.resolve(out);
    }

    /** Показать входящий звонок и убедиться, что служба запущена. */
    @PluginMethod
    public void showIncomingCall(PluginCall call) {
        Context c = getContext().getApplicationContext();
        // Missing strings default to empty and a missing video flag to false.
        Boolean video = call.getBoolean("video", false);
        KeepAliveService.showIncomingCall(c,
            call.getString("from", ""), call.getString("name", ""),
            video != null && video, call.getString("sid", ""));
        // ensureStarted runs after the call has been handed to the service for display.
        KeepAliveService.ensureStarted(c);
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    /** Скрыть входящий звонок: завершить активное Telecom-подключение и передать
     *  команду службе. */
    @PluginMethod
    public void hideIncomingCall(PluginCall call) {
        Context c = getContext().getApplicationContext();
        // The active Telecom connection is ended before the service is told to hide the call.
        SputnikTelecom.endActive(c);
        Intent svc = new Intent(c, KeepAliveService.class);
        svc.setAction("sbs.blessboss.sputnikchat.HIDE_CALL");
        // HIDE_CALL goes through startForegroundService, which starts the service if it is not
        // already running.
        ContextCompat.startForegroundService(c, svc);
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    /** Уведомление о сообщении на заблокированном экране. */
    @PluginMethod
    public void showMessageNotification(PluginCall call) {
        Context c = getContext().getApplicationContext();
        // id defaults to 0 and ring to true. A null ring also counts as true, so sound stays on
        // unless it is explicitly false.
        Integer idVal = call.getInt("id", 0);
        Boolean ringVal = call.getBoolean("ring", true);
        KeepAliveService.showLockscreenMessage(c,
            idVal == null ? 0 : idVal,
            call.getString("title", ""), call.getString("body", ""),
            call.getString("peer", ""), ringVal == null || ringVal);
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    @PluginMethod
    public void hideMessageNotification(PluginCall call) {
        // The default id of 0 matches showMessageNotification's default, so a notification shown
        // without an id can be hidden without one.
        Integer idVal = call.getInt("id", 0);
        KeepAliveService.hideLockscreenMessage(getContext().getApplicationContext(),
            idVal == null ? 0 : idVal);
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    /**
     * Закрыто ли приложение от пользователя: блокировка, шторка Keyguard, сон после
     * блокировки, погасший экран или потеря фокуса окном.
     */
    @PluginMethod
    public void appCovered(PluginCall call) {
        Context c = getContext();
        if (c == null) {
            // Контекста нет — считаем закрытым.
            JSObject out = new JSObject();
            out.put("covered", true);
            call.resolve(out);
            return;
        }
        // Each probe runs in its own try, so a failure leaves its flag false instead of aborting
        // the whole check.
        boolean locked = false;
        try {
            android.app.KeyguardManager km = (android.app.KeyguardManager)
                    c.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) locked = true;
        } catch (Throwable ignored) {}
        boolean screenOff = false;
        try {
            android.os.PowerManager pm =
                    (android.os.PowerManager) c.getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) screenOff = true;
        } catch (Throwable ignored) {}
        // Служба следит за блокировкой экрана.
        KeepAliveService.watchKeyguard(c);
        // away — окно без фокуса (или активность не на переднем плане).
        boolean away;
        // focused stays false without a MainActivity. In that case away comes from MainActivity's
        // static resumed state instead.
        boolean focused = false;
        if (getActivity() instanceof MainActivity) {
            focused = ((MainActivity) getActivity()).hasWindowFocus();
            away = !focused;
        } else {
            away = !MainActivity.isActivityResumed();
        }
        boolean shade = keyguardShowing(c);
        boolean drowsy = KeepAliveService.asleepSinceLock();
        // Any one of the five signals marks the app as covered. For example, an unlocked phone
        // with the screen on but the window unfocused still gives true.
        boolean covered = locked
            || shade
            || drowsy
            || screenOff
            || away;
        // Every signal is logged on each call, so the decision can be traced in logcat.
        android.util.Log.i("SputnikChat", "covered=" + covered
            + " locked=" + locked + " shade=" + shade
            + " drowsy=" + drowsy
            + " off=" + screenOff + " away=" + away
            + " focus=" + focused);
        JSObject out = new JSObject();
        out.put("covered", covered);
        call.resolve(out);
    }

    /** Спросить WMS через рефлексию, показан ли сейчас Keyguard. Имена методов
     *  различаются между версиями Android, поэтому пробуем оба; при любой
     *  ошибке — false. */
    private static boolean keyguardShowing(Context c) {
        try {
            // getWindowManagerService is static, so it is invoked with a null receiver.
            Object ms = Class.forName("android.view.WindowManagerGlobal")
                    .getMethod("getWindowManagerService").invoke(null);
            if (ms == null) return false;
            // A false or non-Boolean result from the first name does not end the loop; the second
            // name is still tried, and only a Boolean true returns true.
            for (String name : new String[] {"isKeyguardShowing", "isKeyguardLocked"}) {
                try {
                    Object r = ms.getClass().getMethod(name).invoke(ms);
                    if (r instanceof Boolean && (Boolean) r) return true;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Peer, открытый касанием уведомления о сообщении, либо пустая строка.
     */
    @PluginMethod
    public void takeOpenChat(PluginCall call) {
        // The reply carries only the peer field, holding takeOpenPeer's value unchanged.
        JSObject out = new JSObject();
        out.put("peer", KeepAliveService.takeOpenPeer());
        call.resolve(out);
    }
}
