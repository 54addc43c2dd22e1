/*
 * Holds shared Kotlin extension helpers: per-class loggers, nullable values pushed through
 * BehaviorSubjects by wrapping them, and JSON array to list conversion. It also covers Base64 and
 * hex encoding, adapter and data-binding helpers, and activity or fragment shortcuts for a
 * progress bar and a styled snackbar. The fragment variants forward to the host activity and do
 * nothing while the fragment is detached. The @JvmName functions give Java callers plain static
 * entry points to the same extensions.
 */
package kr.peldezo

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Base64
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.ixrotix.base.R
import com.ixrotix.base.util.PViewUtil
import com.ixrotix.base.view.PBaseAdapter

import io.reactivex.rxjava3.subjects.BehaviorSubject

import kr.peldezo.util.Logger
import kr.peldezo.view.SMProgressBar

import org.json.JSONArray
import org.json.JSONException

/**
 * Any
 */
val Any.logger: Logger
    get() {
        // A new Logger is created on each access and named after the receiver's runtime class, so
        // a subclass logs under its own name.
        return Logger(this::class.java.simpleName)
    }

@JvmName("getLoggerOf") fun Any.getLogger(): Logger = logger

@JvmName("getLoggerFor") fun getLogger(any: Any): Logger = any.logger
//-----------------------------------------------------------------------------
/**
 * BehaviorSubject
 */

fun <T : Any?> BehaviorSubject<Wrapper<T>>.onNextNullable(value: T?) {
    // RxJava subjects reject null items, so the value is wrapped, and the wrapper itself is never
    // null.
    onNext(Wrapper(value))
}

fun <T : Any?> BehaviorSubject<Wrapper<T>>.getWrapperValue(): T? {
    // Returns null both when the subject has no value yet and when the wrapped value is null;
    // callers can't tell the two cases apart.
    return value?.value
}

@JvmName("onNextNullableTo") fun <T : Any?> onNextNullable(subject: BehaviorSubject<Wrapper<T>>, value: T?) = subject.onNextNullable(value)

@JvmName("getWrapperValueOf") fun <T : Any?> getWrapperValue(subject: BehaviorSubject<Wrapper<T>>): T? = subject.getWrapperValue()
//-----------------------------------------------------------------------------

/**
 * List
 */
@Throws(JSONException::class)
fun JSONArray.toMutableList(): MutableList<Any?> {
    val count = length()
    // Elements are read with get, so a JSON null comes back as JSONObject.NULL rather than Kotlin
    // null; an empty array gives an empty list.
    return (0 until count).mapTo(ArrayList(count)) { get(it) }
}
//-----------------------------------------------------------------------------

/**
 * String
 */
fun String.toBase64String(): String {
    // Encodes the string's UTF-8 bytes, and NO_WRAP keeps line breaks out of the output.
    return Base64.encodeToString(toByteArray(), Base64.NO_WRAP)
}

fun String.base64Decoding(): ByteArray {
    // Android's Base64.decode throws IllegalArgumentException on malformed input.
    return Base64.decode(this.toByteArray(), Base64.NO_WRAP)
}
//-----------------------------------------------------------------------------
/**
 * ByteArray
 */
fun ByteArray.toBase64String(): String {
    return Base64.encodeToString(this, Base64.NO_WRAP)
}

fun ByteArray.toHexString(): String {
    val HEX_CHARS = "0123456789ABCDEF".toCharArray()
    val result = StringBuffer()

    forEach {
        val octet = it.toInt()
        // Masking before the shift keeps a negative byte's sign bits out of the index. For
        // example, byte -1 gives (-1 and 0xF0) ushr 4 = 15 and -1 and 0x0F = 15, which yields
        // "FF".
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result.append(HEX_CHARS[firstIndex])
        result.append(HEX_CHARS[secondIndex])
    }

    // The lookup table is uppercase, so this lowercases the final result, e.g. "ff".
    return result.toString().lowercase()
}
//-----------------------------------------------------------------------------
/**
 * Hex String
 */
