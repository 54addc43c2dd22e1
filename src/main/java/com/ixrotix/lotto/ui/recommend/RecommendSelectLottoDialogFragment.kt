/*
 * Shows a 45-number grid for choosing the numbers to include in or exclude from recommendations,
 * depending on `type`. It reads both stored lists from PPreferences, marks numbers in the current
 * list as selected and disables numbers held in the opposite list. Each cell keeps its state in
 * its tag as a Pair of number and selected flag, and taps toggle that flag within a cap tracked by
 * selected_count. Apply saves the selected numbers under the current type's key. Both Apply and
 * Close then call lottoFragment.refreshData() and dismiss, so `type` must be set before the view
 * is created and lottoFragment before either button is tapped.
 */
package com.ixrotix.lotto.ui.recommend

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.ixrotix.base.util.PPreferences
import com.ixrotix.lotto.R
import kr.peldezo.logger

class RecommendSelectLottoDialogFragment : DialogFragment() {
    /**
     * Lateinit, so tapping Close or Apply before this is assigned throws.
     */
    lateinit var lottoFragment: RecommendLottoFragment

    enum class Type {
        INCLUDE,
        EXCLUDE
    }

    /**
     * Decides which preference key is edited and which key holds the opposite list whose numbers
     * are disabled.
     */
    lateinit var type: Type


