/*
 * Robolectric tests that drive MainActivity over Wi-Fi against obd, listening through Interfaces:
 * Read, Disconnect, Save of standard and advanced modes, Clear, recreation, and the diagnostics of
 * stored errors and pin voltages. setUp stores the WSA connection type and an accepted warning
 * before any activity exists, so Advanced opens the list directly. It also gives obd voltages for
 * pins 16 and 3. Tests that need other versions close obd and listen with a new one. tearDown
 * waits for the DiagnosticInterfaceManager to be released before closing obd and resetting
 * HostState.
 */
package eu.veltero.maxitools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.veltero.maxitools.core.Settings;
import eu.veltero.maxitools.core.diagnostic_interface.DiagnosticInterfaceManager;
import eu.veltero.obdcon.ConnectionType;
import eu.veltero.standin.HostState;
import eu.veltero.standin.Interfaces;
import eu.veltero.standin.ObdInterfaceStandIn;
import eu.veltero.standin.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Read, Save, Clear, the advanced modes and diagnostics over Wi-Fi, from MainActivity, against the
 * interface stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * Not final: some tests replace it with one that reports other versions.
     */
    private ObdInterfaceStandIn obd = new ObdInterfaceStandIn("4.0", "3.13");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        Settings.Companion.setConnectionType(RuntimeEnvironment.getApplication(), ConnectionType.WSA);
        Settings.Companion.setWarningAccepted(RuntimeEnvironment.getApplication(), true);
        Interfaces.listenOnWifi(obd);
        // Shown with two decimals and a V: 12.6 as 12.60 V and 5.0 as 5.00 V.
        obd.pinVoltages.put(16, 12.6);
        obd.pinVoltages.put(3, 5.0);
    }

    @After
    public void tearDown() throws IOException {
        Screen.settle(200);
        controller.pause().stop().destroy();
        Screen.waitUntil(() -> !DiagnosticInterfaceManager.Companion.isCreated(), 5000);
        obd.close();
        HostState.reset();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Screen.settle(500);
    }

    private void read() {
        start();
        readAgain();
    }

    private void readAgain() {
        Screen.click(activity, "Read");
        // An enabled Save marks a finished, successful read; the limit is 5 s.
        assertTrue(Screen.waitUntil(() -> Screen.find(activity, "Save").isEnabled(), 5000));
    }

    private boolean waitFor(String text) {
        // Waits up to 5 s for any view showing this text.
        return Screen.waitUntil(() -> Screen.find(activity, text) != null, 5000);
    }

    private void save(String text) {
        Screen.click(activity, text);
        Screen.click(activity, "Save");
        assertTrue(waitFor("Mode saved"));
    }

    @Test
    public void readShowsTheFirmwareAndEnablesTheModeButtons() {
        read();
        assertEquals("Firmware version 3.13", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.find(activity, "Save").isEnabled());
        assertTrue(Screen.find(activity, "Clear").isEnabled());
        assertTrue(Screen.find(activity, "Diagnose").isEnabled());
    }

    @Test
    public void readWithNoInterfaceListeningFailsToConnect() throws IOException {
        // Closed before the start, so nothing answers on Wi-Fi.
        obd.close();
        start();
        Screen.click(activity, "Read");
        assertTrue(waitFor("Failed to connect with interface"));
        assertFalse(Screen.find(activity, "Save").isEnabled());
    }

    @Test
    public void readOfTooOldFirmwareDisconnects() throws IOException {
        obd.close();
        // Interface 3.0 with firmware 3.12 meets neither support rule (interface 4 or firmware
        // 3.13), so Read ends with the too-low toast, Read shown again and no manager left.
        obd = new ObdInterfaceStandIn("3.0", "3.12");
        Interfaces.listenOnWifi(obd);
        start();
        Screen.click(activity, "Read");
        assertTrue(Screen.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals("Firmware version is too low, update the interface", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor("Read"));
        assertFalse(DiagnosticInterfaceManager.Companion.isCreated());
    }

    @Test
    public void disconnectClosesTheConnection() {
        read();
        // Disconnect releases the manager and brings back a disabled Save.
        Screen.click(activity, "Disconnect");
        assertTrue(waitFor("Read"));
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertFalse(Screen.find(activity, "Save").isEnabled());
        assertFalse(DiagnosticInterfaceManager.Companion.isCreated());
    }

    @Test
    public void obdAndKLineAreSaved() {
        read();
        save("OBD");
        assertEquals("ATEMSE", obd.savedMode);
        assertNull(obd.savedMultiplexerMode);
        readAgain();
        save("K-Line");
        assertEquals("ATEMSKL", obd.savedMode);
    }

    @Test
    public void saveWithNothingPickedAsksForAMode() {
        read();
        // With nothing picked, Save only shows a toast and sends no mode.
        Screen.click(activity, "Save");
        assertEquals("Select mode first", ShadowToast.getTextOfLatestToast());
        assertNull(obd.savedMode);
    }

    @Test
    public void clearSavesElm327WithoutAMultiplexerMode() {
        read();
        // Clear sends the same ATEMSE as OBD and, as for OBD, no multiplexer mode.
        Screen.click(activity, "Clear");
        assertTrue(waitFor("Mode saved"));
        assertEquals("ATEMSE", obd.savedMode);
        assertNull(obd.savedMultiplexerMode);
    }

    @Test
    public void anAdvancedModeIsSaved() {
        read();
        Screen.click(activity, "Advanced");
        // BMW - KCAN appearing shows that the advanced list is loaded.
        assertTrue(waitFor("BMW - KCAN"));
        save("Pass Thru");
        assertEquals("ATEMPT", obd.savedMode);
    }

    @Test
    public void emulationForAMakeSavesTheModeThenItsMultiplexerMode() {
        read();
        Screen.click(activity, "Advanced");
        // Tapping K-Line and then BMW in the advanced list leads to the options, where KLINE
        // PinK7_8_L15 is picked.
        Screen.click(activity, "K-Line");
        Screen.click(activity, "BMW");
        save("KLINE PinK7_8_L15");
        assertEquals("ATEMSKL", obd.savedMode);
        assertEquals("ATEMSP16", obd.savedMultiplexerMode);
    }

    @Test
    public void recreatingTheScreenShowsOnlyTheStandardModes() {
        read();
        Screen.click(activity, "Advanced");
        assertTrue(waitFor("BMW - KCAN"));
        // After recreation, MainFragment holds exactly one child fragment, the standard modes, and
        // no advanced list.
        activity = controller.recreate().get();
        Screen.settle(500);
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        assertEquals(1, main.getChildFragmentManager().getFragments().size());
        assertTrue(Screen.find(activity, "OBD").isShown());
        assertNull(Screen.find(activity, "BMW - KCAN"));
    }

    @Test
    public void diagnosticsShowsTheStoredErrorsThenThePinVoltages() {
        // Read in pairs: 01 and 02 give two lines, each starting with a dash.
        obd.errorCodes = "0102";
        read();
        Screen.click(activity, "Diagnose");
        assertTrue(waitFor("- PWM bus error\n- K-Line bus error"));
        // OK on the error list leads on to the pin voltages.
        Screen.click(activity, "OK");
        assertTrue(waitFor("12.60 V"));
        assertTrue(waitFor("5.00 V"));
    }

    @Test
    public void diagnosticsWithNoStoredErrorsSaysSo() {
        read();
        Screen.click(activity, "Diagnose");
        assertTrue(waitFor("No errors found"));
    }

    @Test
    public void belowInterfaceVersion4OnlyThePowerPinIsShown() throws IOException {
        obd.close();
        // Interface 3.5 lacks extended diagnostics, so only the pin 16 voltage is shown, and the
        // label and value of pin 3 are GONE.
        obd = new ObdInterfaceStandIn("3.5", "3.13");
        obd.pinVoltages.put(16, 12.6);
        Interfaces.listenOnWifi(obd);
        read();
        Screen.click(activity, "Diagnose");
        Screen.click(activity, "OK");
        assertTrue(waitFor("12.60 V"));
        assertEquals(View.GONE, activity.findViewById(R.id.pinVoltageText_3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pinLabel_3).getVisibility());
    }

    @Test
    public void leavingDiagnosticsStopsThePolling() {
        read();
        Screen.click(activity, "Diagnose");
        Screen.click(activity, "OK");
        assertTrue(waitFor("12.60 V"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(waitFor("OBD"));
        Screen.settle(300);
        // After Back and a 300 ms pause, the count of answered commands must not change over the
        // next 500 ms.
        int answered = obd.answered.get();
        Screen.settle(500);
        assertEquals(answered, obd.answered.get());
    }

    @Test
    public void theInterfaceGoingAwayWhileItIsPolledLosesTheConnection() throws IOException {
        read();
        Screen.click(activity, "Diagnose");
        Screen.click(activity, "OK");
        assertTrue(waitFor("12.60 V"));
        // The interface goes away while it is polled; the app must report Lost connection and
        // release the manager.
        obd.close();
        assertTrue(waitFor("Lost connection"));
        assertTrue(Screen.waitUntil(() -> !DiagnosticInterfaceManager.Companion.isCreated(), 5000));
    }
}
