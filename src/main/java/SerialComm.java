/*
 * Drives one RXTX serial port through static state shared by the whole program. connectSerial must
 * run first: it resolves the named port, opens it, sets the speed with 8 data bits, 1 stop bit, no
 * parity and optional RTS/CTS, then attaches a listener. Writes go straight to the port's output
 * stream. Reads arrive on the library's event thread in PortListener, which appends each chunk to
 * a text buffer and a byte buffer and counts down latches in cmd_IpCertMgr when the module's
 * ready, end or error markers appear. Failures print a message and end the process, closing the
 * port first once it has been opened.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

public final class SerialComm {
    
    //Private constructor
    private SerialComm() {throw new AssertionError();}
    
    private static CommPortIdentifier portId;
    
    // Serial Port
    public static SerialPort serialPort;
    
    // Module response
    public static String moduleResponse;
    /**
     * Collects text across events because a marker line can be split over several DATA_AVAILABLE
     * chunks; it is cleared only when the ready marker is seen.
     */
    private static String receiveBuffer = "";
    
    // Byte stream buffer for receiving the IpCert from the IoT module
    public static ByteArrayOutputStream receiveByteBuffer = new ByteArrayOutputStream();
    
    /**
     * Reallocated on each event to exactly the number of bytes reported as available.
     */
    private static byte[] chunk;
    
    /**
     * Milliseconds that open waits for another owner to release the port.
     */
    static final int PORT_OPEN_TIMEOUT = 5000;
    /**
     * Set true on the end marker and false on an error marker, just before latchSbnwEnd is counted
     * down.
     */
    public static Boolean showCert = false;
    
    // Write string to serial port
    public static void sendStringToSerial(String outputString) {
        try {
            // getBytes encodes with the platform default charset.
            serialPort.getOutputStream().write(outputString.getBytes());
        }
        catch (IOException ex) {
            System.out.println(ex.getMessage());
            closePort();
            // Exit status -1 ends the whole program, not just this write.
            System.exit(-1);
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            closePort();
            System.exit(-1);
        }
    }
    
    // Write byte stream to serial port
    public static void sendByteStreamToSerial(byte[] outputBytes) {
        try {
            serialPort.getOutputStream().write(outputBytes);
        }
        catch (IOException ex) {
            System.out.println(ex.getMessage());
            closePort();
            System.exit(-1);
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            closePort();
            System.exit(-1);
        }
    }
    
    // Connect and configure serial port
    public static void connectSerial(String comPort, int comSpeed, Boolean flowCtrl) {
        
        // Get port identifier
        try {
            portId = CommPortIdentifier.getPortIdentifier(comPort);
        }
        catch (Exception ex) {
            System.out.println("\n Serial port "+comPort+" not found!\n");
            System.exit(-1);
        }
        // Open serial port
        try {
            // Throws PortInUseException if the port is still held after the timeout.
            serialPort = (SerialPort)portId.open("", PORT_OPEN_TIMEOUT); // Name of the application asking for the port, timeout in milliseconds
        } catch (PortInUseException e) {
            System.out.println("\n Port open failed. Please check if port is not used.\n");
            System.exit(-1);
        }
        // Set serial port parameters (given speed, 8, 1, None)
        try {
            serialPort.setSerialPortParams(comSpeed,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
            // With flowCtrl true, the input and output RTS/CTS flags are combined with bitwise OR
            // so both directions use hardware handshaking.
            if (flowCtrl) serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT); // rts-cts
            else serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE); // none
        }
        catch (UnsupportedCommOperationException e) {
            System.out.println("\n Connection error - cmd_IpCertMgr terminated!");
            closePort();
            System.exit(-1);
        }
        // Activate serial port listener
        try {
            // Must follow open, since initialize reads serialPort to get the input stream and
            // register itself.
            PortListener portReader = new PortListener();
            portReader.initialize();
        }
        catch (Exception ex) {
            System.out.println("\n Port listener failed to initialize - cmd_IpCertMgr terminated!");
            closePort();
            System.exit(-1);
        }
    }
    
    // Close serial port
    public static void closePort() {
        // Detaches the listener before closing.
        serialPort.removeEventListener();
        serialPort.close();
    }
    
    // Listen to the received character flow on the serial port
    static class PortListener implements SerialPortEventListener {
        
        public InputStream input;
        
        public void initialize() {
            try {
                input = serialPort.getInputStream();
                // Only one listener is accepted per port; a second registration throws
                // TooManyListenersException.
                serialPort.addEventListener(this);
                serialPort.notifyOnDataAvailable(true);
            }
            catch (TooManyListenersException ex) {
                System.out.println("Too many listeners! "+ex.getMessage());
                closePort();
                System.exit(-1);
            }
            catch (Exception e) {
                System.out.println("Error during serial listener init: "+e.getMessage());
                closePort();
                System.exit(-1);
            }
        }
        
        @Override
        public synchronized void serialEvent(SerialPortEvent oEvent) {
            if (oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                try {
                    int available = input.available();
                    chunk = new byte[available];
                    input.read(chunk, 0, available);
                    
                    // Read received characters
                    moduleResponse = new String(chunk);
                    receiveBuffer += moduleResponse;
                    receiveByteBuffer.write(chunk, 0, chunk.length);
                    // Checked first, so if a buffer holds both the ready and end markers, only
                    // this branch runs for that event.
                    if (receiveBuffer.contains("SECURE CMD READY: SEND COMMAND ...\r\n")){
                        System.out.println(receiveBuffer);
                        
                        // Reset previously received string
                        receiveBuffer = "";
                        // Clears the byte buffer so that it then holds only data received after
                        // the ready marker.
                        receiveByteBuffer.reset();
                        
                        cmd_IpCertMgr.latchSbnwReady.countDown(); // Switch latch
                    }
                    else if (receiveBuffer.contains("SECURE CMD END")) {
                        showCert = true;
                        cmd_IpCertMgr.latchSbnwEnd.countDown(); // Switch latch
                    }
                    else if (receiveBuffer.contains("SECURE CMD LENGTH ERROR") || receiveBuffer.contains("SECURE CMD ERROR")){
                        showCert = false;
                        System.out.println(receiveBuffer);
                        cmd_IpCertMgr.latchSbnwEnd.countDown(); // Switch latch
                    }
                }
                catch (Exception e) {
                    System.out.println(e.getMessage());
                    closePort();
                    System.exit(-1);
                }
            }
        }
    }
}
