/*
 * Wraps an obdcon Connection as an IConnection, logging any non-OK status and throwing
 * ConnectionLostException on failed reads and writes. A shared companion flag marks the native
 * resources as taken: findInterface claims it, close releases it, and waitForResources lets a new
 * connection wait for that release.
 */
package eu.veltero.maxitools.core.communication

import eu.veltero.logger.Logger
import eu.veltero.obdcon.Connection

class ObdconConnection(val connection: Connection) : IConnection {
    companion object {
        /**
         * Volatile so the polling loop in waitForResources sees a release made by close on another
         * thread.
         */
        @Volatile
        private var resourcesInUse = false
        fun waitForResources() {
            val start = System.currentTimeMillis()
            // Polls every 10 ms for up to 4000 ms, then throws if the flag is still set.
            while(System.currentTimeMillis() - start < 4000 && resourcesInUse) {
                Logger.addLog(Logger.Tag.Debug, "Waiting for resources")
                Thread.sleep(10)
            }
            if (resourcesInUse) throw IllegalStateException("Connection resources in use")
        }
    }

    init {
        Connection.initializeConnection()
    }

    override fun findInterface() : Boolean {
        // Check and set happen under one lock, so two callers cannot both claim the flag.
        synchronized(ObdconConnection) {
            if (resourcesInUse) throw IllegalStateException("Connection resources in use")
            resourcesInUse = true
        }
        val iinfo = Connection.ObdInterfaceInfo()
        val res = connection.findInterface(iinfo)
        if (res != Connection.Status.OK) {
            Logger.addError(Logger.Tag.App, "Failed to find interface status=$res")
            return false
        }
        return true
    }

    override fun write(msg: String) {
        // Each message is sent terminated by a carriage return.
        val res = connection.write("$msg\r", 0)
        if (res != Connection.Status.OK) {
            Logger.addError(Logger.Tag.App, "Failed to write status=$res")
            throw ConnectionLostException("Lost connection when writing, status=$res")
        }
    }

    override fun read(timeout: Int) : String {
        val res = connection.read(timeout.toLong(), 0)
        val status = Connection.getLastStatus()
        // An empty reply counts as a lost connection even when the status is OK.
        if (status != Connection.Status.OK || res == "") {
            Logger.addError(Logger.Tag.App, "Failed to read status=${status}")
            throw ConnectionLostException("Lost connection when reading, status=${status}")
        }
        // Carriage returns come back as the two characters backslash and r.
        return res.replace("\r", "\\r")
    }

    override fun close() {
        connection.close()
        Connection.finalizeConnection()
        resourcesInUse = false
    }
}
