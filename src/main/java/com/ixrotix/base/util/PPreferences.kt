package com.ixrotix.base.util

import android.content.Context
import com.google.gson.Gson

/**
 * SharedPreferences with objects kept as JSON through Gson: a stored list of numbers reads back
 * as ArrayList<Double>.
 */
object PPreferences {
    const val NAME = "p_preferences"
    private val gson = Gson()

    private fun prefs(context: Context) = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getInt(context: Context, key: String, defValue: Int): Int = prefs(context).getInt(key, defValue)

    fun putInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    fun getObject(context: Context, key: String): Any? =
        prefs(context).getString(key, null)?.let { gson.fromJson(it, Any::class.java) }

    fun putObject(context: Context, key: String, value: Any?) {
        prefs(context).edit().putString(key, gson.toJson(value)).apply()
    }
}
