/*
 * Stand-in for BlackBerry's net.rim.device.api.system.DeviceInfo. The model and OS version come from the system
 * properties blackberry.device and blackberry.version; by default a Bold 9700 (480x360 screen) on OS 5.0.
 */
package net.rim.device.api.system;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static String getDeviceName() {
        // BlackBerry asks the handset; this reads a property.
        return property("blackberry.device", "9700");
    }

    public static String getSoftwareVersion() {
        return property("blackberry.version", "5.0.0.405");
    }

    // MicroEmulator's MIDlet class loader knows only the one-argument System.getProperty.
    private static String property(String key, String fallback) {
        String value = System.getProperty(key);
        return value != null ? value : fallback;
    }
}
