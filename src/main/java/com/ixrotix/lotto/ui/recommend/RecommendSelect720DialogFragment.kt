/*
 * Shows a dialog of the ten digits 1 to 9 and 0 in two rows of five. The user marks digits for
 * either an include set or an exclude set, and the sets are stored in PPreferences under
 * "include_720" and "exclude_720". The caller must set type and fragment before the dialog is
 * shown. Each digit view keeps its own state in its tag as a Pair of the digit and a checked flag.
 * The apply button reads those tags back, saves the result and calls fragment.refreshData before
 * dismissing.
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
import kr.peldezo.getLogger

class RecommendSelect720DialogFragment :
    DialogFragment() {

    /**
     * Both buttons call refreshData on this fragment, so it must be assigned before either button
     * is tapped.
     */
    lateinit var fragment: Recommend720Fragment
    /**
     * Counts the checked digits across both rows, including those checked from stored data during
     * setup, so the selection limits also count preloaded choices.
     */
    var selected_count = 0
    /**
     * Chooses which stored list is edited, and which opposite list disables digits.
     */
    lateinit var type: Type

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(
            R.layout.fragment_recommend_select_720_dialog,
            container, true
        )
        // Without a type there is no list to edit, so the dialog closes at once instead of
        // showing.
        if (!::type.isInitialized) {
            dismiss() // 일반적인 방법으로 들어왔다면 type이 없을 수 없다.
            return null
        }

        // first -> 처리 대상
        // second -> 함께 처리 해야 되는 대상(first에서 처리되면 second는 처리 불가)
        val (first, second) = when (type) {
            // For INCLUDE, the include list is edited and any digit already excluded is shown
            // disabled; EXCLUDE swaps the two lists.
            Type.INCLUDE -> {
                layout.findViewById<TextView>(R.id.toolbar_title).text =
                    getString(R.string.title_recommend_include_number)
                (PPreferences.getObject(
                    requireContext(),
                    "include_720"
                ) as? ArrayList<Double>
                    ?: arrayListOf()) to
                        (PPreferences.getObject(
                            requireContext(),
                            "exclude_720"
                        ) as? ArrayList<Double>
                            ?: arrayListOf())
            }

            Type.EXCLUDE -> {
                layout.findViewById<TextView>(R.id.toolbar_title).text =
                    getString(R.string.title_recommend_exclude_number)
                (PPreferences.getObject(
                    requireContext(),
                    "exclude_720"
                ) as? ArrayList<Double>
                    ?: arrayListOf()) to
                        (PPreferences.getObject(
                            requireContext(),
                            "include_720"
                        ) as? ArrayList<Double>
                            ?: arrayListOf())
            }
        }

        getLogger(this).info("############################### ${first.toString()}")
        val lineArr = arrayOf<View>(
            layout.findViewById(R.id.include),
            layout.findViewById(R.id.include2)
        )
        // Row k shows digits k*5+1 to k*5+5: row 0 is 1 to 5, and row 1 is 6 to 9 and then 0 in
        // place of 10.
        for (k in 0 until 2) {
            var count = k * 5
            var num1 = count + 1
            var num2 = count + 2
            var num3 = count + 3
            var num4 = count + 4
            var num5 = if (count + 5 == 10) 0 else count + 5 // 10번은 0으로 표시
            checkIncludeExclude(
                lineArr[k].findViewById<TextView>(R.id.text_num1), num1, first, second
            )
            checkIncludeExclude(
                lineArr[k].findViewById<TextView>(R.id.text_num2), num2, first, second
            )
            checkIncludeExclude(
                lineArr[k].findViewById<TextView>(R.id.text_num3), num3, first, second
            )
            checkIncludeExclude(
                lineArr[k].findViewById<TextView>(R.id.text_num4), num4, first, second
            )
            checkIncludeExclude(
                lineArr[k].findViewById<TextView>(R.id.text_num5), num5, first, second
            )
        }
        // 닫기
        layout.findViewById<AppCompatButton>(R.id.btn_close).setOnClickListener {
            fragment.refreshData()
            dismiss()
        }
        // 확인
        layout.findViewById<AppCompatButton>(R.id.btn_apply).setOnClickListener {
            // Collects the digit of every view whose tag flag is true, in display order; with 3
            // and 0 checked the list is [3, 0].
            var result_list = arrayListOf<Any?>()
            for (k in lineArr.indices) { // 좌우측 전체(10개)
                for (l in 0 until 5) { // 각 줄(5개)
                    var view = when (l) {
                        0 -> lineArr[k].findViewById<TextView>(R.id.text_num1)
                        1 -> lineArr[k].findViewById<TextView>(R.id.text_num2)
                        2 -> lineArr[k].findViewById<TextView>(R.id.text_num3)
                        3 -> lineArr[k].findViewById<TextView>(R.id.text_num4)
                        else -> lineArr[k].findViewById<TextView>(R.id.text_num5)
                    }
                    (view.tag as? Pair<*, *>)?.let {
                        if (it.second as Boolean) { // 체크 되었다면
                            result_list.add(it.first) // 최종 List에 추가한다.
                        }
                    }
                }
            }

            // Only the list for the current type is overwritten, and the opposite list stays as
            // stored.
            when (type) {
                Type.INCLUDE -> {
                    PPreferences.putObject(
                        requireContext(), "include_720",
                        result_list
                    )
                }

                Type.EXCLUDE -> {
                    PPreferences.putObject(
                        requireContext(), "exclude_720",
                        result_list
                    )
                }
            }
            fragment.refreshData()
            dismiss()
        }
        return layout
    }

    override fun onStart() {
        super.onStart()

        // Uses the full width and the content's height, and clears the window background so the
        // layout's own drawable is what shows.
        dialog?.let { dialog ->
            // set size
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // to use custom view
            dialog.window?.setBackgroundDrawable(null)
        }
    }

    /**
     * Sets up one digit view by showing its number and wiring its toggle. A digit found in
     * not_list is disabled. A digit found in list starts checked and adds one to selected_count;
     * any other digit starts unchecked.
     */
    private fun checkIncludeExclude(target_textview: TextView, target: Int, list: ArrayList<Double>, not_list: ArrayList<Double>) {
        target_textview.text = target.toString()
        // 선택 및 해제, 이벤트 설정
        target_textview.setOnClickListener {
            (it.tag as? Pair<*, *>)?.let { pair ->
                if (pair.second as Boolean) { // 선택된 상태
                    // Unchecking is always allowed and frees one slot under the limit.
                    it.tag = Pair(pair.first, false)
                    it.setBackgroundResource(R.drawable.background_circle_lotto_number_gray)
                    selected_count--
                } else if (!(pair.second as Boolean)) { // 해제 상태
                    try {
                        // INCLUDE allows at most 6 checked digits, so with 6 already checked a
                        // seventh tap only shows a toast.
                        if(type == Type.INCLUDE && selected_count >= 6) { // 이미 6개를 선택했다면
                            Toast.makeText(
                                requireContext(),
                                "더 이상 추가할 수 없습니다.",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else if(type == Type.EXCLUDE && selected_count >= 9) { // 이미 9개를 선택했다면
                            Toast.makeText(
                                requireContext(),
                                "더 이상 추가할 수 없습니다.",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            it.tag = Pair(pair.first, true)
                            it.setBackgroundResource(R.drawable.background_circle_primary)
                            selected_count++
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // 배제 가능 여부 체크
        for (z in not_list) {
            if (target == z.toInt()) {
                target_textview.apply {
                    // A disabled view does not fire its click listener, so a digit in the opposite
                    // list cannot be toggled here.
                    isEnabled = false
                    var typedValue = TypedValue()
                    requireContext().theme.resolveAttribute(
                        android.R.attr.textColorHint,
                        typedValue,
                        true
                    )
                    // Uses the resource id when the hint color attribute resolves to a resource,
                    // and otherwise uses the raw data value.
                    val color = if (typedValue.resourceId != 0) typedValue.resourceId else typedValue.data
                    setTextColor(ContextCompat.getColor(requireContext(), color))
                }
                // One match is enough to disable the view, so the loop stops there.
                break
            }
        }

        // 선택 여부 설정
        for (z in list) {
            if (target == z.toInt()) {
                target_textview.setBackgroundResource(R.drawable.background_circle_primary)
                target_textview.tag = Pair(target, true)
                // The early return skips the unchecked default below, so a matched digit keeps its
                // checked tag.
                selected_count++
                return
            }
        }
        // A digit not in list gets the unchecked tag, which the click handler and the apply button
        // both rely on.
        target_textview.setBackgroundResource(R.drawable.background_circle_lotto_number_gray)
        target_textview.tag = Pair(target, false)
    }

    /**
     * Selects whether the dialog edits the include set or the exclude set, and with it the
     * selection limit of 6 or 9.
     */
    enum class Type {
        INCLUDE, EXCLUDE
    }
}
