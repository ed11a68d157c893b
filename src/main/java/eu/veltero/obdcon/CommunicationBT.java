/*
 * Bluetooth serial transport for the OBD interface, implementing ICommunication. openByAddress
 * finds the paired device with the given address, creates an RFCOMM socket, takes its streams and
 * connects. After that, write drops any pending input and sends bytes, read polls until data
 * arrives or the timeout ends, and close releases the socket. Each operation records its outcome
 * in lastStatus and through setLastError, so callers inspect those after a false or -1 result. The
 * baud and boot-loader methods only report OK.
 */
package eu.veltero.obdcon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import eu.veltero.logger.Logger;
import eu.veltero.obdcon.Connection.PortInfo;
import eu.veltero.obdcon.Connection.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * The socket and both streams are set together by openByAddress. read and write rely on them, and
 * a null btSocket is what read, write and isCreated treat as "not open".
 */
public class CommunicationBT extends ICommunication {
    private static final UUID BTMODULEUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Serial Port Profile UUID
    private BluetoothAdapter btAdapter = null;
    private BluetoothSocket btSocket = null;
    private InputStream InStream;
    private OutputStream OutStream;
    private BluetoothDevice bt;
    private static Context context;

    public static void init(Context c) {
        context = c;
    }

    public CommunicationBT() {
        // getDefaultAdapter returns null on a device without Bluetooth. Available checks for that,
        // but this constructor keeps the value as it is.
        btAdapter = BluetoothAdapter.getDefaultAdapter(); // get a handle on the bluetooth radio
    }

    /**
     * Returns one PortInfo per bonded device, or an empty array when there is no adapter. Only
     * paired devices appear, so the user must pair the interface before it can be listed.
     */
    private static Connection.PortInfo[] Available() {
        // list the paired devices as port entries
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter(); // get a handle on the bluetooth radio
        if (btAdapter == null)
            return new Connection.PortInfo[0];
        final Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
        ArrayList<Connection.PortInfo> btList = new ArrayList<>();

        for (final BluetoothDevice device : bondedDevices) {
            String dName = device.getName();
            final PortInfo portInfo = new Connection.PortInfo();
            portInfo.description = device.getName();
            // A case-sensitive substring test: a name such as "OBDII-BT" sets MPMCOM, but
            // "obdii-bt" does not.
            if (dName.contains("MPM-COM") || dName.contains("OBDII"))
                portInfo.obdInterfaceInfo.MPMCOM=true;
            portInfo.address = device.getAddress();
            Logger.addLog(Logger.Tag.Debug,"Bt - "+dName+" : "+device.getAddress());
            btList.add(portInfo);
        }
        return btList.toArray(new PortInfo[btList.size()]);

    }
    
    public boolean openByAddress(String address) {
        // The status starts as a failure, so every early return below leaves it set. It becomes OK
        // only after connect succeeds.
        lastStatus=Status.BT_SOCKED_FAILED;

        if (btAdapter.isEnabled()) {
            // Clears any previously selected device, so a failed lookup cannot fall back to the
            // last one.
            bt = null;
        } else {
            setLastError(ConnectionError.BTNotEnabled );
            return false;
        }

        Set<BluetoothDevice> devices = btAdapter.getBondedDevices();// Get the list of bonded (paired) devices

        for( Iterator<BluetoothDevice> iterator = devices.iterator(); iterator.hasNext(); ) {
            BluetoothDevice device = iterator.next();
            String dAddr = device.getAddress();// Get the address of the BT module to be checked
            // An exact string comparison, so the address must match getAddress character for
            // character, including letter case.
            if (dAddr.equals(address)) {
                bt = device;
                break;
            }
        }

        if (bt == null) {
            setLastError(ConnectionError.BTError);
            return false; // selected device not in paired list
        }

        try {
            // The socket exists here but is not connected. The streams are obtained before connect
            // and become usable only after it succeeds.
            btSocket = createBluetoothSocket(bt);
            Logger.addLog(Logger.Tag.Obdcon, "Created a BT socket");
            try {
                InStream = btSocket.getInputStream();
                OutStream = btSocket.getOutputStream();
            } catch (IOException e) {
                Logger.addError(Logger.Tag.Obdcon, "Error getting input/output stream: " + e.toString());
                setLastError(ConnectionError.IOException, e.getMessage());
                btSocket = null;
                return false;
            }
        } catch (IOException e) {
            Logger.addError(Logger.Tag.Obdcon, "Error creating BT socket: " + e.toString());
            setLastError(ConnectionError.IOException, e.getMessage());
            btSocket = null;
            return false;
        }

        try {
            Logger.addLog(Logger.Tag.Obdcon, "Connecting to BT socket");
            btSocket.connect(); // blocking connect, can give errors (0 connections...device out of range) so needs to be in this "try" statement
            Logger.addLog(Logger.Tag.Obdcon, "Connected to BT socket");
        } catch (IOException e) {
            // Sets a separate status from the earlier failures, so callers can tell a refused or
            // out-of-range connect from a socket that could not be created.
            lastStatus=Status.SOCKED_CONNECTION_FAILED;
            setLastError(ConnectionError.BTError, e.getMessage());
            // The failed socket is closed and nulled, so isCreated reports false and read and
            // write refuse to use it.
            try { btSocket.close(); } catch (IOException closeError) { closeError.printStackTrace(); }
            btSocket = null;
            Logger.addError(Logger.Tag.Obdcon, "Error while connecting to BT socket " + e.toString());
            return false;
        }
        lastStatus=Status.OK;
        return true;
    }

