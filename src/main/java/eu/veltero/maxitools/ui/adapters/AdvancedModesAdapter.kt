/*
 * Shows AdvancedMode entries as single-choice radio rows, using SelectListAdapter for the selected
 * position and the listener. getItemViewType gives each item type 0 or 1 by isEmulation, and
 * onCreateViewHolder inflates a different layout per type, but both are bound by the same
 * ModeViewHolder. A tap on the row, its radio button or, for emulated modes, the emulate button
 * calls the same select callback.
 */
package eu.veltero.maxitools.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import eu.veltero.maxitools.R
import eu.veltero.maxitools.core.AdvancedMode

class AdvancedModesAdapter(modes: Array<AdvancedMode>) :
    SelectListAdapter<AdvancedMode>(modes) {

    class ModeViewHolder(view: View) : ViewHolder<AdvancedMode>(view) {
        override fun onBind(mode: AdvancedMode, isSelected: Boolean, selectCallback: () -> Unit) {
            // The checked state is set from the adapter's selected position on every bind, so a
            // recycled row never keeps a stale check.
            val radioButton = view.findViewById<RadioButton>(R.id.radioButton)
            radioButton.text = mode.mode.text
            radioButton.isChecked = isSelected

            val clickListener = View.OnClickListener {
                selectCallback()
            }

            radioButton.setOnClickListener(clickListener)
            view.setOnClickListener(clickListener)

            // The emulate button is looked up only for emulated items, which getItemViewType maps
            // to the view_item_emulated_mode layout; tapping it selects the mode just like a row
            // tap.
            if (mode.isEmulation) {
                val button = view.findViewById<Button>(R.id.emulateButton)
                button.setOnClickListener {
                    selectCallback()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<AdvancedMode> {
        // Type 0 means a non-emulated item; any other value gets the emulated layout.
        return if (viewType == 0) {
            ModeViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_item_advanced_mode, parent, false)
            )
        } else {
            ModeViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_item_emulated_mode, parent, false)
            )
        }
    }

    // Emulated modes use their own layout with an extra emulate button
    override fun getItemViewType(position: Int): Int {
        return if (items[position].isEmulation) {
            1
        } else {
            0
        }
    }
}
