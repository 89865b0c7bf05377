/*
 * Exposes a C260 device as a set of named console commands, each annotated method forwarding to
 * one shared C260 instance. The open or openftdi command must run first: it closes any device
 * already held, creates a new C260 and connects it. Every other command calls through that field,
 * so it needs an opened device. Setter commands read the value back after writing it, so the
 * caller gets what the device reports rather than the requested value.
 */
package org.galvirio.ccs.drivers.cornerstone;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.commons.DriverException;

public class TestC260 {

    /**
     * The one device that all commands act on; it is null until open or openftdi runs, and each of
     * those replaces it with a new instance.
     */
    protected C260 mydev;

    @Command(name = "open", description = "Open a device for use")
    public void open(@Argument(name = "devId", description = "The device ID of the device to open") String devId) throws DriverException {
        // Closes the previous device before the reference is overwritten, so reopening does not
        // leave the old connection open and unreachable.
        if (mydev != null) {
            mydev.close();
        }
        // A fresh C260 is built for every open, so no state from the earlier connection carries
        // over.
        mydev = new C260();
        mydev.open(devId);
    }
    
    @Command(name = "openftdi", description = "Open FTDI connection to device")
    public String openftdi(
            @Argument(name = "serialname", description = "Serial device name")
            String name,
            @Argument(name = "baud", description = "baud")
            int baud) throws DriverException {
        // Same close-then-replace order as open, so either connection command can follow the
        // other.
        if (mydev != null) {
            mydev.close();
        }
        mydev = new C260();
        mydev.openftdi(name, baud);
        // Returns the device's info string right after connecting, which lets the caller confirm
        // which device answered.
        return mydev.getInfo();
    }


    /**
     * The field keeps this instance after closing, so a later open or openftdi calls close on it
     * once more before replacing it.
     */
    @Command(name = "close", description = "Close the device")
    public void close() throws Exception {
        mydev.close();
    }

    @Command(name = "readident", description = "Read info")
    public String readident() throws Exception {
        return mydev.getInfo();
    }
    
    @Command(name = "testthreads", description = "test")
    public void testthreads(double value) throws Exception {
        mydev.testThreads(value);
    }



    /**
     * Passes the integer flag straight through; the command description gives 1 for on and 0 for
     * off.
     */
    @Command(name = "sethandshake", description = "Set Handshake mode")
    public void sethandshake(@Argument(name = "flag", description = "1 to turn handshake mode on, 0 is off") int flag) throws Exception {
        mydev.setHandshake(flag);
    }

    /**
     * Sets handshake mode without a numeric flag; sethandshakeoff is the matching call for off.
     */
    @Command(name = "sethandshakeon", description = "Set Handshake mode on")
    public void sethandshakeon() throws Exception {
        mydev.setHandshakeOn();
    }

    @Command(name = "sethandshakeoff", description = "Set Handshake mode off")
    public void sethandshakeoff() throws Exception {
        mydev.setHandshakeOff();
    }

    @Command(name = "gethandshake", description = "Check Handshake returns true if handshake is on")
    public boolean gethandshake() throws Exception {
        return mydev.getHandshake();
    }

    @Command(name = "getstatus", description = "Returns Status byte, nonzero indicates an error condition")
    public int getstatus() throws Exception {
        return mydev.getStatus();
    }

    @Command(name = "getfullerror", description = "Returns most recent Error ")
    public int getfullerror() throws Exception {
        // storedError is an inner class of C260, so it is created through the device instance with
        // mydev.new. getFullError then fills it in, the command and code are printed to standard
        // output, and only the code is returned.
        C260.storedError err = mydev.new storedError();
        mydev.getFullError(err);
        System.out.println("error: " + err.getCommand() + " " + err.getErrorCode());
        return err.getErrorCode();
    }

    @Command(name = "geterror", description = "returns current error code")
    public int geterror() throws Exception {
        return mydev.getError();
    }

    @Command(name = "getnumberoferrors", description = "returns num of stored errors, max of 5")
    public int getnumberoferrors() throws Exception {
        return mydev.getNumberOfErrors();
    }

    @Command(name = "getunits", description = "Returns units")
    public String getunits() throws Exception {
        return mydev.getUnits();
    }
    @Command(name = "setwave", description = "Set wavelength")
    public double setwave(@Argument(name = "wave", description = "wavelength in double precision") double wave) throws Exception {
        // Reads the wavelength back after setting it, so the returned double is the device's
        // value, which may differ from the request.
        mydev.setWave(wave);
        return mydev.getWave();
    }
    @Command(name = "getwave", description = "Return wavelength")
    public double getwave() throws Exception {
        return mydev.getWave();
    }

    @Command(name = "setbandpass", description = "Set bandpass")
    public double setbandpass(@Argument(name = "bandpass", description = "bandpass in double precision") double bandpass) throws Exception {
        // Same set-then-read-back pattern as setwave, applied to bandpass.
        mydev.setBandpass(bandpass);
        return mydev.getBandpass();
    }
    @Command(name = "getbandpass", description = "Return bandpass")
    public double getbandpass() throws Exception {
        return mydev.getBandpass();
    }

