/*
 * Shows Manufacturer entries as plain text rows on top of SelectListAdapter, with a single view
 * type and layout.
 */
package eu.veltero.maxitools.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eu.veltero.maxitools.R
import eu.veltero.maxitools.core.diagnostic_interface.Manufacturer

class ManufacturerListAdapter(items: Array<Manufacturer>) :
    SelectListAdapter<Manufacturer>(items) {

    class ManufacturerViewHolder(view: View) : ViewHolder<Manufacturer>(view) {
        /**
         * isSelected is not shown in this row; a tap only calls the select callback, which makes
         * the adapter refresh the affected rows and pass the manufacturer to its listener.
         */
        override fun onBind(item: Manufacturer, isSelected: Boolean, selectCallback: () -> Unit) {
            val manufacturerTextView = view.findViewById<TextView>(R.id.textView)
            manufacturerTextView.text = item.text

            view.setOnClickListener {
                selectCallback()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<Manufacturer> {
        return ManufacturerViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.view_item_manufacturer, parent, false)
        )
    }
}
