/*
 * Replaces Connection's native methods under Robolectric with Java code. Each call is routed to a
 * project transport kept in a static map under an integer handle. A create method opens its
 * transport, and only on success stores it under the next handle and builds a Connection with that
 * handle through its int constructor. Instance methods find their transport by the real
 * Connection's handle. Most results are also stored in one static lastStatus, which getLastStatus
 * returns, all connections share, and reset clears. Reads collect text until a terminator, a byte
 * limit or a timeout, using 1000 ms when the timeout given is not positive.
 */
package eu.veltero.standin;

import eu.veltero.obdcon.CommunicationBT;
import eu.veltero.obdcon.CommunicationFTDI;
import eu.veltero.obdcon.CommunicationWifiTcp;
import eu.veltero.obdcon.CommunicationWifiUdp;
import eu.veltero.obdcon.Connection;
import eu.veltero.obdcon.Connection.PortInfo;
import eu.veltero.obdcon.Connection.Status;
import eu.veltero.obdcon.ICommunication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the obdcon native library behind Connection's native methods, registered with
 * Robolectric as a shadow (robolectric.properties). Only the natives that the app calls; each
 * works through the project's own transports (CommunicationWifiTcp, CommunicationWifiUdp,
 * CommunicationBT, CommunicationFTDI), and the last operation's status is kept for getLastStatus.
 */
@Implements(Connection.class)
public class ShadowConnection {
    /** The wait of a read or probe given a timeout of 0. */
    static final int DEFAULT_TIMEOUT_MS = 1000;
    private static final int FTDI_BAUD_RATE = 38400;

    private static final Map<Integer, ICommunication> transports = new HashMap<>();
    private static int nextHandle = 1;
    private static Status lastStatus = Status.OK;

    @RealObject
    private Connection real;

    public static synchronized void reset() {
        transports.clear();
        lastStatus = Status.OK;
    }

    @Implementation
    protected static synchronized void initializeConnection() {
        lastStatus = Status.OK;
    }

    @Implementation
    protected static synchronized void finalizeConnection() {
        lastStatus = Status.OK;
    }

    @Implementation
    protected static synchronized Status getLastStatus() {
        return lastStatus;
    }

    @Implementation
    protected static synchronized Status availableBT(ArrayList<PortInfo> ports) {
        PortInfo[] found = ReflectionHelpers.callStaticMethod(CommunicationBT.class, "Available");
        ports.addAll(Arrays.asList(found));
        return lastStatus = Status.OK;
    }

    @Implementation
    protected static synchronized Status availableFTDI(ArrayList<PortInfo> ports) {
        ports.addAll(Arrays.asList(CommunicationFTDI.Available()));
        return lastStatus = Status.OK;
    }

    @Implementation
    protected static synchronized Connection createBT(String address) {
        CommunicationBT bt = new CommunicationBT();
        return register(bt, bt.openByAddress(address));
    }

    @Implementation
    protected static synchronized Connection createFTDI(long interfaceId, String serialNumber, String description) {
        CommunicationFTDI ftdi = new CommunicationFTDI();
        return register(ftdi, ftdi.openByLocation((int) interfaceId));
    }

    /**
     * Probes the address over TCP, then over UDP with the AT@6 question that a Wi-Fi interface
     * answers with "WIFI\r\r". Returns 1 for TCP, 2 for UDP, 0 when neither answers.
     */
    @Implementation
    protected static synchronized int nativeAvailableWSA(String address, int port) {
        CommunicationWifiTcp tcp = new CommunicationWifiTcp();
        if (tcp.open(address, port)) {
            tcp.close();
            lastStatus = Status.OK;
            return 1;
        }
        CommunicationWifiUdp udp = new CommunicationWifiUdp();
        if (udp.open(address, port)) {
            byte[] probe = "AT@6\r".getBytes(StandardCharsets.US_ASCII);
            udp.write(probe, probe.length);
            String reply = collect(udp, 64, DEFAULT_TIMEOUT_MS, "\r\r");
            udp.close();
            if (reply.equals("WIFI\r\r")) {
                lastStatus = Status.OK;
                return 2;
            }
        }
        lastStatus = Status.SOCKED_CONNECTION_FAILED;
        return 0;
    }