    @Override
    public boolean close() {
        Logger.addLog(Logger.Tag.Obdcon, "Closing BT socket");
        try {
            // Throws NullPointerException if no socket is open.
            btSocket.close();
            btSocket = null;
            Logger.addLog(Logger.Tag.Obdcon, "BT socket closed");
        } catch (IOException e) {
            lastStatus=Status.SOCKED_CLOSING_FAILED;
            setLastError(ConnectionError.IOException, e.getMessage());
            e.printStackTrace();
            return false;
        }
        lastStatus=Status.OK;
        return true;
    }

    private BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException { // creating secure outgoing connecetion with BT device using UUID
        return device.createRfcommSocketToServiceRecord(BTMODULEUUID);
    }

    @Override
    public int read(int timeout, byte[] buffer, int bufferSize) {
        String strASCII = "";
        int len = 0;
        if (checkInterrupted())
            return -1;

        if (btSocket == null) {
            Logger.addError(Logger.Tag.Obdcon, "BT Socket is null, cannot read");
            setLastStatus(Status.READ_FAILED);
            setLastError(ConnectionError.BTSocketNotOpen);
            return 0;
        }
        Logger.addLog(Logger.Tag.Obdcon, "reading... bytes: " + bufferSize + " timeout: " + timeout);
        boolean wait = true;
        int bytes;
        try {
            long begin = System.currentTimeMillis();

            // Polls every 10 ms, so a 100 ms timeout gives about ten checks. With a timeout of 0
            // or less the loop never runs, wait stays true and zero bytes are treated as read.
            while (System.currentTimeMillis() - begin < timeout) {
                if (InStream.available() > 0) {
                    wait = false;
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    setLastStatus(Status.READ_FAILED);
                    setLastError(ConnectionError.BTError, "Thread interrupted");
                    Thread.currentThread().interrupt(); // this is necessary practice if you catch InterruptedException and don't re-throw the error
                    return -1;
                }
            }
            if (!wait) {
                // This runs only after available() reported data, so the read returns the bytes
                // already buffered without waiting. That may be only part of a reply.
                bytes = InStream.read(buffer);
            } else {
                bytes = 0;
            }
            // The value from checkUTF8Encoding is both the length decoded into the logged string
            // and the method's return value.
            len = checkUTF8Encoding(buffer, bytes);
            strASCII = new String(buffer, 0, len, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            lastStatus=Status.READ_FAILED;
            setLastError(ConnectionError.IOException, e.getMessage());
            Logger.addError(Logger.Tag.Obdcon, "reading failed: " + e.toString());
            return -1;
        } catch (NullPointerException e) {
            e.printStackTrace();
            lastStatus=Status.READ_FAILED;
            setLastError(ConnectionError.NullPointerException, e.getMessage());
            Logger.addError(Logger.Tag.Obdcon, "reading failed: " + e.toString());
            return -1;
        }
        lastStatus=Status.OK;
        Logger.addLog(Logger.Tag.Obdcon, "reading success(" + strASCII.length() + "): '" + strASCII + "'");
        return len;
    }


    @Override
    public void write(byte[] msg, int len) {
        // It returns without touching lastStatus or the error, so the status left by an earlier
        // call remains.
        if (btSocket == null) {
            Logger.addError(Logger.Tag.Obdcon, "BT Socket is null, cannot write");
            return;
        }
        Logger.addLog(Logger.Tag.Obdcon, "Writing... '" + new String(msg, 0, len) + "'");

        try {
            Logger.addLog(Logger.Tag.Obdcon, "Clear input stream...");
            // Stale bytes are discarded before sending, so the next read sees only what arrives
            // after this message. skip may drop fewer bytes than requested.
            if (InStream.available() > 0) {
                Logger.addLog(Logger.Tag.Obdcon, "Skipping " + InStream.available() + " bytes");
                InStream.skip(InStream.available());
            }
            OutStream.write(msg, 0, len);
            lastStatus=Status.OK;
            Logger.addLog(Logger.Tag.Obdcon, "Writing successful");
        } catch (IOException e) {
            e.printStackTrace();
            lastStatus=Status.WRITE_FAILED;
            setLastError(ConnectionError.IOException, e.getMessage());
            Logger.addError(Logger.Tag.Obdcon, "Error while writing "+e.toString());
        }
    }

    @Override
    public boolean isCreated() {
        Logger.addLog(Logger.Tag.Obdcon, "Checking if socket is created " + (btSocket != null));
        lastStatus=Status.OK;
        return btSocket != null;
    }

    @Override
    public long getCommState(long baud) {
        lastStatus=Status.OK;
        return  baud;
    }

    @Override
    public int findInterface(long baud) {
        return 0;
    }

    @Override
    public void setCommState(long baud) {
        lastStatus=Status.OK;
    }


    @Override
    public void enableBootLoaderMode() {
        lastStatus=Status.OK;
    }

}
