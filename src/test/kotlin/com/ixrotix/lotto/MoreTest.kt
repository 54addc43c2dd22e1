/*
 * Tests the More tab. The first test checks that the latest 6/45 and 720+ draw panels match the
 * API's latest answer, that tapping a panel opens its result page in WebViewActivity, and that the
 * three links start their screens. It also checks that leaving the tab drops the observers of
 * MoreViewModel.drawData. The second test opens the 6/45 analysis dialog and checks its statistics
 * text, computed here from the six shown numbers. It then checks the pattern bitmap pixel by pixel
 * at the winning cells and the midpoints between them. textOf and NUMS are shared with the other
 * tests.
 */
package com.ixrotix.lotto

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixrotix.lotto.ui.draw.DrawActivity
import com.ixrotix.lotto.ui.draw.DrawLottoAnalysisDialogFragment
import com.ixrotix.lotto.ui.findstore.FindStoreActivity
import com.ixrotix.lotto.ui.more.MoreViewModel
import com.ixrotix.lotto.ui.settings.SettingsActivity
import com.ixrotix.lotto.ui.web_view.WebViewActivity
import com.ixrotix.lotto.api.LottonowAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The text of the TextView [id] under this view. */
fun View.textOf(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * These are the ids of the six number views that a draw panel shows.
 */
private val NUMS = listOf(R.id.text_num1, R.id.text_num2, R.id.text_num3, R.id.text_num4, R.id.text_num5, R.id.text_num6)

/** Starts the app and opens the More tab until both latest draws show. */
private fun openMore(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Setting the selected item navigates to the More destination.
    activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
    waitFor("latest draws") {
        // draw_lotto is null until the More screen is inflated, and && ensures draw_720 is only
        // read after that.
        activity.findViewById<View>(R.id.draw_lotto)?.visibility == View.VISIBLE &&
            activity.findViewById<View>(R.id.draw_720).visibility == View.VISIBLE
    }
    return activity
}

/**
 * Native graphics mode gives the analysis dialog's bitmap real pixels for the second test to read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MoreTest {
    @Test
    fun latestDrawsOpenTheirResultsAndLinksOpenTheirScreens() {
        StandIns.api
        // The expected values are fetched before the screen opens, from the same request the
        // panels show.
        val latest = answer { LottonowAPI.requestDrawLatest(RuntimeEnvironment.getApplication(), it) }.getJSONObject("result")
        val lotto = latest.getJSONObject("lotto")
        val pension = latest.getJSONObject("720")
        val activity = openMore()
        val app = shadowOf(activity.application)

        val l = activity.findViewById<View>(R.id.draw_lotto)
        assertEquals("로또6/45 ${lotto["drw_no"]}회", l.textOf(R.id.text_round))
        assertEquals("(${lotto["drw_dttm"]} 추첨)", l.textOf(R.id.text_draw_date))
        assertEquals((1..6).map { lotto["win_no$it"].toString() } + lotto["bonus_no1"].toString(),
            (NUMS + R.id.text_bonus).map { l.textOf(it) })
        val p = activity.findViewById<View>(R.id.draw_720)
        assertEquals("연금복권720+ ${pension["drw_no"]}회", p.textOf(R.id.text_round))
        assertEquals("(${pension["drw_dttm"]} 추첨)", p.textOf(R.id.text_draw_date))
        val bonus = listOf(R.id.text_bonus1, R.id.text_bonus2, R.id.text_bonus3, R.id.text_bonus4, R.id.text_bonus5, R.id.text_bonus6)
        // The texts are parsed to Int to compare with the JSON values, in the order group, six
        // winning digits, six bonus digits.
        assertEquals(listOf(pension["grp"]) + (1..6).map { pension["win_no$it"] } + (1..6).map { pension["bonus_no$it"] },
            (listOf(R.id.text_group) + NUMS + bonus).map { p.textOf(it).toInt() })

        for ((panel, title, url) in listOf(
            Triple(l, "로또6/45 ${lotto["drw_no"]}회", "https://m.dhlottery.co.kr/gameResult.do?method=byWin&drwNo=${lotto["drw_no"]}&wiselog=M_A_1_1"),
            Triple(p, "연금복권720+ ${pension["drw_no"]}회", "https://m.dhlottery.co.kr/gameResult.do?method=win720&Round=${pension["drw_no"]}"))) {
            panel.performClick()
            // Each nextStartedActivity call removes the intent it returns, so each check sees the
            // click just made.
            val intent = app.nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component?.className)
            assertEquals(title, intent.getStringExtra("toolbar_title"))
            assertEquals(url, intent.getStringExtra("url"))
        }

        for ((link, screen) in listOf(R.id.layout_draw_history to DrawActivity::class.java,
                R.id.layout_find_store to FindStoreActivity::class.java, R.id.layout_settings to SettingsActivity::class.java)) {
            activity.findViewById<View>(link).performClick()
            assertEquals(screen.name, app.nextStartedActivity.component?.className)
        }

        // another tab: this screen's view is gone, and nothing updates it any more
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The model is taken from the current More fragment before the tab changes.
        val model = ViewModelProvider(host.childFragmentManager.primaryNavigationFragment!!)[MoreViewModel::class.java]
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        idle()
        assertFalse(model.drawData.hasObservers())
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp") // a phone the dialog fits on (it is cut on Robolectric's default 470dp height)
    fun analysisShowsTheDrawsStatsAndDrawsItsPattern() {
        StandIns.api
        val activity = openMore()
        val panel = activity.findViewById<View>(R.id.draw_lotto)
        // w holds the six winning numbers as the panel shows them.
        val w = NUMS.map { panel.textOf(it).toInt() }
        panel.findViewById<View>(R.id.text_analysis).performClick()
        idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val dialog = host.childFragmentManager.fragments.filterIsInstance<DrawLottoAnalysisDialogFragment>().single().requireView()

        fun n(f: (Int) -> Boolean) = w.count(f)
        // For w = 3, 7, 12, 25, 33, 41 the text shows a sum of 121 and a last-digit sum of 21. Odd
        // to even is 5/1, and low (up to 22) to high (from 23) is 3/3. The bands hold 2, 1, 1, 1
        // and 1 numbers.
        assertEquals("총 합 : ${w.sum()}\n끝수 합 : ${w.sumOf { it % 10 }}" +
                "\n홀수/짝수 : ${n { it % 2 == 1 }}/${n { it % 2 == 0 }}\n저/고 : ${n { it <= 22 }}/${n { it >= 23 }}" +
                "\n\n1-10 구간 : ${n { it <= 10 }}\n11-20 구간 : ${n { it in 11..20 }}\n21-30 구간 : ${n { it in 21..30 }}" +
                "\n31-40 구간 : ${n { it in 31..40 }}\n41-45 구간 : ${n { it >= 41 }}", dialog.textOf(R.id.text_analysis))

        // This gives the dialog 300 ms of main-looper time before its bitmap is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val canvas = dialog.findViewById<ImageView>(R.id.image_canvas)
        val bitmap = (canvas.drawable as BitmapDrawable).bitmap
        // the centre of each winning number's cell, in image_canvas's pixels, and the lines' midpoints between them
        val origin = IntArray(2).also { canvas.getLocationInWindow(it) }
        val centres = w.map { no ->
            val row = listOf(R.id.layout_pattern_line_1, R.id.layout_pattern_line_2, R.id.layout_pattern_line_3, R.id.layout_pattern_line_4,
                R.id.layout_pattern_line_5, R.id.layout_pattern_line_6, R.id.layout_pattern_line_7)[(no - 1) / 7]
            val cell = dialog.findViewById<View>(row).findViewById<TextView>(listOf(R.id.text_num1, R.id.text_num2, R.id.text_num3,
                R.id.text_num4, R.id.text_num5, R.id.text_num6, R.id.text_num7)[(no - 1) % 7])
            // This checks that the grid mapping found the cell showing that number.
            assertEquals(no.toString(), cell.text.toString())
            val at = IntArray(2).also { cell.getLocationInWindow(it) }
            Pair(at[0] - origin[0] + cell.width / 2, at[1] - origin[1] + cell.height / 2)
        }
        // The points are six centres plus the five midpoints between consecutive numbers in w's
        // order, eleven in all.
        val points = centres + centres.zipWithNext { a, b -> Pair((a.first + b.first) / 2, (a.second + b.second) / 2) }
        // the drawing is opaque (colorPrimary) on a transparent bitmap
        for ((x, y) in points) assertEquals("pixel at $x,$y", 255, Color.alpha(bitmap.getPixel(x, y)))
        // The top-left pixel must be 0, which is fully transparent.
        assertEquals(0, bitmap.getPixel(0, 0))
    }
}
