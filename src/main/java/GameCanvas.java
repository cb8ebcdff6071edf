/*
 * Base canvas for a game on RIM devices that reads the device model at construction and sets
 * static screen-size and input flags for it. It draws through an off-screen buffer that subclasses
 * fill in drawScene. It registers itself for key, trackwheel, system and global events and turns
 * raw key codes into MIDP codes (getKey, then mapKeyCode) before calling keyPressed and
 * keyReleased. It also hides or shows the canvas on focus, backlight and USB changes. Static state
 * such as heldKey, refreshPending and backPressTime links key down, key up, key repeat and paint.
 * Static helpers cover clipped region drawing, RGB drawing, a debug overlay and gzip loading.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.rim.device.api.compress.GZIPInputStream;
import net.rim.device.api.system.Application;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.system.TrackwheelListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;

public abstract class GameCanvas extends Canvas implements GlobalEventListener, KeyListener,
        SystemListener2, TrackwheelListener {

    public static int lastKeyCode = -1;

    /**
     * Returned by most listener callbacks, so it decides whether those events count as consumed.
     */
    public static boolean consumeEvents = false;

    /**
     * False means a full keyboard: mapKeyCode then turns '#' and '@' into soft key codes, and
     * loadSoftKeyImages picks the smaller soft key icons.
     */
    public static boolean phoneKeypad = true;

    public static boolean wideLayout = true;

    /**
     * When true, trackwheel click and roll become keypad 5, 2 and 8 presses.
     */
    public static boolean trackwheelAsKeys = false;

    /**
     * When true, drawImageRegion draws untransformed regions through a clip instead of drawRegion.
     */
    public static boolean needsClipFix = true;

    /**
     * Defaults, replaced in the constructor by a per-model size or the canvas size.
     */
    public static int screenHeight = 240;

    public static int screenWidth = 320;

    /**
     * First two characters of the device name as a number; it selects per-model behaviour
     * throughout.
     */
    public static int deviceModel = 88;

    public static boolean batteryStatusChanged = false;

    public static boolean batteryLow = false;

    public static boolean powerOffState = false;

    public static boolean trackwheelRolled = false;

    public static String deviceName;

    public static boolean showDebugOverlay = false;

    static int listCapacity = 4;

    /**
     * Lines drawn by drawDebugOverlay, one per row.
     */
    static Vector debugLines = new Vector(listCapacity);

    static long lastFrameTime = 0;

    public static int frameCounter = 0;

    /**
     * Set when the backlight comes back on; paint clears it after a few frames, and keyDown
     * swallows one key while it is set.
     */
    public static boolean refreshPending = false;

    /**
     * First and third characters of the software version string joined as a number.
     */
    public static int softwareMajor;

    public Image backBuffer = null;

    public Graphics backBufferGraphics = null;

    /**
     * Event ids that eventOccurred compares against.
     */
    public static long eventIdFocusIn = -1270659756336956134L;
    public static long eventIdFocusOut = -8246942408779309615L;
    public static long eventIdKeyboard = 945659952435832745L;

    public static char mappedChar; // 保存当前键码映射后的字符

    private static long lastMultiTapTime = 0;

    private static char lastMultiTapChar = 0;

    static final char[][] multiTapTable = { { 'Q', 'W' }, { 'E', 'R', '1' },
            { 'T', 'Y', '2' }, { 'U', 'I', '3' }, { 'O', 'P' },
            { 'A', 'S' }, { 'D', 'F', '4' }, { 'G', 'H', '5' },
            { 'J', 'K', '6' }, { 'L' }, { 'Z', 'X' }, { 'C', 'V', '7' },
            { 'B', 'N', '8' }, { 'M', '9' }, { ' ', '0' } };

    /**
     * Cleared by cycleMultiTap and set again when another group is pressed or the 1.5 second
     * window has passed.
     */
    public static boolean freshMultiTap = true;

    private static int lastKeyGroup = 0; // 之前按键的组

    public static char keyChar;

    public static long backPressTime = -1; // 记录点击返回时的时间

    /**
     * Key currently down, or -1; keyDown and keyUp use it to pair one press with one release.
     */
    public static int heldKey = -1;

    public static long lastEnterTime = System.currentTimeMillis();

    /**
     * enterPending makes keyDown swallow the next key within 500 ms of sentinelKey; enterConsumed
     * then makes keyUp swallow a release.
     */
    public static boolean enterPending = false;

    public static boolean enterConsumed = false;

    /**
     * Key code that keyDown and keyUp treat as a marker rather than a game key.
     */
    public final int sentinelKey = 1114112;

    public static Image softKeyLeftImage;

    public static Image softKeyRightImage;

    public static Image keyIconImageA;

    public static Image keyIconImageB;

    public static Image keyIconImageC;

    public static Image keyIconImageD;

    public static Image keyIconImageE;

    /**
     * Three icons cut from the same sheet by loadSoftKeyImages.
     */
    public static Image[] keyIconImages;

    public static int modeOne = 1;

    public static int modeTwo = 2;

    public static int modeThree = 3;

    public static int modeFour = 4;

    public static int modeFive = 5;

    public static int modeSix = 6;

    public static int modeSeven = 7;

    public static int modeEight = 8;

    public static boolean compactMode = false;

    /**
     * Reads device name and version, sets flags per model, then sizes the back buffer and
     * registers listeners; loadSoftKeyImages runs last because it reads compactMode and
     * phoneKeypad.
     */
    public GameCanvas() {
        GameCanvas.deviceName = DeviceInfo.getDeviceName();
        // Assumes the name starts with two digits; the name checks for "9020" and "9000" come
        // before the model 90 branch, so those names take their own settings.
        GameCanvas.deviceModel = Integer.parseInt(GameCanvas.deviceName
                .substring(0, 2));

        String ver = DeviceInfo.getSoftwareVersion();

        // Combine major and minor digits, e.g. "4.7" -> 47
        ver = String.valueOf(ver.charAt(0)) + String.valueOf(ver.charAt(2));

        // Assumes digits at positions 0 and 2; eventOccurred acts only while this is 47 or less.
        GameCanvas.softwareMajor = Integer.parseInt(ver);

        // Model 91 takes the model 82 settings here and in every later model check, since the
        // field itself is changed.
        if (deviceModel == 91) {
            deviceModel = 82;
        }
        if (deviceModel == 87) {
            GameCanvas.phoneKeypad = false;

            GameCanvas.wideLayout = false;

            GameCanvas.trackwheelAsKeys = false;

            GameCanvas.needsClipFix = true;
        } else if (deviceModel == 83) {
            GameCanvas.phoneKeypad = true;

            GameCanvas.wideLayout = true;

            GameCanvas.trackwheelAsKeys = false;

            GameCanvas.needsClipFix = false;

            GameCanvas.consumeEvents = true;
        } else if (GameCanvas.deviceModel == 81) {
            GameCanvas.consumeEvents = true;

            GameCanvas.screenHeight = 260;

            GameCanvas.screenWidth = 240;

            GameCanvas.phoneKeypad = true;

            GameCanvas.wideLayout = true;

            GameCanvas.trackwheelAsKeys = false;

            GameCanvas.needsClipFix = true;
        } else if (GameCanvas.deviceName.equals("9020")
                || GameCanvas.deviceModel == 97) {
            GameCanvas.screenHeight = 360;

            GameCanvas.screenWidth = 480;

            GameCanvas.phoneKeypad = true;

            GameCanvas.wideLayout = true;

            GameCanvas.trackwheelAsKeys = false;

            GameCanvas.needsClipFix = true;

            GameCanvas.consumeEvents = true;
        } else if (GameCanvas.deviceName.equals("9000")) {
            GameCanvas.screenHeight = 320;

            GameCanvas.screenWidth = 480;

            GameCanvas.phoneKeypad = true;

            GameCanvas.wideLayout = true;

            GameCanvas.trackwheelAsKeys = false;

            GameCanvas.needsClipFix = false;

            GameCanvas.consumeEvents = false;
        } else if (GameCanvas.deviceModel == 90) {
            GameCanvas.screenHeight = 320;

            GameCanvas.screenWidth = 480;

            GameCanvas.phoneKeypad = false;

            GameCanvas.wideLayout = true;

            GameCanvas.trackwheelAsKeys = false;

            GameCanvas.needsClipFix = false;

            GameCanvas.consumeEvents = false;
        } else if (GameCanvas.deviceModel == 89) {
            GameCanvas.screenHeight = 360;

            GameCanvas.screenWidth = 480;

            GameCanvas.phoneKeypad = true;

            GameCanvas.wideLayout = true;

            GameCanvas.trackwheelAsKeys = false;

            GameCanvas.needsClipFix = true;

            GameCanvas.consumeEvents = true;
        } else if (GameCanvas.deviceModel == 82) {
            GameCanvas.screenHeight = 320;

            GameCanvas.screenWidth = 240;

            GameCanvas.phoneKeypad = true;

            GameCanvas.wideLayout = true;

            GameCanvas.trackwheelAsKeys = false;

            GameCanvas.needsClipFix = false;

            GameCanvas.consumeEvents = true;
        } else if (GameCanvas.deviceModel == 96) {
            GameCanvas.screenHeight = 360;

            GameCanvas.screenWidth = 480;

            GameCanvas.phoneKeypad = true;

            GameCanvas.wideLayout = true;

            GameCanvas.trackwheelAsKeys = false;

            GameCanvas.needsClipFix = false;

            GameCanvas.consumeEvents = true;
        } else if (GameCanvas.deviceModel == 85 || GameCanvas.deviceModel == 93) {
            if (GameCanvas.deviceName.equals("9360")) {
                GameCanvas.screenHeight = 360;

                GameCanvas.screenWidth = 480;

                GameCanvas.phoneKeypad = true;

                GameCanvas.wideLayout = true;

                GameCanvas.trackwheelAsKeys = false;

                GameCanvas.needsClipFix = true;

                GameCanvas.consumeEvents = true;
            } else {
                GameCanvas.screenHeight = 240;

                GameCanvas.screenWidth = 320;

                GameCanvas.phoneKeypad = true;

                GameCanvas.wideLayout = true;

                GameCanvas.trackwheelAsKeys = false;

                GameCanvas.needsClipFix = false;

                GameCanvas.consumeEvents = true;
            }

        } else {
            // Unlisted models keep the canvas size and leave consumeEvents unchanged.
            GameCanvas.screenHeight = this.getHeight();

            GameCanvas.screenWidth = this.getWidth();

            GameCanvas.phoneKeypad = true;

            GameCanvas.wideLayout = true;

            GameCanvas.trackwheelAsKeys = false;

            GameCanvas.needsClipFix = true;
        }

        // The buffer matches the chosen screen size, so each paint covers that area.
        this.backBuffer = Image.createImage(GameCanvas.screenWidth,
                GameCanvas.screenHeight);

        Application.getApplication().addKeyListener(this);

        Application.getApplication().addTrackwheelListener(this);

        Application.getApplication().addSystemListener(this);

        Application.getApplication().addGlobalEventListener(this);

        loadSoftKeyImages();
    }

    public void batteryGood() {
        batteryLow = false;
    }

    public void batteryLow() {
        batteryLow = true;
    }

    public void batteryStatusChange(int status) {
        batteryStatusChanged = true;
    }

    public void powerOff() {
        powerOffState = true;
    }

    public void powerUp() {
        powerOffState = false;
    }

    public void backlightStateChange(boolean on) {

        // Acts only when the app is in front and its active screen has focus; turning on marks a
        // refresh, resets frameCounter and shows the canvas again.
        if( Application.getApplication().isForeground() &&
                UiApplication.getUiApplication().getActiveScreen().isFocus()){
        
            if (!on) {
                hideNotify();
            } else if (on && Application.getApplication().isForeground()) { 
                refreshPending = true;    
                GameCanvas.frameCounter = 0;                            
                showNotify();
            }
        }
    }

    public void cradleMismatch(boolean mismatch) {
    }

    public void fastReset() {
    }

    public void powerOffRequested(int reason) {
        GameCanvas.powerOffState = true;
    }

    public void usbConnectionStateChange(int state) {
        // On models 90, 82 and 85, USB state 1 while in front hides and reshows the canvas.
        if ((deviceModel == 90 || deviceModel == 82 || deviceModel == 85)
                && state == 1) {
            if (Application.getApplication().isForeground()) {
                hideNotify();
                showNotify();
            }
        }
    }


    public void paint(Graphics g) {
        try {            
            Thread.sleep( 2 );
        } catch( Throwable te ) {
        }
        
        // Each frame: a short sleep, drawScene into backBuffer, one blit to the screen, then the
        // overlay drawn on the screen directly.
        this.backBufferGraphics = this.backBuffer.getGraphics();

        this.drawScene(this.backBufferGraphics);
        // 先画到backBuffer，再整体画到屏幕上
        g.drawImage(this.backBuffer, 0, 0, 0);

        if (GameCanvas.showDebugOverlay) {
            GameCanvas.drawDebugOverlay(g);
        }

        // frameCounter is compared before it increments, so after a reset to 0 refreshPending
        // clears on the seventh paint, when the counter reads 6.
        if (refreshPending && frameCounter++ > 5) {
            refreshPending = false;
        }
    }

    // 子类覆盖此方法完成绘画工作
    public void drawScene(Graphics g) {
    }

    public void eventOccurred(long guid, int data0, int data1, Object object0,
            Object object1) {

        // Events are handled only at software 47 or less, and then skipped in background when the
        // subclass asks.
        if (GameCanvas.softwareMajor > 47) {
            return;
        } else {
            if (shouldSkipEvents()
                    && !Application.getApplication().isForeground()) {
                return;
            }
        }

        // Models 81 and 82 pass event data to handleNavigation, ignoring keyboard events whose
        // data are both 0; other models hide on focus out or data0 1 and show on focus in or data0
        // 2 or 0.
        if (deviceModel == 81 || GameCanvas.deviceModel == 82) {

            if ((guid == GameCanvas.eventIdKeyboard) && data0 == 0
                    && data1 == 0) {

                return;
            }

            this.handleNavigation(data0, data1, Application.getApplication()
                    .isForeground());

        } else {

            if (guid == eventIdFocusIn) {
                showNotify();
            } else if (guid == eventIdFocusOut) {
                if (Application.getApplication().isForeground()) {
                    hideNotify();
                }
            } else if (data0 == 1) {
                if (Application.getApplication().isForeground()) {
                    hideNotify();
                }
            } else if (data0 == 2 || data0 == 0) {
                showNotify();
            }
        }

    }

    /**
     * Override this method.
     */
    public boolean shouldSkipEvents() {
        return false;
    }

    /**
     * Handle global events forwarded on 81/82 series devices.
     */
    public void handleNavigation(int type, int direction, boolean foreground) {

        // Type 1 direction 0 hides the canvas on any model; on 81 and 82, pairs (0,0), (2,0) and
        // (2,1) show it when in front.
        if (type == 1 && direction == 0) {

            hideNotify();
        } else if (deviceModel == 81 || GameCanvas.deviceModel == 82) {
            if ((type == 0 && direction == 0)
                    || (type == 2 && direction == 0)
                    || (type == 2 && direction == 1)) {

                if (foreground) {

                    showNotify();
                }

            } else if ((type == 0 && direction == 0)
                    || (type == 2 && direction == 0)) {

                if (foreground) {

                    showNotify();
                }

            }

        }
    }

    /**
     * Override this method to handle trackwheel click events.
     */
    public boolean trackwheelClick(int data, int time) {
        // With trackwheelAsKeys a click is a keypad 5 press and is consumed.
        if (trackwheelAsKeys) {
            keyPressed(Canvas.KEY_NUM5);
            return true;
        }

        return consumeEvents;
    }

    /**
     * Override this method to handle trackwheel roll events.
     */
    public boolean trackwheelRoll(int amount, int data, int time) {
        if (trackwheelAsKeys) {
            // Negative roll presses keypad 2 and positive keypad 8; zero sends nothing.
            if (amount < 0) {
                keyPressed(Canvas.KEY_NUM2);
                trackwheelRolled = true;
            } else if (amount > 0) {
                keyPressed(Canvas.KEY_NUM8);
                trackwheelRolled = true;
            }
        }

        return consumeEvents;
    }

    /**
     * Override this method to handle trackwheel unclick events.
     */
    public boolean trackwheelUnclick(int data, int time) {
        // Sends a keypad 5 release even when trackwheelAsKeys is false.
        keyReleased(Canvas.KEY_NUM5);

        return consumeEvents;
    }

    /**
     * Reduces a raw code with Keypad.key and maps four platform keys to internal codes -7, 2001,
     * -6 and 2000, which isConsumedKey, isSystemKey and keyRepeat test; others return the
     * Keypad.key value.
     */
    int getKey(int keyCode) {
        // 将特殊按键统一为内部表示
        switch (Keypad.key(keyCode)) {

        case 27:
            return -7;
        case 18:
            return 2001;
        case 4098:
            return -6;
        case 17:
            return 2000;

        default:
            return Keypad.key(keyCode);
        }
    }

    /**
     * Override this method to handle side key events.
     */
    public boolean handleSideKey(int key) {
        // Side key down and up both report key 10 to the handlers.
        if (key == 4096) {
            onSideKeyDown(10);
            return true;
        } else if (key == 4097) {
            onSideKeyUp(10);
            return true;
        }

        return false;
    }

    /**
     * Override this method to decide which keys are consumed.
     */
    public boolean isConsumedKey(int key) {
        // Consumed keys are not passed to keyPressed; code 2001 also sends the app to background
        // and hides the canvas on each call.
        if ((deviceModel == 90 || deviceModel == 83)
                && key == 273) {
            return true;
        }

        if (key == 19) {
            return true;
        }
        if (key == 4099) {
            return true;
        }
        if (key == 2001) {
            Application.getApplication().requestBackground();

            hideNotify();
            return true;
        }
        if (key == 2000) {
            return true;
        }

        return false;
    }

    /**
     * Override this method to decide which keys are system keys.
     */
    public boolean isSystemKey(int key) {

        // System keys make keyUp return false, leaving the release unconsumed.
        if (key == 4099) {
            return true;
        } else if (key == 2001) {

            return true;
        } else if (key == 2000) {

            return true;
        }

        return false;
    }

    /**
     * Override this method to handle side key down events.
     */
    public void onSideKeyDown(int key) {
    }

    /**
     * Override this method to handle side key up events.
     */
    public void onSideKeyUp(int key) {
    }

    // 同一按键在1.5秒内连按时，在该组字符间循环
    private static char cycleMultiTap(char key) {

        // Example with group E, R, 1: taps at 0, 800 and 1600 ms give 'E', 'R', '1', and a fourth
        // tap within 1.5 s wraps to 'E'; a key that starts no group is returned as is.
        long time = System.currentTimeMillis();

        int characterGroup = -1;

        freshMultiTap = false;

        // Only a group's first character selects it; characters further in a group do not.
        for (int i = 0; i < 15; i++) {

            if (key == multiTapTable[i][0]) {

                characterGroup = i;
            }
        }

        if (characterGroup == -1) {

            return key;
        }

        if (lastKeyGroup != characterGroup) {

            freshMultiTap = true;
        }

        lastKeyGroup = characterGroup;

        if (time - lastMultiTapTime >= 1500) {

            freshMultiTap = true;

            lastMultiTapChar = key;

            lastMultiTapTime = time;

            return key;
        }

        int charSub = 0;

        // Scans all but the last entry; a last or unmatched character leaves charSub at length -
        // 1, which wraps to 0, so switching groups within the window gives the new group's first
        // character.
        for (charSub = 0; charSub < multiTapTable[characterGroup].length - 1; charSub++) {

            if (lastMultiTapChar == multiTapTable[characterGroup][charSub]) {

                break;
            }
        }

        if (charSub >= multiTapTable[characterGroup].length - 1) {

            charSub = 0;

        } else {

            charSub++;
        }

        lastMultiTapChar = multiTapTable[characterGroup][charSub];

        lastMultiTapTime = time;

        return multiTapTable[characterGroup][charSub];
    }

    /**
     * Handle key down to dispatch to keyPressed events.
     */
    public boolean keyDown(int key, int time) {
        // The sentinel key only starts the 500 ms window in which the next key is swallowed.
        if (key == sentinelKey) {
            lastEnterTime = System.currentTimeMillis();
            enterPending = true;
            return false;
        }

        if (enterPending) {
            if (System.currentTimeMillis() - lastEnterTime <= 500) {
                enterPending = false;
                enterConsumed = true;
                return true;
            }
        }

        // A second key while one is held releases the held key instead of pressing the new one.
        if (heldKey != -1) {
            keyUp(heldKey, time);
            return true;
        }

        heldKey = key;

        // On models 81 and 82 repeated taps cycle mappedChar through the multi-tap groups.
        mappedChar = Keypad.map(key);

        keyChar = (char) Keypad.key(key);

        if (deviceModel == 81 || deviceModel == 82) {
            mappedChar = GameCanvas.cycleMultiTap(mappedChar);
        }

        int alphacode = this.getKey(key);

        // -1 from getKey means no key to report.
        if (alphacode != -1) {

            // Consumed keys and the first key after a backlight refresh return false without
            // calling keyPressed.
            if (isConsumedKey(alphacode)) {
                return false;
            }

            if (refreshPending) {
                refreshPending = false;

                return false;
            }

            // The back press time feeds the long-press check in keyRepeat.
            if (alphacode == -7) {
                backPressTime = System.currentTimeMillis();
            }

            alphacode = this.mapKeyCode(alphacode);

            this.keyPressed(alphacode);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handle key up to dispatch to appropriate keyReleased events.
     */
    public boolean keyUp(int key, int time) {
        if (key == sentinelKey) {
            return false;
        }

        if (heldKey == -1) {
            return false;
        }
        // Cleared before the other checks, so any release that gets here ends the held state.
        heldKey = -1;
        
        if (enterConsumed) {
            enterConsumed = false;
            return true;
        }
        
        // 0xFFFF marks that no character is held.
        mappedChar = (char) 0xFFFF;

        int alphacode = this.getKey(key);

        if (alphacode != -1) {
            // Short-circuit: isConsumedKey, with its 2001 side effect, runs only for side keys
            // that handleSideKey took, and the release is skipped only when both return true.
            if (!this.handleSideKey(alphacode) || !this.isConsumedKey(alphacode)) {
                if (alphacode == -7) {
                    backPressTime = -1;
                }

                alphacode = this.mapKeyCode(alphacode);
                this.keyReleased(alphacode);
            }

            // Tests the mapped code when the release was dispatched, the internal code otherwise.
            return (!this.isSystemKey(alphacode));
        } else {
            return false;
        }
    }

    public boolean keyChar(char key, int status, int time) {
        return consumeEvents;
    }

    public boolean keyRepeat(int key, int time) {
        // Holding back (-7) over 1.5 s after its press sends the app to background; backPressTime
        // is -1 once released.
        if (this.getKey(key) == -7) {
            // 长按返回键超过1.5秒则转入后台
            if (backPressTime != -1
                    && System.currentTimeMillis() - backPressTime > 1500) {
                Application.getApplication().requestBackground();

                hideNotify();
            }
        }

        return consumeEvents;
    }

    public boolean keyStatus(int key, int time) {
        return consumeEvents;
    }

    /**
     * Map a device key code to the key code used by the game.
     */
    protected int mapKeyCode(int exkey) {
        // A few raw codes map first, then the character from Keypad.map, falling back to the input
        // code.
        if (exkey == 8) {
            return -9;
        }

        switch (exkey) {
        case 1:
            return Canvas.KEY_NUM1;

        case 2:
            return Canvas.KEY_NUM4;

        case 5:
            return Canvas.KEY_NUM6;

        case 6:
            return Canvas.KEY_NUM8;

        // 36 gives -7 in compactMode; otherwise it shares the 71 rule, giving KEY_POUND on a full
        // keyboard outside compactMode.
        case 36:
            if (GameCanvas.compactMode) {
                return -7;
            }
            // falls through
        case 71:
            if (!GameCanvas.phoneKeypad && !GameCanvas.compactMode) {
                return Canvas.KEY_POUND;
            }
            break;

        default:
            break;
        }

        final int key = Keypad.map(exkey, 257);

        switch (key) {
        case '\n':
            if (GameCanvas.compactMode) {
                return -6;
            }
            break;

        // On a full keyboard outside compactMode '#' and '@' act as soft keys -6 and -7; elsewhere
        // '#' is KEY_POUND.
        case '#':
            if (!GameCanvas.phoneKeypad && !GameCanvas.compactMode) {
                return -6;
            }
            return Canvas.KEY_POUND;

        case '*':
            return Canvas.KEY_STAR;

        case '0':
            return Canvas.KEY_NUM0;

        case '1':
            return Canvas.KEY_NUM1;

        case '2':
            return Canvas.KEY_NUM2;

        case '3':
            return Canvas.KEY_NUM3;

        case '4':
            return Canvas.KEY_NUM4;

        case '5':
            return Canvas.KEY_NUM5;

        case '6':
            return Canvas.KEY_NUM6;

        case '7':
            return Canvas.KEY_NUM7;

        case '8':
            return Canvas.KEY_NUM8;

        case '9':
            return Canvas.KEY_NUM9;

        case '@':
            if (!GameCanvas.phoneKeypad && !GameCanvas.compactMode) {
                return -7;
            }
            return exkey;

        default:
            break;
        }

        return exkey;
    }

    /**
     * Load the soft key and icon images from /icon_softkey.png.
     */
    public static void loadSoftKeyImages() {
        try {
            // All images come from one sheet; the soft key pair depends on compactMode, then
            // phoneKeypad, and a failure is printed and leaves later images unset.
            Image img = Image.createImage("/icon_softkey.png");

            if (compactMode) {
                softKeyLeftImage = Image.createImage(img, 37, 30, 11, 18, 0);
                softKeyRightImage = Image.createImage(img, 25, 30, 11, 18, 0);
            } else if (phoneKeypad) {
                softKeyLeftImage = Image.createImage(img, 1, 15, 19, 14, 0);
                softKeyRightImage = Image.createImage(img, 22, 15, 19, 14, 0);
            } else {
                softKeyLeftImage = Image.createImage(img, 1, 30, 11, 18, 0);
                softKeyRightImage = Image.createImage(img, 13, 30, 11, 18, 0);
            }

            keyIconImageA = Image.createImage(img, 0, 49, 17, 24, 0);
            keyIconImageB = Image.createImage(img, 17, 49, 17, 24, 0);
            keyIconImageD = Image.createImage(img, 37, 30, 11, 18, 0);
            keyIconImageE = Image.createImage(img, 37, 49, 11, 18, 0);

            keyIconImageC = Image.createImage(img, 1, 106, 15, 14, 0);
            keyIconImages = new Image[3];
            keyIconImages[0] = Image.createImage(img, 1, 74, 31, 31, 0);
            keyIconImages[1] = Image.createImage(img, 33, 74, 24, 24, 0);
            keyIconImages[2] = Image.createImage(img, 33, 99, 18, 18, 0);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void drawImageRegion(Graphics g, Image img, int xSrc,
            int ySrc, int w, int h, int transform, int xDest, int yDest,
            int anchor) {
        if (!needsClipFix) {
            g.drawRegion(img, xSrc, ySrc, w, h, transform, xDest, yDest,
                    anchor);
        } else {
            // 不带变换时用裁剪区域加drawImage代替drawRegion
            if (transform == 0) {
                // HCENTER|TOP becomes a top-left anchor by moving x left by half the width, since
                // the clip below is placed from xDest.
                if (anchor == (Graphics.HCENTER | Graphics.TOP)) {
                    xDest -= w / 2;

                    anchor = 0;
                }

                int oldClipx = g.getClipX();
                int oldClipy = g.getClipY();
                int oldClipwidth = g.getClipWidth();
                int oldClipheight = g.getClipHeight();

                // Example: source (20, 10), size 16x16, to (100, 50): the clip becomes (100, 50,
                // 16, 16) within the current clip and the whole image is drawn at (80, 40), so
                // source pixel (20, 10) lands at (100, 50).
                setClipRect(g, xDest, yDest, w, h);

                g.drawImage(img, xDest - xSrc, yDest - ySrc, anchor);

                g.setClip(oldClipx, oldClipy, oldClipwidth, oldClipheight);
            } else {
                g.drawRegion(img, xSrc, ySrc, w, h, transform, xDest, yDest,
                        anchor);
            }
        }
    }

    // 与当前裁剪区域取交集
    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        int oldClipx = g.getClipX();
        int oldClipy = g.getClipY();
        int oldClipwidth = g.getClipWidth();
        int oldClipheight = g.getClipHeight();

        // Example: clip (0, 0, 240, 320) and request (-10, 300, 50, 50) give (0, 300, 40, 20).
        g.setClip(Math.max(oldClipx, x), Math.max(oldClipy, y),
                Math.min(oldClipx + oldClipwidth, x + w)
                        - Math.max(oldClipx, x),
                Math.min(oldClipy + oldClipheight, y + h)
                        - Math.max(oldClipy, y));
    }

    public static void drawRgbOffset(Graphics g, int[] rgbData, int offset,
            int scanlength, int x, int y, int width, int height,
            boolean processAlpha) {
        // Negative origins are drawn by translating, drawing at 0,0 and translating back.
        if (x >= 0 && y >= 0) {
            g.drawRGB(rgbData, offset, scanlength, x, y, width, height,
                    processAlpha);
        } else {
            // 负坐标时先平移再绘制
            g.translate(x, y);
            g.drawRGB(rgbData, offset, scanlength, 0, 0, width, height,
                    processAlpha);
            g.translate(-x, -y);
        }
    }

    public static void drawDebugOverlay(Graphics g) {
        // elapsed is time since the previous overlay, so 40 ms shows 1000 / 40 = 25 FPS, and 0 ms
        // counts as 1.
        long elapsed = System.currentTimeMillis() - lastFrameTime;

        int origClipx = g.getClipX();
        int origClipy = g.getClipY();
        int origClipw = g.getClipWidth();
        int origCliph = g.getClipHeight();
        int origColor = g.getColor();
        Font origFont = g.getFont();

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);

        // Clips to one row per line, at least one row, so the full-screen fill below only blacks
        // out that strip.
        g.setClip(0, 0, screenWidth, (debugLines.size() == 0 ? 1
                : debugLines.size())
                * (font.getHeight() + 2));

        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setFont(font);
        g.setColor(0xFFFFFF);
        if (debugLines.size() > 0) {
            for (int i = 0; i < debugLines.size(); i++) {
                g.drawString((String) debugLines.elementAt(i), 0, i
                        * (font.getHeight() + 2), 0);
            }
        }

        // fps
        g.setColor(0x0000AA);
        // The FPS box covers the right fifth of the screen width.
        g.fillRect(screenWidth - (screenWidth / 5), 0, screenWidth, font
                .getHeight() + 2);

        g.setColor(0xFFFF00);
        g.drawString("FPS: " + (1000 / (elapsed == 0 ? 1 : elapsed)),
                (screenWidth - (screenWidth / 5)) + 2, 0, 0);

        // Restores the caller's clip, colour and font.
        g.setClip(origClipx, origClipy, origClipw, origCliph);
        g.setColor(origColor);
        g.setFont(origFont);

        lastFrameTime = System.currentTimeMillis();
    }

    public int getGameAction(int arg0) {

        // On 81 and 82, '0' has no game action and '5' is FIRE; other codes use the standard
        // mapping.
        if (deviceModel == 81 || deviceModel == 82) {
            if (arg0 == '0') {
                return 0;
            }
            if (arg0 == '5') {
                return Canvas.FIRE;
            }
        }

        return super.getGameAction(arg0);
    }

    // 重新读取流并解压到内存中
    public static InputStream gunzipStream(InputStream is) {
        InputStream ret = null;

        try {
            // Rewinds first, so the stream must be able to reset to its start; the whole
            // decompressed data is then read into memory.
            is.reset();

            DataInputStream dis = null;

            dis = new DataInputStream(new GZIPInputStream(is, 250000));

            int first = dis.read();

            // Sizes the array from available() after the first byte, so it relies on the stream
            // reporting all remaining bytes; any exception returns null, and on success the source
            // stream is closed.
            byte[] arr = new byte[1 + dis.available()];

            arr[0] = (byte) (first & 0xff);

            dis.readFully(arr, 1, arr.length - 1);

            ret = new ByteArrayInputStream(arr);

            is.close();

            dis = null;

        } catch (Exception ex) {
            ret = null;
        }

        return ret;
    }

}
