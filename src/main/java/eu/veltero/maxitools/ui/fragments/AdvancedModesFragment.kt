/*
 * Shows the advanced modes that ModesData allows for the interface version held in the shared
 * ModesViewModel, and routes each tap. An item marked as emulation goes to the parent fragment
 * through OnFragmentInteractionListener; any other item becomes the selected mode through
 * ModesViewModel.onModeSelect. The list starts empty and is refilled each time the interface
 * version changes.
 */
package eu.veltero.maxitools.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import eu.veltero.maxitools.R
import eu.veltero.maxitools.core.ModesData
import eu.veltero.maxitools.core.diagnostic_interface.InterfaceMode
import eu.veltero.maxitools.ui.adapters.AdvancedModesAdapter
import eu.veltero.maxitools.ui.utils.ListViewUtils
import eu.veltero.maxitools.ui.viewmodels.ModesViewModel

/**
 * Lists the advanced modes that the interface version allows. An emulation mode is handed to the
 * parent fragment; any other mode is selected in the shared ModesViewModel.
 */
class AdvancedModesFragment : Fragment() {
    /**
     * Scoped to the activity, so it is the ModesViewModel that MainActivity created and wired to
     * its listeners.
     */
    private val viewModel by lazy { ViewModelProvider(activity!!).get(ModesViewModel::class.java) }

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_advanced_modes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = AdvancedModesAdapter(arrayOf())
        adapter.setOnClickListener { item ->
            if (item.isEmulation) {
                // A tap after detaching is dropped, since the listener is then null.
                listener?.onEmulateClicked(item.mode)
            } else {
                viewModel.onModeSelect(item.mode)
            }
        }

        val list = requireView().findViewById<RecyclerView>(R.id.advancedModesListView)
        ListViewUtils.initList(list)
        list.adapter = adapter
        // Bound to the view's lifecycle, so the observer goes away with the view; a null version
        // is passed on as an empty string.
        viewModel.interfaceVersion.observe(viewLifecycleOwner, Observer { interfaceVersion ->
            adapter.setData(ModesData.getAdvancedModes(interfaceVersion ?: ""))
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment must implement OnFragmentInteractionListener; otherwise this cast
        // throws while attaching.
        listener = parentFragment as OnFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onEmulateClicked(mode: InterfaceMode)
    }
}
