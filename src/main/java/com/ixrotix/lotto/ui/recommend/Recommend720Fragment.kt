/*
 * Builds the 720 recommendation screen. It has a count slider, four buttons that open include and
 * exclude pickers for numbers and groups, two rows of exclude balls, and a generate button. The
 * exclude lists go from preferences through refreshData into the view model's BehaviorSubjects,
 * and the subscriptions on those subjects redraw the ball rows. The include lists are read from
 * preferences only when the user generates. Generating sends the slider count and all four lists
 * to LottonowAPI, then passes the returned list to a RecommendFragment. The subscriptions are made
 * before refreshData runs and are cleared in onDestroyView.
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
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import io.reactivex.rxjava3.disposables.CompositeDisposable

import kr.peldezo.closeProgressBar
import kr.peldezo.getLogger
import kr.peldezo.getWrapperValue
import kr.peldezo.onNextNullable
import kr.peldezo.showProgressBar
import kr.peldezo.rest.APICallback
import kr.peldezo.rest.APIRequest

import org.json.JSONArray

class Recommend720Fragment : Fragment() {
    /**
     * Holds the subject subscriptions made in onCreateView. onDestroyView clears it rather than
     * disposing it, so the same container can take the subscriptions of the next view.
     */
    private val disposables = CompositeDisposable()

    private lateinit var recommend720ViewModel: Recommend720ViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // The view model is scoped to this fragment, so its subjects outlive a recreated view. The
        // new subscriptions below first get the last held lists replayed, and then refreshData
        // pushes fresh ones.
        recommend720ViewModel =
                ViewModelProvider(this).get(Recommend720ViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_recommend_720, container, false)

        root.findViewById<AppCompatButton>(R.id.btn_generation).setOnClickListener {
            try {
                showProgressBar(this)

                // Each array starts empty, so a list with no stored value is sent as an empty JSON
                // array rather than left out.
                val excludeArr = JSONArray()
                val includeArr = JSONArray()
                val grpExcludeArr = JSONArray()
                val grpIncludeArr = JSONArray()

                // The exclude lists come from the subjects' current values, which refreshData
                // loaded from preferences, so they match the balls on screen.
                recommend720ViewModel.excludeData.getWrapperValue()?.forEach { x ->
                    excludeArr.put(x)
                }
                recommend720ViewModel.grpExcludeData.getWrapperValue()?.forEach { x ->
                    grpExcludeArr.put(x)
                }
                // The include pickers' choices are shown nowhere on this page, so they are read
                // straight from preferences.
                (PPreferences.getObject(requireContext(), "include_720") as? ArrayList<Double>)?.forEach { x ->
                    includeArr.put(x)
                }
                (PPreferences.getObject(requireContext(), "include_720_grp") as? ArrayList<Double>)?.forEach { x ->
                    grpIncludeArr.put(x)
                }

                // The count is read from the slider at click time, so it is the saved count or the
                // slider's own position, not a value cached here.
                LottonowAPI.requestRecommend720(
                        requireContext(),
                        root.findViewById<IndicatorSeekBar>(R.id.indicator_count).progress,
                        includeArr,
                        excludeArr,
                        grpIncludeArr,
                        grpExcludeArr,
                        object : APICallback {
                            override fun onCallback(data: APIRequest.ResponseData) {
                                // The progress bar is closed before the response is examined, so
                                // it closes even when the response holds no result list.
                                closeProgressBar(this@Recommend720Fragment)
                                this@Recommend720Fragment.getLogger().info("${data.data}")

                                data.data?.apply {
                                    optJSONObject("result")?.apply {
                                        optJSONArray("list")?.apply {
                                            // The list goes to the first RecommendFragment among
                                            // the parent fragment's siblings. If there is none,
                                            // the result is not shown.
                                            requireParentFragment().parentFragmentManager.fragments.forEach { x ->
                                                if (x is RecommendFragment) {
                                                    x.showBottom(this)
                                                    // Because forEach is inline, this return leaves
                                                    // onCallback itself and not just the lambda, so any
                                                    // later RecommendFragment gets nothing.
                                                    return
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                )
            } catch (e: Exception) {
                // Any exception while reading the lists or calling requestRecommend720 is only
                // printed, and nothing is shown to the user.
                e.printStackTrace()
            }
        }

        root.findViewById<IndicatorSeekBar>(R.id.indicator_count).apply {
            // Restores the last saved count, or 5 when none has been saved.
            setProgress(PPreferences.getInt(requireContext(), "gen_count_720", 5).toFloat())
            setOnSeekChangeListener(object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams?) {
                }

                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {
                }

                // The count is saved only when a drag ends, not at each position in between. It
                // reads the slider by id, which is the same view the listener is set on. Nothing
                // is saved when seekBar is null.
                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {
                    seekBar?.progress?.apply {
                        PPreferences.putInt(requireContext(), "gen_count_720",
                                root.findViewById<IndicatorSeekBar>(R.id.indicator_count).progress)
                    }
                }
            })
        }

        root.findViewById<ImageButton>(R.id.btn_selelct_lotto_include).setOnClickListener {
            // The dialog gets this fragment and a type that selects include or exclude. The number
            // pickers and the group pickers use separate dialog classes.
            RecommendSelect720DialogFragment().apply {
                fragment = this@Recommend720Fragment
                type = RecommendSelect720DialogFragment.Type.INCLUDE
                show(this@Recommend720Fragment.parentFragmentManager, null)
            }
        }

        root.findViewById<ImageButton>(R.id.btn_selelct_lotto_exclude).setOnClickListener {
            RecommendSelect720DialogFragment().apply {
                fragment = this@Recommend720Fragment
                type = RecommendSelect720DialogFragment.Type.EXCLUDE
                show(this@Recommend720Fragment.parentFragmentManager, null)
            }
        }

        root.findViewById<ImageButton>(R.id.btn_selelct_grp_include).setOnClickListener {
            RecommendSelect720GroupDialogFragment().apply {
                fragment = this@Recommend720Fragment
                type = RecommendSelect720GroupDialogFragment.Type.INCLUDE
                show(this@Recommend720Fragment.parentFragmentManager, null)
            }
        }

        root.findViewById<ImageButton>(R.id.btn_selelct_grp_exclude).setOnClickListener {
            RecommendSelect720GroupDialogFragment().apply {
                fragment = this@Recommend720Fragment
                type = RecommendSelect720GroupDialogFragment.Type.EXCLUDE
                show(this@Recommend720Fragment.parentFragmentManager, null)
            }
        }

        // This runs at once with the subject's held value, if it has one, and again on each push.
        // A wrapper holding null leaves the row as it is, while an empty list clears the row.
        disposables.add(recommend720ViewModel.excludeData.subscribe {
            it.value?.apply {
                root.findViewById<LinearLayout>(R.id.layout_exclude).removeAllViews()
                forEach { x ->
                    val number = inflater.inflate(R.layout.view_720_ball, null) as TextView
                    root.findViewById<LinearLayout>(R.id.layout_exclude).addView(number)
                    (number.layoutParams as? LinearLayout.LayoutParams).apply {
                        this?.width = PViewUtil.convertDpToPixel(30f, number.context).toInt()
                        this?.height = PViewUtil.convertDpToPixel(30f, number.context).toInt()
                        this?.marginStart = PViewUtil.convertDpToPixel(12f, number.context).toInt()
                        this?.topMargin = PViewUtil.convertDpToPixel(16f, number.context).toInt()
                        number.layoutParams = this
                    }
                    // The values are stored as doubles, so for example 3.0 is shown as "3".
                    number.text = x.toInt().toString()
                }
            }
        })

        // This works the same as the exclude row, except that each ball also gets the white circle
        // background.
        disposables.add(recommend720ViewModel.grpExcludeData.subscribe {
            it.value?.apply {
                root.findViewById<LinearLayout>(R.id.layout_grp_exclude).removeAllViews()
                forEach { x ->
                    val number = inflater.inflate(R.layout.view_720_ball, null) as TextView
                    root.findViewById<LinearLayout>(R.id.layout_grp_exclude).addView(number)
                    (number.layoutParams as? LinearLayout.LayoutParams).apply {
                        this?.width = PViewUtil.convertDpToPixel(30f, number.context).toInt()
                        this?.height = PViewUtil.convertDpToPixel(30f, number.context).toInt()
                        this?.marginStart = PViewUtil.convertDpToPixel(12f, number.context).toInt()
                        this?.topMargin = PViewUtil.convertDpToPixel(16f, number.context).toInt()
                        number.layoutParams = this
                    }
                    number.setBackgroundResource(R.drawable.background_circle_720_number_white)
                    number.text = x.toInt().toString()
                }
            }
        })

        // This is called after both subscriptions exist, so the first push from preferences draws
        // the rows.
        refreshData()

        return root
    }

    /**
     * Re-reads both exclude lists from preferences and pushes them to the subjects, which redraws
     * the rows. The cast gives null for a missing value or for one that is not an ArrayList. This
     * needs recommend720ViewModel to be set, so it can run only after onCreateView.
     */
    fun refreshData() {
        recommend720ViewModel.excludeData.onNextNullable(
                PPreferences.getObject(requireContext(), "exclude_720") as? ArrayList<Double>
        )
        recommend720ViewModel.grpExcludeData.onNextNullable(
                PPreferences.getObject(requireContext(), "exclude_720_grp") as? ArrayList<Double>
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the subjects, which live on in the view model, from redrawing into this destroyed
        // view.
        disposables.clear()
    }
}
