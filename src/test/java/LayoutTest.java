/*
 * Builds a menu pack in memory, loads three menus from it the way the game's loader does, and then
 * checks how the Audio layout engine opens, stacks, draws and steers those menus. Every element
 * row is assembled by row and its helpers, serialised by rows, and written as "/lt7" once in
 * device; each test then works on the shared loaded layouts. Before every test, closed hides all
 * menus and calls resetMenu on the three menus, so states or properties a test changes do not leak
 * into the next. The press helper drives one frame of input through readInput and updateMenus,
 * which is how the main menu's cursor tests move the selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The layout engine (Audio): menus built here in pack "/7"'s form, opened, drawn, and driven by the keys. */
public class LayoutTest {
    /**
     * GUI is the sprite number that frame rows carry in their width slot, and it must be loaded
     * once device has run; PLAIN, TOP and TABS are menu numbers, and TOP is the highest, so the
     * pack holds TOP + 1 entries.
     */
    static final int GUI = 82, PLAIN = 0, TOP = 34, TABS = 8;
    static GameLoopCanvas canvas;

    /** One element (format at Audio.requestMenu). */
    static short[] row(int kind, int x, int y, int w, int h, int look, int state) {
        // A row is 20 shorts: slots 4, 11, 13 and 17 start at -1 and the slots not set here stay
        // 0, so callers change only the slots that differ.
        short[] r = new short[20];
        r[0] = (short) kind;
        r[1] = (short) x;
        r[2] = (short) y;
        r[4] = -1;
        r[5] = (short) w;
        r[6] = (short) h;
        r[7] = (short) look;
        r[11] = -1;
        r[13] = -1;
        r[15] = (short) state;
        r[17] = -1;
        return r;
    }

    static short[] box(int x, int y, int rgb, int alpha, int state) {
        // The colour is split over three slots, e.g. 0x00ff00 gives 0 in slot 7, 255 in slot 8 and
        // 0 in slot 9; slot 10 carries the alpha.
        short[] r = row(Audio.BOX, x, y, 6, 6, rgb >> 16 & 0xff, state);
        r[8] = (short) (rgb >> 8 & 0xff);
        r[9] = (short) (rgb & 0xff);
        r[10] = (short) alpha;
        return r;
    }

    static short[] frame(int x, int y, int palette, int state) {
        // The width slot holds the GUI sprite rather than a size, and the palette goes in slot 9.
        short[] r = row(Audio.FRAME, x, y, GUI, 0, 0, state);
        r[9] = (short) palette;
        return r;
    }

    /** A frame of the tileset (sprite 8) that shows only while it has the cursor: frame 16 is blank, 0 green. */
    static short[] focusable(int x, int y) {
        short[] r = row(Audio.FRAME, x, y, 8, 0, 16, 3);
        r[13] = 0;
        return r;
    }

    static byte[] rows(short[][] rows) {
        // Each row is written as 0x11, then its length, then each short as two bytes through
        // Packs.le, and the whole list is headed by 0x25 and the row count; lengths and counts are
        // single bytes, so at most 255 rows of at most 255 shorts fit.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x25);
        out.write(rows.length);
        for (int i = 0; i < rows.length; i++) {
            out.write(0x11);
            out.write(rows[i].length);
            for (int j = 0; j < rows[i].length; j++) Packs.le(out, rows[i][j], 2);
        }
        return out.toByteArray();
    }

