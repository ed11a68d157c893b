/*
 * Java side of a native connection library: most methods are JNI calls, and each Connection object
 * holds an integer handle fixed at construction. Static native methods fill lists of available
 * FTDI and Bluetooth ports, probe WSA endpoints and create connections. Instance methods then
 * read, write, configure and close the link. Outcomes come back as Status values, whose integer
 * codes map to constants through fromValue. A static flag lets one thread ask for communication to
 * stop; isCommunicationInterrupted consumes it once.
 */
package eu.veltero.obdcon;

import android.content.Context;
import android.util.SparseArray;

import eu.veltero.logger.Logger;

import java.util.ArrayList;

@SuppressWarnings("JniMissingFunction")
public class Connection {

    /**
     * The constructor is private, so instances come from the native create methods. close sets
     * this to -1, the value finalize treats as closed.
     */
    private int handle;

    /**
     * Shared by every connection and read or written only through the two synchronized static
     * accessors, which hold the class lock.
     */
    private static boolean communicationInterrupted;

    private Connection(int handle) {
        this.handle = handle;
    }

    public int getHandle() {
        return handle;
    }

    public static void init(Context ctx) {
        CommunicationFTDI.init(ctx);
        CommunicationBT.init(ctx);
    }

    /**
     * Plain holder passed to the native findInterface and getInterfaceInfo and embedded in every
     * PortInfo. MPMCOM starts false; the other fields keep Java defaults until set.
     */
    public static class ObdInterfaceInfo {
        public boolean FTDI;
        public boolean MPMCOM = false;
        public long ftdiID;
        public String elmVersion;
        public String mpmVersion;
    }

    /**
     * Codes are zero or negative, with OK at 0. Every value is distinct, so the lookup table holds
     * one entry per constant.
     */
    public enum Status {
        OK(0),
        APPLICATION_ERROR(-1),
        COMMUNICATION_NOT_AVAILABLE(-2),
        CONNECTION_DOES_NOT_EXISTS(-3),
        PROTOCOL_NOT_CREATED(-4),
        INTERFACE_NOT_FOUND(-5),
        SETCOMMMASK_FAILED(-6),
        SETCOMMTIMEOUTS_FAILED(-7),
        GETCOMMSTATE_FAILED(-8),
        SETCOMMSTATE_FAILED(-9),
        ESCAPECOMMFUNCTION_CLRDTR_FAILED(-10),
        CONNECTION_IS_BROKEN_OR_TERMINATED(-11),
        GETCOMMTIMEOUTS_FAILED(-12),
        CREATEEVENT_BREAKIO_FAILED(-13),
        PURGECOMM_FAILED(-14),
        GETOVERLAPPEDRESULT_FAILED(-15),
        WAITFORMULTIPLEOBJECTS_FAILED(-16),
        READ_FAILED(-17),
        WRITE_FAILED(-18),
        WRITE_FAILED_INCONSISTENT_NUMBER_OF_TRANSMITTED_BYTES(-19),
        CLEARCOMMERROR_FAILED(-20),
        READ_FAILED_UNINTERPRETABLE_RESULTS(-21),
        ESCAPECOMMFUNCTION_SETDTR_FAILED(-22),
        ENABLE_BOOTLOADERMODE_FAILED(-23),
        BOOTLOADERMODE_NOT_AVAILABLE(-24),
        FTDI_CHIP_ID_NOT_AVAILABLE(-25),
        BT_SOCKED_FAILED(-26),
        SOCKED_CONNECTION_FAILED(-27),
        SOCKED_CLOSING_FAILED(-28),
        NOT_IMPLEMENTED_YET(-9999999), THREAD_INTERRUPTED(-1000),
        UNKNOWN(-9999998);

        private final int value;
        private final static SparseArray<Status> intToTypeMap = new SparseArray<Status>();

        Status(int value) {
            this.value = value;
        }

        static {
            // Filled once when the enum class initializes, mapping each code back to its constant
            // for fromValue.
            for (Status type : Status.values()) {
                intToTypeMap.put(type.value, type);
            }
        }

        /**
         * A code that is not in the table maps to UNKNOWN instead of null. For example,
         * fromValue(-17) gives READ_FAILED and fromValue(5) gives UNKNOWN.
         */
        public static Status fromValue(int value) {
            Status type = intToTypeMap.get(value);
            if (type == null) {
                type = Status.UNKNOWN;
            }
            return type;
        }

        public int getValue() {
            return value;
        }
    }

    public static native void finalizeConnection();

    public static native void initializeConnection();

    public static native Status getLastStatus();

    public static native Status availableFTDI(ArrayList<PortInfo> ports);

    public static native Status availableBT(ArrayList<PortInfo> ports);

    public static native int getTimeOutAtShortType();

    public static native int getTimeOutAtLongType();

    public static native int getTimeOutSendType();

    public static native Connection createDemo(long interfaceId, long enumDemo);

    public static native Connection createFTDI(long interfaceId, String serialNumber, String description);

