/*
 * Carries bytes to and from an interface over a TCP socket, implementing the ICommunication
 * operations on a Socket and its two streams. open must succeed before read or write do any I/O;
 * before that, and after a failed open, both report SocketNotOpen because the socket is null. Each
 * operation records its outcome in lastStatus, plus an error through setLastError on failure, so
 * callers check status after every call. write discards pending input before sending, so the
 * following read polls the stream only for the reply.
 */
package eu.veltero.obdcon;

import eu.veltero.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class CommunicationWifiTcp extends ICommunication {
    /**
     * Null until open succeeds and reset to null when open fails; read, write and isCreated test
     * this field.
     */
    private Socket clientSocket;
    private OutputStream OutStream;
    private InputStream InStream;

    @Override
    public int findInterface(long elementId) {
        return 0;
    }

    /**
     * Connects with a 200 ms timeout, so an unreachable host fails quickly. Any exception, whether
     * from the connect or from getting either stream, returns false with SOCKED_CONNECTION_FAILED
     * set.
     */
    public boolean open(String address, int port) {
        try {
            clientSocket = new Socket();
            clientSocket.connect(new InetSocketAddress(address, port), 200);

            Logger.addLog(Logger.Tag.Debug, "Getting out stream");
            OutStream = clientSocket.getOutputStream();
            Logger.addLog(Logger.Tag.Debug, "Getting in stream");
            InStream = clientSocket.getInputStream();

            return true;
        } catch (Exception e) {
            Logger.addLog(Logger.Tag.Debug, "Failed to open tcp");
            lastStatus = Connection.Status.SOCKED_CONNECTION_FAILED;
            setLastError(ConnectionError.SocketNotOpen, e.getMessage());
            clientSocket = null;
            return false;
        }
    }

    @Override
    public long getCommState(long lpDCB) {
        // A TCP link has no serial settings, so the given value is echoed back and the status is
        // set to OK.
        lastStatus = Connection.Status.OK;
        return lpDCB;
    }

    @Override
    public void setCommState(long lpDCB) {
        lastStatus = Connection.Status.OK;
    }

    @Override
    public void enableBootLoaderMode() {
        lastStatus = Connection.Status.OK;
    }

    @Override
    public boolean close() {
        // The streams are closed before the socket. If open never succeeded, InStream is null and
        // the resulting exception lands in the catch, so the method returns false with
        // SOCKED_CLOSING_FAILED.
        try {
            InStream.close();
            OutStream.close();

            clientSocket.close();

            Logger.addLog(Logger.Tag.Obdcon, "TCP socket closed");
        } catch (Exception e) {
            lastStatus = Connection.Status.SOCKED_CLOSING_FAILED;
            setLastError(ConnectionError.IOException, e.getMessage());
            return false;
        }
        lastStatus = Connection.Status.OK;
        return true;
    }

    @Override
    public int read(int timeout, byte[] buffer, int bytesToRead) {
        int bytesReaded = 0;

        // When checkInterrupted reports true, the read ends with -1 before any socket access.
        if (checkInterrupted()) {
            return -1;
        }

        if (clientSocket == null) {
            Logger.addError(Logger.Tag.Obdcon, "TCP Socket is null, cannot read");
            setLastStatus(Connection.Status.READ_FAILED);
            setLastError(ConnectionError.SocketNotOpen);
            return 0;
        }

        Logger.addLog(Logger.Tag.Obdcon, "reading... bytes: " + bytesToRead + " timeout: " + timeout);

        try {
            long start = System.currentTimeMillis();
            // Polls every 10 ms until data is available or timeout milliseconds pass, then reads
            // the first available chunk in one call. A zero or negative timeout skips the loop. If
            // nothing arrives, bytesReaded stays 0, so the method returns 0 with status OK rather
            // than an error.
            while (System.currentTimeMillis() - start < timeout) {
                if (InStream.available() > 0) {
                    bytesReaded = InStream.read(buffer);
                    break;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    setLastStatus(Connection.Status.READ_FAILED);
                    setLastError(ConnectionError.BTError, "Thread interrupted");
                    // Restores the interrupt flag so code further up this thread still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }

            // The count is replaced by checkUTF8Encoding's result before decoding, so the returned
            // length and the logged text both use the adjusted value.
            bytesReaded = checkUTF8Encoding(buffer, bytesReaded);
            String message = new String(buffer, 0, bytesReaded, "UTF-8");

            lastStatus = Connection.Status.OK;

            Logger.addLog(Logger.Tag.Obdcon, "reading success(" + message.length() + "): '" + message + "'");
        } catch (IOException e) {
            e.printStackTrace();
            lastStatus = Connection.Status.READ_FAILED;
            setLastError(ConnectionError.IOException, e.getMessage());
            Logger.addError(Logger.Tag.Obdcon, "reading failed: " + e.toString());
            bytesReaded = -1;
        } catch (NullPointerException e) {
            e.printStackTrace();
            lastStatus = Connection.Status.READ_FAILED;
            setLastError(ConnectionError.NullPointerException, e.getMessage());
            Logger.addError(Logger.Tag.Obdcon, "reading failed: " + e.toString());
            bytesReaded = -1;
        }
        return bytesReaded;
    }

    @Override
    public void write(byte[] buffer, int bytesToWrite) {
        if (clientSocket == null) {
            Logger.addError(Logger.Tag.Obdcon, "TCP Socket is null, cannot write");
            setLastStatus(Connection.Status.WRITE_FAILED);
            setLastError(ConnectionError.SocketNotOpen);
            return;
        }

        Logger.addLog(Logger.Tag.Obdcon, "Writing... '" + new String(buffer, 0, bytesToWrite) + "'");
        try {
            Logger.addLog(Logger.Tag.Obdcon, "Clear input stream...");
            // Dropping unread bytes keeps a late reply to an earlier command from being taken as
            // the answer to this one.
            if (InStream.available() > 0) {
                Logger.addLog(Logger.Tag.Obdcon, "Skipping " + InStream.available() + " bytes");
                InStream.skip(InStream.available());
            }

            OutStream.write(buffer);

            lastStatus = Connection.Status.OK;
            Logger.addLog(Logger.Tag.Obdcon, "Writing successful");
        } catch (IOException e) {
            e.printStackTrace();
            lastStatus = Connection.Status.WRITE_FAILED;
            setLastError(ConnectionError.IOException, e.getMessage());
            Logger.addError(Logger.Tag.Obdcon, "Error while writing " + e.toString());
        }
    }

    @Override
    public boolean isCreated() {
        lastStatus = Connection.Status.OK;
        // True only between a successful open and a close; it also sets status OK.
        return (clientSocket != null && !clientSocket.isClosed());
    }
}
