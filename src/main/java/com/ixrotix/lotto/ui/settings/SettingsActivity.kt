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
    private val disposables = CompositeDisposable()
    private lateinit var settingsViewModel: SettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        settingsViewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)

        // Runs on every emission, so each new user-info reply resets all four switches.
        disposables.add(settingsViewModel.settingsData.subscribe {
            // Detach listeners so restoring the switch states does not send update requests
            val switchLotto = findViewById<Switch>(R.id.switch_lotto)
            switchLotto.setOnCheckedChangeListener(null)
            findViewById<Switch>(R.id.switch_720).setOnCheckedChangeListener(null)
            findViewById<Switch>(R.id.switch_deadline_lotto).setOnCheckedChangeListener(null)
            findViewById<Switch>(R.id.switch_deadline_720).setOnCheckedChangeListener(null)

            // A missing "result" object, a missing field or any value other than "Y" leaves the
            // switch off.
            switchLotto.isChecked = it.value?.optJSONObject("result")?.optString("recv_draw_lotto") == "Y"
            findViewById<Switch>(R.id.switch_720).isChecked = it.value?.optJSONObject("result")?.optString("recv_draw_720") == "Y"
            findViewById<Switch>(R.id.switch_deadline_lotto).isChecked = it.value?.optJSONObject("result")?.optString("recv_deadline_lotto") == "Y"
            findViewById<Switch>(R.id.switch_deadline_720).isChecked = it.value?.optJSONObject("result")?.optString("recv_deadline_720") == "Y"

            // Listeners are attached only after the states are set, so only user taps send
            // updates. Each tap sends the new state and hides the progress bar whatever the
            // callback receives, null included.
            switchLotto.setOnCheckedChangeListener { view, isChecked ->
                showProgressBar()
                settingsViewModel.requestUserRecvLotto(this@SettingsActivity, isChecked, object: APICallback{
                    override fun onCallback(data: APIRequest.ResponseData?) {
                        closeProgressBar()
                    }
                })
            }

            findViewById<Switch>(R.id.switch_720).setOnCheckedChangeListener { view, isChecked ->
                showProgressBar()
                settingsViewModel.requestUserRecv720(this@SettingsActivity, isChecked, object: APICallback{
                    override fun onCallback(data: APIRequest.ResponseData?) {
                        closeProgressBar()
                    }
                })
            }

            findViewById<Switch>(R.id.switch_deadline_lotto).setOnCheckedChangeListener { view, isChecked ->
                showProgressBar()
                settingsViewModel.requestUserRecvDeadlineLotto(this@SettingsActivity, isChecked, object: APICallback{
                    override fun onCallback(data: APIRequest.ResponseData?) {
                        closeProgressBar()
                    }
                })
            }

            findViewById<Switch>(R.id.switch_deadline_720).setOnCheckedChangeListener { view, isChecked ->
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

        // The reply arrives through settingsData rather than a callback here, and fills the
        // switches.
        settingsViewModel.requestUserInfo(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }
}
