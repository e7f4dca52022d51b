/*
 * Connects JavaScript to RadarEngine: status is assembled from two SharedPreferences files plus
 * the engine's enabled flag and queue count, while the other methods forward to engine calls and
 * resolve with a small result object.
 */
package sbs.blessboss.sputnikchat;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Bridge between the web UI and RadarEngine.
 *
 *  getStatus - enabled/queued/lastVerdict/lastProbeAt/lastOperator/lastReport/history/account
 *  setEnabled({enabled}) - turn the radar on/off
 *  probe() - launch a probe immediately (on demand)
 */
@CapacitorPlugin(name = "Radar")
public class RadarPlugin extends Plugin {
    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            Context ctx = getContext();
            SharedPreferences prefs =
                ctx.getSharedPreferences("radar_prefs", Context.MODE_PRIVATE);
            // Unset preferences read as empty strings and a 0 timestamp, so a radar that has never
            // probed still returns every field.
            String verdict = prefs.getString("last_verdict", "");
            long at = prefs.getLong("last_probe_at", 0);
            String op = prefs.getString("last_operator", "");
            String report = prefs.getString("last_report", "");
            String history = prefs.getString("history_log", "");
            // The account name is read from the sputnikchat preferences file, not from
            // radar_prefs.
            String accountName = ctx.getSharedPreferences("sputnikchat", Context.MODE_PRIVATE).getString("radar_account_name", "");
            JSObject out = new JSObject();
            out.put("enabled", RadarEngine.isEnabled(ctx));
            out.put("queued", RadarEngine.queuedCount(ctx));
            out.put("lastVerdict", verdict);
            out.put("lastProbeAt", at);
            out.put("lastOperator", op);
            out.put("lastReport", report);
            out.put("history", history);
            out.put("account", accountName);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Ошибка получения статуса радара: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A missing enabled value defaults to true, and the Boolean.TRUE comparison turns a null
        // result into false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        RadarEngine.setEnabled(getContext(), on);
        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("enabled", on);
        call.resolve(out);
    }

    @PluginMethod
    public void probe(PluginCall call) {
        // Run in background to avoid blocking the JS thread.
        new Thread(() -> {
            try {
                JSONObject result = RadarEngine.probeNow(getContext(), true).toJson();
                // Copy the result fields into a JSObject.
                JSObject out = new JSObject();
                // Top-level keys are copied one by one because resolve takes a JSObject; nested
                // values are put in as they are.
                Iterator<String> keys = result.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    out.put(k, result.get(k));
                }
                call.resolve(out);
            } catch (Exception e) {
                call.reject("Ошибка замера радара: " + e.getMessage(), e);
            }
        }).start();
    }

    /** Passes the account identifier to RadarEngine. */
    @PluginMethod
    public void setAccount(PluginCall call) {
        // A missing account is passed on as an empty string.
        String account = call.getString("account", "");
        RadarEngine.setAccountIdentifier(getContext(), account);
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }
}
