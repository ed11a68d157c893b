/*
 * Checks which interface modes ModesData offers for a given interface version string, and which
 * manufacturers and multiplexer modes an emulation mode offers. These are read from the emulations
 * table, and requests that the table does not cover are refused with IllegalArgumentException.
 */
package eu.veltero.maxitools.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.veltero.maxitools.core.diagnostic_interface.InterfaceMode;
import eu.veltero.maxitools.core.diagnostic_interface.Manufacturer;

import org.junit.Test;

import java.util.Arrays;

/** Which modes the interface version offers. */
public class ModesDataTest {
    /**
     * Reduces each AdvancedMode to its InterfaceMode, so that whole arrays can be compared in
     * order with assertArrayEquals.
     */
    private static InterfaceMode[] advanced(String interfaceVersion) {
        return Arrays.stream(ModesData.Companion.getAdvancedModes(interfaceVersion)).map(AdvancedMode::getMode).toArray(InterfaceMode[]::new);
    }

    @Test
    public void advancedModesDependOnTheVersionsFirstDigit() {
        // A version starting with 3 yields only ELM327 and KLine, while "4.0" adds PassThru and
        // the two BMW modes, in that exact order.
        assertArrayEquals(new InterfaceMode[]{InterfaceMode.ELM327, InterfaceMode.KLine}, advanced("3.9"));
        assertArrayEquals(new InterfaceMode[]{InterfaceMode.ELM327, InterfaceMode.KLine, InterfaceMode.PassThru,
                InterfaceMode.BMW_DCAN, InterfaceMode.BMW_KCAN}, advanced("4.0"));
        // An empty version string still gets two advanced modes, as many as "3.9".
        assertEquals(2, advanced("").length);
        assertTrue(InterfaceMode.CAN_3HL8.isAvailable("2"));
        // The same trailing 2 is not accepted when the string does not start with it.
        assertFalse(InterfaceMode.CAN_3HL8.isAvailable("x.2"));
    }

    @Test
    public void multiplexerModesComeFromTheEmulationsTable() {
        // For Citroen under ELM327, CAN_3HL8 is missing at version "1" and present at "2".
        InterfaceMode[] citroen = ModesData.Companion.getMultiplexerModes("1", InterfaceMode.ELM327, Manufacturer.Citroen);
        assertFalse(Arrays.asList(citroen).contains(InterfaceMode.CAN_3HL8));
        assertTrue(Arrays.asList(ModesData.Companion.getMultiplexerModes("2", InterfaceMode.ELM327, Manufacturer.Citroen))
                .contains(InterfaceMode.CAN_3HL8));
        // BMW under KLine at version "4" gives exactly these three pin variants, in this order.
        assertArrayEquals(new InterfaceMode[]{InterfaceMode.KLINE_PinK7L15, InterfaceMode.KLINE_PinK7_8_L15, InterfaceMode.KLINE_PinK15},
                ModesData.Companion.getMultiplexerModes("4", InterfaceMode.KLine, Manufacturer.BMW));
        assertFalse(Arrays.asList(ModesData.Companion.getManufacturers(InterfaceMode.ELM327)).contains(Manufacturer.BMW));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMakeMissingFromTheTableIsRefused() {
        // Vag has no row for ELM327 in the table, so the lookup throws instead of returning an
        // empty array.
        ModesData.Companion.getMultiplexerModes("4", InterfaceMode.ELM327, Manufacturer.Vag);
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyEmulationsHaveMakes() {
        // PassThru is not an emulation mode, so asking for its manufacturers throws.
        ModesData.Companion.getManufacturers(InterfaceMode.PassThru);
    }
}
