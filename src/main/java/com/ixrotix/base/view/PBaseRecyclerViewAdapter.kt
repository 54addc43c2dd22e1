/*
 * Base RecyclerView adapter that builds every view holder from one optional layout resource and
 * ignores viewType. Subclasses supply binding and the item count.
 */
package com.ixrotix.base.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class PBaseRecyclerViewAdapter : RecyclerView.Adapter<PBaseViewHolder> {
    private var resource: Int? = null

    constructor() {

    }

    constructor(resource: Int) {
        this.resource = resource
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = this.resource?.run {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(this, parent, false)
        PBaseViewHolder(view)
    } ?: run {
        val view = View(parent.context)
        PBaseViewHolder(view)
    }
}
