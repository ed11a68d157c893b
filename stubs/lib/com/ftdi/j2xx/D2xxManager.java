package com.ftdi.j2xx;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FTDI's D2XX Android library, which no registry here serves: only the members that
 * eu.veltero.obdcon.CommunicationFTDI calls. There is no USB bus: whoever runs the app attaches a
 * device with attach(), giving the streams that its reads and writes go through.
 */
public class D2xxManager {
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_NONE = 0;
    public static final short FT_FLOW_NONE = 0x0000;

    private static final D2xxManager INSTANCE = new D2xxManager();
    private static final List<FtDeviceInfoListNode> attached = new ArrayList<>();
    private static final List<InputStream> inputs = new ArrayList<>();
    private static final List<OutputStream> outputs = new ArrayList<>();

    public static class D2xxException extends IOException {
        public D2xxException(String message) {
            super(message);
        }
    }

    public static class FtDeviceInfoListNode {
        public String serialNumber;
        public String description;
        public int location;
    }

    /** Attaches a device; fromDevice is what the device sends, toDevice what it receives. */
    public static synchronized void attach(String description, String serialNumber, InputStream fromDevice, OutputStream toDevice) {
        FtDeviceInfoListNode node = new FtDeviceInfoListNode();
        node.description = description;
        node.serialNumber = serialNumber;
        // Locations are just 1, 2, 3 in attach order, not the USB locations the real library
        // reports.
        node.location = attached.size() + 1;
        attached.add(node);
        inputs.add(fromDevice);
        outputs.add(toDevice);
    }

    public static synchronized void detachAll() {
        attached.clear();
        inputs.clear();
        outputs.clear();
    }

    /**
     * A fixed version number, unlike the real library, which reports its own.
     */
    public static int getLibraryVersion() {
        return 0x02130000;
    }

    public static D2xxManager getInstance(Context context) throws D2xxException {
        return INSTANCE;
    }

    /**
     * Counts only devices given to attach(), ignoring the context; the real library enumerates
     * connected USB devices.
     */
    public synchronized int createDeviceInfoList(Context context) {
        return attached.size();
    }

    public synchronized int getDeviceInfoList(int count, FtDeviceInfoListNode[] list) {
        int n = Math.min(count, attached.size());
        for (int i = 0; i < n; i++) {
            list[i] = attached.get(i);
        }
        return n;
    }

    public synchronized FT_Device openByDescription(Context context, String description) {
        for (int i = 0; i < attached.size(); i++) {
            if (attached.get(i).description.equals(description)) return open(i);
        }
        return null;
    }

    public synchronized FT_Device openBySerialNumber(Context context, String serialNumber) {
        for (int i = 0; i < attached.size(); i++) {
            if (attached.get(i).serialNumber.equals(serialNumber)) return open(i);
        }
        return null;
    }

    public synchronized FT_Device openByLocation(Context context, int location) {
        for (int i = 0; i < attached.size(); i++) {
            if (attached.get(i).location == location) return open(i);
        }
        return null;
    }

    private FT_Device open(int index) {
        return new FT_Device(attached.get(index), inputs.get(index), outputs.get(index));
    }
}
