/*
 * Sends and receives datagrams for one remote address and port, implementing the ICommunication
 * operations over a DatagramSocket. open binds a local socket and resolves the remote host. After
 * that, write sends each buffer as one datagram to that endpoint, and read polls briefly for a
 * single incoming datagram. The socket, address and port are shared by all calls. A null socket is
 * how each operation detects that open has not succeeded or that close has run. Results are
 * reported through lastStatus and setLastError, not exceptions, and UnitTest_ConnectAT6 runs the
 * whole sequence as a self-check.
 */
package eu.veltero.obdcon;

import eu.veltero.logger.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;

public class CommunicationWifiUdp extends ICommunication {
    /**
     * Null until open succeeds and again after close; read, write and isCreated test it before any
     * I/O.
     */
    private DatagramSocket socket = null;
    private InetAddress address = null;
    /**
     * Destination port of every sent datagram; open also binds the local socket to this same
     * number.
     */
    private int port = 0;

    public boolean open(String ipAddress, int ipPort) {
        clearLastError();
        port = ipPort;
        try {
            // Binding locally to ipPort means datagrams addressed to that port number on this
            // device arrive here. If the socket is created but name lookup then fails, the
            // IOException branch closes it, so no bound socket is left behind.
            socket = new DatagramSocket(ipPort);
            address = InetAddress.getByName(ipAddress);
            Logger.addLog(Logger.Tag.Obdcon, "Creating socket");
        } catch (SocketException e) {
            setLastError(ConnectionError.SocketException, e.getMessage());
            lastStatus = Connection.Status.CONNECTION_IS_BROKEN_OR_TERMINATED;
            Logger.addError(Logger.Tag.Obdcon, "ERROR while creating socket: " + e.toString());
            socket = null;
        } catch (IOException e) {
            setLastError(ConnectionError.IOException, e.getMessage());
            lastStatus = Connection.Status.CONNECTION_IS_BROKEN_OR_TERMINATED;
            Logger.addError(Logger.Tag.Obdcon, "ERROR while creating socket: " + e.toString());
            if (socket != null) socket.close();
            socket = null;
        } catch (SecurityException e) {
            setLastError(ConnectionError.SecurityException, e.getMessage());
            lastStatus = Connection.Status.CONNECTION_IS_BROKEN_OR_TERMINATED;
            Logger.addError(Logger.Tag.Obdcon, "ERROR while creating socket: " + e.toString());
            if (socket != null) socket.close();
            socket = null;
        }

        Logger.addLog(Logger.Tag.Obdcon, "Socket is created: " + (socket != null));
        return (socket != null);
    }

    @Override
    public long getCommState(long lpDCB) {
        lastStatus = Connection.Status.OK;
        // There is no serial state for UDP, so this always answers 0 with status OK.
        return 0;
    }

    @Override
    public void setCommState(long lpDCB) {
        lastStatus = Connection.Status.OK;
    }

    @Override
    public void enableBootLoaderMode() {
        lastStatus = Connection.Status.OK;
    }

    /**
     * Always returns true. It is a no-op when no socket is open.
     */
    @Override
    public boolean close() {
        Logger.addLog(Logger.Tag.Obdcon, "Closing socket");
        if (socket == null){
            return true;
        }
        // The error is cleared only when there was a socket to close, so a repeated close leaves
        // any earlier error in place.
        clearLastError();
        socket.close();
        socket = null;

        return true;
    }

    @Override
    public int read(int timeout, byte[] buffer, int bytesToRead) {
        int status = 0;

        if (checkInterrupted()) {
            return -1;
        }

        if (socket == null) {
            lastStatus = Connection.Status.READ_FAILED;
            setLastError(ConnectionError.SocketNotOpen);
            return 0;
        }

        try {
            // Each receive waits at most 10 ms whatever timeout is passed, so a read is a short
            // poll and callers repeat it to wait longer.
            socket.setSoTimeout(10);
        } catch (SocketException e) {
            e.printStackTrace();
            lastStatus = Connection.Status.READ_FAILED;
            setLastError(ConnectionError.SocketException, "Error while reading: " + e.toString());
            return 0;
        }

        // The packet wraps the caller's buffer, so receive stores the datagram straight into it.
        // At most bytesToRead bytes are kept, and the excess of a longer datagram is dropped.
        DatagramPacket datagramPacket = new DatagramPacket(buffer, bytesToRead);

        try {
            socket.receive(datagramPacket);
            lastStatus = Connection.Status.OK;
        } catch (SocketTimeoutException e) {
            lastStatus = Connection.Status.OK;
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            lastStatus = Connection.Status.READ_FAILED;
            setLastError(ConnectionError.IOException, e.getMessage());
        } catch (IllegalBlockingModeException e) {
            e.printStackTrace();
            lastStatus = Connection.Status.READ_FAILED;
            setLastError(ConnectionError.IllegalBlockingMode, e.getMessage());
        }

        for (int i = 0; i < datagramPacket.getLength(); i++) {
            buffer[i] = datagramPacket.getData()[i];
        }

        // Only after a successful receive is the length passed through checkUTF8Encoding and
        // returned. After an IOException or IllegalBlockingModeException, status stays 0, so the
        // call returns 0 with READ_FAILED set.
        if (lastStatus.equals(Connection.Status.OK)) {
            status = checkUTF8Encoding(buffer, datagramPacket.getLength());
            Logger.addLog(Logger.Tag.Obdcon, "reading success(" + status + ") msg: '" + new String(buffer, 0, status) + "'");
        }

        return status;
    }

