/*
 * Shows a styled warning dialog whose accept button stays disabled until the checkbox is ticked.
 * Accepting reports RESULT_OK with targetRequestCode to the target fragment's onActivityResult and
 * closes the dialog; cancelling just closes it and reports nothing.
 */
package eu.veltero.maxitools.ui.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import eu.veltero.maxitools.R

class WarningDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.WarningDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_warning_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts disabled whatever the checkbox state; the listener below enables it only when the
        // box is ticked and disables it again when unticked.
        requireView().findViewById<Button>(R.id.acceptButton).isEnabled = false

        requireView().findViewById<Button>(R.id.acceptButton).setOnClickListener {
            // With no target fragment set, nothing is reported and the dialog just closes.
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
            dismiss()
        }

        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<CheckBox>(R.id.acceptCheckBox).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<Button>(R.id.acceptButton).isEnabled = isChecked
        }
    }
}
