/*
 * Drives an external diagnostic interface through an IConnection by writing short text commands
 * and reading each reply with a timeout, treating a reply as valid when it ends with a backslash,
 * 'r' and '>' sequence. The two version reads cache their results, and isSupported and
 * isExtendedDiagnosticsSupported depend on them, so readInterfaceVersion and readFirmwareVersion
 * must run first or the getters throw. The suspend wrappers move the blocking calls onto
 * Dispatchers.IO. Only closeAsync, readPinVoltageAsync and readErrorsAsync also take the shared
 * mutex, so those three never interleave with each other.
 */
package eu.veltero.maxitools.core.diagnostic_interface

import eu.veltero.logger.Logger
import eu.veltero.maxitools.R
import eu.veltero.maxitools.core.communication.ConnectionLostException
import eu.veltero.maxitools.core.communication.IConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.Closeable

class DiagnosticInterface(private val connection: IConnection) : Closeable {
    /**
     * Each value is passed to connection.read as its read timeout. Resets and the final mode
     * confirmation wait on RESET_TIMEOUT, and the error list waits on the longest value.
     */
    private val DEFAULT_TIMEOUT: Int = 200
    private val RESET_TIMEOUT: Int = 2500
    private val ERROR_LIST_TIMEOUT: Int = 3000

    /**
     * Set only by close. After that, readPinVoltage returns 0.0 and readErrors returns an empty
     * list without touching the connection.
     */
    private var closed: Boolean = false
    private var mutex = Mutex()

    /**
     * -1 marks "never read". The setter clamps negatives to 0, so after any assignment the getter
     * stops throwing.
     */
    private var _interfaceVersion: Float = -1f
    private var interfaceVersion
        get() = if (_interfaceVersion < 0) {
            throw RuntimeException("Interface version was not initialized")
        } else {
            _interfaceVersion
        }
        set(value) { _interfaceVersion = if (value < 0) 0f else value }

    private var _firmwareVersion: Float = -1f
    private var firmwareVersion
        get() = if (_firmwareVersion < 0) {
            throw RuntimeException("Firmware version was not initialized")
        } else {
            _firmwareVersion
        }
        set(value) { _firmwareVersion = if (value < 0) 0f else value }

    /**
     * Throws through the getter if readInterfaceVersion has not run yet.
     */
    fun isExtendedDiagnosticsSupported(): Boolean = interfaceVersion >= 4

    /**
     * Opens the connection to the interface
     * @return true if connection was successful, false otherwise (device not found)
     */
    fun connect(): Boolean {
        return connection.findInterface()
    }

    suspend fun connectAsync(): Boolean = withContext(Dispatchers.IO) {
        connect()
    }

    suspend fun closeAsync() = withContext(Dispatchers.IO) {
        mutex.withLock {
            close()
        }
    }

    override fun close() {
        connection.close()
        closed = true
    }

    /**
     * Changes MCU firmware mode
     */
    fun setMode(mode: InterfaceMode, multiplexerMode: InterfaceMode? = null): Boolean {
        // The steps run in order: ATZ reset, then the mode command, then an optional multiplexer
        // command, then ATY. The first failing step returns false, and the later commands are
        // never sent.
        if (!reset()) {
            return false
        }

        connection.write(mode.command)
        if (!validateModeResponse(connection.read(DEFAULT_TIMEOUT))) {
            Logger.addError(Logger.Tag.App, "Failed to set mode '$mode' - invalid response")
            return false
        }
        // InterfaceMode.None is handled the same as null, so no multiplexer command is sent for
        // either.
        if (multiplexerMode != null && multiplexerMode != InterfaceMode.None) {
            connection.write(multiplexerMode.command)
            if (!validateModeResponse(connection.read(DEFAULT_TIMEOUT))) {
                Logger.addError(Logger.Tag.App, "Failed to set mode '$mode' - invalid response")
                return false
            }
        }

        // This final step checks only the reply terminator, not an OK marker.
        connection.write("ATY")
        return validateResponse(connection.read(RESET_TIMEOUT))
    }

    suspend fun setModeAsync(mode: InterfaceMode, multiplexerMode: InterfaceMode? = null): Boolean = withContext(
        Dispatchers.IO) {
        setMode(mode, multiplexerMode)
    }

