package sbs.blessboss.sputnikchat;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Входящий «Поделиться»: текст из ACTION_SEND отдаётся странице.
 *
 * handleOnNewIntent сразу уведомляет живой мост (notifyListeners). Чтобы
 * ушарство не потерялось, пока страница ещё не слушает, оно запоминается
 * в pending, и страница забирает его сама через takePending.
 */
@CapacitorPlugin(name = "Share")
public class SharePlugin extends Plugin {
    // Последнее ушарство, ещё не отданное в JS.
    private static JSObject pending;
    /**
     * One slot for the whole process, held in a static field: a newer share replaces an older one
     * that was not yet taken.
     */
    private static long pendingAt;

    private static final Pattern URL = Pattern.compile("https?://\\S+");

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        String type = intent.getType();
        if (type == null || !type.startsWith("text/")) return; // принимается только текст
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return; // интент поднят из истории задач — это старое ушарство, повторно не отдаём
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (text == null || text.trim().isEmpty()) return;
        Matcher m = URL.matcher(text);
        JSObject share = new JSObject();
        share.put("text", text);
        share.put("subject", subject == null ? "" : subject);
        // Only the first http(s) link, cut at whitespace, is taken. Text with no link gets an
        // empty url.
        share.put("url", m.find() ? m.group() : "");
        share.put("at", System.currentTimeMillis());
        // pending and pendingAt are written together under the class lock, so takePending never
        // sees one without the other.
        synchronized (SharePlugin.class) {
            pending = share;
            pendingAt = System.currentTimeMillis();
        }
        // Живой мост страницы (если она уже поднята).
        notifyListeners("shareReceived", share, true);
    }

    /** Страница зовёт это и ЗАБИРАЕТ ушарство.
     *  Отдаётся только свежее (<2 мин) и только один раз. */
    @PluginMethod
    public void takePending(PluginCall call) {
        JSObject out;
        synchronized (SharePlugin.class) {
            // Shares older than 120000 ms (two minutes) are dropped. pending is cleared either
            // way, so a second call gets an empty object.
            if (pending != null && System.currentTimeMillis() - pendingAt < 120000) {
                out = pending;
            } else {
                out = new JSObject(); // пусто — ушарства нет
            }
            pending = null;
        }
        call.resolve(out);
    }
}