    @BeforeClass
    public static void device() throws Exception {
        Emulator.start();
        // The loop's update does nothing, so only the menu calls the tests make change the game
        // state.
        canvas = new GameLoopCanvas(null, null) {
            void update() {
            }
        };
        canvas.startLoop();
        // a MIDlet for the JAD properties the menus read (QuestFlow.isOnline); made on a thread of its own so
        // that MicroEmulator's MIDlet of this thread stays unset
        Thread maker = new Thread() {
            public void run() {
                GameLoopCanvas.midlet = new javax.microedition.midlet.MIDlet() {
                    protected void startApp() {
                    }

                    protected void pauseApp() {
                    }

                    protected void destroyApp(boolean unconditional) {
                    }
                };
            }
        };
        maker.start();
        maker.join();
        // Main-menu layout: 14 rows default to 10x10 zones in state 3, row 1 becomes an animation
        // of the GUI sprite, and rows 2 to 8 become frames stacked 30 pixels apart from y 60 to y
        // 240.
        short[][] tabs = new short[14][];
        for (int i = 0; i < tabs.length; i++) tabs[i] = row(Audio.ZONE, 0, 0, 10, 10, 0, 3);
        tabs[1] = row(Audio.ANIMATION, 60, 60, GUI, 0, 0, 2);
        for (int i = 2; i <= 8; i++) tabs[i] = frame(20, 30 * i, 0, 3);
        byte[][] entries = new byte[TOP + 1][];
        // Every entry starts as an empty row list, so only PLAIN, TOP and TABS carry elements;
        // TABS is stored compressed to cover the lzma path as well.
        for (int i = 0; i < entries.length; i++) entries[i] = Packs.plain(0, rows(new short[0][]));
        entries[PLAIN] = Packs.plain(0, rows(new short[][] {box(4, 4, 0xff0000, 255, 2), box(14, 4, 0x00ff00, 255, 0),
            box(24, 4, 0x0000ff, 255, 1), box(34, 4, 0xffffff, 255, 4), frame(44, 4, 1, 3),
            row(Audio.ZONE, 4, 20, 6, 6, 0, 3), row(Audio.TEXT, 4, 30, 30, 10, 0, 0), focusable(80, 20)}));
        entries[TOP] = Packs.plain(0, rows(new short[][] {box(4, 4, 0x0000ff, 255, 2)}));
        entries[TABS] = Packs.lzma(0, rows(tabs));
        Packs.write("/lt7", new byte[][][] {entries});
        // as the loader's stage 310 does
        GameController.loadSpriteSheet("/lt7");
        // requestMenu runs while the sheet is loaded, the queued sprite requests are carried out
        // after releaseSpriteSheet, and only then does loadMenu build the layouts.
        int[] menus = {PLAIN, TABS, TOP};
        for (int i = 0; i < menus.length; i++) Audio.requestMenu(menus[i]);
        GameController.releaseSpriteSheet();
        GameState.executeSpriteRequests();
        for (int i = 0; i < menus.length; i++) Audio.loadMenu(menus[i]);
    }

    @Before
    public void closed() {
        // Clears the open stack and the cursor (layer and row -1), then puts the game back in play
        // with no pending state, focused object or tutorial.
        Audio.hideAll();
        Audio.resetMenu(PLAIN);
        Audio.resetMenu(TOP);
        Audio.resetMenu(TABS);
        Game.activeLayer = -1;
        Game.activeRow = -1;
        GameState.current = GameState.PLAY;
        Game.state = 0;
        Game.pendingState = -1;
        Game.focusedObject = null;
        Game.tutorialMode = false;
    }

    @After
    public void released() {
        // Drops any key still recorded, so a test's input does not reach the next test.
        Game.flushInput();
        Audio.hideAll();
    }

    /** A key pressed for one frame of the town: readInput, then the open menus' frame. */
    static void press(int key) {
        // The key is down only for the beginFrame before readInput; the release then passes
        // through two more frames, so the next press starts with the key up.
        canvas.keyPressed(key);
        canvas.beginFrame();
        Game.readInput();
        Audio.updateMenus(0);
        canvas.keyReleased(key);
        canvas.beginFrame();
        canvas.beginFrame();
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masks off the alpha so results compare as plain 0xRRGGBB.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void aLoadedMenuOpensOnTopWithItsRowsAndSprites() {
        assertEquals(14, Game.layouts[TABS].length);
        // Slot 16 is never written by row, so the 7 found in row 7 is filled in by loadMenu as the
        // row's own index.
        assertEquals(7, Game.layouts[TABS][7][16]);
        assertNotNull(Game.sprites[GUI]);
        assertNotNull(Audio.getElement(TABS, 1));
        Audio.openMenu(PLAIN, true);
        Audio.openMenu(TABS, true);
        // Panel 0 is the last menu opened and panel 1 the one below it.
        assertTrue(Game.layerVisible[TABS] && Audio.isPanelOpen(0, TABS) && Audio.isPanelOpen(1, PLAIN));
        Audio.hideLayer(TABS, false);
        assertEquals(PLAIN, Audio.topMenu());
        Audio.openMenu(TABS, false);
        assertEquals(TABS, Audio.topMenu());
    }

    @Test
    public void visibleElementsAreDrawnWhereTheLayoutPlacesThem() {
        Image image = Image.createImage(200, 120);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 200, 120);
        // Offset (100, 50): the red box (state 2) covers 104..109, and the white box at x 34
        // (state 4) is drawn at 134. The green box (state 0) and blue box (state 1) stay black, as
        // do the zone at (4, 20) and the focusable frame at 180..181, which has no cursor. The GUI
        // frame at x 44 fills 144..167 and 54..77, a 24-pixel square.
        Audio.drawScreen(g, PLAIN, 100, 50);
        assertEquals(0xff0000, rgb(image, 104, 54));
        assertEquals(0xff0000, rgb(image, 109, 59));
        assertEquals(0, rgb(image, 110, 54));
        assertEquals(0, rgb(image, 114, 54));
        assertEquals(0, rgb(image, 124, 54));
        assertEquals(0xffffff, rgb(image, 134, 54));
        int sheet = rgb(image, 144, 54);
        assertTrue(sheet != 0 && sheet == rgb(image, 167, 77) && 0 == rgb(image, 168, 54));
        assertEquals(0, rgb(image, 104, 70));
        assertEquals(0, rgb(image, 181, 71));
    }

