package com.ixrotix.lotto.ui.link_dhlottery

import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.ixrotix.base.view.PAlertDialog

/**
 * The login page's WebChromeClient: the page's alerts (a wrong password, for one) show as the
 * app's dialog.
 */
class LinkDHLotteryWebChromeClient : WebChromeClient() {
    override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        PAlertDialog.showAlertDialog(view.context, message).setOnDismissListener { result.confirm() }
        return true
    }
}
