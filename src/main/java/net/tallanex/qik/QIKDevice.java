package net.tallanex.qik;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import jd2xx.JD2XX;

import net.tallanex.qik.gui.windows.MainMenuWindow;
import net.tallanex.qik.onlinedatainterface.Client;
import net.tallanex.qik.personalization.Configuration;

/** <code>QIKDevice</code> is an abstraction layer that provides a significantly
 * simplified interface for communicating with a QIK device. It elides very much of the
 * QIK's low-level I/O syntax and implements higher-level functionality such as test
 * sequence uploading and results downloading.
 * 
 * <p/>Its low-level interface communicates with QIK devices over a serial port.
 */
public class QIKDevice
{
    /** Describes the internal execution state of a virtual QIK. */
    public enum DeviceState
    {
        WAIT_FOR_TEST_SEQUENCE,  /// Waiting for a test to be run
        BEGIN_PRACTICE_TEST,     /// Starting a practice test
        PRACTICE_TEST,           /// Running a practice test
        BEGIN_FULL_TEST,         /// Starting a full test
        FULL_TEST,               /// Running a full test
        TESTS_DONE,              /// Completed running both tests
    };
    
    
    /// The serial port connected to the QIK.
    private static final JD2XX                   SERIAL_PORT    = new JD2XX();
    private static final byte[]                  COMMAND_END    = "\r".getBytes();
    
    /// Collects received bytes until a full line is available.
    private static final byte[]                  RECEIVE_BUFFER    = new byte[65536];
    private static int                           ReceiveBufferPosition    = 0;
    
    private static boolean                       IsConnected    = false;
    
    /// Set when an error occurs after starting a QIK command
    private static boolean                       UncleanExit    = false;
    
    /// Called when a QIK device connects
    private static       Runnable                OnConnect      = null;
    
    /// Called when a QIK device disconnects
    private static       Runnable                OnDisconnect   = null;
    
    /// The serial number of the QIK
    private static       String                  SerialNumber   = "N/A";
    private static       int                     DeviceCount    = 0;
    
    /** This daemon thread periodically queries for a QIK Sento. */
    static
    {
        // The daemon polls every 50 ms while a device is present and waits
        // MainMenuWindow.SLEEP_DELAY_MILLIS after a failure; exceptions are swallowed so the loop
        // never stops.
        Thread connectionCheckDaemon = new Thread(new Runnable()
        {
            public void run()
            {
                for(;;)
                {
                    boolean success = false;
                    
                    try
                    {
                        success = checkConnection();
                    }
                    catch(Exception ex)
                    {
                    }
                    
                    try
                    {
                        /* Wait before checking the connection again. */
                        Thread.sleep(success? 50 : MainMenuWindow.SLEEP_DELAY_MILLIS);
                    }
                    catch(Exception ex)
                    {
                    }
                }
            }
        }, "QIK-Monitoring-Daemon");
        
        
        /* This thread will terminate when the JVM does. It essentially does
         * nothing but continue to re-check for a connected QIK. */
        connectionCheckDaemon.setDaemon(true);
        connectionCheckDaemon.start();
    }
    
    
    /** Sets the function to run when a QIK device has been enumerated. */
    public static void setConnectHandler(Runnable onConnect)
    {
        OnConnect = onConnect;
    }
    
    
    /** Sets the function to run when a QIK device has disconnected. */
    public static void setDisconnectHandler(Runnable onDisconnect)
    {
        OnDisconnect = onDisconnect;
    }
    
    
    public static String getSerialNumber()
    {
        return SerialNumber;
    }
    public static int getDeviceCount()
    {
        return DeviceCount;
    }
    
    
    /** Whether the QIK is connected, or not. */
    public static boolean isConnected()
    {
        return IsConnected;
    }
    
    
    private static void handleConnect()
    {
        // The handler runs once per connection, even though the daemon calls this on every
        // successful poll.
        if(! IsConnected)
        {
            IsConnected = true;
            
            /* Clean up if the last time we were used, there was a problem with
             * the serial connection. */
            if(UncleanExit)
            {
                try
                {
                    System.out.println("Resetting from unclean exit...");
                    resetPort();
                    UncleanExit = false;
                    
                    if(OnConnect != null)
                    {
                        OnConnect.run();
                    }
                }
                catch(IOException ex)
                {
                    // Not connected yet, so the next poll tries the reset again.
                    IsConnected = false;
                    System.err.println("Couldn't purge buffers on connect");
                    ex.printStackTrace();
                }
            }
            else if(OnConnect != null)
            {
                OnConnect.run();
            }
        }
    }
    
    
    private static void handleDisconnect()
    {
        // OnDisconnect runs once per disconnection, not on every failed poll.
        if(IsConnected)
        {
            IsConnected = false;
            
            if(OnDisconnect != null)
            {
                OnDisconnect.run();
            }
        }
    }
    
