/*
 * Drives an FTDI USB serial adapter through the D2xx library behind the ICommunication interface.
 * The static init must run first, because the shared Context it stores is passed to every
 * D2xxManager call. Available() lists the attached devices and probes each one: it opens a
 * temporary instance by serial number, reads the chip ID from EEPROM and closes it again. A
 * working instance opens one device by description, location or serial number, which sets 38400
 * baud 8N1. findInterface then reconfigures it for the wanted baud rate, read and write move
 * bytes, and close releases the handle. Most methods report their outcome through the inherited
 * lastStatus and setLastError instead of throwing.
 */
package eu.veltero.obdcon;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import eu.veltero.logger.Logger;

public class CommunicationFTDI extends ICommunication{

    /**
     * The action string that onReceive compares against to recognise the answer to a USB
     * permission request.
     */
    private static final String ACTION_USB_PERMISSION = "android.hardware.usb.action.ACTION_USB_PERMISSION";
    /**
     * Last baud rate that findInterface or setCommState applied without an exception. getCommState
     * returns this cached value and does not ask the device.
     */
    private long BaudRate;
    /**
     * The pending intent passed to requestPermission when the receiver sees a device being
     * attached.
     */
    private PendingIntent mPermissionIntent = null;
    private UsbManager mUsbManager = null;

    /**
     * The D2xxManager instance, fetched again by each open method before it opens a device.
     */
    private D2xxManager ftdid2xx = null;
    /**
     * Handle of the opened device. When it is null, read, getChipID, findInterface, the comm-state
     * methods and enableBootLoaderMode report FTDIdeviceNull or a similar status and touch no
     * hardware.
     */
    private FT_Device ftDevice = null;

    /**
     * Static, so the static Available() and every instance share it. It is set only by init.
     */
    private static Context context = null;

    // *** FTDI AREA ***

    final private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        // Each of the three checks below runs on its own against the action. A permission result
        // and a detach are only logged, while an attach also asks the system for access to the
        // attached device. "device" and "permission" are the extra keys UsbManager uses for the
        // device and the grant flag.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra("device");

            if (ACTION_USB_PERMISSION.equals(action)) {
                // The lock is the context parameter of this callback, which hides the static field
                // of the same name.
                synchronized (context) {
                    // With a default of false, a missing extra is logged as a denial.
                    if (intent.getBooleanExtra("permission", false))
                    {
                        Logger.addLog(Logger.Tag.Obdcon, "Permission granted");
                    }
                    else
                    {
                        Logger.addLog(Logger.Tag.Obdcon, "Permission denied");
                    }
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (context) {
                    Logger.addLog(Logger.Tag.Obdcon, "Device removed");
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (context) {
                    Logger.addLog(Logger.Tag.Obdcon, "Device attached");
                    mUsbManager.requestPermission(device, mPermissionIntent);
                }
            }
        }
    };

    /**
     * Must be called before Available or any open method. Otherwise D2xxManager receives a null
     * context.
     */
    public static void init(Context con)
    {
        context = con;
    }

    /**
     * Returns the D2xx library version as a decimal string, or an empty string if the query
     * throws.
     */
    public static String getLibraryVersion()
    {
        try {
            String ver = Integer.toString(D2xxManager.getLibraryVersion());
            Logger.addLog(Logger.Tag.Obdcon, "getlib ver return");
            return ver;
        } catch (Exception ex) {
            Logger.addError(Logger.Tag.Obdcon, "Error while checking library version: " + ex.getMessage());
            return "";
        }
    }

