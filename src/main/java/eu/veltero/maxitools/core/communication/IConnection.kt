/*
 * Contract for a line-based link to a diagnostic interface, which can lose its connection.
 */
package eu.veltero.maxitools.core.communication

interface IConnection {
    fun findInterface() : Boolean

    @Throws(ConnectionLostException::class)
    fun write(msg: String)

    @Throws(ConnectionLostException::class)
    fun read(timeout: Int): String

    fun close()
}
