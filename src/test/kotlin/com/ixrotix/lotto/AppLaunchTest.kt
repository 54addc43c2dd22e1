/*
 * Starts the launcher activity against the API in StandIns. It checks that each bottom tab and
 * each other screen opens, and that starting the app logs in, after which the account reports the
 * draw push as on.
 */
package com.ixrotix.lotto

import android.content.Intent
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixrotix.base.util.PPreferences
import com.ixrotix.lotto.api.LottonowAPI
import com.ixrotix.lotto.ui.draw.DrawActivity
import com.ixrotix.lotto.ui.findstore.FindStoreActivity
import com.ixrotix.lotto.ui.link_dhlottery.LinkDHLotteryActivity
import com.ixrotix.lotto.ui.settings.SettingsActivity
import com.ixrotix.lotto.ui.web_view.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    @Test
    fun startOpensEveryTabAndScreen() {
        // Read before the activity starts, so whatever it sets up is in place for the login.
        StandIns.api
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Home comes last, so the loop also checks the way back to the start tab.
        for (tab in listOf(R.id.navigation_buy_history, R.id.navigation_recommend, R.id.navigation_more, R.id.navigation_home)) {
            nav.selectedItemId = tab
            idle()
            assertEquals(tab, host.navController.currentDestination?.id)
            // The shown fragment must be resumed, not only navigated to.
            assertTrue(host.childFragmentManager.primaryNavigationFragment!!.isResumed)
        }
        val context = RuntimeEnvironment.getApplication()
        for (screen in listOf(DrawActivity::class.java, SettingsActivity::class.java, WebViewActivity::class.java,
                LinkDHLotteryActivity::class.java, FindStoreActivity::class.java)) {
            // Each screen starts from an explicit intent and is taken down before the next one
            // starts.
            val controller = Robolectric.buildActivity(screen, Intent(context, screen)).setup()
            idle()
            assertTrue(screen.simpleName, controller.get().window.decorView.isAttachedToWindow)
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun startLogsTheDeviceIn() {
        StandIns.api
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Login is asynchronous, and the first-run flag drops to 0 only after a successful answer.
        waitFor("the login") { PPreferences.getInt(app, MainActivity.KEY_FIRST_RUN, 1) == 0 }
        val info = answer { LottonowAPI.requestUserInfo(app, it) }
        // The whole answer becomes the failure message if the check fails.
        assertEquals(info.toString(), "Y", info.getJSONObject("result").getString("recv_draw_lotto"))
    }
}
