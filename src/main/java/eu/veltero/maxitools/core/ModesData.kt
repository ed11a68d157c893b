/*
 * Holds two fixed tables, keyed by manufacturer, of the multiplexer modes offered when the ELM327
 * or KLine mode is emulated, and filters modes by interface version. The companion's init fills
 * both tables once, before any public method can read them, and nothing here changes them
 * afterwards. A caller first gets the available advanced modes, then the manufacturers for one of
 * the two emulated modes, and then that manufacturer's modes. Passing any other mode to the last
 * two steps throws IllegalArgumentException("mode"). Every list handed out is a new array filtered
 * with InterfaceMode.isAvailable for the given version.
 */
package eu.veltero.maxitools.core

import eu.veltero.maxitools.core.diagnostic_interface.InterfaceMode
import eu.veltero.maxitools.core.diagnostic_interface.Manufacturer
import java.util.EnumMap

class ModesData {
    companion object {

        /**
         * Table for ELM327 emulation. GM appears only here, while BMW and Vag appear only in the
         * KLine table.
         */
        private val adapterEmulationsElm327: Map<Manufacturer, Array<InterfaceMode>>
        /**
         * Table for KLine emulation. It holds only KLINE_* modes, whereas the ELM327 table also
         * lists CAN modes.
         */
        private val adapterEmulationKLine: Map<Manufacturer, Array<InterfaceMode>>

        /**
         * Runs on first access to the companion, so both maps are set before getManufacturers or
         * getMultiplexerModes can read them.
         */
        init {
            adapterEmulationsElm327 = initElm327()
            adapterEmulationKLine = initKLine()
        }

        private fun initElm327(): Map<Manufacturer, Array<InterfaceMode>> {
            // EnumMap iterates keys in the Manufacturer enum's declaration order, not in insertion
            // order. So getManufacturers lists manufacturers in enum order, whatever order the
            // entries below are written in.
            val map: EnumMap<Manufacturer, Array<InterfaceMode>> = EnumMap(
                Manufacturer::class.java)
            // The order of each array is the order the modes are presented in.
            map[Manufacturer.Fiat_Lancia_AlphaRomeo] = arrayOf(
                InterfaceMode.KLINE_PinK1,
                InterfaceMode.KLINE_PinK3,
                InterfaceMode.KLINE_PinK9,
                InterfaceMode.KLINE_PinK11,
                InterfaceMode.KLINE_PinK12,
                InterfaceMode.KLINE_PinK13,
                InterfaceMode.KLINE_PinK7L15,
                InterfaceMode.CAN_1HL9,
                InterfaceMode.CAN_3HL11,
                InterfaceMode.CAN_6HL14,
                InterfaceMode.CAN_12HL13)
            map[Manufacturer.Peugeot] = arrayOf(
                InterfaceMode.KLINE_PinK1,
                InterfaceMode.KLINE_PinK3,
                InterfaceMode.KLINE_PinK9,
                InterfaceMode.KLINE_PinK11,
                InterfaceMode.KLINE_PinK12,
                InterfaceMode.KLINE_PinK7L15,
                InterfaceMode.CAN_1HL9,
                InterfaceMode.CAN_3HL11,
                InterfaceMode.CAN_6HL14)
            // Citroen matches Peugeot apart from the extra CAN_3HL8, which sits between CAN_1HL9
            // and CAN_3HL11 in the presented order.
            map[Manufacturer.Citroen] = arrayOf(
                InterfaceMode.KLINE_PinK1,
                InterfaceMode.KLINE_PinK3,
                InterfaceMode.KLINE_PinK9,
                InterfaceMode.KLINE_PinK11,
                InterfaceMode.KLINE_PinK12,
                InterfaceMode.KLINE_PinK7L15,
                InterfaceMode.CAN_1HL9,
                InterfaceMode.CAN_3HL8,
                InterfaceMode.CAN_3HL11,
                InterfaceMode.CAN_6HL14)
            map[Manufacturer.Ford] = arrayOf(
                InterfaceMode.KLINE_PinK7L15,
                InterfaceMode.CAN_1HL9,
                InterfaceMode.CAN_3HL11,
                InterfaceMode.CAN_6HL14)
            map[Manufacturer.Mazda] = arrayOf(
                InterfaceMode.KLINE_PinK7L15,
                InterfaceMode.CAN_3HL11,
                InterfaceMode.CAN_6HL14)
            map[Manufacturer.LandRover] = arrayOf(
                InterfaceMode.KLINE_PinK7L15,
                InterfaceMode.CAN_3HL11,
                InterfaceMode.CAN_6HL14)
            map[Manufacturer.Renault] = arrayOf(
                InterfaceMode.KLINE_PinK7L15,
                InterfaceMode.CAN_6HL14,
                InterfaceMode.CAN_13HL12)
            // Opel and GM hold identical contents as separate arrays, so an edit to one does not
            // carry over to the other.
            map[Manufacturer.Opel] = arrayOf(
                InterfaceMode.KLINE_PinK3,
                InterfaceMode.KLINE_PinK7,
                InterfaceMode.KLINE_PinK8,
                InterfaceMode.KLINE_PinK12,
                InterfaceMode.CAN_3HL11,
                InterfaceMode.CAN_6HL14,
                InterfaceMode.CAN_1Wire)
            map[Manufacturer.GM] = arrayOf(
                InterfaceMode.KLINE_PinK3,
                InterfaceMode.KLINE_PinK7,
                InterfaceMode.KLINE_PinK8,
                InterfaceMode.KLINE_PinK12,
                InterfaceMode.CAN_3HL11,
                InterfaceMode.CAN_6HL14,
                InterfaceMode.CAN_1Wire)
            return map
        }

        private fun initKLine(): Map<Manufacturer, Array<InterfaceMode>> {
            val map: EnumMap<Manufacturer, Array<InterfaceMode>> = EnumMap(
                Manufacturer::class.java)
            map[Manufacturer.BMW] = arrayOf(
                InterfaceMode.KLINE_PinK7L15,
                InterfaceMode.KLINE_PinK7_8_L15,
                InterfaceMode.KLINE_PinK15
            )
            map[Manufacturer.Fiat_Lancia_AlphaRomeo] = arrayOf(
                InterfaceMode.KLINE_PinK1,
                InterfaceMode.KLINE_PinK3,
                InterfaceMode.KLINE_PinK9,
                InterfaceMode.KLINE_PinK11,
                InterfaceMode.KLINE_PinK12,
                InterfaceMode.KLINE_PinK13,
                InterfaceMode.KLINE_PinK7L15
            )
            // Here KLINE_PinK7L15 comes third, while in the ELM327 table it comes after the pin
            // modes. The same manufacturer therefore sees a different order under each emulation.
            map[Manufacturer.Peugeot] = arrayOf(
                InterfaceMode.KLINE_PinK1,
                InterfaceMode.KLINE_PinK3,
                InterfaceMode.KLINE_PinK7L15,
                InterfaceMode.KLINE_PinK9,
                InterfaceMode.KLINE_PinK11,
                InterfaceMode.KLINE_PinK12
            )
            map[Manufacturer.Citroen] = arrayOf(
                InterfaceMode.KLINE_PinK1,
                InterfaceMode.KLINE_PinK3,
                InterfaceMode.KLINE_PinK7L15,
                InterfaceMode.KLINE_PinK9,
                InterfaceMode.KLINE_PinK11,
                InterfaceMode.KLINE_PinK12
            )
            map[Manufacturer.Ford] = arrayOf(
                InterfaceMode.KLINE_PinK7L15
            )
            map[Manufacturer.Mazda] = arrayOf(
                InterfaceMode.KLINE_PinK7L15
            )
            map[Manufacturer.LandRover] = arrayOf(
                InterfaceMode.KLINE_PinK7L15
            )
            map[Manufacturer.Renault] = arrayOf(
                InterfaceMode.KLINE_PinK7L15
            )
            map[Manufacturer.Vag] = arrayOf(
                InterfaceMode.KLINE_PinK7L15,
                InterfaceMode.KLINE_PinK15
            )
            map[Manufacturer.Opel] = arrayOf(
                InterfaceMode.KLINE_PinK3,
                InterfaceMode.KLINE_PinK7,
                InterfaceMode.KLINE_PinK8,
                InterfaceMode.KLINE_PinK12
            )
            return map
        }

        /**
         * Starts from a fixed five-entry list in which only ELM327 and KLine carry isEmulation =
         * true. Entries not available for the given version are dropped and the rest keep their
         * order. Only the two emulation entries are valid input for getManufacturers and
         * getMultiplexerModes.
         */
        fun getAdvancedModes(interfaceVersion: String): Array<AdvancedMode> {
            val list: MutableList<AdvancedMode> = mutableListOf(
                AdvancedMode(InterfaceMode.ELM327, true),
                AdvancedMode(InterfaceMode.KLine, true),
                AdvancedMode(InterfaceMode.PassThru),
                AdvancedMode(InterfaceMode.BMW_DCAN),
                AdvancedMode(InterfaceMode.BMW_KCAN)
            )
            // If no mode is available for the version, the result is an empty array rather than an
            // error.
            list.removeAll { !it.mode.isAvailable(interfaceVersion) }
            return list.toTypedArray()
        }

        /**
         * Chooses a table by mode and returns its manufacturers without version filtering. Any
         * mode other than ELM327 or KLine throws.
         */
        fun getManufacturers(mode: InterfaceMode): Array<Manufacturer> {
            val map: Map<Manufacturer, Array<InterfaceMode>>
            when (mode) {
                InterfaceMode.ELM327 -> {
                    map = adapterEmulationsElm327
                }

                InterfaceMode.KLine -> {
                    map = adapterEmulationKLine
                }

                else -> throw IllegalArgumentException("mode")
            }

            // Copies the key set into a new array, so callers cannot alter the table's keys.
            return map.keys.toTypedArray()
        }

        /**
         * Example: ELM327 with Mazda yields [KLINE_PinK7L15, CAN_3HL11, CAN_6HL14] before
         * filtering, and each mode whose isAvailable(interfaceVersion) is false is then removed. A
         * manufacturer missing from the chosen table, such as BMW with ELM327, throws
         * IllegalArgumentException("manufacturer").
         */
        fun getMultiplexerModes(interfaceVersion: String, mode: InterfaceMode, manufacturer: Manufacturer): Array<InterfaceMode> {
            val data: Array<out InterfaceMode>
            when (mode) {
                InterfaceMode.ELM327 -> {
                    data = adapterEmulationsElm327[manufacturer] ?: throw IllegalArgumentException(
                        "manufacturer")
                }

                InterfaceMode.KLine -> {
                    data = adapterEmulationKLine[manufacturer] ?: throw IllegalArgumentException(
                        "manufacturer")
                }

                else -> throw IllegalArgumentException("mode")
            }

            // Filtering works on this copy, so the arrays stored in the shared tables stay intact
            // for later calls.
            val list: MutableList<InterfaceMode> = mutableListOf()
            list.addAll(data)
            list.removeAll { !it.isAvailable(interfaceVersion) }
            return list.toTypedArray()
        }
    }
}
