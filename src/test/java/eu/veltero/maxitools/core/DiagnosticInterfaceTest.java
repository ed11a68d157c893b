/*
 * Unit tests of how DiagnosticInterface parses replies and which commands it sends, over a
 * ScriptedConnection that records every write. They cover version parsing and the support rules,
 * error codes read in pairs, pin voltages, and the order of setMode's commands. Answers given with
 * their own backslash-r let a test hand over malformed replies, such as one with no prompt.
 */
package eu.veltero.maxitools.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.veltero.maxitools.R;
import eu.veltero.maxitools.core.communication.IConnection;
import eu.veltero.maxitools.core.diagnostic_interface.DiagnosticInterface;
import eu.veltero.maxitools.core.diagnostic_interface.InterfaceMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** How DiagnosticInterface reads the interface's replies and what it sends. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticInterfaceTest {
    /**
     * Answers each command with a reply in the form ObdconConnection hands on ("\r" as backslash-r):
     * the command, the answer and the prompt; an answer that holds a "\r" of its own is the whole reply.
     */
    private static class ScriptedConnection implements IConnection {
        final Map<String, String> answers = new HashMap<>();
        final List<String> sent = new ArrayList<>();
        /**
         * The last command written; read answers for it, so each write has to come before its
         * read.
         */
        private String last;

        ScriptedConnection answer(String command, String answer) {
            answers.put(command, answer);
            return this;
        }

        @Override
        public boolean findInterface() {
            return true;
        }

        @Override
        public void write(String msg) {
            sent.add(msg);
            last = msg;
        }

        @Override
        public String read(int timeout) {
            String answer = answers.get(last);
            // A command with no scripted answer gets ?.
            if (answer == null) answer = "?";
            // Worked example: after write of AT@4 with answer 4.12, read returns AT@4,
            // backslash-r, 4.12, backslash-r, >.
            return answer.contains("\\r") ? answer : last + "\\r" + answer + "\\r>";
        }

        @Override
        public void close() {
        }
    }

    private static DiagnosticInterface versions(String interfaceVersion, String firmwareVersion) {
        DiagnosticInterface di = new DiagnosticInterface(new ScriptedConnection()
                .answer("AT@4", interfaceVersion).answer("AT@2", "MPM-COM " + firmwareVersion));
        // Both versions are read so that the support checks have values to work on.
        di.readInterfaceVersion();
        di.readFirmwareVersion();
        return di;
    }

    @Test
    public void versionRepliesAreParsed() {
        // The firmware follows MPM-COM and ends at the tab, so 3.13 is parsed; interface 4.12
        // allows extended diagnostics.
        ScriptedConnection connection = new ScriptedConnection().answer("AT@4", "4.12").answer("AT@2", "MPM-COM 3.13\t2021-05-01");
        DiagnosticInterface di = new DiagnosticInterface(connection);
        assertEquals("4.12", di.readInterfaceVersion());
        assertEquals(3.13f, di.readFirmwareVersion(), 0.0001f);
        assertTrue(di.isExtendedDiagnosticsSupported());

        // These replies lack the closing prompt, so the interface version is empty, the firmware
        // is 0 and the interface is not supported.
        connection.answer("AT@4", "AT@4\\r4.0").answer("AT@2", "AT@2\\rMPM-COM 3.13");
        assertEquals("", di.readInterfaceVersion());
        assertEquals(0f, di.readFirmwareVersion(), 0f);
        assertFalse(di.isSupported());
    }

    @Test
    public void supportNeedsInterface4OrFirmware313() {
        // Support needs interface 4 or firmware 3.13: 4.0/3.12 passes by interface, 3.0/3.13 by
        // firmware and 3.9/3.12 by neither; 3.5/3.13 is supported but lacks extended diagnostics.
        assertTrue(versions("4.0", "3.12").isSupported());
        assertTrue(versions("3.0", "3.13").isSupported());
        assertFalse(versions("3.9", "3.12").isSupported());
        assertFalse(versions("3.5", "3.13").isExtendedDiagnosticsSupported());
    }

    private static List<Integer> errors(String answer) {
        return new DiagnosticInterface(new ScriptedConnection().answer("ATET", answer)).readErrors();
    }

    @Test
    public void errorCodesAreReadInPairs() {
        // Worked example: 0123 splits into 01 and 23, giving two messages; 0000 gives none; an
        // unknown code 99 gives FailedToReadError; odd length 012 or a reply without prompt gives
        // FailedToReadErrors; ? or an empty answer means no diagnostics support.
        assertEquals(Arrays.asList(R.string.ErrorBusPWM, R.string.ErrorMultiplexerPowerSwitch), errors("0123"));
        assertEquals(Collections.emptyList(), errors("0000"));
        assertEquals(Collections.singletonList(R.string.FailedToReadError), errors("99"));
        assertEquals(Collections.singletonList(R.string.FailedToReadErrors), errors("012"));
        assertEquals(Collections.singletonList(R.string.FailedToReadErrors), errors("ATET\\r01"));
        assertEquals(Collections.singletonList(R.string.InterfaceDoesntSupportDiagnostics), errors("?"));
        assertEquals(Collections.singletonList(R.string.InterfaceDoesntSupportDiagnostics), errors("ATET\\r\\r>"));
    }

    @Test
    public void pinVoltagesAreReadPerPin() {
        // Pins are sent as ATMRP plus two digits, with pin 16 sent as ATRV; the trailing V is
        // dropped, and a reply with no number gives -1.
        ScriptedConnection connection = new ScriptedConnection()
                .answer("ATMRP03", "5.02V").answer("ATMRP12", "0.50V").answer("ATRV", "12.6V").answer("ATMRP01", "V");
        DiagnosticInterface di = new DiagnosticInterface(connection);
        assertEquals(5.02, di.readPinVoltage(3), 0.0);
        assertEquals(0.5, di.readPinVoltage(12), 0.0);
        assertEquals(12.6, di.readPinVoltage(16), 0.0);
        assertEquals(-1.0, di.readPinVoltage(1), 0.0);
        assertEquals(Arrays.asList("ATMRP03", "ATMRP12", "ATRV", "ATMRP01"), connection.sent);
        // Once closed, a read gives 0.0 rather than -1.
        di.close();
        assertEquals(0.0, di.readPinVoltage(3), 0.0);
    }

    @Test
    public void setModeResetsThenSendsTheModesThenSaves() {
        // setMode sends ATZ, the mode, the multiplexer mode and ATY in that order, and returns
        // true when each of them is answered.
        ScriptedConnection connection = new ScriptedConnection().answer("ATZ", "MPM-COM").answer("ATEMSE", "OK")
                .answer("ATSCS0", "OK").answer("ATY", "OK");
        DiagnosticInterface di = new DiagnosticInterface(connection);
        assertTrue(di.setMode(InterfaceMode.ELM327, InterfaceMode.CAN_6HL14));
        assertEquals(Arrays.asList("ATZ", "ATEMSE", "ATSCS0", "ATY"), connection.sent);

        connection.sent.clear();
        // ATEMSKL is unscripted and gets ?, so setMode returns false and sends nothing after it.
        assertFalse(di.setMode(InterfaceMode.KLine, InterfaceMode.None));
        assertEquals(Arrays.asList("ATZ", "ATEMSKL"), connection.sent);

        connection.sent.clear();
        // An ATZ reply with no answer text makes setMode try the reset a second time, then give up
        // without sending a mode.
        connection.answer("ATZ", "ATZ\\r");
        assertFalse(di.setMode(InterfaceMode.ELM327, InterfaceMode.None));
        assertEquals(Arrays.asList("ATZ", "ATZ"), connection.sent);
    }
}
