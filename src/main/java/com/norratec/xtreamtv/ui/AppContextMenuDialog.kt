/*
 * Shows a small untitled menu beside the app card that opened it, offering Open, Move and a
 * favorite toggle for one item. Each action dismisses the dialog first, then passes the item to
 * the callback. The favorite label and icon come from isFavorite, which is fixed at construction,
 * so a dialog shown after a toggle must be built with the new value.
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
import com.norratec.xtreamtv.models.AppItemData

class AppContextMenuDialog(
    context: Context,
    private val anchorView: View,
    private val appItem: AppItemData,
    private val isFavorite: Boolean,
    private val callback: MenuActionCallback
) : Dialog(context) {

    interface MenuActionCallback {
        fun onOpen(app: AppItemData)
        fun onMove(app: AppItemData)
        fun onToggleFavorite(app: AppItemData)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_app_context_menu)

        // Position the dialog beside the anchor view
        val location = IntArray(2)
        // Gives screen coordinates, matching the window offsets set below.
        anchorView.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]
        val width = anchorView.width
        val height = anchorView.height

        val layoutParams = window?.attributes
        // With TOP|START gravity, x and y become offsets from the screen's top-left corner.
        layoutParams?.gravity = Gravity.TOP or Gravity.START
        // A card at x=100 with width 200 puts the menu at x=280.
        layoutParams?.x = x + width - 20  // Slightly inside the right edge of the card
        // A card at y=50 with height 120 puts the menu at y=80.
        layoutParams?.y = y + (height / 4) // A quarter of the way down the card
        window?.attributes = layoutParams

        val openBtn = findViewById<TextView>(R.id.action_open)
        val moveBtn = findViewById<TextView>(R.id.action_move)
        val favBtn = findViewById<TextView>(R.id.action_favorite)

        openBtn.text = "Open"
        moveBtn.text = "Move"
        favBtn.text = if (isFavorite) "Remove from Favorites" else "Add to favorites"

        // setCompoundDrawablesRelative uses each drawable's own bounds, which getScaledDrawable
        // sets; the icon goes at the start side.
        openBtn.setCompoundDrawablesRelative(getScaledDrawable(R.drawable.ic_action_open, 14), null, null, null)
        moveBtn.setCompoundDrawablesRelative(getScaledDrawable(R.drawable.ic_action_move, 14), null, null, null)
        favBtn.setCompoundDrawablesRelative(getScaledDrawable(if (isFavorite) R.drawable.ic_action_heart_minus else R.drawable.ic_action_heart_plus, 14), null, null, null)

        openBtn.setOnClickListener {
            dismiss()
            callback.onOpen(appItem)
        }
        moveBtn.setOnClickListener {
            dismiss()
            callback.onMove(appItem)
        }
        favBtn.setOnClickListener {
            dismiss()
            callback.onToggleFavorite(appItem)
        }

        // Gives D-pad focus to Open so the menu can be used without touching.
        openBtn.requestFocus()
    }

    private fun getScaledDrawable(resId: Int, sizeDp: Int): Drawable? {
        // A missing resource returns null, leaving that button without an icon.
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        // At density 2.0, 14dp becomes 28px; toInt truncates any fraction.
        val sizePx = (sizeDp * context.resources.displayMetrics.density).toInt()
        drawable.setBounds(0, 0, sizePx, sizePx)
        return drawable
    }
}
