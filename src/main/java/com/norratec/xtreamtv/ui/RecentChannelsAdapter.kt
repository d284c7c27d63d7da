/*
 * Binds a list of recent EpgChannel entries to RecyclerView cells, each showing the channel name
 * and a logo loaded with Coil. ListAdapter diffs each submitted list on a background thread with
 * diffCallback. Each bind attaches click, long-click and focus listeners that forward the bound
 * channel to the constructor callbacks. Focus enlarges and raises a cell and marks its name
 * selected. Each bind ends by applying the focused or unfocused look at once, because a recycled
 * view can already hold focus without a focus change firing.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.withTranslation
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import com.norratec.xtreamtv.R
import com.norratec.xtreamtv.data.EpgChannel

/**
 * Adapter for displaying recently watched channels in a RecyclerView.
 */
class RecentChannelsAdapter(
    private val onChannelClick: (EpgChannel) -> Unit,
    private val onChannelFocus: (EpgChannel) -> Unit,
    private val onChannelLongClick: (View, EpgChannel) -> Unit
) : ListAdapter<EpgChannel, RecentChannelsAdapter.ViewHolder>(diffCallback) {

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<EpgChannel>() {
            // Rows are matched by id, so a channel whose name or logo changed keeps its row and is
            // rebound rather than removed and re-inserted.
            override fun areItemsTheSame(oldItem: EpgChannel, newItem: EpgChannel): Boolean = oldItem.id == newItem.id
            // Uses EpgChannel's equals, so any differing property triggers a rebind of that row.
            override fun areContentsTheSame(oldItem: EpgChannel, newItem: EpgChannel): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself; attaching here would
        // throw when the view is later added again.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recent_channel, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = getItem(position)
        
        holder.name.text = channel.name
        
        // Text placeholder shown when there is no logo or it fails to load
        val context = holder.itemView.context
        // A fresh placeholder is made on every bind, even when the logo later loads.
        val textPlaceholder = TextPlaceholderDrawable(context, channel.name)
        
        // With a logo URL, the placeholder is only the error drawable and is shown when loading
        // fails; a null or blank URL goes straight to the placeholder.
        if (!channel.logoUrl.isNullOrBlank()) {
            holder.logo.load(channel.logoUrl) {
                crossfade(true)
                error(textPlaceholder)
            }
        } else {
            // A logo load still pending from this holder's previous channel is cancelled, so it
            // can't replace the placeholder later.
            holder.logo.dispose()
            holder.logo.setImageDrawable(textPlaceholder)
        }

        holder.itemView.setOnClickListener {
            onChannelClick(channel)
        }

        // Returning true consumes the long press, so no click is also delivered to onChannelClick.
        holder.itemView.setOnLongClickListener { view ->
            onChannelLongClick(view, channel)
            true
        }

        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            holder.name.isSelected = hasFocus
            if (hasFocus) {
                view.animate()
                    .scaleX(1.2f)
                    .scaleY(1.2f)
                    .setDuration(250)
                    .start()
                view.elevation = 10f
                // onChannelFocus fires on every focus gain, and also from the bind below when a
                // recycled cell already has focus.
                onChannelFocus(channel)
            } else {
                view.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(250)
                    .start()
                view.elevation = 0f
            }
        }

        // Scale views immediately if currently focused
        if (holder.itemView.hasFocus()) {
            holder.name.isSelected = true
            holder.itemView.scaleX = 1.2f
            holder.itemView.scaleY = 1.2f
            holder.itemView.elevation = 10f
            onChannelFocus(channel)
        } else {
            holder.name.isSelected = false
            holder.itemView.scaleX = 1.0f
            holder.itemView.scaleY = 1.0f
            holder.itemView.elevation = 0f
        }
    }

    /**
     * Draws the given text in black, centered on a transparent 320x180 bitmap.
     */
    private fun createTextPlaceholder(context: Context, text: String): Drawable {
        // Builds a fixed 320x180 bitmap whatever the screen density, so its on-screen size depends
        // on how the ImageView scales it.
        val width = 320
        val height = 180
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // Transparent background
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val textPaint = TextPaint().apply {
            color = Color.BLACK
            textSize = 30f
            isAntiAlias = true
        }
        
        // App font, falling back to the default bold typeface
        try {
            // If the font resource can't be loaded, getFont's null result or thrown exception both
            // fall back to the default bold typeface.
            val typeface = androidx.core.content.res.ResourcesCompat.getFont(context, R.font.app_font_family)
            textPaint.typeface = typeface ?: android.graphics.Typeface.DEFAULT_BOLD
        } catch (e: Exception) {
            textPaint.typeface = android.graphics.Typeface.DEFAULT_BOLD
        }

        // 320 - 40 gives 280 px per line, and StaticLayout wraps longer names onto more lines.
        val textWidth = width - 40 // 20px padding on each side
        val staticLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, textWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, 1.0f)
            .setIncludePad(false)
            .build()

        // If the wrapped text is 70 px tall, it starts at y = 55, centring it vertically; text
        // taller than 180 px gives a negative offset and is clipped.
        val yOffset = (height - staticLayout.height) / 2f
        
        canvas.withTranslation(20f, yOffset) {
            staticLayout.draw(this)
        }

        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * The views are looked up once per cell, so binding doesn't search the view tree each time.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.channel_name)
        val logo: ImageView = view.findViewById(R.id.channel_logo)
    }
}
