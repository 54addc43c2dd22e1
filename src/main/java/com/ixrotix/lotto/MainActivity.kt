/*
 * Binds the bottom navigation to the nav host's controller, then logs the device in once the push
 * token request finishes. The token is empty when the request fails or Firebase is not set up.
 * Login sends two flags read from preferences, and a successful answer clears the first-run flag,
 * so later starts send "N".
 */
package com.ixrotix.lotto

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.ixrotix.base.util.PPreferences
import com.ixrotix.lotto.api.LottonowAPI
import com.ixrotix.lotto.base.LottonowBaseActivity
import kr.peldezo.rest.APICallback

/**
 * The start: bottom navigation over the four tabs, and the device's login to the API.
 */
class MainActivity : LottonowBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        findViewById<BottomNavigationView>(R.id.nav_view).setupWithNavController(navHost.navController)

        try {
            // The token arrives asynchronously, and a failed task still logs in, with an empty
            // token.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                login(if (task.isSuccessful) task.result ?: "" else "")
            }
        } catch (e: IllegalStateException) {
            // no Firebase project configured: no push token
            login("")
        }
    }

    private fun login(pushToken: String) {
        // A missing key counts as a first run, since the default 1 gives "Y". It stays "Y" on
        // every start until a login succeeds.
        val firstRun = if (PPreferences.getInt(this, KEY_FIRST_RUN, 1) == 1) "Y" else "N"
        // A missing review key defaults to 0, so "N" is sent.
        val reviewYn = if (PPreferences.getInt(this, KEY_REVIEW, 0) == 1) "Y" else "N"
        LottonowAPI.requestLogin(this, pushToken, reviewYn, firstRun, APICallback { data ->
            if (data?.isSuccessNew == true) PPreferences.putInt(this, KEY_FIRST_RUN, 0)
        })
    }

    companion object {
        const val KEY_FIRST_RUN = "first_run"
        const val KEY_REVIEW = "review_yn"
    }
}
