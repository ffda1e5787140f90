/*
 * Builds its layout in code from the intent extras and keeps the stamp. When the activity is
 * destroyed, it reports that stamp to KickoutEventHandler's callback.
 */
package com.pridalio.android.gamebase.serverpush.kickout;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The kickout alert: the pushed title and message with one button. Once it is closed, by the
 * button or otherwise, the kickout of its stamp is resolved.
 */
public class KickoutAlertActivity extends Activity {
    private String stamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read during creation so that onDestroy can report which kickout was shown.
        stamp = getIntent().getStringExtra("stamp");
        setTitle(getIntent().getStringExtra("alertTitle"));
        // A touch outside does not close the alert, so it closes through the button or the back
        // key.
        setFinishOnTouchOutside(false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The padding is in pixels, not dp, so its size on screen depends on the display density.
        root.setPadding(48, 48, 48, 48);
        TextView message = new TextView(this);
        message.setText(getIntent().getStringExtra("alertMessage"));
        root.addView(message);
        Button button = new Button(this);
        button.setText(getIntent().getStringExtra("alertButtonText"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which resolves the kickout.
                finish();
            }
        });
        root.addView(button);
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is looked up at destroy time. When it is null, nothing is reported.
        KickoutEventHandler.KickoutCallback callback = KickoutEventHandler.getKickoutCallback();
        if (callback != null) {
            callback.onResolved(stamp);
        }
    }
}
