/*
 * Keeps HomeFragment's last accepted QR text and can load the purchase history list, publishing it
 * through historyData. requestHistory passes the view model itself as the callback, and onCallback
 * routes each response by its URL; only URL_HISTORY_LIST responses publish anything.
 */
package com.ixrotix.lotto.ui.home

import android.content.Context
import android.content.pm.PackageManager

import androidx.lifecycle.ViewModel

import com.ixrotix.lotto.api.LottonowAPI

import io.reactivex.rxjava3.subjects.BehaviorSubject

import kr.peldezo.onNextNullable
import kr.peldezo.Wrapper
import kr.peldezo.rest.APICallback
import kr.peldezo.rest.APIRequest

import org.json.JSONArray
import org.json.JSONException

class HomeViewModel : ViewModel(), APICallback {

    /**
     * Written by HomeFragment after each accepted scan and reset to null whenever its camera
     * resumes.
     */
    var qrData: String? = null

    /**
     * A BehaviorSubject replays the latest list to each new subscriber.
     */
    val historyData: BehaviorSubject<Wrapper<JSONArray>> = BehaviorSubject.create()

    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun requestHistory(context: Context) {
        LottonowAPI.requestHistoryList(context, null, this)
    }

    override fun onCallback(responseData: APIRequest.ResponseData?) {
        responseData?.let { data ->
            when (data.url) {

                LottonowAPI.URL_HISTORY_LIST -> {

                    // A missing result or list is passed on as null, so the wrapper is what tells
                    // subscribers the list was absent.
                    onNextNullable(
                        historyData,
                        data.data?.optJSONObject("result")?.optJSONArray("list")
                    )
                }

            }
        }
    }
}
