/*
 * Shows live pin voltages and an error list for the diagnostics screen, and tells the preview
 * which image to show while the screen is visible. Pin text and label views are indexed by pin
 * number in two SparseArrays once the view exists. The fragment then calls init on its own
 * DiagnosticsViewModel, passing view models shared with the activity, and observes three LiveData
 * streams from it. Those streams switch extended pin rows on or off, write voltages into the pin
 * texts, and open an AlertDialog with the error list.
 */
package eu.veltero.maxitools.ui.fragments

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.util.forEach
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import eu.veltero.maxitools.R
import eu.veltero.maxitools.databinding.FragmentDiagnosticsBinding
import eu.veltero.maxitools.ui.viewmodels.DiagnosticsViewModel
import eu.veltero.maxitools.ui.viewmodels.ModesViewModel
import eu.veltero.maxitools.ui.viewmodels.PreviewViewModel
import eu.veltero.maxitools.ui.viewmodels.ProgressViewModel

class DiagnosticsFragment : Fragment() {
    /**
     * These three are scoped to the activity, so they are the same instances that other fragments
     * of that activity get.
     */
    private val progressViewModel by lazy { ViewModelProvider(activity!!)[ProgressViewModel::class.java] }
    private val previewViewModel by lazy { ViewModelProvider(activity!!)[PreviewViewModel::class.java] }
    private val modesViewModel by lazy { ViewModelProvider(activity!!)[ModesViewModel::class.java] }

    /**
     * Scoped to this fragment, so its state is kept for this fragment only.
     */
    private val diagnosticsViewModel by lazy { ViewModelProvider(this)[DiagnosticsViewModel::class.java] }

    /**
     * Keyed by pin number, so a key from pinsData looks up its text view directly; SparseArray
     * avoids boxing the int keys.
     */
    private val pinTexts = SparseArray<TextView>()
    private val pinLabels = SparseArray<TextView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Databinding
        val binding: FragmentDiagnosticsBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_diagnostics, container, false)
        return binding.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup pin views dictionaries
        pinTexts.apply {
            put(1, requireView().findViewById(R.id.pinVoltageText_1))
            put(2, requireView().findViewById(R.id.pinVoltageText_2))
            put(3, requireView().findViewById(R.id.pinVoltageText_3))

            // Pins 4 and 5 get no entry in either array, so no data or visibility change can reach
            // them.
            put(6, requireView().findViewById(R.id.pinVoltageText_6))
            put(7, requireView().findViewById(R.id.pinVoltageText_7))
            put(8, requireView().findViewById(R.id.pinVoltageText_8))
            put(9, requireView().findViewById(R.id.pinVoltageText_9))
            put(10, requireView().findViewById(R.id.pinVoltageText_10))
            put(11, requireView().findViewById(R.id.pinVoltageText_11))
            put(12, requireView().findViewById(R.id.pinVoltageText_12))
            put(13, requireView().findViewById(R.id.pinVoltageText_13))
            put(14, requireView().findViewById(R.id.pinVoltageText_14))
            put(15, requireView().findViewById(R.id.pinVoltageText_15))
            // Key 16 is the power pin, which keeps its own view id.
            put(16, requireView().findViewById(R.id.powerPinVoltageText))
        }

        pinLabels.apply {
            put(1, requireView().findViewById(R.id.pinLabel_1))
            put(2, requireView().findViewById(R.id.pinLabel_2))
            put(3, requireView().findViewById(R.id.pinLabel_3))

            put(6, requireView().findViewById(R.id.pinLabel_6))
            put(7, requireView().findViewById(R.id.pinLabel_7))
            put(8, requireView().findViewById(R.id.pinLabel_8))
            put(9, requireView().findViewById(R.id.pinLabel_9))
            put(10, requireView().findViewById(R.id.pinLabel_10))
            put(11, requireView().findViewById(R.id.pinLabel_11))
            put(12, requireView().findViewById(R.id.pinLabel_12))
            put(13, requireView().findViewById(R.id.pinLabel_13))
            put(14, requireView().findViewById(R.id.pinLabel_14))
            put(15, requireView().findViewById(R.id.pinLabel_15))
            // Key 16 points at the same view as pinTexts key 16, and the visibility observer skips
            // it, so the power voltage stays visible either way.
            put(16, requireView().findViewById(R.id.powerPinVoltageText))
        }


        // Called before the observers are attached, so the view model already has the shared view
        // models when its LiveData first delivers values.
        diagnosticsViewModel.init(progressViewModel, modesViewModel)


        // Observe if extended diags are available
        diagnosticsViewModel.isExtendedDiagnosticsSupported.observe(viewLifecycleOwner, Observer { enabled ->
            pinTexts.forEach { key, value ->
                if (key != 16) {
                    // Each pin text and its label with the same key are hidden or shown together;
                    // GONE also frees their layout space.
                    value.visibility = if (enabled) View.VISIBLE else View.GONE
                    pinLabels[key].visibility = if (enabled) View.VISIBLE else View.GONE
                }
            }
        })

        // Observe pin voltages
        diagnosticsViewModel.pinsData.observe(viewLifecycleOwner, Observer {
           it.forEach { key, value ->
               if (value < 0) {
                   // A negative reading shows the default voltage string instead of a number.
                   pinTexts[key].text = getString(R.string.diagnostics_defaultVoltage)
                } else {
                    // Two decimals plus a unit, e.g. 12.3 becomes "12.30 V". Every key in the data
                    // needs a registered text view.
                    pinTexts[key].text = "${String.format("%.2f", value)} V"
               }
           }
        })

        // Observe error list
        diagnosticsViewModel.errorList.observe(viewLifecycleOwner, Observer { event ->
            // Show dialog with the error list
            event.getContentIfNotHandled()?.let {
                // An empty list shows a fixed "no errors found" message rather than an empty
                // bullet list.
                if (it.size <= 0) {
                    val dialog = AlertDialog.Builder(context!!)
                    dialog.setTitle(R.string.ErrorList)
                    dialog.setMessage(R.string.NoErrorsFound)
                    dialog.setPositiveButton(android.R.string.ok) { d, _ -> d.dismiss() }
                    dialog.show()
                } else {
                    // Build dialog
                    val dialog = AlertDialog.Builder(context!!)
                    // Each entry is a string resource id resolved with getString and joined as
                    // bullets, e.g. two ids give "- first\n- second".
                    dialog.setTitle(R.string.ErrorList)

                    // OK button
                    dialog.setPositiveButton(android.R.string.ok) { d, _ -> d.dismiss() }

                    // Errors
                    dialog.setMessage(it.joinToString(prefix = "- ", separator = "\n- ", transform = { string ->
                        getString(string)
                    }))

                    // Show
                    dialog.show()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the preview shows this screen's image whenever the fragment
        // returns to the foreground.
        previewViewModel.previewFileChanged("diagnostics.svg")
    }
    override fun onPause() {
        super.onPause()
        // On pause an empty name replaces "diagnostics.svg", so the preview no longer points at
        // this screen's file.
        previewViewModel.previewFileChanged("")
    }
}
