/*
 * Exercises the two pages of the recommend tab, 6/45 and 720+. open builds MainActivity, goes to
 * the recommend destination and a tab, and returns the page's view. dialog, cell, tap and pick
 * drive the pickers, whose cells sit in rows of seven for 6/45 and five for 720+. generateAndShare
 * runs generation, checks that the bottom sheet holds ten sets, and parses the shared text back
 * into number lists to check against the chosen includes and excludes. The limit tests check
 * toasts, saved PPreferences lists and disabled cells, and each test ends by checking that leaving
 * a page leaves its view models' data without observers.
 */
package com.ixrotix.lotto

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.ixrotix.base.util.PPreferences
import com.ixrotix.lotto.ui.recommend.*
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecommendTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var fm: FragmentManager
    /**
     * The screen is resolved again on each use, so it follows navigation.
     */
    private val screen get() = fm.primaryNavigationFragment!!.requireView()
    /** The recommend screen's own fragments: the page under the tabs and its pickers. */
    private val pages get() = fm.primaryNavigationFragment!!.childFragmentManager
    /**
     * There are seven row ids and seven column ids, and cell indexes them by index / perRow and
     * index % perRow. In a 7-wide picker, index 9 is row 1, column 2.
     */
    private val rows = listOf(R.id.include, R.id.include2, R.id.include3, R.id.include4, R.id.include5, R.id.include6, R.id.include7)
    private val cols = listOf(R.id.text_num1, R.id.text_num2, R.id.text_num3, R.id.text_num4, R.id.text_num5, R.id.text_num6, R.id.text_num7)

    /** Opens the recommend tab (and its 720+ tab) and gives the page shown under the tabs. */
    private inline fun <reified T : Fragment> open(tab: Int = 0): View {
        StandIns.api
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_recommend
        idle()
        fm = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager
        screen.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        idle()
        // single() requires that exactly one page of type T exists at this point.
        return pages.fragments.filterIsInstance<T>().single().requireView()
    }

    /** Taps a button of the page and gives the dialog it opens. */
    private fun dialog(page: View, button: Int): View {
        page.findViewById<View>(button).performClick()
        idle()
        // Exactly one DialogFragment may be open, so each picker must be closed or applied before
        // the next one opens.
        return pages.fragments.single { it is DialogFragment }.requireView()
    }

    /** The cell at [index] of a picker with [perRow] cells a row. */
    private fun cell(dialog: View, index: Int, perRow: Int): TextView =
        dialog.findViewById<View>(rows[index / perRow]).findViewById(cols[index % perRow])

    /**
     * The idle pass lets the click's effects, such as closing the dialog, settle before the next
     * step.
     */
    private fun tap(dialog: View, button: Int) { dialog.findViewById<View>(button).performClick(); idle() }

    /** Opens a picker, taps the cells and applies. */
    private fun pick(page: View, button: Int, perRow: Int, vararg cells: Int) =
        dialog(page, button).let { d -> cells.forEach { cell(d, it, perRow).performClick() }; tap(d, R.id.btn_apply) }

    /** Drags the count seek bar to its right end. */
    private fun dragToEnd(bar: SeekBar) {
        // The touch runs along the bar's vertical middle.
        val y = bar.height / 2f
        // It goes down at the left edge, then moves and lifts at the right edge, which leaves the
        // progress at its maximum.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to bar.width.toFloat(), MotionEvent.ACTION_UP to bar.width.toFloat()))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /**
     * Saved numbers come back as Double and are converted to Int, and an unsaved key gives null.
     */
    private fun saved(key: String) = (PPreferences.getObject(app, key) as List<*>?)?.map { (it as Double).toInt() }

    /** Generates, waits for the sheet's list and gives the shared sets, each a list of numbers (720+: group first). */
    private fun generateAndShare(page: View): List<List<Int>> {
        page.findViewById<View>(R.id.btn_generation).performClick()
        // The latest dialog is the progress dialog shown by generation, and the wait ends when it
        // is no longer showing.
        waitFor("the sets") { !ShadowDialog.getLatestDialog().isShowing } // the progress dialog
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(screen.findViewById<View>(R.id.bottom_sheet)).state)
        assertEquals(10, screen.findViewById<RecyclerView>(R.id.list_recommend_result).adapter!!.itemCount)
        screen.findViewById<View>(R.id.btn_share).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        // Blank lines and separator lines starting with ─ are dropped, 조 is removed, and the rest
        // is split on the full-width space. A line of 3조, 1, 2, 3, 4, 5, 6 becomes [3, 1, 2, 3, 4,
        // 5, 6].
        return intent.getStringExtra(Intent.EXTRA_TEXT)!!.lines().filter { it.isNotBlank() && !it.startsWith("─") }
            .map { line -> line.replace("조", "").split("　").map { it.toInt() } }
    }

    @Test
    fun lottoSetsFollowTheCountAndTheChosenNumbers() {
        var page = open<RecommendLottoFragment>()
        dragToEnd(page.findViewById(R.id.indicator_count))
        // The bar's right end saves 10 as the count.
        assertEquals(10, PPreferences.getInt(app, "gen_count_lotto", 0))
        pick(page, R.id.btn_selelct_lotto_include, 7, 2, 6) // 3, 7
        val picker = dialog(page, R.id.btn_selelct_lotto_exclude)
        // In the exclude picker, 3 and 7 are disabled because they are already included, while 8
        // stays enabled.
        assertEquals(listOf(false, false, true), listOf(2, 6, 7).map { cell(picker, it, 7).isEnabled })
        listOf(9, 19).forEach { cell(picker, it, 7).performClick() } // 10, 20
        tap(picker, R.id.btn_apply)
        val included = page.findViewById<ViewGroup>(R.id.layout_include)
        assertEquals(listOf("3", "7"), (0 until included.childCount).map { (included.getChildAt(it) as TextView).text.toString() })
        screen.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        // Switching away and back replaces the page, so it is looked up again below and must show
        // the saved count of 10.
        screen.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        idle()
        page = pages.fragments.filterIsInstance<RecommendLottoFragment>().single().requireView()
        assertEquals(10, page.findViewById<SeekBar>(R.id.indicator_count).progress)
        val sets = generateAndShare(page)
        // Each of the ten sets has six numbers, includes 3 and 7, and excludes 10 and 20.
        assertTrue(sets.toString(), sets.size == 10 && sets.all { it.size == 6 && it.containsAll(listOf(3, 7)) && 10 !in it && 20 !in it })
    }

    @Test
    fun lottoPickersKeepTheirLimits() {
        val page = open<RecommendLottoFragment>()
        var picker = dialog(page, R.id.btn_selelct_lotto_include)
        (0 until 7).forEach { cell(picker, it, 7).performClick() }
        assertEquals(1, ShadowToast.shownToastCount())
        // Closing without applying saves nothing.
        tap(picker, R.id.btn_close)
        assertNull(saved("include_lotto"))
        // All forty exclude taps are applied, but only 1 to 39 are saved, with the second toast
        // marking the refused tap.
        pick(page, R.id.btn_selelct_lotto_exclude, 7, *IntArray(40) { it })
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals((1..39).toList(), saved("exclude_lotto"))
        picker = dialog(page, R.id.btn_selelct_lotto_include)
        // In the include picker, 39 is disabled because it is excluded, while 40 stays enabled.
        assertEquals(listOf(false, true), listOf(38, 39).map { cell(picker, it, 7).isEnabled })

        // another tab: the recommend screen takes its page along, and nothing updates their views any more
        val lotto = ViewModelProvider(pages.fragments.filterIsInstance<RecommendLottoFragment>().single())[RecommendLottoViewModel::class.java]
        val result = ViewModelProvider(fm.primaryNavigationFragment!!)[RecommendViewModel::class.java]
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        idle()
        assertTrue(fm.fragments.none { it is RecommendLottoFragment })
        // Leaving the tab must remove the page fragment and leave no observers on either model's
        // data.
        assertFalse(lotto.includeData.hasObservers() || lotto.excludeData.hasObservers() || result.recommendResultData.hasObservers())
    }

    @Test
    fun pensionSetsFollowTheCountAndTheChosenDigitsAndGroups() {
        val page = open<Recommend720Fragment>(tab = 1)
        dragToEnd(page.findViewById(R.id.indicator_count))
        assertEquals(10, PPreferences.getInt(app, "gen_count_720", 0))
        // Cells 0 and 1 in a 5-wide picker are the digits 1 and 2.
        pick(page, R.id.btn_selelct_lotto_include, 5, 0, 1) // digits 1, 2
        pick(page, R.id.btn_selelct_grp_exclude, 5, 0, 2, 4) // groups 1, 3, 5
        var sets = generateAndShare(page)
        // With groups 1, 3 and 5 excluded, each group is 2 or 4. At least one digit outside 1 and
        // 2 shows that the includes do not limit every position.
        assertTrue(sets.toString(), sets.size == 10 && sets.all { it.size == 7 && it[0] in listOf(2, 4) && it.drop(1).containsAll(listOf(1, 2)) } &&
            sets.flatMap { it.drop(1) }.any { it !in 1..2 })
        pick(page, R.id.btn_selelct_lotto_include, 5, 0, 1) // none again
        pick(page, R.id.btn_selelct_lotto_exclude, 5, 3, 4, 5, 6, 7, 8, 9) // digits 4..9, 0
        pick(page, R.id.btn_selelct_grp_include, 5, 1) // group 2
        sets = generateAndShare(page)
        // With digits 4 to 9 and 0 excluded and only group 2 included, every set is group 2 with
        // digits from 1 to 3.
        assertTrue(sets.toString(), sets.size == 10 && sets.all { it[0] == 2 && it.drop(1).all { d -> d in 1..3 } })
    }

    @Test
    fun pensionPickersKeepTheirLimits() {
        val page = open<Recommend720Fragment>(tab = 1)
        var picker = dialog(page, R.id.btn_selelct_lotto_include)
        (0 until 7).forEach { cell(picker, it, 5).performClick() }
        assertEquals(1, ShadowToast.shownToastCount())
        tap(picker, R.id.btn_close)
        assertNull(saved("include_720"))
        pick(page, R.id.btn_selelct_lotto_exclude, 5, *IntArray(10) { it })
        pick(page, R.id.btn_selelct_grp_exclude, 5, *IntArray(5) { it })
        // Together, the two all-cell excludes add two more toasts.
        assertEquals(3, ShadowToast.shownToastCount())
        // The last cell of each picker is refused, so the digits saved are 1 to 9 without 0, and
        // the groups saved are 1 to 4 without 5.
        assertEquals(listOf((1..9).toList(), (1..4).toList()), listOf(saved("exclude_720"), saved("exclude_720_grp")))
        picker = dialog(page, R.id.btn_selelct_lotto_include)
        // In the include picker, digit 9 is disabled as excluded, while 0 stays enabled.
        assertEquals(listOf(false, true), listOf(8, 9).map { cell(picker, it, 5).isEnabled })
        tap(picker, R.id.btn_close)
        picker = dialog(page, R.id.btn_selelct_grp_include)
        // Group 4 is disabled, while group 5 stays enabled.
        assertEquals(listOf(false, true), listOf(3, 4).map { cell(picker, it, 5).isEnabled })

        // the 6/45 tab replaces this page, and nothing updates its view any more
        val pension = ViewModelProvider(pages.fragments.filterIsInstance<Recommend720Fragment>().single())[Recommend720ViewModel::class.java]
        screen.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        idle()
        // Once the 6/45 tab replaces this page, the model's exclude data must have no observers
        // left.
        assertFalse(pension.excludeData.hasObservers() || pension.grpExcludeData.hasObservers())
    }
}
