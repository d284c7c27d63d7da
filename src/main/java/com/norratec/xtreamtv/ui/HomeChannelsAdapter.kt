/*
 * Shows the Home screen as a vertical list of channel rows, each holding a horizontal grid of
 * program tiles, with one footer button after the last row. submitList replaces the rows. Binding
 * a row builds a new HomeProgramsAdapter that passes clicks and long clicks to the constructor
 * callbacks, and passes focus events with the row's channel id added. When a row's programs
 * adapter calls onRowMoveRequested, startRowMoveMode marks that row. D-pad up and down then swap
 * it with its neighbours, and center, right, enter or back end the mode and report the new id
 * order. The favourite-apps row's adapter is kept so that startMoveModeForApp can pass app
 * reordering to it.
 */
package com.norratec.xtreamtv.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import com.norratec.xtreamtv.R
import java.util.Collections

/** Adapter that holds a list of channel rows followed by a footer for the Home screen. */
class HomeChannelsAdapter(
    private val context: Context,
    private val onProgramClick: (HomeProgram) -> Unit,
    private val onProgramLongClick: (View, HomeProgram) -> Boolean,
    private val onProgramFocus: (HomeProgram, String, Int) -> Unit,
    private val onAppOrderChange: (List<String>) -> Unit,
    private val onRowOrderChange: (List<String>) -> Unit,
    private val onManageChannelsClick: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds channel rows only, without the footer, so adapter positions 0 to items.size - 1 map
     * directly onto this list.
     */
    private val items = mutableListOf<HomeChannel>()
    private var isRowMoveMode = false
    /**
     * Stays -1 while no row is moving; otherwise it is the index in items of the row being moved,
     * and it follows the row on each swap.
     */
    private var movingRowPosition = -1
    /**
     * Set only when the "fav_apps" row is bound, so startMoveModeForApp does nothing until that
     * row has been bound at least once.
     */
    private var favAppsAdapter: HomeProgramsAdapter? = null

    companion object {
        private const val TYPE_CHANNEL = 1
        private const val TYPE_FOOTER = 2
    }

    fun submitList(newItems: List<HomeChannel>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun startMoveModeForApp(appId: String) {
        favAppsAdapter?.startMoveMode(appId)
    }

    fun startRowMoveMode(channelId: String) {
        // An id that is not in items leaves the move state unchanged; otherwise the row is rebound
        // so that bind sees it as moving and focuses its title.
        val position = items.indexOfFirst { it.id == channelId }
        if (position != -1) {
            isRowMoveMode = true
            movingRowPosition = position
            notifyItemChanged(position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 channels, positions 0 to 2 are channel rows and position 3 is the footer.
        return if (position == items.size) TYPE_FOOTER else TYPE_CHANNEL
    }

    override fun getItemCount(): Int = items.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == TYPE_FOOTER) {
            val view = inflater.inflate(R.layout.item_home_footer, parent, false)
            FooterViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_home_channel_row, parent, false)
            ChannelViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FooterViewHolder) {
            holder.manageButton.setOnClickListener { onManageChannelsClick() }
            return
        }

        if (holder is ChannelViewHolder) {
            holder.bind(items[position], position)
        }
    }

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val manageButton: Button = view.findViewById(R.id.btn_manage_channels)
    }

    inner class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.channel_title)
        private val list: HorizontalGridView = view.findViewById(R.id.channel_list)

        @SuppressLint("ClickableViewAccessibility")
        fun bind(channel: HomeChannel, position: Int) {
            // Computed once at bind time, and the key listener below checks this captured value,
            // so only the row that was rebound as moving reacts to keys.
            val isMoving = isRowMoveMode && position == movingRowPosition

            if (isMoving) {
                title.text = "(Move)↕  ${channel.displayName}"
                title.setTextColor(Color.YELLOW)
                title.isFocusable = true
                title.isFocusableInTouchMode = true
                title.requestFocus()
            } else {
                title.text = channel.displayName
                title.setTextColor(Color.WHITE)
                title.isFocusable = false
            }
            // Installed on every row, but it returns false for rows that are not moving and for
            // key-up events, so those keys reach the default focus handling.
            title.setOnKeyListener { _, keyCode, event ->
                if (!isMoving || event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // With the moving row at 2, up swaps items 2 and 1, reports the move from
                        // 2 to 1, and then sets the position to 1; at 0 the key is consumed and
                        // nothing changes.
                        if (movingRowPosition > 0) {
                            Collections.swap(
                                items,
                                movingRowPosition,
                                movingRowPosition - 1
                            )
                            notifyItemMoved(movingRowPosition, movingRowPosition - 1)
                            movingRowPosition--
                        }
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Stopping at items.size - 1 keeps the footer out of any swap.
                        if (movingRowPosition < items.size - 1) {
                            Collections.swap(
                                items,
                                movingRowPosition,
                                movingRowPosition + 1
                            )
                            notifyItemMoved(movingRowPosition, movingRowPosition + 1)
                            movingRowPosition++
                        }
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER -> {
                        isRowMoveMode = false
                        // The position is saved before it is reset so that notifyItemChanged
                        // rebinds that row as not moving, with white text and an unfocusable
                        // title.
                        val posToRefresh = movingRowPosition
                        movingRowPosition = -1
                        notifyItemChanged(posToRefresh) // Revert color and state

                        // Return focus to the horizontal grid
                        list.requestFocus()

                        // Reports every channel id in its current order after the swaps.
                        onRowOrderChange(items.map { it.id })
                        true
                    }

                    // Back ends the mode the same way as confirming: swaps already made are kept
                    // and reported.
                    KeyEvent.KEYCODE_BACK -> {
                        isRowMoveMode = false
                        val posToRefresh = movingRowPosition
                        movingRowPosition = -1
                        notifyItemChanged(posToRefresh)

                        list.requestFocus()

                        onRowOrderChange(items.map { it.id })
                        true
                    }

                    else -> false
                }
            }

            val programs = channel.programs
            // Wraps the tile focus callback so each event also carries this row's channel id.
            val onProgramFocusCallback =
                { program: HomeProgram, index: Int ->
                    this@HomeChannelsAdapter.onProgramFocus(
                        program,
                        channel.id,
                        index
                    )
                }

            // If it's the apps channel, pass the reorder handler
            val onReorderApps = if (channel.id == "fav_apps")
                // Only the favourite-apps row gets an app reorder callback; every other row passes
                // null.
                this@HomeChannelsAdapter.onAppOrderChange else null

            // A new adapter is made on each bind, so a recycled holder always shows the tiles of
            // the channel it is bound to now.
            val programsAdapter = HomeProgramsAdapter(
                programs,
                onProgramClick,
                onProgramLongClick,
                onProgramFocusCallback,
                onReorderApps,
                onRowMoveRequested = {
                    startRowMoveMode(channel.id)
                }
            )

            // Converts the dp heights to pixels; at density 2.0 the apps row is 220 px high and
            // other rows are 300 px.
            val density = itemView.context.resources.displayMetrics.density

            // Adjust height based on channel type
            if (channel.id == "fav_apps") {
                // Each bind of the apps row replaces the stored reference with the newest adapter.
                this@HomeChannelsAdapter.favAppsAdapter = programsAdapter

                list.layoutParams.height = (110 * density).toInt()
            } else {
                list.layoutParams.height = (150 * density).toInt()
            }

            // Force layout update
            list.requestLayout()

            list.adapter = programsAdapter
            // Keeps up to 20 off-screen tile views cached in this row's grid.
            list.setItemViewCacheSize(20)
        }
    }
}
