/*
 * Measures network reachability on a schedule or on demand and turns the results into a verdict
 * and a text report. start sets up a single-thread scheduler that calls runProbeInternal every 30
 * minutes while the enabled flag stays on, and probeNow runs the same path on the caller's thread.
 * runProbeInternal reads the transport type and operator, checks eight targets in parallel and
 * picks a VerdictCode from the A- and C-tagged results. It then hands the ProbeResult to
 * handleReportingAndStorage under REPORT_LOCK. That method stores state and history and decides
 * whether to POST a JSON payload, keeping failed sends in a capped queue that is retried first.
 */
package sbs.blessboss.sputnikchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RadarEngine — радар сети: проверяет доступность целей по HTTPS/TCP,
 * определяет вердикт (белый список / VPN / нет сети), хранит историю
 * и отправляет отчёты на сервер /report (с очередью для неотправленных).
 */
public class RadarEngine {

    private static final String TAG = "RadarEngine";

    /**
     * These keys are used in the PREFS_NAME file, except KEY_RADAR_ACCOUNT and KEY_RADAR_ENABLED,
     * which are read and written in the SPUTNIK_PREFS file instead.
     */
    public static final String KEY_LAST_VERDICT    = "last_verdict";
    public static final String KEY_LAST_PROBE_AT   = "last_probe_at";
    public static final String KEY_LAST_OPERATOR   = "last_operator";
    public static final String KEY_LAST_REPORT     = "last_report";
    public static final String KEY_HISTORY         = "history_log";
    public static final String KEY_LAST_HEARTBEAT  = "last_heartbeat";
    public static final String KEY_RADAR_ACCOUNT   = "radar_account_name";
    public static final String KEY_REPORT_QUEUE    = "report_queue";
    public static final String KEY_RADAR_ENABLED   = "radar_enabled";
    public static final String SPUTNIK_PREFS       = "sputnikchat";
    /**
     * The queue holds at most 50 entries; adding a 51st drops the oldest at index 0. At most 10
     * queued entries are resent per reporting call, so a backlog of 50 needs at least five
     * reporting calls to drain.
     */
    private static final int QUEUE_MAX = 50;
    private static final int FLUSH_PER_CYCLE = 10;

    private static final String BRAIN_REPORT_URL = "https://telemetry.example/report";
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms. An unchanged verdict is still reported once this much
     * time has passed since the last reporting attempt.
     */
    private static final long   HEARTBEAT_MS  = 12L * 60 * 60 * 1000;

    public static final String PREFS_NAME = "radar_prefs";

    /**
     * scheduler is only replaced or cleared inside the synchronized start and stop.
     */
    private static ScheduledExecutorService scheduler;
    private static volatile boolean running = false;
    private static final Object REPORT_LOCK = new Object();

    /** Включён ли радар в настройках. Дефолт — true: из коробки первый запуск снимает probe. */
    public static boolean isEnabled(Context ctx) {
        // Any failure while reading preferences also yields true, so a read error never turns the
        // radar off.
        try {
            return ctx.getApplicationContext()
                    .getSharedPreferences(SPUTNIK_PREFS, Context.MODE_PRIVATE)
                    .getBoolean(KEY_RADAR_ENABLED, true);
        } catch (Exception e) { return true; }
    }

    /** Пользовательский тумблер: сохранить выбор и запустить/остановить радар. */
    public static void setEnabled(Context ctx, boolean enabled) {
        Context app = ctx.getApplicationContext();
        try {
            app.getSharedPreferences(SPUTNIK_PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_RADAR_ENABLED, enabled).apply();
        } catch (Exception e) {
            // The write error is only logged. start or stop is still called, and start re-reads
            // the stored flag itself.
            Log.w(TAG, "Не удалось сохранить тумблер радара: " + e.getMessage());
        }
        if (enabled) start(app);
        else stop();
    }

