/*
 * Callback a view model invokes when the connection to the diagnostic interface is lost.
 */
package eu.veltero.maxitools.ui.viewmodels

interface OnConnectionLostListener {
    fun onConnectionLost()
}
