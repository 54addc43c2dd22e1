/*
 * Shows a modal spinner dialog that can't be cancelled, with an optional white caption underneath.
 * The companion keeps at most one instance: show dismisses any current dialog before it creates
 * and shows a new one, and dismiss closes it and clears the reference. The dialog builds its own
 * view in init, with no layout file.
 */
package kr.peldezo.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class SMProgressBar constructor(context: Context, message: String? = null) : Dialog(context) {

    companion object {

        /**
         * Holds the dialog, and through it its Context, until dismiss is called.
         */
        private var mProgressBar: SMProgressBar? = null

        fun show(context: Context, message: String? = null) {
            mProgressBar?.dismiss()
            mProgressBar = SMProgressBar(context, message)
            mProgressBar?.setCancelable(false)
            mProgressBar?.show()
        }

        fun dismiss() {
            mProgressBar?.dismiss()
            mProgressBar = null
        }
    }

    init {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Dims the screen behind the dialog, while the transparent background leaves only the
        // spinner and the text visible.
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL

        val progressBar = ProgressBar(context)
        root.addView(progressBar)

        // A null message adds no TextView, which leaves only the spinner.
        message?.let {
            message.run {
                val tv = TextView(context)
                tv.text = message
                tv.setTextColor(Color.WHITE)
                tv.gravity = Gravity.CENTER
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                root.addView(tv)
            }
        }
        this.setContentView(root)
    }
}
