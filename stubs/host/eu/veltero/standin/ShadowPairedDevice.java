package eu.veltero.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.UUID;

/**
 * Robolectric's Bluetooth device, which makes a new RFCOMM socket for each connection and tells it
 * the device that it was made for, as on a phone (Robolectric's own hands out one shared socket);
 * ShadowRfcommSocket wires the socket by that device's address.
 */
@Implements(BluetoothDevice.class)
public class ShadowPairedDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // The uuid is ignored here; Android uses it to find the RFCOMM channel by an SDP lookup.
        return ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ClassParameter.from(BluetoothDevice.class, device));
    }
}
