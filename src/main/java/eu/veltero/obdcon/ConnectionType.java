/*
 * Lists the kinds of link a connection can use.
 */
package eu.veltero.obdcon;

public enum ConnectionType {
    WSA, Bluetooth, USB
}