    /**
     * Reads EEPROM word 0x43 as the low part and 0x44 as the high part. It joins their decimal
     * strings, low first, and parses the result. For example, lo 12 and hi 345 give "12345", so
     * 12345. It returns -1 and sets FTDI_CHIP_ID_NOT_AVAILABLE when reading or parsing throws, and
     * 0 with INTERFACE_NOT_FOUND when no device is open.
     */
    public long getChipID(int p){

        String a, b;
        int hi_id, lo_id;
        Logger.addLog(Logger.Tag.Obdcon, "getChipID");
        if(ftDevice != null) {
            try
            {
                Logger.addLog(Logger.Tag.Obdcon, "Getting lo Chip ID...");
                lo_id = ftDevice.eepromReadWord((short)0x43) ;
                Logger.addLog(Logger.Tag.Obdcon, "Getting lo Chip ID - success");
                Logger.addLog(Logger.Tag.Obdcon, "Getting hi Chip ID...");
                hi_id = ftDevice.eepromReadWord((short)0x44);
                Logger.addLog(Logger.Tag.Obdcon, "Getting hi Chip ID - success");
                a = Integer.toString(lo_id);
                b = Integer.toString(hi_id);

                // The status becomes OK only after both words are read. Available relies on this
                // to decide whether a port counts as FTDI.
                lastStatus = Connection.Status.OK;

                return Long.valueOf(a + b);
            }catch(Exception ex)
            {
                Logger.addLog(Logger.Tag.Obdcon, "An error while reading from EEPROM." + ex.toString());

                lastStatus = Connection.Status.FTDI_CHIP_ID_NOT_AVAILABLE;
                setLastError(ConnectionError.EEPROMReadingException, ex.getMessage());

                return -1;
            }
        }
        else
        {
            Logger.addLog(Logger.Tag.Obdcon, "ftDevice is null");

            lastStatus = Connection.Status.INTERFACE_NOT_FOUND;
            setLastError(ConnectionError.FTDIdeviceNull, "FTDI device is null");

            return 0;
        }
    }

    /**
     * Returns one PortInfo per device in the library's list, or an empty array if the D2xxManager
     * instance cannot be obtained. For each device it copies the serial number, description and
     * location and sets the MPMCOM flag. It then probes the chip ID by opening the device through
     * a temporary instance.
     */
    public static Connection.PortInfo[] Available()
    {
        D2xxManager d2xxManager;

        Logger.addLog(Logger.Tag.Obdcon, "Available() start");

        try {
            d2xxManager = D2xxManager.getInstance(context);
        } catch (D2xxManager.D2xxException e) {
            e.printStackTrace();

            Logger.addLog(Logger.Tag.Obdcon, e.toString());

            return new Connection.PortInfo[0];
        }

        // createDeviceInfoList builds the library's list and returns its size. getDeviceInfoList
        // then fills an array of exactly that size.
        int devCount = d2xxManager.createDeviceInfoList(context);
        Connection.PortInfo[] portsArray = new Connection.PortInfo[devCount];
        Logger.addLog(Logger.Tag.Obdcon, "Available() get device list " + devCount);
        D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
        d2xxManager.getDeviceInfoList(devCount, deviceList);

        for(int i = 0; i < devCount; i++)
        {
            portsArray[i] = new Connection.PortInfo();
            portsArray[i].serialNumber = deviceList[i].serialNumber;
            portsArray[i].description = deviceList[i].description;
            portsArray[i].location = deviceList[i].location;

            Logger.addLog(Logger.Tag.Debug, "FTDI desc: " + portsArray[i].description);

            // An exact, case-sensitive match on the description decides the MPMCOM flag.
            if (portsArray[i].description.equals("MPM-COM INTERFACE"))
            {
                portsArray[i].obdInterfaceInfo.MPMCOM = true;
            }

            // A fresh instance per device holds the probe's handle and status, apart from any
            // other instance.
            CommunicationFTDI ftdiCom = new CommunicationFTDI();
            ftdiCom.openBySerialNumber(portsArray[i].serialNumber);
            // If the open failed and left no handle, getChipID returns 0 with INTERFACE_NOT_FOUND.
            // An EEPROM failure gives -1. In both cases the FTDI flag stays false.
            portsArray[i].obdInterfaceInfo.ftdiID = ftdiCom.getChipID(0);
             // isStatusOk here sees the status that getChipID just left.
             if (ftdiCom.isStatusOk()) portsArray[i].obdInterfaceInfo.FTDI = true;
            // close returns at once when the probe never obtained a handle.
            ftdiCom.close();
        }

        return portsArray;
    }

