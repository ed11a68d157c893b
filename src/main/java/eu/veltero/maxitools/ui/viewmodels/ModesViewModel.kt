/*
 * Drives a screen that connects to a diagnostic interface, reads its interface and firmware
 * versions, and writes a chosen mode, optionally with a multiplexer mode, back to the device.
 * Click handlers launch coroutines on viewModelScope that call DiagnosticInterfaceManager, publish
 * state through LiveData, and report progress, logs and results through two listeners.
 * setListeners must run before any handler, read or save, because both listeners are lateinit and
 * throw if unset. The connection is closed after unsupported firmware, after every save attempt,
 * on a lost connection and when the view model is cleared.
 */
package eu.veltero.maxitools.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import eu.veltero.logger.Logger
import eu.veltero.maxitools.R
import eu.veltero.maxitools.core.communication.ConnectionLostException
import eu.veltero.maxitools.core.diagnostic_interface.DiagnosticInterfaceManager
import eu.veltero.maxitools.core.diagnostic_interface.InterfaceMode
import eu.veltero.maxitools.ui.utils.getString
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@Suppress("UNUSED", "unused")
class ModesViewModel(application: Application) : AndroidViewModel(application), OnConnectionLostListener {
    private val _interfaceVersion = MutableLiveData<String?>()
    private val _firmwareVersion = MutableLiveData<Float>()

    private val _selectedMode = MutableLiveData<InterfaceMode>()
    private val _selectedMultiplexerMode = MutableLiveData<InterfaceMode>()

    private val _isConnectionCreated = MutableLiveData<Boolean>()

    private lateinit var progressListener: OnProgressListener
    private lateinit var previewListener: OnPreviewFileChangedListener

    val interfaceVersion: LiveData<String?>
        get() = _interfaceVersion

    val firmwareVersion: LiveData<Float>
        get() = _firmwareVersion

    val selectedMode: LiveData<InterfaceMode>
        get() = _selectedMode

    val selectedMultiplexerMode: LiveData<InterfaceMode>
        get() = _selectedMultiplexerMode

    val isConnectionCreated: LiveData<Boolean>
        get() = _isConnectionCreated

    /**
     * Seeds the LiveData so observers start at no version, no mode and not connected, and so the
     * !! reads in onSaveMode never see null. Firmware version stays unset until a read.
     */
    init {
        _interfaceVersion.value = null
        _selectedMode.value = InterfaceMode.None
        _selectedMultiplexerMode.value = InterfaceMode.None
        _isConnectionCreated.value = false
    }

    fun setListeners(
        progressListener: OnProgressListener,
        previewListener: OnPreviewFileChangedListener
    ) {
        this.progressListener = progressListener
        this.previewListener = previewListener
    }

    fun onReadClick() {
        viewModelScope.launch {
            readVersion()
        }
    }

    fun onDisconnectClick() {
        closeConnection()
        progressListener.showInfo(R.string.DisconnectedFromInterface)
    }

    /**
     * The preview follows the multiplexer when one is given: onModeSelect(A, B) previews
     * B.fileName, while onModeSelect(A) previews A.fileName.
     */
    fun onModeSelect(mode: InterfaceMode, multiplexerMode: InterfaceMode = InterfaceMode.None) {
        _selectedMode.value = mode
        _selectedMultiplexerMode.value = multiplexerMode
        previewListener.previewFileChanged(
            if (multiplexerMode == InterfaceMode.None) mode.fileName else multiplexerMode.fileName
        )
    }

    /**
     * Clearing always writes ELM327 with no multiplexer, whatever is currently selected.
     */
    fun onClearClick() {
        viewModelScope.launch {
            saveMode(InterfaceMode.ELM327, InterfaceMode.None)
        }
    }

    fun onSaveMode() {
        if (_selectedMode.value == InterfaceMode.None) {
            progressListener.showInfo(R.string.SelectModeFirst)
        } else {
            viewModelScope.launch {
                saveMode(_selectedMode.value!!, _selectedMultiplexerMode.value!!)
            }
        }
    }

    /**
     * Resets firmware to -1f and the connection flag before connecting, so observers never keep a
     * stale version from an earlier read. If connectAsync returns null, it returns before any
     * setResult call.
     */
    suspend fun readVersion() {
        _firmwareVersion.value = -1f
        _isConnectionCreated.value = false
        val di = DiagnosticInterfaceManager.connectAsync(getApplication(), progressListener)
        if (di == null) return
        _isConnectionCreated.value = true
        progressListener.updateProgress(R.string.ReadingFromInterface)
        try {
            val interfaceVersion = di.readInterfaceVersionAsync()
        _interfaceVersion.value = interfaceVersion
        progressListener.addLog("${getString(R.string.InterfaceVersion)} $interfaceVersion")
        val firmwareVersion = di.readFirmwareVersionAsync()
        _firmwareVersion.value = firmwareVersion
        // On unsupported firmware the version is still logged and shown, then the connection is
        // closed, which sets isConnectionCreated back to false.
        if (di.isSupported()) {
            progressListener.addLog("${getString(R.string.FirmwareVersion)} $firmwareVersion")
            progressListener.showInfo("${getString(R.string.FirmwareVersion)} $firmwareVersion")
        } else {
            progressListener.addLog("${getString(R.string.FirmwareVersion)} $firmwareVersion")
            progressListener.showInfo(R.string.FirmwareVersionToLow)
            closeConnection()
        }
        } catch (_: ConnectionLostException) {
            progressListener.setResult(R.string.LostConnection)
            closeConnection()
            return
        }
        // Reached on both the supported and unsupported paths and clears the result text.
        progressListener.setResult("")
    }

    /**
     * Uses the instance from getInstance rather than connecting, and closes the connection after
     * the write whether it succeeded or not.
     */
    suspend fun saveMode(mode: InterfaceMode, multiplexerMode: InterfaceMode) {
        try {
            val di = DiagnosticInterfaceManager.getInstance()
            progressListener.updateProgress(R.string.SavingMode)
            val success = di.setModeAsync(mode, multiplexerMode)
            closeConnection()
            progressListener.setResult(if (success) R.string.ModeSaved else R.string.ModeFailedToSave)
        } catch (_: ConnectionLostException) {
            progressListener.setResult(R.string.LostConnection)
            closeConnection()
            return
        }
    }

    override fun onCleared() {
        super.onCleared()
        viewModelScope.coroutineContext.cancel()
        // Passing NonCancellable as the context keeps this coroutine from being cancelled with the
        // scope's job cancelled just above, so the close still runs.
        viewModelScope.launch(NonCancellable) {
            closeConnectionAsync()
        }
    }

    /**
     * Suspending counterpart of closeConnection, used where a coroutine is launched; both reset
     * isConnectionCreated to false.
     */
    suspend fun closeConnectionAsync() {
        Logger.addLog(Logger.Tag.Debug, "Closing connection async")
        DiagnosticInterfaceManager.closeConnectionAsync()
        _isConnectionCreated.value = false
        Logger.addLog(Logger.Tag.Debug, "Closed connection async")
    }

    private fun closeConnection() {
        Logger.addLog(Logger.Tag.Debug, "Closing connection")
        DiagnosticInterfaceManager.closeConnection()
        _isConnectionCreated.value = false
        Logger.addLog(Logger.Tag.Debug, "Closed connection")
    }

    override fun onConnectionLost() {
        // Closes in a NonCancellable coroutine, so clearing the view model cannot interrupt the
        // close.
        viewModelScope.launch(NonCancellable) {
            closeConnectionAsync()
        }
    }
}
