/*
 * Shows a list of multiplexer modes for one interface mode and manufacturer, and reports which one
 * the user taps. newInstance writes both enum names into the arguments, and onCreate rebuilds them
 * with valueOf, so the fragment must be created with those arguments before it reaches onCreate.
 * onViewCreated sets up the list, refills it each time the shared view model's interfaceVersion
 * changes, and passes each tap back to that same view model.
 */
package eu.veltero.maxitools.ui.fragments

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
import eu.veltero.maxitools.core.diagnostic_interface.Manufacturer
import eu.veltero.maxitools.ui.adapters.InterfaceModesAdapter
import eu.veltero.maxitools.ui.utils.ListViewUtils
import eu.veltero.maxitools.ui.viewmodels.ModesViewModel

private const val ARG_SELECTED_MODE = "selected_mode"
private const val ARG_SELECTED_MANUFACTURER = "selected_manufacturer"

class MultiplexerModeFragment : Fragment() {
    private lateinit var selectedMode: InterfaceMode
    private lateinit var selectedManufacturer: Manufacturer


    /**
     * Scoped to the activity, so the fragment shares this view model with the activity and its
     * other fragments; lazy, so it is first built when a view callback uses it, after the fragment
     * is attached (activity!! throws otherwise).
     */
    private val viewModel by lazy { ViewModelProvider(activity!!).get(ModesViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Both names were written with .name in newInstance, so valueOf maps them back to the
            // same constants; if arguments were absent, both lateinit fields stay unset and their
            // first use throws.
            this.selectedMode = InterfaceMode.valueOf(it.getString(ARG_SELECTED_MODE)!!)
            this.selectedManufacturer = Manufacturer.valueOf(it.getString(ARG_SELECTED_MANUFACTURER)!!)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_multiplexer_mode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts empty; the observer below supplies the rows once interfaceVersion has a value.
        val multiplexerModesAdapter = InterfaceModesAdapter(arrayOf())
        // The tapped multiplexer mode is sent together with this fragment's interface mode, so the
        // view model gets both levels of the choice.
        multiplexerModesAdapter.setOnClickListener { multiplexerMode ->
            viewModel.onModeSelect(selectedMode, multiplexerMode)
        }

        val interfaceModeListView = requireView().findViewById<RecyclerView>(R.id.multiplexerModeListView)
        ListViewUtils.initList(interfaceModeListView)

        interfaceModeListView.adapter = multiplexerModesAdapter
        // Bound to the view's lifecycle, so updates stop when the view is destroyed; a version
        // already held by the view model is delivered when observing starts, which fills the list
        // straight away.
        viewModel.interfaceVersion.observe(viewLifecycleOwner,object : Observer<String?> {
            override fun onChanged(interfaceVersion: String?) {
                // A null version is passed on as an empty string, so the lookup always gets a
                // non-null version.
                multiplexerModesAdapter.setData(ModesData.getMultiplexerModes(interfaceVersion ?: "", selectedMode, selectedManufacturer))
            }
        })
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment MultiplexerModeFragment.
         */

        @JvmStatic
        fun newInstance(selectedMode: InterfaceMode, selectedManufacturer: Manufacturer) =
            MultiplexerModeFragment().apply {
                arguments = Bundle().apply {
                    // Stored as names rather than the enums themselves; onCreate depends on
                    // exactly these keys.
                    putString(ARG_SELECTED_MODE, selectedMode.name)
                    putString(ARG_SELECTED_MANUFACTURER, selectedManufacturer.name)
                }
            }
    }
}
