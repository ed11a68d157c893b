package eu.veltero.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import com.ftdi.j2xx.D2xxManager;

import eu.veltero.maxitools.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Collections;

/**
 * Puts an interface stand-in where the app looks for it: on this machine's Wi-Fi address setting,
 * paired over Bluetooth, or attached as an FTDI USB device.
 */
public final class Interfaces {
    public static final String BLUETOOTH_NAME = "MPM-COM 1234";
    public static final String BLUETOOTH_ADDRESS = "00:11:22:33:44:55";
    public static final String USB_DESCRIPTION = "MPM-COM INTERFACE";

    private Interfaces() {
    }

    /** Points the Wi-Fi address setting at a TCP port of this machine. */
    public static void setWifiAddress(String hostAndPort) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_wifi_address), hostAndPort).commit();
    }

    public static void listenOnWifi(ObdInterfaceStandIn obd) throws IOException {
        setWifiAddress("127.0.0.1:" + obd.listenTcp());
    }

    /** Bluetooth on, with one paired device of the given name; obd answers on it when given. */
    public static void pairBluetooth(String name, ObdInterfaceStandIn obd) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(BLUETOOTH_ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        synchronized (ShadowRfcommSocket.class) {
            if (obd != null) ShadowRfcommSocket.links.put(BLUETOOTH_ADDRESS, obd.serialLink());
        }
    }

    /** The phone reports USB host support, with obd attached as the interface's FTDI device. */
    public static void attachUsb(ObdInterfaceStandIn obd) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        SerialLink link = obd.serialLink();
        D2xxManager.attach(USB_DESCRIPTION, "MC000001", link.appInput(), link.appOutput());
    }
}