    /**
     * Reads a voltage on the MDI pin
     */
    fun readPinVoltage(pin: Int): Double {
        if (closed) return (0.0)
        // Maps the pin number to a command. Pin 7 gives "ATMRP07", pin 12 gives "ATMRP12", and a
        // negative pin or one above 15 falls back to "ATRV".
        val pinCommand = if (pin in 0..9) {
            "ATMRP0${pin}"
        } else if (pin <= 15 && pin >= 10) {
            "ATMRP${pin}"
        } else {
            "ATRV"
        }

        connection.write(pinCommand)
        val response = connection.read(DEFAULT_TIMEOUT)
        if (!validateResponse(response)) {
            Logger.addError(Logger.Tag.App, "Failed to read pin voltage")
            return -1.0
        }

        // Suppose the reply is "ATRV", then "12.6V", then the terminator. Cleaning leaves "12.6V",
        // and cutting before "V" leaves "12.6", which parses to 12.6. A reply that does not parse
        // returns -1.0.
        val cleaned = cleanResponse(response, pinCommand).substringBefore("V")
        val voltage = cleaned.toDoubleOrNull()
        if (voltage != null) {
            Logger.addLog(Logger.Tag.Debug, "Read($pin) voltage ${voltage}")
            return voltage
        } else {
            Logger.addError(Logger.Tag.App, "Failed to read pin voltage")
            return -1.0
        }
    }

    suspend fun readPinVoltageAsync(pin: Int): Double = withContext(Dispatchers.IO) {
        mutex.withLock {
            readPinVoltage(pin)
        }
    }

    /**
     * Reads interface version
     * @return Interface version string. Empty string, if failed
     */
    fun readInterfaceVersion(): String {
        // Assigned before the read so that a failed read leaves 0 instead of the uninitialized
        // state. isSupported then returns false rather than throwing.
        interfaceVersion = 0f

        val command = "AT@4"
        connection.write(command)
        val response = connection.read(DEFAULT_TIMEOUT)
        if (!validateResponse(response)) {
            Logger.addError(Logger.Tag.Debug, "Failed to read interface version")
            return ""
        }

        val cleaned = cleanResponse(response, command)
        // Parses at most the first three characters as the version. "4.1.2" becomes 4.1, "3"
        // becomes 3.0, and anything non-numeric becomes 0.
        interfaceVersion = cleaned.substring(0, if (cleaned.length > 3) 3 else cleaned.length)
                                  .toFloatOrNull() ?: 0f
        return cleaned
    }

    suspend fun readInterfaceVersionAsync(): String = withContext(Dispatchers.IO) {
        readInterfaceVersion()
    }

    /**
     * Reads firmware version
     * @return Firmware version. 0 if failed
     */
    fun readFirmwareVersion(): Float {
        firmwareVersion = 0f

        val command = "AT@2"
        connection.write(command)
        val response = connection.read(DEFAULT_TIMEOUT)
        if (!validateResponse(response)) {
            Logger.addError(Logger.Tag.App, "Failed to read firmware version")
            return 0f
        }

        // Strips the command echo, the terminators and a leading "MPM-COM", then drops everything
        // after the first tab. The tab itself is removed by trim. For example, "MPM-COM3.14\tx"
        // becomes "3.14". Without a tab, the text is left unchanged.
        val cleaned = cleanResponse(response, command)
            .removePrefix("MPM-COM")
            .replaceAfter("\t", "")
            .trim()
        Logger.addLog(Logger.Tag.Debug, "Version: '$cleaned'")
        firmwareVersion = cleaned.toFloatOrNull() ?: 0f
        return firmwareVersion
    }

    suspend fun readFirmwareVersionAsync(): Float = withContext(Dispatchers.IO) {
        readFirmwareVersion()
    }

    /**
     * Returns if interface is supported by the app
     * @return true if interface version is supported by the app version, false otherwise
     */
    fun isSupported(): Boolean {
        // Both versions must be positive, and reading either one before it is initialized throws.
        // After that, either condition passes. With interface 3.0 and firmware 3.2 the result is
        // true, because 3.2 is at least 3.13.
        if (interfaceVersion <= 0 || firmwareVersion <= 0) return false
        return interfaceVersion >= 4f || firmwareVersion >= 3.13f
    }

