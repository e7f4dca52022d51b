package sbs.blessboss.sputnikchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Отказ от входящего звонка (кнопка уведомления, экран звонка, Telecom): звонок скрывается,
 * а странице передаётся действие «decline» так же, как «open» и «accept».
 */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !KeepAliveService.ACTION_DECLINE_CALL.equals(intent.getAction())) return;
        KeepAliveService.hideIncomingCall(context);
        KeepAliveService.setPendingCallAction("decline");
        KeepAliveService.evalJs("window.dispatchEvent(new CustomEvent('sputnik-call-intent',"
                + "{detail:'decline'}))");
    }
}