    public static synchronized void start(Context ctx) {
        // Repeat calls while a live scheduler exists return here, so a second periodic task is
        // never created.
        if (running && scheduler != null && !scheduler.isShutdown()) return;
        Context app = ctx.getApplicationContext();
        // The stored flag is checked here too, so calling start directly rather than through
        // setEnabled does nothing while the radar is disabled.
        if (!isEnabled(app)) {
            Log.i(TAG, "RadarEngine выключен в настройках - фоновые замеры не запускаем");
            return;
        }
        running = true;
        // A fresh executor is built on each start because stop shuts the old one down, and a
        // shut-down executor cannot accept new tasks.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Первый замер через 15 секунд, затем каждые 30 минут.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                // The flag is re-read on every run, so disabling it in preferences alone skips
                // runs without cancelling the schedule.
                if (!isEnabled(app)) return;
                runProbeInternal(app, false);
            } catch (Throwable t) {
                // Catching Throwable keeps the schedule alive: with scheduleWithFixedDelay, an
                // exception escaping the task would cancel every later run.
                Log.e(TAG, "Ошибка периодического замера радара: " + t.getMessage(), t);
            }
        }, 15L, 1800L, TimeUnit.SECONDS);
        Log.i(TAG, "RadarEngine запущен (интервал 30 минут)");
    }

    public static synchronized void stop() {
        // shutdownNow interrupts a probe that is in progress; a later start creates a new
        // scheduler.
        running = false;
        if (scheduler != null) {
            try { scheduler.shutdownNow(); } catch (Exception ignored) {}
            scheduler = null;
        }
        Log.i(TAG, "RadarEngine остановлен");
    }

    /**
     * Blocks the calling thread for the target checks and for any report POSTs. It is passed
     * manual, so the result is always reported or queued.
     */
    public static ProbeResult probeNow(Context ctx, boolean manual) {
        return runProbeInternal(ctx.getApplicationContext(), manual);
    }

    public static void setAccountIdentifier(Context ctx, String accountId) {
        // A null context or id leaves the stored value unchanged. Otherwise the id is trimmed and
        // runProbeInternal prefixes it to the device model in the who field.
        if (ctx == null || accountId == null) return;
        try {
            ctx.getSharedPreferences(SPUTNIK_PREFS, Context.MODE_PRIVATE)
               .edit()
               .putString(KEY_RADAR_ACCOUNT, accountId.trim())
               .apply();
        } catch (Exception e) {
            Log.w(TAG, "Не удалось сохранить имя аккаунта для радара: " + e.getMessage());
        }
    }

    // runProbeInternal: тип сети → прогон целей → VerdictCode → текст отчёта → хранение/отправка
    private static ProbeResult runProbeInternal(Context ctx, boolean manual) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, or if the lookup fails, caps stays null and all three transport
        // flags are false.
        NetworkCapabilities caps = null;
        try {
            if (cm != null) caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        } catch (Exception ignored) {}
        boolean isVpn      = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        boolean isWifi     = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean isCellular = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // The network operator name wins over the SIM operator name, and blank names are skipped.
        // If neither is present and the transport is Wi-Fi, the label becomes Wi-Fi.
        String operator = "неизвестно";
        if (tm != null) {
            String netOp = tm.getNetworkOperatorName();
            String simOp = tm.getSimOperatorName();
            if (netOp != null && !netOp.trim().isEmpty()) operator = netOp.trim();
            else if (simOp != null && !simOp.trim().isEmpty()) operator = simOp.trim();
        }
        if ("неизвестно".equals(operator) && isWifi) operator = "Wi-Fi";

        String accountId = ctx.getSharedPreferences(SPUTNIK_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_RADAR_ACCOUNT, "");
        // Example: stored id ab, MANUFACTURER M and MODEL X1 give who = ab (M X1); with no stored
        // id, who is just M X1.
        String who = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        if (!accountId.isEmpty()) {
            who = accountId + " (" + who + ")";
        }

        // Six threads run the eight checks, so the last two tasks start only when a thread frees
        // up.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        List<Future<TargetCheck>> futures = new ArrayList<>();
        // Labels are padded to a fixed width for the text report. The leading letter plus a space
        // is the group tag that the verdict reads: only the A and C groups affect it, while the B,
        // DNS and W rows appear only in the report.
        futures.add(pool.submit(() -> new TargetCheck("A max.ru    ", https("max.ru"))));
        futures.add(pool.submit(() -> new TargetCheck("A ya.ru     ", https("ya.ru"))));
        futures.add(pool.submit(() -> new TargetCheck("B YC-Edge   ", tcp("203.0.113.10", 443))));
        futures.add(pool.submit(() -> new TargetCheck("C DE-1      ", tcp("203.0.113.20", 443))));
        futures.add(pool.submit(() -> new TargetCheck("C NL-4      ", tcp("203.0.113.30", 443))));
        futures.add(pool.submit(() -> new TargetCheck("C NL-9      ", tcp("203.0.113.40", 443))));
        futures.add(pool.submit(() -> new TargetCheck("DNS 8.8     ", tcp("8.8.8.8", 53))));
        futures.add(pool.submit(() -> new TargetCheck("W YC-apigw  ", https("gateway.example"))));

        List<TargetCheck> targets = new ArrayList<>();
        for (Future<TargetCheck> f : futures) {
            // Futures are awaited in order, each for up to 10 seconds. A timeout or task error
            // becomes a failed row labelled Target error, so the list always has eight entries,
            // and such a row belongs to no group.
            try { targets.add(f.get(10L, TimeUnit.SECONDS)); }
            catch (Exception e) { targets.add(new TargetCheck("Target error", new Hit(false, null, e.getClass().getSimpleName()))); }
        }
        // shutdownNow interrupts checks still running after a timeout, so pool threads do not
        // outlive the probe.
        pool.shutdownNow();

        // A group counts as reachable if any single one of its targets succeeded.
        boolean aOk = false, cOk = false;
        for (TargetCheck t : targets) {
            if (t.label.startsWith("A ") && t.hit.ok) aOk = true;
            if (t.label.startsWith("C ") && t.hit.ok) cOk = true;
        }

        VerdictCode verdictCode; String verdictLabel;
        // VPN takes precedence over every probe outcome. Otherwise: A up and C down gives BS_ON,
        // both up gives BS_OFF, both down gives NO_NET, and only C up gives STRANGE.
        if (isVpn) {
            verdictCode = VerdictCode.VPN_ACTIVE;
            verdictLabel = "VPN ВКЛЮЧЕН (выключи VPN для чистого замера)";
        } else if (aOk && !cOk) {
            verdictCode = VerdictCode.BS_ON;
            verdictLabel = "БС ВКЛ (белый список включен, заграница мертва)";
        } else if (aOk && cOk) {
            verdictCode = VerdictCode.BS_OFF;
            verdictLabel = "БС ВЫКЛ (заграница открыта)";
        } else if (!aOk && !cOk) {
            verdictCode = VerdictCode.NO_NET;
            verdictLabel = "нет сети (нет радиосигнала/пакета)";
        } else {
            verdictCode = VerdictCode.STRANGE;
            verdictLabel = "странно (белый мёртв, заграница жива)";
        }

        // The timestamp is always in Moscow time, whatever the device zone, and the report labels
        // it MSK. saveToHistory relies on its last 8 characters being HH:mm:ss.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        String timestamp = fmt.format(new Date());

        StringBuilder rawReport = new StringBuilder();
        rawReport.append("\ud83d\udce1 Sputnik Радар 0.10.42 (Sputnik)\n")
                 .append("кто: ").append(who).append("\n")
                 .append("когда: ").append(timestamp).append(" MSK\n")
                 .append("модель: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                 .append(" Android ").append(Build.VERSION.RELEASE).append("\n")
                 .append("оператор: ").append(operator).append("\n")
                 .append("сеть: wifi=").append(isWifi).append(" cell=").append(isCellular)
                 .append(" vpn=").append(isVpn).append("\n\n");
        for (TargetCheck t : targets) {
            // Example: label L with an ok hit of 120 ms gives L OK 120ms HTTP 200, with the
            // spacing taken from the literals. A hit without timing has no ms part, so its row
            // ends with the exception name.
            String msStr = t.hit.ms != null ? " " + t.hit.ms + "ms" : "";
            rawReport.append(t.label).append(t.hit.ok ? " OK  " : " FAIL").append(msStr)
                     .append(" ").append(t.hit.detail).append("\n");
        }
        rawReport.append("\n").append("вердикт: ").append(verdictLabel);

        ProbeResult result = new ProbeResult(who, timestamp, operator,
                isCellular, isWifi, isVpn,
                verdictCode, verdictLabel, targets, rawReport.toString().trim());

        // A manual probe on its caller's thread and a scheduled one store and report in turn, so
        // neither sends or overwrites the other's queue.
        synchronized (REPORT_LOCK) {
            handleReportingAndStorage(ctx, result, manual);
        }
        return result;
    }

    /**
     * A status from 200 through 499 counts as reachable, since any such response shows the host
     * answered. Redirects are not followed, so a 3xx is judged on the first hop alone, and only
     * 5xx or an exception fails.
     */
    private static Hit https(String host) {
        long t0 = System.nanoTime();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://" + host + "/").openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "SputnikRadar/0.10.42");
            int code = conn.getResponseCode();
            // Elapsed time covers DNS, the TCP and TLS handshakes and the wait for the status
            // line, in whole milliseconds.
            long ms = (System.nanoTime() - t0) / 1_000_000L;
            boolean ok = code >= 200 && code < 500;
            return new Hit(ok, ms, "HTTP " + code);
        } catch (Exception e) {
            return new Hit(false, null, e.getClass().getSimpleName());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static Hit tcp(String host, int port) {
        // Setting: the system property sputnikchat.radar.<address> = host:port points a fixed
        // address elsewhere (e.g. at this machine); without it the address is probed as written.
        String to = System.getProperty("sputnikchat.radar." + host);
        if (to != null) {
            // The override is split at its last colon: everything before it is the host, and the
            // rest is parsed as the port. A value with no colon or a non-numeric port throws
            // before the socket try, and that failure reaches runProbeInternal through the future
            // as a Target error row.
            host = to.substring(0, to.lastIndexOf(':'));
            port = Integer.parseInt(to.substring(to.lastIndexOf(':') + 1));
        }
        long t0 = System.nanoTime();
        try (Socket s = new Socket()) {
            // Success only means the TCP handshake finished within 4 seconds; no data is sent.
            s.connect(new InetSocketAddress(host, port), 4000);
            long ms = (System.nanoTime() - t0) / 1_000_000L;
            return new Hit(true, ms, "TCP " + host + ":" + port);
        } catch (Exception e) {
            return new Hit(false, null, e.getClass().getSimpleName());
        }
    }

    // Сохраняет результат и историю; на сервер шлёт при ручном замере, первом замере,
    // смене вердикта или по heartbeat. Неотправленное копится в очереди.
    private static void handleReportingAndStorage(Context ctx, ProbeResult result, boolean manual) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String lastVerdict = p.getString(KEY_LAST_VERDICT, null);
        long lastHeartbeat = p.getLong(KEY_LAST_HEARTBEAT, 0L);
        long now = System.currentTimeMillis();

        // Example: stored BS_OFF and a new BS_ON give changed = true. No stored verdict gives
        // firstRun = true and changed = false. With lastHeartbeat at its default of 0, the
        // heartbeat is due on the first call.
        boolean changed = lastVerdict != null && !lastVerdict.equals(result.verdictCode.name());
        boolean firstRun = lastVerdict == null;
        boolean heartbeatDue = (now - lastHeartbeat) > HEARTBEAT_MS;

        // State and history are written on every probe, before the reporting decision, so the
        // stored state reflects each probe even when nothing is sent.
        saveToHistory(p, result);
        p.edit()
            .putString(KEY_LAST_VERDICT, result.verdictCode.name())
            .putLong(KEY_LAST_PROBE_AT, now)
            .putString(KEY_LAST_OPERATOR, result.operator)
            .putString(KEY_LAST_REPORT, result.rawReport)
            .apply();

        // Reasons are checked in priority order, so a manual probe reports even when nothing
        // changed.
        String reason;
        if (manual) reason = "manual";
        else if (firstRun) reason = "first";
        else if (changed) reason = "changed";
        else if (heartbeatDue) reason = "heartbeat";
        else return; // ничего не изменилось — на сервер не шлём

        // сначала досылаем очередь, затем текущий отчёт
        JSONArray queue = loadQueue(p);
        // The backlog is sent before the new report, so the server receives reports in the order
        // they were queued.
        int flushed = flushQueue(queue, now);

        JSONObject probe = buildPayload(result, reason);
        // The new report is posted only if the flush emptied the queue; otherwise it joins the
        // back of the queue, keeping the order. Example: 12 queued and 10 flushed leave 2, so the
        // new report is queued third.
        boolean sent = (queue.length() == 0) && postBrain(probe);
        if (!sent) {
            queue.put(queued(probe, now));
            while (queue.length() > QUEUE_MAX) queue.remove(0);
        }
        saveQueue(p, queue);
        // The heartbeat clock restarts after any reporting attempt, whether it was sent or queued,
        // so the next heartbeat falls 12 hours after this one.
        p.edit().putLong(KEY_LAST_HEARTBEAT, now).apply();
        Log.i(TAG, "радар " + result.verdictCode.name() + " reason=" + reason
            + (sent ? " sent" : " queued") + " queue=" + queue.length() + " flushed=" + flushed);
    }

    private static JSONArray loadQueue(SharedPreferences p) {
        try {
            // An unparsable stored string yields an empty queue, and the next saveQueue overwrites
            // it.
            String s = p.getString(KEY_REPORT_QUEUE, "");
            return (s == null || s.isEmpty()) ? new JSONArray() : new JSONArray(s);
        } catch (Exception e) { return new JSONArray(); }
    }

    private static void saveQueue(SharedPreferences p, JSONArray q) {
        // An empty queue is stored as an empty string, which loadQueue reads back as an empty
        // array.
        try { p.edit().putString(KEY_REPORT_QUEUE, q.length() == 0 ? "" : q.toString()).apply(); }
        catch (Exception e) { Log.w(TAG, "Не удалось сохранить очередь радара: " + e.getMessage()); }
    }

    private static JSONObject queued(JSONObject probe, long now) {
        JSONObject o = new JSONObject();
        // queuedAt lets flushQueue work out how late the report is when it is finally sent.
        try { o.put("payload", probe); o.put("queuedAt", now); } catch (Exception ignored) {}
        return o;
    }

    private static int flushQueue(JSONArray q, long now) {
        int sent = 0;
        // Entries are sent strictly from the head, and sending stops at the first failed POST, so
        // unsent entries keep their order. Example: now − queuedAt = 95,500 ms gives delayedSec =
        // 95.
        while (q.length() > 0 && sent < FLUSH_PER_CYCLE) {
            try {
                JSONObject entry = q.getJSONObject(0);
                JSONObject probe = entry.getJSONObject("payload");
                long queuedAt = entry.optLong("queuedAt", now);
                // The delayed fields are put on the stored payload object itself, so after a
                // failed POST they remain on it when the queue is saved.
                probe.put("delayed", true);
                probe.put("delayedSec", Math.max(0, (now - queuedAt) / 1000));
                if (postBrain(probe)) { q.remove(0); sent++; }
                else break;
            } catch (Exception e) { q.remove(0); } // битая запись — выкидываем
        }
        return sent;
    }

    /**
     * Returns the size of the persisted queue, or 0 on any error.
     */
    public static int queuedCount(Context ctx) {
        try {
            return loadQueue(ctx.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)).length();
        } catch (Exception e) { return 0; }
    }

    private static JSONObject buildPayload(ProbeResult result, String reason) {
        JSONObject r = new JSONObject();
        try {
            // Example: who ab (M X1) becomes radar-ab_(M_X1). Anything longer than 30 characters
            // is cut to its first 30.
            String who = "radar-" + result.who.replace(" ", "_");
            if (who.length() > 30) who = who.substring(0, 30);
            boolean manual = "manual".equals(reason);

            JSONObject app = new JSONObject();
            app.put("version", "0.10.42");
            app.put("platform", "android");
            // v numbers the payload format, and body carries the full text report.
            r.put("v", 1);
            r.put("user", who);
            r.put("kind", "radar");
            r.put("title", "Radar: " + result.verdictCode.name() + (manual ? " (manual)" : ""));
            r.put("manual", manual);
            r.put("reason", reason);
            r.put("app", app);
            r.put("body", result.rawReport);
        } catch (Exception e) { Log.w(TAG, "buildPayload: " + e.getMessage()); }
        return r;
    }

    // POST отчёта на /report. true при 2xx.
    private static boolean postBrain(JSONObject payload) {
        try {
            URL url = new URL(BRAIN_REPORT_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            conn.disconnect();
            if (code < 200 || code >= 300) Log.w(TAG, "Brain /report HTTP " + code);
            // Any status outside 2xx, including 3xx, counts as a failure, and the caller then
            // queues the payload.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            Log.e(TAG, "Brain /report error: " + e.getMessage());
            return false;
        }
    }

    /**
     * The newest line goes first, as [HH:mm:ss] operator -> VERDICT. Blank lines are skipped and
     * only the first 25 non-blank lines are kept, so the oldest line drops off once a 26th exists.
     */
    private static void saveToHistory(SharedPreferences p, ProbeResult result) {
        try {
            String old = p.getString(KEY_HISTORY, "");
            String newLine = "[" + result.timestamp.substring(Math.max(0, result.timestamp.length() - 8)) + "] "
                + result.operator + " -> " + result.verdictCode.name();
            String updated = old == null || old.isEmpty() ? newLine : newLine + "\n" + old;
            String[] lines = updated.split("\n");
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (String line : lines) {
                if (line.trim().isEmpty()) continue;
                if (count++ >= 25) break;
                if (sb.length() > 0) sb.append("\n");
                sb.append(line.trim());
            }
            p.edit().putString(KEY_HISTORY, sb.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "saveToHistory error: " + e.getMessage());
        }
    }

    /**
     * Holds one probe's data. targets is the list built in runProbeInternal, stored as passed.
     */
    public static class ProbeResult {
        public final String who, timestamp, operator;
        public final boolean isCellular, isWifi, isVpn;
        public final VerdictCode verdictCode;
        public final String verdictLabel;
        public final List<TargetCheck> targets;
        public final String rawReport;

        public ProbeResult(String who, String timestamp, String operator,
                boolean isCellular, boolean isWifi, boolean isVpn,
                VerdictCode verdictCode, String verdictLabel,
                List<TargetCheck> targets, String rawReport) {
            this.who = who; this.timestamp = timestamp; this.operator = operator;
            this.isCellular = isCellular; this.isWifi = isWifi; this.isVpn = isVpn;
            this.verdictCode = verdictCode; this.verdictLabel = verdictLabel;
            this.targets = targets; this.rawReport = rawReport;
        }

        /**
         * Serialises every field plus one object per target, and omits ms for hits that have no
         * timing.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("who", who); obj.put("timestamp", timestamp);
                obj.put("operator", operator); obj.put("isCellular", isCellular);
                obj.put("isWifi", isWifi); obj.put("isVpn", isVpn);
                obj.put("verdictCode", verdictCode.name());
                obj.put("verdictLabel", verdictLabel);
                obj.put("rawReport", rawReport);
                JSONArray arr = new JSONArray();
                for (TargetCheck t : targets) {
                    JSONObject tj = new JSONObject();
                    tj.put("label", t.label); tj.put("ok", t.hit.ok);
                    if (t.hit.ms != null) tj.put("ms", t.hit.ms);
                    tj.put("detail", t.hit.detail);
                    arr.put(tj);
                }
                obj.put("targets", arr);
            } catch (Exception ignored) {}
            return obj;
        }
    }

    public static class TargetCheck {
        /**
         * label also serves as the group tag that runProbeInternal matches by prefix.
         */
        public final String label; public final Hit hit;
        public TargetCheck(String label, Hit hit) { this.label = label; this.hit = hit; }
    }

    public static class Hit {
        /**
         * ms is null only when the check threw. It is set whenever a response or connection
         * arrived, including a 5xx, which still counts as not ok.
         */
        public final boolean ok; public final Long ms; public final String detail;
        public Hit(boolean ok, Long ms, String detail) { this.ok = ok; this.ms = ms; this.detail = detail; }
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try { obj.put("ok", ok); if (ms != null) obj.put("ms", ms); obj.put("detail", detail); }
            catch (Exception ignored) {}
            return obj;
        }
    }

    /**
     * Constant names are stored in prefs and sent in payloads, so renaming one changes both and
     * makes the next comparison against a stored name count as changed.
     */
    public enum VerdictCode { BS_ON, BS_OFF, NO_NET, STRANGE, VPN_ACTIVE }
}