    /**
     * Returns Android string resource IDs, not raw codes. A failed read is reported as a
     * one-element list holding FailedToReadErrors, so an empty list means no faults.
     */
    fun readErrors(): ArrayList<Int> {
        if (closed) return ArrayList()

        val errors: ArrayList<Int> = ArrayList()
        val command = "ATET"
        connection.write(command)
        val response = connection.read(ERROR_LIST_TIMEOUT)
        if (!validateResponse(response)) {
            Logger.addError(Logger.Tag.App, "Failed to read errors, response: $response")
            errors.add(R.string.FailedToReadErrors)
            return errors
        }

        val cleaned = cleanResponse(response, command)

        // An empty or "?" payload is taken to mean the interface has no diagnostics command.
        if (cleaned.isEmpty() || cleaned == "?") {
            errors.add(R.string.InterfaceDoesntSupportDiagnostics)
            return errors
        }
        // Each code is two decimal digits, so an odd length cannot be split into pairs and is
        // rejected.
        if (cleaned.length % 2 != 0) {
            Logger.addError(Logger.Tag.App, "Failed to read errors, response: $response, cleaned: $cleaned")
            errors.add(R.string.FailedToReadErrors)
            return errors
        }
        // For example, "000312" splits into 00, which is skipped, 03, which gives ErrorBusCan, and
        // 12, which gives ErrorMultiplexerPin6. A non-numeric pair becomes -1 and maps to
        // FailedToReadError.
        for (i in 0..cleaned.length - 2 step 2) {
            val errorCode = cleaned.substring(i, i+2).toIntOrNull() ?: -1

            val error: Int? = when (errorCode) {
                0 -> null
                1 -> R.string.ErrorBusPWM
                2 -> R.string.ErrorBusKline
                3 -> R.string.ErrorBusCan
                4 -> R.string.ErrorControllerCan
                5 -> R.string.ErrorPower1_8
                6 -> R.string.ErrorPower3_3
                7 -> R.string.ErrorPower5_0
                8 -> R.string.ErrorPower12
                9 -> R.string.ErrorMultiplexerPin1
                10 -> R.string.ErrorMultiplexerPin2
                11 -> R.string.ErrorMultiplexerPin3
                12 -> R.string.ErrorMultiplexerPin6
                13 -> R.string.ErrorMultiplexerPin7
                14 -> R.string.ErrorMultiplexerPin8
                15 -> R.string.ErrorMultiplexerPin9
                16 -> R.string.ErrorMultiplexerPin10
                17 -> R.string.ErrorMultiplexerPin11
                18 -> R.string.ErrorMultiplexerPin12
                19 -> R.string.ErrorMultiplexerPin13
                20 -> R.string.ErrorMultiplexerPin14
                21 -> R.string.ErrorMultiplexerPin15
                22 -> R.string.ErrorMultiplexer
                23 -> R.string.ErrorMultiplexerPowerSwitch
                else -> R.string.FailedToReadError
            }

            if (error != null) errors.add(error)
        }
        return errors
    }

    suspend fun readErrorsAsync(): ArrayList<Int> = withContext(Dispatchers.IO) {
        mutex.withLock {
            readErrors()
        }
    }

    /**
     * Makes up to two ATZ attempts, and each attempt waits for the full reset timeout. The
     * annotation exposes ConnectionLostException to Java callers of setMode.
     */
    @Throws(ConnectionLostException::class)
    private fun reset(): Boolean {
        for (i in 0..1) {
            connection.write("ATZ")
            if (validateResponse(connection.read(RESET_TIMEOUT))) {
                return true
            }
        }
        Logger.addError(Logger.Tag.App, "Failed to reset interface")
        return false
    }

    private fun validateAT2Response(response: String): Boolean {
        return response.endsWith("\\r>") && response.contains("MPM-COM")
    }

    private fun validateModeResponse(response: String): Boolean {
        return isOkResponse(response)
    }

    /**
     * A reply is judged valid only by how it ends; its content is not checked.
     */
    private fun validateResponse(response: String): Boolean {
        return response.endsWith("\\r>")
    }

    private fun isOkResponse(response: String): Boolean {
        // In addition to a valid ending, the reply must contain the OK marker followed by the
        // backslash-r sequence.
        return validateResponse(response) && response.contains("OK\\r")
    }

    /**
     * The command echo is removed only at the start of the reply. The OK marker is removed before
     * the lone backslash-r sequence, because the reverse order would leave a bare "OK" in the
     * result.
     */
    private fun cleanResponse(response: String, command: String): String {
        return response.removePrefix(command)
            .replace("OK\\r", "")
            .replace(">", "")
            .replace("\\r", "")
            .trim()
    }
}
