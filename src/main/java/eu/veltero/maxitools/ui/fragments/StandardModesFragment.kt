/*
 * Shows three selectable rows, OBD, K-Line and Advanced, where tapping either a row's container or
 * its radio button calls the same handler. Each handler unchecks all three buttons and then checks
 * its own, so the buttons act as one single-choice group. OBD and K-Line pass an InterfaceMode to
 * the activity-scoped ModesViewModel, while Advanced is handed to the parent fragment through
 * OnFragmentInteractionListener.
 */
package eu.veltero.maxitools.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import eu.veltero.maxitools.R
import eu.veltero.maxitools.core.diagnostic_interface.InterfaceMode
import eu.veltero.maxitools.ui.viewmodels.ModesViewModel

class StandardModesFragment : Fragment() {
    private val viewModel by lazy {
        ViewModelProvider(activity!!).get(ModesViewModel::class.java)
    }

    /**
     * Set in onAttach and cleared in onDetach; the safe call in onAdvancedClick makes a click with
     * no listener do nothing.
     */
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Assigned in onCreateView; the click handlers only run from views of that layout, so these
     * are set by then.
     */
    private lateinit var obdRadioButton: RadioButton
    private lateinit var klineRadioButton: RadioButton
    private lateinit var advancedRadioButton: RadioButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_standard_modes, container, false)

        obdRadioButton = view.findViewById(R.id.obdRadioButton)
        klineRadioButton = view.findViewById(R.id.klineRadioButton)
        advancedRadioButton = view.findViewById(R.id.advancedRadioButton)

        val obdContainer: RelativeLayout = view.findViewById(R.id.obdContainer)
        val klineContainer: RelativeLayout = view.findViewById(R.id.klineContainer)
        val advancedContainer: RelativeLayout = view.findViewById(R.id.advancedContainer)

        obdContainer.setOnClickListener {
            onObdClick()
        }

        obdRadioButton.setOnClickListener {
            onObdClick()
        }

        klineContainer.setOnClickListener {
            onKlineClick()
        }

        klineRadioButton.setOnClickListener {
            onKlineClick()
        }

        advancedContainer.setOnClickListener {
            onAdvancedClick()
        }

        advancedRadioButton.setOnClickListener {
            onAdvancedClick()
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent fragment must implement OnFragmentInteractionListener; otherwise, or when
        // there is no parent fragment, this cast throws while attaching.
        listener = parentFragment as OnFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun onObdClick() {
        uncheckRadioButtons()
        obdRadioButton.isChecked = true
        viewModel.onModeSelect(InterfaceMode.ELM327)
    }

    private fun onKlineClick() {
        uncheckRadioButtons()
        klineRadioButton.isChecked = true
        viewModel.onModeSelect(InterfaceMode.KLine)
    }

    private fun onAdvancedClick() {
        uncheckRadioButtons()
        advancedRadioButton.isChecked = true
        listener?.onAdvancedModesClicked()
    }

    /**
     * Called before every check so that only one button stays checked; it also cancels any
     * animation set on the three buttons.
     */
    private fun uncheckRadioButtons() {
        obdRadioButton.isChecked = false
        klineRadioButton.isChecked = false
        advancedRadioButton.isChecked = false

        obdRadioButton.clearAnimation()
        klineRadioButton.clearAnimation()
        advancedRadioButton.clearAnimation()
    }

    /**
     * Implemented by the parent fragment to take over when the Advanced row is chosen, since that
     * choice is not sent to the view model.
     */
    interface OnFragmentInteractionListener {
        fun onAdvancedModesClicked()
    }
}
