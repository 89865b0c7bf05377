/*
 * Runs the console against the C260Device program, which socat serves behind a pseudo-terminal
 * linked at target/c260. Each test feeds lines through Shell.main with System.in and System.out
 * swapped and checks what is printed. One device process serves the whole class, so settings stay
 * from test to test; tests that turn handshake on end by turning it off.
 */
package org.galvirio.ccs.drivers.cornerstone;

import static org.junit.Assert.*;

import java.io.*;
import org.galvirio.ccs.command.Shell;
import org.junit.*;

/** The jobs typed into the console, on the device stand-in that socat shows as target/c260. */
public class TestC260Test {
    static Process device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new ProcessBuilder("socat", "pty,raw,echo=0,link=target/c260", "exec:java stubs/C260Device.java").start();
        while (!new File("target/c260").exists()) {
            Thread.sleep(100);
        }
        console("read"); // the stand-in's first reply may come late
    }

    @AfterClass
    public static void stopDevice() {
        device.destroy();
    }

    /** Types open, the lines and close into the console; returns what it prints. */
    static String console(String lines) {
        // Every call opens and closes the port itself, while the device keeps its settings between
        // calls.
        System.setIn(new ByteArrayInputStream(("open target/c260\n" + lines + "\nclose").getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out));
        try {
            Shell.main(new String[] {TestC260.class.getName()});
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.setOut(stdout);
        return out.toString();
    }

    @Test
    public void helpAndErrorLines() {
        assertTrue(console("help\nfoo\nsetwave x\nsetwave").matches("(?s).*\nsetwave wave: Set wavelength\n    wave: wavelength in "
                + ".*\ntestthreads double: test\n.*\nunknown command: foo\nnot a number.*\nsetwave takes 1 arguments\n"));
    }

    @Test
    public void openCloseOpenftdi() {
        String ident = "C260 stand-in 1.0\n";
        assertTrue(console("readident\nclose\nreadident\nopenftdi target/c260 19200").matches(ident + "error: .*no reply\n" + ident));
        assertTrue(console("close\nopen target/none").contains("invalid port"));
    }

    @Test
    public void testthreads() {
        // Each run prints one line per thread: four for 600, then four for 3000, which the device
        // refuses, so those still read 600.0 and the second run fails.
        assertTrue(console("testthreads 600\ntestthreads 3000").matches("(600.0 C260 stand-in 1.0\n){8}error: .*wrong reply\n"));
    }

    @Test
    public void handshake() {
        // The device keeps handshake on across close and open, and open reads it back, so
        // gethandshake prints true; the refused flag 5 changes nothing.
        assertEquals("true\nfalse\n", console("sethandshakeon\nsethandshake 5\nclose\nopen target/c260\ngethandshake\nsethandshakeoff\ngethandshake"));
    }

    @Test
    public void badParameterSetsStatusAndError() {
        // Filter 9 is refused with code 2 and the filter stays 3; status is 1 until geterror reads
        // the code, which clears it to 0.
        assertEquals("3\n3\n1\n2\n0\n", console("setfilter 3\nsetfilter 9\ngetstatus\ngeterror\ngetstatus"));
    }

    @Test
    public void storedErrors() {
        // Six refused flags store six errors but the list keeps five; getfullerror takes the
        // newest, HANDSHAKE 7 with code 2, leaving four.
        assertEquals("5\nerror: HANDSHAKE 7 2\n2\n4\n", console("sethandshakeon\n" + "sethandshake 5\n".repeat(5)
                + "sethandshake 7\ngetnumberoferrors\ngetfullerror\ngetnumberoferrors\nsethandshakeoff"));
        assertEquals("error:  0\n0\n", console("getfullerror"));
    }

    @Test
    public void unitsWavelengthAndBandpass() {
        // 2600 is over the 2500 limit, so it fails with code 3 and the wavelength stays 550.0.
        assertEquals("NM\n550.0\n550.0\n3\n550.0\n2.5\n2.5\n", console("getunits\nsetwave 550\nsetwave 2600\ngeterror\ngetwave\n"
                + "setbandpass 2.5\ngetbandpass"));
    }

    @Test
    public void filterAndLabels() {
        assertEquals("4\n4\nRED\nRED\n9\nF3\n", console("setfilter 4\ngetfilter\nsetfilterlabel 2 RED\nsetfilterlabel 2 TOOLONGLABEL\n"
                + "geterror\ngetfilterlabel 3"));
    }

    @Test
    public void gratingLabelsAndParameters() {
        assertEquals("2,600,NIR\n".repeat(3) + "IR\nNIR\nVIS\n600\n1.0005\n-0.2\n", console("setgrating 2\nsetgrating 3\ngetgrating\n"
                + "setgratinglabel 2 IR\nsetgratinglabel 2 NIR\ngetgratinglabel 1\ngetgratinglines 2\ngetgratingfactor 2\ngetgratingoffset 2"));
    }

    @Test
    public void shutter() {
        assertEquals("true\nO\nfalse\n", console("openshutter\nisshutteropen\ngetshutter\ncloseshutter\nisshutteropen"));
    }

    @Test
    public void slitAndStepFollowTheGrating() {
        console("setbandpass 3.84\nsetwave 550\nsetgrating 2");
        // Slit width is bandpass times lines over 3.84: 3.84 × 600 / 3.84 = 600 on grating 2; slit
        // 4 does not exist and reads 0. On grating 1 the step is (1 × 550 + 0) × 1200 / 10 =
        // 66000.
        assertEquals("600\n33004\n0\n1,1200,VIS\n1200\n66000\n", console("getslitsize 3\ngetstep\ngetslitsize 4\nsetgrating 1\ngetslitsize 1\ngetstep"));
    }

    @Test
    public void writeThenRead() {
        // write sends without reading, so the first read gets NM and the second finds nothing
        // within the 2000 ms timeout.
        assertTrue(console("write UNITS?\nread\nread").matches("NM\nerror: .*no reply\n"));
    }
}
