/*
 * Walks the account-linking flow that starts from the home screen. The home button starts
 * LinkDHLotteryActivity for a result, and that screen is built from the captured intent. Without a
 * session it shows the login view; once a site session cookie is set and the WebView client takes
 * the app's success URL, the purchase list loads. The test unticks two of the twelve tickets, adds
 * the rest and finishes with RESULT_OK. Fed that result, MainActivity must move to the buy-history
 * tab. The view model's buyData must have no observers once the link screen is destroyed.
 */
package com.ixrotix.lotto

import android.app.Activity
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.CheckBox
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.ixrotix.lotto.ui.link_dhlottery.LinkDHLotteryActivity
import kr.peldezo.getWrapperValue
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkDHLotteryTest {
    @Test
    fun importsTheAccountsTicketsIntoTheHistory() {
        StandIns.api
        val site = StandIns.site
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<View>(R.id.btn_dhlottery).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(LinkDHLotteryActivity::class.java, request.intent).setup()
        val link = screen.get()

        // 13 purchases in the window, one of them another lottery's: 10 rows on page 1, the 12 tickets of both games in all
        // no session yet: the site asks for a login, and the login view shows
        waitFor("login view") { link.findViewById<View>(R.id.layout_login).visibility == View.VISIBLE }
        assertEquals(View.GONE, link.findViewById<View>(R.id.layout_list).visibility)

        // the WebView's part: the login leaves the site's session cookie, then the page returns to the app
        CookieManager.getInstance().setCookie("https://m.dhlottery.co.kr", "${site.cookieName}=${site.login("lotto_tester", "Lotto645!pw")}")
        val webView = link.findViewById<WebView>(R.id.web_view)
        // Returning true means the client handles the app-scheme URL itself, and the list layout
        // is visible straight after.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "lottonow://success"))
        assertEquals(View.VISIBLE, link.findViewById<View>(R.id.layout_list).visibility)

        val list = link.findViewById<RecyclerView>(R.id.list)
        // A local function reads buyData again on each call, so every check of the wait sees the
        // model's current array.
        fun rows() = buyData(link)
        waitFor("12 tickets, each 6/45 one filled in") {
            // The wait needs all twelve rows and needs each of them to have a list field.
            rows().length() == 12 && (0 until 12).all { rows().getJSONObject(it).has("list") }
        }
        assertEquals(12, list.adapter!!.itemCount)
        val rows = rows()
        // Exactly four of the rows carry lot_type 7.
        assertEquals(4, (0 until 12).count { rows.getJSONObject(it).optString("lot_type") == "7" })
        // Every row starts checked.
        assertTrue((0 until 12).all { rows.getJSONObject(it).optBoolean("checked") })

        // untick the first two rows, add the other ten
        idle()
        for (position in 0..1) {
            list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<CheckBox>(R.id.check_box).performClick()
            idle()
            // rows was read before the clicks, so this checks that the click changed that same
            // JSON object.
            assertEquals(false, rows.getJSONObject(position).optBoolean("checked"))
        }
        link.findViewById<View>(R.id.btn_add_buy_history).performClick()
        // The go-to-history button appearing marks that the add request has been answered.
        waitFor("the add answer") { link.findViewById<View>(R.id.btn_go_buy_history).visibility == View.VISIBLE }

        link.findViewById<View>(R.id.btn_go_buy_history).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(link).resultCode)
        assertTrue(link.isFinishing)
        // The model is fetched while the activity is still alive, then checked after destroy.
        val model = androidx.lifecycle.ViewModelProvider(link)[com.ixrotix.lotto.ui.link_dhlottery.LinkDHLotteryViewModel::class.java]
        screen.pause().stop().destroy()
        assertTrue(!model.buyData.hasObservers())

        // back home, the result opens the buy history tab, which shows the ten added tickets
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        assertEquals(R.id.navigation_buy_history, host.navController.currentDestination?.id)
        val history = host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById<RecyclerView>(R.id.list)
        // The history must reach 12 rows: the ten ticked tickets plus two more entries.
        waitFor("the history") { history.adapter!!.itemCount == 10 + 2 }
    }

    /**
     * An unset buyData reads as an empty array, so rows().length() is 0 rather than a null
     * failure.
     */
    private fun buyData(activity: LinkDHLotteryActivity): JSONArray =
        androidx.lifecycle.ViewModelProvider(activity)[com.ixrotix.lotto.ui.link_dhlottery.LinkDHLotteryViewModel::class.java]
            .buyData.getWrapperValue() ?: JSONArray()
}
