/*
 * Shows the manufacturers available for one interface mode and reports a tapped entry to the
 * parent fragment. newInstance stores the mode's name in the arguments, and onCreate turns that
 * name back into the enum. onViewCreated fills the list from ModesData.getManufacturers for that
 * mode. The parent fragment must implement OnFragmentInteractionListener.
 */
package eu.veltero.maxitools.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import eu.veltero.maxitools.R
import eu.veltero.maxitools.core.ModesData
import eu.veltero.maxitools.core.diagnostic_interface.InterfaceMode
import eu.veltero.maxitools.core.diagnostic_interface.Manufacturer
import eu.veltero.maxitools.ui.adapters.ManufacturerListAdapter
import eu.veltero.maxitools.ui.utils.ListViewUtils

// the fragment initialization parameter
private const val ARG_SELECTED_MODE = "selected_mode"

/**
 * A fragment representing a list of manufacturers.
 */
class ManufacturersFragment : Fragment() {

    private var listener: OnFragmentInteractionListener? = null

    private lateinit var selectedMode: InterfaceMode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both !! assume the fragment was built through newInstance. Missing arguments throw a
        // NullPointerException, and an unknown name makes valueOf throw IllegalArgumentException.
        val selectedModeString = arguments!!.getString(ARG_SELECTED_MODE)!!
        selectedMode = InterfaceMode.valueOf(selectedModeString)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_manufacturers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val data = ModesData.getManufacturers(selectedMode)
        // The click callback reads listener when the tap happens, so taps after onDetach are
        // ignored.
        val adapter = ManufacturerListAdapter(data).apply {
            // set listener
            setOnClickListener {item ->
                listener?.onManufacturerClicked(selectedMode, item)
            }
        }

        // set view
        val list = requireView().findViewById<RecyclerView>(R.id.manufacturerListView)
        ListViewUtils.initList(list)
        list.adapter = adapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if there is no parent fragment or it does not implement
        // OnFragmentInteractionListener.
        listener = parentFragment as OnFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onManufacturerClicked(mode: InterfaceMode, manufacturer: Manufacturer)
    }

    companion object {

        @JvmStatic
        fun newInstance(selectedMode: InterfaceMode) = ManufacturersFragment().apply {
                    arguments = Bundle().apply {
                        // The mode is stored by name so the Bundle holds a plain string that
                        // onCreate can convert back with valueOf.
                        putString(ARG_SELECTED_MODE, selectedMode.name)
                    }
                }
    }
}
