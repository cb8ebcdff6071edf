// The world and quest state of the game and the helpers that read and change it.
class GameState {
    // ---- flow: the top-level state that Game.update runs, input helpers of the menus, time ----
    static final int LOADING = 4;
    static final int MAIN_MENU = 5;
    static final int PLAY = 16;
    // the top-level state and the one before it (-1 none)
    static int current = -1;
    static int previous = -1;

    // Enters top-level state s (see Game.update). Loading runs Game.loadStages; a loading asked for by a menu
    // (Game.loadStep: the state it leads to) runs the start-up stages back to the main menu (MAIN_MENU) or the
    // game's (PLAY). Play starts GameLogic's town frame (a minigame sets up its own, GameLogic2.startMinigame).
    static void setState(int s) {
        previous = current;
        current = s;
        switch (s) {
            case LOADING:
                if (Game.loadStep == MAIN_MENU) {
                    Game.loadStages = Game.bootStages;
                } else if (Game.loadStep == PLAY) {
                    Game.loadStages = Game.gameplayStages;
                }
                Game.loadStep = 0;
                GameController.resetLoader();
                Game.screenDirty = true;
                break;
            case MAIN_MENU:
                Game.flushInput();
                Game.screenDirty = true;
                break;
            case PLAY:
                if (Game.activeMinigame < 0) {
                    // a screen the loading asked for (a quest offered on the map: QuestManager.showQuest) opens
                    // once the town is set up, as resetGame opens a resumed game's
                    int asked = Game.nextMenu;
                    GameLogic.resetGame();
                    if (asked >= 0) {
                        Game.requestState(2, true);
                        GameLogic.setNextState(asked);
                    }
                }
                break;
            default:
                break;
        }
    }

    // The town's menus (panel 8 main menu, panel 9 visit menu) take keys only while the town itself runs.
    static boolean isMainMenuReady() {
        return current == PLAY && Game.state == 0 && Game.pendingState == -1;
    }

    static boolean isMenuInputReady() {
        return isMainMenuReady() && Game.focusedObject == null;
    }

    // The JAD's properties (loading stage 205); Game.versionString gets MIDlet-Version ("major.minor.patch").
    static JadParams readJadParams() {
        JadParams params = new JadParams(GameLoopCanvas.midlet);
        Game.versionString = params.version;
        return params;
    }

    // The quest just finished (QuestManager.finishQuestDialog) ends its area's chain of quests: the area's
    // quests are over (Game.questActive), its side panel (menu 46) takes the keys.
    static void setEnding(boolean ending) {
        if (ending) {
            Game.questActive = false;
        }
    }

    // Back on a panel with no back row of its own: back to the town (or the running quest's screen).
    static void handleBack() {
        if (Game.keyAction == 6) {
            Game.clearInput();
            MenuScreenController.returnToMainMenu();
        }
    }

    // The help screen: back (or fire, once read) closes it.
    static void handleHelp() {
        if (Game.keyAction == 6 || Game.keyAction == 5) {
            Game.clearInput();
            MenuScreenController.returnToMainMenu();
        }
    }

    // The store's offers (Game.offerCount) are picked with left and right; the panel is redrawn.
    static void handleStoreInput(int menu) {
        if (Game.offerCount <= 0 || Game.keyAction != 2 && Game.keyAction != 3) {
            return;
        }
        int step = Game.keyAction == 2 ? Game.offerCount - 1 : 1;
        Game.selectedOffer = Game.selectedOffer < 0 ? 0 : (Game.selectedOffer + step) % Game.offerCount;
        Game.activeLayer = menu;
        Game.screenDirty = true;
    }

    // The help text of the panel scrolls by a row with up and down, within 0..Game.scrollMax.
    static void updateHelp(int menu, short[][] rows) {
        if (Game.keyAction != 1 && Game.keyAction != 4) {
            return;
        }
        int step = Game.rowHeight > 0 ? Game.rowHeight : rows[0][6];
        int pos = Game.scrollPos + (Game.keyAction == 4 ? step : -step);
        Game.scrollPos = pos < 0 ? 0 : pos > Game.scrollMax ? Game.scrollMax : pos;
        Game.activeLayer = menu;
        Game.screenDirty = true;
    }

    // Touch: a tap on a row of the panel gives it the cursor (refreshTouchRows) and acts as fire on it.
    static void updateTouch(int menu) {
        if (!Config2.touchEnabled || Game.layouts[menu] == null) {
            return;
        }
        refreshTouchRows(menu, Game.layouts[menu]);
        if (TouchInput.isReleased() && Game.activeLayer == menu) {
            Game.pressedAction = 5;
        }
    }

    // fire (or the pointer) is held down
    static boolean isPressed() {
        return DebugConsole.isKeyDown(5) || Config2.touchEnabled && GameLoopCanvas.isHeldAny(0);
    }

    // confirmed this frame: fire or OK pressed, or a tap ended
    static boolean isConfirmed() {
        return DebugConsole.isKeyPressed(5) || DebugConsole.isKeyPressed(18) || TouchInput.isReleased();
    }

    // ---- time: the game's clock is the device's (ms); timers and deadlines are times of this clock ----

    static long getTimestamp() {
        return System.currentTimeMillis();
    }

    // a time kept by a running clock, moved on by a frame's delta
    static long currentTimeOffset(long time, int delta) {
        return time + delta;
    }

