package eu.veltero.maxitools.core.communication

// Used when obdcon fails on reading or writing
class ConnectionLostException(msg: String) : Exception(msg)
