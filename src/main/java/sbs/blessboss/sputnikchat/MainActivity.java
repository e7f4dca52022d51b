/*
 * Hosts the app's bridge WebView and acts as the one live instance (`live`) that static entry
 * points use to start file-picker, camera, permission and playback-consent requests through
 * ActivityResult launchers registered in onCreate. Pending file requests are kept in static fields
 * so the single picker launcher can send the result back to the WebView callback and clean up any
 * temporary photo file. Insets and the visible viewport height are pushed into the page as
 * window.__sputnikViewport on every inset or layout change. On pause, stop, detach and destroy the
 * WebView is kept running and handed to KeepAliveService, which load() can later reattach. Call
 * and open-chat intent extras are forwarded to the page as DOM events.
 */
package sbs.blessboss.sputnikchat;

import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Точка входа приложения. Регистрирует нативные плагины, перехватывает выбор файлов и
 * съёмку фото из WebView, публикует insets в JS и обрабатывает интенты звонка и
 * открытия чата.
 */
public class MainActivity extends BridgeActivity {

    // --- системные insets в пикселях (см. publishInsets()) ---
    public static int insetTop = 0;
    /**
     * Written only by the decor insets listener, in pixels; publishInsets divides them by display
     * density before reporting.
     */
    public static int insetBottom = 0;
    public static int insetLeft = 0;
    public static int insetRight = 0;

    // --- состояние ожидающего колбэка file-picker'а ---
    private static ValueCallback<Uri[]> pendingFileCb;
    /**
     * Non-null only while a camera capture is in flight; the shared filePicker result handler uses
     * it to tell a camera result from a chooser result.
     */
    private static Uri pendingCaptureUri;
    /**
     * Cache file the camera writes into; deleted on cancel or when no image was produced, and left
     * in place when its URI is handed to the page.
     */
    private static File pendingCaptureFile;

    // --- launchers ActivityResult API ---
    private ActivityResultLauncher<Intent> filePicker;
    private ActivityResultLauncher<String> cameraPermission;
    /**
     * Non-null while a camera permission request is outstanding; launchImageCapture refuses a
     * second request until the result handler or onDestroy clears it.
     */
    private Consumer<Boolean> cameraPermissionCallback;
    private ActivityResultLauncher<Intent> playbackConsent;
    /**
     * Same one-at-a-time rule: launchPlaybackConsent rejects calls while this is set, and
     * onDestroy completes it with RESULT_CANCELED.
     */
    private Consumer<ActivityResult> playbackConsentCallback;
    private ActivityResultLauncher<String> playbackPermission;
    /**
     * Completed with false in onDestroy if the permission result never arrives.
     */
    private Consumer<Boolean> playbackPermissionCallback;

    // WebView, которым уже выставлен свой хром-клиент.
    private static final WeakHashMap<WebView, Boolean> chromeClientSet = new WeakHashMap<>();

    /** Наиболее свежая активити (для вызовов из статических точек входа). */
    private static MainActivity live = null;

    /** The crash handler this class installed, kept by each later activity. */
    private static Thread.UncaughtExceptionHandler crashCatcher;

    /**
     * volatile because it is read through the static accessor, possibly from other threads; set
     * false on pause and stop, and true only when the window gains focus.
     */
    private static volatile boolean activityResumed = false;

    public static boolean isActivityResumed() {
        return activityResumed;
    }

    // --- показ поверх лок-скрина для входящего звонка ---

    private boolean overLockscreen = false;

    /**
     * Bound to the main looper, so the give-up runnable and its removal run on the UI thread
     * together with the runOnUiThread blocks.
     */
    private final Handler lockWatch = new Handler(Looper.getMainLooper());
    private Runnable lockGiveUp;

