/*
 * Shows the general settings screen under the general-settings title with an up button, and routes
 * clicks on the background and text-size rows to this activity's onClick.
 */
package com.bralerex.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.bralerex.go.chat.R;

public class GeneralSetting extends CusAppCompatActivity implements View.OnClickListener{
    private View btnAlert;
    private View btnAlertChat;
    private View btnPreviewMessage;
    private View btnSound;
    private View btnVibrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_setting);

        getSupportActionBar().setTitle(R.string.setting_general);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View btnBackground = findViewById(R.id.btn_background);

        View btnTextSize = findViewById(R.id.btn_text_size);

        btnBackground.setOnClickListener(this);
        btnTextSize.setOnClickListener(this);
    }

    /**
     * The up (home) item acts like the back button; every other item goes to the superclass and
     * its answer is returned.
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
