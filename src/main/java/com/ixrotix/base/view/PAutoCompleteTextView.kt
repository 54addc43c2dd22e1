/*
 * Auto-complete text view that offers suggestions for any input length.
 */
package com.ixrotix.base.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatAutoCompleteTextView

class PAutoCompleteTextView : AppCompatAutoCompleteTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attr: AttributeSet) : super(context, attr)
    constructor(context: Context, attr: AttributeSet, defStyleAttr: Int) : super(context, attr, defStyleAttr)
    /**
     * Returning true ignores the threshold, so filtering runs even when the field is empty.
     */
    override fun enoughToFilter() = true
}
