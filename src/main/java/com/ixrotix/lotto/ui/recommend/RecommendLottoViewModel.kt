/*
 * Holds the include and exclude number lists as BehaviorSubjects, and each one replays its latest
 * wrapped list to new subscribers.
 */
package com.ixrotix.lotto.ui.recommend

import androidx.lifecycle.ViewModel

import io.reactivex.rxjava3.subjects.BehaviorSubject

import kr.peldezo.Wrapper

class RecommendLottoViewModel : ViewModel() {

    val includeData : BehaviorSubject<Wrapper<ArrayList<Double>>> = BehaviorSubject.create()
    val excludeData : BehaviorSubject<Wrapper<ArrayList<Double>>> = BehaviorSubject.create()
}
