package com.bralerex.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.bralerex.common.Common;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;

/**
 * Edits the own name (extra type 0) or mind (type 1). Done sends the value with UPDATE_INFO; the
 * reply updates the cached contact and is broadcast as UPDATE_INFO to the screens showing it.
 */
public class UpdateInfoActivity extends CusAppCompatActivity {
    private int type;
    private EditText etInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_info);
        type = getIntent().getIntExtra("type", 0);
        getSupportActionBar().setTitle(type == 0 ? R.string.update_name : R.string.update_mind);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etInfo = findViewById(R.id.et_info);
        if (type == 1) {
            etInfo.setHint(R.string.mind_hint);
        }

        Contact myContact = ContactManager.getInstance().getContact(Common.userId);
        if (myContact != null) {
            String info = type == 0 ? myContact.getName() : myContact.getMind();
            if (info != null) {
                etInfo.setText(info);
                etInfo.setSelection(info.length());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                String info = etInfo.getText().toString().trim();
                // The mind may be empty, a name may not: a blank name keeps the screen open.
                if (type == 1) {
                    SendPacketUtils.updateInfo(Common.name, info);
                    finish();
                } else if (info.length() > 0) {
                    SendPacketUtils.updateName(info);
                    finish();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
