package com.talnotec.quotes.ui.profile

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.talnotec.quotes.R
import com.talnotec.quotes.data.Endpoint

/** The in-app payment page: shows the order's pay URL (`extra_url`) in a WebView. */
class PayH5Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_h5)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val webView = findViewById<WebView>(R.id.pay_web_view)
        // JavaScript and DOM storage are switched on for the pay page.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links of the pay page stay in this page instead of opening a browser.
        webView.webViewClient = WebViewClient()
        // A missing extra_url reaches Endpoint.map as an empty string.
        webView.loadUrl(Endpoint.map(intent.getStringExtra("extra_url").orEmpty()))
    }
}
