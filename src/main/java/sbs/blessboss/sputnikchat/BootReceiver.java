package sbs.blessboss.sputnikchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * После загрузки устройства поднимает приложение в фоне (from_boot), если пользователь
 * запускал фоновую службу: флаг keepalive пишет KeepAlivePlugin.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        if (!context.getSharedPreferences("sputnikchat", Context.MODE_PRIVATE)
                .getBoolean("keepalive", false)) return;
        Intent start = new Intent(context, MainActivity.class);
        start.putExtra("from_boot", true);
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(start);
    }
}
