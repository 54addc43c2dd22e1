/*
 * Shows an analysis dialog for one lotto draw, read from a JSON object kept in the arguments. It
 * has a text summary built from counts in the object's "detail", and a 7-column grid of the
 * numbers 1–45 on which the six winning numbers are circled and joined in order. The circles and
 * lines are drawn on a bitmap sized to image_canvas, inside a Handler callback posted 200 ms after
 * the view is inflated. onDestroyView drops that callback if it is still pending, and onStart
 * makes the window full width with wrapped height.
 */
package com.ixrotix.lotto.ui.draw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.ixrotix.lotto.R

import org.json.JSONObject

class DrawLottoAnalysisDialogFragment : DialogFragment() {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private val drawingHandler = Handler()

    /**
     * This must be assigned before the view is created. It is kept in the arguments, so a dialog
     * that is restored (after a rotation) still has it.
     */
    var data: JSONObject
        get() = JSONObject(requireArguments().getString("data")!!)
        set(value) { arguments = Bundle().apply { putString("data", value.toString()) } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_draw_lotto_analysis_dialog, container).apply {
            findViewById<TextView>(R.id.toolbar_title).text = "번호 분석 (${data.getString("drw_no")}회차)"

            val detail = data.getJSONObject("detail")
            // The odd/even, low/high and range lines report only the length of each detail array,
            // not its contents. A missing key or a non-integer "sum" or "unit_sum" makes getInt or
            // getJSONArray throw JSONException.
            val text_sum =
                "총 합 : ${detail.getInt("sum")}" +
                "\n끝수 합 : ${detail.getInt("unit_sum")}" +
                "\n홀수/짝수 : ${detail.getJSONArray("odd").length()}/${detail.getJSONArray("even").length()}" +
                "\n저/고 : ${detail.getJSONArray("low").length()}/${detail.getJSONArray("high").length()}" +
                "\n\n1-10 구간 : ${detail.getJSONArray("yellow").length()}" +
                "\n11-20 구간 : ${detail.getJSONArray("blue").length()}" +
                "\n21-30 구간 : ${detail.getJSONArray("red").length()}" +
                "\n31-40 구간 : ${detail.getJSONArray("gray").length()}" +
                "\n41-45 구간 : ${detail.getJSONArray("green").length()}"
            findViewById<TextView>(R.id.text_analysis).text = text_sum

            val vgPatternLines = arrayListOf(
                findViewById<View>(R.id.layout_pattern_line_1),
                findViewById<View>(R.id.layout_pattern_line_2),
                findViewById<View>(R.id.layout_pattern_line_3),
                findViewById<View>(R.id.layout_pattern_line_4),
                findViewById<View>(R.id.layout_pattern_line_5),
                findViewById<View>(R.id.layout_pattern_line_6),
                findViewById<View>(R.id.layout_pattern_line_7))
            for(i in 0 until 7) {
                val vgLine = vgPatternLines[i]
                // Row i shows base+1 through base+7. Row 0 shows 1–7, and row 6 would show 43–49.
                val base = i * 7
                vgLine.findViewById<TextView>(R.id.text_num1).text = (base + 1).toString()
                vgLine.findViewById<TextView>(R.id.text_num2).text = (base + 2).toString()
                vgLine.findViewById<TextView>(R.id.text_num3).text = (base + 3).toString()
                vgLine.findViewById<TextView>(R.id.text_num4).text = (base + 4).toString()
                vgLine.findViewById<TextView>(R.id.text_num5).text = (base + 5).toString()
                vgLine.findViewById<TextView>(R.id.text_num6).text = (base + 6).toString()
                vgLine.findViewById<TextView>(R.id.text_num7).text = (base + 7).toString()

                // Only 43, 44 and 45 stay visible in the last row. INVISIBLE rather than GONE
                // keeps the hidden cells' space, so the three numbers stay aligned with the
                // columns above.
                if(i == 6) {
                    vgLine.findViewById<TextView>(R.id.text_num4).visibility = View.INVISIBLE
                    vgLine.findViewById<TextView>(R.id.text_num5).visibility = View.INVISIBLE
                    vgLine.findViewById<TextView>(R.id.text_num6).visibility = View.INVISIBLE
                    vgLine.findViewById<TextView>(R.id.text_num7).visibility = View.INVISIBLE
                }
            }

            // The delay lets image_canvas be laid out first. While its width or height is still 0,
            // createBitmap throws, and the catch below closes the dialog. A view destroyed before
            // then is not drawn.
            drawingHandler.postDelayed({
                try {
                    val bitmapCanvas = Bitmap.createBitmap(findViewById<ImageView>(R.id.image_canvas).width, findViewById<ImageView>(R.id.image_canvas).height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmapCanvas)
                    findViewById<ImageView>(R.id.image_canvas).setImageBitmap(bitmapCanvas)

                    val paint = Paint()
                    // The default paint style is FILL, so drawArc below, with useCenter true and a
                    // full 360°, draws a solid disc of radius 20 px.
                    paint.strokeWidth = 6f
                    paint.color = ContextCompat.getColor(requireContext(), R.color.colorPrimary)

                    // Locate each winning number in the 7-column grid and connect the cell centres
                    var pre_x: Int? = null
                    var pre_y: Int? = null
                    for(i in 1..6) {
                        // Each read of data parses the argument string into a new JSONObject.
                        val winNo = data.getInt("win_no$i")
                        // Multiples of 7 belong to the row above. For 14: 14/7 = 2, and the
                        // remainder 0 lowers the row to 1 and selects the else branch (text_num7),
                        // which shows 14. For 15: row 2 and text_num1, which shows 15.
                        var lineIdx = (winNo / 7)
                        if(winNo % 7 == 0) lineIdx -= 1
                        val lineView = vgPatternLines[lineIdx]
                        val targetView = when(winNo % 7) {
                            1 -> lineView.findViewById<TextView>(R.id.text_num1)
                            2 -> lineView.findViewById<TextView>(R.id.text_num2)
                            3 -> lineView.findViewById<TextView>(R.id.text_num3)
                            4 -> lineView.findViewById<TextView>(R.id.text_num4)
                            5 -> lineView.findViewById<TextView>(R.id.text_num5)
                            6 -> lineView.findViewById<TextView>(R.id.text_num6)
                            else -> lineView.findViewById<TextView>(R.id.text_num7)
                        }

                        // getDrawingRect gives bounds in targetView's own coordinates. The two
                        // offsets shift them first into the row, then into the row's parent.
                        val rect = Rect()
                        targetView.getDrawingRect(rect)
                        (lineView as ViewGroup).offsetDescendantRectToMyCoords(targetView, rect)
                        (lineView.parent as ViewGroup).offsetDescendantRectToMyCoords(lineView, rect)

                        // Centre of the cell, in the coordinates of the row's parent.
                        val x = (rect.right - rect.left) / 2 + rect.left
                        val y = (rect.bottom - rect.top) / 2 + rect.top

                        // The first number gets only a circle, and each later number is joined to
                        // the previous centre. The path therefore follows the win_no1…win_no6
                        // order, not numeric order.
                        if(pre_x != null && pre_y != null) {
                            canvas.drawLine(pre_x.toFloat(), pre_y.toFloat(), x.toFloat(), y.toFloat(), paint)
                        }
                        canvas.drawArc(x - 20f, y - 20f, x + 20f, y + 20f, 0f, 360f, true, paint)

                        pre_x = x
                        pre_y = y
                    }
                } catch (e: Exception) {
                    // This also catches a missing win_no key and a number of 0 or less or above
                    // 49, which gives a row index outside 0–6. In each case the dialog closes.
                    e.printStackTrace()
                    dismiss()
                }
            }, 200)

            findViewById<AppCompatButton>(R.id.btn_close).setOnClickListener {
                dismiss()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // A null drawable removes the default dialog window background, so only the layout's own
        // background shows.
        dialog?.window?.setBackgroundDrawable(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The null token clears every pending callback on this handler, so the delayed drawing
        // never runs against a destroyed view.
        drawingHandler.removeCallbacksAndMessages(null)
    }
}
