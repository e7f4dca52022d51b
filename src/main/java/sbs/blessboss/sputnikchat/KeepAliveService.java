/*
 * Runs a foreground service that keeps the process alive so XMPP receiving works in the
 * background, and holds static helpers for call and message notifications, the ringtone, and a
 * WebView parked outside any activity. Callers start it through ensureStarted; onCreate promotes
 * it to the foreground, takes a partial wake lock, watches screen-off/unlock and every 20 s
 * resumes the live or parked WebView. Each later start intent updates call and camera state and
 * then promotes again, so the foreground type always follows inCall, the camera and projecting;
 * the outcome goes once to afterPromote. Static state (parked view and bridge, pending call data,
 * the ring player and its 30 s watchdog) is shared by the page, the activities and the receivers
 * through these static methods.
 */
package sbs.blessboss.sputnikchat;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.function.Consumer;

/**
 * Фоновая служба Sputnik. Держит процесс на переднем плане, чтобы приём через XMPP
 * работал в фоне, и показывает входящие звонки и сообщения.
 */
public class KeepAliveService extends Service {

    /**
     * Actions read in onStartCommand; every action other than ACTION_STOP, including ACTION_START,
     * a null or unknown one, ends by promoting the service to the foreground again.
     */
    public static final String ACTION_START = "sbs.blessboss.sputnikchat.KEEPALIVE_START";
    public static final String ACTION_STOP = "sbs.blessboss.sputnikchat.KEEPALIVE_STOP";
    public static final String ACTION_INCOMING_CALL = "sbs.blessboss.sputnikchat.INCOMING_CALL";
    public static final String ACTION_HIDE_CALL = "sbs.blessboss.sputnikchat.HIDE_CALL";
    public static final String ACTION_CALL_START = "sbs.blessboss.sputnikchat.CALL_START";
    public static final String ACTION_CALL_STOP = "sbs.blessboss.sputnikchat.CALL_STOP";
    /** Активен ли сейчас вид камеры на звонке — отдельно от просто начатого звонка. */
    public static final String ACTION_CALL_CAMERA = "sbs.blessboss.sputnikchat.CALL_CAMERA";
    /**
     * Action of the decline broadcast sent to CallActionReceiver by the decline button and the
     * delete intent; onStartCommand does not test for it.
     */
    public static final String ACTION_DECLINE_CALL = "sbs.blessboss.sputnikchat.DECLINE_CALL";

    public static final String CHANNEL_ID = "sputnikchat_keepalive";
    /**
     * ensureCallChannel deletes the channel with CHANNEL_CALLS_OLD each time it creates this one.
     */
    public static final String CHANNEL_CALLS = "sputnikchat_incoming_call_v2";

    public static final String CHANNEL_MSG_LOCK = "sputnikchat_msg_lock";
    /**
     * NOTIF_ID is the ongoing service notification, CALL_NOTIF_ID the incoming-call one; message
     * notifications use ids passed by callers.
     */
    public static final int NOTIF_ID = 42001;
    public static final int CALL_NOTIF_ID = 42002;
    /**
     * Set only by noteLiveWebView with a non-null view; evalJs and resumeParked prefer it to
     * parkedWebView.
     */
    private static WebView liveWebView = null;

    /**
     * True after a startForeground call succeeds; cleared by ACTION_STOP and onDestroy.
     */
    private static volatile boolean alive = false;
    /**
     * Written by the receiver from watchKeyguard: SCREEN_OFF sets it, USER_PRESENT clears it.
     */
    private static volatile boolean asleepSinceLock = false;
    /** Идёт захват звука (AppPlaybackCapturePlugin): нужен тип mediaProjection. */
    static volatile boolean projecting = false;
    /** Получает один раз исход подъёма на передний план (проекция после типа mediaProjection). */
    static volatile Consumer<Boolean> afterPromote = null;

    public static boolean isAlive() {
        return alive;
    }

    /* === Подтверждение присутствия XMPP === */

    private static volatile long xmppSeenAt = 0L;
    public static final long XMPP_FRESH_MS = 45_000; // свежо = активность не старше 45с

