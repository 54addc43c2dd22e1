/*
 * Shows four notification switches, for draw alerts and deadline alerts of the lotto and 720
 * games, and keeps them in step with the user's settings on the server. The activity subscribes to
 * the view model's settings stream before asking it to load user info. Each emission resets every
 * switch from the response and then rebinds its listener. Toggling a switch shows a progress bar,
 * sends one update request through the view model, and closes the bar when that request's callback
 * fires.
 */
package com.ixrotix.lotto.ui.settings

import android.os.Bundle
import android.widget.Switch
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import com.ixrotix.lotto.R
import com.ixrotix.lotto.base.LottonowBaseActivity
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kr.peldezo.closeProgressBar
import kr.peldezo.rest.APICallback
import kr.peldezo.rest.APIRequest
import kr.peldezo.showProgressBar

class SettingsActivity : LottonowBaseActivity() {
    /**
     * Holds the settings subscription so that onDestroy can drop it and the stream stops touching
     * this activity's views.
     */
    private val disposables = CompositeDisposable()
    private lateinit var settingsViewModel: SettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // The view model is scoped to this activity, so it outlives configuration changes, and its
        // BehaviorSubject replays the last loaded settings to the new subscription without waiting
        // for another request.
        settingsViewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)

        disposables.add(settingsViewModel.settingsData.subscribe {
            // Detach listeners so restoring the switch states does not send update requests
            val switchLotto = findViewById<Switch>(R.id.switch_lotto)
            val switch720 = findViewById<Switch>(R.id.switch_720)
            val switchDeadlineLotto = findViewById<Switch>(R.id.switch_deadline_lotto)
            val switchDeadline720 = findViewById<Switch>(R.id.switch_deadline_720)
            switchLotto.setOnCheckedChangeListener(null)
            switch720.setOnCheckedChangeListener(null)
            switchDeadlineLotto.setOnCheckedChangeListener(null)
            switchDeadline720.setOnCheckedChangeListener(null)

            // A switch is on only when its field in the "result" object is exactly "Y". A null
            // wrapped value, a missing "result" object, a missing field or any other string such
            // as "N" leaves it off.
            switchLotto.isChecked = it.value?.optJSONObject("result")?.optString("recv_draw_lotto") == "Y"
            switch720.isChecked = it.value?.optJSONObject("result")?.optString("recv_draw_720") == "Y"
            switchDeadlineLotto.isChecked = it.value?.optJSONObject("result")?.optString("recv_deadline_lotto") == "Y"
            switchDeadline720.isChecked = it.value?.optJSONObject("result")?.optString("recv_deadline_720") == "Y"

            // Listeners are attached only after the states are set, so only user toggles reach
            // this block, and isChecked is the new state sent to the server.
            switchLotto.setOnCheckedChangeListener { view, isChecked ->
                showProgressBar()
                settingsViewModel.requestUserRecvLotto(this@SettingsActivity, isChecked, object: APICallback{
                    override fun onCallback(data: APIRequest.ResponseData?) {
                        // Runs for any response, including null, so the progress bar is closed
                        // whatever the outcome of the request.
                        closeProgressBar()
                    }
                })
            }

            switch720.setOnCheckedChangeListener { view, isChecked ->
                showProgressBar()
                settingsViewModel.requestUserRecv720(this@SettingsActivity, isChecked, object: APICallback{
                    override fun onCallback(data: APIRequest.ResponseData?) {
                        closeProgressBar()
                    }
                })
            }

            switchDeadlineLotto.setOnCheckedChangeListener { view, isChecked ->
                showProgressBar()
                settingsViewModel.requestUserRecvDeadlineLotto(this@SettingsActivity, isChecked, object: APICallback{
                    override fun onCallback(data: APIRequest.ResponseData?) {
                        closeProgressBar()
                    }
                })
            }

            switchDeadline720.setOnCheckedChangeListener { view, isChecked ->
                showProgressBar()
                settingsViewModel.requestUserRecvDeadline720(this@SettingsActivity, isChecked, object: APICallback{
                    override fun onCallback(data: APIRequest.ResponseData?) {
                        closeProgressBar()
                    }
                })
            }
        })

        findViewById<AppCompatImageButton>(R.id.btn_toolbar_back).setOnClickListener {
            finish()
        }

        // Sent after the subscription is in place, so the response can fill the switches. The
        // response comes back through the view model's onCallback, which pushes it into
        // settingsData.
        settingsViewModel.requestUserInfo(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the settings subscription, so later emissions from the surviving view model no
        // longer reach this destroyed activity.
        disposables.clear()
    }
}