    /**
     * Отменяет ожидающий колбэк файлового диалога и удаляет временный файл фото.
     * Вызывается перед каждым новым запуском пикера или камеры.
     */
    private static void cancelPendingFileCb() {
        // Fields are copied and cleared before the old callback runs, so a callback that starts a
        // new request does not have its fresh state wiped afterwards.
        ValueCallback<Uri[]> pendingCb = pendingFileCb;
        File tmp = pendingCaptureFile;
        pendingFileCb = null;
        pendingCaptureUri = null;
        pendingCaptureFile = null;
        // The temp photo of a cancelled capture is never handed to the page, so it is removed
        // here.
        if (tmp != null) tmp.delete();
        if (pendingCb != null) {
            try {
                pendingCb.onReceiveValue(null); // отмена предыдущего активного запроса
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Точка входа из {@link SputnikChromeClient}, у которого нет ссылки на Activity.
     * Возвращает `true`, если пикер запущен успешно; при отсутствии живой активити — `false`.
     */
    public static boolean launchFilePicker(ValueCallback<Uri[]> cb, Intent chooserIntent) {
        // Static because SputnikChromeClient calls it without an Activity; false tells the caller
        // it still owns cb and must complete it.
        MainActivity a = live;
        if (a == null || a.filePicker == null) return false;
        if (chooserIntent == null) return false;
        // ValueCallback обязан быть вызван ровно один раз — предыдущий запрос отменяется.
        cancelPendingFileCb();
        // Set before launch so the result handler can find it; on a launch failure it is cleared
        // again without invoking cb.
        pendingFileCb = cb;
        try {
            a.filePicker.launch(chooserIntent);
            return true;
        } catch (Throwable t) {
            Log.e("SputnikChat", "launchFilePicker", t);
            pendingFileCb = null;
            return false;
        }
    }

    /**
     * Как {@link #launchFilePicker}, но для съёмки фото. Если разрешение на камеру уже
     * выдано — сразу открывается камера; иначе сначала запрашивается разрешение.
     *
     * @param cb       Колбэк выбора файлов WebChromeClient.
     * @param fallback Интент пикера, запускаемый через {@link #launchFilePicker}, если
     *                 разрешение выдано, но камеру открыть не удалось.
     */
    public static boolean launchImageCapture(ValueCallback<Uri[]> cb, Intent fallback) {
        MainActivity a = live;
        if (a == null || a.filePicker == null) return false;
        if (a.isFinishing()) return false;
        // With permission already granted the camera starts at once; false there means the capture
        // intent could not be started and cb is untouched.
        if (ContextCompat.checkSelfPermission(a, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return a.startImageCapture(cb);
        }
        // A second call while a permission dialog is up returns false and leaves the first request
        // alone.
        if (a.cameraPermission == null || a.cameraPermissionCallback != null) return false;
        cancelPendingFileCb();
        // cb is parked as the pending file callback during the dialog, so a new picker request
        // meanwhile cancels it through cancelPendingFileCb.
        pendingFileCb = cb;
        // The check pendingFileCb == cb ignores the result if another request replaced cb during
        // the dialog, since cb was already completed with null then.
        a.cameraPermissionCallback = (granted) -> {
            if (pendingFileCb == cb) {
                // Cleared before retrying because startImageCapture and launchFilePicker both call
                // cancelPendingFileCb, which would otherwise complete cb with null.
                pendingFileCb = null;
                // При согласии — камера в живой активити, затем пикер; иначе отказ.
                if ((granted && live == a && !a.isFinishing()
                        && a.startImageCapture(cb))
                    || (granted && launchFilePicker(cb, fallback))) {
                    return;
                }
                // Reached when permission was denied, or granted but both camera and fallback
                // picker failed; e.g. no camera app and a fallback that throws on launch both end
                // here.
                try {
                    cb.onReceiveValue(null);
                } catch (Throwable ignored) {
                }
            }
        };
        try {
            a.cameraPermission.launch(android.Manifest.permission.CAMERA);
            return true;
        } catch (Throwable t) {
            Log.e("SputnikChat", "cameraPermission launch", t);
            // Both pieces of state are undone so a later request is not rejected as busy or routed
            // to a stale callback.
            a.cameraPermissionCallback = null;
            pendingFileCb = null;
            return false;
        }
    }

    /**
     * Returns false without touching pending state when no app handles ACTION_IMAGE_CAPTURE.
     */
    private boolean startImageCapture(ValueCallback<Uri[]> cb) {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (camera.resolveActivity(getPackageManager()) == null) return false;
        File tmp = null;
        try {
            tmp = SputnikChromeClient.prepareCaptureFile(getCacheDir());
            // getUriForFile throws if no provider with this authority covers the cache file, which
            // lands in the catch below.
            Uri out = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", tmp);
            // Снимок пишется во временный файл, URI отдаётся через FileProvider и ClipData.
            camera.putExtra(MediaStore.EXTRA_OUTPUT, out);
            camera.setClipData(ClipData.newRawUri("", out));
            // Grant flags plus ClipData let the camera app write to the content URI.
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The previous request is cancelled only once file and URI are ready, so a failure
            // before this point leaves it untouched.
            cancelPendingFileCb();
            pendingFileCb = cb;
            pendingCaptureUri = out;
            pendingCaptureFile = tmp;
            filePicker.launch(camera);
            return true;
        } catch (Throwable t) {
            Log.e("SputnikChat", "startImageCapture", t);
            // State is cleared only if it still belongs to cb; tmp is deleted separately because
            // the fields may already point elsewhere.
            if (pendingFileCb == cb) {
                pendingFileCb = null;
                pendingCaptureUri = null;
                pendingCaptureFile = null;
            }
            if (tmp != null) tmp.delete(); // иначе файл останется в кэше
            return false;
        }
    }

    /** Принимает готовый bridge и ставит на его WebView свой хром-клиент. */
    public void takeBridge(Bridge bridge) {
        // Goes through the same once-per-WebView guard as onCreate, so an already equipped WebView
        // is left as it is.
        this.bridge = bridge;
        installChromeClient(bridge);
    }

    /**
     * Returns false when there is no live activity, it is finishing, or a consent request is
     * outstanding; callback is then never invoked.
     */
    static boolean launchPlaybackConsent(Intent intent, Consumer<ActivityResult> callback) {
        MainActivity a = live;
        if (a == null || a.isFinishing() || a.playbackConsentCallback != null) return false;
        a.playbackConsentCallback = callback;
        try {
            a.playbackConsent.launch(intent);
            return true;
        } catch (RuntimeException t) {
            // Reset so the next request is not rejected as busy.
            a.playbackConsentCallback = null;
            return false;
        }
    }

    /**
     * Same contract as launchPlaybackConsent, for a runtime permission request.
     */
    static boolean launchPlaybackPermission(String permission,
                                            Consumer<Boolean> callback) {
        MainActivity a = live;
        if (a == null || a.isFinishing() || a.playbackPermissionCallback != null) return false;
        a.playbackPermissionCallback = callback;
        try {
            a.playbackPermission.launch(permission);
            return true;
        } catch (RuntimeException t) {
            a.playbackPermissionCallback = null;
            return false;
        }
    }

    /**
     * The map has weak keys, so a discarded WebView does not stay reachable through it; failures
     * are only logged so startup continues.
     */
    private void installChromeClient(Bridge b) {
        try {
            if (b == null) return;
            WebView wv = b.getWebView();
            if (wv == null) return;
            // Один раз на WebView.
            Boolean already = chromeClientSet.get(wv);
            if (Boolean.TRUE.equals(already)) return;
            wv.setWebChromeClient(new SputnikChromeClient(b));
            chromeClientSet.put(wv, Boolean.TRUE);
        } catch (Throwable t) {
            Log.e("SputnikChat", "свой WebChromeClient не встал", t);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set first so static entry points and the live == this checks see this instance even
        // during super.onCreate.
        live = this;
        // ActivityResultLauncher'ы регистрируются до super.onCreate().
        filePicker = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Snapshot then clear the shared state before calling back, as
                    // cancelPendingFileCb does, so nothing is delivered twice.
                    ValueCallback<Uri[]> cb = pendingFileCb;
                    Uri captureUri = pendingCaptureUri;
                    File captureFile = pendingCaptureFile;
                    Uri[] uris = null;
                    pendingFileCb = null;
                    pendingCaptureUri = null;
                    pendingCaptureFile = null;
                    // No callback means the request was already cancelled; its capture file was
                    // deleted there.
                    if (cb == null) return;
                    try {
                        if (captureUri != null) {
                            // Результат камеры: отдаём снимок, если он действительно записан.
                            if (result.getResultCode() == RESULT_OK
                                    && SputnikChromeClient.hasCapturedImage(captureFile)) {
                                uris = new Uri[]{captureUri};
                            } else if (captureFile != null) {
                                captureFile.delete();
                            }
                        } else if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            Intent data = result.getData();
                            if (data.getClipData() != null) {
                                int count = data.getClipData().getItemCount();
                                uris = new Uri[count];
                                for (int i = 0; i < count; i++) {
                                    uris[i] = data.getClipData().getItemAt(i).getUri();
                                }
                            } else if (data.getData() != null) {
                                uris = new Uri[]{data.getData()};
                            }
                        }
                    } catch (Throwable t) {
                        Log.e("SputnikChat", "file picker result", t);
                    }
                    // cb is completed exactly once here, with null meaning cancellation, even if
                    // reading the result threw.
                    try {
                        cb.onReceiveValue(uris);
                    } catch (Throwable ignored) {
                    }
                });
        cameraPermission = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // Boolean.TRUE.equals maps a null result to false before the callback sees it.
                    Consumer<Boolean> cb = cameraPermissionCallback;
                    cameraPermissionCallback = null;
                    if (cb != null) cb.accept(Boolean.TRUE.equals(granted));
                });

        playbackConsent = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The slot is cleared before calling, so the callback may start another
                    // consent request.
                    Consumer<ActivityResult> cb = playbackConsentCallback;
                    playbackConsentCallback = null;
                    if (cb != null) cb.accept(result);
                });

        playbackPermission = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // Unlike the camera handler, granted is passed on unchanged.
                    Consumer<Boolean> cb = playbackPermissionCallback;
                    playbackPermissionCallback = null;
                    if (cb != null) cb.accept(granted);
                });

        // Сохраняет последний необработанный краш в SharedPreferences.
        installCrashCatcher();

        // Нативные плагины регистрируются до создания bridge в super.onCreate().
        registerPlugin(ApkInstallerPlugin.class);
        registerPlugin(KeepAlivePlugin.class);
        registerPlugin(CallAudioPlugin.class);
        registerPlugin(AppPlaybackCapturePlugin.class);
        registerPlugin(ScreenCapturePlugin.class);
        registerPlugin(OmemoStorePlugin.class);
        registerPlugin(RadarPlugin.class);
        registerPlugin(SharePlugin.class);
        registerPlugin(P2pFileStreamPlugin.class);
        super.onCreate(savedInstanceState);

        // Covers the bridge built in super.onCreate; takeBridge covers a bridge supplied later.
        installChromeClient(getBridge());

        // Отрисовка под системными панелями; insets передаются в JS вручную.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View decor = getWindow().getDecorView();

        WebView lastWv = getBridge() != null ? getBridge().getWebView() : null;
        if (lastWv != null) lastWv.setBackgroundColor(0xFF06060B);
        // Stores system-bar plus cutout insets in pixels; the IME inset is read separately in
        // publishInsets. Returning insets unconsumed leaves them for child views.
        ViewCompat.setOnApplyWindowInsetsListener(decor, (v, insets) -> {
            Insets sb = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            insetTop = sb.top;
            insetBottom = sb.bottom;
            insetLeft = sb.left;
            insetRight = sb.right;
            publishInsets(insets);
            return insets;
        });
        // Layout changes of decor and WebView republish, so the visible height follows size
        // changes without a fresh insets dispatch.
        decor.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
                publishInsets());
        if (lastWv != null) {
            // Kept in a field so detachViewportListener can remove it again.
            viewportLayoutListener = (v, l, t, r, b, ol, ot, orr, ob) ->
                    publishInsets();
            lastWv.addOnLayoutChangeListener(viewportLayoutListener);
        }
        // requestApplyInsets fires the listener for current insets; the post publishes after
        // layout, since publishInsets skips zero-size WebViews.
        ViewCompat.requestApplyInsets(decor);
        if (lastWv != null) lastWv.post(this::publishInsets);

        // «Назад»: сначала прячем клавиатуру, затем даём JS отменить событие sputnikback,
        // иначе уводим задачу в фон.
        getOnBackPressedDispatcher()
                .addCallback(this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        WindowInsetsCompat ins =
                                ViewCompat.getRootWindowInsets(
                                        getWindow().getDecorView());
                        if (ins != null && ins.isVisible(WindowInsetsCompat.Type.ime())) {
                            WindowCompat.getInsetsController(getWindow(),
                                    getWindow().getDecorView())
                                    .hide(WindowInsetsCompat.Type.ime());
                            return;
                        }
                        WebView wv = getBridge() != null
                                ? getBridge().getWebView() : null;
                        if (wv == null) {
                            moveTaskToBack(true); // нет bridge — просто в фон.
                            return;
                        }
                        // dispatchEvent returns false when a listener called preventDefault on the
                        // cancelable sputnikback event, so the script yields true exactly when the
                        // page handled back.
                        wv.evaluateJavascript(
                                "(function(){return !window.dispatchEvent("
                                        + "new Event('sputnikback',{cancelable:true}));})()",
                                v -> {
                                    // The result arrives asynchronously, so the activity is
                                    // rechecked; any value other than the string true sends the
                                    // task to the background.
                                    if (live != MainActivity.this || isFinishing()
                                            || "true".equals(v)) {
                                        return; // JS обработал «назад» сам
                                    }
                                    moveTaskToBack(true);
                                });
                    }
                });

        KeepAliveService.ensureStarted(this);
        // Запуск после загрузки устройства — сразу в фон.
        if (getIntent() != null && getIntent().getBooleanExtra("from_boot", false)) {
            // Runs after the bridge is set up, so the page still loads while the task stays
            // hidden.
            moveTaskToBack(true);
        }
        // Extras are handled here on first creation and in onNewIntent on later deliveries.
        applyCallUnlock(getIntent());
        applyOpenChat(getIntent());
    }

    /**
     * Если сервис хранит уже работающий WebView, он переприсоединяется вместо полной
     * загрузки bridge.
     */
    @Override
    protected void load() {
        // On reattach super.load is skipped, so the current intent is handed to the kept bridge
        // (plugins such as Share); onCreate applies the call and open-chat extras once.
        if (KeepAliveService.reattach(this)) {
            keepRunning = true;
            try {
                super.onNewIntent(getIntent());
            } catch (Exception ignored) {
            }
            noteLiveWebView();
            return;
        }
        super.load();
        noteLiveWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // activityResumed is not set here; it turns true only when the window gains focus.
        noteLiveWebView();
        getWindow().getDecorView().post(this::publishInsets);
    }

    /** Уход в фон: WebView не усыпляется. */
    @Override
    public void onPause() {
        // Cleared before super; keepWebViewAwake runs afterwards so any WebView pausing in the
        // base onPause is undone.
        activityResumed = false;
        super.onPause();
        keepWebViewAwake();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus, not resume, decides this flag, so a resumed activity behind a dialog reports
        // false.
        activityResumed = hasFocus;
    }

    @Override
    public void onStop() {
        // Same as onPause: flag cleared first, WebView and timers resumed after the base onStop.
        activityResumed = false;
        super.onStop();
        keepWebViewAwake();
    }

    @Override
    public void onDestroy() {
        // Cleared only if still current, so a newer activity that already set live stays
        // registered.
        if (live == this) {
            live = null;
        }
        // Ожидающие колбэки получают отказ, чтобы никто не ждал вечно.
        Consumer<Boolean> cameraCb = cameraPermissionCallback;
        if (cameraCb != null) {
            cameraCb.accept(false);
            cameraPermissionCallback = null;
        }
        Consumer<ActivityResult> consentCb = playbackConsentCallback;
        if (consentCb != null) {
            consentCb.accept(new ActivityResult(RESULT_CANCELED, null));
            playbackConsentCallback = null;
        }
        Consumer<Boolean> permissionCb = playbackPermissionCallback;
        if (permissionCb != null) {
            permissionCb.accept(false);
            playbackPermissionCallback = null;
        }
        // The WebView is parked with the service before bridge is nulled, so super.onDestroy runs
        // without a bridge reference.
        detachViewportListener();
        parkToService();
        bridge = null;
        // BridgeActivity calls bridge.onDestroy() after Activity's own teardown; with the bridge
        // handed to the service that call finds null, and the parked bridge must live on.
        try {
            super.onDestroy();
        } catch (NullPointerException parked) {
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // parkToService returns early once bridge is null, so only the first of
        // onDetachedFromWindow and onDestroy parks the WebView.
        detachViewportListener();
        parkToService();
        bridge = null;
        // As in onDestroy: BridgeActivity would destroy the parked WebView through the bridge, and
        // finds null instead.
        try {
            super.onDetachedFromWindow();
        } catch (NullPointerException parked) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so getIntent returns the latest intent, which load replays through onNewIntent
        // after a reattach.
        setIntent(intent);
        applyCallUnlock(intent);
        applyOpenChat(intent);
    }

    /** Тап по уведомлению (sputnik_open_peer) — открыть чат собеседника. */
    private void applyOpenChat(Intent intent) {
        if (intent == null) return;
        String peer = intent.getStringExtra("sputnik_open_peer");
        if (peer == null || peer.isEmpty()) return;
        peer = safePeer(peer);
        if (peer.isEmpty()) return;
        // Stored in the service as well as dispatched as a sputnik-open-chat event.
        KeepAliveService.rememberOpenPeer(peer);
        KeepAliveService.evalJs("window.dispatchEvent(new CustomEvent('sputnik-open-chat',"
                + "{detail:'" + peer + "'}))");
    }

    /** Оставляет только безопасные для вставки в JS-строку символы, не более 180. */
    private static String safePeer(String peer) {
        StringBuilder out = new StringBuilder();
        // Stops once 180 characters are kept; dropped characters do not count toward the limit.
        for (int i = 0; i < peer.length() && out.length() < 180; i++) {
            char c = peer.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '@' || c == '.' || c == '_' || c == '-' || c == '/') out.append(c);
        }
        return out.toString();
    }

    private void applyCallUnlock(Intent intent) {
        if (intent == null) return;
        String call = intent.getStringExtra("sputnik_call");
        // Only open and accept pass; anything else, including a missing extra, returns without
        // effect.
        if (!"open".equals(call) && !"accept".equals(call))
            return;
        // The action is stored in the service, sent to the page as a sputnik-call-intent event,
        // and then the incoming-call display is hidden.
        KeepAliveService.setPendingCallAction(call);
        KeepAliveService.evalJs("window.dispatchEvent(new CustomEvent('sputnik-call-intent',"
                + "{detail:'" + call + "'}))");
        KeepAliveService.hideIncomingCall(this);
    }

    /**
     * Включение показа поверх лок-скрина отклоняется; выключение снимает флаги и
     * страховочный таймер.
     */
    public void setOverLockscreen(boolean over) {
        // A true argument only logs and returns, so this method never sets the lock-screen flags.
        if (over) {
            Log.i("SputnikChat", "showWhenLocked запрошен и \u043e\u0442\u043a\u043b\u043e\u043d\u0451\u043d");
            return;
        }
        // From here over is always false: the flags are cleared and any pending give-up runnable
        // is cancelled.
        overLockscreen = over;
        runOnUiThread(() -> {
            // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions skip them.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(over);
                setTurnScreenOn(over);
            }
            if (lockGiveUp != null) {
                lockWatch.removeCallbacks(lockGiveUp);
                lockGiveUp = null;
            }
            if (over) {
                // Страховка: через 30 секунд режим поверх лок-скрина снимается сам.
                lockGiveUp = () -> {
                    lockGiveUp = null;
                    if (overLockscreen) {
                        exitLockscreen();
                    }
                };
                lockWatch.postDelayed(lockGiveUp, 30_000);
            }
        });
    }

    /** Снимает показ поверх лок-скрина; при заблокированном экране уводит задачу в фон. */
    public void exitLockscreen() {
        runOnUiThread(() -> {
            overLockscreen = false;
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(false);
                setTurnScreenOn(false);
            }
            try {
                KeyguardManager km =
                        (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                // Moves to the background only while the keyguard is locked; errors here are
                // ignored so the flags above are still cleared.
                if (km != null && km.isKeyguardLocked()) moveTaskToBack(true);
            } catch (Throwable ignored) {
            }
        });
    }

    public boolean isOverLockscreen() {
        return overLockscreen;
    }

    // ------------------------------------------------------------------
    // Перехват необработанных исключений: отчёт сохраняется, затем вызывается прежний handler.
    private void installCrashCatcher() {
        // The previous handler is captured and chained after saving the report, so default crash
        // handling still runs. A recreated activity keeps the installed one, which holds only the
        // application context.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (prev != null && prev == crashCatcher) return;
        final Context app = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(crashCatcher = (thread, ex) -> {
            try {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                // Report is timestamp, thread name and stack trace, cut to 6000 characters.
                String stamp = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault())
                        .format(new Date());
                String report = stamp + " в потоке " + thread.getName() + "\n" + sw;
                if (report.length() > 6000) {
                    report = report.substring(0, 6000);
                }
                // commit() — синхронный: процесс умрёт сразу после handler'а.
                app.getSharedPreferences("sputnikchat", MODE_PRIVATE)
                        .edit().putString("last_crash", report).commit();
            } catch (Throwable ignored) {
            }
            if (prev != null) {
                prev.uncaughtException(thread, ex);
            }
        });
    }

    /** Передаёт работающий WebView сервису. */
    private void parkToService() {
        try {
            // Returning on a null bridge makes repeated calls from detach and destroy harmless.
            if (bridge == null) return;
            WebView wv = bridge.getWebView();
            if (wv != null) {
                KeepAliveService.park(wv, bridge);
                KeepAliveService.ensureStarted(this);
            }
        } catch (Exception ignored) {
        }
    }

    /** Сообщает сервису текущий живой WebView. */
    private void noteLiveWebView() {
        // Called after load and on every resume so the service knows the current WebView.
        try {
            if (getBridge() != null) {
                WebView wv = getBridge().getWebView();
                if (wv != null) KeepAliveService.noteLiveWebView(wv);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Resumes the WebView and its JS timers so the page keeps running while the activity is in the
     * background.
     */
    private void keepWebViewAwake() {
        try {
            if (getBridge() != null) {
                WebView wv = getBridge().getWebView();
                if (wv != null) {
                    wv.onResume();
                    wv.resumeTimers();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void publishInsets() {
        // Root insets are null before the decor is attached; the overload then treats the IME as
        // hidden with zero height.
        publishInsets(ViewCompat.getRootWindowInsets(getWindow().getDecorView()));
    }

    private void detachViewportListener() {
        // Removes the listener only if the WebView is still reachable; the field is cleared either
        // way.
        if (viewportLayoutListener != null && getBridge() != null
                && getBridge().getWebView() != null) {
            getBridge().getWebView().removeOnLayoutChangeListener(viewportLayoutListener);
        }
        viewportLayoutListener = null;
    }

    private View.OnLayoutChangeListener viewportLayoutListener;

    /** Публикует в JS insets и видимую высоту WebView в dp (window.__sputnikViewport). */
    private void publishInsets(WindowInsetsCompat ins) {
        try {
            // Only the current activity with a laid-out WebView publishes; stale instances and
            // zero-size views return early.
            if (live != this || getBridge() == null) return;
            WebView wv = getBridge().getWebView();
            if (wv == null || wv.getWidth() <= 0 || wv.getHeight() <= 0) return;
            float d = getResources().getDisplayMetrics().density;
            // Falls back to 1 if density is not positive, avoiding division by zero below.
            float scale = d > 0 ? d : 1f;
            boolean imeVisible = ins != null
                    && ins.isVisible(WindowInsetsCompat.Type.ime());
            int imeBottom = ins == null
                    ? 0
                    : ins.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            Rect frame = new Rect();
            wv.getWindowVisibleDisplayFrame(frame);
            int[] loc = new int[2];
            wv.getLocationOnScreen(loc);
            // frame.bottom is the bottom of the visible window area in screen coordinates.
            int screenBottom = frame.bottom;
            if (imeVisible && Build.VERSION.SDK_INT >= 30) {
                // Нижняя граница видимой области не ниже верхнего края клавиатуры.
                screenBottom = Math.min(
                        screenBottom,
                        getWindowManager()
                                .getCurrentWindowMetrics()
                                .getBounds()
                                .bottom - imeBottom);
            }
            // Measured from the WebView's top on screen; e.g. density 2, WebView at y=100 with
            // height 1800 and screenBottom 1200 give min(1800, 1100)=1100 px, published as 550.
            int visibleHeight = imeVisible
                    ? Math.min(wv.getHeight(), Math.max(0, screenBottom - loc[1]))
                    : wv.getHeight();
            if (visibleHeight <= 0) return;
            // Every value goes out in dp, rounded; the inset fields hold pixels from the insets
            // listener.
            String json = "{\"top\":" + Math.round(insetTop / scale)
                    + ",\"bottom\":" + Math.round(insetBottom / scale)
                    + ",\"left\":" + Math.round(insetLeft / scale)
                    + ",\"right\":" + Math.round(insetRight / scale)
                    + ",\"width\":" + Math.round(wv.getWidth() / scale)
                    + ",\"height\":" + Math.round(wv.getHeight() / scale)
                    + ",\"visibleHeight\":" + Math.round(visibleHeight / scale)
                    + ",\"imeVisible\":" + imeVisible
                    + ",\"imeHeight\":" + Math.round(imeBottom / scale)
                    + "}";
            // Stored globally for late readers and also sent as a sputnikinsets event.
            wv.evaluateJavascript("window.__sputnikViewport=" + json + ";"
                    + "window.dispatchEvent(new CustomEvent('sputnikinsets',"
                    + "{detail:window.__sputnikViewport}));", null);
        } catch (Exception ignored) {
        }
    }
}