    /**
     * Needs a device already opened by one of the open methods. It resets the bit mode, sets a 16
     * ms latency timer, the requested baud, 8N1, DTR low and no flow control. Returns 0 on success
     * and -1 when there is no handle, the device is not open, or any setting throws.
     */
    @Override
    public int findInterface(long baudRate)
    {
        Logger.addLog(Logger.Tag.Debug, "FTDI find interface start");
        if(ftDevice == null)
        {
            Logger.addError(Logger.Tag.Obdcon, "Failed to open device - null");

            //Ustawiamy blad
            lastStatus = Connection.Status.INTERFACE_NOT_FOUND;
            setLastError(ConnectionError.FTDIdeviceNull, "FTDI device is null");

            return -1;
        }
        else if(!ftDevice.isOpen())
        {
            Logger.addError(Logger.Tag.Obdcon, "Failed to open device - not open");

            //Ustawiamy blad
            lastStatus = Connection.Status.INTERFACE_NOT_FOUND;

            // Dropping the closed handle makes later calls report a null device.
            ftDevice = null;

            return -1;
        }

        try
        {
            //Informacja w logu
            Logger.addLog(Logger.Tag.Obdcon, "Device " + ftDevice.getDeviceInfo().serialNumber + " opened");

            ftDevice.setBitMode((byte) 0, (byte) 0x0);
            ftDevice.setLatencyTimer((byte)16);

            ftDevice.setBaudRate((int)baudRate);
            // Cached only after setBaudRate returned, so getCommState reports the rate that was
            // actually applied.
            BaudRate = baudRate;

            ftDevice.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
            ftDevice.clrDtr();
            ftDevice.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0xd);

            lastStatus = Connection.Status.OK;
        }
        catch(Exception ex)
        {
            //Ustawiamy blad
            lastStatus = Connection.Status.INTERFACE_NOT_FOUND;
            setLastError(ConnectionError.EEPROMReadingException, ex.getMessage());

            Logger.addError(Logger.Tag.Obdcon, "Error while configuring device: " + ex.toString());

            return -1;
        }

        Logger.addLog(Logger.Tag.Debug, "FTDI find interface end");

