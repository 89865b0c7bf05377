/*
 * Checked exception the C260 driver throws when a port or reply fails.
 */
package org.galvirio.ccs.drivers.commons;

public class DriverException extends Exception {
    public DriverException(String message) {
        super(message);
    }
}
