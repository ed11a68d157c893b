/*
 * Starts the app: applies any stored language, sets up logging and the connection library, and
 * puts the modes fragment and the preview fragment into their two containers. The three view
 * models belong to this activity, so a fragment asking ViewModelProvider(activity) gets the same
 * instances. The modes view model is wired to the progress and preview ones before any fragment
 * view exists. Progress text, result text and one-time messages come back from ProgressViewModel
 * through LiveData observers. Settings, from the options menu, and Diagnostics, from
 * MainFragment's callback, are pushed over the modes screen with a back-stack entry.
 */
package eu.veltero.maxitools

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import eu.veltero.logger.Logger
import eu.veltero.maxitools.core.Settings
import eu.veltero.maxitools.ui.fragments.DiagnosticsFragment
import eu.veltero.maxitools.ui.fragments.MainFragment
import eu.veltero.maxitools.ui.fragments.PreviewFragment
import eu.veltero.maxitools.ui.fragments.SettingsFragment
import eu.veltero.maxitools.ui.utils.LocaleHelper
import eu.veltero.maxitools.ui.viewmodels.ModesViewModel
import eu.veltero.maxitools.ui.viewmodels.PreviewViewModel
import eu.veltero.maxitools.ui.viewmodels.ProgressViewModel
import eu.veltero.obdcon.Connection

/**
 * The start: hosts the modes screen and the preview, shows progress, results and messages, and
 * opens Settings and Diagnostics on top of the modes screen.
 */
class MainActivity : AppCompatActivity(), MainFragment.OnFragmentInteractionListener {
    /**
     * Created on first use and scoped to this activity, so they are shared with the fragments and
     * kept across a configuration change.
     */
    private val modesViewModel by lazy { ViewModelProvider(this)[ModesViewModel::class.java] }
    private val progressViewModel by lazy { ViewModelProvider(this)[ProgressViewModel::class.java] }
    private val previewViewModel by lazy { ViewModelProvider(this)[PreviewViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView so that restored fragments and the
        // inflated layout use the stored language; with none stored, the system locale stays.
        Settings.getSelectedLanguage(this)?.let { LocaleHelper.setLocale(this, it) }
        super.onCreate(savedInstanceState)
        Logger.init(applicationContext, true, BuildConfig.DEBUG, true)
        Connection.init(applicationContext)
        // The fragments' views use the listeners as soon as they are made.
        modesViewModel.setListeners(progressViewModel, previewViewModel)

        setContentView(R.layout.activity_main)
        // Only on a first start: after recreation the fragment manager restores both fragments
        // itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.mainContainer, MainFragment())
                .replace(R.id.previewContainer, PreviewFragment())
                .commit()
        }

        progressViewModel.progressText.observe(this, Observer {
            findViewById<TextView>(R.id.progressText).text = it ?: ""
        })
        progressViewModel.resultText.observe(this, Observer {
            findViewById<TextView>(R.id.resultText).text = it ?: ""
        })
        // Event hands its text out once, so the toast is not shown again when the last value is
        // delivered to a new observer after recreation.
        progressViewModel.showInfo.observe(this, Observer { event ->
            event.getContentIfNotHandled()?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.settings) {
            show(SettingsFragment())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun diagnosticsClicked() {
        show(DiagnosticsFragment())
    }

    /**
     * Opens a screen over the one shown, which is kept as it is for Back.
     */
    private fun show(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.findFragmentById(R.id.mainContainer)?.let { transaction.hide(it) }
        transaction.add(R.id.mainContainer, fragment).addToBackStack(null).commit()
    }
}
