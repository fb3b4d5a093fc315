/*
 * Shows the notifications and sounds settings screen with an up button, and routes clicks on its
 * five rows (alert, chat alert, chat sound, vibrate and message preview) to this activity's
 * onClick.
 */
package com.bralerex.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.bralerex.go.chat.R;

public class NotificationSoundActivity extends CusAppCompatActivity implements View.OnClickListener{
    private View btnAlert;
    private View btnAlertChat;
    private View btnPreviewMessage;
    private View btnSound;
    private View btnVibrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_sound);

        getSupportActionBar().setTitle(R.string.notifications_sounds);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View btnAlertChat = findViewById(R.id.btn_on_alert_chat);

        View btnAlert = findViewById(R.id.btn_on_alert);

        View btnSound = findViewById(R.id.btn_on_sound_chat);

        View btnVibrate = findViewById(R.id.btn_on_vibrate);

        View btnPreviewMessage = findViewById(R.id.btn_on_message_preview);

        // Each row uses this activity as its click listener, so all five clicks land in the same
        // onClick and are told apart by view id.
        btnAlertChat.setOnClickListener(this);
        btnAlert.setOnClickListener(this);
        btnSound.setOnClickListener(this);
        btnVibrate.setOnClickListener(this);
        btnPreviewMessage.setOnClickListener(this);
    }

    /**
     * The up (home) item acts like the back button; every other item is passed to the superclass
     * and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onClick(View view) {

    }
}
