/*
 * Abstract base for a communication channel whose subclasses supply the transport: opening, state
 * and baud handling, reads and writes. It keeps shared state that callers read after each
 * operation: the last error code with an optional message, and the last connection status.
 * setLastError logs the error and passes its numeric code to a native callback. checkInterrupted
 * and checkUTF8Encoding are helpers that set both error and status when they fail.
 */
package eu.veltero.obdcon;

import eu.veltero.logger.Logger;

import java.io.UnsupportedEncodingException;

public abstract class ICommunication {

    /**
     * Codes are grouped by range: 0 means no error, 1–20 are socket and device errors, 100–103 are
     * Bluetooth errors, and 200–201 cover encoding and interruption. getValue returns the code
     * that is sent to the native callback.
     */
    public enum ConnectionError {
        NoError(0, "No error"),
        SocketNotOpen(1, "WSA socket not open"),
        SocketException(2, "WSA socket exception"),
        SecurityException(3, "WSA security exception"),
        WSATimeout(4, "WSA timeout"),
        IOException(5, "IO exception"),
        IllegalBlockingMode(6, "Illegal blocking mode exception."),
        IllegalArgument(7, "Illegal argument exception."),
        NullPointerException(8, "Null pointer exception."),
        EEPROMReadingException(9, "EEPROM reading error."),
        EEPROMWritingException(10, "EEPROM writing error."),
        FTDIdeviceNull(11, "FTDI device is null."),
        FTDIdeviceNotOpened(12, "FTDI device is not opened."),
        GetCommStateException(13, "Error getting Communication State."),
        SetCommStateException(14, "Error setting Communication State."),
        ErrorClearingDTR(15, "Error while clearing DTR."),
        ErrorSettingDTR(16, "Error while setting DTR."),
        ErrorConnectingFTDI(17, "Connecting error."),
        ErrorReadingFTDI(18, "Error reading FTDI."),
        ErrorWritingFTDI(19, "Error writing FTDI."),
        ErrorGetLibrary(20, "Error getting library version."),
        BTError(100, "Bluetooth error"),
        BTSocketNotOpen(101, "Bluetooth socket not open"),
        BTSocketNotCreated(102, "Bluetooth socket not created"),
        BTNotEnabled(103, "Bluetooth is not enabled"),
        UnsupportedUTF8(200, "UTF-8 is not supported"),
        ThreadInterrupted(201, "Thread interrupted");

        private final int value;
        private final String description;

        ConnectionError(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public int getValue() {
            return this.value;
        }

        public String getDescription() {
            return this.description;
        }
    }
    private long handle;
    /**
     * lastError and lastErrorMsg start as NoError with an empty message, so
     * getLastErrorDescription returns "No error" until an error is set.
     */
    private ConnectionError lastError = ConnectionError.NoError;
    private String lastErrorMsg = "";
    /**
     * Because this field is protected, subclasses can assign it directly, which skips the log
     * entry that setLastStatus writes.
     */
    protected Connection.Status lastStatus = Connection.Status.OK;

    /**
     * Native hook that setLastError calls with an empty message and the error's numeric code, so
     * only the code reaches native code.
     */
    private native void onSetLastError(String message, int errorCode);

    public abstract void enableBootLoaderMode();

    public abstract long getCommState(long baud);

    public abstract boolean isCreated();

    public abstract void setCommState(long baud);

    public abstract boolean close();
    public abstract int findInterface(long baudRate);
    public abstract int read(int timeout, byte[] buffer, int len);
    public abstract void write(byte[] buffer, int len);

    // Decodes the first readn bytes as UTF-8 and writes them back into buf; returns the new length.
    protected int checkUTF8Encoding(byte[] buf, int readn) {
        try {
            byte[] res = new String(buf, 0, readn, "UTF-8").getBytes();
            // Decoding replaces malformed input with U+FFFD, and getBytes() re-encodes with the
            // platform default charset, so res.length can differ from readn. Only min(res.length,
            // buf.length) bytes are copied, and that count is returned.
            int len = Math.min(res.length, buf.length);
            System.arraycopy(res, 0, buf, 0, len);
            return len;
        } catch (UnsupportedEncodingException e) {
            // Returning 0 tells the caller there are no usable bytes, and the status and error
            // record why.
            Logger.addError(Logger.Tag.Obdcon, "UTF-8 unsupported");
            setLastStatus(Connection.Status.READ_FAILED_UNINTERPRETABLE_RESULTS);
            setLastError(ConnectionError.UnsupportedUTF8);
            return 0;
        }
    }

    /**
     * Returns true if either this thread's interrupt flag or the Connection-wide flag is set.
     * isInterrupted() does not clear the flag, so callers further up can still see it.
     */
    protected boolean checkInterrupted() {
        if (Thread.currentThread().isInterrupted() || Connection.isCommunicationInterrupted()) {
            setLastError(ConnectionError.ThreadInterrupted);
            setLastStatus(Connection.Status.THREAD_INTERRUPTED);
            // When only the Connection flag triggered, this interrupts the thread so later
            // blocking calls and callers observe the interruption too.
            if (!Thread.currentThread().isInterrupted())
                Thread.currentThread().interrupt();
            Logger.addLog(Logger.Tag.Debug, "Connection interrupted");
            return true;
        }
        return false;
    }

    /**
     * Only the error fields are reset here, and lastStatus keeps its current value.
     */
    protected void clearLastError() {
        lastError = ConnectionError.NoError;
        lastErrorMsg = "";
    }

    protected void setLastError(ConnectionError err, String msg) {
        lastError = err;
        // A null message is stored as empty, but the log line below concatenates the raw msg
        // argument.
        lastErrorMsg = msg!=null?msg:"";
        Logger.addError(Logger.Tag.Obdcon,"Set last error = "+err.getDescription()+"("+err.getValue()+") - " + msg);
        onSetLastError("", err.getValue());
    }

    protected void setLastError(ConnectionError err) {
        setLastError(err, "");
    }

    public int getLastErrorValue() {
        return lastError.getValue();
    }
    /**
     * For example, IOException with message "timeout" gives "IO exception: timeout", and with an
     * empty message it gives "IO exception".
     */
    public String getLastErrorDescription() {
        if (lastErrorMsg.isEmpty())
            return lastError.getDescription();
        else
            return lastError.getDescription() + ": " + lastErrorMsg;
    }

    protected void setLastStatus(Connection.Status status) {
        // Every status change is logged at error level, including a change to OK.
        Logger.addError(Logger.Tag.Obdcon, "Set last status = "+status.toString()+"("+status.getValue()+")");
        lastStatus = status;
    }

    public Connection.Status getLastStatus() {
        return lastStatus;
    }

    public int getLastStatusValue() {
        return lastStatus.getValue();
    }

    public boolean isStatusOk() {
        // Returns true only while lastStatus is exactly OK, so any failure status makes this false
        // until something sets OK again.
        return Connection.Status.OK.equals(lastStatus);
    }
}
