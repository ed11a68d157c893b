/*
 * Drives a diagnostics screen. init must be called first: it checks that a diagnostic interface
 * exists, publishes whether extended diagnostics are supported, then launches one coroutine that
 * reads the error list once and polls pin voltages until cancelled. Results go out through
 * LiveData. Progress and connection loss go to the two listeners passed to init. When the model is
 * cleared, that coroutine is cancelled and awaited before progress is finished.
 */
package eu.veltero.maxitools.ui.viewmodels

import android.app.Application
import android.util.SparseArray

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import eu.veltero.logger.Logger
import eu.veltero.maxitools.R
import eu.veltero.maxitools.core.communication.ConnectionLostException
import eu.veltero.maxitools.core.diagnostic_interface.DiagnosticInterfaceManager
import eu.veltero.maxitools.ui.utils.Event

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kotlin.coroutines.coroutineContext

class DiagnosticsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Looks up by raw array index, so pinNumber must lie within the array's bounds or the access
     * throws.
     */
    class PinsData(private val voltages: Array<Double>) {
        fun getVoltage(pinNumber: Int): Double = voltages[pinNumber]
    }

    /**
     * Keys are pin numbers and values are the voltages read for them. Only pins polled in readPins
     * appear.
     */
    private val _pinsData = MutableLiveData<SparseArray<Double>>()
    val pinsData: LiveData<SparseArray<Double>> get() = _pinsData

    private val _errorList = MutableLiveData<Event<ArrayList<Int>>>()
    val errorList: LiveData<Event<ArrayList<Int>>> get() = _errorList

    /**
     * Holds the polling coroutine so finishDiagnostics can cancel and await it. It stays null when
     * init returns early.
     */
    private var job: Job? = null

    private val _isExtendedDiagnosticsSupported = MutableLiveData<Boolean>()
    val isExtendedDiagnosticsSupported: LiveData<Boolean> get() = _isExtendedDiagnosticsSupported

    private var progressListener: OnProgressListener? = null
    private var connectionLostListener: OnConnectionLostListener? = null

    @Suppress("MemberVisibilityCanBePrivate")
    fun init(progressListener: OnProgressListener, connectionLostListener: OnConnectionLostListener) {
        this.progressListener = progressListener
        this.connectionLostListener = connectionLostListener

        // With no interface there is nothing to read, so loss is reported at once. job stays null,
        // and clearing then only finishes progress.
        if (!DiagnosticInterfaceManager.isCreated()) {
            connectionLostListener.onConnectionLost()
            progressListener.setResult(R.string.LostConnection)
            return
        }

        _isExtendedDiagnosticsSupported.value =
                DiagnosticInterfaceManager.getInstance().isExtendedDiagnosticsSupported()

        // Errors are read before pins because readPins loops until cancellation, so anything
        // placed after it would never run.
        job = viewModelScope.launch {
                try {
                    readErrors()
                    readPins()
                } catch (e: ConnectionLostException){
                    connectionLostListener.onConnectionLost()
                    if (isActive)
                        progressListener.setResult(R.string.LostConnection)
                }
            }

    }

    private suspend fun readErrors(){
        progressListener?.updateProgress(R.string.ReadingFromInterface)
        val errorList = DiagnosticInterfaceManager.getInstance().readErrorsAsync()
        _errorList.value = Event(errorList)
    }

    private suspend fun readPins(){
        progressListener?.updateProgress(R.string.ReadingFromInterface)
        var count = 0
        // Each pass builds a fresh map. With extended support it reads pins 1–3 and 6–16 (14
        // reads). Without it, it reads only pin 16.
        while (coroutineContext.isActive){
            val pinsData = SparseArray<Double>()
            for (i in 1..16) {
                if (i == 4 || i == 5) continue
                if (i != 16 && !DiagnosticInterfaceManager.getInstance().isExtendedDiagnosticsSupported()) continue
                    count++
                    Logger.addLog(Logger.Tag.Debug, "Command count: $count")
                    pinsData.put(i, DiagnosticInterfaceManager.getInstance().readPinVoltageAsync(i))
                    // Posting after every pin lets observers see the map fill one pin at a time
                    // within a pass.
                    _pinsData.value = pinsData
                    // This is checked after each read so cancellation stops the pass between pins
                    // rather than only at its end.
                    if (!coroutineContext.isActive) return
                    delay(2)
            }
            // Short pause between full passes before the next round of reads.
            delay(10)
        }
    }

    private suspend fun finishDiagnostics(){
        Logger.addLog(Logger.Tag.Debug, "Finishing diagnostics")
        // Waits until polling has actually stopped before finishing progress, so no read is still
        // running when the run is marked done.
        job?.cancelAndJoin()
        progressListener?.finishProgress()
        Logger.addLog(Logger.Tag.Debug, "Finished connection")
    }

    override fun onCleared() {
        super.onCleared()
        // NonCancellable replaces the scope's Job, so this coroutine still runs and may suspend in
        // cancelAndJoin even though viewModelScope is cancelled as the model is cleared.
        viewModelScope.launch(NonCancellable) {
            finishDiagnostics()
        }
    }
}