    @Command(name = "setfilter", description = "Set filter")
    public int setfilter(@Argument(name = "filter", description = "filter integer") int filter) throws Exception {
        // Returns the filter position the device reports after the move; the description of
        // getfilter gives the range 1 to 6.
        mydev.setFilter(filter);
        return mydev.getFilter();
    }

    @Command(name = "getfilter", description = "Returns filter position [1,6]")
    public int getfilter() throws Exception {
        return mydev.getFilter();
    }
    
    
    @Command(name = "setfilterlabel", description = "Set filter label for filter [1,6]")
    public String setfilterlabel(@Argument(name = "filter", description = "Filter [1,6]") int filter,
                                       @Argument(name = "label", description = "label") String label) throws Exception {
        // Reads the label back for the same filter number, so the result shows how the device
        // stored it.
        mydev.setFilterLabel(filter, label);
        return mydev.getFilterLabel(filter);
    }

    @Command(name = "getfilterlabel", description = "Return filter label for filter [1,6]")
    public String getfilterlabel(@Argument(name = "filter", description = "Filter [1,6]") int filter) throws Exception {
        return mydev.getFilterLabel(filter);
    }


    @Command(name = "setgrating", description = "Moves wavelength drive to grating [1,2]")
    public String setgrating(@Argument(name = "grating", description = "grating 1 or 2") int grating) throws Exception {
        // Returns the full grating string rather than just the number. Per the getgrating
        // description, it holds the grating number, its lines per mm and its label.
        mydev.setGrating(grating);
        return mydev.getGrating();
    }

    @Command(name = "getgrating", description = "Return 3 parameters: grating [1,2], lines/mm, and label for grating")
    public String getgrating() throws Exception {
        return mydev.getGrating();
    }
    
    @Command(name = "setgratinglabel", description = "Set grating label")
    public String setgratinglabel(@Argument(name = "param", description = "1 or 2") int grat,
                                @Argument(name = "label", description = "label < 9 chars") String label) throws Exception {
        // Reads the label back for the same grating; the argument description limits labels to
        // fewer than 9 characters.
        mydev.setGratingLabel(grat, label);
        return mydev.getGratingLabel(grat);
    }

    @Command(name = "getgratinglabel", description = "Return grating label")
    public String getgratinglabel(@Argument(name = "param", description = "1 or 2") int grat) throws Exception {
        return mydev.getGratingLabel(grat);
    }
        
    @Command(name = "getgratinglines", description = "Return grating lines")
    public int getgratinglines(@Argument(name = "grat", description = "1 or 2") int grat) throws Exception {
        return mydev.getGratingLines(grat);
    }
    
    @Command(name = "getgratingfactor", description = "Return grating factor")
    public double getgratingfactor(@Argument(name = "grat", description = "1 or 2") int grat) throws Exception {
        return mydev.getGratingFactor(grat);
    }
 
    @Command(name = "getgratingoffset", description = "Return grating offset")
    public double getgratingoffset(@Argument(name = "grat", description = "1 or 2") int grat) throws Exception {
        return mydev.getGratingOffset(grat);
    }
  
    @Command(name = "getshutter", description = "Returns shutter staus: C closed, O open")
    public String getshutter() throws Exception {
        return mydev.getShutter();
    }

    @Command(name = "openshutter", description = "open shutter")
    public void openShutter() throws Exception {
        mydev.openShutter();
    }

    @Command(name = "closeshutter", description = "close shutter")
    public void closeShutter() throws Exception {
        mydev.closeShutter();
    }

    @Command(name = "isshutteropen", description = "queries shutter returns true if open")
    public boolean isshutteropen() throws Exception {
        return mydev.isShutterOpen();
    }

    /**
     * The slit number is passed through unchecked; the description gives the range 1 to 3 and says
     * a size of 0 signals an error.
     */
    @Command(name = "getslitsize", description = "returns size in microns, 0 is an error cond")
    public int getslitsize(@Argument(name = "slit", description = "[1,3]") int slit) throws Exception {
        return mydev.getSlitSize(slit);
    }
    @Command(name = "getstep", description = "returns step position as measured from physical home sensors")
    public int getstep() throws Exception {
        return mydev.getStep();
    }

    /**
     * Sends the raw command string only and does not collect a reply; a following read command
     * fetches any response.
     */
    @Command(name = "write", description = "write any string command")
    public void write(@Argument(name = "cmd", description = "String containing command") String cmd) throws Exception {
        mydev.writeMono(cmd);
    }

    /**
     * Returns whatever response the device has sent, typically the reply to an earlier write
     * command.
     */
    @Command(name = "read", description = "read a response from Cornerstone")
    public String read() throws Exception {
        return mydev.readMono();
    }

}
