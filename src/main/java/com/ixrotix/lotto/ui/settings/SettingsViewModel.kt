/*
 * Connects the settings screen to LottonowAPI by forwarding each request to it. As the callback
 * for the user-info call, it turns that response into an emission on a stream the screen
 * subscribes to. The four update methods pass the caller's own callback to the API instead of this
 * view model.
 */
package com.ixrotix.lotto.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import com.ixrotix.lotto.api.LottonowAPI
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kr.peldezo.Wrapper
import kr.peldezo.onNextNullable
import kr.peldezo.rest.APICallback
import kr.peldezo.rest.APIRequest
import org.json.JSONObject

class SettingsViewModel : ViewModel(), APICallback {

    /**
     * Keeps the latest settings and hands them to each new subscriber, so a recreated screen gets
     * the last loaded values at once.
     */
    val settingsData = BehaviorSubject.create<Wrapper<JSONObject>>()

    fun requestUserInfo(context: Context) {
        LottonowAPI.requestUserInfo(context, this)
    }

    fun requestUserRecvLotto(context: Context, isChecked: Boolean, apiCallback: APICallback) {
        LottonowAPI.requestUserUpdateRecvLotto(context, isChecked, apiCallback)
    }

    fun requestUserRecv720(context: Context, isChecked: Boolean, apiCallback: APICallback) {
        LottonowAPI.requestUserUpdateRecv720(context, isChecked, apiCallback)
    }

    fun requestUserRecvDeadlineLotto(context: Context, isChecked: Boolean, apiCallback: APICallback) {
        LottonowAPI.requestUserUpdateRecvDeadlineLotto(context, isChecked, apiCallback)
    }

    fun requestUserRecvDeadline720(context: Context, isChecked: Boolean, apiCallback: APICallback) {
        LottonowAPI.requestUserUpdateRecvDeadline720(context, isChecked, apiCallback)
    }

    override fun onCallback(responseData: APIRequest.ResponseData?) {
        // Responses are told apart by the URL they came from, and only the user-info URL updates
        // settingsData.
        if (responseData?.url == LottonowAPI.URL_USER_INFO) {
            settingsData.onNextNullable(responseData.data)
        } else if (responseData?.url == LottonowAPI.URL_USER_UPDATE_RECV) {

        }
    }
}
