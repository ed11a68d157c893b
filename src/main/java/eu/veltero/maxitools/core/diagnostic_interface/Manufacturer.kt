/*
 * Vehicle manufacturer choices, each carrying the text label shown as given.
 */
package eu.veltero.maxitools.core.diagnostic_interface

enum class Manufacturer(val text: String) {
    Fiat_Lancia_AlphaRomeo("Fiat/Lancia/Alpha Romeo"),
    Peugeot("Peugeot"),
    Citroen("Citroen"),
    Ford("Ford"),
    Mazda("Mazda"),
    LandRover("Land Rover"),
    Renault("Renault"),
    Opel("Opel"),
    GM("GM"),
    BMW("BMW"),
    Vag("VAG")
}
