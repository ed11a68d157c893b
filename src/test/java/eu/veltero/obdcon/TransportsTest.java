package eu.veltero.obdcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ftdi.j2xx.D2xxManager;

import eu.veltero.standin.HostState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/** The USB and Wi-Fi transports that the obdcon library reads and writes the interface through. */
@RunWith(RobolectricTestRunner.class)
public class TransportsTest {
    @After
    public void tearDown() {
        HostState.reset();
    }

    @Test
    public void ftdiReadsAndWritesKeepToTheGivenLengths() {
        // Both FTDI tests initialise Connection with the Robolectric application before creating a
        // CommunicationFTDI.
        Connection.init(RuntimeEnvironment.getApplication());
        ByteArrayOutputStream toDevice = new ByteArrayOutputStream();
        // Four bytes of reply and prompt, followed by two 0xFF bytes that are not valid UTF-8.
        byte[] fromDevice = {'O', 'K', '\r', '>', (byte) 0xFF, (byte) 0xFF};
        // The attached device reads its output from fromDevice, and whatever the transport writes
        // lands in toDevice.
        D2xxManager.attach("MPM-COM INTERFACE", "FT1", new ByteArrayInputStream(fromDevice), toDevice);
        CommunicationFTDI ftdi = new CommunicationFTDI();
        assertTrue(ftdi.openByLocation(1));

        // The buffer holds two commands, but the length of 4 lets only the first "ATZ\r" through.
        ftdi.write("ATZ\rATZ\r".getBytes(StandardCharsets.US_ASCII), 4);
        assertEquals("ATZ\r", toDevice.toString());

        byte[] reply = new byte[4];
        assertEquals(4, ftdi.read(4, reply, 4));
        assertEquals("OK\r>", new String(reply, StandardCharsets.US_ASCII));
        // Two bytes that are no UTF-8 come back as replacement characters, cut to the buffer
        assertEquals(2, ftdi.read(2, new byte[2], 2));
        assertTrue(ftdi.isStatusOk());
    }

    @Test
    public void ftdiOpenWithNoDeviceAttachedFails() {
        Connection.init(RuntimeEnvironment.getApplication());
        CommunicationFTDI ftdi = new CommunicationFTDI();
        // Nothing was attached after the reset, so opening serial "FT1" fails and leaves the
        // status not OK.
        assertFalse(ftdi.openBySerialNumber("FT1"));
        assertFalse(ftdi.isStatusOk());
    }

    @Test
    public void udpFreesItsPortWhenTheAddressIsUnknownAndSendsOnlyTheGivenBytes() throws IOException {
        // Binding port 0 and closing the socket again yields a port number that was free a moment
        // ago.
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        // A host under .invalid does not resolve. Reopening the same port below succeeds only if
        // this failed open released its socket.
        assertFalse(new CommunicationWifiUdp().open("interface.invalid", port));

        // The local socket takes the remote port, so what is sent to this machine comes back to it
        CommunicationWifiUdp udp = new CommunicationWifiUdp();
        assertTrue(udp.open("127.0.0.1", port));
        // Only the first 5 bytes, one "AT@6\r", are sent.
        udp.write("AT@6\rAT@6\r".getBytes(StandardCharsets.US_ASCII), 5);
        byte[] buffer = new byte[100];
        int count = 0;
        // The datagram may arrive late, so reading is retried up to 100 times until a read returns
        // bytes.
        for (int i = 0; i < 100 && count == 0; i++) count = udp.read(10, buffer, buffer.length);
        udp.close();
        assertEquals("AT@6\r", new String(buffer, 0, count, StandardCharsets.US_ASCII));
    }
}
