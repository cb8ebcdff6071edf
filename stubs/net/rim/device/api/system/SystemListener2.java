/* Stand-in for BlackBerry's net.rim.device.api.system.SystemListener2. */
package net.rim.device.api.system;

public interface SystemListener2 extends SystemListener {
    void backlightStateChange(boolean on);

    void cradleMismatch(boolean mismatch);

    void fastReset();

    void powerOffRequested(int reason);

    void usbConnectionStateChange(int state);
}