        return 0;
    }

    @Override
    public long getCommState(long baud)
    {
        // Returns the cached BaudRate from the last successful findInterface or setCommState,
        // which is 0 if neither has run. It returns -1 with INTERFACE_NOT_FOUND when there is no
        // handle. The baud argument does not affect the result.
        long ms;

        if(ftDevice != null)
        {
            try
            {
                Logger.addLog(Logger.Tag.Obdcon, "Setting BaudRate...");

                ms = BaudRate;

                Logger.addLog(Logger.Tag.Obdcon, "BaudRate was successfully set");

                lastStatus = Connection.Status.OK;

                return ms;
            }
            catch(Exception ex)
            {
                //Ustawiamy blad
                lastStatus = Connection.Status.GETCOMMSTATE_FAILED;
                setLastError(ConnectionError.GetCommStateException, ex.getMessage());

                Logger.addError(Logger.Tag.Obdcon, "An error while setting CommState: " + ex.toString());

                return -1;
            }

        }
        else
        {
            //Ustawiamy blad
            lastStatus = Connection.Status.INTERFACE_NOT_FOUND;
            setLastError(ConnectionError.FTDIdeviceNull, "FTDI device is null");

            return -1;
        }
    }

    @Override
    public void setCommState(long baud)
    {
        // If setBaudRate throws, BaudRate keeps the earlier value, so getCommState still returns
        // the previous rate.
        if(ftDevice != null) {
            try {
                Logger.addLog(Logger.Tag.Obdcon, "Setting BaudRate...");
                ftDevice.setBaudRate((int) baud);
                BaudRate = baud;
                Logger.addLog(Logger.Tag.Obdcon, "BaudRate was successfully set");
                lastStatus = Connection.Status.OK;

            }
            catch(Exception ex)
            {
                lastStatus = Connection.Status.SETCOMMSTATE_FAILED;

                Logger.addError(Logger.Tag.Obdcon, "An error while setting CommState: " + ex.toString());

                //Ustawiamy blad
                setLastError(ConnectionError.SetCommStateException, ex.getMessage());
            }
        }
        else
        {
            //Ustawiamy blad
            lastStatus = Connection.Status.INTERFACE_NOT_FOUND;
            setLastError(ConnectionError.FTDIdeviceNull, "FTDI device is null");
        }
    }


    // Pulses DTR for 5 seconds
    @Override
    public void enableBootLoaderMode()
    {
        // Sets DTR, blocks the calling thread for 5 seconds, then clears DTR. The clearing step
        // runs even if setting failed, so lastStatus ends up reflecting the clearing step. An
        // interrupted sleep only prints the stack trace and moves on to clear DTR sooner.
        if (ftDevice != null)
        {
            try
            {
                Logger.addLog(Logger.Tag.Obdcon, "Setting DTR...");

                ftDevice.setDtr();

                Logger.addLog(Logger.Tag.Obdcon, "Setting DTR - success");

                lastStatus = Connection.Status.OK;
            }
            catch(Exception ex)
            {
                lastStatus = Connection.Status.ENABLE_BOOTLOADERMODE_FAILED;
                setLastError(ConnectionError.ErrorSettingDTR, ex.getMessage());

                Logger.addError(Logger.Tag.Obdcon, "An error while setting DTR: "+ ex.toString());
            }

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try
            {
                Logger.addLog(Logger.Tag.Obdcon, "Clearing DTR...");

                ftDevice.clrDtr();

                Logger.addLog(Logger.Tag.Obdcon, "Clearing DTR - success");

                lastStatus = Connection.Status.OK;
            }
            catch(Exception ex)
            {
                lastStatus = Connection.Status.ENABLE_BOOTLOADERMODE_FAILED;
                setLastError(ConnectionError.ErrorClearingDTR, ex.getMessage());

                Logger.addError(Logger.Tag.Obdcon, "An error while clearing DTR: "+ ex.toString());
            }
        }
        else
        {
            lastStatus = Connection.Status.INTERFACE_NOT_FOUND;
            setLastError(ConnectionError.FTDIdeviceNull, "FTDI device is null");
        }
    }

    public boolean openByDescription(String desc)
    {
        Logger.addLog(Logger.Tag.Obdcon, "Opening device by description...");

        // If getInstance fails here and no manager was obtained earlier, openByDescription below
        // throws on a null manager. The catch then handles it as CONNECTION_DOES_NOT_EXISTS.
        try {
            ftdid2xx = D2xxManager.getInstance(context);
        } catch (D2xxManager.D2xxException e) {
            e.printStackTrace();
            Logger.addLog(Logger.Tag.Obdcon, e.toString());
        }

        try
        {
            Logger.addLog(Logger.Tag.Obdcon, "Opening device by description...");
            ftDevice = ftdid2xx.openByDescription(context, desc);

            // Waits one second after opening, before the open checks. An interruption returns
            // false without setting a status.
            try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace(); Logger.addLog(Logger.Tag.Obdcon, e.toString()); return false;}
        }
        catch(Exception ex)
        {
            lastStatus = Connection.Status.CONNECTION_DOES_NOT_EXISTS;
            setLastError(ConnectionError.ErrorConnectingFTDI, ex.getMessage());

            Logger.addLog(Logger.Tag.Obdcon, "Opening device by description failed.");

            return false;
        }

        if(ftDevice == null)
        {
            //Ustawiamy blad
            lastStatus = Connection.Status.INTERFACE_NOT_FOUND;
            setLastError(ConnectionError.FTDIdeviceNull, "FTDI device is null");

            Logger.addError(Logger.Tag.Obdcon, "Failed to open device - null.");
            return false;
        }
        else if(!ftDevice.isOpen())
        {
            //Ustawiamy blad
            lastStatus = Connection.Status.INTERFACE_NOT_FOUND;
            setLastError(ConnectionError.FTDIdeviceNotOpened, "FTDI device not opened.");

            Logger.addError(Logger.Tag.Obdcon, "Failed to open device - not open");
            ftDevice = null;

            return false;
        }
        else
        {
            // From here the setup calls are outside any try, so exceptions they throw reach the
            // caller.
            lastStatus = Connection.Status.OK;
        }

        //Informacja w logu
        Logger.addLog(Logger.Tag.Obdcon, "Device " + ftDevice.getDeviceInfo().serialNumber + " opened");

        ftDevice.setBitMode((byte) 0, (byte) 0x0);
        // 38400 is the starting rate. findInterface or setCommState replace it later.
        ftDevice.setBaudRate(38400);

        ftDevice.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
        ftDevice.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0xd);

        return true;
    }

    /**
     * Follows the same sequence as openByDescription, with the device chosen by location id. A
     * failed open is reported as CONNECTION_IS_BROKEN_OR_TERMINATED. The null and not-open
     * branches record an error code but leave lastStatus unchanged.
     */
    public boolean openByLocation(int loc)
    {
        Logger.addLog(Logger.Tag.Obdcon, "Opening device by location...");

        try {
            ftdid2xx = D2xxManager.getInstance(context);
        } catch (D2xxManager.D2xxException e) {
            e.printStackTrace();
            Logger.addLog(Logger.Tag.Obdcon, e.toString());
        }

        try
        {
            Logger.addLog(Logger.Tag.Obdcon, "Opening device by location...");
            ftDevice = ftdid2xx.openByLocation(context, loc);
            try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace(); Logger.addLog(Logger.Tag.Obdcon, e.toString()); return false;}
        }
        catch(Exception ex)
        {
            lastStatus = Connection.Status.CONNECTION_IS_BROKEN_OR_TERMINATED;
            setLastError(ConnectionError.ErrorConnectingFTDI, ex.getMessage());

            Logger.addError(Logger.Tag.Obdcon, "Opening device by description failed.");

            return false;
        }

        if(ftDevice == null)
        {
            Logger.addError(Logger.Tag.Obdcon, "Failed to open device - null");

            //Ustawiamy blad
            setLastError(ConnectionError.FTDIdeviceNull, "FTDI device is null");
            return false;
        }
        else if(!ftDevice.isOpen())
        {
            Logger.addError(Logger.Tag.Obdcon, "Failed to open device - not open");

            //Ustawiamy blad
            setLastError(ConnectionError.FTDIdeviceNotOpened, "FTDI device is not opened");

            ftDevice = null;
            return false;
        }
        else
        {
            lastStatus = Connection.Status.OK;
        }

        //Informacja w logu
        Logger.addLog(Logger.Tag.Obdcon, "Device " + ftDevice.getDeviceInfo().serialNumber + " opened");

        ftDevice.setBitMode((byte) 0, (byte) 0x0);
        ftDevice.setBaudRate(38400);

        ftDevice.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
        ftDevice.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0xd);

        return true;
    }

    public boolean openBySerialNumber(String sn)
    {
        Logger.addLog(Logger.Tag.Obdcon, "Opening device by serial number...");

        try {
            // Unlike the other open methods, a failure to get the manager ends here with false and
            // CONNECTION_IS_BROKEN_OR_TERMINATED.
            ftdid2xx = D2xxManager.getInstance(context);
        } catch (D2xxManager.D2xxException e) {
            e.printStackTrace();
            Logger.addLog(Logger.Tag.Obdcon, e.toString());
            lastStatus = Connection.Status.CONNECTION_IS_BROKEN_OR_TERMINATED;
            return false;
        }

        // The returned count only decides whether an open is attempted. The device itself is
        // chosen by serial number.
        int devCount = ftdid2xx.createDeviceInfoList(context);
        Log.i("CommunicationFTDI.java", "Found " + devCount + "  devices");

        // With no devices attached nothing is opened, and that is reported as for a null device.
        if (devCount > 0)
        {
            try
            {
                Logger.addLog(Logger.Tag.Obdcon, "Opening device by serial number...");
                ftDevice = ftdid2xx.openBySerialNumber(context, sn);

                // Waits one second after opening, before the open checks. An interruption returns
                // false without setting a status.
                try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace(); Logger.addLog(Logger.Tag.Obdcon, e.toString()); return false;}
            }
            catch(Exception ex)
            {
                lastStatus = Connection.Status.CONNECTION_IS_BROKEN_OR_TERMINATED;
                setLastError(ConnectionError.ErrorConnectingFTDI, ex.getMessage());

                Logger.addError(Logger.Tag.Obdcon, "Opening device by serial number failed.");

                return false;
            }

            if(ftDevice == null)
            {
                lastStatus = Connection.Status.CONNECTION_IS_BROKEN_OR_TERMINATED;

                Logger.addError(Logger.Tag.Obdcon, "Failed to open device - null");

                //Ustawiamy blad
                setLastError(ConnectionError.FTDIdeviceNull, "FTDI device is null");

                return false;
            }
            else if(!ftDevice.isOpen())
            {
                lastStatus = Connection.Status.CONNECTION_IS_BROKEN_OR_TERMINATED;

                Logger.addError(Logger.Tag.Obdcon, "Failed to open device - not open");

                //Ustawiamy blad
                setLastError(ConnectionError.FTDIdeviceNotOpened, "FTDI device is not opened");

                ftDevice = null;
                return false;
            }
            else
            {
                lastStatus = Connection.Status.OK;
            }

            //Informacja w logu
            Logger.addLog(Logger.Tag.Obdcon, "Device " + ftDevice.getDeviceInfo().serialNumber + " opened");

            // The same default setup as the other open methods: plain serial mode, 38400 baud,
            // 8N1, no flow control.
            ftDevice.setBitMode((byte) 0, (byte) 0x0);
            ftDevice.setBaudRate(38400);

            ftDevice.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
            ftDevice.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0xd);
        }
        else
        {
            lastStatus = Connection.Status.CONNECTION_IS_BROKEN_OR_TERMINATED;
            setLastError(ConnectionError.FTDIdeviceNull, "No FTDI device attached");
            return false;
        }

        return true;
    }

    /**
     * Closes the FTDI device, if one is open
     *
     * @return always true
     */
    @Override
    public boolean close()
    {
        Logger.addLog(Logger.Tag.Obdcon, "Closing FTDI device");

        // ftDevice is not reset after closing. isCreated therefore still returns true, and the
        // next open call replaces the handle.
        if(ftDevice == null) return true;

        clearLastError();
        ftDevice.close();

        return true;
    }

    /**
     * Reads the bytes waiting in the FTDI device queue (at most 1000 and maxLength) into the buffer
     *
     * @param buffer - target buffer
     * @return number of bytes read, 0 when nothing is available or the device is null, -1 on error or interruption
     */
    @Override
    public int read(int maxLength, byte[] buffer, int bufferSize)
    {
        // An interruption detected by checkInterrupted wins over everything else and returns -1
        // before the device is touched.
        if(checkInterrupted()) return -1;

        if (ftDevice == null)
        {
            lastStatus = Connection.Status.READ_FAILED;

            //Ustawiamy blad
            setLastError(ConnectionError.FTDIdeviceNull, "FTDI device is null");

            return 0;
        }

        // At most 1000 bytes, and no more than maxLength, are taken per call; more waiting data
        // stays in the queue for the next call.
        int count = Math.min(1000, maxLength);
        // For example, maxLength 4096 and 250 bytes waiting give count min(1000, 4096) = 1000,
        // then min(1000, 250) = 250.
        int availablebytes = ftDevice.getQueueStatus();

        if (availablebytes > 0)
        {
            try
            {
                count = (availablebytes > count) ? count : availablebytes;
                // Reads with a 10 ms timeout. The value returned by the library replaces the
                // requested count.
                count = ftDevice.read(buffer, count, 10);

                // The count returned by checkUTF8Encoding is the one that is logged and returned
                // to the caller.
                count = checkUTF8Encoding(buffer, count);
                lastStatus = Connection.Status.OK;

                // Carriage returns are shown as \r so that each reply stays on one log line.
                Logger.addLog(Logger.Tag.Obdcon, "Read: '" +  new String(buffer, 0, count).replace("\r", "\\r") + "'");
                return count;
            }
            catch(Exception ex)
            {
                lastStatus = Connection.Status.READ_FAILED;
                //Ustawiamy blad
                setLastError(ConnectionError.ErrorReadingFTDI, ex.toString());
                Logger.addError(Logger.Tag.Obdcon, "Error while reading: " + ex.toString());

                return -1;
            }
        }
        else
        {
            // An empty queue is not an error. The caller gets 0 with status OK.
            lastStatus = Connection.Status.OK;

            return 0;
        }
    }

    /**
     * Writes the first len bytes of the buffer to the FTDI device
     *
     * @param oobuff Bufor, który trzeba wysłać
     */
    @Override
    public void write(byte[] oobuff, int len)
    {
        // Logs the payload as text before sending. This line is outside the try, so a len larger
        // than the buffer throws to the caller.
        Logger.addLog(Logger.Tag.Obdcon, "Writing... '" +  new String(oobuff, 0, len) + "'");
        Logger.addLog(Logger.Tag.Obdcon, "Writting to device...");

        try {
            int outLength;

            // The 16 ms latency timer is set again before every write, matching findInterface. If
            // ftDevice is null, the call throws inside the try and is reported as WRITE_FAILED.
            ftDevice.setLatencyTimer((byte)16);
            outLength = ftDevice.write(oobuff, len);

            lastStatus = Connection.Status.OK;

            // outLength only goes to the log, and the method returns nothing.
            Logger.addLog(Logger.Tag.Obdcon, outLength + " bytes written to device");
        } catch (Exception ex) {
            lastStatus = Connection.Status.WRITE_FAILED;

            //Ustawiamy blad
            setLastError(ConnectionError.ErrorWritingFTDI, ex.toString());

            Logger.addLog(Logger.Tag.Obdcon, "Error while writing: "+ ex.toString());
        }
    }

    /**
     * Checks if the FTDI device was created
     *
     * @return True if connection created, False when not
     */
    @Override
    public boolean isCreated()
    {
        // Sets the status to OK whatever the answer. It returns true whenever a handle is held,
        // including one that close has already closed.
        Logger.addLog(Logger.Tag.Obdcon, "Checking if FTDI device is connected " + (ftDevice != null));
        lastStatus = Connection.Status.OK;

        if(ftDevice == null) return false;
        return true;
    }
}