    public static JD2XX.DeviceInfo searchForDevice()
        throws IOException
    {
        // The count covers all enumerated serial devices, not only QIK units.
        int nDevices = SERIAL_PORT.createDeviceInfoList();
        DeviceCount = nDevices;
        
        for(int i = 0; i < nDevices; i ++)
        {
            JD2XX.DeviceInfo device = SERIAL_PORT.getDeviceInfoDetail(i);
            
            /** Device ID that identifies the QIK's serial port. */
            if(device.id == -1092288496)
            {
                return device;
            }
        }
        
        return null;
    }
    
    
    /* Checks for the presence of the QIK hardware. If it is connected, calls the
     * OnConnect handler (if set). */
    static synchronized boolean checkConnection()
        throws IOException
    {
        JD2XX.DeviceInfo qik = searchForDevice();
        
        /* Handle a lost connection. */
        if(qik == null)
        {
            handleDisconnect();
            // The port is closed so that the next poll can open the device again when it
            // reappears.
            SERIAL_PORT.close();
            
            SerialNumber = "N/A";
            return false;
        }
        
        
        /* Handle a new connection. */
        try
        {
            // Opening again while already open raises "device already opened", which the catch
            // below counts as connected.
            SERIAL_PORT.openByLocation(qik.location);
            
            /** Configure the port: 9600 baud, 8 data bits, no parity,
             * no flow control and 300 ms read/write timeouts. */
            SERIAL_PORT.resetDevice();
            SERIAL_PORT.setBaudRate(9600);
            SERIAL_PORT.setDataCharacteristics(8, 0, 0);
            SERIAL_PORT.setFlowControl(0, 0, 0);
            SERIAL_PORT.setTimeouts(300, 300);
            
            
            SerialNumber = qik.serial;
            
            /* This should configure the device correctly, if the configuration
             * was successful and the device is in complete working order. */
            handleConnect();
            
            return true;
        }
        catch(IOException ex)
        {
            /** A device that is already open is treated as connected; other
             * errors are passed on. */
            if(ex.getMessage().equals("device already opened"))
            {
                // Fail silently.
                SerialNumber = qik.serial;
                handleConnect();
                return true;
            }
            else
            {
                /* Connection errors caught by this method will be sent back
                 * to the caller, with the port closed so the next poll opens and configures it
                 * again. */
                SERIAL_PORT.close();
                throw ex;
            }
        }
    }
    
    
    /** Sends raw bytes to a QIK. */
    public static synchronized void sendRaw(byte[] rawData)
        throws IOException
    {
        // After any failed I/O, every send and read is refused until handleConnect or resetPort
        // clears the flag.
        if(UncleanExit)
        {
            throw new IOException("Must reset following an unclean exit");
        }
        
        try
        {
            SERIAL_PORT.write(rawData);
        }
        catch(Exception ex)
        {
            // The failure marks the port as needing a reset before the next command.
            UncleanExit = true;
            throw ex;
        }
    }
    
    
    /** Sends a command to a QIK. */
    public static synchronized void sendCommand(String command)
        throws IOException
    {
        // Each command ends with a carriage return, the same byte readLine treats as the end of a
        // line.
        sendRaw(command.getBytes());
        sendRaw(COMMAND_END);
    }
    
    
    /** Reads exactly <code>n</code> bytes into the array <code>buffer</code>.
     * 
     * @exception IOException if the stream ends before <code>n</code> bytes are read
     */
    public static synchronized void readBytes(byte[] buffer, int n)
        throws IOException
    {
        if(UncleanExit)
        {
            throw new IOException("Must reset following an unclean exit");
        }
        
        try
        {
            int position = 0;
            int nRead;
            
            // The read continues after short reads until n bytes arrive; a read that times out
            // with nothing, or a negative count, ends it early.
            while((nRead = SERIAL_PORT.read(buffer, position, n - position)) > 0)
            {
                position += nRead;
                
                if(position >= n)
                {
                    break;
                }
            }
            
            if(nRead <= 0)
            {
                throw new IOException("Unexpected end of stream");
            }
        }
        
        catch(Exception ex)
        {
            UncleanExit = true;
            throw ex;
        }
    }
    
    
    /** Attempts to read <code>buffer.length</code> bytes and returns
     * them in <code>buffer</code>. */
    public static synchronized void readBytes(byte[] buffer)
        throws IOException
    {
        readBytes(buffer, buffer.length);
    }
    
    
    /** Reads <code>n</code> bytes and returns them in a new
     * <code>byte[]</code>.
     */
    public static synchronized byte[] readBytes(int n)
        throws IOException
    {
        byte[] buffer = new byte[n];
        readBytes(buffer, n);
        return buffer;
    }
    
    
    /** Reads a line, <code>bufferSize</code> bytes at a time.
     * 
     * @param timeouts The number of short reads after which the partial line is returned.
     * */
    public static synchronized String readLine(int bufferSize, int timeouts)
        throws IOException
    {
        if(UncleanExit)
        {
            throw new IOException("Must reset following an unclean exit");
        }
        
        String out = null;
        byte[] readBuffer = new byte[bufferSize];
        
        /* Read until a full line is available. */
        while(out == null)
        {
            int nRead;
            
            /* Handle collecting the right number of bytes. */
            try
            {
                // A read that times out returns fewer bytes than asked, which the timeout count
                // below relies on.
                nRead = SERIAL_PORT.read(readBuffer);
            }
            catch(Exception ex)
            {
                UncleanExit = true;
                throw ex;
            }
            
            
            /* At the end of the stream, give the "partial" result. */
            if(nRead < 0)
            {
                // The partial line is returned and cleared, so it does not start the next line read.
                out = new String(RECEIVE_BUFFER, 0, ReceiveBufferPosition);
                ReceiveBufferPosition = 0;
            }
            
            
            /* Support for the timeout. */
            else if(nRead < bufferSize && -- timeouts == 0)
            {
                out = new String(RECEIVE_BUFFER, 0, ReceiveBufferPosition);
                // With nothing more read, the partial line is returned whole and cleared.
                if(nRead == 0) ReceiveBufferPosition = 0;
            }
            
            
            for(int i = 0; i < nRead; i ++)
            {
                byte currentByte = readBuffer[i];
                
                /** If a carriage return is found, the buffer now contains a full line.
                 * The buffer pointer must also be reset to zero for the next read. */
                if(currentByte == 13)
                {
                    // If several carriage returns arrive in one read, only the last complete line
                    // is kept; earlier ones are overwritten.
                    out = new String(RECEIVE_BUFFER, 0, ReceiveBufferPosition);
                    ReceiveBufferPosition = 0;
                }
                
                else
                {
                    // RECEIVE_BUFFER is shared and static and keeps bytes across calls, so a line
                    // may start in one call and finish in the next; more than 65536 bytes without
                    // a carriage return overflows it.
                    RECEIVE_BUFFER[ReceiveBufferPosition] = readBuffer[i];
                    ReceiveBufferPosition += 1;
                }
            }
        }
        
        return out;
    }
    
    
    /** Attempts to read a full line. */
    public static synchronized String readLine(int timeouts)
        throws IOException
    {
        return readLine(1024, timeouts);
    }
    
    
    /** Shows the specified QIK graphics. */
    public static synchronized void showGraphic(int graphic)
        throws IOException
    {
        sendCommand("xn");
        
        if((graphic & 32768) != 0)
        {
            sendCommand("xv");
        }
        if((graphic & 16384) != 0)
        {
            sendCommand("xu");
        }
        if((graphic &  8192) != 0)
        {
            sendCommand("xw");
        }
        if((graphic &  4096) != 0)
        {
            sendCommand("xl");
        }
        if((graphic &  2048) != 0)
        {
            sendCommand("xc");
        }
        if((graphic &  1024) != 0)
        {
            sendCommand("xr");
        }
        if((graphic &   512) != 0)
        {
            sendCommand("xf");
        }
        if((graphic &   256) != 0)
        {
            sendCommand("xd");
        }
        if((graphic &   128) != 0)
        {
            sendCommand("xg");
        }
    }
    
    
    /** Magic shortcut for clearing the QIK display. */
    public static synchronized void clearScreen()
        throws IOException
    {
        sendCommand("xn");
    }
    
    
    /** Purges the I/O buffers. */
    public static synchronized void purgeBuffers()
        throws IOException
    {
        try
        {
            SERIAL_PORT.purge(3);
        }
        catch(Exception ex)
        {
            UncleanExit = true;
            throw ex;
        }
    }
    
    
    /** Sets the state of the QIK. */
    public static synchronized void setDeviceState(DeviceState state)
        throws IOException
    {
        // The state is sent as its ordinal, so the order of the DeviceState constants must match
        // the device's numbering.
        sendCommand("st" + state.ordinal());
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
    }
    
    
    /** Changes the brightness of the status LED. */
    public static synchronized void setStatusLEDBrightness(int brightness)
        throws IOException
    {
        // Brightness is sent inverted as 10 minus the value, and getStatusLEDBrightness undoes it
        // the same way.
        sendCommand("sr" + (10 - brightness));
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
    }
    
    
    /** Checks the brightness of the status LED. */
    public static synchronized int getStatusLEDBrightness()
        throws IOException
    {
        sendCommand("sr");
        
        String responseString = readLine(1,1);
        
        if(responseString == null || responseString.equals(""))
        {
            return -1;
        }
        // The reply holds the inverted value, so 10 minus it restores the brightness; an empty or
        // null reply gives -1.
        return 10 - Integer.parseInt(responseString);
    }
    
    
    /** Returns the current state of the QIK. */
    public static synchronized DeviceState getDeviceState()
        throws IOException
    {
        sendCommand("st");
        String responseString = readLine(2,1);
        
        /* Check for errors. */
        byte[] response = responseString.getBytes();
        
        // Exactly one byte must come back; a null reply from readLine would throw a
        // NullPointerException here before this check.
        if(response.length != 1)
        {
            throw new IOException("Unexpected response length: " + response.length + " (" + responseString + ")");
        }
        
        // The single reply character is a digit; subtracting '0' (48) gives the ordinal, which is
        // range-checked before use.
        int stateId = response[0] - 48;
        
        if(stateId < 0 || stateId > DeviceState.values().length - 1)
        {
            throw new IOException("Invalid state ID: " + ((char)response[0]) + " (#" + response[0] + ")");
        }
        
        return DeviceState.values()[stateId];
    }
    
    
    /** Reads the QIK's results pointer to determine whether the QIK has
     * test data.
     * 
     * @return `false` if the results pointer is 1024, `true` otherwise
     * */
    public static synchronized boolean hasTestData()
        throws IOException
    {
        /** When new results are available from a finished test,
         * the QIK's results pointer will be greater than 1024;
         * otherwise, it will be equal to 1024.
         */
        sendCommand("tm");
        String response = readLine(1,1);
        int responseNum = Integer.parseInt(response);
        // Any pointer other than 1024 counts as data, including a value below 1024.
        if(responseNum != 1024)
        {
            return true;
        }
        
        return false;
    }
    
    
    /** Checks whether the QIK has test results which have yet
     * to be downloaded. */
    public static synchronized boolean hasUndownloadedResults()
        throws IOException
    {
        if(! hasTestData())
        {
            return false;
        }
        
        // Results are undownloaded when the device's packed test time is later than the last one
        // recorded for this serial number.
        long lastDownloadForSerial = Configuration.getLatestTest(SerialNumber);
        long testId = getTestId();
        
        if(testId > lastDownloadForSerial)
        {
            return true;
        }
        
        return false;
    }
    
    
    /** Reads an "OK" or "NOK" response and returns `true`
     * or `false`, respectively. Throws an error for invalid
     * responses. */
    public static synchronized boolean checkOK()
        throws IOException
    {
        String response = readLine(3,1);
        
        // A null reply, at end of stream, throws a NullPointerException here rather than an
        // IOException.
        if(response.equals("OK"))
        {
            return true;
        }
        else if(response.equals("NOK"))
        {
            return false;
        }
        else
        {
            // Any reply other than OK or NOK leaves the line exchange out of step, so the unclean
            // flag blocks further I/O until a reset.
            UncleanExit = true;
            throw new IOException("Unexpected QIK response: " + response);
        }
    }
    
    
    /** Resets the serial connection by clearing the screen repeatedly and
     * discarding any pending input. */
    public static synchronized void resetPort()
        throws IOException
    {
        System.out.println("Resetting the serial port...");
        // Pending input is dropped first, so the reads below drain only replies to the
        // clear-screen commands.
        purgeBuffers();
        
        // Start a stop sequence
        byte[] clearScreen = "xn\r".getBytes();
        
        // 1024 clear-screen commands are sent to end whatever command the device may have been
        // partway through.
        for(int i = 0; i < 1024; i ++)
        {
            SERIAL_PORT.write(clearScreen);
        }
        
        // Dump the garbage.
        byte[] buffer = new byte[1024];
        int nRead;
        // The loop drains until a read returns nothing; the 300 ms timeout set on connect makes an
        // idle read return zero.
        while((nRead = SERIAL_PORT.read(buffer)) > 0)
        {
        }
        
        if(nRead < 0)
        {
            UncleanExit = true;
            throw new IOException("End of stream");
        }
        
        // A second purge drops anything that arrived while draining.
        purgeBuffers();
    }
    
    
    /** Uploads a test sequence to the QIK device.
     * 
     * @param test The test sequence to upload
     * 
     * @param client The client for whom the test sequence will be run
     * 
     * @param notes Any user-specified notes
     * 
     * @param callback An implementation of the 'ProgressCallback' inner class. If not `null`, it is
     *     notified of progress after each upload step.
     * 
     * @exception IOException if anything fails during the upload process
     * */
    public static synchronized void uploadTest(TestSequence test, Client client, String notes, ProgressCallback callback)
        throws IOException
    {
        System.out.println("Uploading test sequence to QIK: " + test.getName() + " for client " + client.NAME + " (#" + client.CLIENT_ID + ")");
        
        /* Various upload metrics. */
        
        // The first index containing a 'STOP' sequence marker.
        int testEnd = test.getTestEnd();
        
        // The maximum length of the test sequence as expected by the QIK
        int testLength = testEnd + 1 + 16;
        
        // The number of upload blocks to be sent.
        int blockCount = (int)(Math.ceil((testEnd + 16) / 64) + 1);
        
        // The number of progress units in the test sequence upload
        final int MAX_STEPS =    4 * 16                   /* targets */
                                + 20                      /* settings and state changes */
                                + blockCount              /* blocks */;
        
        
        /** Put the QIK in the state for receiving a test sequence. */
        setDeviceState(DeviceState.WAIT_FOR_TEST_SEQUENCE);
        
        
        /* Notify the callback (if applicable) of the maximum
         * number of steps required for this process. */
        if(callback != null)
        {
            callback.setProgress(0);
            callback.setMaxProgress(MAX_STEPS);
            callback.progress();
        }
        
        
        // Acquire the current time and date.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        
        
        // Portable localized time/date string formatting.
        DecimalFormat format = new DecimalFormat("00");
        
        String hour   = format.format(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = format.format(calendar.get(Calendar.MINUTE));
        String day    = format.format(calendar.get(Calendar.DAY_OF_MONTH));
        String month  = format.format(calendar.get(Calendar.MONTH) + 1);
        format.applyPattern("0000");
        String year   = format.format(calendar.get(Calendar.YEAR));
        
        
        // Send the time, date, and user notes.
        sendCommand("bt" + hour + minute + '\0');
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        sendCommand("bd" + day + month + year + '\0');
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        
        /* Empty notes are sent as "- empty -". */
        if(notes.trim().length() == 0)
        {
            notes = "- empty -";
        }
        sendCommand("bn" + notes + '\0');
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        
        // Test metadata.
        sendCommand("bp" + client.CLIENT_ID);
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        sendCommand("tn" + test.getName() + '\0');
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        
        /** The "test type" command carries two values: the top bit of the
         * test type marks a normal test, and the remaining bits hold the test ID.
         */
        int testType = (test.isNormalTest()? (1 << 15) : 0) | test.getTestId();
        
        sendCommand("tt" + testType + '\0');
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        
        /* Test starting degrees of liberty. */
        int[] startQ = test.getStartQ();
        
        for(int i = 0; i < startQ.length; i ++)
        {
            sendCommand("t" + (i + 1) + startQ[i]);
            
            if(! checkOK())
            {
                throw new IOException("Transmission failure");
            }
            
            
            if(callback != null)
            {
                callback.progress();
            }
        }
        
        
        /* End-of-test event marker. */
        sendCommand("te" + test.getTestEnd());
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        
        /* Center LED state. */
        sendCommand("sc" + test.getCenterLEDStatus());
        
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        
        /** Anticipatory time. */
        sendCommand("ta" + test.getAnticipatoryTime());
        
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        sendCommand("sx" + (int)(test.getX() * 100));
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        sendCommand("sy" + (int)(test.getY() * 100));
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        sendCommand("sz" + (int)(test.getZ() * 100));
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        
        sendCommand("so" + (test.getStatusLEDOff()? 1 : 0));
        
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        
        /** Each target is defined by up to four values, sent with the
         * prefixes "e", "l", "d" and "r".
         */
        
        String[] commandPrefixes = new String[] { "e", "l", "d", "r" };
        
        /** Gets a reference to the test's targets. */
        int[][] targets = test.getTargetsList();
        
        for(int i = 0; i < targets.length; i ++)
        {
            int[] target = targets[i];
            
            for(int j = 0; j < target.length; j ++)
            {
                /** Send an individual command, as such:
                 *      <prefix><hexadecimal light#><data>
                 */
                sendCommand(commandPrefixes[j] + Integer.toHexString(i) + target[j]);
                
                if(! checkOK())
                {
                    throw new IOException("Transmission failure");
                }
                
                
                if(callback != null)
                {
                    callback.progress();
                }
            }
        }
        
        
        /** The upload buffer. Each byte contains two adjacent QIK stimuli */
        byte[] data = new byte[32];
        
        
        /** The test sequence. */
        int[] events = test.getSequence();
        
        // Start of a block of test sequence data.
        sendCommand("ts0");
        
        // eventIndex runs across blocks and is not reset, so block k covers events 64k to 64k+63.
        for(int block = 0, eventIndex = 0; block < blockCount; block ++)
        {
            for(int i = 0; i < data.length; i ++)
            {
                // Events at or past testLength are sent as zero, so every block is a full 32 bytes
                // even when the sequence is shorter; events must still hold at least testLength
                // entries.
                int event0 = (eventIndex + 0 < testLength)? events[eventIndex + 0] : 0;
                int event1 = (eventIndex + 1 < testLength)? events[eventIndex + 1] : 0;
                eventIndex += 2;
                
                
                /** Two events are packed per byte: the first in the low nibble,
                 * the second in the high nibble. Events past the end of the
                 * test are sent as zero.
                 */
                data[i] = (byte)((event1 << 4) | event0);
            }
            
            sendRaw(data);
            
            
            /** The QIK sends no "OK" after the last block when
             * testEnd % 64 is 48 or more.
             */
            if(block == blockCount - 1 && testEnd % 64 >= 48)
            {
                System.out.println("Ignoring OK after QIK sequence block upload: " + testEnd + " % 64 = " + (testEnd % 64));
            }
            else if(! checkOK())
            {
                throw new IOException("Transmission failure");
            }
            
            if(callback != null)
            {
                callback.progress();
            }
        }
        
        
        // One more acknowledgement follows the whole sequence upload, apart from the per-block
        // replies.
        if(! checkOK())
        {
            throw new IOException("Transmission failure");
        }
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        
        /* Pause before changing the device state. */
        try
        {
            // The short pauses give the device time before and after the state change.
            Thread.sleep(100);
        }
        catch(Exception e) {}
        
        
        /** Execute the test as a practice test. */
        setDeviceState(DeviceState.BEGIN_PRACTICE_TEST);
        
        
        if(callback != null)
        {
            callback.progress();
        }
        
        /* Pause after starting the practice test. */
        try
        {
            Thread.sleep(100);
        }
        catch(Exception e) {}
    }
    
    
    /** Returns the time of the test that a QIK just ran as a long integer
     * that can be used to differentiate it from others. This is currently
     * based on the time stamp and the test date. */
    public static synchronized long getTestId()
        throws IOException
    {
        /// Run the "bt" command to figure out the test time.
        sendCommand("bt");
        byte[] time = readLine(1, 1).getBytes();
        
        // The "bt" reply is read as hhmm digits; each digit is turned into its value by
        // subtracting the character code of '0'.
        long timeStamp = (     (time[0] - 48) * 10
                             + (time[1] - 48)
                         );
        // Hours and minutes each fit in eight bits: "1437" becomes (14 << 8) | 37 = 3621.
        timeStamp <<= 8;
        timeStamp |=  (        (time[2] - 48) * 10
                             + (time[3] - 48)
                         );
        
        
        /// Run the "bd" command to figure out the test date.
        sendCommand("bd");
        byte[] date = readLine(1, 1).getBytes();
        
        // The "bd" reply is read as ddmmyyyy, the same order uploadTest sends it in; fewer than
        // eight characters raises an ArrayIndexOutOfBoundsException.
        long dateStamp =     (        (date[4] - 48) * 1000
                                   + (date[5] - 48) * 100
                                   + (date[6] - 48) * 10
                                   + (date[7] - 48)
                         );
        // The date is packed as year, then month, then day, eight bits apart, so later dates
        // compare as larger numbers; "05032024" becomes ((2024 << 8 | 3) << 8) | 5.
        dateStamp <<= 8;
        dateStamp  |=         (       (date[2] - 48) * 10
                                    + (date[3] - 48)
                         );
        dateStamp <<= 8;
        dateStamp  |=    (            (date[0] - 48) * 10
                                    + (date[1] - 48)
                         );
        
        /* Concatenate the timestamp (low bits) to the datestamp (high bits). */
        return (dateStamp << 16) | timeStamp;
    }
    
    
    /** Downloads any available test results from the QIK device.
     * 
     * @param callback See uploadTest() for documentation
     * 
     * @param requireResults If `false`, then if the device is reported as having no
     *     test results, a `QIKResults` object with empty results is returned.
     *     Otherwise, `null` is returned.
     * 
     * @exception IOException if anything fails during the download process
     * */
    public static synchronized QIKResults downloadTestResults(ProgressCallback callback, boolean requireResults)
        throws IOException
    {
        /** The memory pointer in the QIK: if it is exactly 1024, there are
         * no results to be downloaded.*/
        sendCommand("tm");
        final int QIK_MEMORY_PTR = Integer.parseInt(readLine(1, 1));
        
        // With no results and requireResults false, the download goes on and N_RESULTS_BYTES is
        // zero, giving an empty result array.
        if(QIK_MEMORY_PTR == 1024 && requireResults)
        {
            System.err.println("QIK has no results, but results are required");
            return null;
        }
        
        
        /* Metadata for the upload/download process. */
        
        /// Need to know the length of the test in order to download the full test sequence
        sendCommand("te");
        final int testEnd = Integer.parseInt(readLine(1,1));
        
        /** Maximum number of bytes read from the serial port at once. */
        final int RECEIVE_BUFFER_MAX_SIZE = 150;
        
        
        /// The memory indices in the QIK.
        final int QIK_RESULTS_PTR = 1024;
        
        /** Sizes of different blocks, in bytes. */
        final int N_SEQUENCE_BYTES = testEnd + 1 + 16;      // Up to the end-of-test marker, plus 16 bytes
        // The sequence area fills the first 1024 bytes of device memory; the part past the
        // sequence is read and thrown away to reach the results.
        final int N_DUMP_BYTES     = QIK_RESULTS_PTR - N_SEQUENCE_BYTES;
        // The results start at 1024 and run up to the memory pointer; for a pointer of 1324 that
        // is 300 bytes, read as two blocks of 150.
        final int N_RESULTS_BYTES  = QIK_MEMORY_PTR - QIK_RESULTS_PTR;
        
        /** Number of blocks to read, each of at most `RECEIVE_BUFFER_MAX_SIZE` bytes. */
        final int N_SEQUENCE_BLOCKS = (int)Math.ceil((double)N_SEQUENCE_BYTES / RECEIVE_BUFFER_MAX_SIZE);
        final int N_DUMP_BLOCKS     = (int)Math.ceil((double)N_DUMP_BYTES / RECEIVE_BUFFER_MAX_SIZE);
        final int N_RESULTS_BLOCKS  = (int)Math.ceil((double)N_RESULTS_BYTES / RECEIVE_BUFFER_MAX_SIZE);
        
        
        /* Download properties. */
        
        /// Commands to send to the QIK.
        final String[] COMMANDS =
        {
            "bt", "bd", "bn",
            
            "bp",
            
            "tn", "tt",
            
            "sc", "so",
            
            "ta",
            
            "sx", "sy", "sz",
            
            "za", "zv",
            
            "zc", "zo"
        };
        
        final int[][] TARGETS =         new int[16][4];
        final int[]   START_Q =         new int[4];
        final String[] QIK_INFO =       new String[3];
        
        
        /** The maximum number of steps during which the callback will be notified of progress. */
        final int MAX_PROGRESS =  TARGETS.length * TARGETS[0].length
                                + COMMANDS.length
                                + QIK_INFO.length
                                + 1
                                + START_Q.length
                                + N_SEQUENCE_BLOCKS
                                + N_DUMP_BLOCKS
                                + N_RESULTS_BLOCKS
                                ;
        
        if(callback != null)
        {
            callback.setProgress(0);
            callback.setMaxProgress(MAX_PROGRESS);
            callback.progress();
        }
        
        
        /* Get basic information about the QIK */
        sendCommand("id");
        
        for(int i = 0; i < QIK_INFO.length; i ++)
        {
            QIK_INFO[i] = readLine(1,1);
            
            if(callback != null)
            {
                callback.progress();
            }
        }
        
        
        /** Fill in the stimulus and test information. */
        Hashtable<String,String>   RESPONSES = new Hashtable<String, String>();
        
        // Replies are stored by command so each can be parsed by name after all queries finish.
        for(int i = 0; i < COMMANDS.length; i ++)
        {
            sendCommand(COMMANDS[i]);
            RESPONSES.put(COMMANDS[i], readLine(1,1));
            
            if(callback != null)
            {
                callback.progress();
            }
        }
        
        
        /** Test starting degrees of liberty. */
        for(int i = 0; i < START_Q.length; i ++)
        {
            sendCommand("t" + (i + 1));
            
            START_Q[i] = Integer.parseInt(readLine(1,1));
            
            if(callback != null)
            {
                callback.progress();
            }
        }
        
        
        final String[] COMMAND_PREFIXES = new String[] { "e", "l", "d", "r" };
        
        
        /** Get the individual stimulus properties for each target. */
        for(int i = 0; i < TARGETS.length; i ++)
        {
            for(int j = 0; j < TARGETS[0].length; j ++)
            {
                sendCommand(COMMAND_PREFIXES[j] + Integer.toHexString(i));
                
                int targetData = Integer.parseInt(readLine(1,1));
                
                /* Handle negative data. */
                if(targetData < 0) targetData += 65536;
                
                TARGETS[i][j] = targetData;
                
                if(callback != null)
                {
                    callback.progress();
                }
            }
        }
        
        
        /* Convert the responses to a more friendly form. */
        final String testTime     = RESPONSES.get("bt");
        final String testDate     = RESPONSES.get("bd");
        final String notes        = RESPONSES.get("bn");
        final int    patientId    = Integer.parseInt(RESPONSES.get("bp"));
        // The average arrives in tenths and is turned into whole units; "zv" is a variance, so its
        // square root is taken.
        final double averageTime  = Integer.parseInt(RESPONSES.get("za")) / 10.0;
        final double standardDeviation= Math.sqrt(Integer.parseInt(RESPONSES.get("zv")));
        final int commissions     = Integer.parseInt(RESPONSES.get("zc"));
        final int omissions       = Integer.parseInt(RESPONSES.get("zo"));
        
        final String testName     = RESPONSES.get("tn");
        final int    centerLEDStatus= Integer.parseInt(RESPONSES.get("sc"));
        final boolean centerLEDOff = !RESPONSES.get("so").equals("0");
        final int    anticipatoryTime = Integer.parseInt(RESPONSES.get("ta"));
        // The weights were sent times 100 on upload and are scaled back here.
        final double x            = Integer.parseInt(RESPONSES.get("sx")) / 100.0;
        final double y            = Integer.parseInt(RESPONSES.get("sy")) / 100.0;
        final double z            = Integer.parseInt(RESPONSES.get("sz")) / 100.0;
        
        final int    testType    = Integer.parseInt(RESPONSES.get("tt"));
        final boolean isTestNormal= (testType & (1 << 15)) != 0;            // Check the top bit.
        final int    testId      = testType & 0x7fff;
        
        
        
        /** Start downloading the test sequence. */
        sendCommand("tx");
        
        /// Holds the test sequence.
        final int[] SEQUENCE = new int[N_SEQUENCE_BYTES * 2];
        
        /// Position in the buffer.
        int position = 0;
        
        /// Reads the test sequence in blocks.
        for(int i = 0; i < N_SEQUENCE_BLOCKS; i ++)
        {
            /* Compute the number of bytes to read. */
            int remaining = N_SEQUENCE_BYTES - position;
            int bufferSize = Math.min(RECEIVE_BUFFER_MAX_SIZE, remaining);
            
            /* Read data from the QIK. */
            byte[] buffer = readBytes(bufferSize);
            
            /** Process the retrieved bytes.
             */
            for(int j = 0; j < bufferSize; j ++)
            {
                /// Extract the two values of a sequence byte
                int raw = buffer[j];
                
                /// Convert the signed byte to an unsigned value
                if(raw < 0) raw += 256;
                
                // The first event is the low nibble, as uploadTest packs it.
                int event0 =  raw & 15;
                // The byte was made unsigned above, so shifting right by four yields the high
                // nibble in the range 0 to 15 without sign bits.
                int event1 = (raw >> 4);
                
                /** Two sequence events are stored per byte, so multiply the position
                 * index by two to insert both of them. */
                SEQUENCE[position * 2 + 0] = event0;
                SEQUENCE[position * 2 + 1] = event1;
                
                position += 1;
            }
            
            if(callback != null)
            {
                callback.progress();
            }
        }
        
        
        /** Read the remainder of the test sequence block, discarding the bytes. */
        position = 0;
        
        /// Reads and discards the remaining bytes in blocks.
        for(int i = 0; i < N_DUMP_BLOCKS; i ++)
        {
            /* Compute the number of bytes to read. */
            int remaining = N_DUMP_BYTES - position;
            int bufferSize = Math.min(RECEIVE_BUFFER_MAX_SIZE, remaining);
            
            /* Read data from the QIK. */
            readBytes(bufferSize);
            
            position += bufferSize;
            
            if(callback != null)
            {
                callback.progress();
            }
        }
        
        
        /* Read the results! */
        
        final byte[] RESULT_DATA = new byte[N_RESULTS_BYTES];
        position = 0;
        
        /// Reads the results in blocks.
        for(int i = 0; i < N_RESULTS_BLOCKS; i ++)
        {
            /* Compute the number of bytes to read. */
            int remaining = RESULT_DATA.length - position;
            int bufferSize = Math.min(RECEIVE_BUFFER_MAX_SIZE, remaining);
            
            /* Read data from the QIK. */
            byte[] buffer = readBytes(bufferSize);
            
            /** Process the retrieved bytes. */
            for(int j = 0; j < bufferSize; j ++)
            {
                RESULT_DATA[position] = buffer[j];
                
                position += 1;
            }
            
            if(callback != null)
            {
                callback.progress();
            }
        }
        
        
        /* Compute the score for the test. */
        double score = (averageTime + x * standardDeviation)
                       * (1 + y * commissions)
                       * (1 + z * omissions)
                       ;
        
        final TestSequence sequenceFromQIK = new TestSequence(  testName,
                                                                isTestNormal,
                                                                testId,
                                                                testEnd,
                                                                centerLEDStatus,
                                                                centerLEDOff,
                                                                anticipatoryTime,
                                                                x, y, z,
                                                                SEQUENCE,
                                                                TARGETS,
                                                                START_Q);
        
        
        return new QIKResults(  testTime,
                                testDate,
                                notes,
                                patientId,
                                averageTime,
                                standardDeviation,
                                commissions,
                                omissions,
                                score,
                                QIK_INFO,
                                RESULT_DATA,
                                sequenceFromQIK);
    }
    
    
    /** Stops a running test by returning the QIK to the "wait for test sequence" state. */
    public static void stopTest()
        throws IOException
    {
        setDeviceState(DeviceState.WAIT_FOR_TEST_SEQUENCE);
        // The state change comes first, then x9 is sent without waiting for an acknowledgement.
        sendCommand("x9");
    }
    
    
    /** Runs a quick LED test in order to ensure that the serial connection
     * functioned properly. */
    public static void testDevice()
        throws IOException
    {
        sendCommand("x9");
        sendCommand("xa");
        // The display is lit for half a second before being cleared.
        try { Thread.sleep(500); } catch(InterruptedException ex) {}
        sendCommand("xn");
    }
    
    
    /** "zz" — Resets the QIK, waits one second for it to become ready again,
     * then purges the I/O buffers.
     */
    public static void resetDevice()
        throws IOException
    {
        sendCommand("zz");
        
        /// See above.
        try { Thread.sleep(1000); } catch(InterruptedException ex) {}
        purgeBuffers();
    }
}

/* vim: set tabstop=4 softtabstop=4 shiftwidth=4 expandtab: */