    /**
     * elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes; false stores 0,
     * which xmppFresh treats as never seen.
     */
    public static void noteXmpp(boolean present) {
        xmppSeenAt = present ? SystemClock.elapsedRealtime() : 0L;
    }

    /**
     * Example: seen at 100_000 ms, now 130_000 gives age 30_000 ≤ 45_000, fresh; at 150_000 age is
     * 50_000, stale. The volatile is read once so both tests use one value, and a negative age is
     * rejected.
     */
    public static boolean xmppFresh(long maxAgeMs) {
        long seen = xmppSeenAt;
        long age = SystemClock.elapsedRealtime() - seen;
        return seen > 0 && age >= 0 && age <= maxAgeMs;
    }

    // WebView и Bridge страницы, припаркованные в службе.
    private static WebView parkedWebView = null;
    private static Bridge parkedBridge = null;
    /**
     * The pending watchdog runnable, kept so cancelRingWatchdog can remove exactly that post.
     */
    private static Runnable ringStop = null;

    /**
     * Written by rememberCall; empty string means no value, these are never null.
     */
    private static volatile String pendingCallSid = "";
    private static volatile String pendingCallFrom = "";
    private static volatile boolean pendingCallVideo = false;
    /** Нажатие по уведомлению звонка. */
    private static volatile String pendingCallAction = "";
    /**
     * Wall-clock ms of the last setPendingCallAction, used for the 60 s expiry in
     * takePendingCallAction.
     */
    private static volatile long pendingCallAt = 0L;

    /** Камеры, занятые во время звонка (по данным CameraManager). */
    private final java.util.Set<String> busyCameras = new java.util.HashSet<>();

    /** Входит ли камера в текущий тип службы переднего плана. */
    private boolean cameraInType = false;

    /**
     * Example on API 34: in a call a camera becomes busy, cam is true while cameraInType is false,
     * so the service is promoted again with the camera bit; when it frees and the page has not
     * flagged a camera, cam false differs from true and the bit is dropped. Without camera
     * permission serviceType omits the bit, cameraInType stays false and each busy change
     * re-promotes.
     */
    private void onCameraChanged() {
        boolean cam = inCall && cameraOn();
        SputnikConnectionService.setVideo(cam);
        // тип службы с камерой меняется только повторным startForeground
        if (Build.VERSION.SDK_INT >= 34 && cam != cameraInType) promoteForeground();
    }

    /** Свой экран на переднем плане? */
    private boolean appOnScreen() {
        // getMyMemoryState fills the info for this process; IMPORTANCE_FOREGROUND means one of its
        // activities is in front.
        try {
            ActivityManager.RunningAppProcessInfo i = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(i);
            return i.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Throwable t) {
            // If the state cannot be read, the app is taken as on screen so a busy camera is still
            // counted.
            return true;
        }
    }

    /** Страница сама сообщила, что камера включена. */
    private boolean cameraByPage = false;

    /**
     * True from ACTION_CALL_START to ACTION_CALL_STOP; picks the notification text and adds the
     * microphone type.
     */
    private boolean inCall = false;

