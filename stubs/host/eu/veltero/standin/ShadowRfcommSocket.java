/*
 * Unlike a real RFCOMM socket, no radio is used: streams come from the SerialLink registered under
 * the remote address in links, and connect throws IOException when none is.
 */
package eu.veltero.standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's Bluetooth socket, with the streams of a paired device's RFCOMM socket wired to the
 * serial line of the interface stand-in paired under that address (see Interfaces.pairBluetooth).
 */
@Implements(BluetoothSocket.class)
public class ShadowRfcommSocket extends ShadowBluetoothSocket {
    static final Map<String, SerialLink> links = new HashMap<>();

    @RealObject
    private BluetoothSocket real;

    public static synchronized void resetLinks() {
        links.clear();
    }

    private SerialLink link() throws IOException {
        synchronized (ShadowRfcommSocket.class) {
            SerialLink link = links.get(real.getRemoteDevice().getAddress());
            if (link == null) throw new IOException("Device does not answer");
            return link;
        }
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        try {
            return link().appInput();
        } catch (IOException e) {
            return super.getInputStream();
        }
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        try {
            return link().appOutput();
        } catch (IOException e) {
            return super.getOutputStream();
        }
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        link();
        super.connect();
    }
}
