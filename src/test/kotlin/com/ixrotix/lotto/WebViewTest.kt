/*
 * Opens WebViewActivity with the title and URL extras the app passes. Each test checks the toolbar
 * title, the URL handed to the WebView and the WebView's force-dark setting. One test runs in the
 * default configuration and the other under Robolectric's night qualifier, so the force-dark
 * setting must follow the UI mode.
 */
package com.ixrotix.lotto

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import androidx.webkit.WebSettingsCompat
import com.ixrotix.lotto.ui.web_view.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private val url = "https://m.dhlottery.co.kr/gameResult.do?method=byWin&drwNo=1000&wiselog=M_A_1_1"

    /** Opens the screen as the app does and gives its WebView's force-dark setting. */
    private fun open(): Int {
        StandIns.api
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("toolbar_title", "로또6/45 1000회").putExtra("url", url)
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        assertEquals("로또6/45 1000회", activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // The URL must reach loadUrl unchanged, query string included.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        return WebSettingsCompat.getForceDark(webView.settings)
    }

    @Test
    fun showsTheTitleAndLoadsThePage() {
        assertNotEquals(WebSettingsCompat.FORCE_DARK_ON, open()) // left as it was
    }

    @Test
    @Config(qualifiers = "night")
    fun darkensThePageInNightMode() {
        // The night qualifier puts the configuration's UI mode in night, and the activity is
        // expected to turn force-dark on for its WebView.
        assertEquals(WebSettingsCompat.FORCE_DARK_ON, open())
    }
}