    /**
     * Callbacks run on the tick handler, so on the main looper like onStartCommand, and
     * busyCameras is touched from one thread. Start registers only while cameraWatch is null, so a
     * repeated CALL_START does not register twice; stop unregisters, empties the set and reports
     * no video without re-promoting.
     */
    private void watchCameras(boolean start) {
        CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) return;
        try {
            // The set is cleared before registering; CameraManager then reports the current
            // availability of each known camera, so cameras already busy at call start are counted
            // too.
            if (start && cameraWatch == null) {
                busyCameras.clear();
                cameraWatch = new CameraManager.AvailabilityCallback() {
                    @Override public void onCameraUnavailable(String id) {
                        // учитываем камеру только в звонке и только если её включила страница
                        // или приложение сейчас на экране
                        if (inCall && (cameraByPage || appOnScreen()) && busyCameras.add(id)) onCameraChanged();
                    }
                    @Override public void onCameraAvailable(String id) {
                        // remove is true only for an id that was counted, so cameras ignored while
                        // busy do not trigger a change when they free.
                        if (busyCameras.remove(id)) onCameraChanged();
                    }
                };
                cm.registerAvailabilityCallback(cameraWatch, tick);
            } else if (!start && cameraWatch != null) {
                cm.unregisterAvailabilityCallback(cameraWatch);
                cameraWatch = null;
                busyCameras.clear();
                SputnikConnectionService.setVideo(false);
            }
        } catch (Throwable t) {
            // Failures only log; the call goes on without camera tracking.
            Log.w("SputnikChat", "камеры не отслеживаются", t);
        }
    }

    /**
     * Non-null while the availability callback is registered; watchCameras uses it as the guard.
     */
    private CameraManager.AvailabilityCallback cameraWatch;

    /** Гас ли экран после последней разблокировки. */
    public static boolean asleepSinceLock() {
        return asleepSinceLock;
    }

    /**
     * id 0 is ignored; id is both the notification id and the PendingIntent request code, so each
     * message id keeps its own open intent and FLAG_UPDATE_CURRENT replaces its peer extra when
     * the id is reused. alert false sets only-alert-once, so re-posting an existing id updates it
     * silently.
     */
    public static void showLockscreenMessage(Context ctx, int id, String title, String body,
                                             String peer, boolean alert) {
        if (id == 0) return;
        Context app = ctx.getApplicationContext();
        // Created on every call; creating a channel that exists again keeps the user's settings
        // for it.
        ensureMsgLockChannel(app);
        if (title == null) title = "";
        if (body == null) body = "";
        // Cut by chars: a 500-char body keeps its first 400, a 90-char title its first 80.
        if (title.length() > 80) title = title.substring(0, 80);
        if (body.length() > 400) body = body.substring(0, 400);
        Intent open = new Intent(app, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW);
        open.putExtra("sputnik_open_peer", peer == null ? "" : peer);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openPi = PendingIntent.getActivity(app, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(app, CHANNEL_MSG_LOCK)
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(openPi).setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOnlyAlertOnce(!alert)
                .build();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(id, n);
    }

    /**
     * High importance allows heads-up display, public visibility shows the text on the lock
     * screen, and the default notification sound is used.
     */
    private static void ensureMsgLockChannel(Context ctx) {
        NotificationChannel ch = new NotificationChannel(CHANNEL_MSG_LOCK, "Сообщения",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Новые сообщения, в том числе на заблокированном экране");
        ch.enableVibration(true);
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        ch.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION),
                new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    /** Убирает уведомление о сообщении. */
    public static void hideLockscreenMessage(Context ctx, int id) {
        // Unlike showLockscreenMessage this also tolerates a null context.
        if (id == 0 || ctx == null) return;
        NotificationManager nm = ctx.getApplicationContext().getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(id);
    }

    /**
     * Partial wake lock: keeps the CPU running with the screen off.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Main-looper handler for the 20 s loop and the camera callbacks.
     */
    private final Handler tick = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 20 s until onDestroy removes it; each run resumes the live or parked
     * WebView so its timers keep running.
     */
    private final Runnable keepParked = new Runnable() {
        @Override
        public void run() {
            resumeParked();
            tick.postDelayed(this, 20_000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The channel must exist before the foreground notification is posted to it. If promotion
        // fails the rest is skipped, so no wake lock, receiver or loop is left behind.
        super.onCreate();
        ensureChannel();
        if (!promoteForeground()) {
            // без переднего плана служба не нужна
            stopSelf();
            return;
        }
        acquireWake();
        watchKeyguard(this);
        tick.postDelayed(keepParked, 20_000);
        RadarEngine.start(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates the service after START_STICKY; the action
        // is then null and only re-promotion runs.
        String action = intent != null ? intent.getAction() : null;
        // Alive and the XMPP stamp are cleared before stopSelf so readers see the service as gone
        // at once; onDestroy does the rest.
        if (ACTION_STOP.equals(action)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            alive = false;
            xmppSeenAt = 0L;
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_CALL_START.equals(action)) {
            // новый звонок начинается без камеры
            if (!inCall) cameraByPage = false;
            inCall = true;
            watchCameras(true);
        }
        if (ACTION_CALL_STOP.equals(action)) {
            inCall = false;
            cameraByPage = false;
            watchCameras(false);
        }
        // No re-promotion here: the promoteForeground at the end of this method recomputes the
        // type from the new flag.
        if (ACTION_CALL_CAMERA.equals(action) && intent != null) {
            cameraByPage = inCall && intent.getBooleanExtra("on", false);
            SputnikConnectionService.setVideo(inCall && cameraOn());
        }
        // Missing extras arrive as null; showIncomingCall turns them into empty strings or a
        // fallback name.
        if (ACTION_INCOMING_CALL.equals(action) && intent != null) {
            showIncomingCall(this, intent.getStringExtra("from"),
                    intent.getStringExtra("name"),
                    intent.getBooleanExtra("video", false),
                    intent.getStringExtra("sid"));
        }
        if (ACTION_HIDE_CALL.equals(action)) hideIncomingCall(this);
        // Reached by every action but STOP, so each start re-posts the service notification with
        // the current type; a failure tells the waiter and stops the service.
        if (!promoteForeground()) {
            promoted(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        promoted(true);
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    /** Hands the promotion's outcome to the step waiting for it, once; a failure ends projecting. */
    private static void promoted(boolean ok) {
        // afterPromote is cleared before the call, so a consumer set while this one runs waits for
        // the next promotion; a failure also clears projecting so the next attempt does not
        // request media projection.
        Consumer<Boolean> ready = afterPromote;
        afterPromote = null;
        if (!ok) projecting = false;
        if (ready != null) ready.accept(ok);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        resumeParked();
        promoteForeground();
    }

    /**
     * Returns started || alive, so a failed attempt still reports true if an earlier promotion
     * succeeded and alive was not cleared. Example on API 34 in a call with camera and projecting:
     * SPECIAL_USE|MICROPHONE|CAMERA|MEDIA_PROJECTION is tried, then the same without CAMERA, then
     * SPECIAL_USE alone. API 29 to 33 use dataSync, plus microphone in a call from API 30; older
     * versions pass no type.
     */
    private boolean promoteForeground() {
        Notification notif = inCall
                ? buildNotification("Звонок Sputnik", "Идёт разговор")
                : buildNotification("Sputnik на орбите",
                        "Сообщения и звонки работают в фоне");
        boolean started;
        if (Build.VERSION.SDK_INT >= 34) {
            int type = serviceType() | (projecting ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
            // Recorded before the attempt so onCameraChanged compares against what was requested.
            cameraInType = (type & ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA) != 0;
            try {
                startForeground(NOTIF_ID, notif, type);
                started = true;
            } catch (Throwable t) {
                // Fallback chain. First try without the camera bit, but only if the camera was
                // requested. Otherwise rethrow straight to the bare specialUse type. If that
                // also fails, the error is recorded and started stays false.
                try {
                    if (cameraInType) {
                        cameraInType = false;
                        startForeground(NOTIF_ID, notif,
                                type & ~ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
                        started = true;
                    } else throw t;
                } catch (Throwable t2) {
                    try {
                        // Last step drops microphone and projection as well.
                        startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                        started = true;
                    } catch (Throwable t3) { noteServiceFailure(this, t3);Log.e("SputnikChat", "служба не поднялась на передний план", t3); started = false; }
                }
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    // From API 30 a call needs the microphone type to keep recording in the background.
                    startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                            | (inCall && Build.VERSION.SDK_INT >= 30 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
                } else {
                    startForeground(NOTIF_ID, notif);
                }
                started = true;
            } catch (Throwable t) { noteServiceFailure(this, t);Log.e("SputnikChat", "служба не поднялась", t); started = false; }
        }
        // Only success sets alive; a failure never clears it here.
        if (started) alive = true;
        return started || alive;
    }

    /** Запоминает, почему служба не поднялась. */
    public static void noteServiceFailure(Context ctx, Throwable t) {
        // Stores wall-clock ms and the exception's simple class name under last_service_error_at
        // and last_service_error in PREFS_CALL; apply writes asynchronously, and any error is
        // swallowed so this cannot throw inside the callers' catch blocks.
        try {
            ctx.getApplicationContext().getSharedPreferences(PREFS_CALL, MODE_PRIVATE)
                    .edit().putLong("last_service_error_at", System.currentTimeMillis())
                    .putString("last_service_error", t.getClass().getSimpleName()).apply();
        } catch (Throwable ignored) {
        }
    }

    /** Тип службы переднего плана: в звонке — микрофон, и камера, если она включена и разрешена. */
    private int serviceType() {
        // The camera bit needs both a camera in use and the CAMERA permission granted.
        if (inCall) {
            if (cameraOn() && hasCameraPermission()) {
                return ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
    }

    /** Камера включена страницей или занята по данным CameraManager. */
    private boolean cameraOn() {
        // Either source counts: the page's flag or a camera reported busy.
        return cameraByPage || !busyCameras.isEmpty();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void noteLiveWebView(WebView wv) {
        // Null is ignored, so the last non-null view stays.
        if (wv != null) liveWebView = wv;
    }

    /** Прячем живой WebView страницы в службу. */
    public static void park(WebView webView, Bridge bridge) {
        // The view is detached from its parent because a View has one parent and reattach adds it
        // elsewhere; it is then kept with its bridge and resumed so its JS keeps running.
        if (webView == null) return;
        try {
            ViewParent p = webView.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(webView);
            }
        } catch (Exception ignored) {
        }
        parkedWebView = webView;
        parkedBridge = bridge;
        resumeParked();
    }

    public static boolean hasParked() {
        return parkedWebView != null && parkedBridge != null;
    }

    public static Bridge liveBridge() {
        // Returns the parked bridge, null if none was parked.
        return parkedBridge;
    }

    /**
     * Возвращает припаркованный WebView страницы в новую Activity на место свежего
     * и передаёт ей Bridge.
     */
    public static boolean reattach(MainActivity activity) {
        // Needs a parked pair and the activity's Capacitor webview with a ViewGroup parent;
        // otherwise false and the activity keeps its own view. The parked view takes the fresh
        // view's index so sibling order stays; it is detached from any old parent first, since
        // addView throws for a view that has one.
        if (!hasParked()) return false;
        View existing = activity.findViewById(com.getcapacitor.android.R.id.webview);
        if (existing == null || !(existing.getParent() instanceof ViewGroup)) {
            return false;
        }
        ViewGroup parent = (ViewGroup) existing.getParent();
        int index = parent.indexOfChild(existing);
        parent.removeView(existing);
        try {
            ViewParent p = parkedWebView.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(parkedWebView);
            }
        } catch (Exception ignored) {
        }
        parent.addView(parkedWebView, index, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The bridge's context is pointed at the new activity before the activity takes the
        // bridge.
        rebindBridge(parkedBridge, activity);
        activity.takeBridge(parkedBridge);
        resumeParked();
        return true;
    }

    /** Выполнить JS прямо на живой вкладке — без зависимости от Activity. */
    public static void evalJs(final String js) {
        // The post runs on the view's UI thread, where WebView calls must run; the result is
        // discarded and errors are swallowed.
        final WebView wv = liveWebView != null ? liveWebView : parkedWebView;
        if (wv == null) return;
        wv.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // страница могла быть на паузе — будим её перед eval
                    wv.onResume();
                    wv.resumeTimers();
                    wv.evaluateJavascript(js, null);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private static void resumeParked() {
        // resumeTimers acts on all WebViews in the process, not only this one.
        WebView wv = liveWebView != null ? liveWebView : parkedWebView;
        if (wv == null) return;
        try {
            wv.onResume();
            wv.resumeTimers();
        } catch (Exception ignored) {
        }
    }

    /** Разбудить страницу и вызвать её обработчик push-пробуждения. */
    public static void wakePage() {
        // Posted to the main looper so any thread can call it; the JS calls
        // window.__sputnikPushWake only if it exists and swallows its errors.
        new Handler(Looper.getMainLooper()).post(() -> {
            resumeParked();
            evalJs("try{window.__sputnikPushWake&&window.__sputnikPushWake()}catch(e){}");
        });
    }

    /**
     * One receiver per process; watchKeyguard uses null as its guard.
     */
    private static BroadcastReceiver presenceWatch;

    /**
     * Writes the private Bridge field named context through reflection; if the field is missing or
     * cannot be set, the bridge keeps its old value silently.
     */
    private static void rebindBridge(Bridge bridge, AppCompatActivity activity) {
        if (bridge == null) return;
        try {
            Field ctxField = Bridge.class.getDeclaredField("context");
            ctxField.setAccessible(true);
            ctxField.set(bridge, activity);
        } catch (Exception ignored) {
        }
    }

    /* === Входящий звонок поверх заблокированного экрана === */

    private static final String CHANNEL_CALLS_OLD = "sputnikchat_incoming_call";

    /**
     * Defaults: empty sid and fromTelecom false.
     */
    public static void showIncomingCall(Context ctx, String from, String name, boolean video) {
        showIncomingCall(ctx, from, name, video, "");
    }

    public static void showIncomingCall(Context ctx, String from, String name, boolean video, String sid) {
        showIncomingCall(ctx, from, name, video, sid, false);
    }

    /** fromTelecom — не отдавать звонок штатному экрану Android, показать своё уведомление. */
    public static void showIncomingCall(Context ctx, String from, String name, boolean video,
                                        String sid, boolean fromTelecom) {
        // Stored first, so pending call data exists even when the Telecom path returns early.
        rememberCall(sid, from, video);
        // сначала пробуем штатный экран звонка Android
        if (!fromTelecom && SputnikTelecom.showIncoming(ctx, from, name, video, sid))
            return;
        Context app = ctx.getApplicationContext();
        ensureCallChannel(app);

        Intent open = new Intent(app, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW);
        open.putExtra("sputnik_call", "open");
        open.putExtra("sputnik_from", from == null ? "" : from);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 201 open, 203 accept, 202 decline and 205 full screen keep the
        // PendingIntents apart, since extras do not count in PendingIntent identity.
        PendingIntent openPi = PendingIntent.getActivity(app, 201, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent accept = new Intent(app, MainActivity.class);
        accept.setAction(Intent.ACTION_VIEW);
        accept.putExtra("sputnik_call", "accept");
        accept.putExtra("sputnik_from", from == null ? "" : from);
        accept.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent acceptPi = PendingIntent.getActivity(app, 203, accept,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Also the delete intent, so dismissing the notification sends the same decline broadcast.
        Intent decline = new Intent(app, CallActionReceiver.class);
        decline.setAction(ACTION_DECLINE_CALL);
        PendingIntent declinePi = PendingIntent.getBroadcast(app, 202, decline,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = video ? "Входящий видеозвонок" : "Входящий звонок";
        // Example: an empty name with from "bob@host" shows "bob"; a null from shows "абонент".
        if (name == null || name.isEmpty())
            name = (from != null ? from.split("@")[0] : "абонент");

        Notification notification = new NotificationCompat.Builder(app, CHANNEL_CALLS)
                .setContentTitle(title)
                .setContentText(name)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(openPi)
                .setFullScreenIntent(callScreenPi(app, from, name), true)
                .setDeleteIntent(declinePi)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, "Отклонить", declinePi)
                .addAction(0, "Ответить", acceptPi)
                .build();
        notification.audioAttributes = new android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(CALL_NOTIF_ID, notification);

        // The looped ringtone plays beside the channel sound; the watchdog silences it after
        // RING_LIMIT_MS.
        startRinging(app);
        armRingWatchdog(app);
    }

    /** Полноэкранный экран звонка. */
    private static PendingIntent callScreenPi(Context app, String from, String name) {
        // NEW_TASK is needed to start from a non-activity context; CLEAR_TOP reuses a CallActivity
        // already on top of the stack.
        Intent screen = new Intent(app, CallActivity.class);
        screen.setAction(Intent.ACTION_VIEW);
        screen.putExtra("sputnik_from", from == null ? "" : from);
        screen.putExtra("sputnik_title", name == null ? "" : name);
        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(app, 205, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Stops only the player; the notification and the watchdog stay.
     */
    public static void stopRingingPublic() { stopRinging(); }

    /* === Свой звонок входящего === */
    private static MediaPlayer ringPlayer = null;
    private static final Handler ringWatch = new Handler(Looper.getMainLooper());

    /**
     * Plays nothing unless the ringer mode is normal, so silent and vibrate stay quiet. The asset
     * path comes from KEY_CALL_SOUND in PREFS_CALL with DEFAULT_CALL_SOUND as default; openFd
     * fails for a missing or compressed asset and the default ringtone is used then.
     */
    private static void startRinging(Context ctx) {
        stopRinging();
        try {
            android.media.AudioManager am =
                    (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null && am.getRingerMode() != android.media.AudioManager.RINGER_MODE_NORMAL)
                return; // тихий режим — звонить самовольно незачем

            MediaPlayer mp = new MediaPlayer();
            // Stored at once, so a failure below or a later stopRinging releases it.
            ringPlayer = mp;
            // своя мелодия из assets, иначе системный рингтон
            String asset = ctx.getApplicationContext()
                    .getSharedPreferences(PREFS_CALL, MODE_PRIVATE).getString(KEY_CALL_SOUND, DEFAULT_CALL_SOUND);
            try {
                android.content.res.AssetFileDescriptor fd = ctx.getAssets().openFd(asset);
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } catch (Throwable noAsset) {
                Log.w("SputnikChat", "нет своей мелодии " + asset + ": " + noAsset);
                android.net.Uri uri = android.media.RingtoneManager.getDefaultUri(
                        android.media.RingtoneManager.TYPE_RINGTONE);
                if (uri == null) return;
                mp.setDataSource(ctx.getApplicationContext(), uri);
            }
            mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // Loops until stopRinging runs: from hideIncomingCall, the watchdog, stopRingingPublic
            // or the next startRinging.
            mp.setLooping(true);
            // Synchronous prepare on the calling thread.
            mp.prepare();
            mp.start();
        } catch (Throwable t) {
            Log.w("SputnikChat", "звонок не заиграл: " + t);
            stopRinging();
        }
    }

    /**
     * The field is cleared first so a second call finds nothing; stop and release are tried
     * separately so a failing stop still lets release run.
     */
    private static void stopRinging() {
        MediaPlayer mp = ringPlayer;
        ringPlayer = null;
        if (mp != null) {
            try {
                if (mp.isPlaying()) mp.stop();
            } catch (Throwable ignored) {
            }
            try {
                mp.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Nulls become empty strings; a new call overwrites the previous data.
     */
    public static void rememberCall(String sid, String from, boolean video) {
        pendingCallSid = sid == null ? "" : sid;
        pendingCallFrom = from == null ? "" : from;
        pendingCallVideo = video;
    }

    public static String pendingSid() {
        return pendingCallSid;
    }

    public static String pendingFrom() {
        return pendingCallFrom;
    }

    public static boolean pendingVideo() {
        return pendingCallVideo;
    }

    /** Запоминает намерение нажатия, пока живая страница не появится и не заберёт звонок. */
    public static void setPendingCallAction(String action) {
        // Each call replaces the previous action and restarts its 60 s window.
        pendingCallAction = action == null ? "" : action;
        pendingCallAt = System.currentTimeMillis();
    }

    /** Одноразово забирает действие; действие старше минуты игнорируется. */
    public static String takePendingCallAction() {
        // Cleared even when stale. Example: set at T, taken at T+5_000 returns the action; taken
        // at T+61_000 returns "" and the next take also gets "".
        String a = pendingCallAction;
        long at = pendingCallAt;
        pendingCallAction = "";
        if (a.isEmpty()) return "";
        return System.currentTimeMillis() - at > 60_000 ? "" : a;
    }

    /** Запоминает, какой диалог открыть, пока живая страница не появится и не заберёт нажатие. */
    private static volatile String pendingOpenPeer = "";

    public static void rememberOpenPeer(String peer) {
        pendingOpenPeer = peer == null ? "" : peer;
    }

    /**
     * One-shot: a second call returns "" until rememberOpenPeer runs again.
     */
    public static String takeOpenPeer() {
        String peer = pendingOpenPeer;
        pendingOpenPeer = "";
        return peer;
    }

    /** Убирает звонок из шторки и глушит звон. */
    public static void hideIncomingCall(Context ctx) {
        // The watchdog is cancelled so it cannot fire later; the Telecom call is ended and the
        // notification cancelled; pending call data is kept.
        stopRinging();
        cancelRingWatchdog();
        SputnikTelecom.end(ctx);
        NotificationManager nm = ctx.getApplicationContext()
                .getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(CALL_NOTIF_ID);
    }

    /** Неотвеченный звонок гаснет сам через 30 секунд. */
    private static final long RING_LIMIT_MS = 30_000;

    /**
     * Cancels any earlier watchdog so at most one is pending; the runnable clears ringStop itself,
     * silences the ringtone and cancels the call notification, without ending the Telecom call.
     */
    private static void armRingWatchdog(Context ctx) {
        cancelRingWatchdog();
        Context app = ctx.getApplicationContext();
        ringStop = () -> {
            ringStop = null;
            stopRinging();
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(CALL_NOTIF_ID);
            Log.i("SputnikChat", "звон погашен сторожем: не ответили");
        };
        ringWatch.postDelayed(ringStop, RING_LIMIT_MS);
    }

    private static void cancelRingWatchdog() {
        if (ringStop != null) {
            ringWatch.removeCallbacks(ringStop);
            ringStop = null;
        }
    }

    /**
     * Vibration pattern {0, 700, 600}: no delay, 700 ms on, 600 ms off. The old call channel is
     * deleted each time before this one is created.
     */
    private static void ensureCallChannel(Context ctx) {
        NotificationChannel ch = new NotificationChannel(CHANNEL_CALLS,
                "Входящие звонки", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Входящий звонок: звук и кнопки на экране блокировки");
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 700, 600});
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        ch.setBypassDnd(true);
        ch.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE),
                new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) {
            // старый канал звонков удаляем
            try {
                nm.deleteNotificationChannel(CHANNEL_CALLS_OLD);
            } catch (Throwable ignored) {
            }
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Key in PREFS_CALL holding an asset path for the call tone.
     */
    public static final String KEY_CALL_SOUND = "call_sound_asset";
    private static final String DEFAULT_CALL_SOUND = "public/sounds/call-beacon.mp3";


    /**
     * Shared by the call-sound setting and the service-failure record.
     */
    public static final String PREFS_CALL = "sputnikchat_call";

    /**
     * Low importance lets the persistent notification show without sound; no launcher badge.
     */
    private void ensureChannel() {
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Sputnik · фон",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Держит соединение с вашим XMPP-сервером");
        ch.setShowBadge(false);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    /**
     * Uses the package's launch intent, or MainActivity if there is none; only-alert-once keeps
     * the re-post on each start command silent.
     */
    private Notification buildNotification(String title, String text) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) launch = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Registered once on the application context and not unregistered by this class; on API 33+ it
     * is marked not exported. If registration throws, the guard is reset so a later call tries
     * again.
     */
    public static void watchKeyguard(Context ctx) {
        if (presenceWatch != null || ctx == null) return;
        final Context app = ctx.getApplicationContext();
        presenceWatch = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String a = i == null ? null : i.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(a)) asleepSinceLock = true;
                else if (Intent.ACTION_USER_PRESENT.equals(a)) asleepSinceLock = false;
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_USER_PRESENT);
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(presenceWatch, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(presenceWatch, f);
            }
        } catch (Throwable e) {
            presenceWatch = null;
        }
    }

    /**
     * Not reference-counted, so one release frees it however often it was acquired; acquired with
     * no timeout and held until onDestroy.
     */
    private void acquireWake() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) return;
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sputnikchat:orbit");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        } catch (Exception ignored) {
        }
    }

    private void releaseWake() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
        wakeLock = null;
    }

    @Override
    public void onDestroy() {
        alive = false;
        xmppSeenAt = 0L;
        watchCameras(false);
        tick.removeCallbacks(keepParked);
        releaseWake();
        RadarEngine.stop();
        super.onDestroy();
    }

    /**
     * startForegroundService requires startForeground soon after, which onCreate does. If the
     * start throws, the failure is recorded and a waiting afterPromote gets false instead of
     * waiting for a promotion that will not come.
     */
    public static void ensureStarted(Context ctx) {
        try {
            Intent i = new Intent(ctx, KeepAliveService.class);
            i.setAction(KeepAliveService.ACTION_START);
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception e) {
            noteServiceFailure(ctx, e);
            promoted(false);
        }
    }
}