    @Implementation
    protected static synchronized Connection nativeCreateWSA(String address, int port, int protocol) {
        if (protocol == 1) {
            CommunicationWifiTcp tcp = new CommunicationWifiTcp();
            return register(tcp, tcp.open(address, port));
        }
        if (protocol == 2) {
            CommunicationWifiUdp udp = new CommunicationWifiUdp();
            return register(udp, udp.open(address, port));
        }
        lastStatus = Status.PROTOCOL_NOT_CREATED;
        return null;
    }

    @Implementation
    protected Status findInterface(Connection.ObdInterfaceInfo info) {
        ICommunication transport = transport();
        synchronized (ShadowConnection.class) {
            if (transport == null || !transport.isCreated()) {
                return lastStatus = Status.INTERFACE_NOT_FOUND;
            }
            if (transport.findInterface(FTDI_BAUD_RATE) != 0) {
                return lastStatus = transport.getLastStatus();
            }
            info.FTDI = transport instanceof CommunicationFTDI;
            return lastStatus = Status.OK;
        }
    }

    @Implementation
    protected Status write(String message, long timeout) {
        ICommunication transport = transport();
        synchronized (ShadowConnection.class) {
            if (transport == null) return lastStatus = Status.CONNECTION_DOES_NOT_EXISTS;
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            transport.write(bytes, bytes.length);
            return lastStatus = transport.getLastStatus();
        }
    }

    /** Collects the reply up to the '>' prompt, at most size bytes. */
    @Implementation
    protected String read(long size, long timeout) {
        ICommunication transport = transport();
        synchronized (ShadowConnection.class) {
            if (transport == null) {
                lastStatus = Status.CONNECTION_DOES_NOT_EXISTS;
                return "";
            }
            String reply = collect(transport, (int) size, timeout > 0 ? timeout : DEFAULT_TIMEOUT_MS, ">");
            lastStatus = transport.getLastStatus();
            return reply;
        }
    }

    @Implementation
    protected Status nativeClose() {
        ICommunication transport;
        synchronized (ShadowConnection.class) {
            transport = transports.remove(real.getHandle());
        }
        if (transport == null) return Status.CONNECTION_DOES_NOT_EXISTS;
        return transport.close() ? Status.OK : transport.getLastStatus();
    }

    private ICommunication transport() {
        synchronized (ShadowConnection.class) {
            return transports.get(real.getHandle());
        }
    }

    private static Connection register(ICommunication transport, boolean opened) {
        if (!opened) {
            lastStatus = transport.getLastStatus() == Status.OK ? Status.INTERFACE_NOT_FOUND : transport.getLastStatus();
            return null;
        }
        int handle = nextHandle++;
        transports.put(handle, transport);
        lastStatus = Status.OK;
        return ReflectionHelpers.callConstructor(Connection.class, ClassParameter.from(int.class, handle));
    }

    /** Reads until the text ends with the terminator, size bytes have come or the time is up. */
    private static String collect(ICommunication transport, int size, long timeoutMs, String terminator) {
        StringBuilder reply = new StringBuilder();
        byte[] buffer = new byte[1000];
        long end = System.currentTimeMillis() + timeoutMs;
        while (reply.length() < size && !reply.toString().endsWith(terminator)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            int count = transport.read((int) Math.min(left, 50), buffer, buffer.length);
            if (count < 0 || !transport.isStatusOk()) break;
            if (count == 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            reply.append(new String(buffer, 0, Math.min(count, size - reply.length()), StandardCharsets.UTF_8));
        }
        return reply.toString();
    }
}
