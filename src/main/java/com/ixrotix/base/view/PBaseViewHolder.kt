/*
 * Plain holder that only wraps the item view for the base RecyclerView adapter.
 */
package com.ixrotix.base.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class PBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

}
