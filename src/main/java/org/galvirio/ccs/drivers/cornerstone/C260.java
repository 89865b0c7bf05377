/*
 * Talks to the monochromator over a serial port in text lines ending in CR LF. Every call goes
 * through send, which writes one command, reads one reply line for a query ending in ?, and, while
 * handshake is on, reads one more status line. A status other than 0 makes send ask ERROR? and
 * keep the command and code in a list of at most five, read back with getFullError. open or
 * openftdi must come first, since every call uses the port they set.
 */
package org.galvirio.ccs.drivers.cornerstone;

import com.fazecast.jSerialComm.SerialPort;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;
import org.galvirio.ccs.drivers.commons.DriverException;

/** Driver for one Cornerstone 260 monochromator on a serial line. */
public class C260 {

    private SerialPort port;
    /**
     * Mirrors the device's handshake mode; if the two differ, a status line is left unread or
     * waited for, and later replies are read out of step.
     */
    private boolean handshake;
    /**
     * Oldest first: send drops the first entry once a sixth is added, and getFullError takes from
     * the end.
     */
    private final LinkedList<storedError> errors = new LinkedList<>();

    /** A command the device refused, with its error code. */
    public class storedError {
        private String command = "";
        private int errorCode;

        public String getCommand() { return command; }

        public int getErrorCode() { return errorCode; }
    }

    public void open(String devId) throws DriverException { openftdi(devId, 9600); }

    public void openftdi(String name, int baud) throws DriverException {
        port = SerialPort.getCommPort(name);
        port.setBaudRate(baud);
        // Semi-blocking reads return once a byte arrives or after 2000 ms with none, which
        // readMono turns into a no reply error.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 2000, 0);
        if (!port.openPort()) {
            throw new DriverException("can't open " + name);
        }
        // The device may still have handshake on from an earlier session; the HANDSHAKE? query
        // sets the field from its reply.
        getHandshake();
    }

    public void close() {
        if (port != null) {
            port.closePort();
        }
    }

    /** Sends cmd, reads the reply to a query, and the status line while handshake is on. */
    private synchronized String send(String cmd) throws DriverException {
        // The lock is held from the write to the last read, so threads calling at once never take
        // each other's replies.
        writeMono(cmd);
        String reply = cmd.endsWith("?") ? readMono() : null;
        // The field is updated before the status check, so a status line is read after this query
        // exactly when the device's mode sends one.
        if (cmd.equals("HANDSHAKE?")) {
            handshake = reply.equals("1");
        }
        // getError runs a nested send on this thread, which the reentrant lock allows; that ERROR?
        // reads its own status line.
        if (handshake && !readMono().equals("0")) {
            storedError err = new storedError();
            err.command = cmd;
            err.errorCode = getError();
            errors.add(err);
            if (errors.size() > 5) {
                errors.removeFirst();
            }
        }
        return reply;
    }

    public void writeMono(String cmd) {
        byte[] bytes = (cmd + "\r\n").getBytes();
        port.writeBytes(bytes, bytes.length);
    }

    public String readMono() throws DriverException {
        String line = "";
        byte[] b = new byte[1];
        // Reads one byte at a time up to LF; trim drops the CR, so NM CR LF gives NM. b starts at
        // 0, so the loop runs at least once.
        while (b[0] != '\n') {
            if (port.readBytes(b, 1) < 1) {
                throw new DriverException("no reply");
            }
            line += (char) b[0];
        }
        return line.trim();
    }

    public String getInfo() throws DriverException { return send("INFO?"); }

    /** A few threads at once set the wavelength, read it back and read the identity. */
    public void testThreads(double value) throws DriverException, InterruptedException {
        // Example: value 600 gives 600.0 followed by the identity; a value the device refuses
        // leaves the old wavelength, so no thread matches and the method throws.
        String expected = value + " " + getInfo();
        AtomicInteger good = new AtomicInteger();
        // Each send is atomic, but one thread's set and reads may interleave with the others; all
        // threads set the same value, so a matching readback is still expected.
        Runnable check = () -> {
            try {
                setWave(value);
                String read = getWave() + " " + getInfo();
                System.out.println(read);
                // A thread that fails prints its message and is not counted, which also makes the
                // check below throw.
                good.addAndGet(read.equals(expected) ? 1 : 0);
            } catch (DriverException e) {
                System.out.println(e.getMessage());
            }
        };
        Thread[] threads = {new Thread(check), new Thread(check), new Thread(check), new Thread(check)};
        for (Thread t : threads) {
            t.start();
        }
        for (Thread t : threads) {
            t.join();
        }
        if (good.get() < threads.length) {
            throw new DriverException("a thread read a wrong reply");
        }
    }