    static int advanceTimer(int timer, int delta) {
        return timer + delta;
    }

    // how far something moving at `perSecond` goes in `ms`
    static int scaleByTime(int perSecond, int ms) {
        return (int) ((long) perSecond * ms / 1000);
    }

    // the part of a bar `width` long that value out of max fills
    static int scaleBar(int value, int max, int width) {
        return max <= 0 ? 0 : (int) ((long) value * width / max);
    }

    // The game's daily timers (GameController.setupTimers): timer `index` ends `amount` units from now; the
    // unit: 0 ms, 1 seconds, 2 minutes, 3 hours.
    static final long[] TIMER_UNITS = {1L, 1000L, 60000L, 3600000L};
    static long[] timers = new long[3];

    static void setTimer(int index, int unit, int amount) {
        timers[index] = getTimestamp() + amount * TIMER_UNITS[unit];
    }

    // a deadline that has not come yet (0: none)
    static boolean isScheduled(long time) {
        return time > getTimestamp();
    }

    // the unit is one of the map's live units (Game.units by its handle)
    static boolean isActive(Unit unit) {
        return unit.handle >= 0 && unit.handle < Game.units.length && Game.units[unit.handle] == unit;
    }
    // ---- sprites: load and unload requests, and drawing helpers ----
    // The sprite sheets (Game.sprites[id]) are read from the sprite pack SPRITE_PACK, entry `entry` of a
    // request (the sprite id itself when a request names none): a sprite entry as ClipState reads it. A
    // load request names the palettes to make ready (mask, bit p: palette p) and flags:
    //   0x08 build the images of those palettes at load (else each module's image is built when first
    //        drawn), 0x10 keep the palette indices after that (palettes not built yet can still be drawn),
    //   0x20 opaque (the colours' alpha is ignored), 0x40 dynamic (images built only as frames are drawn),
    //   0x80 permanent (the loading stages leave it loaded; GameController tests it).
    // Requests (Game.requestSprite, requestDynamicSprite, queueSprite, drawSpriteAt) and unload requests
    // (unloadSprite) wait for executeSpriteRequests / executeSpriteStep (loading stages 101, 210, 310, 401,
    // 1000, 1001), which run the unloads first. Sprites loaded during the start-up loading (Game.bootStages:
    // the system menus) and permanent ones are the system sprites that releaseSprites keeps.
    static final String SPRITE_PACK = "/4";

    // the flags a menu's sprites are asked with (queueSprite)
    static final int MENU_SPRITE_FLAGS = 0x18;

    // pending load requests in order: sprite ids, and per sprite its mask, flags, entry and slot (-1 none)
    static int[] requestOrder = new int[Game.sprites.length];
    static int requestCount;
    static int requestNext;
    static int[] requestMask = new int[Game.sprites.length];
    static int[] requestFlags = new int[Game.sprites.length];
    static int[] requestEntry = new int[Game.sprites.length];
    static int[] requestSlot = new int[Game.sprites.length];
    // palettes to unload per sprite (0 none)
    static int[] unloadMask = new int[Game.sprites.length];
    // per loaded sprite: the flags it was asked with, whether a request loaded it and whether it is a system
    // sprite
    static int[] spriteFlags = new int[Game.sprites.length];
    static boolean[] requested = new boolean[Game.sprites.length];
    static boolean[] systemSprite = new boolean[Game.sprites.length];
    // the executor holds the sprite pack open, and the pack that was open before it (null none)
    static boolean holdingPack;
    static String callerPack;

    // asks for sprite id (requests for one sprite add up); its pending unload is dropped
    static void requestLoad(int id, int mask, int flags, int entry, int slot) {
        if (requestMask[id] == 0 && requestFlags[id] == 0) {
            requestOrder[requestCount++] = id;
            requestEntry[id] = id;
            requestSlot[id] = -1;
        }
        requestMask[id] |= mask == 0 ? 1 : mask;
        requestFlags[id] |= flags;
        if (entry >= 0) {
            requestEntry[id] = entry;
        }
        if (slot >= 0) {
            requestSlot[id] = slot;
        }
        unloadMask[id] = 0;
    }

    // a menu's sprite (Audio.requestMenu): its palettes of mask
    static void queueSprite(int id, int mask) {
        requestLoad(id, mask, MENU_SPRITE_FLAGS, -1, -1);
    }

    // sprite id with the palettes of mask and flags
    static void drawSpriteAt(int id, int mask, int flags) {
        requestLoad(id, mask, flags, -1, -1);
    }

    // the images of the palettes of mask of sprite id go at the next run of the requests; the sprite goes
    // when mask holds all its palettes (31: the five a sheet may have)
    static void unloadSprite(int id, int mask) {
        if (Game.sprites[id] != null) {
            unloadMask[id] |= mask;
        }
    }

    static int getSpriteRequestCount() {
        return requestCount - requestNext;
    }

    static void openSpritePack() {
        if (!holdingPack) {
            holdingPack = true;
            callerPack = Game.openArchive;
        }
        GameController.loadSpriteSheet(SPRITE_PACK);
    }

    // gives the pack that was open before the requests ran back
    static void closeSpritePack() {
        if (holdingPack) {
            holdingPack = false;
            if (callerPack != null) {
                GameController.loadSpriteSheet(callerPack);
            } else {
                GameController.releaseSpriteSheet();
            }
        }
    }

