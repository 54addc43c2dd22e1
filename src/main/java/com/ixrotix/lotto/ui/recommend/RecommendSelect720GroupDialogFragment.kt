/*
 * Shows a dialog where the user toggles groups 1 to 5 into either the include or the exclude list,
 * picked by `type`, and saves the result to PPreferences under "include_720_grp" or
 * "exclude_720_grp". The caller must set `type` and `fragment` before the view is created. Each
 * number view keeps its state in its tag as Pair(number, selected), set by checkIncludeExclude.
 * The tap handlers and the apply button both read that tag. `selected_count` is shared across all
 * five views and enforces the selection cap. Closing or applying calls fragment.refreshData() and
 * then dismisses.
 */
package com.ixrotix.lotto.ui.recommend

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.ixrotix.base.util.PPreferences
import com.ixrotix.lotto.R
import kr.peldezo.logger

class RecommendSelect720GroupDialogFragment() : DialogFragment() {

    /**
     * Must be assigned before either button is clicked, since both call refreshData() on it.
     */
    lateinit var fragment: Recommend720Fragment
    /**
     * If this is not set by the time the view is created, the dialog dismisses itself and returns
     * no view.
     */
    lateinit var type: Type

    enum class Type {
        INCLUDE, EXCLUDE
    }

    /**
     * Counts the currently selected numbers. Saved selections increment it during setup, and taps
     * add or subtract one, so the cap covers both.
     */
    var selected_count = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_recommend_select_720_group_dialog, container, true)

        if( !this::type.isInitialized ) {
            dismiss()
            return null
        }

        val arr:ArrayList<Double>
        val reverseArr:ArrayList<Double>

        when(type) {
            Type.INCLUDE -> {
                layout.findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.title_recommend_include_group)

                // `arr` is the list being edited; `reverseArr` is the opposite list, used only to
                // disable numbers already chosen there. A missing or wrongly typed value becomes
                // an empty list.
                arr = PPreferences.getObject(requireContext(),"include_720_grp") as? ArrayList<Double> ?: ArrayList()
                reverseArr = PPreferences.getObject(requireContext(),"exclude_720_grp") as? ArrayList<Double> ?: ArrayList()
            }
            Type.EXCLUDE -> {
                layout.findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.title_recommend_exclude_group)

                arr = PPreferences.getObject(requireContext(),"exclude_720_grp") as? ArrayList<Double> ?: ArrayList()
                reverseArr = PPreferences.getObject(requireContext(),"include_720_grp") as? ArrayList<Double> ?: ArrayList()
            }
        }

        logger.info("############################### " + arr.toString())

        checkIncludeExclude(
            layout.findViewById<View>(R.id.include).findViewById(R.id.text_num1), 1, arr, reverseArr)
        checkIncludeExclude(
            layout.findViewById<View>(R.id.include).findViewById(R.id.text_num2), 2, arr, reverseArr)
        checkIncludeExclude(
            layout.findViewById<View>(R.id.include).findViewById(R.id.text_num3), 3, arr, reverseArr)
        checkIncludeExclude(
            layout.findViewById<View>(R.id.include).findViewById(R.id.text_num4), 4, arr, reverseArr)
        checkIncludeExclude(
            layout.findViewById<View>(R.id.include).findViewById(R.id.text_num5), 5, arr, reverseArr)

        layout.findViewById<AppCompatButton>(R.id.btn_close).setOnClickListener {
            fragment.refreshData()
            dismiss()
        }

        layout.findViewById<AppCompatButton>(R.id.btn_apply).setOnClickListener {
            val filterArr = arrayListOf<Any?>()

            arrayOf(
                layout.findViewById<View>(R.id.include).findViewById<TextView>(R.id.text_num1),
                layout.findViewById<View>(R.id.include).findViewById<TextView>(R.id.text_num2),
                layout.findViewById<View>(R.id.include).findViewById<TextView>(R.id.text_num3),
                layout.findViewById<View>(R.id.include).findViewById<TextView>(R.id.text_num4),
                layout.findViewById<View>(R.id.include).findViewById<TextView>(R.id.text_num5))
                .forEach {
                    // Keeps only numbers whose tag marks them selected; for example, with 2 and 4
                    // selected, filterArr becomes [2, 4], which replaces the whole stored list for
                    // this type.
                    val pair = it.tag as? Pair<*, *>

                    if (pair?.second as? Boolean == true) {
                        filterArr.add(pair.first)
                    }
                }

            when(type) {
                Type.INCLUDE -> PPreferences.putObject(requireContext(), "include_720_grp", filterArr)
                Type.EXCLUDE -> PPreferences.putObject(requireContext(),"exclude_720_grp", filterArr)
            }

            fragment.refreshData()
            dismiss()
        }

        return layout
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog to full width with height fitting its content, and removes the
        // window background.
        dialog?.window?.let {window ->
            window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

            window.setBackgroundDrawable(null)
        }
    }

    /**
     * Labels one number view with `num` and attaches the toggle handler. It disables the view if
     * `num` is in `reverseArr`, then marks it selected if `num` is in `arr`, otherwise unselected.
     */
    private fun checkIncludeExclude(view: TextView, num: Int, arr:ArrayList<Double>, reverseArr: ArrayList<Double>) {
        view.text = num.toString()

        view.setOnClickListener {
            val v = it.tag as? Pair<*, *>

            // A view with no Pair tag, or whose second value is not a Boolean, ignores the tap.
            when(v?.second) {
                is Boolean -> {
                    if (v.second as Boolean) {
                        it.tag = Pair(v.first, false)
                        it.setBackgroundResource(R.drawable.background_circle_lotto_number_gray)
                        selected_count--
                    } else if (v.second as Boolean == false) {
                        try {
                            // The include list accepts up to 5 numbers and the exclude list up to
                            // 4; for example, a fifth exclude tap with selected_count at 4 shows a
                            // toast and leaves the number unselected.
                            if (type == Type.INCLUDE && selected_count >= 5) {
                                Toast.makeText(requireContext(), "더 이상 추가할 수 없습니다.", Toast.LENGTH_SHORT)
                                    .show()
                            } else if(type == Type.EXCLUDE && selected_count >= 4) {
                                Toast.makeText(requireContext(), "더 이상 추가할 수 없습니다.", Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                it.tag = Pair(v.first, true)
                                it.setBackgroundResource(R.drawable.background_circle_primary)
                                selected_count++
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                else -> {}
            }
        }

        // Groups chosen in the opposite list are disabled and shown in the hint color
        for(d in reverseArr) {
            if( num == d.toInt() ) {
                view.setEnabled(false)

                val value = TypedValue()

                requireContext().theme.resolveAttribute(android.R.attr.textColorHint, value, true)

                // Uses the resource id when the theme attribute points to a resource; otherwise it
                // falls back to the raw data value.
                val resId = if (value.resourceId != 0) value.resourceId else value.data

                view.setTextColor(ContextCompat.getColor(requireContext(), resId))
                break
            }
        }

        // Stored values are compared after toInt(). A number found in both lists ends up both
        // disabled and selected, and it still counts toward the cap.
        for(d in arr) {
            if( num == d.toInt() ) {
                view.setBackgroundResource(R.drawable.background_circle_primary)
                selected_count++
                view.tag = Pair(num, true)
                return
            }
        }

        // Numbers not in `arr` start gray with an unselected tag, so a first tap can select them.
        view.setBackgroundResource(R.drawable.background_circle_lotto_number_gray)
        view.tag = Pair(num, false)
    }
}
