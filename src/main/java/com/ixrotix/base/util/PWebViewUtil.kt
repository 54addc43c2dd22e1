/*
 * Turns on JavaScript and DOM storage for a WebView, which must happen before it loads pages that
 * need them.
 */
package com.ixrotix.base.util

import android.annotation.SuppressLint
import android.webkit.WebView

object PWebViewUtil {
    @SuppressLint("SetJavaScriptEnabled")
    fun setWebViewInit(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
    }
}