    // Runs the unload requests, then one load request (all of them when all is set); true while load
    // requests are left.
    static boolean executeSpriteStep(boolean all) {
        for (int id = 0; id < unloadMask.length; id++) {
            if (unloadMask[id] != 0) {
                ClipState sheet = Game.sprites[id];
                if (sheet != null && (sheet.releaseImages(unloadMask[id]) && (unloadMask[id] & ((1 << sheet.paletteCount()) - 1)) == (1 << sheet.paletteCount()) - 1)) {
                    releaseSprite(id);
                }
                unloadMask[id] = 0;
            }
        }
        if (requestNext < requestCount) {
            openSpritePack();
            do {
                loadRequested(requestOrder[requestNext++]);
            } while (all && requestNext < requestCount);
        }
        return requestNext < requestCount;
    }

    static void executeSpriteRequests() {
        executeSpriteStep(true);
        finishSpriteRequests();
    }

    // the requests have run: the queue empties and the pack open before is open again
    static void finishSpriteRequests() {
        if (requestNext < requestCount) {
            executeSpriteStep(true);
        }
        requestCount = 0;
        requestNext = 0;
        closeSpritePack();
    }

    static void loadRequested(int id) {
        int flags = requestFlags[id];
        int mask = requestMask[id];
        boolean dynamic = (flags & 0x40) != 0;
        ClipState sheet = Game.sprites[id];
        if (sheet == null) {
            sheet = Game.loadSprite(requestEntry[id], mask, 0, 0, (flags & 0x08) != 0, (flags & 0x10) != 0, (flags & 0x20) != 0, dynamic);
            Game.sprites[id] = sheet;
            requested[id] = true;
            systemSprite[id] = Game.loadStages == Game.bootStages;
            spriteFlags[id] = 0;
        } else if ((flags & 0x08) != 0 && !dynamic) {
            sheet.buildImages(mask, 0, 0);
        }
        spriteFlags[id] |= flags;
        if (requestSlot[id] >= 0 && sheet != null) {
            SpriteSlots.add(requestSlot[id], id);
        }
        requestMask[id] = 0;
        requestFlags[id] = 0;
    }

    // sprite id is forgotten
    static void releaseSprite(int id) {
        Game.sprites[id] = null;
        requested[id] = false;
        systemSprite[id] = false;
        spriteFlags[id] = 0;
    }

    // the sprites the requests loaded go, but the system and permanent ones
    static void releaseSprites() {
        for (int id = 0; id < Game.sprites.length; id++) {
            if (requested[id] && !systemSprite[id] && (spriteFlags[id] & 0x80) == 0) {
                releaseSprite(id);
            }
        }
    }

