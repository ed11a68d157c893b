/*
 * Base RecyclerView adapter that keeps one selected position over an array of items and reports
 * each selection to a single listener. Subclasses supply view holders whose onBind receives the
 * item, whether it is selected, and a callback that runs selectItem for the bound position.
 */
package eu.veltero.maxitools.ui.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class SelectListAdapter<T>(items: Array<T>) :
    RecyclerView.Adapter<SelectListAdapter.ViewHolder<T>>() {

    abstract class ViewHolder<T>(protected val view: View) : RecyclerView.ViewHolder(view) {
        abstract fun onBind(item: T, isSelected: Boolean, selectCallback: () -> Unit)
    }

    protected var items: Array<T> = items
    /**
     * -1 means no row is selected.
     */
    private var selectedItem = -1
    private var clickListener: ((T) -> Unit)? = null

    // Refreshes the previously and newly selected rows, then reports the new item
    fun selectItem(position: Int) {
        val oldSelected = selectedItem
        selectedItem = position
        notifyItemChanged(oldSelected)
        if (selectedItem >= 0) {
            notifyItemChanged(selectedItem)
        }
        clickListener?.invoke(items[selectedItem])
    }

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        // The callback captures the position from this bind, so it selects whatever item was at
        // that index when the row was bound.
        holder.onBind(items[position], selectedItem == position) {
            selectItem(position)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setData(list: Array<T>) {
        items = list
        // The selection is cleared because the old index may not point to the same item in the new
        // array.
        selectedItem = -1
        notifyDataSetChanged()
    }

    fun setOnClickListener(clickListener: (T) -> Unit) {
        this.clickListener = clickListener
    }


}
