package sbs.blessboss.sputnikchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android does (launcher intent, MainActivity in Robolectric) and talks to its
 * plugins the way the page does: JSON messages to the bridge's JavaScript interface, answers read
 * back from the scripts the WebView is asked to evaluate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
public abstract class AppHarness {
    private static final AtomicInteger IDS = new AtomicInteger();
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** Every script the WebView evaluated, in order. */
    protected final List<String> scripts = ScriptLog.ALL;

    /** Robolectric's WebView keeps only the last script it was asked to evaluate; this keeps all. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        static final List<String> ALL = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            ALL.add(script);
        }
    }

    @Before
    public void hostSetUp() throws Exception {
        // The app's static state outlives a test in Robolectric's class loader; a new process has none.
        for (Class<?> c : new Class<?>[]{KeepAliveService.class, MainActivity.class,
                SputnikConnectionService.class, SputnikTelecom.class, SharePlugin.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == boolean.class ? false : t == long.class ? 0L : t == int.class ? 0
                        : t == String.class ? "" : null);
            }
        }
        scripts.clear();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps each authority's roots for the process; every test has new folders.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The host's part: a WebView package, and Firebase as its init provider would start it.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
    }

    @After
    public void hostTearDown() {
        RadarEngine.stop();
    }

    /** The launcher intent from the manifest, with extras the caller adds. */
    protected Intent launcherIntent() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (i == null) throw new AssertionError("no launcher activity in the manifest");
        return i;
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Runs the main-looper tasks that are due, one at a time. */
    protected void settle() {
        Looper main = Looper.getMainLooper();
        for (int i = 0; i < 1000 && !shadowOf(main).isIdle(); i++) {
            shadowOf(main).runOneTask();
        }
    }

    /** Sends a plugin call as the page does; returns its callback id. */
    protected String post(String plugin, String method, String options) {
        String id = "t" + IDS.incrementAndGet();
        Object handler = shadowOf(webView()).getJavascriptInterface("androidBridge");
        String msg = "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + ",\"type\":\"message\"}";
        ((com.getcapacitor.MessageHandler) handler).postMessage(msg);
        return id;
    }

    /** The answers (fromNative data) that have come back for a callback id so far. */
    protected List<JSONObject> answers(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (String s : scripts) {
            if (!s.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                JSONObject o = new JSONObject(s.substring(28, s.length() - 1));
                if (id.equals(o.optString("callbackId"))) out.add(o);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /** Settles the main looper until the supplier gives a value (up to 10 s). */
    protected <T> T waitFor(java.util.function.Supplier<T> what) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            settle();
            T got = what.get();
            if (got != null) return got;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out; scripts: " + scripts);
    }

    /** Answers the runtime permission dialog that the app opened, as the user would. */
    protected void answerPermission(String permission, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked =
                waitFor(() -> shadowOf(activity).getLastRequestedPermission());
        if (!permission.equals(asked.requestedPermissions[0])) {
            throw new AssertionError("asked for " + asked.requestedPermissions[0] + ", not " + permission);
        }
        shadowOf(activity).getNextStartedActivityForResult(); // the dialog itself
        if (grant) shadowOf(app).grantPermissions(permission);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{grant ? android.content.pm.PackageManager.PERMISSION_GRANTED
                        : android.content.pm.PackageManager.PERMISSION_DENIED});
    }

    /** Waits (up to 10 s) for the first answer to a callback id. */
    protected JSONObject await(String id) {
        return waitFor(() -> answers(id).isEmpty() ? null : answers(id).get(0));
    }

    /** Calls a plugin method and returns its resolved data; fails on a rejection. */
    protected JSONObject call(String plugin, String method, String options) {
        JSONObject answer = await(post(plugin, method, options));
        if (!answer.optBoolean("success")) throw new AssertionError(plugin + "." + method + ": " + answer);
        JSONObject data = answer.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /** Calls a plugin method that must reject; returns the error object. */
    protected JSONObject reject(String plugin, String method, String options) {
        JSONObject answer = await(post(plugin, method, options));
        if (answer.optBoolean("success")) throw new AssertionError(plugin + "." + method + " resolved: " + answer);
        return answer.optJSONObject("error");
    }

    /** Scripts that dispatched a DOM event of this name. */
    protected List<String> events(String name) {
        List<String> out = new ArrayList<>();
        for (String s : scripts) if (s.contains("CustomEvent('" + name + "'")) out.add(s);
        return out;
    }
}