    /**
     * Counts the cells currently selected. It is raised for each stored number and then moves with
     * every tap, and it is checked against a cap of 6 for INCLUDE and 39 for EXCLUDE.
     */
    var selected_count = 0


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragment_recommend_select_lotto_dialog, container, true)

        // If the caller never set the type, the dialog closes and builds no view, because the
        // `when (type)` below would throw.
        if (!this::type.isInitialized) {
            dismiss()
            return null
        }

        var arr: ArrayList<Double> = arrayListOf()
        var reverseArr: ArrayList<Double> = arrayListOf()
        when (type) {
            Type.INCLUDE -> {
                val title = view.findViewById<TextView>(R.id.toolbar_title)
                title.text = getString(R.string.title_recommend_include_number)
                // The safe cast falls back to an empty list when nothing is stored or the stored
                // object is not an ArrayList. Values are read as Double and compared after toInt.
                arr = (PPreferences.getObject(requireContext(), "include_lotto") as? ArrayList<Double>) ?: arrayListOf()
                reverseArr = (PPreferences.getObject(requireContext(), "exclude_lotto") as? ArrayList<Double>) ?: arrayListOf()
            }

            Type.EXCLUDE -> {
                val title = view.findViewById<TextView>(R.id.toolbar_title)
                title.text = getString(R.string.title_recommend_exclude_number)
                arr = (PPreferences.getObject(requireContext(), "exclude_lotto") as? ArrayList<Double>) ?: arrayListOf()
                reverseArr = (PPreferences.getObject(requireContext(), "include_lotto") as? ArrayList<Double>) ?: arrayListOf()
            }

        }

        logger.info("############################### ${arr.toString()}")

        // Seven rows of seven number cells each.
        val includes = arrayOf<View>(view.findViewById(R.id.include),
            view.findViewById(R.id.include2),
            view.findViewById(R.id.include3),
            view.findViewById(R.id.include4),
            view.findViewById(R.id.include5),
            view.findViewById(R.id.include6),
            view.findViewById(R.id.include7)
            )
        // Cell k of row num shows num * 7 + k. For example, row 2, cell 3 shows 2 * 7 + 3 = 17,
        // and row 6 spans 43 to 49.
        for (num in 0 until 7) {
            includes[num].findViewById<TextView>(R.id.text_num1).also {
                checkIncludeExclude(it, num * 7 + 1, arr, reverseArr)
            }
            includes[num].findViewById<TextView>(R.id.text_num2).also {
                checkIncludeExclude(it, num * 7 + 2, arr, reverseArr)
            }
            includes[num].findViewById<TextView>(R.id.text_num3).also {
                checkIncludeExclude(it, num * 7 + 3, arr, reverseArr)
            }
            includes[num].findViewById<TextView>(R.id.text_num4).also {
                checkIncludeExclude(it, num * 7 + 4, arr, reverseArr)
            }
            includes[num].findViewById<TextView>(R.id.text_num5).also {
                checkIncludeExclude(it, num * 7 + 5, arr, reverseArr)
            }
            includes[num].findViewById<TextView>(R.id.text_num6).also {
                checkIncludeExclude(it, num * 7 + 6, arr, reverseArr)
            }
            includes[num].findViewById<TextView>(R.id.text_num7).also {
                checkIncludeExclude(it, num * 7 + 7, arr, reverseArr)
            }

            // The last row only holds 43..45
            if (num == 6) {
                // Cells 46 to 49 still get labels and tags, but hiding and disabling them keeps
                // them from being tapped.
                includes[num].findViewById<TextView>(R.id.text_num4).also {
                    it.visibility = View.INVISIBLE
                    it.isEnabled = false
                }
                includes[num].findViewById<TextView>(R.id.text_num5).also {
                    it.visibility = View.INVISIBLE
                    it.isEnabled = false
                }
                includes[num].findViewById<TextView>(R.id.text_num6).also {
                    it.visibility = View.INVISIBLE
                    it.isEnabled = false
                }
                includes[num].findViewById<TextView>(R.id.text_num7).also {
                    it.visibility = View.INVISIBLE
                    it.isEnabled = false
                }
            }

        }


        // Close writes nothing, so any toggles not yet applied are lost. The parent still
        // refreshes.
        view.findViewById<AppCompatButton>(R.id.btn_close).setOnClickListener {
            lottoFragment.refreshData()
            dismiss()
        }

        view.findViewById<AppCompatButton>(R.id.btn_apply).setOnClickListener {

            // Rows and cells are walked in grid order, so the saved list comes out ascending.
            val resultList = arrayListOf<Int>()
            includes.forEach { include ->
                val nums = arrayOf(
                    include.findViewById<TextView>(R.id.text_num1),
                    include.findViewById(R.id.text_num2),
                    include.findViewById(R.id.text_num3),
                    include.findViewById(R.id.text_num4),
                    include.findViewById(R.id.text_num5),
                    include.findViewById(R.id.text_num6),
                    include.findViewById(R.id.text_num7),
                )

                nums.forEach {
                    val value = it.tag as? Pair<Int, Boolean>
                    if (value != null && value.second) {
                        resultList.add(value.first)
                    }
                }
            }


            // Only the current type's key is overwritten, and the opposite list stays as stored.
            when (type) {
                Type.INCLUDE -> {
                    PPreferences.putObject(requireContext(), "include_lotto", resultList)
                }

                Type.EXCLUDE -> {
                    PPreferences.putObject(requireContext(), "exclude_lotto", resultList)
                }
            }

            lottoFragment.refreshData()
            dismiss()

        }



        return view
    }

    /**
     * The window exists by onStart. It is stretched to full width with wrapped height, and its
     * default background is removed.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setBackgroundDrawable(null)

    }

    /**
     * Labels one cell with its number and installs its toggle listener. It greys out and disables
     * the cell if the number is in reverseArr. It then marks the cell selected, adding to
     * selected_count, if the number is in arr, or unselected otherwise.
     */
    private fun checkIncludeExclude(
        textView: TextView,
        num: Int,
        arr: ArrayList<Double>,
        reverseArr: ArrayList<Double>
    ) {
        textView.text = num.toString()
        // The listener reads the tag at tap time, so it always sees the cell's current state.
        // Deselecting always succeeds, while selecting is refused with a toast once the cap is
        // reached. For example, in INCLUDE with 6 selected, tapping a grey cell changes nothing.
        textView.setOnClickListener {
            (it.tag as? Pair<Int, Boolean>)?.let { value ->
                if (value.second) {
                    it.tag = Pair(value.first, false)
                    it.setBackgroundResource(R.drawable.background_circle_lotto_number_gray)
                    selected_count--
                } else {
                    try {
                        if (type == Type.INCLUDE && selected_count >= 6) {
                            Toast.makeText(requireContext(), "더 이상 추가할 수 없습니다.", Toast.LENGTH_SHORT)
                                .show()
                        } else if (type == Type.EXCLUDE && selected_count >= 39) {
                            Toast.makeText(requireContext(), "더 이상 추가할 수 없습니다.", Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            it.tag = Pair(value.first, true)
                            it.setBackgroundResource(R.drawable.background_circle_primary)
                            selected_count++
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // Numbers chosen in the opposite list can't be picked here
        for (it in reverseArr) {
            if (num == it.toInt()) {
                textView.isEnabled = false
                // Resolves the theme's hint text colour to grey out a number the opposite list
                // already uses.
                val tv = TypedValue()
                requireContext().theme.resolveAttribute(android.R.attr.textColorHint, tv, true)
                val color = if (tv.resourceId != 0) tv.resourceId else tv.data
                textView.setTextColor(ContextCompat.getColor(requireContext(), color))
                break
            }
        }

        // `return` inside the inline forEach leaves checkIncludeExclude itself, so a matched
        // number skips the grey default below.
        arr.forEach {
            if (num == it.toInt()) {
                textView.setBackgroundResource(R.drawable.background_circle_primary)
                textView.tag = Pair(num, true)
                selected_count++
                return
            }
        }
        // Numbers not in the stored list start out unselected.
        textView.setBackgroundResource(R.drawable.background_circle_lotto_number_gray)
        textView.tag = Pair(num, false)

    }
}