    /** The drawn pixels' bounds in image: left, top, right, bottom. */
    static int[] bounds(Image image) {
        // Starts at (999, 999, -1, -1), so an image with nothing drawn returns those values.
        int[] b = {999, 999, -1, -1};
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (rgb(image, x, y) != 0) {
                    b[0] = Math.min(b[0], x);
                    b[1] = Math.min(b[1], y);
                    b[2] = Math.max(b[2], x);
                    b[3] = Math.max(b[3], y);
                }
            }
        }
        return b;
    }

    static int[] label(int anchor, String text) {
        Image image = Image.createImage(80, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 80, 40);
        // A 30x20 text box at (10, 10) with the anchor in slot 3, drawn at no offset.
        short[] r = row(Audio.TEXT, 10, 10, 30, 20, 0, 2);
        r[3] = (short) anchor;
        Audio.drawLabel(g, PLAIN, 0, 0, r, text);
        return bounds(image);
    }

    @Test
    public void aTextSitsInItsBoxAsItsAnchorSaysAndWrapsToItsWidth() {
        int[] b = label(Graphics.HCENTER | Graphics.VCENTER, "II");
        // The box's centre is (25, 20), so left + right should be near 50 and top + bottom near
        // 40.
        assertTrue(Math.abs(b[0] + b[2] - 50) <= 2 && Math.abs(b[1] + b[3] - 40) <= 2);
        b = label(Graphics.RIGHT | Graphics.BOTTOM, "II");
        // Right and bottom anchoring put the text against x 39 (10 + 30 - 1) and y 29 (10 + 20 -
        // 1).
        assertTrue(b[2] <= 39 && b[2] >= 37 && b[3] == 29);
        b = label(0, "aaa bbb");
        assertEquals(10, b[0]);
        assertEquals(10, b[1]);
        // "aaa bbb" starts at the box's top-left and stays left of x 40, so it breaks within the
        // 30-pixel width.
        assertTrue(b[2] < 40 && b[3] == 27);
    }

    @Test
    public void aSoftKeyGivesTheCursorToTheTopMostSelectableElementBoundToIt() {
        Audio.openMenu(PLAIN, true);
        Audio.openMenu(TOP, true);
        // Row 7 of PLAIN and row 0 of TOP both get value 7 in property 4. TOP is opened above
        // PLAIN, yet the cursor goes to PLAIN's focusable row, because TOP's only row, a state-2
        // box, does not take it.
        Audio.setProperty(PLAIN, 7, 4, 7);
        Audio.setProperty(TOP, 0, 4, 7);
        canvas.keyPressed(-6);
        canvas.beginFrame();
        Game.readInput();
        Menus.updateEvents(0);
        assertEquals(PLAIN, Game.activeLayer);
        assertEquals(7, Game.activeRow);
        assertEquals(7, Game.keyAction);
        Image image = Image.createImage(120, 40);
        Audio.drawMenus(image.getGraphics());
        // With the cursor on it, the focusable frame is drawn and the pixel at (81, 21) takes its
        // green.
        assertEquals(0x3c8c3c, rgb(image, 81, 21));
        // the row the cursor is on stops being selectable: the cursor goes to the first that is
        Audio.setState(PLAIN, 7, 2);
        Audio.commitLayout();
        // Rows 0 and 1 are states 2 and 0, so the first row that takes the cursor is row 2, the
        // blue box in state 1.
        assertEquals(2, Game.activeRow);
        Audio.resetMenu(PLAIN);
        // resetMenu restores the loaded values: property 4 goes back to -1 and the state back to
        // 3.
        assertEquals(-1, Audio.getProperty(PLAIN, 7, 4));
        assertEquals(3, Audio.stateOf(PLAIN, 7));
    }

    @Test
    public void theOpenMenusAreDrawnBottomToTopInTheOrderTheyOpened() {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        GameLoopCanvas.currentGraphics = g;
        Audio.openMenu(PLAIN, true);
        Audio.openMenu(TOP, true);
        Audio.drawMenus(g);
        // TOP's blue box is drawn over PLAIN's red box at (5, 5); opening PLAIN again puts it
        // above TOP, so red wins.
        assertEquals(0x0000ff, rgb(image, 5, 5));
        Audio.openMenu(PLAIN, false);
        Audio.drawMenus(g);
        assertEquals(0xff0000, rgb(image, 5, 5));
    }

    /** The town's main menu (menu 8, MenuRenderer.handleMainMenuKey) open on its entries, rows 2..8. */
    static void openTabs(int selection) {
        Audio.openMenu(TABS, true);
        // Sets all seven entries to state 3 so that each test starts from entries the cursor can
        // reach before it changes some of them.
        Game.setMainMenuState(2, false);
        Game.menuSelection[0] = (byte) selection;
        for (int i = 2; i <= 8; i++) Audio.setState(TABS, i, 3);
    }

    @Test
    public void theKeysMoveTheSelectionOverHiddenAndDisabledEntries() {
        openTabs(2);
        Audio.setState(TABS, 3, 0);
        Audio.setState(TABS, 4, 4);
        Audio.setState(TABS, 5, 2);
        Audio.setState(TABS, 6, 1);
        // From row 2, down skips rows 3 (state 0), 4 (state 4) and 5 (state 2) and stops at row 6
        // (state 1). Up twice goes 7, 6, then 2, and up from 2 wraps to 8.
        press(Canvas.KEY_NUM8);
        assertEquals(6, Game.menuSelection[0]);
        assertEquals(TABS, Game.activeLayer);
        assertEquals(6, Game.activeRow);
        press(Canvas.KEY_NUM8);
        assertEquals(7, Game.menuSelection[0]);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM2);
        assertEquals(2, Game.menuSelection[0]);
        press(Canvas.KEY_NUM2);
        assertEquals(8, Game.menuSelection[0]);
    }

    @Test
    public void entriesTheTutorialLocksAreDrawnGreyAndTheCursorSkipsThem() {
        Image image = Image.createImage(120, 280);
        GameLoopCanvas.currentGraphics = image.getGraphics();
        GameLoopCanvas.currentGraphics.setColor(0);
        GameLoopCanvas.currentGraphics.fillRect(0, 0, 120, 280);
        openTabs(5);
        Game.tutorialMode = true;
        Audio.drawMenus(GameLoopCanvas.currentGraphics);
        for (int i = 2; i <= 8; i++) {
            int c = rgb(image, 21, 30 * i + 5);
            assertTrue(c != 0);
            // Each entry pixel must be non-black, and rows 2 to 7 must be grey (equal red, green
            // and blue) while row 8 keeps its colour.
            assertEquals("row " + i, i != 8, c >> 16 == (c & 0xff) && c >> 16 == (c >> 8 & 0xff));
        }
        // Drawing in tutorial mode sets row 3 to state 4 and leaves row 8 at state 3.
        assertEquals(4, Audio.stateOf(TABS, 3));
        assertEquals(3, Audio.stateOf(TABS, 8));
        press(Canvas.KEY_NUM8);
        assertEquals(8, Game.menuSelection[0]);
        press(Canvas.KEY_NUM8);
        // Down goes from 5 to 8, and the next down wraps back to 5.
        assertEquals(5, Game.menuSelection[0]);
    }

    @Test
    public void backClosesTheMainMenuAndFireRunsTheSelectedEntry() {
        openTabs(5);
        press(-7);
        // The key -7 sets main-menu state 3 and the selection to 8; updateMenus(1000) then carries
        // the state on to 0.
        assertEquals(3, Game.mainMenuState);
        assertEquals(8, Game.menuSelection[0]);
        Audio.updateMenus(1000);
        assertEquals(0, Game.mainMenuState);
        openTabs(3);
        press(-5);
        // The key -5 on entry 3 queues message type 7 and hides the main menu.
        assertEquals(7, Game.messageType);
        assertTrue(Game.messagePending);
        assertFalse(Game.layerVisible[TABS]);
    }
}