fun String.toByteArrayFromHexString(): ByteArray {
    // Reads two hex digits per byte in either case and expects an even length; e.g. "1aFF" gives
    // bytes 0x1A and 0xFF.
    val len = length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        data[i / 2] =
            ((Character.digit(this[i], 16) shl 4) + Character.digit(this[i + 1], 16)).toByte()
        i += 2
    }
    return data
}
//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------
/**
 * Adapter
 */
val AdapterView<*>.pAdapter: PBaseAdapter?
    get() = adapter as? PBaseAdapter

/**
 * Null when no adapter is set or when the adapter isn't a PBaseAdapter.
 */
val AutoCompleteTextView.pAdapter: PBaseAdapter?
    get() = adapter as? PBaseAdapter

/**
 * Reuses convertView when the list supplies one. Otherwise it inflates the layout without a parent
 * and stores its data binding in the view's tag, where callers can fetch it back. A recycled view
 * keeps the tag it got when first inflated.
 */
fun BaseAdapter.setBinding(context: Context, convertView: View?, layoutIdRes: Int): View {
    var cv = convertView

    if (cv == null) {
        cv = LayoutInflater.from(context).inflate(layoutIdRes, null).also {
            it.tag = DataBindingUtil.bind<ViewDataBinding>(it)
        }
    }

    return cv
}
//-----------------------------------------------------------------------------
val Activity.rootView: View
    get() = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)

/**
 * rootView is the first child of the content frame, so setContentView must have run before it is
 * read.
 */
@JvmName("getRootViewOf") fun getRootView(activity: Activity): View = activity.rootView
//-----------------------------------------------------------------------------
/**
 * progress bar
 */
fun Activity.showProgressBar() = SMProgressBar.show(this@showProgressBar)

fun Activity.closeProgressBar() = SMProgressBar.dismiss()

fun Fragment.showProgressBar() {
    // activity is null while the fragment is detached, and then nothing is shown.
    activity?.showProgressBar()
}

fun Fragment.closeProgressBar() {
    activity?.closeProgressBar()
}

@JvmName("showProgressBarOf") fun showProgressBar(fragment: Fragment) = fragment.showProgressBar()

@JvmName("closeProgressBarOf") fun closeProgressBar(fragment: Fragment) = fragment.closeProgressBar()
//-----------------------------------------------------------------------------
/**
 * snackbar show
 * [bottomMargin] 위로 올릴 값 (dp)
 */
fun Activity.showSnackbar(message: String, bottomMargin: Float, actionText: String?, listener: View.OnClickListener?) {
    // The snackbar is anchored to rootView, so the activity needs its content view set first.
    val sb = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
        .setAction(actionText, listener)

    // The dp value is converted to pixels and added to the snackbar's existing bottom margin
    // rather than replacing it.
    val params: ViewGroup.MarginLayoutParams = sb.view.layoutParams as ViewGroup.MarginLayoutParams
    params.setMargins(
        params.leftMargin,
        params.topMargin,
        params.rightMargin,
        params.bottomMargin + PViewUtil.convertDpToPixel(bottomMargin, this).toInt()
    )

    // Assigning the params back applies the changed margin to the view.
    sb.view.layoutParams = params
    // The text colour and 16 dp size are fixed here, whatever the theme.
    sb.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.parseColor("#BFBFBF"))
    sb.view.findViewById<TextView>(R.id.snackbar_text).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)

    sb.show()
}

fun Activity.showSnackbarOnlyMessage(message: String, bottomMargin: Float) {
    // Passing null action text and listener leaves the snackbar with no action button.
    showSnackbar(message, bottomMargin, null, null)
}

fun Activity.showSnackbarOnlyMessage(message: String) {
    showSnackbarOnlyMessage(message, 0F)
}

/**
 * Evaluates to null and shows nothing when the fragment is detached.
 */
fun Fragment.showSnackbar(message: String, bottomMargin: Float, actionText: String?, listener: View.OnClickListener?) =
    activity?.showSnackbar(message, bottomMargin, actionText, listener)
fun Fragment.showSnackbarOnlyMessage(message: String, bottomMargin: Float) =
    activity?.showSnackbarOnlyMessage(message, bottomMargin)
fun Fragment.showSnackbarOnlyMessage(message: String) =
    activity?.showSnackbarOnlyMessage(message)
//-----------------------------------------------------------------------------
