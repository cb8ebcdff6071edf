import javax.microedition.lcdui.Graphics;

// The layout and menu engine (menus, layers, rows, elements, fonts, panels) and the game's sounds.
class Audio {
    // ---------------------------------------------------------------------------------------------------
    // layoutA: the layout and menu engine. (layoutB and the others: the members below are the engine's one
    // state; MenuScreen's Gui, GameLogic's Menus and Buttons name the same engine: point at these.)
    //
    // A menu is Game.layouts[menu]: its elements ("rows"), one short[ROW_SIZE] each (format at requestMenu).
    // A menu is closed, open (visible: Game.layerVisible[menu]) or hidden (open but not shown: hideLayer).
    // The open menus are drawn bottom to top in the order they were opened (order[]); keys go to the top one
    // first. Each menu's handlers (MenuRenderer, MenuScreenController, GameController, MenuScreen) are called
    // through the dispatch methods below (initMenu, updateMenu, paintMenu, keyMenu, exitMenu).
    // The "layers" 0..3 of setLayerDirty/isLayerDirty (showLayer/isLayerVisible in MenuRenderer) are the
    // redraw levels of the open menus (0 back ... 3 front): a handler draws the rows of a level while it is
    // dirty; opening or closing a menu and commitLayout make them all dirty, and they stay so until a
    // handler clears them (every frame draws the whole screen).
    // Keys reach the menus as Game.keyAction (Game.readInput); updateMenus and drawMenus run a frame of the
    // open menus (GameLogic's Menus.update/draw call them).
    // ---------------------------------------------------------------------------------------------------
    static final int MENU_COUNT = 72;
    /**
     * A row is 20 shorts; the fields are listed at requestMenu.
     */
    static final int ROW_SIZE = 20;
    // element kinds (row[0])
    static final int ZONE = 0, FRAME = 1, ANIMATION = 2, TEXT = 3, BOX = 4;

    // rows as read from the pack, to reset a menu (resetMenu)
    static short[][][] loadedLayouts = new short[MENU_COUNT][][];
    // the animation player of each ANIMATION element, by menu and row
    static Pauser[][] animations = new Pauser[MENU_COUNT][];
    // a menu's init handler has run and its exit handler has not (it may be hidden)
    static boolean[] opened = new boolean[MENU_COUNT];
    // the visible menus, bottom to top
    static int[] order = new int[MENU_COUNT];
    /**
     * order[0..orderCount-1] is in use, and openMenu keeps each menu there at most once.
     */
    static int orderCount;
    // redraw levels
    static boolean[] layerDirty = new boolean[4];
    // the font sprites (Game.sprites index) of fonts 0, 1, 2
    static int[] fontSprites = {0, 1, 2};

    // ---- loading ----

