/*
 * Shows a message dialog with one OK button that only closes it, and returns the shown dialog so
 * callers can add listeners.
 */
package com.ixrotix.base.view

import android.content.Context
import androidx.appcompat.app.AlertDialog

object PAlertDialog {
    fun showAlertDialog(context: Context, message: String?): AlertDialog =
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
}
