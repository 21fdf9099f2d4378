/*
 * Runs the program in its own JVM against a Python script that creates a serial link at
 * target/ttyIoT and answers like the module, then checks the program's output and exit status.
 * Before each test the script is started and polled until the link exists, and after each test it
 * is stopped. The run helper writes the command to a temporary file, launches the program, and
 * captures its combined output for the assertions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs the program as a user does, against the stand-in module stubs/iot_module.py
public class cmd_IpCertMgrTest {
    
    private final String link = new File("target/ttyIoT").getAbsolutePath();
    private Process module;
    private String output;
    
    @Before
    public void startModule() throws Exception {
        module = new ProcessBuilder("python3", "stubs/iot_module.py", link).inheritIO().start();
        // This polls up to 100 times at 100 ms, about 10 seconds in all; if the link never
        // appears, setup carries on and the failure shows up in run.
        for (int i = 0; i < 100 && !new File(link).exists(); i++) Thread.sleep(100);
    }
    
    @After
    public void stopModule() throws Exception {
        module.destroy();
        module.waitFor(10, TimeUnit.SECONDS);
    }
    
    private int run(String port, String command) throws Exception {
        File commandFile = File.createTempFile("command", ".txt", new File("target"));
        File outputFile = File.createTempFile("output", ".txt", new File("target"));
        Files.write(commandFile.toPath(), command.getBytes());
        // The gnu.io.rxtx.SerialPorts property makes the link visible to the serial library as a
        // port, and the test class path is passed on so the program finds its classes.
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dgnu.io.rxtx.SerialPorts=" + link, "-cp", System.getProperty("java.class.path"),
                "cmd_IpCertMgr", port, "115200", "false", commandFile.getPath())
                .redirectErrorStream(true).redirectOutput(outputFile).start();
        boolean ended = program.waitFor(30, TimeUnit.SECONDS);
        // The process is killed even after a normal end so it cannot outlive the test; exitValue
        // throws if the process is still running, so the ended assertion must come before it.
        program.destroyForcibly();
        output = new String(Files.readAllBytes(outputFile.toPath()));
        assertTrue("program did not end: " + output, ended);
        return program.exitValue();
    }
    
    @Test
    public void sendsCommandFileAndShowsCertificate() throws Exception {
        int status = run(link, "first line\nsecond line\n");
        assertEquals(output, 0, status);
        assertTrue(output, output.contains("SECURE CMD READY"));
        assertTrue(output, output.contains("first line\nsecond line\n"));
        assertTrue(output, output.contains("SECURE CMD END"));
    }
    
    @Test
    public void emptyCommandFileShowsModuleError() throws Exception {
        // An empty command file sends zero bytes, which the script rejects, so the program must
        // exit nonzero.
        assertNotEquals(0, run(link, ""));
        assertTrue(output, output.contains("SECURE CMD LENGTH ERROR"));
    }
    
    @Test
    public void missingPortIsReported() throws Exception {
        // No device exists at this path, so the program must report the missing port and exit
        // nonzero.
        assertNotEquals(0, run("/dev/ttyNone", "first line\n"));
        assertTrue(output, output.contains("Serial port /dev/ttyNone not found!"));
    }
}
