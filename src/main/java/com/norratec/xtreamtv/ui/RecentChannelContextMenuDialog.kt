/*
 * Shows a small popup with no title bar for one recent channel, placed beside the view it was
 * opened from, with a play action and a remove action. Each action closes the dialog and then
 * reports the channel to the caller's MenuActionCallback. All setup happens in onCreate: the
 * window feature is requested before the layout is set, the views are looked up only after the
 * layout exists, and the play action takes focus so a remote's directional keys can move between
 * the actions.
 */
package com.norratec.xtreamtv.ui

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norratec.xtreamtv.R
import com.norratec.xtreamtv.data.EpgChannel

class RecentChannelContextMenuDialog(
    context: Context,
    private val anchorView: View,
    private val channel: EpgChannel,
    private val callback: MenuActionCallback
) : Dialog(context) {

    /**
     * Each method receives the channel this dialog was built for, and runs only after the dialog
     * has been dismissed.
     */
    interface MenuActionCallback {
        fun onOpen(channel: EpgChannel)
        fun onRemove(channel: EpgChannel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The platform throws if a window feature is requested after content has been added, so
        // this line must stay before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_recent_channel_menu)

        // Position the dialog near the anchor view
        val location = IntArray(2)
        // The coordinates are screen-absolute, which matches the TOP or START gravity, so the x
        // and y offsets below count from the screen's top-left corner.
        anchorView.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        // Place the dialog's top-left corner at the anchor's horizontal center and upper quarter
        val width = anchorView.width
        val height = anchorView.height
        
        val layoutParams = window?.attributes
        layoutParams?.gravity = Gravity.TOP or Gravity.START
        // For an anchor at (100, 400) that is 200x120, the dialog's corner lands at (200, 430).
        layoutParams?.x = x + width / 2
        layoutParams?.y = y + height / 4
        window?.attributes = layoutParams

        // Setup view references
        val openView = findViewById<TextView>(R.id.action_open)
        val removeView = findViewById<TextView>(R.id.action_remove)

        // Setup icons and text
        openView.text = "Play Channel"
        removeView.text = "Remove from Recents"

        openView.setCompoundDrawablesRelative(
            getScaledDrawable(R.drawable.ic_action_open, 14),
            null, null, null
        )
        removeView.setCompoundDrawablesRelative(
            getScaledDrawable(R.drawable.ic_list_minus, 14),
            null, null, null
        )

        // Set click listeners
        openView.setOnClickListener {
            dismiss()
            callback.onOpen(channel)
        }

        removeView.setOnClickListener {
            dismiss()
            callback.onRemove(channel)
        }

        // Request focus to enable directional key support
        openView.requestFocus()
    }

    /**
     * Loads a drawable and sets its bounds to a square of the given size in dp
     */
    private fun getScaledDrawable(resId: Int, sizeDp: Int): Drawable? {
        if (resId == 0) return null
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        
        val density = context.resources.displayMetrics.density
        // For 14 dp at density 2.0, the bounds become 28x28 px; toInt drops any fractional pixel.
        val sizePx = (sizeDp * density).toInt()
        
        // setCompoundDrawablesRelative draws a drawable at the bounds it already has, so bounds
        // must be set here or the icon won't show at the intended size.
        drawable.setBounds(0, 0, sizePx, sizePx)
        return drawable
    }
}
