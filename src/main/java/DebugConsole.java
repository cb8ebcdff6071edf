import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class DebugConsole {
    static final void launchUrl(String url) {
        ActionController.keyHeld = true;
        ActionController.pendingUrl = url;
        if (Config2.launchInThread) {
            (new Thread(new ExitTask())).start();
        } else if (!Config2.skipLaunch) {
            finishLaunch();
        }
    }

    public static boolean isFlagSet(int index) {
        if (Config2.keyArrayMode) {
            return ActionController.keyStates[index] > 0;
        }
        return (ActionController.heldMask & (1 << index)) != 0;
    }

    // sine table lookup shifted by a quarter turn
    static final int fixedSinOf(int index) {
        return sinLookup(ActionController.quarterIndex - index);
    }

    static final int toFixed(int value) {
        return value << Config2.fixedShift;
    }

    static final void setCurrentValue(int value) {
        if (Config2.sleepEnabled) {
            ActionController.sleepMs = value;
        }
    }

    public static int lastSetIndex() {
        if (Config2.keyArrayMode) {
            for (int i = ActionController.keyCount; --i >= 0; ) {
                if (ActionController.keyStates[i] > 0) {
                    return i;
                }
            }
            return -1;
        }
        for (int j = ActionController.keyCount; --j >= 0; ) {
            if ((ActionController.heldMask & (1 << j)) != 0) {
                return j;
            }
        }
        return -1;
    }

    public static boolean isSingle(int index) {
        if (Config2.keyArrayMode) {
            return ActionController.keyStates[index] == 1;
        }
        return (ActionController.pressedMask & (1 << index)) != 0;
    }

    static void drawDebugConsole() {
        if (Config2.consoleEnabled) {
            if (!ActionController.consolePaused) {
                if (ActionController.currentGraphics != null) {
                    String msg = "WARNING: SCREEN CONSOLE SUPPORTED!";
                    GraphicsHelper.setColor(ActionController.bgColor);
                    ActionController.currentGraphics.fillRect(0, 0, ActionController.getFont().stringWidth(msg), ActionController.getFont().getHeight());
                    GraphicsHelper.setColor(ActionController.fgColor);
                    ByteUtil.drawText(msg, 0, 0, 20);
                }
            } else {
                int first = ActionController.logScroll;
                int end = first + ActionController.visibleLines;
                if (ActionController.logCount < first + ActionController.visibleLines) {
                    end = ActionController.logCount;
                }
                if (ActionController.logCount == 0) {
                    appendDebugLog("All debug log slots are emtpy!");
                }
                int lineY;
                if (ActionController.currentGraphics != null) {
                    int lineX = 0;
                    lineY = 0;
                    for (int entryIdx = first; entryIdx < end; entryIdx++) {
                        String chunk = "";
                        String baseText = (new StringBuffer()).append("[").append(entryIdx).append("]='").append(ActionController.logLines[entryIdx]).append("'").toString();
                        if (ActionController.logTimestamps && entryIdx > 0) {
                            long diff = ActionController.logTimes[entryIdx] - ActionController.logTimes[entryIdx - 1];
                            baseText = (new StringBuffer()).append(baseText).append(",dt=").append(diff).append("ms").toString();
                        }
                        char[] chars = baseText.toCharArray();
                        lineX = 0;
                        // wrap the entry at the screen width
                        for (int cIdx = 0; cIdx < chars.length; cIdx++) {
                            int charWidth = ActionController.getFont().charWidth(chars[cIdx]);
                            if (lineX + charWidth > Config2.screenWidth) {
                                GraphicsHelper.setColor(ActionController.bgColor);
                                ActionController.currentGraphics.fillRect(0, lineY, lineX, ActionController.getFont().getHeight());
                                GraphicsHelper.setColor(ActionController.fgColor);
                                ByteUtil.drawText(chunk, 0, lineY, 20);
                                chunk = "";
                                lineX = 0;
                                lineY += ActionController.getFont().getHeight();
                            }
                            chunk = (new StringBuffer()).append(chunk).append(chars[cIdx]).toString();
                            lineX += charWidth;
                        }
                        GraphicsHelper.setColor(ActionController.bgColor);
                        ActionController.currentGraphics.fillRect(0, lineY, lineX, ActionController.getFont().getHeight());
                        GraphicsHelper.setColor(ActionController.fgColor);
                        ByteUtil.drawText(chunk, 0, lineY, 20);
                        lineY += ActionController.getFont().getHeight();
                    }
                    if (Config2.touchRegionsEnabled) {
                        for (int regIdx = 0; regIdx < ActionController.touchRegions.length; regIdx++) {
                            int rx = ActionController.touchRegions[regIdx][0];
                            int ry = ActionController.touchRegions[regIdx][1];
                            int rw = ActionController.touchRegions[regIdx][2];
                            int rh = ActionController.touchRegions[regIdx][3];
                            GraphicsHelper.setColor(ActionController.fgColor);
                            GraphicsHelper.drawRect(rx, ry, rw, rh);
                        }
                    }
                }
            }
        }
    }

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
                        String timestamp = "" + cal.get(1);
                        timestamp = timestamp + "." + cal.get(2);
                        timestamp = timestamp + "." + cal.get(5);
                        timestamp = timestamp + "_" + cal.get(11);
                        timestamp = timestamp + "." + cal.get(12);
                        timestamp = timestamp + "." + cal.get(13);
                        FileConnection conn = (FileConnection) Connector.open((new StringBuffer()).append(rootUrl).append("/log_").append(timestamp).append(".txt").toString(), 3);
                        if (!conn.exists()) {
                            conn.create();
                        }
                        DataOutputStream dos = conn.openDataOutputStream();
                        for (int logIdx = 0; logIdx < ActionController.fileLogCount; logIdx++) {
                            dos.write((new StringBuffer()).append(ActionController.fileLogLines[logIdx]).append("\n").toString().getBytes());
                        }
                        dos.close();
                        conn.close();
                    }
                }
            } catch (Exception ex) {
                if (Config2.consoleEnabled) {
                    appendDebugLog("Filelog. Write to file failed");
                    appendDebugLog(ex.toString());
                    setConsolePaused();
                }
            }
            ActionController.fileLogCount = 0;
        }
    }

    public static int lastIndexOfOne() {
        if (Config2.keyArrayMode) {
            for (int idx = ActionController.keyCount; --idx >= 0; ) {
                if (ActionController.keyStates[idx] == 1) {
                    return idx;
                }
            }
            return -1;
        }
        if (ActionController.pressedMask == 0) {
            return -1;
        }
        int itr = ActionController.keyCount;
        while (--itr >= 0) {
            if ((ActionController.pressedMask & (1 << itr)) != 0) {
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

    static final int indexToAngle(int index) {
        return (index * 360) >> Config2.angleShift;
    }

    static final void setTargetIndex(int index) {
        ActionController.targetIndex = index;
    }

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

    public static void resetFlags() {
        if (Config2.keyArrayMode) {
            if (ActionController.keyStates != null && ActionController.keyStatesPrev != null) {
                for (int idx = 0; idx < ActionController.keyCount; idx++) {
                    ActionController.keyStates[idx] = 0;
                    ActionController.keyStatesPrev[idx] = 0;
                }
            }
        } else {
            ActionController.pressedMask = ActionController.releasedMask = ActionController.heldMask = 0;
            ActionController.prevPressedMask = ActionController.prevReleasedMask = ActionController.prevHeldMask = 0;
        }
    }

    static void setConsolePaused() {
        ActionController.consolePaused = true;
    }

    public static void initHashtables() {
        ActionController.softKeyMap = new Hashtable();
        ActionController.keyMap = new Hashtable();
    }

    static final void clearTargetIndex() {
        setTargetIndex(-1);
    }

    static final int angleToIndex(int angle) {
        return (angle * ActionController.fullCircle) / 360;
    }

    static void initConsole() {
        if (Config2.consoleEnabled) {
            System.out.println("WARNING: SCREEN CONSOLE SUPPORTED!");
            ActionController.logLines = new String[ActionController.logCapacity];
            if (ActionController.logTimestamps) {
                ActionController.logTimes = new long[ActionController.logCapacity];
            }
            ActionController.logScroll = 0;
            ActionController.logCount = 0;
            if (Config2.touchRegionsEnabled) {
                ActionController.touchRegions = new int[4][4];
                ActionController.touchRegions[0] = new int[]{0, 0, 50, 50};
                ActionController.touchRegions[1] = new int[]{Config2.screenWidth - 50, 0, 50, 50};
                ActionController.touchRegions[2] = new int[]{Config2.screenWidth - 50, Config2.screenHeight - 50, 50, 50};
                ActionController.touchRegions[3] = new int[]{0, Config2.screenHeight - 50, 50, 50};
            }
        }
    }

    public static int lastIndexOfNegative() {
        if (Config2.keyArrayMode) {
            for (int pos = ActionController.keyCount; --pos >= 0; ) {
                if (ActionController.keyStates[pos] < 0) {
                    return pos;
                }
            }
            return -1;
        }
        if (ActionController.releasedMask == 0) {
            return -1;
        }
        int loopPos = ActionController.keyCount;
        while (--loopPos >= 0) {
            if ((ActionController.releasedMask & (1 << loopPos)) != 0) {
                return loopPos;
            }
        }
        return -1;
    }

    static void drawSpriteScaled(ClipState img, int pivotX, int pivotY, int scaleA, int scaleB, int scaleC, boolean negative) {
    }

    static final int fixedRound(int fixedVal) {
        return (fixedVal + (1 << (Config2.fixedShift - 1))) >> Config2.fixedShift;
    }

    static void loadSineTables(String packFile, int sinIndex, int cosIndex) {
        LzmaDecoder.openResource(packFile);
        if (sinIndex >= 0) {
            ActionController.sineTable = (int[]) ((int[]) LzmaDecoder.getObject(sinIndex));
        } else {
            ActionController.sineTable = null;
        }
        if (cosIndex >= 0) {
            ActionController.cosineTable = (int[]) ((int[]) LzmaDecoder.getObject(cosIndex));
        } else {
            ActionController.cosineTable = null;
        }
        LzmaDecoder.finish();
    }

    static void unusedLog(String message) {
    }

    // the table holds one quarter wave; other quadrants are mirrored from it
    static int sinLookup(int angle) {
        if (angle < 0) {
            angle *= -1;
        }
        angle &= ActionController.tableMask - 1;
        if (angle <= ActionController.quarterIndex) {
            return ActionController.sineTable[angle];
        } else if (angle < ActionController.halfIndex) {
            int q2_mirror = ActionController.halfIndex - angle;
            return -ActionController.sineTable[q2_mirror];
        } else if (angle <= ActionController.threeQuarterIndex) {
            int q3_mirror = angle - ActionController.halfIndex;
            return -ActionController.sineTable[q3_mirror];
        } else {
            int q4_mirror = ActionController.tableMask - angle;
            return ActionController.sineTable[q4_mirror];
        }
    }

    static int log2(int n) {
        int q = 0;
        while (n >> q > 1) {
            ++q;
        }
        return q;
    }

    static final void seedRandom(long seed) {
        if (ActionController.random == null) {
            ActionController.random = new Random(seed);
        } else {
            ActionController.random.setSeed(seed);
        }
    }

    static int randomInRange(int low, int high) {
        if (high != low) {
            int nextVal = ActionController.random.nextInt();
            if (nextVal < 0) {
                nextVal *= -1;
            }
            return low + nextVal % (high - low);
        } else {
            return high;
        }
    }

    public static void putCacheValue(boolean soft, int key, int value) {
        Object previous = null;
        Integer keyObj = new Integer(key);
        Hashtable table;
        if (soft) {
            table = ActionController.softKeyMap;
        } else {
            table = ActionController.keyMap;
        }
        if ((Integer) table.get(keyObj) != null) {
            table.remove(keyObj);
        }
        table.put(keyObj, new Integer(value));
    }

    static void updateConsole() {
        if (Config2.consoleEnabled) {
            if (Config2.touchRegionsEnabled && ActionController.touchRegions == null) {
                initConsole();
            }
            int pressed = lastIndexOfOne();
            if (Config2.touchRegionsEnabled && RenderStateHelper.isSlotActive() && RenderStateHelper.checkRect(ActionController.touchRegions[0])) {
                pressed = 17;
            }
            if (pressed == 17) {
                ActionController.lastTickMillis = System.currentTimeMillis();
                if (!ActionController.consolePaused) {
                    ActionController.holdMillis = 0L;
                }
            }
            int held = lastSetIndex();
            if (Config2.touchRegionsEnabled && RenderStateHelper.isSlotSet() && RenderStateHelper.checkRect(ActionController.touchRegions[0])) {
                held = 17;
            }
            // holding the toggle for more than two seconds switches the console
            if (held == 17) {
                long now = System.currentTimeMillis();
                ActionController.holdMillis = ActionController.holdMillis + (now - ActionController.lastTickMillis);
                ActionController.lastTickMillis = now;
                if (ActionController.holdMillis > 2000L) {
                    ActionController.consolePaused = !ActionController.consolePaused;
                    ActionController.holdMillis = 0L;
                }
            } else {
                ActionController.holdMillis = 0L;
            }
            ActionController.scrollAction = -1;
            if (held != 1 && held != 8 && (!Config2.touchRegionsEnabled || !RenderStateHelper.isSlotActive() && !RenderStateHelper.isSlotSet() || !RenderStateHelper.checkRect(ActionController.touchRegions[1]))) {
                if (held != 2 && held != 14 && (!Config2.touchRegionsEnabled || !RenderStateHelper.isSlotActive() && !RenderStateHelper.isSlotSet() || !RenderStateHelper.checkRect(ActionController.touchRegions[2]))) {
                    if (held == 3 || held == 10 || Config2.touchRegionsEnabled && RenderStateHelper.isSlotActive() && RenderStateHelper.checkRect(ActionController.touchRegions[3])) {
                        ActionController.scrollAction = 3;
                    }
                } else {
                    ActionController.scrollAction = 2;
                }
            } else {
                ActionController.scrollAction = 1;
            }
            if (ActionController.consolePaused) {
                if (ActionController.scrollAction == 1) {
                    if (ActionController.logScroll > 0) {
                        ActionController.logScroll--;
                    }
                } else if (ActionController.scrollAction == 2) {
                    if (ActionController.logScroll + ActionController.visibleLines < ActionController.logCount) {
                        ActionController.logScroll++;
                    }
                } else if (ActionController.scrollAction == 3) {
                    initConsoleIfEnabled();
                }
            }
        }
    }

    static void appendDebugLog(Object oo) {
        if (Config2.consoleEnabled) {
            if (ActionController.logLines == null) {
                initConsole();
            }
            if (ActionController.logCount == ActionController.logCapacity) {
                initConsole();
            }
            if (ActionController.logTimestamps) {
                ActionController.logTimes[ActionController.logCount] = System.currentTimeMillis();
            }
            ActionController.logLines[ActionController.logCount++] = oo.toString();
            if (ActionController.logWraps && ActionController.logCount - ActionController.logScroll > ActionController.visibleLines) {
                ActionController.logScroll++;
                return;
            }
        }
    }

    static void appendFileLog(Object text) {
        if (Config2.fileLogEnabled) {
            if (ActionController.fileLogLines == null) {
                ActionController.fileLogLines = new String[300];
            }
            if (ActionController.fileLogCount == ActionController.fileLogLines.length) {
                flushLogToFile();
            }
            synchronized (ActionController.fileLogLines) {
                ActionController.fileLogLines[ActionController.fileLogCount++] = text.toString();
            }
        }
    }

    static final void finishLaunch() {
        ActionController.keyHeld = false;
        if (ActionController.pendingUrl != null) {
            try {
                ActionController.midlet.platformRequest(ActionController.pendingUrl);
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
            ActionController.halt();
            ActionController.midlet.notifyDestroyed();
        }
    }
}
