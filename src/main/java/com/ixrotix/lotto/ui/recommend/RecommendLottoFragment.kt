/*
 * Builds a screen that asks the recommend API for lottery number sets. A seek bar sets how many
 * sets to ask for, two buttons open a selection dialog for numbers to include or exclude, and the
 * generate button posts all three values. The include and exclude lists live in the view model's
 * subjects: refreshData loads them from preferences, and the subscriptions redraw the rows of
 * number balls whenever a new value arrives. The API result is passed to a RecommendFragment found
 * among the fragments of the parent fragment's manager. Subscriptions are added in onCreateView
 * and cleared in onDestroyView, so each new view gets its own.
 */
package com.ixrotix.lotto.ui.recommend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.ixrotix.base.util.PPreferences
import com.ixrotix.base.util.PViewUtil
import com.ixrotix.lotto.R
import com.ixrotix.lotto.api.LottonowAPI
import com.ixrotix.lotto.ui.draw.DrawLottoFragment
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

import kr.peldezo.Wrapper
import kr.peldezo.closeProgressBar
import kr.peldezo.getLogger
import kr.peldezo.getWrapperValue
import kr.peldezo.onNextNullable
import kr.peldezo.rest.APICallback
import kr.peldezo.rest.APIRequest
import kr.peldezo.showProgressBar

import org.json.JSONArray

class RecommendLottoFragment : Fragment() {
    /**
     * Holds the two subject subscriptions made for the current view, so onDestroyView can stop
     * them from touching a destroyed root.
     */
    private val disposables = CompositeDisposable()

    /**
     * Obtained through ViewModelProvider(this), so the subjects and their latest lists survive a
     * configuration change of this fragment.
     */
    private lateinit var recommendLottoViewModel : RecommendLottoViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Must be assigned before the listeners and subscriptions below, since they all read it.
        recommendLottoViewModel =
            ViewModelProvider(this).get(RecommendLottoViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_recommend_lotto, container, false)

