/*
 * Shows app entries as fixed-width cards that zoom when focused and lets the user reorder them
 * with the D-pad. The adapter holds the move-mode state, and every holder's listeners read it.
 * startMoveMode marks a card. Each arrow press swaps that card with a neighbour and submits a new
 * list. A click, centre, enter or back press calls stopMoveMode, which reports the resulting order
 * through onOrderChanged. The add-to-favorites entry shows a plus icon, never moves and cannot be
 * swapped into.
 */
package com.norratec.xtreamtv.ui

import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.norratec.xtreamtv.R
import com.norratec.xtreamtv.databinding.ItemAppBinding
import com.norratec.xtreamtv.models.AppItemData
import com.norratec.xtreamtv.utils.BaseVH
import java.util.Collections

/**
 * The dp width and sp text size are applied to each new holder; onOrderChanged defaults to doing
 * nothing.
 */
class AppsAdapter(
    private val cardWidthDp: Int = 140,
    private val textSizeSp: Float = 12f,
    private val onOrderChanged: (List<AppItemData>) -> Unit = {}
) : ListAdapter<AppItemData, AppsAdapter.VH>(
    AppDiffCallback
) {

    private var isMoveMode = false
    // -1 means no card is being moved.
    private var movingItemPosition = -1

    fun isMoveMode(): Boolean {
        return isMoveMode
    }

    fun setMoveMode(isMoveMode: Boolean) {
        this.isMoveMode = isMoveMode
    }

    fun getMovingItemPosition(): Int {
        return movingItemPosition
    }

    fun setMovingItemPosition(movingItemPosition: Int) {
        this.movingItemPosition = movingItemPosition
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemAppBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        val density = parent.context.resources.displayMetrics.density
        // For example, 140 dp at density 2.0 gives 280 px; toInt truncates any fraction.
        val w = (cardWidthDp * density).toInt()

        // Overrides the layout's width so every card has the configured width.
        binding.root.layoutParams = binding.root.layoutParams.apply { width = w }

        binding.appName.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)

        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // bind looks up its own item through absoluteAdapterPosition instead of using the position
        // argument.
        holder.bind()
    }

    private var onItemClickListener: ((item: AppItemData) -> Unit)? = null
    fun setOnItemClickListener(l: (item: AppItemData) -> Unit) {
        onItemClickListener = l
    }

    private var onItemLongClickListener: ((view: View, item: AppItemData) -> Boolean)? = null
    fun setOnItemLongClickListener(l: (view: View, item: AppItemData) -> Boolean) {
        onItemLongClickListener = l
    }

    fun startMoveMode(position: Int) {
        isMoveMode = true
        movingItemPosition = position
        // Rebinding this card draws its stroke and requests focus for it.
        notifyItemChanged(position)
    }

    fun stopMoveMode() {
        isMoveMode = false
        val oldPosition = movingItemPosition
        movingItemPosition = -1
        notifyItemChanged(oldPosition)

        // Reports the whole current list, including the add-to-favorites entry, even when nothing
        // was moved.
        onOrderChanged(currentList)
    }

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position)?.isAddToFavoritesItem == true) 1 else 0
    }

    inner class VH(private val binding: ItemAppBinding) :
        BaseVH(binding.root), View.OnKeyListener {

        init {
            itemView.setOnClickListener {
                // In move mode a click ends the move instead of opening the item.
                if (isMoveMode) {
                    // In move mode, a click finalizes the move
                    stopMoveMode()
                    return@setOnClickListener
                }
                onItemClickListener?.invoke(getItem(absoluteAdapterPosition))
            }

            itemView.setOnLongClickListener { view ->
                if (isMoveMode) return@setOnLongClickListener true
                onItemLongClickListener?.invoke(view, getItem(absoluteAdapterPosition)) ?: false
            }

            itemView.setOnFocusChangeListener { _, hasFocus ->
                binding.appName.isSelected = hasFocus
                if (hasFocus) {
                    // Focused cards grow to 1.2 times their size over 250 ms and shrink back when
                    // focus leaves.
                    itemView.scaleView(1.2f, 250)
                } else {
                    itemView.scaleView(1f, 250)
                }
            }

            itemView.setOnKeyListener(this)
        }

        override fun bind() {
            val item = getItem(absoluteAdapterPosition) ?: return

            // Requesting focus here keeps focus on the moved card after a swap rebinds it at its
            // new position.
            if (isMoveMode && absoluteAdapterPosition == movingItemPosition) {
                // Visually indicate the item being moved
                binding.image.strokeWidth = 2 * binding.root.context.resources.displayMetrics.density
                binding.appName.alpha = 0f
                binding.root.requestFocus()
            } else {
                binding.image.strokeWidth = 0f
                binding.appName.alpha = 1f
            }

            // The add-to-favorites entry shows a centred plus icon rather than an app drawable.
            if (item.isAddToFavoritesItem) {
                binding.image.scaleType = ImageView.ScaleType.FIT_CENTER
                binding.image.load(R.drawable.ic_plus)
                binding.appName.text = item.displayName
                return
            }
            binding.image.scaleType = ImageView.ScaleType.CENTER_CROP
            binding.image.load(item.createDrawable(itemView.context))
            binding.appName.text = item.displayName
        }

        /**
         * Uses the grid's span count, or 1 when the layout isn't a GridLayoutManager, so up and
         * down then act like left and right.
         */
        private fun rowLength(): Int =
            ((itemView.parent as? RecyclerView)?.layoutManager as? GridLayoutManager)?.spanCount ?: 1

        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            // Handle key events only when in move mode
            if (!isMoveMode || event?.action != KeyEvent.ACTION_DOWN) return false

            val currentPosition = absoluteAdapterPosition
            var nextPosition = currentPosition

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> nextPosition = currentPosition - 1
                KeyEvent.KEYCODE_DPAD_RIGHT -> nextPosition = currentPosition + 1
                // Up and down step by one row of the grid as it is laid out.
                KeyEvent.KEYCODE_DPAD_UP -> nextPosition = currentPosition - rowLength()
                // With 5 spans at position 7, up gives 2 and down gives 12.
                KeyEvent.KEYCODE_DPAD_DOWN -> nextPosition = currentPosition + rowLength()
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    stopMoveMode()
                    return true
                }
                KeyEvent.KEYCODE_ENTER -> {
                    stopMoveMode()
                    return true
                }
                KeyEvent.KEYCODE_BACK -> {
                    // Back also keeps the new order and reports it; nothing is reverted.
                    stopMoveMode()
                    return true
                }
                else -> nextPosition = currentPosition
            }

            // An out-of-range target, such as left from position 0 giving -1, returns false so
            // normal focus navigation takes over.
            if (nextPosition in currentList.indices) {
                val newList = currentList.toMutableList()
                // Prevent moving into the "Add to Favorites" item
                if (newList[nextPosition].isAddToFavoritesItem) return true
                // Also prevent moving the "Add to Favorites" item itself
                if (newList[currentPosition].isAddToFavoritesItem) return true

                // This is a swap, not a shift: down from 2 to 7 with 5 spans puts the item from 7
                // at 2.
                Collections.swap(newList, currentPosition, nextPosition)
                // Set before submitting so the rebind highlights the card at its new position.
                movingItemPosition = nextPosition // Update the position of the moving item

                // Submit the list to DiffUtil, which will handle the animation
                submitList(newList) {
                }
                return true
            }
            return false
        }
    }

    object AppDiffCallback : DiffUtil.ItemCallback<AppItemData>() {
        override fun areItemsTheSame(oldItem: AppItemData, newItem: AppItemData): Boolean {
            // Matching on id lets DiffUtil treat a swap as a move of the same items.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: AppItemData, newItem: AppItemData): Boolean {
            return oldItem == newItem
        }

    }
}
