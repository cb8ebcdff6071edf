import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// Static state of the pack reader (LzmaDecoder), its LZMA decoder and the text tables
// (RecordStoreStrings) that GameLoopCanvas does not hold, and the drawing calls that
// GraphicsHelper makes which GameLoopCanvas has no member for.
class Engine {
    // open pack: base name, entry count, sections ("name", "name.1", ...) with the first entry of each
    static String baseName;

    static int totalLength;

    static int sectionCount;

    static short[] sectionStarts;

    static int currentSection;

    // offsets of the current section's entries (one more than its entry count)
    static int[] offsets;

    // type byte of the last entry positioned (127 taken off a compressed one)
    static int curByte;

    // pack read from memory (load mode 3) and from an external source (load mode 2)
    static byte[] dataBytes;

    static int dataOffset;

    static byte[] secondaryData;

    static byte[] skipBuf;

    // "/999" file index (Config.cacheFiles): name -> index and name -> size, and the files read
    static Hashtable fileIndices;

    static Hashtable fileSizes;

    static byte[][] fileCache;

    // string index read by LzmaDecoder.loadIndex
    static byte[][] cache;

    // LZMA decoder: compressed input, decoded output, probabilities, range coder
    static byte[] inBuf;

    static int inPos;

    static int bufLen;

    static byte[] outBuf;

    static int outPos;

    static short[] probs;

    static long range;

    static long code;

    // sound pack read by LzmaDecoder.openSounds: each entry's bytes and type byte (its format)
    static byte[][] soundData;

    static int[] soundTypes;

    // text: section id loaded from each chunk; string slots (Config.useStringSlots)
    static int[] sectionIds;

    static String[] slotStrings;

    static int[] slotOwner;

    static byte[] slotIndex;

    static int nextSlot;

    // a text chunk is read whole before parsing (Config.cachedLoad)
    static boolean cacheEnabled;

    // vendor and suite of another suite's record store (Config.explicitAuth)
    static String authMode;

    static String writable;

    // a filled ellipse inside the box
    static final void fillCircleRaw(Graphics g, int x, int y, int width, int height) {
        GameLoopCanvas.fillArcClipped(g, x, y, width, height, 0, 360);
    }

    static final int getStrokeStyleRaw(Graphics g) {
        return g.getStrokeStyle();
    }

    static final int getFontHeightRaw(Graphics g) {
        return g.getFont().getHeight();
    }

    // ---- worldB: the map's buildings and the fonts they draw with ----

    // A building joins the map: it takes the first free place of Game.units (its handle, which the action
    // records and the overlays name it by) and of the map's actor list Game.objects (drawn and ticked with
    // the map). -1: the map is full.
    static int register(Unit unit) {
        for (int i = 0; i < Game.units.length; i++) {
            if (Game.units[i] == null) {
                Game.units[i] = unit;
                for (int j = 0; Game.objects != null && j < Game.objects.length; j++) {
                    if (Game.objects[j] == null) {
                        Game.objects[j] = unit;
                        break;
                    }
                }
                Game.objectsAdded = true;
                return i;
            }
        }
        return -1;
    }

    // The building with this handle leaves the map.
    static void unregister(int handle) {
        if (handle < 0 || handle >= Game.units.length || Game.units[handle] == null) {
            return;
        }
        Unit unit = Game.units[handle];
        Game.units[handle] = null;
        for (int j = 0; Game.objects != null && j < Game.objects.length; j++) {
            if (Game.objects[j] == unit) {
                Game.objects[j] = null;
            }
        }
        Game.objectsRemoved = true;
    }

    // The Game.sprites index of font 0, 1 or 2 (the layout engine's fonts).
    static int fontIndex(int font) {
        return Audio.fontSprite(font);
    }
}
