/*
 * Exposes the progress callback as LiveData for a UI: progress text, final result, one-shot info
 * messages, a capped log and an in-progress flag. Each resource-ID overload resolves the string
 * and delegates to its text form. updateProgress marks the run as active and logs the text.
 * setResult clears progress, ends the run and, unless the result is empty, logs and shows it.
 */
package eu.veltero.maxitools.ui.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import eu.veltero.maxitools.ui.utils.Event
import eu.veltero.maxitools.ui.utils.getString

class ProgressViewModel(app: Application) : AndroidViewModel(app), OnProgressListener {
    /**
     * Cap on stored log lines. The oldest are dropped first.
     */
    private val MAX_LOGS = 50
    private val _progressText = MutableLiveData<String>()
    private val _resultText = MutableLiveData<String>()
    private val _showInfo = MutableLiveData<Event<String>>()
    private val _logs = MutableLiveData<ArrayList<String>>()
    private val _isInProgress = MutableLiveData<Boolean>()

    /**
     * Starts false so observers see an idle state before any progress arrives.
     */
    init {
        _isInProgress.value = false
    }

    val progressText: LiveData<String> get() = _progressText
    val resultText: LiveData<String> get() = _resultText
    val showInfo: LiveData<Event<String>> get() = _showInfo
    val logs: LiveData<ArrayList<String>> get() = _logs
    val isInProgress: LiveData<Boolean> get() = _isInProgress

    override fun updateProgress(stringID: Int) {
        updateProgress(getString(stringID))
    }

    override fun updateProgress(progress: String) {
        _progressText.value = progress
        // The flag is set only when it is not already true, avoiding repeated true emissions on
        // every update.
        if (isInProgress.value != true) {
            _isInProgress.value = true
        }
        addLog(progress)
    }

    override fun setResult(stringID: Int) {
        setResult(getString(stringID))
    }

    override fun setResult(result: String) {
        _progressText.value = null
        _resultText.value = result
        _isInProgress.value = false
        // An empty result, as sent by finishProgress, ends the run without logging or showing
        // anything.
        if (result != "") {
            addLog(result)
            showInfo(result)
        }
    }

    override fun addLog(stringID: Int) {
        addLog(getString(stringID))
    }

    override fun addLog(log: String) {
        // The same list is trimmed and reposted in place. At 50 entries, one is removed before the
        // add, so the size stays at 50.
        val newLogs = _logs.value ?: ArrayList()
        while (newLogs.size >= MAX_LOGS)
            newLogs.removeAt(0)
        newLogs.add(log)
        _logs.value = newLogs
    }

    override fun showInfo(stringID: Int) {
        showInfo(getString(stringID))
    }

    override fun showInfo(info: String) {
        _showInfo.value = Event(info)
    }

    override fun finishProgress() {
        // Finishing is an empty result, which stops progress silently.
        setResult("")
    }
}
