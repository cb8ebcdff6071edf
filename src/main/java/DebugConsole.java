/*
 * Static helpers over state kept in GameLoopCanvas. They cover key queries, fixed-point angle and
 * trigonometry helpers, a seeded random source, an on-screen debug log, a buffered file log and a
 * URL launch that can end the MIDlet. Key queries read either per-key state arrays or press, hold
 * and release bitmasks, as Config2.keyStateArrays selects. The trigonometry helpers rest on a
 * quarter-wave table loaded from a resource pack. The screen log lives in logLines and logCount:
 * appendDebugLog fills it, updateConsole scrolls or clears it, and drawDebugConsole paints it
 * while consolePaused is set. loadSineTables must run before any sinLookup caller, and seedRandom
 * before randomInRange, since each reads a field the other creates.
 */
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class DebugConsole {
    /**
     * Stores the URL in GameLoopCanvas.pendingUrl, where finishLaunch reads it. With
     * launchInThread the rest runs on a new thread with an ExitTask; otherwise finishLaunch runs
     * inline unless skipLaunch is set, in which case the URL only stays pending and keyHeld stays
     * true.
     */
    static final void launchUrl(String url) {
        GameLoopCanvas.keyHeld = true;
        GameLoopCanvas.pendingUrl = url;
        if (Config2.launchInThread) {
            (new Thread(new ExitTask())).start();
        } else if (!Config2.skipLaunch) {
            finishLaunch();
        }
    }

    /**
     * True while the key is down: in array mode any positive state counts, in mask mode its bit in
     * heldMask. Mask mode needs index below 32, because Java uses only the low five bits of an int
     * shift count, so 1 << 32 tests bit 0 again.
     */
    public static boolean isFlagSet(int index) {
        if (Config2.keyStateArrays) {
            return GameLoopCanvas.keyStates[index] > 0;
        }
        return (GameLoopCanvas.heldMask & (1 << index)) != 0;
    }

    // sine table lookup shifted by a quarter turn
    static final int fixedSinOf(int index) {
        // Example: index 0 reads sinTable[ANG90], the last entry of the quarter table, and index
        // ANG90 reads sinTable[0].
        return sinLookup(GameLoopCanvas.ANG90 - index);
    }

    /**
     * Converts an integer to fixed point by shifting left; with a shift of 8, 3 becomes 768, and
     * large values lose their top bits to overflow.
     */
    static final int toFixed(int value) {
        return value << Config2.fixedShift;
    }

    /**
     * Only stores GameLoopCanvas.sleepMs when Config2.customSleep is on; otherwise the value is
     * dropped.
     */
    static final void setCurrentValue(int value) {
        if (Config2.customSleep) {
            GameLoopCanvas.sleepMs = value;
        }
    }

    /**
     * Scans from keyCount - 1 down to 0 and returns the first hit, so when several keys are down
     * the highest index wins; -1 means none.
     */
    public static int lastSetIndex() {
        if (Config2.keyStateArrays) {
            for (int i = GameLoopCanvas.keyCount; --i >= 0; ) {
                if (GameLoopCanvas.keyStates[i] > 0) {
                    return i;
                }
            }
            return -1;
        }
        for (int j = GameLoopCanvas.keyCount; --j >= 0; ) {
            if ((GameLoopCanvas.heldMask & (1 << j)) != 0) {
                return j;
            }
        }
        return -1;
    }

    /**
     * In array mode only a state of exactly 1 counts, so larger positive states, which isFlagSet
     * still reports as held, do not; in mask mode the pressedMask bit is tested.
     */
    public static boolean isSingle(int index) {
        if (Config2.keyStateArrays) {
            return GameLoopCanvas.keyStates[index] == 1;
        }
        return (GameLoopCanvas.pressedMask & (1 << index)) != 0;
    }

    /**
     * With consolePaused clear it only paints a warning banner in the top-left corner. With it set
     * it paints the log window starting at logScroll, then the touch-region outlines. Nothing is
     * drawn when currentGraphics is null.
     */
    static void drawDebugConsole() {
        if (Config2.consoleEnabled) {
            if (!GameLoopCanvas.consolePaused) {
                if (GameLoopCanvas.currentGraphics != null) {
                    String msg = "WARNING: SCREEN CONSOLE SUPPORTED!";
                    GraphicsHelper.setColor(GameLoopCanvas.bgColor);
                    // The background strip is exactly as wide and tall as the banner text, so the
                    // scene stays visible around it.
                    GameLoopCanvas.currentGraphics.fillRect(0, 0, GameLoopCanvas.getFont().stringWidth(msg), GameLoopCanvas.getFont().getHeight());
                    GraphicsHelper.setColor(GameLoopCanvas.fgColor);
                    ByteUtil.drawText(msg, 0, 0, 20);
                }
            } else {
                // Visible entries are [logScroll, min(logScroll + visibleLines, logCount)); with
                // logScroll 5, visibleLines 10 and logCount 12 that is entries 5 to 11.
                int first = GameLoopCanvas.logScroll;
                int end = first + GameLoopCanvas.visibleLines;
                if (GameLoopCanvas.logCount < first + GameLoopCanvas.visibleLines) {
                    end = GameLoopCanvas.logCount;
                }
                // end was computed before this append, so the note added to an empty log only
                // appears on the next draw.
                if (GameLoopCanvas.logCount == 0) {
                    appendDebugLog("All debug log slots are emtpy!");
                }
                int lineY;
                if (GameLoopCanvas.currentGraphics != null) {
                    int lineX = 0;
                    lineY = 0;
                    for (int entryIdx = first; entryIdx < end; entryIdx++) {
                        String chunk = "";
                        // Each entry is shown as its index in brackets followed by its text in
                        // single quotes.
                        String baseText = (new StringBuffer()).append("[").append(entryIdx).append("]='").append(GameLoopCanvas.logLines[entryIdx]).append("'").toString();
                        // The dt suffix is the gap in ms to the previous array entry, which needs
                        // logTimes filled for both; entry 0 has no predecessor and gets no suffix.
                        if (GameLoopCanvas.logTimestamps && entryIdx > 0) {
                            long diff = GameLoopCanvas.logTimes[entryIdx] - GameLoopCanvas.logTimes[entryIdx - 1];
                            baseText = (new StringBuffer()).append(baseText).append(",dt=").append(diff).append("ms").toString();
                        }
                        char[] chars = baseText.toCharArray();
                        lineX = 0;
                        // wrap the entry at the screen width
                        for (int cIdx = 0; cIdx < chars.length; cIdx++) {
                            int charWidth = GameLoopCanvas.getFont().charWidth(chars[cIdx]);
                            // Config2.defaultWidth is the wrap limit. A character that would cross
                            // it first flushes the finished chunk, drawn on a background strip
                            // exactly as wide as the chunk, and starts a new line.
                            if (lineX + charWidth > Config2.defaultWidth) {
                                GraphicsHelper.setColor(GameLoopCanvas.bgColor);
                                GameLoopCanvas.currentGraphics.fillRect(0, lineY, lineX, GameLoopCanvas.getFont().getHeight());
                                GraphicsHelper.setColor(GameLoopCanvas.fgColor);
                                ByteUtil.drawText(chunk, 0, lineY, 20);
                                chunk = "";
                                lineX = 0;
                                lineY += GameLoopCanvas.getFont().getHeight();
                            }
                            chunk = (new StringBuffer()).append(chunk).append(chars[cIdx]).toString();
                            lineX += charWidth;
                        }
                        // The last partial line of the entry is drawn the same way, and lineY
                        // moves down one font height so the next entry starts on a fresh line.
                        GraphicsHelper.setColor(GameLoopCanvas.bgColor);
                        GameLoopCanvas.currentGraphics.fillRect(0, lineY, lineX, GameLoopCanvas.getFont().getHeight());
                        GraphicsHelper.setColor(GameLoopCanvas.fgColor);
                        ByteUtil.drawText(chunk, 0, lineY, 20);
                        lineY += GameLoopCanvas.getFont().getHeight();
                    }
                    // Outlines each touch region in the foreground colour, showing the tap zones
                    // that updateConsole tests.
                    if (Config2.touchRegionsEnabled) {
                        for (int regIdx = 0; regIdx < GameLoopCanvas.touchRegions.length; regIdx++) {
                            int rx = GameLoopCanvas.touchRegions[regIdx][0];
                            int ry = GameLoopCanvas.touchRegions[regIdx][1];
                            int rw = GameLoopCanvas.touchRegions[regIdx][2];
                            int rh = GameLoopCanvas.touchRegions[regIdx][3];
                            GraphicsHelper.setColor(GameLoopCanvas.fgColor);
                            GraphicsHelper.drawRect(rx, ry, rw, rh);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes every buffered file-log line to a new text file in the directory named by the
     * fileconn.dir.photos property. It does so only when the FileConnection optional package
     * reports a version.
     */
    static void flushLogToFile() {
        if (Config2.fileLogEnabled) {
            try {
                if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
                    String rootUrl = System.getProperty("fileconn.dir.photos");
                    FileConnection probe = (FileConnection) Connector.open(rootUrl);
                    if (!probe.exists()) {
                        appendDebugLog("Filelog. Write to file: couldn't open photo dir");
                    } else {
                        Date now = new Date(System.currentTimeMillis());
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(now);
                        // Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH,
                        // HOUR_OF_DAY, MINUTE and SECOND. MONTH counts from 0 and no field is
                        // zero-padded, and two flushes within the same second build the same name.
                        String timestamp = "" + cal.get(1);
                        timestamp = timestamp + "." + cal.get(2);
                        timestamp = timestamp + "." + cal.get(5);
                        timestamp = timestamp + "_" + cal.get(11);
                        timestamp = timestamp + "." + cal.get(12);
                        timestamp = timestamp + "." + cal.get(13);
                        // Mode 3 is Connector.READ_WRITE, needed to create and then write the
                        // file.
                        FileConnection conn = (FileConnection) Connector.open((new StringBuffer()).append(rootUrl).append("/log_").append(timestamp).append(".txt").toString(), 3);
                        if (!conn.exists()) {
                            conn.create();
                        }
                        DataOutputStream dos = conn.openDataOutputStream();
                        for (int logIdx = 0; logIdx < GameLoopCanvas.fileLogCount; logIdx++) {
                            // getBytes() uses the platform default encoding, and each line ends
                            // with a single newline.
                            dos.write((new StringBuffer()).append(GameLoopCanvas.fileLogLines[logIdx]).append("\n").toString().getBytes());
                        }
                        dos.close();
                        conn.close();
                    }
                }
            } catch (Exception ex) {
                // On any failure the error goes to the screen log and the console switches to its
                // log view so it can be read at once.
                if (Config2.consoleEnabled) {
                    appendDebugLog("Filelog. Write to file failed");
                    appendDebugLog(ex.toString());
                    setConsolePaused();
                }
            }
            // The count is reset in every case, including when the package is absent or the write
            // fails, so those buffered lines are lost.
            GameLoopCanvas.fileLogCount = 0;
        }
    }

    /**
     * Returns the highest newly pressed index, or -1. In array mode that is a state of exactly 1,
     * in mask mode a pressedMask bit, and an empty mask skips the scan.
     */
    public static int lastIndexOfOne() {
        if (Config2.keyStateArrays) {
            for (int idx = GameLoopCanvas.keyCount; --idx >= 0; ) {
                if (GameLoopCanvas.keyStates[idx] == 1) {
                    return idx;
                }
            }
            return -1;
        }
        if (GameLoopCanvas.pressedMask == 0) {
            return -1;
        }
        int itr = GameLoopCanvas.keyCount;
        while (--itr >= 0) {
            if ((GameLoopCanvas.pressedMask & (1 << itr)) != 0) {
                return itr;
            }
        }
        return -1;
    }

    static void initConsoleIfEnabled() {
        if (Config2.consoleEnabled) {
            initConsole();
        }
    }

    static void drawSpriteSimple(ClipState img, int pivotX, int pivotY, int tileW, int tileH, boolean negative) {
    }

    /**
     * Converts angle steps to degrees, multiplying before the shift so precision survives; with
     * angleBits 10, 256 gives 92160 >> 10 = 90.
     */
    static final int indexToAngle(int index) {
        return (index * 360) >> Config2.angleBits;
    }

    /**
     * Only stores GameLoopCanvas.limitCountdown; clearTargetIndex uses -1.
     */
    static final void setTargetIndex(int index) {
        GameLoopCanvas.limitCountdown = index;
    }

    /**
     * Sends the message to the screen log, the file log, both or neither, each decided by its own
     * pair of Config2 flags.
     */
    static void logMessage(String message) {
        if (Config2.consoleEnabled && Config2.screenLogEnabled) {
            appendDebugLog(message);
        }
        if (Config2.fileLogEnabled && Config2.fileLogMessagesEnabled) {
            appendFileLog(message);
        }
    }

    static void logNoopFlag(boolean maybeTrue, String message) {
    }

    /**
     * Clears both current and previous-frame key state in whichever representation is active; in
     * array mode nothing happens until both arrays exist.
     */
    public static void resetFlags() {
        if (Config2.keyStateArrays) {
            if (GameLoopCanvas.keyStates != null && GameLoopCanvas.keyStatesPrev != null) {
                for (int idx = 0; idx < GameLoopCanvas.keyCount; idx++) {
                    GameLoopCanvas.keyStates[idx] = 0;
                    GameLoopCanvas.keyStatesPrev[idx] = 0;
                }
            }
        } else {
            GameLoopCanvas.pressedMask = GameLoopCanvas.releasedMask = GameLoopCanvas.heldMask = 0;
            GameLoopCanvas.prevPressedMask = GameLoopCanvas.prevReleasedMask = GameLoopCanvas.prevHeldMask = 0;
        }
    }

    /**
     * With this set, drawDebugConsole shows the log instead of the banner and updateConsole lets
     * its scroll and clear actions act.
     */
    static void setConsolePaused() {
        GameLoopCanvas.consolePaused = true;
    }

    /**
     * Replaces both maps with empty tables, dropping any earlier entries; putCacheValue needs them
     * to exist.
     */
    public static void initHashtables() {
        GameLoopCanvas.softKeyMap = new Hashtable();
        GameLoopCanvas.keyMap = new Hashtable();
    }

    static final void clearTargetIndex() {
        setTargetIndex(-1);
    }

    /**
     * Converts degrees to angle steps, multiplying before dividing; with ANG360 1024, 90 gives
     * 92160 / 360 = 256, and results truncate toward zero.
     */
    static final int angleToIndex(int angle) {
        return (angle * GameLoopCanvas.ANG360) / 360;
    }

    /**
     * Allocates fresh arrays and zeroes the count and scroll, so every call also discards all
     * logged entries. appendDebugLog relies on this when the log is full, and updateConsole for
     * its clear action.
     */
    static void initConsole() {
        if (Config2.consoleEnabled) {
            System.out.println("WARNING: SCREEN CONSOLE SUPPORTED!");
            GameLoopCanvas.logLines = new String[GameLoopCanvas.logCapacity];
            if (GameLoopCanvas.logTimestamps) {
                GameLoopCanvas.logTimes = new long[GameLoopCanvas.logCapacity];
            }
            GameLoopCanvas.logScroll = 0;
            GameLoopCanvas.logCount = 0;
            if (Config2.touchRegionsEnabled) {
                // Four 50 by 50 squares in the corners of the default screen: 0 top-left, 1
                // top-right, 2 bottom-right, 3 bottom-left. updateConsole uses 0 to toggle the
                // view, 1 to scroll up, 2 to scroll down and 3 to clear.
                GameLoopCanvas.touchRegions = new int[4][4];
                GameLoopCanvas.touchRegions[0] = new int[]{0, 0, 50, 50};
                GameLoopCanvas.touchRegions[1] = new int[]{Config2.defaultWidth - 50, 0, 50, 50};
                GameLoopCanvas.touchRegions[2] = new int[]{Config2.defaultWidth - 50, Config2.defaultHeight - 50, 50, 50};
                GameLoopCanvas.touchRegions[3] = new int[]{0, Config2.defaultHeight - 50, 50, 50};
            }
        }
    }

    /**
     * Returns the highest index whose press ended, or -1. That is a negative state in array mode
     * or a releasedMask bit in mask mode, and an empty mask skips the scan.
     */
    public static int lastIndexOfNegative() {
        if (Config2.keyStateArrays) {
            for (int pos = GameLoopCanvas.keyCount; --pos >= 0; ) {
                if (GameLoopCanvas.keyStates[pos] < 0) {
                    return pos;
                }
            }
            return -1;
        }
        if (GameLoopCanvas.releasedMask == 0) {
            return -1;
        }
        int loopPos = GameLoopCanvas.keyCount;
        while (--loopPos >= 0) {
            if ((GameLoopCanvas.releasedMask & (1 << loopPos)) != 0) {
                return loopPos;
            }
        }
        return -1;
    }

    static void drawSpriteScaled(ClipState img, int pivotX, int pivotY, int scaleA, int scaleB, int scaleC, boolean negative) {
    }

    /**
     * Adds half a unit before shifting, so halves round up: with a shift of 8, 640 becomes 3 and
     * -640 becomes -2, because the arithmetic shift floors. fixedShift must be at least 1, or the
     * half term becomes 1 << -1.
     */
    static final int fixedRound(int fixedVal) {
        return (fixedVal + (1 << (Config2.fixedShift - 1))) >> Config2.fixedShift;
    }

    /**
     * The pack is opened before objects are read and finished after. Each object is cast to int[],
     * and a negative index sets that table to null instead of reading it.
     */
    static void loadSineTables(String packFile, int sinIndex, int cosIndex) {
        LzmaDecoder.openResource(packFile);
        if (sinIndex >= 0) {
            GameLoopCanvas.sinTable = (int[]) LzmaDecoder.getObject(sinIndex);
        } else {
            GameLoopCanvas.sinTable = null;
        }
        if (cosIndex >= 0) {
            GameLoopCanvas.cosTable = (int[]) LzmaDecoder.getObject(cosIndex);
        } else {
            GameLoopCanvas.cosTable = null;
        }
        LzmaDecoder.finish();
    }

    static void unusedLog(String message) {
    }

    // the table holds one quarter wave; other quadrants are mirrored from it
    static int sinLookup(int angle) {
        // Negative angles are folded to their absolute value, then masked to one turn, so ANG360
        // must be a power of two. The table needs ANG90 + 1 entries, since index ANG90 itself is
        // read. With ANG360 1024 and ANG90 256: 300 reads -table[212], 600 reads -table[88], and
        // 900 reads table[124].
        if (angle < 0) {
            angle *= -1;
        }
        angle &= GameLoopCanvas.ANG360 - 1;
        if (angle <= GameLoopCanvas.ANG90) {
            return GameLoopCanvas.sinTable[angle];
        } else if (angle < GameLoopCanvas.ANG180) {
            int q2_mirror = GameLoopCanvas.ANG180 - angle;
            return -GameLoopCanvas.sinTable[q2_mirror];
        } else if (angle <= GameLoopCanvas.ANG270) {
            int q3_mirror = angle - GameLoopCanvas.ANG180;
            return -GameLoopCanvas.sinTable[q3_mirror];
        } else {
            int q4_mirror = GameLoopCanvas.ANG360 - angle;
            return GameLoopCanvas.sinTable[q4_mirror];
        }
    }

    /**
     * Floor of log base 2, found by counting how far n can shift before it reaches 1; 10 gives 3
     * because 10 >> 3 is 1. Any n of 1 or less, negatives included, gives 0.
     */
    static int log2(int n) {
        int q = 0;
        while (n >> q > 1) {
            ++q;
        }
        return q;
    }

    /**
     * Reuses the one generator when it exists, so the same seed always replays the same sequence.
     */
    static final void seedRandom(long seed) {
        if (GameLoopCanvas.random == null) {
            GameLoopCanvas.random = new Random(seed);
        } else {
            GameLoopCanvas.random.setSeed(seed);
        }
    }

    /**
     * For high above low the result lies in [low, high): the raw value is made non-negative and
     * reduced modulo the span, e.g. low 3, high 7, raw 10 gives 3 + 10 % 4 = 5. Equal bounds
     * return that bound without drawing a number.
     */
    static int randomInRange(int low, int high) {
        if (high != low) {
            int nextVal = GameLoopCanvas.random.nextInt();
            if (nextVal < 0) {
                nextVal *= -1;
            }
            return low + nextVal % (high - low);
        } else {
            return high;
        }
    }

    /**
     * Writes value under key in softKeyMap or keyMap, as soft chooses; an existing entry for the
     * key is removed first, so each key holds only the latest value.
     */
    public static void putCacheValue(boolean soft, int key, int value) {
        Object previous = null;
        Integer keyObj = new Integer(key);
        Hashtable table;
        if (soft) {
            table = GameLoopCanvas.softKeyMap;
        } else {
            table = GameLoopCanvas.keyMap;
        }
        if ((Integer) table.get(keyObj) != null) {
            table.remove(keyObj);
        }
        table.put(keyObj, new Integer(value));
    }

    /**
     * A long hold on key index 17 or on touch region 0 flips consolePaused. While it is set, the
     * scroll and clear actions move or reset the log. Touch regions are built on first use when
     * missing.
     */
    static void updateConsole() {
        if (Config2.consoleEnabled) {
            if (Config2.touchRegionsEnabled && GameLoopCanvas.touchRegions == null) {
                initConsole();
            }
            int pressed = lastIndexOfOne();
            // A touch in region 0 counts as key 17 for the press here and for the hold below.
            if (Config2.touchRegionsEnabled && RenderStateHelper.isSlotActive() && RenderStateHelper.checkRect(GameLoopCanvas.touchRegions[0])) {
                pressed = 17;
            }
            // A new press restarts the hold timer from now, so time before the press is not
            // counted; holdMillis is zeroed only when not in log view.
            if (pressed == 17) {
                GameLoopCanvas.lastTickMillis = System.currentTimeMillis();
                if (!GameLoopCanvas.consolePaused) {
                    GameLoopCanvas.holdMillis = 0L;
                }
            }
            int held = lastSetIndex();
            if (Config2.touchRegionsEnabled && RenderStateHelper.isSlotSet() && RenderStateHelper.checkRect(GameLoopCanvas.touchRegions[0])) {
                held = 17;
            }
            // holding the toggle for more than two seconds switches the console
            if (held == 17) {
                long now = System.currentTimeMillis();
                // Hold time adds the wall-clock gaps between calls. At one call per 100 ms the
                // total passes 2000 on the 21st held call after the press, flips the view and
                // starts again, so a long hold keeps toggling every two seconds.
                GameLoopCanvas.holdMillis = GameLoopCanvas.holdMillis + (now - GameLoopCanvas.lastTickMillis);
                GameLoopCanvas.lastTickMillis = now;
                if (GameLoopCanvas.holdMillis > 2000L) {
                    GameLoopCanvas.consolePaused = !GameLoopCanvas.consolePaused;
                    GameLoopCanvas.holdMillis = 0L;
                }
            } else {
                GameLoopCanvas.holdMillis = 0L;
            }
            // The negated nested tests pick action 1 from key 1, 8 or region 1, else action 2 from
            // key 2, 14 or region 2, else action 3 from key 3, 10 or region 3, so the lowest
            // action wins. Regions 1 and 2 accept an active or a set slot, region 3 only an active
            // one; -1 means no action.
            GameLoopCanvas.scrollAction = -1;
            if (held != 1 && held != 8 && (!Config2.touchRegionsEnabled || !RenderStateHelper.isSlotActive() && !RenderStateHelper.isSlotSet() || !RenderStateHelper.checkRect(GameLoopCanvas.touchRegions[1]))) {
                if (held != 2 && held != 14 && (!Config2.touchRegionsEnabled || !RenderStateHelper.isSlotActive() && !RenderStateHelper.isSlotSet() || !RenderStateHelper.checkRect(GameLoopCanvas.touchRegions[2]))) {
                    if (held == 3 || held == 10 || Config2.touchRegionsEnabled && RenderStateHelper.isSlotActive() && RenderStateHelper.checkRect(GameLoopCanvas.touchRegions[3])) {
                        GameLoopCanvas.scrollAction = 3;
                    }
                } else {
                    GameLoopCanvas.scrollAction = 2;
                }
            } else {
                GameLoopCanvas.scrollAction = 1;
            }
            // Scrolling acts on every call while the key is held, one entry each time, within [0,
            // logCount - visibleLines]; action 3 empties the log.
            if (GameLoopCanvas.consolePaused) {
                if (GameLoopCanvas.scrollAction == 1) {
                    if (GameLoopCanvas.logScroll > 0) {
                        GameLoopCanvas.logScroll--;
                    }
                } else if (GameLoopCanvas.scrollAction == 2) {
                    if (GameLoopCanvas.logScroll + GameLoopCanvas.visibleLines < GameLoopCanvas.logCount) {
                        GameLoopCanvas.logScroll++;
                    }
                } else if (GameLoopCanvas.scrollAction == 3) {
                    initConsoleIfEnabled();
                }
            }
        }
    }

    /**
     * Adds one entry, building the console on first use. A full log is not trimmed: initConsole
     * empties it and the new entry becomes entry 0. The timestamp is stored under the same index
     * as the text, before the count moves on.
     */
    static void appendDebugLog(Object oo) {
        if (Config2.consoleEnabled) {
            if (GameLoopCanvas.logLines == null) {
                initConsole();
            }
            if (GameLoopCanvas.logCount == GameLoopCanvas.logCapacity) {
                initConsole();
            }
            if (GameLoopCanvas.logTimestamps) {
                GameLoopCanvas.logTimes[GameLoopCanvas.logCount] = System.currentTimeMillis();
            }
            GameLoopCanvas.logLines[GameLoopCanvas.logCount++] = oo.toString();
            // With logWraps, when the newest entry falls below the window the window moves down
            // one line, so fresh entries stay in view.
            if (GameLoopCanvas.logWraps && GameLoopCanvas.logCount - GameLoopCanvas.logScroll > GameLoopCanvas.visibleLines) {
                GameLoopCanvas.logScroll++;
                return;
            }
        }
    }

    /**
     * Buffers a line for flushLogToFile in a 300-line array made on first use. A full buffer is
     * written out first, which also resets the count, so no line overwrites another.
     */
    static void appendFileLog(Object text) {
        if (Config2.fileLogEnabled) {
            if (GameLoopCanvas.fileLogLines == null) {
                GameLoopCanvas.fileLogLines = new String[300];
            }
            if (GameLoopCanvas.fileLogCount == GameLoopCanvas.fileLogLines.length) {
                flushLogToFile();
            }
            synchronized (GameLoopCanvas.fileLogLines) {
                GameLoopCanvas.fileLogLines[GameLoopCanvas.fileLogCount++] = text.toString();
            }
        }
    }

    /**
     * Opens any pending URL through the MIDlet's platformRequest, ignoring failures. It then
     * optionally waits two seconds, and optionally halts the game and tells the platform the
     * MIDlet is destroyed.
     */
    static final void finishLaunch() {
        GameLoopCanvas.keyHeld = false;
        if (GameLoopCanvas.pendingUrl != null) {
            try {
                GameLoopCanvas.midlet.platformRequest(GameLoopCanvas.pendingUrl);
            } catch (Exception e) {
            }
        }
        if (Config2.sleepAfterLaunch) {
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {
            }
        }
        if (Config2.destroyAfterLaunch) {
            GameLoopCanvas.halt();
            GameLoopCanvas.midlet.notifyDestroyed();
        }
    }

    // degrees to angle steps (1 << angleBits steps a turn)
    static final int degreesToAngle(int degrees) {
        // With angleBits 10, 90 gives 92160 / 360 = 256; shifting before dividing keeps precision,
        // and results truncate toward zero.
        return (degrees << Config2.angleBits) / 360;
    }

    // sinLookup reads the quarter cosine table
    static final int fixedCosOf(int angle) {
        return sinLookup(angle);
    }

    static final int waveLookup(int angle) {
        return fixedSinOf(angle);
    }

    // the math tables: the quarter cosine table and the tangent table of a pack
    static void loadTable(String packFile, int cosIndex, int tanIndex) {
        // The second index fills GameLoopCanvas.sinTable, the table sinLookup reads, and the third
        // fills cosTable.
        loadSineTables(packFile, cosIndex, tanIndex);
    }

    /**
     * Same bounds as randomInRange: [low, high) when high is above low.
     */
    static int random(int low, int high) {
        return randomInRange(low, high);
    }

    // key state of this frame (GameLoopCanvas.beginFrame)
    static boolean isKeyDown(int index) {
        return isFlagSet(index);
    }

    static boolean isKeyPressed(int index) {
        return isSingle(index);
    }

    /**
     * A negative array state or a releasedMask bit; in mask mode index must stay below 32.
     */
    static boolean isKeyReleased(int index) {
        if (Config2.keyStateArrays) {
            return GameLoopCanvas.keyStates[index] < 0;
        }
        return (GameLoopCanvas.releasedMask & (1 << index)) != 0;
    }

    // a key held down, -1 when none
    static int currentKey() {
        return lastSetIndex();
    }

    // a key whose press ended this frame, -1 when none
    static int pressedKey() {
        return lastIndexOfNegative();
    }

    static void clearKeys() {
        resetFlags();
    }

    /**
     * An interrupt is swallowed, so the call may return before ms have elapsed.
     */
    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void log(String message) {
        logMessage(message);
    }

    // marks a point of the frame in the console log
    static void checkpoint() {
        // The value is wall-clock milliseconds, so the difference between two checkpoints gives
        // the time between them.
        logMessage("checkpoint t=" + System.currentTimeMillis());
    }

    // the console's own keys (hold # to show it, scroll, clear)
    static void poll() {
        // Hold timing uses wall-clock time, so the toggle delay does not depend on how often this
        // is called, but each call while a scroll key is held moves one entry.
        updateConsole();
    }
}
