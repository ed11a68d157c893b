package eu.veltero.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A serial line between the app and the interface stand-in, standing in for a Bluetooth RFCOMM
 * channel or an FTDI USB port: what the app writes to appOutput the interface reads, and what the
 * interface writes the app reads from appInput.
 */
public final class SerialLink {
    final Channel toDevice = new Channel();
    final Channel toApp = new Channel();

    public InputStream appInput() {
        return toApp.in;
    }

    public OutputStream appOutput() {
        return toDevice.out;
    }

    void close() {
        toDevice.closed = true;
        toApp.closed = true;
    }

    /** One direction of the line; reads block until a byte comes or the line is closed. */
    static final class Channel {
        private final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<>();
        private volatile boolean closed;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    while (true) {
                        Integer b = bytes.poll(10, TimeUnit.MILLISECONDS);
                        if (b != null) return b;
                        if (closed) return -1;
                    }
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                if (length == 0) return 0;
                int first = read();
                if (first < 0) return -1;
                buffer[offset] = (byte) first;
                int count = 1;
                Integer b;
                while (count < length && (b = bytes.poll()) != null) {
                    buffer[offset + count++] = (byte) (int) b;
                }
                return count;
            }

            @Override
            public int available() {
                return bytes.size();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                if (closed) throw new IOException("Line closed");
                bytes.add(b & 0xff);
            }
        };
    }
}