        root.findViewById<AppCompatButton>(R.id.btn_generation).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(view: View?) {
                // Exceptions thrown while building or sending the request are caught and only
                // printed.
                try {
                    this@RecommendLottoFragment.showProgressBar()
                    // Both arrays start empty, so a selection with no list is sent as an empty
                    // array rather than left out.
                    val jIncludeLottoArr = JSONArray()
                    val jExcludeLottoArr = JSONArray()
                    // When the subject holds no list, ?.let skips the copy and the array stays
                    // empty.
                    this@RecommendLottoFragment.recommendLottoViewModel.includeData.getWrapperValue()?.let { includeData ->
                        includeData.forEach { i ->
                            jIncludeLottoArr.put(i)
                        }
                    }
                    this@RecommendLottoFragment.recommendLottoViewModel.excludeData.getWrapperValue()?.let { excludeData ->
                        excludeData.forEach { i ->
                            jExcludeLottoArr.put(i)
                        }
                    }
                    // The count sent is the seek bar's current progress, for example 5 on first
                    // run from the preference default.
                    LottonowAPI.requestRecommendLotto(this@RecommendLottoFragment.requireContext(),
                        root.findViewById<IndicatorSeekBar>(R.id.indicator_count).progress,
                        jIncludeLottoArr,
                        jExcludeLottoArr,
                        object: APICallback {
                            override fun onCallback(data: APIRequest.ResponseData) {
                                // The progress bar is closed before parsing, so it closes even
                                // when the response has no result or list.
                                this@RecommendLottoFragment.closeProgressBar()
                                this@RecommendLottoFragment.getLogger().info(data.data.toString())
                                // Expects the shape data.result.list; if any level is missing, the
                                // callback ends without showing anything.
                                data.data?.let { data ->
                                    data.optJSONObject("result")?.let { result ->
                                        result.optJSONArray("list")?.let { list ->
                                            // Only the first RecommendFragment shows the result
                                            this@RecommendLottoFragment.requireParentFragment().parentFragmentManager.let {
                                                // This return leaves onCallback itself, not only the
                                                // forEach lambda, because forEach is inline.
                                                it.fragments.forEach { pFragment ->
                                                    if(pFragment is RecommendFragment ) {
                                                        pFragment.showBottom(list)
                                                        return
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        })
                }
                catch(e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        // Restores the last saved count, or 5 if none was saved; it is set before the listener
        // below is attached.
        root.findViewById<IndicatorSeekBar>(R.id.indicator_count).progress = PPreferences.getInt(this.requireContext(), "gen_count_lotto", 5)
        root.findViewById<IndicatorSeekBar>(R.id.indicator_count).setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams?) {
            }
            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {
            }
            // The count is saved only when the user releases the thumb, and it is read from the
            // root view rather than from the seekBar parameter.
            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {
                seekBar?.let { seekBar ->
                    PPreferences.putInt(this@RecommendLottoFragment.requireContext(), "gen_count_lotto", root.findViewById<IndicatorSeekBar>(
                        R.id.indicator_count
                    ).progress)
                }
            }
        })
        // Both buttons open the same dialog and differ only in type; the dialog gets a reference
        // to this fragment through lottoFragment.
        root.findViewById<ImageButton>(R.id.btn_selelct_lotto_include).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(view: View?) {
                val aPopupFragment = RecommendSelectLottoDialogFragment()
                aPopupFragment.lottoFragment = this@RecommendLottoFragment
                aPopupFragment.type = RecommendSelectLottoDialogFragment.Type.INCLUDE
                aPopupFragment.show(this@RecommendLottoFragment.parentFragmentManager, null)
            }
        })
        root.findViewById<ImageButton>(R.id.btn_selelct_lotto_exclude).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(view: View?) {
                val aPopupFragment = RecommendSelectLottoDialogFragment()
                aPopupFragment.lottoFragment = this@RecommendLottoFragment
                aPopupFragment.type = RecommendSelectLottoDialogFragment.Type.EXCLUDE
                aPopupFragment.show(this@RecommendLottoFragment.parentFragmentManager, null)
            }
        })

        // Rebuilds the include row on each emission; because BehaviorSubject replays its latest
        // value, a recreated view is redrawn at once. A wrapper with a null value leaves the row
        // unchanged.
        disposables.add(this.recommendLottoViewModel.includeData.subscribe(object: Consumer<Wrapper<ArrayList<Double>>>{
            override fun accept(wrapper: Wrapper<ArrayList<Double>>) {
                wrapper.value?.let{
                    root.findViewById<LinearLayout>(R.id.layout_include).removeAllViews()
                    for(no in it) {
                        // Inflated without a parent, so the view has no layout params until
                        // addView gives it the LinearLayout defaults, which the margins below then
                        // adjust.
                        val view = inflater.inflate(R.layout.view_lotto_ball, null) as TextView
                        root.findViewById<LinearLayout>(R.id.layout_include).addView(view)
                        var layoutParams = view.layoutParams as? LinearLayout.LayoutParams
                        layoutParams?.marginStart = PViewUtil.convertDpToPixel(12f, view.context).toInt()
                        layoutParams?.topMargin = PViewUtil.convertDpToPixel(16f, view.context).toInt()
                        view.setLayoutParams(layoutParams)
                        // Numbers are stored as Double, and toInt truncates them, so 7.0 is shown
                        // as "7".
                        DrawLottoFragment.setTextNo(view, no.toInt().toString())
                    }
                }
            }
        }))
        // Does the same as the include subscription, but for the exclude row.
        disposables.add(this.recommendLottoViewModel.excludeData.subscribe(object: Consumer<Wrapper<ArrayList<Double>>>{
            override fun accept(wrapper: Wrapper<ArrayList<Double>>) {
                wrapper.value?.let{
                    root.findViewById<LinearLayout>(R.id.layout_exclude).removeAllViews()
                    for(no in it) {
                        val view = inflater.inflate(R.layout.view_lotto_ball, null) as TextView
                        root.findViewById<LinearLayout>(R.id.layout_exclude).addView(view)
                        var layoutParams = view.layoutParams as? LinearLayout.LayoutParams
                        layoutParams?.marginStart = PViewUtil.convertDpToPixel(12f, view.context).toInt()
                        layoutParams?.topMargin = PViewUtil.convertDpToPixel(16f, view.context).toInt()
                        view.setLayoutParams(layoutParams)
                        DrawLottoFragment.setTextNo(view, no.toInt().toString())
                    }
                }
            }
        }))

        // Pushes the stored lists into the subjects, which makes the subscriptions above draw both
        // rows.
        this.refreshData()
        return root
    }

    /**
     * A missing preference, or one that is not an ArrayList, becomes null through the safe cast
     * and is passed on through onNextNullable.
     */
    fun refreshData() {
        this.recommendLottoViewModel.includeData
            .onNextNullable( PPreferences.getObject(this.requireContext(), "include_lotto") as? ArrayList<Double> )
        this.recommendLottoViewModel.excludeData
            .onNextNullable( PPreferences.getObject(this.requireContext(), "exclude_lotto") as? ArrayList<Double> )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear rather than dispose keeps the container usable when onCreateView runs again for a
        // new view.
        disposables.clear()
    }
}
