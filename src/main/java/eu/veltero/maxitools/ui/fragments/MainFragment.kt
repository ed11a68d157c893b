/*
 * Drives the main screen: four action buttons above a container whose child fragment changes
 * between mode-selection screens. The standard modes screen is loaded first. The advanced,
 * manufacturer and multiplexer screens are pushed onto the child back stack with fade animations,
 * and the container is pinned to the height it had before the first swap. Button labels and
 * enabled states are recomputed each time either activity-scoped view model reports a change.
 * Advanced modes sit behind a warning dialog whose answer comes back through onActivityResult, and
 * the hosting activity must implement OnFragmentInteractionListener.
 */
package eu.veltero.maxitools.ui.fragments

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import eu.veltero.maxitools.R
import eu.veltero.maxitools.core.Settings
import eu.veltero.maxitools.core.diagnostic_interface.InterfaceMode
import eu.veltero.maxitools.core.diagnostic_interface.Manufacturer
import eu.veltero.maxitools.ui.viewmodels.ModesViewModel
import eu.veltero.maxitools.ui.viewmodels.ProgressViewModel

class MainFragment : Fragment(), StandardModesFragment.OnFragmentInteractionListener,
    AdvancedModesFragment.OnFragmentInteractionListener, ManufacturersFragment.OnFragmentInteractionListener {

    /**
     * Request code given to the warning dialog and matched in onActivityResult to recognise its
     * answer.
     */
    private val WARNING_DIALOG_REQUEST = 1

    /**
     * Bundle key under which onSaveInstanceState writes modesFragmentHeight.
     */
    private val MODES_HEIGHT_KEY = "modes_height_key"

    private lateinit var readButton: Button
    private lateinit var clearButton: Button
    private lateinit var saveButton: Button
    private lateinit var diagnoseButton: Button

    private lateinit var fragmentContainer: FrameLayout

    /**
     * Container height in pixels captured just before the first screen swap; 0 means it has not
     * been captured yet.
     */
    private var modesFragmentHeight = 0

    private var listener: OnFragmentInteractionListener? = null

    /**
     * Built from the activity, so any other fragment that asks the activity's ViewModelProvider
     * gets this same instance.
     */
    private val viewModel: ModesViewModel by lazy {
        ViewModelProvider(requireActivity())[ModesViewModel::class.java]
    }
    private val progressViewModel: ProgressViewModel by lazy {
        ViewModelProvider(requireActivity())[ProgressViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_main, container, false)

        readButton = root.findViewById(R.id.readButton)
        saveButton = root.findViewById(R.id.saveButton)
        clearButton = root.findViewById(R.id.clearButton)
        diagnoseButton = root.findViewById(R.id.diagnoseButton)

        fragmentContainer = root.findViewById(R.id.fragmentContainer)

        saveButton.setOnClickListener(View.OnClickListener { viewModel.onSaveMode() })
        clearButton.setOnClickListener(View.OnClickListener { viewModel.onClearClick() })
        diagnoseButton.setOnClickListener {
            listener?.diagnosticsClicked()
        }

        // Observing with viewLifecycleOwner drops both observers when the view is destroyed, so a
        // recreated view never updates stale buttons.
        progressViewModel.isInProgress.observe(viewLifecycleOwner, Observer { updateInteractionButtons() })
        viewModel.isConnectionCreated.observe(viewLifecycleOwner, Observer { updateInteractionButtons() })

        //clearing backstack
        val cleanUpCount: Int = childFragmentManager.backStackEntryCount
        // Pops every child back stack entry so a recreated view starts from the standard modes
        // screen rather than a leftover advanced or manufacturer screen.
        repeat(cleanUpCount) {
        childFragmentManager.popBackStack()
        }

        val fragment = StandardModesFragment()
        childFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
        // Resets the selection to None, matching the fresh standard modes screen.
        viewModel.onModeSelect(InterfaceMode.None, InterfaceMode.None)

        updateInteractionButtons()

        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(MODES_HEIGHT_KEY, modesFragmentHeight)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the hosting activity does not implement
        // OnFragmentInteractionListener.
        listener = (activity as OnFragmentInteractionListener)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Enable or disable navigation buttons depending on current state
     */
    private fun updateInteractionButtons() {
        // The !! requires both LiveData values to be set before the first call, or a
        // NullPointerException is thrown. For example, with progress false and connection true,
        // the read button reads Disconnect and all four buttons are enabled; with progress true,
        // all four are disabled.
        val isProgressInProgress = progressViewModel.isInProgress.value!!
        val isConnectionCreated = viewModel.isConnectionCreated.value!!

        if (isConnectionCreated) {
            // if connected, setting to "disconnect" mode. In this mode this button disconnects
            readButton.text = getString(R.string.main_Disconnect)
            // The click listener is replaced on each call, so only the action matching the latest
            // connection state runs.
            readButton.setOnClickListener(View.OnClickListener { viewModel.onDisconnectClick() })
        } else {
            // if not, setting to "read" mode. In this mode this button doing "read"
            readButton.text = getString(R.string.main_Read)
            readButton.setOnClickListener(View.OnClickListener { viewModel.onReadClick() })
        }

        readButton.isEnabled = !isProgressInProgress
        saveButton.isEnabled = !isProgressInProgress && isConnectionCreated
        clearButton.isEnabled = !isProgressInProgress && isConnectionCreated
        diagnoseButton.isEnabled = !isProgressInProgress && isConnectionCreated
    }

    override fun onAdvancedModesClicked() {
        if (!Settings.isWarningAccepted(requireContext()))
        {
            // if needed, warning dialog is shown

            val dialog = WarningDialogFragment()
            // The target fragment and request code let the dialog deliver its result to this
            // fragment's onActivityResult.
            dialog.setTargetFragment(this, WARNING_DIALOG_REQUEST)
            dialog.show(requireFragmentManager().beginTransaction(), "WARNING")
        }
        else
        {
            showAdvancedModes()
        }
    }

    fun showAdvancedModes() {
        // clearing selected mode when opening advanced modes menu.
        // Because it can contains mode that was selected in other group of modes
        viewModel.onModeSelect(InterfaceMode.None, InterfaceMode.None)
        // The height is captured only once. If the container is 600 px the first time, every later
        // screen is pinned to 600 px whatever its own content height.
        if (modesFragmentHeight <= 0) {
            modesFragmentHeight = fragmentContainer.height
        }
        val fragment = AdvancedModesFragment()
        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.animator.fade_in,
                android.R.animator.fade_out,
                android.R.animator.fade_in,
                android.R.animator.fade_out
            )
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack(null)
            .commit()

        // The captured height is written back explicitly so the container keeps a fixed size while
        // the replaced child animates.
        val params = fragmentContainer.layoutParams
        params.height = modesFragmentHeight
        fragmentContainer.layoutParams = params
    }

    /**
     * Opens the manufacturer list for the chosen mode, using the same height pinning and back
     * stack handling as the advanced modes screen.
     */
    override fun onEmulateClicked(mode: InterfaceMode) {
        // clearing selected mode when opening manufacturer menu.
        // Because it can contains mode that was selected in other group of modes
        viewModel.onModeSelect(InterfaceMode.None, InterfaceMode.None)
        if (modesFragmentHeight <= 0) {
            modesFragmentHeight = fragmentContainer.height
        }
        val fragment = ManufacturersFragment.newInstance(mode)
        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.animator.fade_in,
                android.R.animator.fade_out,
                android.R.animator.fade_in,
                android.R.animator.fade_out
            )
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack(null)
            .commit()

        val params = fragmentContainer.layoutParams
        params.height = modesFragmentHeight
        fragmentContainer.layoutParams = params
    }

    /**
     * Unlike the other two navigation paths, this one keeps the current mode selection instead of
     * resetting it to None.
     */
    override fun onManufacturerClicked(mode: InterfaceMode, manufacturer: Manufacturer) {
        if (modesFragmentHeight <= 0) {
            modesFragmentHeight = fragmentContainer.height
        }
        val fragment = MultiplexerModeFragment.newInstance(mode, manufacturer)
        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.animator.fade_in,
                android.R.animator.fade_out,
                android.R.animator.fade_in,
                android.R.animator.fade_out
            )
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack(null)
            .commit()

        val params = fragmentContainer.layoutParams
        params.height = modesFragmentHeight
        fragmentContainer.layoutParams = params
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            WARNING_DIALOG_REQUEST -> {
                // Only RESULT_OK stores the acceptance and opens advanced modes. Any other result
                // changes nothing, so the dialog appears again on the next click.
                if (resultCode == RESULT_OK) {
                    Settings.setWarningAccepted(requireContext())
                    showAdvancedModes()
                }
            }
        }
    }

    /**
     * Callback the hosting activity must implement; onAttach casts to it.
     */
    interface OnFragmentInteractionListener {
        fun diagnosticsClicked()
    }
}
