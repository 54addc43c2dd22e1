/*
 * Requests the latest draw through LottonowAPI with itself as the callback, and republishes the
 * result object through drawData for the fragment to render.
 */
package com.ixrotix.lotto.ui.more

import android.content.Context

import androidx.lifecycle.ViewModel

import com.ixrotix.lotto.api.LottonowAPI

import io.reactivex.rxjava3.subjects.BehaviorSubject

import kr.peldezo.Wrapper
import kr.peldezo.onNextNullable
import kr.peldezo.rest.APICallback
import kr.peldezo.rest.APIRequest

import org.json.JSONObject

class MoreViewModel : ViewModel(), APICallback {

    /**
     * Keeps the last emission, so a late subscriber still receives it.
     */
    val drawData = BehaviorSubject.create<Wrapper<JSONObject>>()

    fun requestDrawLatest(context: Context) {
        LottonowAPI.requestDrawLatest(context, this)
    }

    /**
     * Null responses and responses for other URLs are ignored.
     */
    override fun onCallback(responseData: APIRequest.ResponseData?) {
        if (responseData == null)
            return

        when (responseData.url) {
            LottonowAPI.URL_DRAW_LATEST -> {
                drawData.onNextNullable(responseData.data?.optJSONObject("result"))
            }
        }
    }
}
