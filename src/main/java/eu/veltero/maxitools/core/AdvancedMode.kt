/*
 * Pairs an interface mode with a flag marking it as an emulation.
 */
package eu.veltero.maxitools.core

import eu.veltero.maxitools.core.diagnostic_interface.InterfaceMode

class AdvancedMode(
    val mode: InterfaceMode,
    val isEmulation: Boolean = false
)
