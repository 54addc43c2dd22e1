/*
 * Robolectric tests of the buy-history tab against the API in StandIns. They cover paging, header
 * totals, rows opening their check page, the end of the list and the empty state. Tickets are
 * built from QR texts through QRDataParser and registered before MainActivity starts, so the tab's
 * first load already sees them.
 */
package com.ixrotix.lotto

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixrotix.lotto.api.LottonowAPI
import com.ixrotix.lotto.ui.buy_history.BuyHistoryViewModel
import com.ixrotix.lotto.ui.web_view.WebViewActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Rounds
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class BuyHistoryTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the buy-history tab and gives its list. */
    private fun openTab(activity: MainActivity): RecyclerView {
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_buy_history
        idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Returns the list inside the tab's current fragment. requireView throws if that view is
        // gone.
        return host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById(R.id.list)
    }

    /**
     * Position 0 is the header row, holding the total, 6/45 and 720+ sums.
     */
    private fun header(list: RecyclerView) = list.findViewHolderForAdapterPosition(0)!!.itemView.let { h ->
        listOf(R.id.text_total, R.id.text_lotto, R.id.text_720).map { h.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun pagesLoadWithTotalsAndRowsOpenTheirCheckPage() {
        StandIns.api
        val round = Rounds.lottoRoundFor(LocalDate.now())
        // Builds eleven 6/45 tickets for the current round, with numbers 1–6 up to 11–16, and one
        // 720+ ticket in group 2.
        val qrs = (1..11).map { lottoQr(round, (it..it + 5).toList()) } + pensionQr(Rounds.pensionRoundFor(LocalDate.now()), 2, "000001")
        val tickets = JSONArray().apply { qrs.forEach { put(QRDataParser.checkQRCode(app, it)) } }
        // the newest: a ticket whose qr_data has no "v=" part, so it has no check page
        tickets.put(QRDataParser.checkQRCode(app, qrs[0])!!.put("reg_type", "W").put("qr_data", "W3100000001"))
        // The twelve QR tickets plus the one without a check page make 13 registered.
        assertEquals(13, answer { LottonowAPI.requestHistoryRegistList(app, tickets, it) }.getJSONObject("result").getInt("count"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = openTab(activity)
        // A page of ten rows, plus the header and footer items.
        waitFor("the first page") { list.adapter!!.itemCount == 10 + 2 }
        // The 13 tickets at 1,000원 each give 13,000원 in total, 12,000원 for the twelve 6/45 tickets
        // and 1,000원 for the one 720+ ticket.
        assertEquals(listOf("13,000원", "12,000원", "1,000원"), header(list))
        // Position 1 holds the newest, the "W" ticket, and since it has no "v=" part, a click
        // starts nothing.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        // Rows are newest first, so position 2 is the 720+ ticket (qrs[11]) and position 3 the
        // last 6/45 ticket (qrs[10]). Each opens the winQr page with the QR's text after "v=".
        for ((position, qr) in listOf(2 to qrs[11], 3 to qrs[10])) {
            list.scrollToPosition(position)
            idle()
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            assertEquals("https://m.dhlottery.co.kr/qr.do?method=winQr&v=" + qr.substringAfter("v="), intent.getStringExtra("url"))
        }
        // Scrolling to the last loaded row and nudging the list loads the next page, bringing all
        // 13 rows.
        list.scrollToPosition(11)
        idle()
        list.smoothScrollBy(0, 10)
        waitFor("the next page") { list.adapter!!.itemCount == 13 + 2 }

        // back at the top when the end is found: every row stays shown, and the footer hides
        list.scrollToPosition(0)
        idle()
        val fragment = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment!!
        val model = ViewModelProvider(fragment)[BuyHistoryViewModel::class.java]
        // A further request finds no more rows, and the view model marks the end.
        model.requestHistoryNextPage(activity)
        waitFor("the end") { model.isEnd && !model.isConnecting }
        // Reaching the end hides none of the rows on screen.
        assertTrue((0 until list.childCount).all { list.getChildAt(it).visibility == View.VISIBLE })
        list.scrollToPosition(14)
        idle()
        // Position 14 is the footer after the header and 13 rows, and it is invisible once the end
        // is known.
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(14)!!.itemView.visibility)

        // another tab: the list's view is gone, and nothing updates it any more
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        idle()
        // Leaving the tab removes both observers, so no update reaches the gone view.
        assertFalse(model.historyData.hasObservers() || model.purchaseData.hasObservers())
    }

    @Test
    fun withoutTicketsTheEmptyStateShows() {
        StandIns.api
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = openTab(activity)
        val empty = (list.parent as View).findViewById<View>(R.id.layout_empty)
        // With nothing registered, the empty layout shows and every total is 0원.
        waitFor("the empty state") { empty.visibility == View.VISIBLE }
        assertEquals(listOf("0원", "0원", "0원"), header(list))
    }
}
