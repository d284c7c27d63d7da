/*
 * Base RecyclerView holder whose subclasses fill their views in bind().
 */
package com.norratec.xtreamtv.utils

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseVH(v: View) : RecyclerView.ViewHolder(v) {
    abstract fun bind()
}