    // Reads menu's layout from the open GUI pack "/7" (GameController opens it around requestMenu) and
    // requests the sprites its elements draw (a text, its font); loadMenu, after the sprite requests ran, makes it usable.
    // Pack "/7", entry <menu id> (0..71): one object in ByteUtil.readObject form, a short[][]: the menu's
    // rows, each a short[20]:
    //  [0] kind: 0 zone (not drawn: a box the handlers read, draw or hit), 1 sprite frame, 2 animation,
    //      3 text, 4 filled box
    //  [1] x, [2] y on the screen (the menu's offset added when drawn): a box's top-left corner, the origin
    //      of a frame or an animation (the sprite's frames sit around their origin)
    //  [3] anchor (Graphics anchor bits, 0 = TOP|LEFT): where a text sits in its box
    //  [4] soft key: the Game.keyAction code (Game.readInput: 5 fire, 6 back, 7 left soft key, ...) that gives
    //      this element the cursor (handleSoftKey), -1 none
    //  [5] sprite (Game.sprites index) for kinds 1, 2; the box width for kinds 0, 3, 4
    //  [6] box height
    //  [7] frame (1), animation (2), font 0..2 (3), red (4)
    //  [8] loops, -1 forever (2), palette (3), green (4)
    //  [9] palette, -1 = 0 (1, 2), blue (4)
    //  [10] pressable: the pointer presses the frame only while 1 (1), alpha 0..255 (4)
    //  [11] text: string id (section << 12 | index), -1 none (3); a value the handlers keep (other kinds)
    //  [12] a value the handlers keep (0)
    //  [13] focused frame: drawn instead of [7] while the element has the cursor, -1 none (1)
    //  [14] 0 (unused)
    //  [15] state: 0 hidden, 1 selectable not drawn, 2 drawn, 3 drawn and selectable, 4 drawn disabled
    //  [16] the element's row index (written on load)
    //  [17] badge frame drawn over the frame while [18] is drawn (2, 3), -1 none (1)
    //  [18] badge state (0, 2, 3)
    //  [19] transform: 1 mirrored, 2 flipped (1, 2)
    static void requestMenu(int menu) {
        short[][] rows = (short[][]) LzmaDecoder.getObject(menu);
        Game.layouts[menu] = rows;
        loadedLayouts[menu] = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // The row's own index goes into [16] before the copy below, so the loaded copy keeps
            // it and resetMenu puts it back. hasFocus, hitElement and updateElement find a row's
            // cursor position and animation player by this field.
            rows[i][16] = (short) i;
            loadedLayouts[menu][i] = new short[rows[i].length];
            // Each row is copied on its own, so handlers that change the rows of Game.layouts
            // leave loadedLayouts as read from the pack.
            System.arraycopy(rows[i], 0, loadedLayouts[menu][i], 0, rows[i].length);
            // Sprites are only queued here. loadMenu must run after the queue is served, since it
            // reads Game.sprites for the animation players.
            if (rows[i][0] == FRAME || rows[i][0] == ANIMATION) {
                GameState.queueSprite(rows[i][5], 31);
            } else if (rows[i][0] == TEXT) {
                // A TEXT element needs its font's sprite, picked by [7] through fontSprites (fonts
                // 0..2).
                GameState.queueSprite(fontFor(rows[i][7]), 31);
            }
        }
    }

    // Makes a requested menu usable: the animation players of its ANIMATION elements.
    static void loadMenu(int menu) {
        short[][] rows = Game.layouts[menu];
        // One slot per row; only ANIMATION rows get a player, and the other slots stay null.
        animations[menu] = new Pauser[rows.length];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == ANIMATION) {
                animations[menu][i] = new Pauser(Game.sprites[rows[i][5]], rows[i][1], rows[i][2]);
                animations[menu][i].setAnimation(rows[i][7], rows[i][8]);
            }
        }
        // A freshly loaded menu counts as not opened, so the next openMenu runs its init handler
        // even when init is false.
        opened[menu] = false;
    }

    // Forgets a menu's layout (a later requestMenu/loadMenu reads it again).
    static void unloadMenu(int menu) {
        // The menu is closed while its rows are still there, since its exit handler receives
        // Game.layouts[menu]; nulling them first would pass it null.
        closeMenu(menu);
        Game.layouts[menu] = null;
        loadedLayouts[menu] = null;
        animations[menu] = null;
    }

    // Puts a menu's rows back as loaded and closes it without its exit handler.
    static void resetMenu(int menu) {
        // Unlike closePanel, this runs no exit handler and clears opened directly; the menu leaves
        // the visible order too.
        removeFromOrder(menu);
        opened[menu] = false;
        Game.layerVisible[menu] = false;
        short[][] rows = Game.layouts[menu];
        // A menu that was never requested, or was unloaded, only has its open state cleared.
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            // Every field is copied back, [7] and [8] included, so resetAnimations below restarts
            // each player with its loaded animation and loops rather than the last ones set.
            System.arraycopy(loadedLayouts[menu][i], 0, rows[i], 0, rows[i].length);
        }
        resetAnimations(menu);
        // The cursor leaves a reset menu, since its row may no longer be selectable.
        if (Game.activeLayer == menu) {
            Game.activeLayer = -1;
        }
    }

    // ---- rows: values and states ----

    static void setProperty(int menu, int row, int field, int value) {
        // The value is cut to a short: 40000 is stored as -25536, so fields hold -32768..32767.
        Game.layouts[menu][row][field] = (short) value;
    }

    static short getProperty(int menu, int row, int field) {
        return Game.layouts[menu][row][field];
    }

    static void setFrameValue(int menu, int row, int field, int value) {
        setProperty(menu, row, field, value);
    }

    static short getFrameValue(int menu, int row, int field) {
        return Game.layouts[menu][row][field];
    }

    static void setState(int menu, int row, int state) {
        Game.layouts[menu][row][15] = (short) state;
    }

    static int stateOf(int menu, int row) {
        return Game.layouts[menu][row][15];
    }

    static void setFlagState(int menu, int row, int state) {
        setState(menu, row, state);
    }

    static int getFlagState(int menu, int row) {
        return Game.layouts[menu][row][15];
    }

    static void setElementState(int menu, int row, int state) {
        setState(menu, row, state);
    }

    // the element is drawn (states 2, 3, 4)
    static boolean isShown(short[] row) {
        // State 4 (binary 100) lacks bit 2, so it is tested on its own: states 2, 3 and 4 are
        // drawn, 0 and 1 are not.
        return (row[15] & 2) != 0 || row[15] == 4;
    }

    // the element takes the cursor and the pointer (states 1, 3)
    static boolean isSelectable(short[] row) {
        // Among states 0..4 only 1 and 3 have bit 1. A disabled element (4) is drawn but never
        // takes the cursor or the pointer.
        return (row[15] & 1) != 0 && row[15] != 4;
    }

    // ---- redraw levels ----

    static void setLayerDirty(int layer, boolean dirty) {
        layerDirty[layer] = dirty;
    }

    static boolean isLayerDirty(int layer) {
        return layerDirty[layer];
    }

    static void showLayer(int layer, boolean dirty) {
        // A level's visible flag and its dirty flag are the same entry; showLayer and
        // setLayerDirty write the same array.
        layerDirty[layer] = dirty;
    }

    static boolean isLayerVisible(int layer) {
        return layerDirty[layer];
    }

    // every redraw level is dirty: the menus changed
    static void setAllDirty() {
        for (int i = 0; i < layerDirty.length; i++) {
            layerDirty[i] = true;
        }
    }

    // ---- fonts ----

    static int fontFor(int font) {
        // font must be 0..2; any other value falls outside fontSprites.
        return fontSprites[font];
    }

    static int fontSprite(int font) {
        return fontSprites[font];
    }

    // ---- animations ----

    static Pauser getElement(int menu, int row) {
        return animations[menu][row];
    }

    // plays animation anim of the ANIMATION element (loops times, -1 forever)
    static void setAnimation(int menu, int row, int anim, int loops) {
        short[] r = Game.layouts[menu][row];
        // [7] and [8] are written to the row as well, so resetAnimations replays this animation
        // rather than the loaded one, until resetMenu restores the row.
        r[7] = (short) anim;
        r[8] = (short) loops;
        Pauser player = animations[menu][row];
        // A row that was not an ANIMATION when loadMenu ran has no player; one is made here at the
        // row's position, with [5] as its sprite.
        if (player == null) {
            player = new Pauser(Game.sprites[r[5]], r[1], r[2]);
            animations[menu][row] = player;
        }
        player.setAnimation(anim, loops);
    }

    static int animationOf(int menu, int row) {
        return Game.layouts[menu][row][7];
    }

    static boolean isAnimationDone(int menu, int row) {
        return animations[menu][row].isFinished();
    }

    // restarts the animations of one menu from their first frame
    static void resetAnimations(int menu) {
        // The menu must have been loaded (loadMenu), since animations[menu] is read for every row.
        short[][] rows = Game.layouts[menu];
        for (int i = 0; i < rows.length; i++) {
            // Only rows with a player restart; other kinds are skipped.
            if (animations[menu][i] != null) {
                animations[menu][i].setAnimation(rows[i][7], rows[i][8]);
            }
        }
    }

    // restarts the animations of the open menus
    static void resetAnimations() {
        for (int i = 0; i < orderCount; i++) {
            resetAnimations(order[i]);
        }
    }

    // restarts the animations of every loaded menu (after a pause)
    static void restartAnimations() {
        for (int m = 0; m < MENU_COUNT; m++) {
            // Menus that were never loaded, or were unloaded, have no player array and are
            // skipped.
            if (animations[m] != null) {
                resetAnimations(m);
            }
        }
    }

    // advances the element's animation by ms; the element follows its row's position
    static void updateElement(int menu, short[] row, int ms) {
        // Only ANIMATION rows advance; a negative menu has no player array to look in.
        if (row[0] != ANIMATION || menu < 0) {
            return;
        }
        // The player is found by the row's own index [16], so the row passed in must come from
        // this menu's layout.
        Pauser player = animations[menu][row[16]];
        if (player != null) {
            player.advance(ms);
        }
    }

    static void updateRow(int menu, short[] row, int ms) {
        updateElement(menu, row, ms);
    }

    static void updateLayer(int menu, short[] row, int ms) {
        updateElement(menu, row, ms);
    }

    // ---- drawing ----

    // draws text in the element's box with the element's font, palette and anchor; a box width wraps it
    static void drawTextIn(Graphics g, int x, int y, short[] row, String text) {
        if (text == null) {
            return;
        }
        // Only a TEXT element chooses its font ([7]) and palette ([8]); text drawn in any other
        // element uses font 0 with palette 0.
        int font = fontFor(row[0] == TEXT ? row[7] : 0);
        ClipState sheet = Game.sprites[font];
        sheet.setPalette(row[0] == TEXT ? row[8] : 0);
        // a frame's or an animation's text is centred on its origin; a box's sits in the box by the anchor
        boolean box = row[0] != FRAME && row[0] != ANIMATION;
        int width = box ? row[5] : 0;
        int height = box ? row[6] : 0;
        // Anchor 0 in [3] stands for TOP|LEFT.
        int anchor = !box ? Graphics.HCENTER | Graphics.VCENTER : row[3] == 0 ? Graphics.TOP | Graphics.LEFT : row[3];
        // The anchor point is placed inside the box. A box at x 10 that is 100 wide gives ax 60
        // for HCENTER, 110 for RIGHT and 10 otherwise; the height works the same way vertically.
        int ax = (anchor & Graphics.HCENTER) != 0 ? x + width / 2 : (anchor & Graphics.RIGHT) != 0 ? x + width : x;
        int ay = (anchor & Graphics.VCENTER) != 0 ? y + height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y + height : y;
        // A box width wraps the text into lines no wider than the box. With no width (frames,
        // animations, zero-width boxes) the text is one line.
        if (width > 0) {
            short[] lines = Game.wrapText(text, font, 0, width);
            sheet.drawWrapped(g, text, lines, ax, ay, 0, 999, anchor);
        } else {
            sheet.drawString(g, text, ax, ay, anchor);
        }
    }

    // width of text in a font sprite (Game.sprites index)
    static int textWidth(int sprite, String text) {
        ClipState sheet = Game.sprites[sprite];
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // The width is the sum of the characters' widths, with nothing added between them; an
            // empty text is 0 wide.
            width += sheet.charWidth(text.charAt(i));
        }
        return width;
    }

    // fills a box with color (0xRRGGBB) at alpha 0..255
    static void fillBox(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        // Nothing is drawn for alpha 0 or an empty box; alpha 255 and above takes the opaque
        // fillRect path.
        if (alpha <= 0 || w <= 0 || h <= 0) {
            return;
        }
        if (alpha >= 255) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
            return;
        }
        // The line buffer only ever grows and is shared by every call, so each call fills it
        // before use.
        if (boxLine == null || boxLine.length < w) {
            boxLine = new int[w];
        }
        // Alpha goes into the top byte and any high bits of color are dropped: color 0xFF0000 at
        // alpha 128 gives 0x80FF0000.
        int argb = alpha << 24 | color & 0xffffff;
        for (int i = 0; i < w; i++) {
            boxLine[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            // The box is blended one line at a time from the same single line of pixels
            // (processAlpha true), so the buffer needs only w entries, not w*h.
            g.drawRGB(boxLine, 0, w, x, y + j, w, 1, true);
        }
    }

    static int[] boxLine;

    // the element has the cursor: it is the active row of the active menu
    static boolean hasFocus(int menu, short[] row) {
        // Only the active row of the active menu has focus; a negative menu never does.
        return menu >= 0 && menu == Game.activeLayer && row[16] == Game.activeRow;
    }

    static void drawLayoutElement(Graphics g, int menu, int ox, int oy, short[] row) {
        Game.drawElement(g, menu, ox, oy, row, hasFocus(menu, row));
    }

    static void drawDefault(Graphics g, int menu, int ox, int oy, short[] row) {
        Game.drawElement(g, menu, ox, oy, row, hasFocus(menu, row));
    }

    static void drawObject(Graphics g, int menu, int ox, int oy, short[] row) {
        Game.drawElement(g, menu, ox, oy, row, hasFocus(menu, row));
    }

    // draws the element, then text in its box (a TEXT element: text instead of its own string)
    static void drawLabel(Graphics g, int menu, int ox, int oy, short[] row, String text) {
        if (!isShown(row)) {
            return;
        }
        // A TEXT element shows the given text in place of its own string, so the element itself is
        // not drawn. Other kinds are drawn first and the text goes on top.
        if (row[0] != TEXT) {
            Game.drawElement(g, menu, ox, oy, row, hasFocus(menu, row));
        }
        drawTextIn(g, ox + row[1], oy + row[2], row, text);
    }

    static void drawElementText(Graphics g, int menu, int ox, int oy, short[] row, String text) {
        drawLabel(g, menu, ox, oy, row, text);
    }


    // ---- opening and closing menus ----

    // Shows a menu on top of the others. Its init handler runs when it was closed, or always when init is
    // true; a hidden menu (hideLayer) shows again as it was.
    static void openMenu(int menu, boolean init) {
        // The menu is taken out first so it sits in order[] once, on top; this also keeps
        // orderCount at most MENU_COUNT.
        removeFromOrder(menu);
        order[orderCount++] = menu;
        Game.layerVisible[menu] = true;
        // The init handler runs once per opening unless init is true, so showing a hidden menu
        // again keeps its rows and cursor.
        if (init || !opened[menu]) {
            opened[menu] = true;
            // The cursor is cleared before the init handler runs, so a handler that places the
            // cursor (selectFirst, selectRow) keeps its choice.
            if (Game.activeLayer == menu) {
                Game.activeLayer = -1;
            }
            initMenu(menu, Game.layouts[menu]);
        }
        setAllDirty();
    }

    // runs a menu's init handler again (its rows keep their values)
    static void resetScreen(int menu) {
        // Unlike openMenu, this leaves the menu's place in the order and its visibility as they
        // are.
        initMenu(menu, Game.layouts[menu]);
        setAllDirty();
    }

    // Hides a menu and keeps it open (openMenu(menu, false) shows it again as it was); close: close it too.
    static void hideLayer(int menu, boolean close) {
        // hideLayer(menu, true) calls closePanel, and closePanel calls back only with close false,
        // so the two never loop.
        if (close) {
            closePanel(menu);
            return;
        }
        removeFromOrder(menu);
        // opened stays true, so a later openMenu(menu, false) shows the menu without running its
        // init handler again.
        Game.layerVisible[menu] = false;
        setAllDirty();
    }

    // Closes a menu: its exit handler runs and it is hidden.
    static void closePanel(int menu) {
        // This is read before hiding, so the exit handler runs only for a menu whose init handler
        // ran, once per opening. Closing a menu that is already closed only hides it.
        boolean wasOpen = opened[menu];
        hideLayer(menu, false);
        opened[menu] = false;
        if (Game.activeLayer == menu) {
            Game.activeLayer = -1;
        }
        if (wasOpen) {
            // The exit handler runs last, after the menu is hidden and has lost the cursor.
            exitMenu(menu, Game.layouts[menu]);
        }
    }

    static void closeMenu(int menu) {
        closePanel(menu);
    }

    // closes every open menu, top first
    static void hideAll() {
        // Each closePanel removes the top menu from order[], so the loop ends, top first.
        while (orderCount > 0) {
            closePanel(order[orderCount - 1]);
        }
        // Menus hidden with hideLayer are open but not in order[]; this pass closes them too.
        for (int m = 0; m < MENU_COUNT; m++) {
            if (opened[m]) {
                closePanel(m);
            }
        }
    }

    // the menu is open and depth menus are above it (0: it is the top one)
    static boolean isPanelOpen(int depth, int menu) {
        // With order {3, 8, 9}, depth 0 matches 9 and depth 1 matches 8; a depth at or past
        // orderCount gives false.
        return orderCount > depth && order[orderCount - 1 - depth] == menu;
    }

    static void removeFromOrder(int menu) {
        for (int i = 0; i < orderCount; i++) {
            if (order[i] == menu) {
                // Later menus move down one place. Only the first match is removed, which is
                // enough since openMenu keeps each menu there once; a menu not in order[] leaves
                // it unchanged.
                System.arraycopy(order, i + 1, order, i, orderCount - i - 1);
                orderCount--;
                return;
            }
        }
    }

    // the top visible menu, -1 none
    static int topMenu() {
        return orderCount > 0 ? order[orderCount - 1] : -1;
    }

    // A handler changed the rows of its menu: everything is redrawn and the cursor stays on a selectable row.
    static void commitLayout() {
        setAllDirty();
        // Every bound is checked first, since a handler may have changed or replaced the active
        // menu's rows. When the cursor row is no longer selectable, the cursor moves to the first
        // selectable row, or is cleared when there is none.
        if (Game.activeLayer >= 0 && Game.layouts[Game.activeLayer] != null && Game.activeRow >= 0
                && Game.activeRow < Game.layouts[Game.activeLayer].length
                && !isSelectable(Game.layouts[Game.activeLayer][Game.activeRow])) {
            selectFirst(Game.activeLayer);
        }
    }

    // ---- the cursor ----

    // puts the cursor on a row of the top menu
    static void selectRow(int row) {
        // The row is not checked, so the cursor can land on any row of the top menu. With no menu
        // open, activeLayer becomes -1.
        Game.activeLayer = topMenu();
        Game.activeRow = row;
        setAllDirty();
    }

    // puts the cursor on the first selectable row of menu, none when it has none
    static void selectFirst(int menu) {
        short[][] rows = Game.layouts[menu];
        for (int i = 0; i < rows.length; i++) {
            if (isSelectable(rows[i])) {
                Game.activeLayer = menu;
                Game.activeRow = i;
                return;
            }
        }
        // A menu with no selectable row leaves no cursor at all.
        Game.activeLayer = -1;
        Game.activeRow = -1;
    }

    // The element bound to the key action of this frame ([4]) in the top-most menu that shows one takes the
    // cursor; pressed: the action stays for the menus' key handlers, else it is used up here.
    static boolean handleSoftKey(boolean pressed) {
        // -1 means no key action this frame.
        if (Game.keyAction < 0) {
            return false;
        }
        // Menus are searched top first and rows in row order, so the top-most menu's first
        // matching selectable row wins.
        for (int i = orderCount - 1; i >= 0; i--) {
            short[][] rows = Game.layouts[order[i]];
            for (int r = 0; r < rows.length; r++) {
                if (rows[r][4] == Game.keyAction && isSelectable(rows[r])) {
                    Game.activeLayer = order[i];
                    Game.activeRow = r;
                    // When pressed is false the action is consumed here, and the key handlers in
                    // updateMenus see no key this frame.
                    if (!pressed) {
                        Game.keyAction = -1;
                    }
                    setAllDirty();
                    return true;
                }
            }
        }
        return false;
    }

    // ---- pointer ----

    // the element's box on the screen: x, y, width, height (a frame's box is its frame's box around its origin)
    static int[] boxOf(short[] row, int ox, int oy) {
        // The box is written into one shared array and returned; the next boxOf call overwrites
        // it.
        box[0] = ox + row[1];
        box[1] = oy + row[2];
        // For zones, texts and boxes, [5] and [6] are the width and height.
        box[2] = row[5];
        box[3] = row[6];
        if (row[0] == FRAME) {
            ClipState sheet = Game.sprites[row[5]];
            // A missing sprite gives an empty box, which no pointer position can hit.
            int frame = sheet == null ? -1 : row[7];
            box[0] += frame < 0 ? 0 : sheet.frameOffsetX(frame);
            box[1] += frame < 0 ? 0 : sheet.frameOffsetY(frame);
            box[2] = frame < 0 ? 0 : sheet.frameWidth(frame);
            box[3] = frame < 0 ? 0 : sheet.frameHeight(frame);
        } else if (row[0] == ANIMATION) {
            // An animation's box is empty, so the pointer never hits an animation.
            box[2] = 0;
            box[3] = 0;
        }
        return box;
    }

    static int[] box = new int[4];

    // The pointer (x, y) in state touch (GameLoopCanvas pointer action: 1 pressed, 2 released, 3 dragged,
    // 4 held) hits the element: a press or a drag on it gives it the cursor; true when it is released on it.
    // selectable: only a selectable element (state 1 or 3) counts; a frame counts while it is pressable ([10]).
    static boolean hitElement(int menu, int x, int y, short[] row, int touch, boolean selectable) {
        // With selectable true only states 1 and 3 count; with it false any state but hidden (0)
        // counts.
        if (selectable ? !isSelectable(row) : row[15] == 0) {
            return false;
        }
        // A frame whose [10] is 0 is never pressed, whatever its state.
        if (row[0] == FRAME && row[10] == 0) {
            return false;
        }
        // b is the shared array of boxOf, so it is read before anything else calls boxOf. The box
        // is taken at offset 0, so x and y must be in the rows' own coordinates, without the
        // menu's offset.
        int[] b = boxOf(row, 0, 0);
        // The right and bottom edges are outside the box: a box at x 10 that is 20 wide takes x
        // 10..29.
        if (x < b[0] || y < b[1] || x >= b[0] + b[2] || y >= b[1] + b[3]) {
            return false;
        }
        // A press, drag or hold on the element moves the cursor to it but reports no hit. Only a
        // release inside the box returns true; other actions return false.
        if (touch == 1 || touch == 3 || touch == 4) {
            Game.activeLayer = menu;
            Game.activeRow = row[16];
            return false;
        }
        return touch == 2;
    }

    static boolean handleRowTouch(int menu, int x, int y, short[] row, int touch, boolean selectable) {
        return hitElement(menu, x, y, row, touch, selectable);
    }

    // ---- the frame: keys, handlers, animations ----

    // One frame of the open menus: a key pressed or the pointer used this frame goes to their key handlers,
    // top first, until one takes it (confirm: a key was pressed or the pointer released); then every open
    // menu's update handler runs (bottom first) and its animations advance.
    static void updateMenus(int ms) {
        int touch = GameLoopCanvas.getPointerAction(0);
        int x = GameLoopCanvas.getPointerX(0);
        int y = GameLoopCanvas.getPointerY(0);
        // The open menus are copied first. A key or update handler may open, hide or close menus
        // during this frame, which shifts order[]; the copy keeps this frame's list fixed.
        // layerVisible is read again for each menu, so a menu hidden or closed earlier in the
        // frame is skipped.
        int[] visible = new int[orderCount];
        System.arraycopy(order, 0, visible, 0, orderCount);
        // Key handlers run only when a key action or a pointer action (touch 1..4) came this
        // frame. confirm is true for any key, but for the pointer only on release (touch 2), so
        // pressing, dragging or holding only moves the cursor.
        if (Game.keyAction != -1 || touch >= 1) {
            boolean confirm = Game.keyAction != -1 || touch == 2;
            for (int i = visible.length - 1; i >= 0; i--) {
                if (Game.layerVisible[visible[i]] && keyMenu(visible[i], x, y, Game.layouts[visible[i]], touch, confirm)) {
                    // The first handler that takes the input ends the walk, so the menus below it
                    // never see the input, and the key is used up for the rest of the frame.
                    Game.keyAction = -1;
                    break;
                }
            }
        }
        // Update handlers run for every visible menu, bottom first, whether or not a key handler
        // took the input.
        for (int i = 0; i < visible.length; i++) {
            if (Game.layerVisible[visible[i]]) {
                updateMenu(visible[i], Game.layouts[visible[i]], ms);
            }
        }
    }

    // draws the open menus, bottom first
    static void drawMenus(Graphics g) {
        for (int i = 0; i < orderCount; i++) {
            // Each menu in the order is drawn at offset 0, bottom first, so later menus cover
            // earlier ones. Hidden menus are not in the order and are not drawn.
            paintMenu(g, order[i], 0, 0, Game.layouts[order[i]]);
        }
    }

    // draws one menu with its handlers at (ox, oy)
    static void drawScreen(Graphics g, int menu, int ox, int oy) {
        paintMenu(g, menu, ox, oy, Game.layouts[menu]);
    }

    // the default drawing of a menu: each row by its menu's row handler, else as its element
    static void drawLayer(Graphics g, int menu, int ox, int oy, short[][] rows, boolean focused) {
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            // focused true draws every row as focused; otherwise only the cursor row is.
            paintRow(g, menu, i, ox, oy, rows, focused || hasFocus(menu, rows[i]));
        }
    }

    // the default update of a menu: each row by its menu's row handler, else its animation advances
    static void updateLayer(int menu, short[][] rows, int ms) {
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            updateRowOf(menu, i, rows[i], ms);
        }
    }

    // ---- the menus' handlers ----
    // Which handlers serve which menu (the layouts in pack "/7" hold the rows these handlers index).

    static void initMenu(int menu, short[][] rows) {
        switch (menu) {
            case 1:
                GameController.updateHud(rows);
                break;
            case 3:
                GameController.updateMenuButtons(rows);
                break;
            case 7:
                MenuRenderer.initCatalogPanel(rows);
                break;
            case 9:
                MenuRenderer.resetMenuMode();
                break;
            case 11:
                MenuRenderer.initLevelUpPanel(rows);
                break;
            case 12:
                MenuRenderer.initStatusPanel(rows);
                break;
            case 13:
                MenuRenderer.initQuestPanel(rows);
                break;
            case 14:
                MenuRenderer.initRewardPanel(rows);
                break;
            case 15:
                Game.objectInfoPanel = menu;
                MenuRenderer.initObjectInfoPanel(rows);
                break;
            case 17:
                MenuRenderer.initMessage();
                break;
            case 19:
                MenuRenderer.initCollectPanel(rows);
                break;
            case 20:
                MenuRenderer.initRecordPanel(rows);
                break;
            case 21:
                MenuRenderer.initCollectDonePanel(rows);
                break;
            case 22:
                MenuRenderer.initShopPanel(rows);
                break;
            case 23:
                MenuScreenController.initHelpScroll(rows);
                break;
            case 24:
                MenuScreenController.initSelectionList(rows);
                break;
            case 26:
                MenuScreenController.initPageState(rows);
                break;
            case 27:
                MenuScreenController.initAssetList(rows);
                break;
            case 28:
                MenuScreenController.initHudLayout(rows);
                break;
            case 30:
                MenuRenderer.prepareSellDialog();
                break;
            case 31:
                MenuScreenController.initHudLayoutB(rows);
                break;
            case 32:
                MenuScreenController.initStatusPanel(rows);
                break;
            case 33:
                MenuScreenController.initTimerRows(rows);
                break;
            case 35:
                MenuScreenController.initTitleLayout(rows);
                break;
            case 36:
                MenuScreenController.initCurrencyOffers(rows);
                break;
            case 37:
                // the purchase sent, waiting for the operator's answer (its update counts the wait down)
                MenuScreenController.initPurchaseWait(rows);
                break;
            case 39:
                MenuScreenController.initPasswordScreen(rows);
                break;
            case 40:
                // a purchase paid: the package is credited (its rows: the currency's icon and text)
                MenuScreenController.applyPurchase(rows);
                break;
            case 44:
                MenuScreenController.initSubtitleState(rows);
                break;
            case 45:
                MenuScreenController.initRegionState(rows);
                break;
            case 46:
                MenuScreen.rebuildMenuItems();
                break;
            case 47:
                MenuScreen.initPanels(rows);
                break;
            case 60:
                MenuScreen.applyStats(rows);
                break;
            case 48:
                GameController.restartLoadingAnim(rows);
                break;
            case 49:
                MenuScreen.updateTabs(rows);
                break;
            case 50:
                // the board game's set-up panel: the cursor on its first booster's row
                Game.menuSelection[7] = 2;
                break;
            case 52:
                MenuScreen.updateHudValues(rows);
                break;
            case 53:
                MenuScreen.setupDefaults(rows);
                break;
            case 55:
                MenuScreen.setupDefaultsRows(rows);
                break;
            case 57:
                // the drop game's result: its prize is won and paid, then shown
                GameLogic2.showDropPrize(rows);
                break;
            case 58:
                MenuScreen.initScreen(rows);
                break;
            case 65:
                MenuScreen.initEntries(rows);
                break;
            case 66:
                MenuScreen.resetDefaults(rows);
                break;
            case 68:
                MenuRenderer.initSelectedPanel(rows);
                break;
            default:
                break;
        }
    }

    static void exitMenu(int menu, short[][] rows) {
        switch (menu) {
            case 20:
                MenuRenderer.clearPendingRecord(rows);
                break;
            default:
                break;
        }
    }

    static void updateMenu(int menu, short[][] rows, int ms) {
        switch (menu) {
            case 3:
                GameController.updateButtons(rows, ms);
                break;
            case 4:
                GameController.updateLayerRows(rows, ms);
                break;
            case 5:
                GameController.updateHeroRows(rows, ms);
                break;
            case 6:
                GameController.updateHudRows(rows, ms);
                break;
            case 7:
                MenuRenderer.updateCatalogRows(rows, ms);
                break;
            case 8:
                MenuRenderer.updateMainMenuRows(rows, ms);
                break;
            case 9:
                MenuRenderer.updateVisitRows(rows, ms);
                break;
            case 10:
                // The menu's offset is adjusted before the default update of its rows.
                MenuRenderer.adjustMenuOffset();
                updateLayer(menu, rows, ms);
                break;
            case 15:
                MenuRenderer.updateAllRows(rows, ms);
                break;
            case 16:
                MenuRenderer.updateStatsRows(rows, ms);
                break;
            case 17:
                MenuRenderer.updateMessageRows(rows, ms);
                break;
            case 19:
                MenuRenderer.updateCollectRows(rows, ms);
                break;
            case 20:
                MenuRenderer.updateRecordRows(rows, ms);
                break;
            case 22:
                MenuRenderer.updateShopRows(rows, ms);
                break;
            case 23:
                MenuScreenController.handleHelpKey(rows);
                break;
            case 24:
                MenuScreenController.dispatchButtonStateAll(rows, ms);
                break;
            case 25:
                MenuRenderer.updateRepairInfoRows(rows, ms);
                break;
            case 26:
                MenuScreenController.updateRowsScroll(rows, ms);
                break;
            case 27:
                MenuScreenController.updateScrollY(rows, ms);
                break;
            case 28:
                MenuScreenController.updateSelectionFlags(rows, ms);
                break;
            case 29:
                MenuRenderer.updateRepairRows(rows, ms);
                break;
            case 30:
                MenuRenderer.updateSellRows(rows, ms);
                break;
            case 31:
                MenuScreenController.updateScrollX(rows, ms);
                break;
            case 32:
                MenuScreenController.updateCheckboxes(rows, ms);
                break;
            case 33:
                MenuScreenController.drawAllSlots(rows, ms);
                break;
            case 37:
                MenuScreenController.updateTimerAndRefresh(rows, ms);
                break;
            case 44:
                // the credits scroll once their text is set up (when first drawn)
                if (!Game.creditsNeedsSetup) {
                    MenuScreenController.updateHeaderFlags(ms);
                }
                break;
            case 46:
                MenuScreen.updateChoices(rows, ms);
                break;
            case 48:
                GameController.tickAnimations(rows, ms);
                break;
            case 49:
                MenuScreen.updateAll(rows, ms);
                break;
            case 57:
                MenuScreen.updateTimers(rows, ms);
                break;
            case 58:
                MenuScreen.updateList(rows, ms);
                break;
            case 61:
                MenuScreenController.updateAllButtonsLegacy(rows, ms);
                break;
            case 68:
                MenuRenderer.updateSelectedRows(rows, ms);
                break;
            default:
                updateLayer(menu, rows, ms);
                break;
        }
    }

    // one row of a menu whose update handler is the default one
    static void updateRowOf(int menu, int row, short[] r, int ms) {
        updateElement(menu, r, ms);
    }

    static void paintMenu(Graphics g, int menu, int ox, int oy, short[][] rows) {
        if (rows == null) {
            return;
        }
        switch (menu) {
            case 1:
                GameController.drawUnitPanel(g, menu, ox, oy, rows);
                break;
            case 2:
                GameController.drawClassLayer(g, menu, ox, oy, rows);
                break;
            case 4:
                GameController.drawHudLayer(g, menu, ox, oy, rows);
                break;
            case 5:
                GameController.drawHeroPanel(g, menu, ox, oy, rows);
                break;
            case 6:
                GameController.drawSelectionPanel(g, menu, ox, oy, rows);
                break;
            case 7:
                // the grid rows are the template of one catalog cell: the grid draws them per item
                for (int i = 0; i < rows.length; i++) {
                    // Grid rows are not drawn one by one. The grid is drawn once, when the walk
                    // reaches row 22, so it falls between the rows before and after that row in
                    // the draw order, shifted along x by catalogRowOffset.
                    if (!MenuRenderer.isGridRow(i)) {
                        paintRow(g, menu, i, ox, oy, rows, hasFocus(menu, rows[i]));
                    } else if (i == 22) {
                        MenuRenderer.paintBuildingGrid(g, menu, ox + Game.catalogRowOffset, oy, rows);
                    }
                }
                break;
            case 8:
                MenuRenderer.paintPanelRows(g, menu, ox, oy, rows);
                break;
            case 9:
                MenuRenderer.paintVisitRows(g, menu, ox, oy, rows);
                break;
            case 15:
                MenuRenderer.paintObjectInfoRows(g, menu, ox, oy, rows);
                break;
            case 16:
                MenuRenderer.paintObjectStatusRows(g, menu, ox, oy, rows);
                break;
            case 17:
                MenuRenderer.paintMessageRows(g, menu, ox, oy, rows);
                break;
            case 18:
                MenuRenderer.paintExpansionRows(g, menu, ox, oy, rows);
                break;
            case 23:
                MenuScreenController.drawHelpRows(g, menu, ox, oy, rows);
                break;
            case 26:
                drawLayer(g, menu, ox, oy, rows, false);
                MenuScreenController.drawItemList(g, menu, ox, oy, rows);
                break;
            case 27:
                drawLayer(g, menu, ox, oy, rows, false);
                MenuScreenController.drawRowsSimple(g, menu, ox, oy, rows, false);
                break;
            case 28:
                drawLayer(g, menu, ox, oy, rows, false);
                MenuScreenController.drawCategoryRows(g, menu, ox, oy, rows, false);
                break;
            case 29:
                MenuRenderer.paintRepairRows(g, menu, ox, oy, rows);
                break;
            case 30:
                MenuRenderer.paintSellRows(g, menu, ox, oy, rows);
                break;
            case 31:
                drawLayer(g, menu, ox, oy, rows, false);
                MenuScreenController.drawBuyList(g, menu, ox, oy, rows, false);
                break;
            case 32:
                MenuScreenController.drawAllButtons(g, menu, ox, oy, rows);
                break;
            case 36:
                MenuScreenController.drawMainList(g, menu, ox, oy, rows, false);
                break;
            case 49:
                MenuScreen.drawGateRows(g, menu, ox, oy, rows);
                break;
            case 50:
                MenuScreen.drawHudRows(g, menu, ox, oy, rows);
                break;
            case 51:
                MenuScreen.drawRows(g, menu, ox, oy, rows);
                break;
            case 55:
                MenuScreen.drawPanels(g, menu, ox, oy, rows);
                break;
            case 57:
                MenuScreen.drawFooter(g, menu, ox, oy, rows);
                break;
            case 68:
                MenuRenderer.paintSelectedRows(g, menu, ox, oy, rows);
                break;
            default:
                drawLayer(g, menu, ox, oy, rows, false);
                break;
        }
    }

    // one row of a menu drawn by the default drawing: its menu's row handler, else its element
    static void paintRow(Graphics g, int menu, int row, int ox, int oy, short[][] rows, boolean focused) {
        short[] r = rows[row];
        switch (menu) {
            case 7:
                MenuRenderer.paintCatalogRow(g, menu, row, ox, oy, r, focused);
                break;
            case 11:
                MenuRenderer.paintLevelUpRow(g, menu, row, ox, oy, rows, focused);
                break;
            case 13:
                MenuRenderer.paintQuestRow(g, menu, row, ox, oy, r, focused);
                break;
            case 14:
                MenuRenderer.paintRewardRow(g, menu, row, ox, oy, r, focused);
                break;
            case 19:
                MenuRenderer.paintCollectRow(g, menu, row, ox, oy, r, focused);
                break;
            case 20:
                MenuRenderer.paintCraftRow(g, menu, row, ox, oy, r, focused);
                break;
            case 22:
                MenuRenderer.paintShopDetailRow(g, menu, row, ox, oy, r, focused);
                break;
            case 24:
                MenuScreenController.drawSlotRow(g, menu, row, ox, oy, rows, focused);
                break;
            case 26:
                MenuScreenController.drawSwitchCase(g, menu, row, ox, oy, r, focused);
                break;
            case 27:
                MenuScreenController.drawTextRowStub(g, menu, row, ox, oy, r, focused);
                break;
            case 44:
                MenuScreenController.drawCreditsRow(g, menu, row, ox, oy, r, focused);
                break;
            case 47:
                MenuScreen.drawOfferRow(g, menu, row, ox, oy, r, focused);
                break;
            case 60:
                MenuScreen.drawEntryByType(g, menu, row, ox, oy, r, focused);
                break;
            case 48:
                GameController.drawLoadingBarElement(g, menu, row, ox, oy, r, focused);
                break;
            case 58:
                MenuScreen.drawStatusRows(g, menu, row, ox, oy, r, focused);
                break;
            case 61:
                MenuScreenController.drawSlotsFromVariantRow(g, menu, row, ox, oy, r, focused);
                break;
            case 65:
                MenuScreen.drawSpriteCases(g, menu, row, ox, oy, rows, focused);
                break;
            default:
                Game.drawElement(g, menu, ox, oy, r, focused);
                break;
        }
    }

    // the menu's key and pointer handler: true when it used the frame's input
    static boolean keyMenu(int menu, int x, int y, short[][] rows, int touch, boolean confirm) {
        switch (menu) {
            case 1:
                // The cancel handler is asked first; the confirm handler runs only when cancel did
                // not take the input.
                return GameController.handleCancelInput(menu, x, y, rows, touch, confirm)
                        || GameController.handleConfirmInput(menu, x, y, rows, touch, confirm);
            case 3:
                return GameController.handleMenuButtons(menu, x, y, rows, touch, confirm);
            case 4:
                // the bar of the placing and move modes: back leaves the mode
                return GameController.handleCancelInput(menu, x, y, rows, touch, confirm);
            case 5:
                return GameController.handleHeroAction(menu, x, y, rows, touch, confirm);
            case 6:
                // the picked building's or hero's panel takes the keys while it shows (one is picked)
                return (Game.selectedUnit != null || Game.selectedHero != null)
                        && GameController.handleHudAction(menu, x, y, rows, touch, confirm);
            case 7:
                return MenuRenderer.handleCatalogKey(menu, x, y, rows, touch, confirm);
            case 8:
                return MenuRenderer.handleMainMenuKey(menu, x, y, rows, touch, confirm);
            case 9:
                return MenuRenderer.handleMenuKey(menu, x, y, rows, touch, confirm);
            case 11:
                return MenuRenderer.handleAcknowledgeKey(menu, x, y, rows, touch, confirm);
            case 12:
                return MenuRenderer.handleQuestStartKey(menu, x, y, rows, touch, confirm);
            case 13:
                return MenuRenderer.handleQuestKey(menu, x, y, rows, touch, confirm);
            case 14:
                return MenuRenderer.handleCloseKey(menu, x, y, rows, touch, confirm);
            case 15:
                return MenuRenderer.handleObjectInfoKey(menu, x, y, rows, touch, confirm);
            case 16:
                return MenuRenderer.handleUseKey(menu, x, y, rows, touch, confirm);
            case 17:
                return MenuRenderer.handleSellCloseKey(menu, x, y, rows, touch, confirm);
            case 19:
                return MenuRenderer.handleCollectKey(menu, x, y, rows, touch, confirm);
            case 20:
                return MenuRenderer.handleRecordKey(menu, x, y, rows, touch, confirm);
            case 21:
                return MenuRenderer.handleCompleteKey(menu, x, y, rows, touch, confirm);
            case 22:
                return MenuRenderer.handleShopKey(menu, x, y, rows, touch, confirm);
            case 23:
                // The result of this call is not used: it runs every time, and the help handler's
                // answer decides whether the input was taken.
                MenuScreenController.handleAsKey(menu, x, y, rows, touch, confirm);
                return MenuScreenController.handleHelpMenuKey(menu, x, y, rows, touch, confirm);
            case 24:
                return MenuScreenController.handleSelectBackKey(menu, x, y, rows, touch, confirm);
            case 26:
                return MenuScreenController.handleShopKey(menu, x, y, rows, touch, confirm);
            case 28:
                return MenuScreenController.updateSelectionMenu(menu, x, y, rows, touch, confirm);
            case 29:
                return MenuRenderer.handleRepairKey(menu, x, y, rows, touch, confirm);
            case 30:
                return MenuRenderer.handleSellKey(menu, x, y, rows, touch, confirm);
            case 31:
                return MenuScreenController.handleInventoryKey(menu, x, y, rows, touch, confirm);
            case 32:
                return MenuScreenController.handleStoreKey(menu, x, y, rows, touch, confirm);
            case 33:
                // the sale of the building picked in the move mode (screen 12): OK sells it, back keeps it
                return MenuScreenController.handleDismissKey(menu, x, y, rows, touch, confirm);
            case 36:
                // the currency panel: left and right pick a package, fire buys it, back closes the panel
                GameState.handleStoreInput(menu);
                return MenuScreenController.handleQuitKey(menu, x, y, rows, touch, confirm);
            case 38:
                return MenuScreenController.handleConfirmKeyOld(menu, x, y, rows, touch, confirm);
            case 39:
                return MenuScreenController.handleSpecialState(menu, x, y, rows, touch, confirm);
            case 44:
                return MenuScreenController.handleDeleteKey(menu, x, y, rows, touch, confirm);
            case 45:
                return MenuScreen.handleTierPick(menu, x, y, rows, touch, confirm);
            case 46:
                return MenuScreen.handleMenuPick(menu, x, y, rows, touch, confirm);
            case 47:
                return MenuScreen.handleBackAction(menu, x, y, rows, touch, confirm);
            case 60:
                return MenuScreen.handleShopAction(menu, x, y, rows, touch, confirm);
            case 49:
                return MenuScreen.handleBoostMenu(menu, x, y, rows, touch, confirm);
            case 50:
                return MenuScreen.handleSlotAction(menu, x, y, rows, touch, confirm);
            case 51:
                return MenuScreen.handleCancelAction(menu, x, y, rows, touch, confirm);
            case 52:
                return MenuScreen.handleFlagAction(menu, x, y, rows, touch, confirm);
            case 53:
                return MenuScreen.handleExtra(menu, x, y, rows, touch, confirm);
            case 55:
                return MenuScreen.handleGateAction(menu, x, y, rows, touch, confirm);
            case 56:
                return MenuScreen.handleListNavigation(menu, x, y, rows, touch, confirm);
            case 57:
                return MenuScreen.handleResetKey(menu, x, y, rows, touch, confirm);
            case 58:
                return MenuScreen.handleSecondary(menu, x, y, rows, touch, confirm);
            case 64:
                return MenuScreenController.handleCounterKey(menu, x, y, rows, touch, confirm);
            case 65:
                return MenuScreen.handleSlotScroll(menu, x, y, rows, touch, confirm);
            case 66:
                return MenuScreen.handleToggle(menu, x, y, rows, touch, confirm);
            case 68:
                return MenuRenderer.handleSelectedKey(menu, x, y, rows, touch, confirm);
            default:
                return false;
        }
    }

    // ---- the menus' groups (GameController's loading stages request and load them) ----

    // The menus of the front end (loaded once), of the town (loaded with each map; GameController unloads
    // menu 2 when it leaves) and of the minigames ({menu, minigame type or -1 for all}).
    static void initSystemMenus() {
        Game.systemMenus = new int[] {17, 35, 36, 37, 38, 39, 40, 41, 48, 61, 64, 71};
        Game.gameplayMenus = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 19, 20, 21,
                22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 42, 43, 44, 45, 46, 47, 49, 50, 51, 52, 53,
                54, 55, 56, 57, 58, 60, 62, 63, 65, 66, 67, 68, 69, 70};
        Game.minigameMenus = new int[][] {{59, 2}};
    }

    // the menus that show the town's units, heroes, quests, buildings and shops go back to their loaded rows
    static void resetUnitMenus() {
        resetMenu(6);
        resetMenu(15);
        resetMenu(16);
    }

    static void resetHeroMenus() {
        resetMenu(1);
        resetMenu(5);
    }

    static void resetQuestMenus() {
        resetMenu(12);
        resetMenu(13);
        resetMenu(14);
    }

    static void resetBuildMenus() {
        resetMenu(7);
        resetMenu(19);
        resetMenu(20);
        resetMenu(21);
        resetMenu(29);
    }

    static void resetShopMenus() {
        resetMenu(22);
        resetMenu(30);
        resetMenu(31);
    }

    // the town's HUD: its buttons (3), the main menu's tabs (8) and the friends' bar (9)
    static void initHud() {
        openMenu(3, true);
        openMenu(8, true);
        openMenu(9, true);
    }

    // Loading stage 309: the saved progress is put back (GameState.restoreGame); true when the save holds the
    // map's entities, created from it, or they are already in the town (a reload keeps them): the pack's are
    // not read again
    static boolean isMapLoaded(int map) {
        // restoreGame always runs, even when the map is already in the town; the town check counts
        // only when restoreGame returns false.
        return GameState.restoreGame(map) || Game.currentMap == map && Game.objectCount > 0;
    }

    // the catalog's grid goes back to its first column and first item
    static void resetScroll() {
        Game.catalogScrollX = 0;
        Game.catalogRowOffset = 0;
        Game.menuSelection[3] = 0;
        setAllDirty();
    }

    // the game is paused (GameLoopCanvas.pause): the menus draw the pause overlay
    static boolean isPaused() {
        return GameLoopCanvas.paused;
    }

    // the cursor element (row of menu) drawn at (x, y) instead of its own position
    static void drawCursor(Graphics g, int menu, int x, int y, short[] row) {
        // Drawing adds the row's x and y ([1], [2]) to the offset, so subtracting them puts the
        // element at (x, y).
        Game.drawElement(g, menu, x - row[1], y - row[2], row, false);
    }

    // the scroll thumb element moved by (ox, oy): oy carries the list's scroll
    static void drawScrollThumb(Graphics g, int menu, int ox, int oy, short[] row) {
        Game.drawElement(g, menu, ox, oy, row, false);
    }

    // In the tutorial the element the tutorial points at blinks in palette (every other 512 ms): true when
    // it was drawn here.
    static boolean drawTutorialHighlight(int palette, int menu, short[] row) {
        // Bit 0x200 of the clock flips every 512 ms, so the highlight is drawn in every other 512
        // ms stretch; in between this returns false and the element is left to its usual drawing.
        if (!Game.tutorialMode || (System.currentTimeMillis() & 0x200L) == 0L) {
            return false;
        }
        // The palette [9] is swapped only for this draw and put back, so the row keeps its own
        // palette.
        short old = row[9];
        row[9] = (short) palette;
        Game.drawElement(GameLoopCanvas.currentGraphics, menu, 0, 0, row, true);
        row[9] = old;
        return true;
    }
    // sound, billing, saving
    // ---------------------------------------------------------------------------------------------------
    // io: the game's sounds, played through MMAPI (javax.microedition.media).
    //
    // A sound is an entry of pack "/0" (LzmaDecoder.openSounds puts its bytes in Engine.soundData[id] and its
    // type byte in Engine.soundTypes[id]; the type byte is the index of the entry's MIME type in SOUND_TYPES).
    // Its Player is made (created, realized, prefetched) when the sound is requested (GameState.requestSound,
    // run by the loader's stage 1003) or else when it first plays, and it is closed when its last request is
    // dropped (Game.unloadSound). A Player that cannot be made marks the sound broken: it stays silent and the
    // game goes on. The music tracks (Game.soundIds) loop, one at a time, while the music option is on
    // (Game.audioFlags bit 0); every other sound is an effect that plays while the sound option is on (bit 1).
    // ---------------------------------------------------------------------------------------------------
    static final String[] SOUND_TYPES = {"audio/x-wav", "audio/midi", "audio/mpeg", "audio/amr"};
    /**
     * Bits of Game.audioFlags: 1 turns on the music, 2 the effects.
     */
    static final int MUSIC_OPTION = 1;
    static final int SOUND_OPTION = 2;
    // by sound id: its Player, the requests that keep it loaded, the id of its last playback, it cannot play
    static javax.microedition.media.Player[] players;
    static int[] soundRefs;
    static int[] playbackIds;
    static boolean[] broken;
    // the last playback id given (ids start at 1), the music track playing (-1 none)
    static int lastPlayback;
    static int music = -1;

    // The sound pack was read (loading stage 209): one slot per sound.
    static void initSounds() {
        // With no sound data every array is empty, and isSound is false for every id.
        int count = Engine.soundData == null ? 0 : Engine.soundData.length;
        players = new javax.microedition.media.Player[count];
        soundRefs = new int[count];
        playbackIds = new int[count];
        broken = new boolean[count];
        music = -1;
    }

    static boolean isSound(int sound) {
        return players != null && sound >= 0 && sound < players.length;
    }

    static boolean isMusic(int sound) {
        for (int i = 0; i < Game.soundIds.length; i++) {
            if (Game.soundIds[i] == sound) {
                return true;
            }
        }
        return false;
    }

    // Makes the sound's Player; false when it cannot play (unknown type, no audio device, bad data).
    static boolean loadSound(int sound) {
        // A broken sound stays broken: it is never tried again, even after unloadSound.
        if (!isSound(sound) || broken[sound] || Engine.soundData[sound] == null) {
            return false;
        }
        // One Player per sound; a later request reuses it.
        if (players[sound] != null) {
            return true;
        }
        // A type byte outside SOUND_TYPES throws inside the try and marks the sound broken like
        // any other failure.
        int type = Engine.soundTypes[sound];
        try {
            javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(
                    new java.io.ByteArrayInputStream(Engine.soundData[sound]), SOUND_TYPES[type]);
            // Realizing and then prefetching now does the decoding and resource set-up up front,
            // so start in playSound begins with the least delay.
            player.realize();
            player.prefetch();
            // The slot is set only after both steps succeed.
            players[sound] = player;
            return true;
        } catch (Exception e) {
            broken[sound] = true;
            return false;
        }
    }

    static void unloadSound(int sound) {
        if (!isSound(sound) || players[sound] == null) {
            return;
        }
        try {
            // A failure to close is ignored. The slot is cleared either way, so the next loadSound
            // makes a new Player.
            players[sound].close();
        } catch (Exception e) {
        }
        players[sound] = null;
        if (music == sound) {
            music = -1;
        }
    }

    // Plays the sound from its start (`loop`: over and over until stopped; a track always loops) if its
    // option is on. Returns the playback id (stopSound), -1 when nothing plays. A track already playing goes on.
    static int playSound(int sound, boolean loop) {
        boolean track = isSound(sound) && isMusic(sound);
        // The option is tested before loadSound, so a sound whose option is off never gets a
        // Player made here.
        if ((Game.audioFlags & (track ? MUSIC_OPTION : SOUND_OPTION)) == 0 || !loadSound(sound)) {
            return -1;
        }
        javax.microedition.media.Player player = players[sound];
        try {
            if (track) {
                // The same track, already playing, keeps its playback id and is not restarted.
                if (music == sound && player.getState() == javax.microedition.media.Player.STARTED) {
                    return playbackIds[sound];
                }
                // Only one track plays at a time, so the previous one is stopped first.
                if (music >= 0) {
                    stopPlayer(music);
                }
                music = sound;
            } else if (player.getState() == javax.microedition.media.Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0);
            // A loop count of -1 repeats until stopped; 1 plays once.
            player.setLoopCount(track || loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            // A failed start returns -1 and leaves the sound's last playback id as it was.
            return -1;
        }
        // Ids count up from 1, so 0 in playbackIds means the sound never played; stopSound ignores
        // ids of 0 or below.
        playbackIds[sound] = ++lastPlayback;
        return lastPlayback;
    }

    static void stopPlayer(int sound) {
        try {
            // Only a started Player is stopped; a failure to stop is ignored.
            if (players[sound] != null && players[sound].getState() == javax.microedition.media.Player.STARTED) {
                players[sound].stop();
            }
        } catch (Exception e) {
        }
        // music is cleared even when the stop threw.
        if (music == sound) {
            music = -1;
        }
    }

    // Stops the playback (an id playSound returned) if that sound still plays it.
    static void stopSound(int playback) {
        for (int i = 0; players != null && i < players.length; i++) {
            // Each new play of a sound replaces its id, so an older id of the same sound no longer
            // stops it.
            if (playbackIds[i] == playback && playback > 0) {
                stopPlayer(i);
                return;
            }
        }
    }

    static boolean isPlaying(int sound) {
        try {
            // isSound is tested first, so an id out of range, or any id before initSounds, gives
            // false.
            return isSound(sound) && players[sound] != null
                    && players[sound].getState() == javax.microedition.media.Player.STARTED;
        } catch (Exception e) {
            return false;
        }
    }

    // The options changed (Game.audioFlags): the music stops when its option is off, the effects playing stop
    // when theirs is.
    static void applyOptions() {
        for (int i = 0; players != null && i < players.length; i++) {
            // This only stops sounds: turning an option back on restarts nothing until playSound
            // is called again.
            if ((Game.audioFlags & (isMusic(i) ? MUSIC_OPTION : SOUND_OPTION)) == 0) {
                stopPlayer(i);
            }
        }
    }
}