    public static native Connection createBT(String deviceName);

    private native Status nativeClose();

    @SuppressWarnings("unused")
    public Status close() {
        Logger.addError(Logger.Tag.Core, "Closing connection...");
        // handle becomes -1 even when nativeClose reports a failure, so finalize no longer flags
        // this connection.
        Status status = nativeClose();
        handle = -1;
        return status;
    }

    public native Status findInterface(ObdInterfaceInfo info);

    public native Status getInterfaceInfo(ObdInterfaceInfo info);

    public enum UpgradeFirmwareWay {
        STANDARD_WAY(0), LOWLEVEL_WAY(1), WIFI_WAY(2), BLUETOOTH_WAY(3);
        private final int value;

        UpgradeFirmwareWay(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public native Status UpgradeFirmware(UpgradeFirmwareWay way, byte[] semiData);

    public native long readFtdiChipID();

    public native String readVoltage();

    public native int timeout(int value);

    public native String read(long size, long timeout);

    public native Status write(String message, long timeout);

    public native Status setSpeed(long speedHz);

    public native Status setDefSpeed();

    @Override
    protected void finalize() throws Throwable {
        // A handle other than -1 means close was never called, which is logged as an error before
        // normal finalization.
        if (handle != -1) {
            Logger.addError(Logger.Tag.Core, "Connection not closed!");
        }
        super.finalize();
    }

    public static class PortInfo {
        public String serialNumber;
        public String description;
        public long location;
        public String comPort;
        public String driverVersion;
        public String address;
        public ObdInterfaceInfo obdInterfaceInfo;

        /**
         * Creates an empty ObdInterfaceInfo so obdInterfaceInfo is not null before its fields are
         * filled.
         */
        public PortInfo() {
            obdInterfaceInfo = new ObdInterfaceInfo();
        }

        /**
         * Copies the interface flags, chip ID and version strings into a fresh ObdInterfaceInfo
         * instead of taking one from the caller.
         */
        public PortInfo(String serialNumber, String description, long location, String comPort, String driverVersion, String address, boolean ftdi, boolean mpmcom, long ftdiId, String elmVersion, String mpmVersion) {
            this.serialNumber = serialNumber;
            this.description = description;
            this.location = location;
            this.comPort = comPort;
            this.driverVersion = driverVersion;
            this.address = address;
            obdInterfaceInfo = new ObdInterfaceInfo();
            obdInterfaceInfo.FTDI = ftdi;
            obdInterfaceInfo.MPMCOM = mpmcom;
            obdInterfaceInfo.ftdiID = ftdiId;
            obdInterfaceInfo.elmVersion = elmVersion;
            obdInterfaceInfo.mpmVersion = mpmVersion;
        }
    }

    public native static int nativeAvailableWSA(String address, int port);

    public native static Connection nativeCreateWSA(String address, int ipPort, int protocol); //protocol: 1 - tcpip  2 - udp

    public static enum WsaProtocol {
        TCPIP, UDP, Unknown
    }

    public static class WsaResult {
        public final Status status;
        public final WsaProtocol protocol;

        /**
         * Decodes the protocol code with the numbering noted at nativeCreateWSA: 1 gives TCPIP, 2
         * gives UDP, and any other value gives Unknown.
         */
        public WsaResult(Status status, int wsaResult) {
            this.status = status;
            if (wsaResult == 1) {
                protocol = WsaProtocol.TCPIP;
            } else if (wsaResult == 2) {
                protocol = WsaProtocol.UDP;
            } else {
                protocol = WsaProtocol.Unknown;
            }
        }

        /**
         * Valid only when the native status is OK and a known protocol was reported.
         */
        public boolean isValid(){
            return (status == Status.OK && protocol != WsaProtocol.Unknown);
        }
    }

    public static WsaResult availableWSA(String address, int port) {
        // getLastStatus is read after the native probe, so the result pairs the probe's code with
        // that call's status.
        int wsa = nativeAvailableWSA(address, port);
        return new WsaResult(getLastStatus(), wsa);
    }

    public static Connection createWSA(String address, int ipPort, WsaProtocol protocol) {
        // Maps the enum to the native code, 1 for TCPIP and 2 for UDP; Unknown or null stays 0.
        int protocolId = 0;
        if (protocol == WsaProtocol.TCPIP) {
            protocolId = 1;
        } else if (protocol == WsaProtocol.UDP) {
            protocolId = 2;
        }

        return nativeCreateWSA(address, ipPort, protocolId);
    }

    public static synchronized void interruptCommunication() {
        // Only sets the flag; the next isCommunicationInterrupted call clears it.
        communicationInterrupted = true;
    }

    public static synchronized boolean isCommunicationInterrupted() {
        // Test-and-clear under the class lock: after one interruptCommunication, exactly one call
        // returns true and later calls return false until the flag is set again.
        if (communicationInterrupted) {
            communicationInterrupted = false;
            return true;
        }
        return false;
    }
}
