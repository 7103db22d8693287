/*
 * getInent builds the intent that carries the URL extra. onCreate reads the URL back and loads it
 * in a WebView with JavaScript enabled.
 */
package fr.bramero.rera.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.bramero.rera.R;

/**
 * Shows the page of a link; pages opened from it stay in the WebView.
 */
public class RERWebViewActivity extends Activity {

    /**
     * The key that getInent writes and onCreate reads; the two must use the same key.
     */
    private static final String EXTRA_URL = "url";

    public static Intent getInent(Context context, String url) {
        Intent intent = new Intent(context, RERWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        WebView webView = findViewById(R.id.webview);
        // Without a client, the WebView hands clicked links to another app; the default
        // WebViewClient loads them here instead.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
