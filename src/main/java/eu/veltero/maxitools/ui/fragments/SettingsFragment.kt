/*
 * Builds the settings screen. It mirrors the log list from the activity-scoped ProgressViewModel
 * into a text view and shows the connection type stored through Settings, saving it again on each
 * change. It also offers a language list whose save button applies a locale through LocaleHelper
 * and then restarts the whole app. onViewCreated wires the log observer and then calls init, which
 * first loads saved values into the widgets and only then attaches the listeners that write
 * changes back.
 */
package eu.veltero.maxitools.ui.fragments

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import eu.veltero.maxitools.R
import eu.veltero.maxitools.core.Settings
import eu.veltero.maxitools.ui.utils.LocaleHelper
import eu.veltero.maxitools.ui.viewmodels.ProgressViewModel
import eu.veltero.obdcon.ConnectionType
import java.util.Locale

class SettingsFragment : Fragment() {

    /**
     * Scoped to the host activity, so this fragment shares one ProgressViewModel instance with
     * anything else that asks the same activity; the lazy lookup first runs in onViewCreated, when
     * the activity is attached.
     */
    private val viewModel by lazy {
        ViewModelProvider(activity!!).get(ProgressViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each update redraws the full list: the text is cleared, then every entry is appended as
        // a line prefixed with "> ", so an empty list leaves the view blank.
        viewModel.logs.observe(viewLifecycleOwner, Observer { logs ->
            requireView().findViewById<TextView>(R.id.logTextView).text = ""

            for (entry in logs) {
                requireView().findViewById<TextView>(R.id.logTextView).append("> $entry\n")
            }
        })

        init()
    }

    private fun init() {
        //USB connection is available only when the device has USB Host capability
        val isUsbHostAvailable = hasUsbHostFeature()
        if (!isUsbHostAvailable) {
            requireView().findViewById<RadioButton>(R.id.usbRadioButton).isEnabled = false
        }

        //select the connection RadioButton based on the value from Preferences
        when (Settings.getConnectionType(context!!)) {
            ConnectionType.USB       -> requireView().findViewById<RadioButton>(R.id.usbRadioButton).isChecked       = true
            ConnectionType.Bluetooth -> requireView().findViewById<RadioButton>(R.id.bluetoothRadioButton).isChecked = true
            // Any type not matched here falls to the empty branch and leaves every button
            // unchecked.
            ConnectionType.WSA       -> requireView().findViewById<RadioButton>(R.id.wifiRadioButton).isChecked      = true
            else -> {}
        }

        val codes = arrayOf(
                "en", // English
                "pl", // Polish
                "de", // German
                "fr", // French
                "ru", // Russian
        )

        // Spinner position 0 is the default entry and position n holds codes[n - 1]; each name is
        // shown in its own language, as Locale(code).getDisplayLanguage(Locale(code)).
        val languages = arrayOf(getString(R.string.settings_Default)) + codes.map {
            Locale(it).getDisplayLanguage(Locale(it))
        }

        requireView().findViewById<Spinner>(R.id.languageSpinner).apply {
            adapter = ArrayAdapter(context!!, R.layout.item_spinner, R.id.spinnerText, languages)
        }

        // select the saved language, or the default entry when none is saved
        val languageId = Settings.getSelectedLanguage(context!!)
        // Example: a saved "de" has index 2, so the spinner selects position 3; a saved code
        // missing from codes gives indexOf -1, which also lands on position 0.
        val selectedLanguageId = if (languageId != null) codes.indexOf(languageId) + 1 else 0
        requireView().findViewById<Spinner>(R.id.languageSpinner).apply {
            setSelection(selectedLanguageId)
        }

        //set the listener for save the new connection type
        requireView().findViewById<RadioGroup>(R.id.connectionGroup).setOnCheckedChangeListener { _, checkedId ->
            val selectedConnection = when (checkedId) {
                R.id.usbRadioButton       -> ConnectionType.USB
                R.id.bluetoothRadioButton -> ConnectionType.Bluetooth
                R.id.wifiRadioButton      -> ConnectionType.WSA
                else -> throw IllegalStateException("Connection radio button is not registered")
            }

            // The listener is attached only after the saved type was checked above, so restoring
            // the selection does not write the value back; each change the user makes is stored at
            // once.
            Settings.setConnectionType(context!!, selectedConnection)
        }

        // set the listener for save button
        requireView().findViewById<Button>(R.id.saveLanguageButton).setOnClickListener {
            val languageSpinner = requireView().findViewById<Spinner>(R.id.languageSpinner)

            // Position 0 clears any chosen language through setDefaultLocale; otherwise position 3
            // maps back to codes[2], "de", the reverse of the selection mapping above.
            if(languageSpinner.selectedItemPosition == 0) {
                LocaleHelper.setDefaultLocale(context!!)
            }else{
                val code = codes[languageSpinner.selectedItemPosition-1]
                LocaleHelper.setLocale(context!!, code)
            }


            // Saving always restarts the app, even when the selection did not change.
            triggerRebirth(activity!!.applicationContext)
        }
    }

    /**
     * Check the required feature
     */
    private fun hasUsbHostFeature() : Boolean {
        return context!!.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
    }

    /**
     * Restarts the app from its launch activity and kills the current process
     */
    private fun triggerRebirth(context: Context) {
        // Resolves the package's launch activity; makeRestartActivityTask starts it as the root of
        // a new task, and exit(0) then ends the current process, so nothing after this call runs.
        val intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)

        context.startActivity(Intent.makeRestartActivityTask(intent!!.component))

        Runtime.getRuntime().exit(0)
    }

}