    /** The device refuses flags but 0 and 1, keeping its mode. */
    public synchronized void setHandshake(int flag) throws DriverException {
        // Any other flag leaves the field as it was, so send reads a status line after this
        // command only when the mode in force sends one.
        if (flag == 0 || flag == 1) {
            handshake = flag == 1;
        }
        send("HANDSHAKE " + flag);
    }

    public void setHandshakeOn() throws DriverException { setHandshake(1); }

    public void setHandshakeOff() throws DriverException { setHandshake(0); }

    public boolean getHandshake() throws DriverException { return send("HANDSHAKE?").equals("1"); }

    public int getStatus() throws DriverException { return Integer.parseInt(send("STB?")); }

    /** Moves the most recent stored error, if any, into holder. */
    public synchronized void getFullError(storedError holder) {
        // With no stored error the holder keeps its values, for a new storedError an empty command
        // and code 0.
        if (!errors.isEmpty()) {
            storedError last = errors.removeLast();
            holder.command = last.command;
            holder.errorCode = last.errorCode;
        }
    }

    public int getError() throws DriverException { return Integer.parseInt(send("ERROR?")); }

    public synchronized int getNumberOfErrors() { return errors.size(); }

    public String getUnits() throws DriverException { return send("UNITS?"); }

    /**
     * A double concatenates as Java prints it, so 550 goes out as GOWAVE 550.0.
     */
    public void setWave(double wave) throws DriverException { send("GOWAVE " + wave); }

    public double getWave() throws DriverException { return Double.parseDouble(send("WAVE?")); }

    public void setBandpass(double bandpass) throws DriverException { send("BANDPASS " + bandpass); }

    public double getBandpass() throws DriverException { return Double.parseDouble(send("BANDPASS?")); }

    public void setFilter(int filter) throws DriverException { send("FILTER " + filter); }

    public int getFilter() throws DriverException { return Integer.parseInt(send("FILTER?")); }

    public void setFilterLabel(int filter, String label) throws DriverException {
        send("FILTER" + filter + "LABEL " + label);
    }

    public String getFilterLabel(int filter) throws DriverException { return send("FILTER" + filter + "LABEL?"); }

    public void setGrating(int grating) throws DriverException { send("GRAT " + grating); }

    public String getGrating() throws DriverException { return send("GRAT?"); }

    public void setGratingLabel(int grating, String label) throws DriverException {
        send("GRAT" + grating + "LABEL " + label);
    }

    public String getGratingLabel(int grating) throws DriverException { return send("GRAT" + grating + "LABEL?"); }

    public int getGratingLines(int grating) throws DriverException {
        return Integer.parseInt(send("GRAT" + grating + "LINES?"));
    }

    public double getGratingFactor(int grating) throws DriverException {
        return Double.parseDouble(send("GRAT" + grating + "FACTOR?"));
    }

    public double getGratingOffset(int grating) throws DriverException {
        return Double.parseDouble(send("GRAT" + grating + "OFFSET?"));
    }

    public String getShutter() throws DriverException { return send("SHUTTER?"); }

    public void openShutter() throws DriverException { send("SHUTTER O"); }

    public void closeShutter() throws DriverException { send("SHUTTER C"); }

    /**
     * Only a reply of exactly O counts as open.
     */
    public boolean isShutterOpen() throws DriverException { return getShutter().equals("O"); }

    public int getSlitSize(int slit) throws DriverException { return Integer.parseInt(send("SLIT" + slit + "MICRONS?")); }

    public int getStep() throws DriverException { return Integer.parseInt(send("STEP?")); }
}
