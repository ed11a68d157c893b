/*
 * Lists interface modes, each with a command string, a display text, a base name for an SVG
 * picture and a minimum interface version. isAvailable compares that minimum with the leading
 * digit of the interface version string.
 */
package eu.veltero.maxitools.core.diagnostic_interface

enum class InterfaceMode(val command: String, val text: String, private val _fileName: String, val requiredVersion: Int) {
    None("", "None", "",0),
    ELM327("ATEMSE", "ELM327", "ELM 327",0),
    KKL("ATEMSKK", "KKL", "K-Line-K1-K2", 4),
    KLine("ATEMSKL", "K-Line", "K-Line",0),
    MPM_COM("ATEMSM", "MPM-COM", "ELM 327",0),
    PassThru("ATEMPT", "Pass Thru", "ELM 327",4),
    BMW_DCAN("ATEMBC", "BMW - DCAN", "BMW DCAN",4),
    BMW_KCAN("ATEMSBK", "BMW - KCAN", "BMW KCAN",4),
    KLINE_PinK1("ATEMSP01", "KLINE PinK1", "kline-k1",0),
    KLINE_PinK3("ATEMSP03", "KLINE PinK3", "kline-k3",0),
    KLINE_PinK7("ATEMSP07", "KLINE PinK7", "kline-k7",0),
    /**
     * Several modes share one command, such as ATEMSP07 here, so a command alone does not identify
     * a mode.
     */
    KLINE_PinK7L15("ATEMSP07","KLINE PinK7L15", "kline-k7-l15",0),
    KLINE_PinK7_8_L15("ATEMSP16", "KLINE PinK7_8_L15", "kline-k7-8-l15", 0),
    KLINE_PinK8("ATEMSP08", "KLINE PinK8", "kline-k8",0),
    KLINE_PinK8L15("ATEMSP08","KLINE PinK8L15", "kline-k8-l15",0),
    KLINE_PinK9("ATEMSP09", "KLINE PinK9", "kline-k9",0),
    KLINE_PinK11("ATEMSP11", "KLINE PinK11", "kline-k11",0),
    KLINE_PinK12("ATEMSP12", "KLINE PinK12", "kline-k12",0),
    KLINE_PinK13("ATEMSP13", "KLINE PinK13", "kline-k13",0),
    KLINE_PinK15("ATEMSP15", "KLINE PinK15", "kline-k15",0),
    CAN_1HL9("ATSCS2", "CAN 1HL9", "can-h1-l9", 0),
    CAN_3HL8("ATSCS1", "CAN 3HL8", "can-h3-l8",2),
    CAN_3HL11("ATSCS1", "CAN 3HL11", "can-h3-l11", 0),
    CAN_6HL14("ATSCS0", "CAN 6HL14", "can-h6-l14", 0),
    CAN_12HL13("ATSCS5", "CAN 12HL13", "can-h12-l13", 4),
    CAN_13HL12("ATSCS4", "CAN 13HL12", "can-h13-l12", 3),
    CAN_1Wire("ATSCS6", "CAN 1Wire", "can-1wire",0);

    /**
     * Appends .svg to the base name; None has no base name and yields an empty string.
     */
    val fileName: String get() = if (_fileName != "") "$_fileName.svg" else ""

    fun isAvailable(interfaceVersion: String): Boolean {
        // Only the first character is read: "3.2" gives 3, so CAN_13HL12 (needs 3) is available
        // and CAN_12HL13 (needs 4) is not. An empty or non-digit version falls back to 1, leaving
        // only modes that need 0 or 1.
        val buildNumber = if (interfaceVersion != "") interfaceVersion.substring(0,1).toIntOrNull() ?: 1 else 1
        return buildNumber >= requiredVersion
    }
}
