/*
 * Holds the single current DiagnosticInterface and builds it from the connection type stored in
 * Settings. create picks a port for WSA, Bluetooth or USB, wraps it in an ObdconConnection and
 * returns null when nothing suitable is found. connectAsync runs create on the IO dispatcher,
 * connects, and stores the result in _instance. getInstance throws until a connect has succeeded,
 * and closeConnection or closeConnectionAsync clear the instance again.
 */
package eu.veltero.maxitools.core.diagnostic_interface

import android.content.Context

import eu.veltero.maxitools.R
import eu.veltero.maxitools.core.Settings
import eu.veltero.maxitools.core.communication.ObdconConnection
import eu.veltero.maxitools.ui.viewmodels.OnProgressListener
import eu.veltero.obdcon.Connection
import eu.veltero.obdcon.ConnectionType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DiagnosticInterfaceManager {
    companion object {
        /**
         * Null until connectAsync succeeds and again after a close or a failed connect.
         */
        private var _instance : DiagnosticInterface? = null

        fun isCreated(): Boolean = _instance != null

        fun getInstance(): DiagnosticInterface = _instance ?: throw IllegalStateException("Diagnostic interface is not created")

        internal fun create(context: Context): DiagnosticInterface? {
            // Blocks up to four seconds for a previous connection to release its resources,
            // throwing if it does not.
            ObdconConnection.waitForResources()
            var connection : Connection? = null
            when(Settings.getConnectionType(context)) {
                ConnectionType.WSA -> {
                    // Expects the stored Wi-Fi setting in host:port form; the part after the colon
                    // is parsed as an integer port.
                    val (address, port) = Settings.getWifiAddress(context).split(":")
                    val info = Connection.availableWSA(address, port.toInt())
                    if (!info.isValid)
                        return null
                    connection = Connection.createWSA(address, port.toInt(), info.protocol)
                }
                ConnectionType.Bluetooth -> {
                    val ports = ArrayList<Connection.PortInfo>()
                    val stat = Connection.availableBT(ports)
                    if (stat == Connection.Status.OK && ports.size > 0) {
                        // Only the first Bluetooth port whose description contains either marker
                        // string is used.
                        val veltero = ports.filter { it.description.contains("MPM-COM") || it.description.contains("VelteRo") }
                        if (veltero.isEmpty())
                            return null
                        connection = Connection.createBT(veltero[0].address)
                    }
                    else
                        return null
                }
                ConnectionType.USB -> {
                    val ports = ArrayList<Connection.PortInfo>()
                    val stat = Connection.availableFTDI(ports)
                    if (stat == Connection.Status.OK && ports.size > 0) {
                        // Takes the first FTDI port found, with no filtering.
                        connection = Connection.createFTDI(ports[0].location,null, null)
                    }
                    else
                        return null
                }
            }
            if (connection == null)
                return null
            return DiagnosticInterface(ObdconConnection(connection))
        }

        internal suspend fun createAsync(context: Context): DiagnosticInterface? {
            return withContext(Dispatchers.IO) {
                create(context)
            }
        }

        suspend fun connectAsync(context: Context, progressListener: OnProgressListener) : DiagnosticInterface? {
            progressListener.updateProgress(R.string.ConnectingWithInterface)
            val instance = createAsync(context)
            // A failed connect closes the freshly built interface before the instance is cleared,
            // and the listener gets the same failure message as a failed create.
            _instance = if (instance == null) {
                progressListener.setResult(R.string.FailedToConnectWithInterface)
                null
            } else if (instance.connectAsync()) {
                instance
            } else {
                progressListener.setResult(R.string.FailedToConnectWithInterface)
                instance.close()
                null
            }
            return _instance
        }

        fun closeConnection() {
            _instance?.close()
            _instance = null
        }

        suspend fun closeConnectionAsync() {
            _instance?.closeAsync()
            _instance = null
        }
    }
}
