/*
 * Shows the terms and conditions page from Constant.url_terms_and_coditions in a WebView, under an
 * action bar with an up arrow.
 */
package com.bralerex.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.bralerex.common.Constant;
import com.bralerex.go.chat.R;

public class TermsCoditionsActivity extends CusAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_and_coditions);
        getSupportActionBar().setTitle(R.string.terms_and_coditions);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView wvUsage = findViewById(R.id.wv_term_and_codition);
        wvUsage.loadUrl(Constant.url_terms_and_coditions);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow acts as Back; all other items go to the superclass.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