    @Override
    public void write(byte[] buffer, int bytesToWrite) {
        Logger.addLog(Logger.Tag.Obdcon, "Writing... '" + new String(buffer, 0, bytesToWrite) + "'");

        if (socket == null) {
            lastStatus = Connection.Status.READ_FAILED;
            setLastError(ConnectionError.SocketNotOpen);
            Logger.addError(Logger.Tag.Obdcon, "Socket not created");
            return;
        }

        try {
            // Sends the first bytesToWrite bytes of buffer to the address and port saved by open,
            // as one datagram per call.
            DatagramPacket packet = new DatagramPacket(buffer, bytesToWrite, address, port);
            socket.send(packet);
            lastStatus = Connection.Status.OK;
            Logger.addLog(Logger.Tag.Obdcon, "Writing successful");
        } catch (IOException e) {
            e.printStackTrace();
            lastStatus = Connection.Status.WRITE_FAILED;
            setLastError(ConnectionError.IOException, e.getMessage());
            Logger.addError(Logger.Tag.Obdcon, "Writing failed: " + e.toString());
        } catch (SecurityException e) {
            e.printStackTrace();
            lastStatus = Connection.Status.WRITE_FAILED;
            setLastError(ConnectionError.SecurityException, e.getMessage());
            Logger.addError(Logger.Tag.Obdcon, "Writing failed: " + e.toString());
        } catch (IllegalBlockingModeException e) {
            e.printStackTrace();
            lastStatus = Connection.Status.WRITE_FAILED;
            setLastError(ConnectionError.IllegalBlockingMode, e.getMessage());
            Logger.addError(Logger.Tag.Obdcon, "Writing failed: " + e.toString());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            lastStatus = Connection.Status.WRITE_FAILED;
            setLastError(ConnectionError.IllegalArgument, e.getMessage());
            Logger.addError(Logger.Tag.Obdcon, "Writing failed: " + e.toString());
        }
    }

    @Override
    public boolean isCreated() {
        // True from a successful open until close; it leaves lastStatus unchanged.
        return (socket != null);
    }

    @Override
    public int findInterface(long elementId) {
        lastStatus = Connection.Status.OK;
        // Returns the numeric code of OK, which is 0.
        return Connection.Status.OK.getValue();
    }

    /**
     * Opens a fixed interface endpoint, sends the AT@6 command and expects exactly WIFI followed
     * by two carriage returns. Any stage that leaves a non-OK status returns a message naming that
     * stage and the error description. A read that times out returns 0, which gives an empty
     * string reported as a wrong answer. The socket is closed on every return path, and "success"
     * is returned only when the reply matches.
     */
    public static String UnitTest_ConnectAT6() {
        String result;
        CommunicationWifiUdp udp = new CommunicationWifiUdp();
        udp.open("10.10.100.254", 8899);

        if (!udp.isStatusOk()) {
            result = "Failed to connect: " + udp.getLastErrorDescription();
            udp.close();
            return result;
        }

        int readed;
        byte[] buffering = new byte[65536];
        String sent = "AT@6\r";
        udp.write(sent.getBytes(), sent.getBytes().length);
        if (!udp.isStatusOk()) {
            result = "Failed to write: " + udp.getLastErrorDescription();
            udp.close();
            return result;
        }
        readed = udp.read(10000, buffering, 1000);
        String received = new String(buffering, 0, readed);

        if (!udp.isStatusOk()) {
            result = "Failed to read(" + readed + "= " + received + "): " + udp.getLastErrorDescription();
            udp.close();
            return result;
        }

        if (!received.equals("WIFI\r\r")) {
            result = "Wrong answer: '" + received + "' Expected: 'WIFI\r\r'";
            udp.close();
            return result;
        }

        udp.close();
        return "success";
    }
}
