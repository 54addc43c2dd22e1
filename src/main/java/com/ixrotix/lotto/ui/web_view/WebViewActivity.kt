/*
 * Shows a web page under a toolbar whose back button finishes the activity. The title and page
 * address come from the launching intent's "toolbar_title" and "url" extras, and the shared
 * WebView setup runs before the page loads. On Android 10 and later the system may darken the
 * WebView. Forced dark rendering is switched on when the device is in night mode and the WebView
 * supports it.
 */
package com.ixrotix.lotto.ui.web_view

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.ixrotix.base.util.PWebViewUtil
import com.ixrotix.lotto.R
import com.ixrotix.lotto.base.LottonowBaseActivity

import kr.peldezo.logger

class WebViewActivity: LottonowBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        findViewById<AppCompatImageButton>(R.id.btn_toolbar_back).setOnClickListener {
            finish()
        }
        // A missing extra or null intent sets a null title, which the TextView shows as empty
        // text.
        findViewById<TextView>(R.id.toolbar_title).text = intent?.getStringExtra("toolbar_title")

        // Runs before loadUrl below, so whatever the helper configures is in place for the first
        // load.
        PWebViewUtil.setWebViewInit(findViewById<WebView>(R.id.web_view))
        // url load
        intent?.let { intent ->
            intent.getStringExtra("url")?.let { url ->
                findViewById<WebView>(R.id.web_view).loadUrl(url)
            }
        }

        // isForceDarkAllowed exists only from API 29, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val myWebView: WebView = findViewById<WebView>(R.id.web_view)
            myWebView.isForceDarkAllowed = true

            //If the activity theme is dark and dark mode is supported by the WebView
            val currentNightMode: Int =
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            // FORCE_DARK is checked at runtime because support depends on the installed WebView
            // package, not only on the API level.
            if (currentNightMode == Configuration.UI_MODE_NIGHT_YES && WebViewFeature.isFeatureSupported(
                    WebViewFeature.FORCE_DARK
                )
            ) {
                logger.info("dark")
                WebSettingsCompat.setForceDark(
                    findViewById<WebView>(R.id.web_view).settings,
                    WebSettingsCompat.FORCE_DARK_ON
                )
            }
        }
    }
}
