package com.ixrotix.lotto

import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixrotix.lotto.api.LottonowAPI
import com.ixrotix.lotto.ui.web_view.WebViewActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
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
        return host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById(R.id.list)
    }

    private fun header(list: RecyclerView) = list.findViewHolderForAdapterPosition(0)!!.itemView.let { h ->
        listOf(R.id.text_total, R.id.text_lotto, R.id.text_720).map { h.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun pagesLoadWithTotalsAndRowsOpenTheirCheckPage() {
        StandIns.api
        val round = Rounds.lottoRoundFor(LocalDate.now())
        val qrs = (1..11).map { lottoQr(round, (it..it + 5).toList()) } + pensionQr(Rounds.pensionRoundFor(LocalDate.now()), 2, "000001")
        val tickets = JSONArray().apply { qrs.forEach { put(QRDataParser.checkQRCode(app, it)) } }
        assertEquals(12, answer { LottonowAPI.requestHistoryRegistList(app, tickets, it) }.getJSONObject("result").getInt("count"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = openTab(activity)
        waitFor("the first page") { list.adapter!!.itemCount == 10 + 2 }
        assertEquals(listOf("12,000원", "11,000원", "1,000원"), header(list))
        for ((position, qr) in listOf(1 to qrs[11], 2 to qrs[10])) {
            list.scrollToPosition(position)
            idle()
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            assertEquals("https://m.dhlottery.co.kr/qr.do?method=winQr&v=" + qr.substringAfter("v="), intent.getStringExtra("url"))
        }
        list.scrollToPosition(11)
        idle()
        list.smoothScrollBy(0, 10)
        waitFor("the next page") { list.adapter!!.itemCount == 12 + 2 }
    }

    @Test
    fun withoutTicketsTheEmptyStateShows() {
        StandIns.api
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = openTab(activity)
        val empty = (list.parent as View).findViewById<View>(R.id.layout_empty)
        waitFor("the empty state") { empty.visibility == View.VISIBLE }
        assertEquals(listOf("0원", "0원", "0원"), header(list))
    }
}
