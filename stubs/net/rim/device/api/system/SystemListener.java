/* Stand-in for BlackBerry's net.rim.device.api.system.SystemListener. */
package net.rim.device.api.system;

public interface SystemListener {
    void batteryGood();

    void batteryLow();

    void batteryStatusChange(int status);

    void powerOff();

    void powerUp();
}
