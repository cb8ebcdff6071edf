/*
 * Writes a small test pack, "/tsprites", into the test classpath root once before any test, then
 * loads its entries through GameController and Game and checks what comes out: drawn pixels,
 * animation frames, text layout and tile layers. device() builds the pack's seven entries with
 * sheet() and Packs. Each test loads the entries it needs, and close() runs after every test so
 * that no test inherits the sheet or paint target left by the one before it. row() turns a pixel
 * run into letters, so each check is a string comparison.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite sheets (ClipState), animation players and tile layers (Pauser), as the game loads and draws them. */
public class SpriteTest {
    /**
     * Packs.write saves the pack under this name in the classpath root, and loadSpriteSheet and
     * loadMinigameLayout then read it back by the same name.
     */
    static final String PACK = "/tsprites";
    /**
     * Opaque ARGB colours; row() compares only their low 24 bits.
     */
    static final int R = 0xffff0000, G = 0xff00ff00, B = 0xff0000ff, Y = 0xffffff00, K = 0xff000000;
    static final int LAYER = 15999848;
    /**
     * Stored unchanged as entry 3; the last test checks that LzmaDecoder.getEntry(3) returns these
     * exact bytes.
     */
    static byte[] cells = {3, 0, 2, 0, 0, 1, -1, 1, 0, 0};

