/*
 * Holds the two exclude lists for the 720 screen as subjects that replay their latest value to
 * each new subscriber.
 */
package com.ixrotix.lotto.ui.recommend

import androidx.lifecycle.ViewModel

import io.reactivex.rxjava3.subjects.BehaviorSubject

import kr.peldezo.Wrapper

class Recommend720ViewModel : ViewModel() {
    val excludeData: BehaviorSubject<Wrapper<ArrayList<Double>?>> = BehaviorSubject.create<Wrapper<ArrayList<Double>?>>()
    val grpExcludeData: BehaviorSubject<Wrapper<ArrayList<Double>?>> = BehaviorSubject.create<Wrapper<ArrayList<Double>?>>()
}
