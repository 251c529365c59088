/*
 * Shows, as the activity's whole content view, a WebView that loads the address passed in the
 * starting intent's "res" extra.
 */
package com.sydarex.winners;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class Res extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(Res.this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("res"));
    }
}
