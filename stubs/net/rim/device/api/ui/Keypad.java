/*
 * Stand-in for BlackBerry's net.rim.device.api.ui.Keypad. A device keycode holds the key's character in its
 * upper 16 bits and the modifier status in the lower 16; a code with an empty upper half is already a key. This
 * device has no alternate-character layer, so map() gives the key's own character whatever the status.
 */
package net.rim.device.api.ui;

public final class Keypad {
    private Keypad() {
    }

    public static int key(int keycode) {
        return keycode > 0xFFFF ? keycode >>> 16 : keycode;
    }

    public static char map(int keycode) {
        return (char) key(keycode);
    }

    public static char map(int keycode, int status) {
        return map(keycode);
    }
}
