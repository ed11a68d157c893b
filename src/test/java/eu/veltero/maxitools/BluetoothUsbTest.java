/*
 * Robolectric tests that drive MainActivity through Read and Save over Bluetooth and over USB,
 * against obd made reachable through Interfaces. Each test stores the connection type, starts the
 * activity, taps Read and waits for either outcome. Success cases then check the firmware toast,
 * pick K-Line and save; failure cases check the connect-failure toast. tearDown destroys the
 * activity, waits for the DiagnosticInterfaceManager to be released, closes obd and resets
 * HostState, in that order.
 */
package eu.veltero.maxitools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.veltero.maxitools.core.Settings;
import eu.veltero.maxitools.core.diagnostic_interface.DiagnosticInterfaceManager;
import eu.veltero.obdcon.ConnectionType;
import eu.veltero.standin.HostState;
import eu.veltero.standin.Interfaces;
import eu.veltero.standin.ObdInterfaceStandIn;
import eu.veltero.standin.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** Read and Save over Bluetooth and over USB, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUsbTest {
    /**
     * Interface version 4.0 and firmware 3.13; the firmware is what the success toast reports.
     */
    private final ObdInterfaceStandIn obd = new ObdInterfaceStandIn("4.0", "3.13");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() throws IOException {
        Screen.settle(200);
        controller.pause().stop().destroy();
        // Waits up to 5 s for the DiagnosticInterfaceManager to be released after the activity is
        // destroyed, before obd is closed and HostState cleared for the next test.
        Screen.waitUntil(() -> !DiagnosticInterfaceManager.Companion.isCreated(), 5000);
        obd.close();
        HostState.reset();
    }

    private void read(ConnectionType type) {
        Settings.Companion.setConnectionType(RuntimeEnvironment.getApplication(), type);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Screen.click(activity, "Read");
        // Ends when Read is back and enabled, as after a failed connect, or when Save is enabled,
        // as after a successful read; the limit is 8 s.
        Screen.waitUntil(() -> Screen.find(activity, "Read") != null && Screen.find(activity, "Read").isEnabled()
                || Screen.find(activity, "Save").isEnabled(), 8000);
    }

    private void assertReadAndSaved() {
        assertEquals("Firmware version 3.13", ShadowToast.getTextOfLatestToast());
        Screen.click(activity, "K-Line");
        Screen.click(activity, "Save");
        assertTrue(Screen.waitUntil(() -> Screen.find(activity, "Mode saved") != null, 5000));
        assertEquals("ATEMSKL", obd.savedMode);
    }

    @Test
    public void readAndSaveOverBluetooth() {
        Interfaces.pairBluetooth(Interfaces.BLUETOOTH_NAME, obd);
        read(ConnectionType.Bluetooth);
        assertReadAndSaved();
    }

    @Test
    public void bluetoothWithNoInterfacePairedFailsToConnect() {
        // Only a device other than the interface is paired, with no obd behind it.
        Interfaces.pairBluetooth("Headset", null);
        read(ConnectionType.Bluetooth);
        assertEquals("Failed to connect with interface", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readAndSaveOverUsb() {
        Interfaces.attachUsb(obd);
        read(ConnectionType.USB);
        assertReadAndSaved();
    }

    @Test
    public void usbWithNoDeviceAttachedFailsToConnect() {
        read(ConnectionType.USB);
        assertEquals("Failed to connect with interface", ShadowToast.getTextOfLatestToast());
    }
}
