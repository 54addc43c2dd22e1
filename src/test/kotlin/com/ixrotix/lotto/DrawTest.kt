/*
 * Drives the draw-history screen through both of its tabs inside one activity. For each tab it
 * waits for the first page, makes the next-page request fail once and checks that no rows were
 * added, then scrolls again so the second page loads. It checks the first row of that page against
 * the Rounds helpers and checks that tapping the row starts WebViewActivity with the game's title
 * and result URL. On the 6/45 tab it also checks that the analysis dialog opens and is restored
 * after recreate. Each tab's drawData subject is collected, so that after destroy the test can
 * check that none still has observers.
 */
package com.ixrotix.lotto

import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ixrotix.lotto.ui.draw.Draw720ViewModel
import com.ixrotix.lotto.ui.draw.DrawActivity
import com.ixrotix.lotto.ui.draw.DrawLottoAnalysisDialogFragment
import com.ixrotix.lotto.ui.draw.DrawLottoViewModel
import io.reactivex.rxjava3.subjects.Subject
import com.ixrotix.lotto.ui.web_view.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        // The value is discarded, so StandIns.api is read only so that its first access happens
        // before the activity is built.
        StandIns.api
        val controller = Robolectric.buildActivity(DrawActivity::class.java).setup()
        // The expected rounds and draw dates all come from this same date, through Rounds.
        val today = StandIns.api.today
        val shown = ArrayList<Subject<*>>()
        // Each triple holds the tab index, that game's latest round on today, and the result URL
        // with %d where the round goes.
        for ((tab, last, url) in listOf(
                Triple(0, Rounds.lastLottoRound(today), "https://m.dhlottery.co.kr/gameResult.do?method=byWin&drwNo=%d&wiselog=M_A_1_1"),
                Triple(1, Rounds.lastPensionRound(today), "https://m.dhlottery.co.kr/gameResult.do?method=win720&Round=%d"))) {
            val activity = controller.get()
            activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
            idle()
            val list = activity.findViewById<RecyclerView>(R.id.list)
            waitFor("page 1") { list.adapter!!.itemCount == 21 } // 20 draws and the footer
            // Selecting a tab swaps the fragment in layout_frame, so the page and its view models
            // are looked up again for each tab.
            val page = activity.supportFragmentManager.findFragmentById(R.id.layout_frame)!!
            // This is a lambda, so each check in waitFor reads the model's current connecting
            // state rather than a copy.
            val connecting = { if (tab == 0) ViewModelProvider(page)[DrawLottoViewModel::class.java].isConnecting
                else ViewModelProvider(page)[Draw720ViewModel::class.java].isConnecting }
            // These subjects are checked only at the end, after the activity is destroyed.
            shown += if (tab == 0) ViewModelProvider(page)[DrawLottoViewModel::class.java].drawData else ViewModelProvider(page)[Draw720ViewModel::class.java].drawData
            // scrolled to the end, the next page comes; when the server fails it, the next try asks for it again
            StandIns.api.failing = "draw/list"
            list.smoothScrollToPosition(20)
            // Each check advances the main looper by 100 ms so that the scroll and the reply can
            // progress. The wait ends once StandIns.api.failing reads null again and the model has
            // stopped connecting.
            waitFor("the failed page") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); StandIns.api.failing == null && !connecting() }
            // The failed page must leave the list at 20 draws plus the footer.
            assertEquals(21, list.adapter!!.itemCount)
            // Jumping back to the top makes the next smooth scroll reach the end again, which is
            // what asks for the page a second time.
            list.scrollToPosition(0)
            idle()
            list.smoothScrollToPosition(20)
            // 41 rows are 40 draws plus the footer.
            waitFor("page 2") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.adapter!!.itemCount == 41 }
            list.scrollToPosition(20)
            idle()
            // Position 20 is the first row of page 2, which is 20 rounds older than the latest.
            // With a latest round of 1150, it shows 1130회.
            val row = list.findViewHolderForAdapterPosition(20)!!.itemView
            assertEquals("${last - 20}회", row.textOf(R.id.text_round))
            assertEquals("(${if (tab == 0) Rounds.lottoDrawDate(last - 20) else Rounds.pensionDrawDate(last - 20)} 추첨)", row.textOf(R.id.text_draw_date))

            row.performClick()
            // nextStartedActivity removes the intent it returns, so later checks only see later
            // clicks.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component?.className)
            assertEquals("${if (tab == 0) "로또6/45" else "연금복권720+"} ${last - 20}회", intent.getStringExtra("toolbar_title"))
            assertEquals(url.format(last - 20), intent.getStringExtra("url"))

            if (tab == 0) {
                row.findViewById<View>(R.id.text_analysis).performClick()
                idle()
                val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DrawLottoAnalysisDialogFragment>().single()
                assertEquals("번호 분석 (${last - 20}회차)", dialog.requireView().textOf(R.id.toolbar_title))
                // turned, the restored dialog shows the same draw
                controller.recreate()
                idle()
                val restored = controller.get().supportFragmentManager.fragments.filterIsInstance<DrawLottoAnalysisDialogFragment>().single()
                assertEquals("번호 분석 (${last - 20}회차)", restored.requireView().textOf(R.id.toolbar_title))
            }
        }
        // the lists' views are gone with the screen, and nothing updates them any more
        controller.pause().stop().destroy()
        // Every collected subject must have no observers left once the screen is gone.
        shown.forEach { assertFalse(it.hasObservers()) }
    }
}
