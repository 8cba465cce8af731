package com.peldatia.locker;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the terms of service page, or the privacy policy page when the "type" extra is 2.
 */
public class AgreementBrowserActivity extends Activity {
    /**
     * Only 2 selects the privacy page. A missing extra reads as 0, and 0 or any other value shows
     * the terms page.
     */
    private static final int TYPE_PRIVACY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built in code, so there is no layout resource.
        WebView webView = new WebView(this);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        int type = getIntent().getIntExtra("type", 0);
        webView.loadUrl(getString(type == TYPE_PRIVACY ? R.string.agreement_privacy_url : R.string.agreement_terms_url));
    }
}
