/* Stand-in for BlackBerry's net.rim.device.api.ui.UiApplication: one application with one active screen. */
package net.rim.device.api.ui;

public class UiApplication {
    private static final UiApplication instance = new UiApplication();

    private final Screen activeScreen = new Screen();

    public static UiApplication getUiApplication() {
        return instance;
    }

    public Screen getActiveScreen() {
        return activeScreen;
    }
}
