package sbs.blessboss.sputnikchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Экран входящего звонка поверх блокировки (полноэкранный интент уведомления и Telecom).
 * «Ответить» открывает приложение с accept, «Отклонить» шлёт DECLINE_CALL; оба закрывают экран.
 */
public class CallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String from = getIntent().getStringExtra(SputnikTelecom.KEY_FROM);
        if (from == null) from = "";
        String title = getIntent().getStringExtra("sputnik_title");
        if (title == null || title.isEmpty()) title = from.split("@")[0];
        final String caller = from;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(getColor(R.color.sputnik_space));
        TextView name = new TextView(this);
        name.setText(title);
        name.setTextSize(28);
        name.setTextColor(getColor(R.color.sputnik_paper));
        name.setGravity(Gravity.CENTER);
        root.addView(name);
        Button accept = new Button(this);
        accept.setText("Ответить");
        accept.setOnClickListener(v -> {
            Intent i = new Intent(this, MainActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.putExtra("sputnik_call", "accept");
            i.putExtra(SputnikTelecom.KEY_FROM, caller);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        });
        Button decline = new Button(this);
        decline.setText("Отклонить");
        decline.setOnClickListener(v -> {
            Intent i = new Intent(this, CallActionReceiver.class);
            i.setAction(KeepAliveService.ACTION_DECLINE_CALL);
            i.putExtra(SputnikTelecom.KEY_FROM, caller);
            sendBroadcast(i);
            finish();
        });
        root.addView(accept);
        root.addView(decline);
        setContentView(root);
    }
}
