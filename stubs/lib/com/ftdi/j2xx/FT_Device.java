package com.ftdi.j2xx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for D2XX's FT_Device (see D2xxManager): an opened device whose reads and writes go
 * through the streams it was attached with. Line settings change nothing.
 */
public class FT_Device {
    private final D2xxManager.FtDeviceInfoListNode info;
    private final InputStream in;
    private final OutputStream out;
    private boolean open = true;

    FT_Device(D2xxManager.FtDeviceInfoListNode info, InputStream in, OutputStream out) {
        this.info = info;
        this.in = in;
        this.out = out;
    }

    public boolean isOpen() {
        return open;
    }

    public D2xxManager.FtDeviceInfoListNode getDeviceInfo() {
        return info;
    }

    /** The chip ID words 0x43 and 0x44 come from the serial number; other words are blank. */
    public int eepromReadWord(short offset) {
        int hash = info.serialNumber.hashCode();
        if (offset == 0x43) return hash & 0xffff;
        if (offset == 0x44) return (hash >>> 16) & 0xffff;
        return 0xffff;
    }

    public boolean setBitMode(byte mask, byte mode) {
        return open;
    }

    public boolean setLatencyTimer(byte latency) {
        return open;
    }

    public boolean setBaudRate(int baudRate) {
        return open;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return open;
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return open;
    }

    public boolean setDtr() {
        return open;
    }

    public boolean clrDtr() {
        return open;
    }

    /** Bytes waiting to be read. */
    public int getQueueStatus() {
        try {
            return open ? in.available() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Reads up to length bytes, waiting at most waitMs for them to arrive. */
    public int read(byte[] data, int length, long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        int count = 0;
        try {
            while (open && count < length) {
                int available = in.available();
                if (available > 0) {
                    count += in.read(data, count, Math.min(available, length - count));
                } else if (System.currentTimeMillis() >= end) {
                    break;
                } else {
                    Thread.sleep(1);
                }
            }
        } catch (IOException | InterruptedException e) {
            return -1;
        }
        return count;
    }

    public int write(byte[] data, int length) {
        if (!open) return -1;
        try {
            out.write(data, 0, length);
            out.flush();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    public void close() {
        // This stub only clears the flag and leaves the attached streams open, while D2XX releases
        // the USB device.
        open = false;
    }
}
