package eu.veltero.maxitools.ui.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object ListViewUtils {
    /**
     * Lays the list out as a vertical list.
     */
    fun initList(list: RecyclerView) {
        // Without a layout manager a RecyclerView lays out no items.
        list.layoutManager = LinearLayoutManager(list.context)
    }
}
