/*
 * Holds the latest recommendation result so that new subscribers immediately receive the most
 * recent value.
 */
package com.ixrotix.lotto.ui.recommend

import androidx.lifecycle.ViewModel
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kr.peldezo.Wrapper
import org.json.JSONArray

class RecommendViewModel : ViewModel() {
    val recommendResultData = BehaviorSubject.create<Wrapper<JSONArray>>()
}
