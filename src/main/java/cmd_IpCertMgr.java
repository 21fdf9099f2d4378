/*
 * Sends a command file to a module over a serial port and prints the module's reply. It reads the
 * file first, then connects with the given port, speed and RTS/CTS flag and sends the opening
 * command. It then blocks on two latches that the serial listener counts down: the first before
 * the file bytes go out, the second before the reply is printed and the port closed.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

public final class cmd_IpCertMgr {
    
    //Private constructor
    private cmd_IpCertMgr() {throw new AssertionError();}
    
    // Latches switched by the serial port listener
    static final CountDownLatch latchSbnwReady = new CountDownLatch(1);
    static final CountDownLatch latchSbnwEnd = new CountDownLatch(1);
    
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("\n Usage: java -jar cmd_IpCertMgr.jar <port> <speed> <rtscts true|false> <command file>\n");
            System.exit(-1);
        }
        // The file is read before connecting, so a missing file fails with an exception before the
        // port is opened.
        byte[] command = Files.readAllBytes(Paths.get(args[3]));
        
        SerialComm.connectSerial(args[0], Integer.parseInt(args[1]), Boolean.parseBoolean(args[2]));
        
        // Open the module's secure command mode
        SerialComm.sendStringToSerial("AT^SBNW=\"is_cert\",-1\r");
        // This waits with no timeout, so the file is sent only after the listener releases the
        // ready latch.
        latchSbnwReady.await();
        
        // Send the certificate command file
        SerialComm.sendByteStreamToSerial(command);
        latchSbnwEnd.await();
        
        if (SerialComm.showCert) System.out.println(SerialComm.receiveByteBuffer.toString());
        SerialComm.closePort();
        // The exit status is 0 only when SerialComm.showCert is set, so callers can tell success
        // from failure by the status alone.
        System.exit(SerialComm.showCert ? 0 : -1);
    }
}
