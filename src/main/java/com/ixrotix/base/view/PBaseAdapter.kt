/*
 * Base list adapter whose data may be a JSONArray, a List or an Array. getCount and getItem test
 * those types in that order and treat any other object as empty. setBinding inflates an item
 * layout and keeps its data binding in the view's tag.
 */
package com.ixrotix.base.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class PBaseAdapter(val context: Context, open var list: Any) : BaseAdapter(), Filterable {

    /**
     * For example, a JSONArray of 3 objects gives 3, and a String gives 0.
     */
    override fun getCount(): Int {
        (list as? JSONArray)?.run {
            return length()
        }
        (list as? List<*>)?.run {
            return size
        }
        (list as? Array<*>)?.run {
            return size
        }
        return 0
    }

    override fun getItem(position: Int): Any? {
        (list as? JSONArray)?.run {
            return get(position)
        }
        (list as? List<*>)?.run {
            return get(position)
        }
        (list as? Array<*>)?.run {
            return get(position)
        }
        return null
    }

    /**
     * Returns null when list is not a JSONArray, and throws JSONException when the element at
     * position is not a JSON object.
     */
    @Throws(JSONException::class)
    fun getJSONItem(position: Int): JSONObject? {
        (list as? JSONArray)?.run {
            return getJSONObject(position)
        }
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getFilter(): Filter {
        TODO("not implemented")
    }

    fun setBinding(convertView: View?, layoutIdRes: Int): View? {
        return setBinding(convertView, layoutIdRes, true)
    }

    fun setBinding(convertView: View?, layoutIdRes: Int, useRecycle: Boolean): View? {
        var view = convertView
        // 뷰가 없거나 재활용을 하지않는 경우에는 binding을 새로 생성함
        if(view == null || !useRecycle) {
            val inflater = LayoutInflater.from(context)
            // Inflating without a parent means the item root's layout_* attributes are not
            // applied.
            view = inflater.inflate(layoutIdRes, null)
            view.tag = DataBindingUtil.bind<ViewDataBinding>(view)
        }

        // A reused convertView is returned unchanged and still carries the binding stored in its
        // tag earlier.
        return view
    }
}