    // a tile of the w x h tiles from tile (x, y) has a collision flag of mask (GameState.tileFlags)
    static boolean hasBlockingSprite(int x, int y, int w, int h, int mask) {
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                if (QuestManager.hasCollisionFlag(col, row, mask)) {
                    return true;
                }
            }
        }
        return false;
    }

    // the sheet of the HUD's icons, the tutorial arrow among them
    static final int ICON_SHEET = 82;

    // frame of the icon sheet at (x, y)
    static void drawIcon(int frame, int x, int y) {
        Game.sprites[ICON_SHEET].drawFrame(GameLoopCanvas.currentGraphics, frame, x, y, 0);
    }

    // the tutorial's arrow (its frame blinks between two) at (x, y)
    static void drawArrow(int frame, int x, int y) {
        Game.sprites[ICON_SHEET].drawFrame(GameLoopCanvas.currentGraphics, frame, x, y, 0);
    }

    // frame of sprite in the box (x, y, w, h): centred, made smaller to fit, larger too when grow
    static void drawSpriteInBox(javax.microedition.lcdui.Graphics g, int sprite, int frame, int x, int y, int w, int h, boolean grow) {
        Game.drawSpriteFit(g, Game.sprites[sprite], frame, x, y, w, h, grow, false);
    }

    static void drawIconFit(javax.microedition.lcdui.Graphics g, int sprite, int frame, int x, int y, int w, int h, boolean grow) {
        drawSpriteInBox(g, sprite, frame, x, y, w, h, grow);
    }

    // a box in the current colour, filled or (outline) its border
    static void drawBox(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h, boolean outline) {
        if (outline) {
            g.drawRect(x, y, w - 1, h - 1);
        } else {
            g.fillRect(x, y, w, h);
        }
    }

    // The screen corners of the w x h tiles footprint whose top corner is the world point (x, y), moved by
    // (dx, dy): top, right, bottom, left as x, y pairs.
    static int[] footprint(int x, int y, int w, int h, int dx, int dy) {
        int halfW = Game.tileWidth / 2;
        int halfH = Game.tileHeight / 2;
        int sx = Actor.toScreenX(x) + dx;
        int sy = Actor.toScreenY(y) + dy;
        return new int[] {sx, sy, sx + w * halfW, sy + w * halfH, sx + (w - h) * halfW, sy + (w + h) * halfH, sx - h * halfW, sy + h * halfH};
    }

    // Fills the footprint of w x h tiles whose top corner is the world point (x, y), moved by (dx, dy), with
    // colour (0xRRGGBB) at shade eighths of opacity; colour is the current colour afterwards (the corners).
    static void drawTexturedQuad(int x, int y, int w, int h, int dx, int dy, int shade, int color) {
        GameLoopCanvas.currentGraphics.setColor(color);
        int[] c = footprint(x, y, w, h, dx, dy);
        int slope = Game.tileHeight == 0 ? 2 : Game.tileWidth / Game.tileHeight;
        int height = c[5] - c[1];
        int widest = c[2] - c[6];
        if (height <= 0 || widest <= 0) {
            return;
        }
        int[] pixels = new int[widest * height];
        int argb = (shade >= 8 ? 255 : shade * 32) << 24 | color & 0xffffff;
        int topLeft = c[7] - c[1];
        int topRight = c[3] - c[1];
        for (int d = 0; d < height; d++) {
            int left = c[0] - Math.min(d, topLeft) * slope + Math.max(0, d - topLeft) * slope;
            int right = c[0] + Math.min(d, topRight) * slope - Math.max(0, d - topRight) * slope;
            for (int x1 = left; x1 < right; x1++) {
                pixels[d * widest + x1 - c[6]] = argb;
            }
        }
        ClipState.drawPixels(GameLoopCanvas.currentGraphics, pixels, widest, height, c[6], c[1]);
    }

    // Marks the corners of the footprint of w x h tiles whose top corner is the world point (x, y), moved by
    // (dx, dy), in the current colour: a quarter of each edge from each corner.
    static void drawFrameCorners(int x, int y, int w, int h, int dx, int dy) {
        int[] c = footprint(x, y, w, h, dx, dy);
        javax.microedition.lcdui.Graphics g = GameLoopCanvas.currentGraphics;
        for (int i = 0; i < 4; i++) {
            int x1 = c[2 * i];
            int y1 = c[2 * i + 1];
            int x2 = c[(2 * i + 2) % 8];
            int y2 = c[(2 * i + 3) % 8];
            g.drawLine(x1, y1, x1 + (x2 - x1) / 4, y1 + (y2 - y1) / 4);
            g.drawLine(x2, y2, x2 - (x2 - x1) / 4, y2 - (y2 - y1) / 4);
        }
    }
    // ---- data: records, texts and numbers, the balances as the town's objects ask for them ----

    // the record of table `table` with this id (Game.lookup)
    static SpriteData getRecord(int table, int id) {
        return Game.lookup(table, id);
    }

    // a name in a data table: u16 LE length n, then n bytes (ISO-8859-1)
    static String readString(byte[] data, int offset) {
        int length = ByteUtil.readShortAt(data, offset) & 0xffff;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (data[offset + 2 + i] & 0xff);
        }
        return new String(chars);
    }

    // a number as the language writes it (thousands grouped)
    static String formatNumber(int value) {
        return GameLoopCanvas.loadString(value, Game.language);
    }

    static String getLocalizedString(int value) {
        return formatNumber(value);
    }

    // text `id`; safe: "" for a text the pack lacks; upper: in capitals
    static String formatText(int id, boolean safe, boolean upper) {
        String text = RecordStoreStrings.getString(id);
        if (text == null) {
            return safe ? "" : null;
        }
        return upper ? text.toUpperCase() : text;
    }

    // balances (Game.stats, see QuestFlow) and their caps
    static int amount(int stat) {
        return QuestFlow.getResource(stat);
    }

    static boolean addAmount(int stat, int delta) {
        return QuestFlow.addResource(stat, delta);
    }

    static int capacity(int stat) {
        return Game.statLimits[stat];
    }

    // the town's people: 0 living in houses, 1 free to work (houses add to both, workplaces take workers)
    static void adjustStat(int index, int delta) {
        Game.statusValues[index] += delta;
    }

    // the decorations' bonus of each kind (template field 22 the kind, 23 the amount); it raises the cap of the
    // stat 3 + kind: Unit.interact offers the decorations whose f23 makes up a building's excess over stat 3's.
    // A decoration put back from the save (restoreTown) adds nothing: the saved balances and caps hold its bonus.
    static void adjustBonus(int kind, int delta) {
        if (restoring) {
            return;
        }
        Game.bonusValues[kind] += delta;
        Game.statLimits[3 + kind] += delta;
    }

    // the template has no upgrade: its link 3 (the next level's template id, links 0..2 are the items it
    // costs) is -1
    static boolean isMaxLevel(SpriteData template) {
        return template.getDataSize() < 4 || !SpriteData.isValid(template.getAt(3));
    }

    // the game's progress flags (flags[i] is bit 1 << i) within `mask`
    static int getFlags(int mask) {
        int bits = 0;
        for (int i = 0; flags != null && i < flags.length; i++) {
            if (flags[i]) {
                bits |= 1 << i;
            }
        }
        return bits & mask;
    }
    // ---- worldA: the quests of the map, the collision map and path slots, the action queue, repaints ----

    // One int[37] per registered quest (QuestManager.registerQuest): [0] quest id (table 10); [1] state: -1
    // registered, 1 offered, 2 accepted, 4 running, 5 every objective reached (the reward window waits), 7 done;
    // [2] ms left before the reward window opens; [3..5] state of each objective (4 open, 5 reached); [6..8]
    // progress of each objective; [9..11] objective ids (table 11); [12..35] eight distinct ids counted per
    // objective ("visit N different places"); [36] number of objectives.
    // The quest tables as QuestManager reads them (SpriteData getInt/getRef/hasTag): table 10, a quest:
    // getRef(0) the monster it names (table 9), getRef(1), getRef(2) with getInt(3)/getInt(4) and getInt(5)/
    // getInt(6) its two conditions (type 0: quest getRef(1 + j) finished, 1: player level >= the value, other:
    // none), getRef(3..5) its objectives (table 11, -1: none), getInt(7) cash to finish it at once, getInt(8)
    // coins, getInt(10) experience and getInt(11) bonus currency it pays, getInt(13), getInt(15), getInt(16)
    // its title, description and reward texts. Table 11, an objective: getInt(2) the event type it counts
    // (QuestManager.resolveEventType maps it to the events that count), getInt(3) how many, getInt(7) the
    // trigger (0: the event's record has category getInt(8) (-1 any) and tag getRef(0) (-1 any); 1: the
    // unit's type is getInt(8)), get(5) its label text, get(6) its preview frame; type 88 hands out getInt(8)
    // of item getRef(0) when the quest starts. The first quests are 214..219.
    static int[][] questRecords;
    static int maxRecords;
    // id / status pairs of every quest of table 10: status 0 locked, 1 offered or running, 2 finished
    static int[][] statusTable;
    // slot of the quest the quest windows show
    static int currentQuest = -1;
    // slots of the running quests (at most 10) and their count
    static int[] activeGroup;
    static int groupCount;
    // slots whose objectives are all reached, waiting for their reward window (-1: free)
    static int[] pendingEvents;
    // slots of quests whose monster still has to appear on the map (-1: free)
    static int[] pendingSlots;
    // no quest is left to run (QuestManager.updateQuests)
    static boolean startupDone;
    // -1..1 while a new game starts: the first quests get registered (QuestManager.initQuestSystem)
    static int initState = -1;
    static boolean[] flags;
    // counters that "reach N" objectives read (QuestManager.applyGlobalFlag; index 0: objective type 38)
    static int[] globalCounters = new int[1];
    // "repair" objectives (type 66) start their progress from scrollLimit - 4
    static int scrollLimit;
    // the finished quest sends the player back to the map screen
    static boolean pendingFlag;
    // quests wait while this is non-zero (QuestManager.updateQuests)
    static int transitionState;
    // lowest level for the random monsters (QuestManager.raiseMinLevel) and the quest timers
    static int levelFloor = 10;
    static int timerA;
    static int timerB;
    static int timerLimit;
    // monster ids (table 9) the random spawns pick from (QuestManager.createRandomSprite)
    static int[] monsterPoolA;
    static int[] monsterPoolB;

    // collision flags of the tiles, one byte per tile: 1 and 2 buildings, 4 outside the map or hidden, 8 a
    // walker, 16 a monster, 32 an obstacle, 64 the player
    static byte[] tileFlags;
    // the path finder over tileFlags (QuestManager.fillMapBits)
    static PathFinder tileMap;
    // path slots: the tile nodes {col, row} of a path the walkers follow (QuestManager.allocShortSlot)
    static short[][][] assets;
    // the action queue: one entry per action a walker waits to start (Game.newAction)
    static int[][] pendingActions = new int[256][];
    static int pendingHead;
    // where the unit or walker being moved stood (QuestManager.resumeSprite, suspendSprite)
    static int savedX;
    static int savedY;
    // screen rectangles {x, y, w, h} to repaint this frame; -1: not collecting
    static int[][] dirtyRects;
    static int dirtyCount = -1;
    static int dirtyCapacity = 64;
    static boolean skipDirty;
    // sprites painted by QuestManager.collectVisibleSprites this frame
    static Actor[] visibleSprites;
    static int visibleCount;
    static int[] tmpRect;

    // The path slot takes the nodes of the path the finder found last (QuestManager.allocShortSlot).
    static int activateAt(int slot) {
        if (slot < 0) {
            return -1;
        }
        assets[slot] = new short[tileMap.getNodeCount()][2];
        QuestManager.fillTileCoords(assets[slot]);
        return slot;
    }

    // Adds to the progress of one objective of the quest in the slot.
    static void addProgress(int slot, int objective, int amount) {
        QuestManager.setProgressValue(slot, objective, questRecords[slot][6 + objective] + amount);
    }

    // An event counts for one objective of a running quest: `amount` more.
    static void dispatchEvent(int slot, int objective, Unit unit, SpriteData record, int amount) {
        addProgress(slot, objective, amount);
    }

    // An event of the given type happened (to the record, by the unit): it counts `amount` for every open
    // objective of the running quests that listens to this type and whose trigger matches.
    static void triggerRecordEvent(int type, SpriteData record, Unit unit, int amount) {
        // backwards: a quest whose last objective is reached leaves activeGroup
        for (int i = groupCount - 1; i >= 0; i--) {
            int slot = activeGroup[i];
            for (int j = 0; questRecords[slot] != null && questRecords[slot][1] == 4 && j < questRecords[slot][36]; j++) {
                if (questRecords[slot][3 + j] >= 5) {
                    continue;
                }
                SpriteData objective = getRecord(11, questRecords[slot][9 + j]);
                if (objective == null) {
                    continue;
                }
                int kind = objective.getInt(2);
                if (QuestManager.resolveEventType(kind, type, unit) == type
                        && QuestManager.canTriggerQuest(slot, j, record, unit)) {
                    QuestManager.triggerQuestEvent(kind, slot, j, unit, amount);
                }
            }
        }
    }

    // The quest's conditions are met (QuestManager.checkQuestCompletion): a locked quest is offered, and an
    // offered one joins the running quests as soon as there is room.
    static void clearNotice(int questId) {
        if (QuestManager.getQuestState(questId) == 0) {
            QuestManager.setQuestState(questId, 1);
        }
        QuestManager.activateQuestIfReady(QuestManager.getQuestInfo(questId));
    }

    // The quest start window was confirmed on the given page: remember where the quest list stands.
    static void storeQuestPosition(int page, int slot) {
        Game.questPage = page;
        Game.selectedQuest = slot;
    }

    // A building's construction starts: the build timer runs for the template's build time.
    static void beginBuild(Unit unit, boolean refresh) {
        unit.setState(13000);
        if (refresh) {
            unit.refresh(true);
        }
    }

    // An upgrade starts: the upgrade timer runs for the (new) template's build time.
    static void beginUpgrade(Unit unit, boolean refresh) {
        unit.setState(13002);
        if (refresh) {
            unit.refresh(true);
        }
    }

    // The build time has passed (timeUp) or the player paid to finish now: the construction is done.
    static void finishBuild(Unit unit, boolean timeUp) {
        // Unit.setState ends the building's task: it leaves the build state for its ready state
        unit.setState(13001);
    }

    // The upgrade time has passed (timeUp) or the player paid to finish now: the upgrade is done.
    static void finishUpgrade(Unit unit, boolean timeUp) {
        unit.setState(13003);
    }

    // ms a building of the template takes to build or upgrade: its build minutes (the catalog shows them
    // beside the cost, MenuRenderer.drawCostAndTime).
    static long buildDuration(SpriteData template) {
        return template.get(25) * 60000L;
    }

    // The unit is producing (its working state 1): its production timer runs; in any other state the
    // timer waits for the next run to start (a lack of funds pauses it apart: Unit.updatePauseState).
    static boolean isProducing(Unit unit) {
        return unit.state == 1;
    }

    // Steps the menu cursor Game.cursors[index] forward or back within [min, max]; at an end it wraps around
    // or stays.
    static byte moveCursor(byte index, byte min, byte max, boolean forward, boolean wrap) {
        return stepIndex(Game.cursors[index], min, max, forward, wrap);
    }

    // The same for the selection Game.menuSelection[index].
    static byte adjustIndex(byte index, byte min, byte max, boolean forward, boolean wrap) {
        return stepIndex(Game.menuSelection[index], min, max, forward, wrap);
    }

    static byte stepIndex(int value, int min, int max, boolean forward, boolean wrap) {
        value += forward ? 1 : -1;
        if (value > max) {
            value = wrap ? min : max;
        } else if (value < min) {
            value = wrap ? max : min;
        }
        return (byte) value;
    }

    // Height of `lines` text lines of the sprite font.
    static int computeSlotOffset(int lines, int font) {
        return lines * Game.sprites[font].fontHeight();
    }

    // Squared distance between two points (callers compare it with squared ranges).
    static int distance(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    // Walks the line from (x1, y1) to (x2, y2) (map pixels) and lists the tiles on it whose collision flags
    // have a bit of `mask` (up to out.length; with store false they are only counted). Returns their number.
    static int delegateAdjust(int x1, int y1, int x2, int y2, int[][] out, boolean store, int mask) {
        int steps = (x2 - x1 < 0 ? x1 - x2 : x2 - x1) + (y2 - y1 < 0 ? y1 - y2 : y2 - y1);
        steps = steps / (Game.tileHeight / 2) + 1;
        int count = 0;
        int lastCol = -1;
        int lastRow = -1;
        for (int i = 0; i <= steps; i++) {
            int x = x1 + (x2 - x1) * i / steps;
            int y = y1 + (y2 - y1) * i / steps;
            int col = GameLogic.screenToTileCol(x, y);
            int row = GameLogic.screenToRow(x, y);
            if (col == lastCol && row == lastRow || !QuestManager.isInsideMap(col, row)) {
                continue;
            }
            lastCol = col;
            lastRow = row;
            if (QuestManager.hasCollisionFlag(col, row, mask)) {
                if (store) {
                    if (count >= out.length) {
                        break;
                    }
                    out[count][0] = col;
                    out[count][1] = row;
                }
                count++;
            }
        }
        return count;
    }

    // A monster of the minigame stands within its reach of the player.
    static boolean hasNearbyObject() {
        for (int i = 0; i < Game.entities.length; i++) {
            MonsterSprite monster = GameLogic.getMonster(i);
            if (monster != null && monster.canBeAttacked()) {
                int range = monster.spriteData.get(26);
                if (distance(Game.player.posX, Game.player.posY, monster.posX, monster.posY) <= range * range) {
                    return true;
                }
            }
        }
        return false;
    }

    // The camera was just placed (minigame start): it stands still where it is.
    static void initCamera() {
        Game.cameraTargetX = Game.cameraX;
        Game.cameraTargetY = Game.cameraY;
        Game.prevCameraX = Game.cameraX;
        Game.prevCameraY = Game.cameraY;
        Game.cameraSpeedX = 0;
        Game.cameraSpeedY = 0;
        Game.cameraMoving = false;
        Game.cameraAutoMoving = false;
        Game.fullRedraw = true;
    }

    static void setPendingIndex(int index) {
        Game.pendingIndex = index;
    }

    // The button is locked (tutorial): pressing it does nothing.
    static boolean isLocked(int button) {
        return Game.lockedFeatures[button];
    }

    // Sets the unit's move mode and shifts it by (dx, dy) (QuestManager.applyEvent).
    static void moveUnit(Unit unit, int moveMode, int dx, int dy) {
        unit.setMoveMode(moveMode);
        unit.setPosition(unit.posX + dx, unit.posY + dy);
    }

    // The scripted part of the map (the guided intro, the key tutorial of a level) is over: the HUD shows
    // again and the player plays on his own.
    static void finishLevel() {
        Game.hideMenu = false;
        Game.guidedMode = false;
        Game.keyMode = false;
        Game.keyTarget = null;
        Game.keyInfo = null;
        Game.levelState = -1;
        Game.keyState = -1;
    }

    // A quest started: with auto-save on, the game is saved at once.
    static void refreshHud() {
        Game.saveGame();
    }

    // The panel's cursor goes to the row Game.menuSelection[index] selects.
    static void refreshSelection(int panel, byte index) {
        Game.activeLayer = panel;
        Game.activeRow = Game.menuSelection[index];
    }

    // Touch: the row of the panel under the pointer gets the cursor. A row is {type, x, y, ., ., w, h, ...}.
    static void refreshTouchRows(int panel, short[][] rows) {
        if (!TouchInput.isPressed()) {
            return;
        }
        int x = TouchInput.getX();
        int y = TouchInput.getY();
        for (int i = 0; i < rows.length; i++) {
            short[] row = rows[i];
            if (row != null && x >= row[1] && x < row[1] + row[5] && y >= row[2] && y < row[2] + row[6]) {
                Game.activeLayer = panel;
                Game.activeRow = i;
            }
        }
    }
    // sound, billing, saving
    // ---- io: the sound requests of the loader (Audio's io section plays them) ----

    // sounds requested and not loaded yet, in request order
    static int[] soundQueue = new int[64];
    static int soundQueued;

    // The sound will be wanted (loading stages 209, 313, 405): its Player is made by the loader's stage 1003;
    // every request keeps it loaded until it is dropped (Game.unloadSound).
    static void requestSound(int sound) {
        if (!Audio.isSound(sound)) {
            return;
        }
        Audio.soundRefs[sound]++;
        for (int i = 0; i < soundQueued; i++) {
            if (soundQueue[i] == sound) {
                return;
            }
        }
        if (soundQueued == soundQueue.length) {
            int[] grown = new int[soundQueued * 2];
            System.arraycopy(soundQueue, 0, grown, 0, soundQueued);
            soundQueue = grown;
        }
        soundQueue[soundQueued++] = sound;
    }

    static int getSoundRequestCount() {
        return soundQueued;
    }

    // Loads the first requested sound; true while requests are left.
    static boolean executeSoundStep() {
        if (soundQueued > 0) {
            Audio.loadSound(soundQueue[0]);
            soundQueued--;
            System.arraycopy(soundQueue, 1, soundQueue, 0, soundQueued);
        }
        return soundQueued > 0;
    }

    // Every request left is loaded.
    static void finishSoundRequests() {
        while (executeSoundStep()) {
        }
    }

    // ---- io: the saved game (RMS record store SAVE_RECORD, one record, GameLoopCanvas.saveWithDefault) ----
    //
    // Game.saveGame writes it, loadRecords (loading stage 208, at start-up) reads it: the options and the
    // level (the loader's stage 312 picks the map from it) at once; the rest is put back by restoreGame when a
    // map is loaded (stage 309, Audio.isMapLoaded), after the stages 311 set up a new game's progress. The
    // record, numbers little-endian as ByteUtil writes them; "ints" is an int count (-1: none) then the ints:
    //  int version (SAVE_VERSION); byte Game.audioFlags; byte Game.language; int offset of the maps' part
    //  int Game.levelId, Game.playerLevel, Game.catalogUnlocks
    //  ints Game.stats, Game.statLimits, Game.statusValues, Game.bonusValues, Game.counters, Game.tutorialState,
    //       globalCounters, flags (1/0 each), Game.tileUnlocked
    //  long Game.timerDeadline
    //  int n, n x {int record id, int count}: the inventory's cells
    //  int n, n x {int record id, int flags}: the records (every table) whose flags were set (Game.markItem)
    //  int n, n x {int quest id, int status}: statusTable; int n, n x ints: questRecords (-1: empty slot);
    //  ints activeGroup; int groupCount, currentQuest, initState; ints pendingEvents, pendingSlots
    //  the maps' part: int n, n x {int map, int length (bytes that follow), int x, int y of the player's
    //       character, int count, count x {int table, int record id, int uid, int x, int y, int state,
    //       long timer, long pauseStart, int flags3, int attrs[1]}: the buildings (Game.units)} for each map
    //       the player left objects on (the last one saved of each)
    static final String SAVE_RECORD = "save";
    static final int SAVE_VERSION = 2;
    // the game as last saved or read (null: no saved game); where restoreGame reads
    static byte[] saveData;
    static int readPos;
    // the saved game's town is being put back (nothing is saved meanwhile)
    static boolean restoring;

    // Loading stage 208: the saved game is read; its options and level take effect at once.
    static void loadRecords() {
        byte[] data = null;
        try {
            data = RecordStoreStrings.loadRecordBytes(SAVE_RECORD);
        } catch (Exception e) {
        }
        saveData = null;
        if (data == null || data.length < 14 || ByteUtil.readIntAt(data, 0) != SAVE_VERSION) {
            return;
        }
        saveData = data;
        readPos = 4;
        Game.audioFlags = readByte();
        Game.language = readByte();
        readPos += 4;
        Game.levelId = readInt();
        Game.applySettings();
    }

    // The tutorial's step was done (GameLogic2.advancePhaseTimer): the game is saved with its state.
    static void saveTutorialState() {
        Game.saveGame();
    }

    // A map was loaded (stage 309): the saved progress comes back; true when the save holds the objects of
    // this map, which are then created from it (the pack's are not loaded).
    static boolean restoreGame(int map) {
        if (saveData == null || Game.stats == null) {
            return false;
        }
        restoring = true;
        readPos = 10;
        Game.levelId = readInt();
        Game.playerLevel = readInt();
        Game.catalogUnlocks = readInt();
        Game.stats = readInts(Game.stats);
        Game.statLimits = readInts(Game.statLimits);
        Game.statusValues = readInts(Game.statusValues);
        Game.bonusValues = readInts(Game.bonusValues);
        Game.counters = readInts(Game.counters);
        Game.tutorialState = readInts(Game.tutorialState);
        globalCounters = readInts(globalCounters);
        int[] bits = readInts(null);
        if (bits != null) {
            flags = new boolean[bits.length];
            for (int i = 0; i < bits.length; i++) {
                flags[i] = bits[i] != 0;
            }
        }
        int[] tiles = readInts(null);
        if (tiles != null) {
            Game.tileUnlocked = new byte[tiles.length];
            for (int i = 0; i < tiles.length; i++) {
                Game.tileUnlocked[i] = (byte) tiles[i];
            }
        }
        Game.timerDeadline = readLong();
        for (int i = 0; i < Game.inventoryItems.length; i++) {
            Game.inventoryItems[i] = null;
            Game.inventoryCounts[i] = 0;
        }
        for (int i = readInt(); i > 0; i--) {
            Game.grantItem(QuestFlow.itemById(readInt()), readInt());
        }
        for (int i = readInt(); i > 0; i--) {
            SpriteData record = QuestFlow.itemById(readInt());
            int bits2 = readInt();
            if (record != null) {
                Game.markItem(record, bits2);
            }
        }
        int rows = readInt();
        statusTable = new int[rows][2];
        for (int i = 0; i < rows; i++) {
            statusTable[i][0] = readInt();
            statusTable[i][1] = readInt();
        }
        int slots = readInt();
        questRecords = new int[slots][];
        for (int i = 0; i < slots; i++) {
            questRecords[i] = readInts(null);
        }
        maxRecords = slots;
        activeGroup = readInts(activeGroup);
        groupCount = readInt();
        currentQuest = readInt();
        // the quests are the saved ones: a quest window the loader's new tables asked for (stage 311) is dropped
        Game.nextMenu = -2;
        GameLogic.waitingCount = 0;
        World.setMessageMode(0);
        initState = readInt();
        pendingEvents = readInts(pendingEvents);
        pendingSlots = readInts(pendingSlots);
        boolean town = false;
        for (int i = readInt(); i > 0 && !town; i--) {
            town = readInt() == map;
            int length = readInt();
            if (town) {
                restoreTown(map);
            } else {
                readPos += length;
            }
        }
        restoring = false;
        return town;
    }

    // The saved map's objects: the pack's walkers and marks (GameController.loadEntities of the map without
    // its buildings, set 0), the player's character where it stood, the saved buildings.
    static void restoreTown(int map) {
        int x = readInt();
        int y = readInt();
        GameController.loadEntities(map, "/10", 1, 1, false);
        Game.player = new MobileEntity(Actor.nextId(), 0, x, y, new int[] {83, -1, 1, 0, -1, 0});
        for (int i = readInt(); i > 0; i--) {
            int table = readInt();
            int id = readInt();
            int uid = readInt();
            int ux = readInt();
            int uy = readInt();
            int state = readInt();
            long timer = readLong();
            long pauseStart = readLong();
            int flags3 = readInt();
            int linked = readInt();
            Unit unit = Unit.createFrom(uid, ux, uy, table, id, state, false);
            if (unit != null) {
                unit.timer = timer;
                unit.pauseStart = pauseStart;
                unit.flags3 = flags3;
                unit.setAttr(1, linked);
            }
        }
    }

    // The saved game is dropped (a new game starts from nothing).
    static void deleteSave() {
        saveData = null;
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(SAVE_RECORD);
        } catch (Exception e) {
        }
    }

    static int readByte() {
        return saveData[readPos++] & 0xff;
    }

    static int readInt() {
        int value = ByteUtil.readIntAt(saveData, readPos);
        readPos += 4;
        return value;
    }

    static long readLong() {
        long value = ByteUtil.readLongAt(saveData, readPos);
        readPos += 8;
        return value;
    }

    // "ints": the saved array, or `keep` when the save has none
    static int[] readInts(int[] keep) {
        int count = readInt();
        if (count < 0) {
            return keep;
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = readInt();
        }
        return values;
    }
}