    /** A sprite entry (format at ClipState's reader); a frame row {-1, x, y, w, h} is a hit box. */
    static byte[] sheet(int[][] pals, int w, int h, int[] px, int[][] modules, int[][][] frames, int[][][] anims, int[] font) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The colour count per palette is taken from pals[0] alone, so every palette must be that
        // long: the first sheet has 2 palettes of 3 colours, which is 24 colour bytes.
        out.write(pals.length);
        out.write(pals[0].length);
        for (int[] pal : pals) for (int c : pal) Packs.le(out, c, 4);
        // px must hold w * h indices, one byte each, row by row: the first sheet's 3 x 2 needs 6.
        Packs.le(out, w, 2);
        Packs.le(out, h, 2);
        for (int p : px) out.write(p);
        Packs.le(out, modules.length, 2);
        for (int[] m : modules) for (int v : m) Packs.le(out, v, 2);
        Packs.le(out, frames.length, 2);
        // Each frame is written in two passes: first its drawn parts (the first value is at least
        // 0), then its hit boxes (rows starting with -1). Each pass is preceded by its own count.
        for (int[][] f : frames) {
            for (int hit = 0; hit < 2; hit++) {
                int n = 0;
                for (int[] part : f) if ((part[0] < 0) == (hit == 1)) n++;
                out.write(n);
                for (int[] part : f) {
                    if (hit == 0 && part[0] >= 0) {
                        // Negative offsets such as -1 and -2 go out as two's-complement bytes,
                        // because le writes the low eight bits of each shifted value.
                        for (int i = 0; i < 3; i++) Packs.le(out, part[i], 2);
                        out.write(part[3]);
                    } else if (hit == 1 && part[0] < 0) {
                        for (int i = 1; i < 5; i++) Packs.le(out, part[i], 2);
                    }
                }
            }
        }
        // Each animation is a step-count byte followed by its steps; in the tests below, a step's
        // first value is the frame shown and its second is that frame's time in ms.
        Packs.le(out, anims.length, 2);
        for (int[][] a : anims) {
            out.write(a.length);
            for (int[] s : a) {
                for (int i = 0; i < 4; i++) Packs.le(out, s[i], 2);
                out.write(s[4]);
            }
        }
        out.write(font[0]);
        out.write(font[1]);
        out.write(font[2]);
        Packs.le(out, 0, 2);
        return out.toByteArray();
    }

    @BeforeClass
    public static void device() throws Exception {
        Emulator.start();
        // Pixel rows read R R G and R (index 0) R. Frame 0 places module 0 at (-1, -2) and has the
        // hit box (-1, -2, 3, 2). Frame 1 places the module at its pivot with flag 4, which the
        // tests show drawn turned to 2 x 3. Anim 0 shows frame 0 for 100 ms and then frame 1 for
        // 50 ms; anim 1 is a single step with time 0.
        byte[] a = sheet(new int[][] {{0, R, G}, {0, B, Y}}, 3, 2, new int[] {1, 1, 2, 1, 0, 1}, new int[][] {{0, 0, 3, 2}},
                new int[][][] {{{0, -1, -2, 0}, {-1, -1, -2, 3, 2}}, {{0, 0, 0, 4}}},
                new int[][][] {{{0, 100, 0, 0, 0}, {1, 50, 5, 0, 1}}, {{1, 0, 0, 0, 0}}}, new int[3]);
        int[] glyphs = new int[15];
        java.util.Arrays.fill(glyphs, 1);
        // Every glyph pixel is index 1, which is black. Module 0 is the whole 3 x 5 block and
        // module 1 is its first column; the char map sends 'A' to frame 0 and 'i' to frame 1.
        byte[] font = sheet(new int[][] {{0, K}}, 3, 5, glyphs, new int[][] {{0, 0, 3, 5}, {0, 0, 1, 5}},
                new int[][][] {{{0, 0, -5, 0}}, {{1, 0, -5, 0}}}, new int[0][][], new int[] {2, 1, 2});
        int[] tile = new int[18 * 36];
        // The top 18 rows take index 1 (R). Below them, columns 0..8 take index 2 (G) and columns
        // 9..17 take index 3 (B): for example, i = 18 * 20 + 10 gives B.
        for (int i = 0; i < tile.length; i++) tile[i] = i < 18 * 18 ? 1 : i % 18 < 9 ? 2 : 3;
        int[][][] tileFrames = new int[17][][];
        // Frames 0 and 1 are the two 18 x 18 squares, and frame 16 is the 4 x 4 green module.
        // Frames 2..15 are then emptied.
        for (int f = 0; f < 17; f++) tileFrames[f] = new int[][] {{f == 16 ? 2 : f, 0, 0, 0}};
        for (int f = 2; f < 16; f++) tileFrames[f] = new int[0][];
        byte[] tiles = sheet(new int[][] {{0, R, G, B}}, 18, 36, tile, new int[][] {{0, 0, 18, 18}, {0, 18, 18, 18}, {0, 18, 4, 4}},
                tileFrames, new int[0][][], new int[3]);
        // One section holding entries 0..6. Entry 1 is LZMA-compressed, and entry 6 is empty, so
        // load(6) gives null.
        Packs.write(PACK, new byte[][][] {{Packs.plain(0, a), Packs.lzma(0, font), Packs.plain(0, tiles),
            Packs.plain(0, cells), Packs.plain(0, new byte[] {0, 0, 0, 1, 0, 0}), Packs.plain(0, new byte[] {-1, -1, -1, -1, -1, 0}), new byte[0]}});
    }

    @After
    public void close() {
        GameController.releaseSpriteSheet();
        GameLoopCanvas.currentGraphics = null;
    }

    static ClipState load(int entry, boolean keepIndices, boolean opaque) {
        GameController.loadSpriteSheet(PACK);
        return Game.loadSprite(entry, 1, 0, 0, true, keepIndices, opaque, false);
    }

    /** The pixels from (x, y) rightwards as letters: w white, R G B Y K, L the tile layer's colour. */
    static String row(Image img, int x, int y, int n) {
        int[] rgb = new int[n];
        // Scan length n matches the one-row buffer.
        img.getRGB(rgb, 0, n, x, y, n, 1);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < n; i++) {
            // Alpha is masked off. Any colour not in the list becomes '?', which makes the string
            // comparison fail.
            int c = rgb[i] & 0xffffff;
            s.append(c == 0xffffff ? 'w' : c == (R & 0xffffff) ? 'R' : c == (G & 0xffffff) ? 'G' : c == (B & 0xffffff) ? 'B'
                    : c == (Y & 0xffffff) ? 'Y' : c == 0 ? 'K' : c == LAYER ? 'L' : '?');
        }
        return s.toString();
    }

    static Image drawn(ClipState s, int frame, int flags) {
        // A new mutable image starts white, so any pixel the frame leaves untouched reads w. The
        // frame is drawn with its pivot at (5, 5).
        Image img = Image.createImage(12, 12);
        s.drawFrame(img.getGraphics(), frame, 5, 5, flags);
        return img;
    }

    @Test
    public void aSpriteEntryLoadsAndDrawsAFrameOfItsSizeAtItsPivot() {
        ClipState s = load(0, true, false);
        assertEquals(2, s.frameCount());
        assertEquals(3, s.frameWidth(0));
        assertEquals(2, s.frameHeight(0));
        Image img = drawn(s, 0, 0);
        // Offsets (-1, -2) from the pivot place the 3 x 2 frame at x 4..6, y 3..4. Index 0 stays
        // white.
        assertEquals("wRRGw", row(img, 3, 3, 5));
        assertEquals("wRwRw", row(img, 3, 4, 5));
        assertEquals("wwwww", row(img, 3, 5, 5));
        assertEquals("wwwww", row(img, 3, 2, 5));
        assertNull(load(6, true, false));
    }

    @Test
    public void palettesFlipsTurnsAndTransparentPixelsAsTheEntrySays() {
        ClipState s = load(0, true, false);
        s.setPalette(1);
        assertEquals("wBBYw", row(drawn(s, 0, 0), 3, 3, 5));
        // Palette 7, beyond the entry's two palettes, still draws in palette 0's colours.
        s.setPalette(7);
        assertEquals("wRRGw", row(drawn(s, 0, 0), 3, 3, 5));
        // With flag 1 the frame mirrors around the pivot: the part at x offset -1, width 3, lands
        // at 5 - (-1 + 3) = 3, so x 3..5 read G R R.
        Image img = drawn(s, 0, 1);
        assertEquals("wGRRw", row(img, 2, 3, 5));
        assertEquals("wRwRw", row(img, 2, 4, 5));
        // With flag 2 the frame flips vertically: y = 5 - (-2 + 2) = 5, with the bottom row drawn
        // first.
        assertEquals("wRwRw", row(drawn(s, 0, 2), 3, 5, 5));
        img = drawn(s, 1, 0);
        assertEquals("wRRw/wwRw/wRGw", row(img, 4, 5, 4) + "/" + row(img, 4, 6, 4) + "/" + row(img, 4, 7, 4));
        img = drawn(s, 1, 1);
        assertEquals("wRRw/wRww/wGRw", row(img, 2, 5, 4) + "/" + row(img, 2, 6, 4) + "/" + row(img, 2, 7, 4));
        int[] box = new int[4];
        // Mirrored the same way, the box's x becomes -(-1 + 3) = -2 while its size stays 3 x 2.
        s.getHitBox(0, 0, box, 1);
        assertArrayEquals(new int[] {-2, -2, 3, 2}, box);
        // opaque: colour 0 is drawn black; indices dropped: palette 1 draws as the built palette 0
        s = load(0, false, true);
        s.setPalette(1);
        assertEquals("wRKRw", row(drawn(s, 0, 0), 3, 4, 5));
    }

    @Test
    public void aPlayerAnimatesThroughItsFramesAndDrawsThemAtItsPivot() {
        ClipState s = load(0, true, false);
        Pauser p = new Pauser(s, 20, 20);
        p.setAnim(0, 2);
        // Frame 0 lasts 100 ms, so 99 ms stays on it and 1 ms more reaches frame 1. With two loops
        // of 150 ms each, 50 ms more begins the second loop, and 150 ms after that ends it at 300
        // ms.
        p.update(99);
        assertEquals(0, p.getFrame());
        p.update(1);
        assertEquals(1, p.getFrame());
        assertEquals(1, p.getFrameId());
        p.setPalette(1);
        // Runs with alpha -1 and with alpha 255; both must draw the same pixels.
        for (int alpha = -1; alpha <= 255; alpha += 256) {
            Image img = Image.createImage(30, 30);
            GameLoopCanvas.currentGraphics = img.getGraphics();
            p.setAlpha(alpha);
            p.paint();
            assertEquals("wBBw/wBww/wYBw", row(img, 22, 20, 4) + "/" + row(img, 22, 21, 4) + "/" + row(img, 22, 22, 4));
        }
        // Setting the player's palette to 1 leaves the sheet's own palette field at 0.
        assertEquals(0, s.palette);
        p.update(50);
        assertEquals(0, p.getFrame());
        assertFalse(p.isFinished());
        p.update(150);
        assertTrue(p.isFinished());
    }

    @Test
    public void animationsLoopForeverHoldTimelessStepsAndEndForMissingOnes() {
        Pauser p = new Pauser(load(0, true, false), 0, 0);
        p.setAnim(0, -1);
        // Looping forever, 1600 ms is ten 150 ms loops plus 100 ms, which lands on frame 1.
        // Setting the same animation again keeps frame 1.
        p.update(10 * 150 + 100);
        assertEquals(1, p.getFrame());
        p.setAnim(0, -1);
        assertEquals(1, p.getFrame());
        assertFalse(p.isFinished());
        p.setAnim(1, 1);
        // Anim 1's only step has time 0, so it holds through any length of update without
        // finishing. Anim 5 does not exist, so the player finishes at once and reports frame id
        // -1.
        p.update(100000);
        assertEquals(0, p.getFrame());
        assertFalse(p.isFinished());
        p.setAnim(5, 1);
        assertTrue(p.isFinished());
        assertEquals(-1, p.getFrameId());
    }

    static ClipState font() {
        ClipState f = load(1, true, false);
        // Characters left at -1 have no glyph; only 'A' and 'i' are mapped.
        short[] map = new short[128];
        java.util.Arrays.fill(map, (short) -1);
        map['A'] = 0;
        map['i'] = 1;
        f.setCharMap(map);
        return f;
    }

    @Test
    public void textIsMeasuredWrappedAndDrawnWithTheCharMap() {
        ClipState f = font();
        f.measure("AiA\nA");
        assertEquals(10, ClipState.lastWidth());
        assertEquals(12, RecordTable.getCapacity());
        short[] lines = f.wrapLines("AA iA A", 9, 0);
        // The expected arrays are a line count followed by each line's start and end index in the
        // string: here "AA", "iA" and "A", with the spaces between them dropped.
        assertArrayEquals(new short[] {3, 0, 2, 3, 5, 6, 7}, lines);
        Image img = Image.createImage(30, 30);
        Graphics g = img.getGraphics();
        f.drawString(g, "Ai\nA", 2, 1, Graphics.TOP | Graphics.LEFT);
        assertEquals("wKKKwKw", row(img, 1, 3, 7));
        assertEquals("wKKKw/ww", row(img, 1, 8, 5) + "/" + row(img, 2, 6, 1) + row(img, 2, 7, 1));
        f.drawString(g, "Ai", 20, 1, Graphics.HCENTER | Graphics.TOP);
        assertEquals("wKKKwKw", row(img, 16, 1, 7));
        f.drawLines(g, "AA iA A", lines, 0, 14, 1, 1, Graphics.TOP | Graphics.LEFT);
        assertEquals("KwKKKw", row(img, 0, 15, 6));
    }

    @Test
    public void linesWrapAtTheWidthAtNewlinesAndInsideLongWords() {
        ClipState f = font();
        assertArrayEquals(new short[] {1, 0, 2}, f.wrapLines("AA", 7, 0));
        // At width 6 "AA" breaks inside the word. At width 7 with 1 as the third argument it
        // breaks the same way.
        assertArrayEquals(new short[] {2, 0, 1, 1, 2}, f.wrapLines("AA", 6, 0));
        assertArrayEquals(new short[] {2, 0, 1, 1, 2}, f.wrapLines("AA", 7, 1));
        assertArrayEquals(new short[] {2, 0, 1, 2, 3}, f.wrapLines("A\nA", 100, 0));
        // The four-A word breaks into "AA" and "AA", and "iA" makes a third line.
        assertArrayEquals(new short[] {3, 0, 2, 2, 4, 5, 7}, f.wrapLines("AAAA iA", 9, 0));
    }

    /** The loading stages that drop and make the tile layer, then the minigame map of level 1 of PACK. */
    static void loadTiles(boolean buffer) {
        Game.sprites[8] = load(2, true, false);
        GameController.loadStage(102);
        if (buffer) {
            // Stage 215 is what gives layer 0 its buffer; without it Pauser.buffer[0] stays null,
            // as the next-to-last tile test checks.
            GameController.loadStage(215);
        }
        Game.minigameType = 0;
        GameController.loadMinigameLayout(PACK, 1);
        // The tile sheet sits in slot 8 only while the stages load.
        Game.sprites[8] = null;
    }

    static Image view(int x, int y) {
        Pauser.scrollTo(0, x, y);
        Pauser.refresh(0);
        Image img = Image.createImage(Config2.tileWidth, Config2.tileHeight);
        Pauser.draw(img.getGraphics(), 0);
        return img;
    }

    @Test
    public void aTileLayerDrawsItsMapsTilesWhereTheCameraLooks() {
        loadTiles(true);
        Image img = view(9, 0);
        assertEquals("RRGG/GGBB/BBLL/LL", row(img, 7, 0, 4) + "/" + row(img, 16, 0, 4) + "/" + row(img, 25, 0, 4) + "/" + row(img, 45, 17, 2));
        assertEquals("GGRR/RGGGGR/RR", row(img, 7, 18, 4) + "/" + row(img, 26, 18, 6) + "/" + row(img, 26, 22, 2));
        img = view(0, 18);
        assertEquals(0, Pauser.cameraX(0));
        assertEquals(18, Pauser.cameraY(0));
        assertEquals("BBGG/LL", row(img, 7, 0, 4) + "/" + row(img, 0, 18, 2));
    }

    @Test
    public void theLayerShowsFramesDrawnIntoItAndDrawsWithoutABufferToo() {
        loadTiles(true);
        Image img = view(-5, -3);
        assertEquals("LLRR/LL", row(img, 3, 3, 4) + "/" + row(img, 5, 2, 2));
        // The next draw of the layer shows four G pixels, the width of frame 16's 4 x 4 module.
        // Invalidating and refreshing the layer drops them, and it reads L again.
        Game.drawTile(0, 40, 5, 16);
        Pauser.draw(img.getGraphics(), 0);
        assertEquals("LGGGGL", row(img, 44, 8, 6));
        Pauser.invalidate(0);
        assertEquals("LLLLLL", row(view(-5, -3), 44, 8, 6));
        loadTiles(false);
        assertNull(Pauser.buffer[0]);
        // Without a buffer, the pixels that read L with one stay white.
        assertEquals("wwRR/ww", row(view(-5, -3), 3, 3, 4) + "/" + row(view(-5, -3), 5, 2, 2));
    }

    @Test
    public void requestedSpritesLoadFromTheSpritePackAndGoWhenAllTheirPalettesAreUnloaded() {
        GameController.loadSpriteSheet(PACK);
        // The sprite appears only after executeSpriteRequests has run the queued request.
        Game.requestSprite(120, 1, 0x08, 8);
        GameState.executeSpriteRequests();
        ClipState s = Game.sprites[120];
        assertNotNull(s);
        // Its pixel indices are gone, but images have been made from them.
        assertNull(s.pixels);
        assertNotNull(s.images[0][0]);
        assertEquals(PACK, Game.openArchive);
        assertArrayEquals(cells, LzmaDecoder.getEntry(3));
        // Unloading likewise takes effect only when the requests run, after which slot 120 is
        // empty again.
        GameState.unloadSprite(120, 1);
        GameState.executeSpriteRequests();
        assertNull(Game.sprites[120]);
    }
}
