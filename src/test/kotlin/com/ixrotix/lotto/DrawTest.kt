package com.ixrotix.lotto

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ixrotix.lotto.ui.draw.DrawActivity
import com.ixrotix.lotto.ui.draw.DrawLottoAnalysisDialogFragment
import com.ixrotix.lotto.ui.web_view.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Rounds
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawTest {
    @Test
    fun bothTabsPageOpenResultsAndTheAnalysis() {
        StandIns.api
        val activity = Robolectric.buildActivity(DrawActivity::class.java).setup().get()
        val today = StandIns.api.today
        for ((tab, last, url) in listOf(
                Triple(0, Rounds.lastLottoRound(today), "https://m.dhlottery.co.kr/gameResult.do?method=byWin&drwNo=%d&wiselog=M_A_1_1"),
                Triple(1, Rounds.lastPensionRound(today), "https://m.dhlottery.co.kr/gameResult.do?method=win720&Round=%d"))) {
            activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
            idle()
            val list = activity.findViewById<RecyclerView>(R.id.list)
            waitFor("page 1") { list.adapter!!.itemCount == 21 } // 20 draws and the footer
            // scrolled to the end, the next page comes
            list.smoothScrollToPosition(20)
            waitFor("page 2") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.adapter!!.itemCount == 41 }
            list.scrollToPosition(20)
            idle()
            val row = list.findViewHolderForAdapterPosition(20)!!.itemView
            assertEquals("${last - 20}회", row.textOf(R.id.text_round))
            assertEquals("(${if (tab == 0) Rounds.lottoDrawDate(last - 20) else Rounds.pensionDrawDate(last - 20)} 추첨)", row.textOf(R.id.text_draw_date))

            row.performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component?.className)
            assertEquals("${if (tab == 0) "로또6/45" else "연금복권720+"} ${last - 20}회", intent.getStringExtra("toolbar_title"))
            assertEquals(url.format(last - 20), intent.getStringExtra("url"))

            if (tab == 0) {
                row.findViewById<View>(R.id.text_analysis).performClick()
                idle()
                val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DrawLottoAnalysisDialogFragment>().single()
                assertEquals("번호 분석 (${last - 20}회차)", dialog.requireView().textOf(R.id.toolbar_title))
            }
        }
    }
}
