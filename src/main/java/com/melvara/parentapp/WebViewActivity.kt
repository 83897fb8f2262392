/*
 * Loads the address passed in the "url" extra into a full-screen WebView with JavaScript enabled;
 * MainActivity and ShippedActivity open it this way.
 */
package com.melvara.parentapp

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        val address: String = intent.getStringExtra("url")

        val webView = WebView(this)
        setContentView(webView)
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to an external browser.
        webView.webViewClient = WebViewClient()
        val settings = webView.settings
        settings.javaScriptEnabled = true
        webView.loadUrl(address)

    }
}
