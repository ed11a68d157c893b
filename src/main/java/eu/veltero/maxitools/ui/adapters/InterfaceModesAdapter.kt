/*
 * Shows InterfaceMode entries as single-choice radio rows on top of SelectListAdapter, with one
 * view type that reuses the view_item_advanced_mode layout. Binding sets the label and the checked
 * state from the adapter's selected position, and taps go back through the select callback.
 */
package eu.veltero.maxitools.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import eu.veltero.maxitools.R
import eu.veltero.maxitools.core.diagnostic_interface.InterfaceMode

class InterfaceModesAdapter(modes: Array<InterfaceMode>) :
    SelectListAdapter<InterfaceMode>(modes) {

    class ModeViewHolder(view: View) : ViewHolder<InterfaceMode>(view) {
        override fun onBind(item: InterfaceMode, isSelected: Boolean, selectCallback: () -> Unit) {
            val radioButton = view.findViewById<RadioButton>(R.id.radioButton)
            radioButton.text = item.text
            radioButton.isChecked = isSelected

            val clickListener = View.OnClickListener {
                selectCallback()
            }

            // The radio button and the whole row share one listener, so a tap anywhere in the row
            // selects the item.
            radioButton.setOnClickListener(clickListener)
            view.setOnClickListener(clickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<InterfaceMode> {
        return ModeViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.view_item_advanced_mode, parent, false)
        )
    }
}
