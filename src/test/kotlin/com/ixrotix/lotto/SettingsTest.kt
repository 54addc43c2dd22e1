package com.ixrotix.lotto

import android.widget.Switch
import com.ixrotix.lotto.api.LottonowAPI
import androidx.lifecycle.ViewModelProvider
import com.ixrotix.lotto.ui.settings.SettingsActivity
import com.ixrotix.lotto.ui.settings.SettingsViewModel
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun switchesShowTheUsersFlagsAndATapChangesItsOwn() {
        StandIns.api
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get() // logs the device in
        // Each call asks the server again, so every waitFor below sees the flags as they are now,
        // not a cached copy.
        fun flags() = answer { LottonowAPI.requestUserInfo(activity, it) }.optJSONObject("result")
        waitFor("login") { flags() != null }
        val keys = listOf("recv_draw_lotto", "recv_draw_720", "recv_deadline_lotto", "recv_deadline_720")
        val ids = listOf(R.id.switch_lotto, R.id.switch_720, R.id.switch_deadline_lotto, R.id.switch_deadline_720)
        // all on at first; each round reopens the screen, checks it shows the server's flags and turns the next one off
        for (i in ids.indices) {
            val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
            val settings = screen.get()
            val switches = ids.map { settings.findViewById<Switch>(it) }
            // Rounds so far have turned off every switch below i. For i = 2 this expects [off,
            // off, on, on].
            waitFor("flags shown ($i)") { switches.map { it.isChecked } == ids.indices.map { it >= i } }
            switches[i].performClick()
            // After tapping switch i, only flags above i should still be "Y". For i = 2 the
            // server's values must read [N, N, N, Y] (anything but "Y" counts as off).
            waitFor("flag sent ($i)") { keys.map { flags().getString(it) == "Y" } == ids.indices.map { it > i } }
            // closed, nothing updates the screen any more
            val model = ViewModelProvider(settings)[SettingsViewModel::class.java]
            // The model was fetched through the activity's own ViewModelStore before destroy, so
            // it is the instance the screen observed.
            screen.pause().stop().destroy()
            assertFalse(model.settingsData.hasObservers())
        }
    }
}
