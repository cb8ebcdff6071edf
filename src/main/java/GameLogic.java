/**
 * Runs the per-frame game logic over the static state held in Game: camera movement in fixed-point
 * units (pixel values shifted left by Config2.fixedShift), per-frame sprite lists, slot arrays for
 * effects, popups, particles, structures and entities, isometric tile maths, the 4x4 area reveal,
 * and menu and screen switching. runFrame first commits a pending state, then runs a requested
 * menu switch through enterScreen, then updates the current state. For states 0 and 3 that update
 * is updateGameplay, which ticks actors, moves the camera (updateCameraMode, then
 * updateCameraMove), rebuilds the visible list and fills the sorted and flat lists through
 * drawAllLayers. drawForState later draws those lists through drawWorld, so the lists must be
 * filled before drawing. Actor positions are in pixels and are shifted before they are compared
 * with camera values.
 */
class GameLogic {

    /**
     * ORs bits into the camera flag word. This class reads these bits: 1 turns clamping off, 2 is
     * set while the camera has a nonzero speed, 4 marks a target the camera is heading for, 8
     * freezes the camera, and 1024 shows message 0 when the camera arrives.
     */
    static void addFlags(int flags) {
        Game.cameraFlags |= flags;
    }

    /**
     * Empties both draw lists by allocating new arrays. The sizes match the caps in addToGList
     * (512) and addToLateList (fewer than 499 entries), so neither add can run past its array.
     */
    static void clearSpriteLists() {
        Game.sortedCount = 0;
        Game.flatCount = 0;
        Game.sortedSprites = new Actor[512];
        Game.flatSprites = new Actor[500];
    }

    /**
     * Maps 1 and 11 are the two maps this class treats apart. They change the default screen in
     * changeScreen, the menus shown in enterScreen and the extra per-frame updates in
     * updateGameplay.
     */
    static boolean isSpecialMode() {
        return Game.currentMap == 1 || Game.currentMap == 11;
    }

    /**
     * A negative count walks the whole array; otherwise only the first count entries are checked.
     * An actor is drawn only when its layer bit (1 << layer) is in layerMask and some condition
     * forces a redraw this frame: the camera moved, a full or requested redraw, selectedIndex at
     * -1, an owner that is not the player's queued action or a routing player, drawBg false, or
     * screen 4.
     */
    static void drawSprites(Actor[] list, int count, int layerMask, boolean drawBg) {
        int n = count < 0 ? list.length : count;
        for (int i = 0; i < n; i++) {
            if (list[i] == null || (layerMask & 1 << list[i].layer) == 0) {
                continue;
            }
            if (Game.cameraMoving || Game.fullRedraw || Game.redrawRequested || Game.selectedIndex == -1 && !Game.cameraMoving
                    || list[i].owner != null && (list[i].owner != Game.player.queuedAction ||
                    Game.player.isRouting()) || !drawBg || Game.screen == 4) {
                // With drawOffscreen set, every actor that passes the checks above is rendered,
                // and the screen-rectangle test is skipped.
                if (Config2.drawOffscreen) {
                    list[i].render(drawBg);
                    continue;
                }
                // Keeps actors inside a 20-pixel margin around the 320x240 view, so an actor at
                // screenX -19 is still drawn but one at -20 is not. Layer 2 actors are drawn
                // wherever they are.
                if (list[i].screenX > -20 && list[i].screenY > -20 &&
                        list[i].screenX < 340 && list[i].screenY < 260 ||
                        list[i].layer == 2) {
                    list[i].render(drawBg);
                }
            }
        }
    }

    /**
     * Only a change into state 2 resets touch input. The stateChanged flag is raised for every
     * state, including those with no case.
     */
    static void onStateChange(int newState) {
        switch (newState) {
            case 2:
                TouchInput.reset();
                break;
        }
        Game.stateChanged = true;
    }

    /**
     * Nulls every slot of the sorted array and leaves sortedCount alone, so the caller resets the
     * count itself, as clearActors does.
     */
    static void clearSpriteArray() {
        for (int i = 0; i < Game.sortedSprites.length; i++) {
            Game.sortedSprites[i] = null;
        }
    }

    /**
     * Camera mode 4 sets this speed each frame. updateCameraMove ignores the speed value in mode
     * 4, but a nonzero speed keeps it from returning early when no target is set.
     */
    static void setDefaultScroll() {
        int speed = 80;
        int pointsDelta = 0;
        int framesDelta = 0;
        setMoveDelta(150 << Config2.fixedShift, 150 << Config2.fixedShift);
    }

    /**
     * cameraBounds holds x, y, width and height in fixed point. The left edge is checked first and
     * returned at once. Otherwise a view running past the right edge is pulled back: with bounds x
     * 0, width 1000 and viewWidth 320, an x of 800 becomes 680.
     */
    static int clampX(int x) {
        int clampedX = x;
        if (x < Game.cameraBounds[0]) {
            clampedX = Game.cameraBounds[0];
            return clampedX;
        }
        if (x + Game.viewWidth > Game.cameraBounds[0] + Game.cameraBounds[2]) {
            clampedX = Game.cameraBounds[0] + Game.cameraBounds[2] - Game.viewWidth;
        }
        return clampedX;
    }

    /**
     * Rebuilds the town screen from scratch. All three states go to -1 before state 0 is
     * requested, both menu fields go to -1, and the screen becomes 0 (changeScreen turns it into 9
     * outside maps 1 and 11). Flag 8 is cleared so the camera can move again. The camera is
     * centred on the player, shifted into fixed point, after setViewBounds so the clamp uses the
     * new bounds.
     */
    static void resetGame() {
        Game.previousState = -1;
        Game.state = -1;
        Game.pendingState = -1;
        Game.requestState(0, true);
        Game.nextMenu = -1;
        Game.currentMenu = -1;
        changeScreen(0);
        clearFlags(8);
        setViewBounds();
        setCameraCentered(Game.player.posX << Config2.fixedShift,
                Game.player.posY << Config2.fixedShift, true);
        Game.selectedObject = null;
        Game.actionPending = false;
        Ui.reset();
        clearSelection();
        // Spawns effect 7 only when Events counts none, so repeated resets do not stack copies of
        // it.
        if (!isSpecialMode() && Events.count(7) <= 0) {
            Effect.spawn(7);
        }
        Actor.liveCount = 0;
        Game.fullRedraw = true;
        GloftOTSP otsp2 = GloftOTSP.instance;
        GloftOTSP.game.resetClock();
        GameController.loadLocalizedStrings("Cash");
        GameController.loadLocalizedStrings("Coin");
        if (Game.tutorialActive && Game.tutorialStep == 5) {
            Game.setTutorial(6, null);
        }
        Menus.reset();
        // A pending resume goes straight to state 2 with menu 9. The background layer is scrolled
        // to the camera now, and enterScreen runs at once instead of waiting for the next
        // runFrame.
        if (Game.resumePending) {
            Game.resumePending = false;
            Game.requestState(2, true);
            Game.nextMenu = 9;
            Game.currentMenu = -1;
            // `-` binds tighter than `<<`, so this is half a fixed-point unit, added before the
            // shift to round to the nearest pixel. With a shift of 8 it is 128, and cameraX 1000
            // gives (1128 >> 8) = 4, not the 3 that truncation would give.
            int shift = 1 << Config2.fixedShift - 1;
            Pauser.scrollTo(0, (Game.cameraX + shift >> Config2.fixedShift) + Game.cameraOffsetX,
                    (Game.cameraY + shift >> Config2.fixedShift) + Game.cameraOffsetY);
            Pauser.refresh(0);
            enterScreen();
        }
    }

    /**
     * Takes the first empty effect slot and counts it. When every slot up to maxEffects is taken
     * it returns -1 and leaves effectCount unchanged.
     */
    static int addEffect(Effect effect) {
        int idx = findFreeEffectSlot();
        if (idx != -1) {
            Game.effects[idx] = effect;
            Game.effectCount++;
            return idx;
        }
        return -1;
    }

    /**
     * `+` and `-` bind tighter than `<<`, so each whole pixel expression is shifted into fixed
     * point. The bounds add 128 pixels on the left and right of the map and 256 pixels above
     * originY. For example, a map 1000 pixels wide with originX 500 spans x from -128 to 1128.
     */
    static void setViewBounds() {
        Game.setWorldBounds(Game.originX - Game.mapPixelWidth / 2 - 128 << Config2.fixedShift,
                Game.originY - 256 << Config2.fixedShift, Game.mapPixelWidth + 256 << Config2.fixedShift, Game.mapPixelHeight + 256 << Config2.fixedShift);
    }

    /**
     * Drives camera mode 3. Each direction has four key codes, and the shared codes 7, 9, 13 and
     * 15 move on two axes at once, such as 7 for negative x and negative y. Positive x is checked
     * after negative x, so it wins when both are held; the same holds for y. Each direction also
     * sets a bit in scrollArrows (1, 2, 4, 8), which updateCameraMove passes to Ui.showArrows.
     */
    static void updateKeyScroll() {
        if (SubGame.isActive()) {
            return;
        }
        int pressed = DebugConsole.currentKey();
        int newScrollX = 0;
        int newScrollY = 0;
        // keyScrolling turns off as soon as the current key is not a scroll key. updateCameraMove
        // reads it to decide whether the camera is auto-moving.
        if (!Ui.isScrollKey(pressed)) {
            Game.keyScrolling = false;
        }
        // While the UI forbids scrolling, the speed is still written as zero so the camera does
        // not keep last frame's speed.
        if (!Ui.isScrollAllowed() || Ui.isBlocked()) {
            setMoveDelta(newScrollX, newScrollY);
            return;
        }
        if (Ui.canScroll(0) && (DebugConsole.isKeyDown(3) || DebugConsole.isKeyDown(
                10) || DebugConsole.isKeyDown(7) || DebugConsole.isKeyDown(
                13))) {
            newScrollX = -(150 << Config2.fixedShift);
            Game.scrollArrows |= 1;
            Game.keyScrolling = true;
        }
        if (Ui.canScroll(1) && (DebugConsole.isKeyDown(1) || DebugConsole.isKeyDown(
                8) || DebugConsole.isKeyDown(7) || DebugConsole.isKeyDown(
                9))) {
            newScrollY = -(150 << Config2.fixedShift);
            Game.scrollArrows |= 2;
            Game.keyScrolling = true;
        }
        if (Ui.canScroll(2) && (DebugConsole.isKeyDown(4) || DebugConsole.isKeyDown(
                12) || DebugConsole.isKeyDown(9) || DebugConsole.isKeyDown(
                15))) {
            newScrollX = 150 << Config2.fixedShift;
            Game.scrollArrows |= 4;
            Game.keyScrolling = true;
        }
        if (Ui.canScroll(3) && (DebugConsole.isKeyDown(2) || DebugConsole.isKeyDown(
                14) || DebugConsole.isKeyDown(13) || DebugConsole.isKeyDown(
                15))) {
            newScrollY = 150 << Config2.fixedShift;
            Game.scrollArrows |= 8;
            Game.keyScrolling = true;
        }
        setMoveDelta(newScrollX, newScrollY);
    }

    /**
     * Draws count pairs of the reveal tile graphic. The second of each pair sits 18 pixels right
     * and uses mode + 1 when mode is nonzero. Each pair then starts dx pixels after the last one:
     * with x 0, dx 36 and count 2, graphics go at 0, 18, 36 and 54, and y moves by dy per pair.
     */
    static void drawTileRow(int x, int y, int dx, int dy, int mode, int count) {
        int drawX = x;
        int drawY = y;
        for (int i = 0; i < count; i++) {
            Game.drawTile(Game.revealTile, drawX, drawY, mode);
            drawX += 18;
            if (mode != 0) {
                Game.drawTile(Game.revealTile, drawX, drawY, mode + 1);
            } else {
                Game.drawTile(Game.revealTile, drawX, drawY, mode);
            }
            drawX += dx - 18;
            drawY += dy;
        }
    }

    /**
     * Returns false with no camera work while the UI has the camera off. Otherwise the direction
     * is taken from last frame's movement, the mode sets this frame's speed, and updateCameraMove
     * applies it. In mode 2 an auto-moving camera reports movement even when the position did not
     * change, which keeps updateGameplay rebuilding the visible list.
     */
    static boolean updateCameraMode(int i) {
        if (!Ui.isCameraEnabled()) {
            return false;
        }
        updateCameraDirection();
        maybeResetScene();
        switch (Game.cameraMode) {
            case 0:
                updateFollowCamera();
                break;
            case 2:
                followSprite(i);
                break;
            case 3:
                updateKeyScroll();
                break;
            case 4:
                setDefaultScroll();
                break;
            case 5:
                skipFrame(i);
                break;
            default:
                setMoveDelta(0, 0);
                break;
        }
        Game.cameraMoving = updateCameraMove(i);
        if (Game.cameraAutoMoving && Game.cameraMode == 2) {
            Game.cameraMoving = true;
        }
        return Game.cameraMoving;
    }

    /**
     * Appends, and never resets counts, so callers clear the lists first. The player always goes
     * to the sorted list. Layer 0 goes to the flat list, which is drawn unsorted, and layers 1 and
     * 2 go to the sorted list only when visible. Layer 1 also goes in whenever culling is off, and
     * layer 3 always goes in. Actors on any other layer are dropped.
     */
    static void updateSprites(Actor[] snap) {
        int length = 0;
        if (snap == null) {
            return;
        }
        int length2 = snap.length;
        for (int i = length; i < length2; i++) {
            if (snap[i] == null) {
                continue;
            }
            if (snap[i] == Game.player) {
                addToGList(snap[i]);
                continue;
            }
            switch (snap[i].layer) {
                case 0:
                    if (!Game.cullObjects || snap[i].updateVisible(
                            true)) {
                        addToLateList(snap[i]);
                    }
                    break;
                case 1:
                    if (!Game.cullObjects || snap[i].updateVisible(
                            true)) {
                        addToGList(snap[i]);
                    }
                    break;
                case 2:
                    if (snap[i].updateVisible(
                            false)) {
                        addToGList(snap[i]);
                    }
                    break;
                case 3:
                    addToGList(snap[i]);
                    break;
            }
        }
    }

    /**
     * Ignores tiles already open and requests made while events are busy or a minigame runs.
     * selectedTile is stored before validation, so an invalid tile still replaces the previous
     * selection even though no menu opens.
     */
    static void trySelectTile(int tile) {
        if (isTileAvailable(
                tile) || Events.isBusy() ||
                SubGame.isActive()) {
            return;
        }
        Game.selectedTile = tile;
        if (!isTileValid(
                Game.selectedTile)) {
            return;
        }
        Menus.open(25, false);
        changeScreen(8);
        int max = 252;
    }

    /**
     * Mode 2 (followSprite) tracks this actor, and updateCameraMove resets it to the focus or the
     * player when a glide arrives.
     */
    static void setTargetSprite(Actor sprite) {
        Game.cameraTarget = sprite;
    }

    /**
     * Draws the world first so the overlay lies on top. In minigame state 1 both lists are updated
     * every frame.
     */
    static void drawHud(int i) {
        drawWorld(i);
        switch (Game.subGameState) {
            case 1:
                Game.primaryList.update();
                Game.secondaryList.update();
                if (Game.secondaryList.getSelected() != -1) {
                    int w = 158;
                    int h = 56;
                }
                // The label blinks: bit 1024 of the millisecond clock flips every 1024 ms, so it
                // shows for about a second and hides for about a second.
                if (Game.highlightedObject != null && Game.highlightedObject.params[1] == 1
                        && (System.currentTimeMillis() & 1024) != 0) {
                    String autoStr = RecordStoreStrings.getString(16417);
                    Game.sprites[0].setText(autoStr);
                    // The box is the text width plus 12 and the height plus 8, centred 40 pixels
                    // above the highlighted object with half the size (>> 1) taken off each side.
                    int tw = ClipState.lastWidth() + 12;
                    int th = RecordTable.getCapacity() + 8;
                    ProfilerRenderer.cacheTexture(1426070598);
                    ProfilerRenderer.drawTiledRegion(GameLoopCanvas.currentGraphics, Game.highlightedObject.posX -
                            (tw >> 1), Game.highlightedObject.posY - 40 - (th >> 1), tw, th);
                    Game.sprites[0].drawString(GameLoopCanvas.currentGraphics, autoStr, Game.highlightedObject.posX, Game.highlightedObject.posY - 40, 3);
                    break;
                }
                break;
            case 2:
                break;
        }
    }

    static void runGameFrame(int i) {
        updateGameplay(i);
    }

    /**
     * Moves pendingState into state and keeps the old state in previousState so runFrame can close
     * the old one. A pending value of -1 or one equal to the current state changes nothing and is
     * left as it is.
     */
    static boolean commitPendingState() {
        boolean changed = false;
        if (Game.pendingState != -1 && Game.pendingState !=
                Game.state) {
            changed = true;
            Game.previousState = Game.state;
            Game.state = Game.pendingState;
            Game.pendingState = -1;
        }
        return changed;
    }

    /**
     * Scans only up to maxPopups, so slots past that count are never handed out even if the array
     * is longer.
     */
    static int findFreeSlot() {
        for (int i = 0; i < Game.maxPopups; i++) {
            if (Game.popups[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the camera at the origin with a 320x240 view in fixed point. Clearing cameraBounds
     * makes clampCamera and clampCameraPos do nothing until bounds are set again.
     */
    static void resetCameraState() {
        Game.cameraX = 0;
        Game.cameraY = 0;
        Game.prevCameraX = 0;
        Game.prevCameraY = 0;
        Game.viewWidth = 320 << Config2.fixedShift;
        Game.viewHeight = 240 << Config2.fixedShift;
        Game.cameraTargetX = 0;
        Game.cameraTargetY = 0;
        Game.cameraSpeedX = 0;
        Game.cameraSpeedY = 0;
        showMessage(3);
        Game.cameraFollowId = -1;
        Game.cameraFlags = 0;
        Game.cameraBounds = null;
        Game.cameraTarget = null;
        Game.cameraMoving = false;
        Game.touchState = 0;
    }

    /**
     * Areas form a 4x4 grid with column tile % 4 and row tile / 4. Open neighbours are checked in
     * the order left, right, up, down, and the first one found sets the code drawCards uses to
     * pick its layout. For example, tile 6 with tile 5 open gets 32. When no neighbour is open,
     * nothing is unlocked and the direction goes to -1.
     */
    static void markTileDirection(int tile) {
        if (tile % 4 > 0 && isTileAvailable(
                tile - 1)) {
            Game.revealDirection = 32;
        } else if (tile % 4 < 3 && isTileAvailable(
                tile + 1)) {
            Game.revealDirection = 160;
        } else if (tile / 4 > 0 && isTileAvailable(
                tile - 4)) {
            Game.revealDirection = 96;
        } else if (tile / 4 < 3 && isTileAvailable(
                tile + 4)) {
            Game.revealDirection = 224;
        } else {
            Game.revealDirection = -1;
            return;
        }
        // Unlocking and resetting revealStep start the drawCards animation, which runs for seven
        // frames.
        Game.revealTile = tile;
        Game.revealStep = 0;
        Game.tileUnlocked[Game.revealTile] = 1;
        Game.unlockedTileCount++;
    }

    /**
     * Inverts tileToScreenX and tileToScreenY: the difference of the cross-multiplied offsets
     * leaves row·tileWidth·tileHeight. With tileWidth 64, tileHeight 32 and origin 0, point (32,
     * 48) gives (48·64 − 32·32)/2048 = 1. Integer division rounds toward zero, so points left of
     * or above the origin are not floored.
     */
    static int screenToRow(int sx, int sy) {
        int xTerm = (sx - Game.originX) *
                Game.tileHeight;
        int yTerm = (sy - Game.originY) *
                Game.tileWidth;
        return (yTerm - xTerm) / (Game.tileWidth * Game.tileHeight);
    }

    /**
     * Same pattern as addEffect for popups: first free slot, count raised only when a slot is
     * found, -1 when full.
     */
    static int addPopup(Effect effect) {
        int idx = findFreeSlot();
        if (idx != -1) {
            Game.popups[idx] = effect;
            Game.popupCount++;
            return idx;
        }
        return -1;
    }

    /**
     * Clears every structure slot through removeBcSprite, which lowers structureCount once per
     * occupied slot.
     */
    static void clearPendingSprites() {
        if (Game.structures == null) {
            return;
        }
        for (int i = 0; i < Game.structures.length; i++) {
            removeBcSprite(i);
        }
    }

    /**
     * Clears every layer sprite slot through removeLayerSprite, which lowers the count only for
     * occupied slots.
     */
    static void clearLayerSprites() {
        if (Game.layerSprites == null) {
            return;
        }
        for (int i = 0; i < Game.layerSprites.length; i++) {
            removeLayerSprite(i);
        }
    }

    /**
     * Maps a tile coordinate to its 4x4 area index, each area being 14 tiles on a side. For
     * example, (30, 15) is column 2, row 1, so index 6. The result is not clamped, so coordinates
     * of 56 or more give indices past 15.
     */
    static int tileIndex(int tx, int ty) {
        return ty / 14 * 4 + tx /
                14;
    }

    static int findFreeSlotO() {
        for (int i = 0; i < Game.maxParticles; i++) {
            if (Game.particles[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clamps the target, not the current position, so a glide never aims outside the bounds.
     * Nothing happens while bounds are unset.
     */
    static void clampCamera() {
        if (Game.cameraBounds == null) {
            return;
        }
        Game.cameraTargetX = clampX(Game.cameraTargetX);
        Game.cameraTargetY = clampY(Game.cameraTargetY);
    }

    /**
     * Camera mode 0 on touch screens. While the pointer is held and last frame recorded a nonzero
     * pointer action, the pointer's move since the last frame becomes this frame's offset in
     * pixels. updateCameraMove adds mode 0 speed without time scaling, so the view follows the
     * finger one to one.
     */
    static void updateFollowCamera() {
        int newScrollX = 0;
        int newScrollY = 0;
        int dragThreshold = 10;
        if (GameLoopCanvas.isHeldAny(0) && Game.touchState != 0 && !Game.dragLocked) {
            newScrollX = GameLoopCanvas.pointerX - GameLoopCanvas.pointerDeltaX;
            newScrollY = GameLoopCanvas.pointerY - GameLoopCanvas.pointerDeltaY;
            // An axis whose camera coordinate has left the bounds rectangle gets no drag on that
            // axis.
            if (Game.cameraX < Game.cameraBounds[0] ||
                    Game.cameraX > Game.cameraBounds[0] +
                    Game.cameraBounds[2]) {
                newScrollX = 0;
            }
            if (Game.cameraY < Game.cameraBounds[1] ||
                    Game.cameraY > Game.cameraBounds[1] +
                    Game.cameraBounds[3]) {
                newScrollY = 0;
            }
        }
        // Stored after the check above, so the drag condition always sees the action read on the
        // previous frame.
        Game.touchState = GameLoopCanvas.getPointerAction(0);
        setMoveDelta(newScrollX << Config2.fixedShift,
                newScrollY << Config2.fixedShift);
    }

    /**
     * Turns the area index into its 14-unit column and row offsets and projects them. For example,
     * tile 5 has offsets (14, 14), which gives originX.
     */
    static int tileCenterScreenX(int tile) {
        return tileToScreenX(tileOffsetX(
                tile), tileOffsetY(tile));
    }

    /**
     * The null check keeps effectCount equal to the number of occupied slots, even when a slot is
     * removed twice.
     */
    static void removeEffect(int i) {
        if (Game.effects[i] != null) {
            Game.effectCount--;
            Game.effects[i] = null;
        }
    }

    /**
     * Same rule as clampX for the vertical axis, using bounds y (index 1) and height (index 3).
     */
    static int clampY(int y) {
        int cy = y;
        if (y < Game.cameraBounds[1]) {
            cy = Game.cameraBounds[1];
            return cy;
        }
        if (y + Game.viewHeight > Game.cameraBounds[1] + Game.cameraBounds[3]) {
            cy = Game.cameraBounds[1] + Game.cameraBounds[3] - Game.viewHeight;
        }
        return cy;
    }

    static void clearNSprites() {
        for (int i = 0; i < Game.popups.length; i++) {
            removePopup(i);
        }
    }

    /**
     * The slot comes from Menus.findFreeSlot(10), not from a scan here, and no entity count is
     * kept.
     */
    static int addEntity(Actor entity) {
        int slot = findFreeMSlot();
        if (slot != -1) {
            Game.entities[slot] = entity;
            return slot;
        }
        return -1;
    }

    static void removeLayerSprite(int i) {
        if (i >= 0 && i < Game.maxStructures && Game.layerSprites[i] != null) {
            Game.layerSprites[i] = null;
            Game.layerSpriteCount--;
        }
    }

    /**
     * Projects the tile's point, using the next row for y, into screen space. With b true, the
     * whole tileWidth x tileHeight box around that point must lie inside 320x240. With b false,
     * any overlap is enough. For example, with tileWidth 64 a point at x 20 fails the b true test,
     * since 20 − 32 < 0.
     */
    static boolean isOnScreen(int x, int y, boolean b) {
        int tcx = tileToScreenX(x, y);
        int tcy = tileBottomY(x, y);
        int tcx2 = Actor.toScreenX(tcx);
        int tcy2 = Actor.toScreenY(tcy);
        if (b) {
            if (tcx2 - Game.tileWidth / 2 < 0 ||
                    tcx2 + Game.tileWidth / 2 > 320 ||
                    tcy2 - Game.tileHeight / 2 < 0 ||
                    tcy2 + Game.tileHeight / 2 > 240) {
                return false;
            }
        } else if (tcx2 + Game.tileWidth / 2 < 0 ||
                tcx2 - Game.tileWidth / 2 > 320 ||
                tcy2 + Game.tileHeight / 2 < 0 ||
                tcy2 - Game.tileHeight / 2 > 240) {
            return false;
        }
        return true;
    }

    /**
     * State 3 rebuilds the lists from every object each frame. Otherwise the cached visible list
     * is reused only when nothing marked it stale. When neither branch runs, the counts
     * filterSprites left earlier in the frame are kept, and the other lists are appended after
     * them.
     */
    static void drawAllLayers() {
        if (Game.state == 3 && Game.objects != null) {
            clearOutCount();
            clearPendingCount();
            updateSprites(Game.objects);
        } else if (Game.visibleObjects != null && !Game.cameraMoving && !Game.visibleDirty &&
                !Game.refreshVisible &&
                !Game.objectsAdded && !Game.objectsRemoved) {
            clearOutCount();
            clearPendingCount();
            updateSprites(Game.visibleObjects);
        }
        if (Game.overlays != null) {
            updateSprites(Game.overlays);
        }
        if (Game.groundObjects != null) {
            updateSprites(Game.groundObjects);
        }
        if (Game.walkers != null) {
            updateSprites(Game.walkers);
        }
        if (Game.pickups != null) {
            updateSprites(Game.pickups);
        }
        if (Game.structures != null) {
            updateSprites(Game.structures);
        }
        if (Game.layerSprites != null) {
            updateSprites(Game.layerSprites);
        }
        if (Game.entities != null) {
            updateSprites(Game.entities);
        }
        // quickSortSprites picks its pivot at (lo + hi) >> 1, which is -1 for an empty list and
        // would throw, so sorting waits for at least one entry.
        if (Game.sortedCount > 0) {
            sortOutSprites();
        }
    }

    /**
     * The slot comes from Menus.findFreeSlot(7). structureCount rises only when a slot is found.
     */
    static int addBcSprite(Actor structure) {
        int idx = allocBcSlot();
        if (idx != -1) {
            Game.structures[idx] = structure;
            Game.structureCount++;
            return idx;
        }
        return -1;
    }

    /**
     * Sorts actors into the draw lists like updateSprites and also copies each kept actor into
     * dest from index 0 without gaps. nullOutArray depends on that, since it stops at the first
     * null. Both counts are reset first, and dest must hold every kept actor (resetMap sizes both
     * arrays 512).
     */
    static void filterSprites(Actor[] snap, Actor[] dest) {
        int outCount = 0;
        clearOutCount();
        clearPendingCount();
        if (snap == null) {
            dest = null;
            return;
        }
        int length = snap.length;
        for (int i = 0; i < length; i++) {
            if (snap[i] == null) {
                continue;
            }
            if (snap[i] == Game.player) {
                dest[outCount++] =
                        snap[i];
                addToGList(snap[i]);
                continue;
            }
            switch (snap[i].layer) {
                case 0:
                    if (!Game.cullObjects || snap[i].updateVisible(
                            true)) {
                        dest[outCount++] = snap[i];
                        addToLateList(snap[i]);
                    }
                    break;
                case 1:
                    if (!Game.cullObjects || snap[i].updateVisible(
                            true)) {
                        dest[outCount++] = snap[i];
                        addToGList(snap[i]);
                    }
                    break;
                case 2:
                    // Unlike updateSprites, layer 2 is checked with isVisible() here, not
                    // updateVisible(false).
                    if (snap[i].isVisible()) {
                        dest[outCount++] = snap[i];
                        addToGList(snap[i]);
                    }
                    break;
                case 3:
                    dest[outCount++] =
                            snap[i];
                    addToGList(snap[i]);
                    break;
            }
        }
    }

    /**
     * flags ^ -1 is bitwise NOT, so only the given bits are cleared. For example, cameraFlags 6
     * with clearFlags(4) becomes 2.
     */
    static void clearFlags(int flags) {
        Game.cameraFlags &= flags ^ -1;
    }

    /**
     * Ignores indices outside 0..maxStructures-1 and empty slots, so structureCount never drops
     * twice for one slot.
     */
    static void removeBcSprite(int i) {
        if (i >= 0 && i < Game.maxStructures && Game.structures[i] != null) {
            Game.structures[i] = null;
            Game.structureCount--;
        }
    }

    /**
     * Animates the area reveal started by markTileDirection, one step per frame for seven steps.
     * Each step draws three rows of the reveal graphic from the tile's centre and marks a 2-wide
     * strip of the 14x14 area in the collision map. After step 6 the selection clears, and the 7 x
     * 2 strips have covered all 14 units.
     */
    static void drawCards(int i) {
        if (Game.revealTile < 0) {
            return;
        }
        // Forces drawSprites to redraw every actor while the reveal runs.
        Game.redrawRequested = true;
        int drawX = 0;
        int drawY = 0;
        int stepX = 0;
        int stepY = 0;
        int rectX = 0;
        int rectY = 0;
        int rectW = 0;
        int rectH = 0;
        int anim = 0;
        int spanX = 504;
        int spanY = 252;
        switch (Game.revealDirection) {
            case -1:
                return;
            case 32:
                stepX = -Game.tileStepX;
                stepY = Game.tileStepY;
                drawX = tileCenterScreenX(
                        Game.revealTile) + stepX +
                        Game.revealStep * Game.tileStepX;
                drawY = tileCenterScreenY(
                        Game.revealTile) + Game.revealStep * Game.tileStepY;
                // Steps 0 to 5 draw the third row with the animated mode. The last step
                // (revealStep 6) passes 0, so that row is drawn plain.
                if (Game.revealStep + 1 < 7) {
                    anim = 8;
                }
                rectW = 2;
                rectH = 14;
                // Direction 32 uncovers from the low x side: at step 3 the strip starts at offset
                // + 6 and is 2 wide.
                rectX = tileOffsetX(Game.revealTile) +
                        rectW * Game.revealStep;
                rectY = tileOffsetY(Game.revealTile);
                break;
            case 96:
                drawX = tileCenterScreenX(
                        Game.revealTile) - Game.revealStep *
                        Game.tileStepX;
                drawY = tileCenterScreenY(
                        Game.revealTile) + Game.revealStep * Game.tileStepY;
                stepX = Game.tileStepX;
                stepY = Game.tileStepY;
                if (Game.revealStep + 1 < 7) {
                    anim = 10;
                }
                rectW = 14;
                rectH = 2;
                rectX = tileOffsetX(Game.revealTile);
                rectY = tileOffsetY(Game.revealTile) +
                        rectH * Game.revealStep;
                break;
            // Directions 160 and 224 start half the span (252 or 126 pixels) away from the centre
            // and walk back toward it.
            case 160:
                stepX = -Game.tileStepX;
                stepY = Game.tileStepY;
                drawX = tileCenterScreenX(Game.revealTile) +
                        stepX + spanX / 2 -
                        Game.revealStep * Game.tileStepX;
                drawY = tileCenterScreenY(
                        Game.revealTile) + spanY / 2 -
                        Game.revealStep * Game.tileStepY;
                if (Game.revealStep + 1 < 7) {
                    anim = 4;
                }
                rectW = 2;
                rectH = 14;
                // The strip moves from the high x side: step 0 covers offset + 12 to + 14, and
                // step 6 covers offset + 0 to + 2.
                rectX = tileOffsetX(Game.revealTile) + 14 -
                        rectW * (Game.revealStep + 1);
                rectY = tileOffsetY(Game.revealTile);
                break;
            case 224:
                drawX = tileCenterScreenX(Game.revealTile) -
                        spanX / 2 +
                        Game.revealStep * Game.tileStepX;
                drawY = tileCenterScreenY(
                        Game.revealTile) + spanY / 2 -
                        Game.revealStep * Game.tileStepY;
                stepX = Game.tileStepX;
                stepY = Game.tileStepY;
                if (Game.revealStep + 1 < 7) {
                    anim = 6;
                }
                rectW = 14;
                rectH = 2;
                rectX = tileOffsetX(Game.revealTile);
                rectY = tileOffsetY(Game.revealTile) + 14 -
                        rectH * (Game.revealStep + 1);
                break;
            default:
                break;
        }
        drawTileRow(drawX, drawY, stepX, stepY, 0, 7);
        // Codes above 128 (160 and 224) put the extra rows one stepY above. The others put them
        // one stepX back.
        if (Game.revealDirection > 128) {
            drawTileRow(drawX, drawY - stepY, stepX, stepY, 0, 8);
            drawTileRow(drawX + stepX, drawY - stepY, stepX, stepY,
                    anim, 7);
        } else {
            drawTileRow(drawX - stepX, drawY, stepX, stepY, 0, 8);
            drawTileRow(drawX - stepX, drawY + stepY, stepX, stepY,
                    anim, 7);
        }
        Pauser.invalidate(0);
        // Marks the strip uncovered this step with collision bit 4, so the opened ground becomes
        // walkable step by step.
        QuestManager.setCollisionBits(rectX, rectY, rectW, rectH, 4);
        Game.revealStep++;
        if (Game.revealStep >= 7) {
            clearSelection();
        }
    }

    /**
     * The flag only selects the second argument to Game.loadPalette, 94 or 0.
     */
    static int[] getPalette(int index, boolean flag) {
        return Game.loadPalette(index, flag ? 94 : 0);
    }

    /**
     * Clears the slot with no bounds check and no count to adjust.
     */
    static void removeSprite(int i) {
        Game.entities[i] = null;
    }

    /**
     * With enabled false the archive is neither opened nor closed, so the caller must already have
     * the right archive open. Object 0 is read as an int[][].
     */
    public static void loadMapData(boolean enabled) {
        if (enabled) {
            LzmaDecoder.open("/6");
        }
        Game.mapData = (int[][])
                LzmaDecoder.getObject(0);
        if (enabled) {
            LzmaDecoder.close();
        }
    }

    static void drawImageAt(int x, int y, int i) {
        Game.drawTile(x, y, i, 0);
    }

    /**
     * Uses the next row, so the y is half a tile height below the tile's own point: originY + (tx
     * + ty + 1)·tileHeight/2.
     */
    static int tileBottomY(int tx, int ty) {
        return tileToScreenY(tx, ty + 1);
    }

    /**
     * Camera modes 2 and 5 move on their own, so a press does not touch the message there.
     * Otherwise holding the pointer with nothing loading, no dialog, idle events and a screen
     * other than 4 or 14 shows message 0.
     */
    static void maybeResetScene() {
        if (Game.cameraMode == 2 || Game.cameraMode == 5) {
            return;
        }
        if (!Game.resourcesLoading && Game.dialog == null &&
                GameLoopCanvas.isHeldAny(0) && Game.screen != 14 &&
                Events.isIdle() && Game.screen != 4) {
            showMessage(0);
        }
    }

    /**
     * Per-frame work for state 2: the minigame, input polling and pending loads keep running under
     * the menu, and the menus update with state 2.
     */
    static void openOptionsMenu(int i) {
        SubGame.update(i);
        DebugConsole.poll();
        Resources.loadPending(false);
        Menus.update(i, 2);
    }

    static void clearPendingCount() {
        Game.flatCount = 0;
    }

    /**
     * Structure slots come from the shared finder in Menus with key 7.
     */
    static final int allocBcSlot() {
        return Menus.findFreeSlot(7);
    }

    /**
     * Removal goes through Game.removePickup, one call per slot, so its bookkeeping runs for each
     * index.
     */
    static void clearJSprites() {
        if (Game.pickups == null) {
            return;
        }
        for (int i = 0; i < Game.pickups.length; i++) {
            Game.removePickup(i);
        }
    }

    static void clearMSprites() {
        if (Game.entities == null) {
            return;
        }
        for (int i = 0; i < Game.entities.length; i++) {
            removeSprite(i);
        }
    }

    /**
     * Stops at the first null, so it clears only the filled front of the array. That matches
     * arrays written without gaps, as filterSprites writes visibleObjects.
     */
    static void nullOutArray(Actor[] snap) {
        for (int i = 0; i < snap.length; i++) {
            if (snap[i] == null) {
                break;
            }
            snap[i] = null;
        }
    }

    /**
     * Draw order: background fill, the flat list, the sorted list, then background layer 0 from
     * Pauser over them, then the tile highlight, menus, events and the UI overlay. Each list keeps
     * only the layers in the mask that Actor.bitmask gives for it.
     */
    static void drawWorld(int i) {
        GraphicsHelper.fillRect(0, 0, GraphicsHelper.getFontSize(), GraphicsHelper.getClipX());
        drawSprites(Game.flatSprites, Game.flatCount, Actor.bitmask(0), true);
        drawSprites(Game.sortedSprites, Game.sortedCount, Actor.bitmask(1), true);
        Pauser.draw(GameLoopCanvas.currentGraphics, 0);
        QuestManager.collectVisibleSprites(Game.sortedSprites, Game.sortedCount);
        // Screens 8 and 13 mark the area picked by trySelectTile.
        if (Game.screen == 8 || Game.screen == 13) {
            int drawX = tileCenterScreenX(Game.selectedTile);
            int drawY = tileCenterScreenY(Game.selectedTile);
            int drawW = 14;
            int drawH = 14;
            GameState.drawTexturedQuad(drawX, drawY, drawW, drawH, 0, 0, 5, 16777215);
        }
        if (Game.screen != 1 && Game.screen != 2) {
        }
        if (!SubGame.isActive()) {
            Game.player.drawProgress();
        } else if (Game.isLayerVisible(0)) {
        }
        Menus.draw(GameLoopCanvas.currentGraphics, i);
        Events.draw();
        // The overlay is skipped only on screen 10 at minigame step 5 and on screen 15 at level 4.
        if (Game.screen == 10) {
            if (Game.subGameStep != 5) {
                Ui.drawOverlay();
            }
        } else if (Game.screen == 15) {
            if (Game.levelId != 4) {
                Ui.drawOverlay();
            }
        } else {
            Ui.drawOverlay();
        }
        // Clearing both flags after drawing means the next frame's drawSprites redraws everything
        // only if something asks again.
        Game.fullRedraw = false;
        Game.redrawRequested = false;
    }

    static boolean hasFlag(int flag) {
        return (Game.cameraFlags & flag) != 0;
    }

    /**
     * Order matters. The state change closes the old state before the new one starts, and
     * handleScreenChange may set nextMenu to -1, which the check below then runs at once. A
     * nextMenu of -2 means no menu switch is waiting. States other than 0, 2 and 3 get no update.
     */
    static void runFrame(int theMap) {
        if (commitPendingState()) {
            handleScreenChange(Game.previousState);
            onStateChange(Game.state);
        }
        if (Game.nextMenu != -2) {
            enterScreen();
        }
        Game.resourcesLoading = false;
        Events.beginFrame();
        Events.update(theMap);
        Ui.pollInput();
        switch (Game.state) {
            case 0:
                updateGameplay(theMap);
                break;
            case 2:
                openOptionsMenu(theMap);
                break;
            case 3:
                runGameFrame(theMap);
                break;
        }
        // enterScreen raises menuChanged, so it stays true only for code running later in the same
        // frame.
        Game.menuChanged = false;
    }

    static void allocLayerSprites() {
        Game.layerSprites = new Actor[Game.maxLayerSprites];
        Game.layerSpriteCount = 0;
    }

    /**
     * Flag 4 sends the camera toward the target, and updateCameraMove snaps it there on overshoot.
     * With clamping on (flag 1 clear) the target is clamped first, and a target equal to the
     * current position clears flag 4 at once so no glide starts.
     */
    static void setCameraTarget(int x, int y, boolean flag) {
        Game.cameraTargetX = x;
        Game.cameraTargetY = y;
        addFlags(4);
        if (flag && !hasFlag(1)) {
            clampCamera();
            if (Game.cameraTargetX == Game.cameraX && Game.cameraTargetY ==
                    Game.cameraY) {
                clearFlags(4);
            }
        }
    }

    static void clearOutCount() {
        Game.sortedCount = 0;
    }

    /**
     * Snaps a screen point to its tile and returns that tile's y. With tileWidth 64 and tileHeight
     * 32, point (40, 50) gives column (1280 + 3200)/2048 = 2 and row 0, so y = originY + 32.
     */
    static int screenYFromTile(int sx, int sy) {
        int col = screenToTileCol(sx, sy);
        int row = screenToRow(sx, sy);
        return tileToScreenY(col, row);
    }

    /**
     * Quicksort over lo..hi inclusive in ascending depthKey, so lower keys are drawn first, behind
     * the others. The pivot entry must not be null, and the sort is not stable. For example, keys
     * [5, 1, 3] take pivot 1: 5 and 1 swap, then the right part [5, 3] is sorted, giving [1, 3,
     * 5].
     */
    static void quickSortSprites(Actor[] snap, int lo, int hi) {
        int i = lo;
        int j = hi;
        int pivotKey = snap[lo + hi >> 1].depthKey;
        while (true) {
            if (snap[i] == null || (i < hi && snap[i].depthKey < pivotKey)) {
                i++;
                continue;
            }
            // The j > lo guard stops the scan at the left end when every key is greater than the
            // pivot. The i < hi guard above does the same on the right.
            while (snap[j] == null || (j > lo && snap[j].depthKey > pivotKey)) {
                j--;
            }
            if (i <= j) {
                Actor tmp = snap[i];
                snap[i] = snap[j];
                snap[j] = tmp;
                i++;
                j--;
            }
            if (i >= j) {
                break;
            }
        }
        if (lo < j) {
            quickSortSprites(snap, lo, j);
        }
        if (hi > i) {
            quickSortSprites(snap, i, hi);
        }
    }

    static void drawMenuScreen(int i) {
        Menus.draw(GameLoopCanvas.currentGraphics, i);
    }

    static void allocBcArray() {
        Game.structures = new Actor[Game.maxStructures];
        Game.structureCount = 0;
    }

    /**
     * Shows message i with empty text.
     */
    static void showMessage(int i) {
        Game.setMessage(i, "");
    }

    static void removePopup(int i) {
        if (Game.popups[i] != null) {
            Game.popupCount--;
            Game.popups[i] = null;
        }
    }

    /**
     * Requests the given state from Game with false as second argument and returns its result.
     * openScreen and updateGameplay call it with 2 before setting nextMenu.
     */
    static boolean checkFlag(int flag) {
        return Game.requestState(flag, false);
    }

    static int tileCenterScreenY(int tile) {
        return tileToScreenY(tileOffsetX(
                tile), tileOffsetY(tile));
    }

    static void clampCameraPos() {
        if (Game.cameraBounds == null) {
            return;
        }
        Game.cameraX = clampX(Game.cameraX);
        Game.cameraY = clampY(Game.cameraY);
    }

    /**
     * Counts are not reset here; resetEffects does that.
     */
    static void allocNArray() {
        Game.popups = new Effect[Game.maxPopups];
    }

    /**
     * Out-of-range indices give null instead of throwing.
     */
    static Actor getBcSprite(int i) {
        if (i >= 0 && i < Game.maxStructures) {
            return Game.structures[i];
        }
        return null;
    }

    /**
     * The old position is kept so updateCameraMove can tell whether the camera moved. The new one
     * is clamped unless flag 1 is set or flag is false.
     */
    static void setCameraPos(int x, int y, boolean flag) {
        Game.prevCameraX = Game.cameraX;
        Game.prevCameraY = Game.cameraY;
        Game.cameraX = x;
        Game.cameraY = y;
        if (flag && !hasFlag(1)) {
            clampCameraPos();
        }
    }

    /**
     * Leaving state 2 hides the menus, marks the whole 320x240 screen for redraw, and sets
     * nextMenu to -1. Since -1 is not -2, runFrame calls enterScreen in the same frame, which
     * closes the open menu's panels and sets currentMenu to -1.
     */
    static void handleScreenChange(int oldState) {
        switch (oldState) {
            case 2:
                Menus.setVisible(false);
                World.markRegion(0, 0, 0, 320, 240);
                Pauser.invalidate(0);
                setNextState(-1);
                break;
        }
    }

    /**
     * Scans up to maxLayerSprites and returns -1 when every slot is used.
     */
    static int findFreeLayerSlot() {
        for (int i = 0; i < Game.maxLayerSprites; i++) {
            if (Game.layerSprites[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Column offset in tile units: tile 6 is column 2, so 28.
     */
    static int tileOffsetX(int tile) {
        return tile % 4 *
                14;
    }

    /**
     * Row offset in tile units: tile 6 is row 1, so 14.
     */
    static int tileOffsetY(int tile) {
        return tile / 4 *
                14;
    }

    /**
     * Runs before updateCameraMove, so cameraMoving here is last frame's value. The start and stop
     * branches each fire once per transition because moveStarted and moveStopped latch. Both reset
     * the baseline position.
     */
    static int updateCameraDirection() {
        Game.cameraDirection = 0;
        if (Game.cameraMoving && !Game.moveStarted) {
            Game.moveStarted = true;
            Game.moveStopped = false;
            Game.lastCameraX = Game.cameraX;
            Game.lastCameraY = Game.cameraY;
            DebugConsole.log("camera move START -------------");
        }
        if (!Game.cameraMoving && !Game.moveStopped) {
            Game.moveStarted = false;
            Game.moveStopped = true;
            Game.lastCameraX = Game.cameraX;
            Game.lastCameraY = Game.cameraY;
            DebugConsole.log("camera move STOP ---------------");
        }
        // Only x growing sets 4 and only y growing sets 8. An unchanged axis counts as the other
        // direction. For example, a move from (100, 100) to (120, 100) gives 4 | 2 = 6, and no
        // move gives 0.
        if (Game.cameraX != Game.lastCameraX ||
                Game.cameraY != Game.lastCameraY) {
            if (Game.lastCameraX - Game.cameraX < 0) {
                Game.cameraDirection |= 4;
            } else {
                Game.cameraDirection |= 1;
            }
            if (Game.lastCameraY - Game.cameraY < 0) {
                Game.cameraDirection |= 8;
            } else {
                Game.cameraDirection |= 2;
            }
            Game.lastCameraX = Game.cameraX;
            Game.lastCameraY = Game.cameraY;
        }
        return Game.cameraDirection;
    }

    /**
     * With the flag set only open areas are candidates, and outside map 1 that is all 16. Without
     * it all 16 are. -1 comes back only when no area qualifies.
     */
    static int pickRandomTile(boolean requireNeighbor) {
        int[] choices = new int[16];
        int choiceCount = 0;
        for (int t = 0; t < 16; t++) {
            if ((requireNeighbor && isTileAvailable(
                    t)) || !requireNeighbor) {
                choices[choiceCount++] = t;
            }
        }
        if (choiceCount > 0) {
            int idx = DebugConsole.random(0, choiceCount);
            return choices[idx];
        }
        return -1;
    }

    static int findFreeEffectSlot() {
        for (int i = 0; i < Game.maxEffects; i++) {
            if (Game.effects[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The view's centre y in fixed point, the same space as cameraY.
     */
    static final int cameraCenterY() {
        return Game.cameraY + (Game.viewHeight >> 1);
    }

    /**
     * Same slot pattern as the other adders: the first empty slot, the count raised only on
     * success, -1 when full.
     */
    static int addLayerSprite(Actor sprite) {
        int slot = findFreeLayerSlot();
        if (slot != -1) {
            Game.layerSprites[slot] = sprite;
            Game.layerSpriteCount++;
            return slot;
        }
        return -1;
    }

    /**
     * -2 means no switch is waiting. Any other value, -1 included, makes the next runFrame call
     * enterScreen.
     */
    static void setNextState(int i) {
        Game.nextMenu = i;
    }

    /**
     * Converts a centre point to the top-left position the camera stores by taking off half the
     * view on each axis.
     */
    static void setCameraCentered(int x, int y, boolean flag) {
        setCameraPos(x - (Game.viewWidth >> 1),
                y - (Game.viewHeight >> 1), flag);
    }

    /**
     * An area can be picked to open when it lies in 0..15 + mapShift, passes the column rule
     * below, and has at least one open neighbour. Grid edges count as closed neighbours. Already
     * open areas are not rejected here; isCellBlocked and trySelectTile check that.
     */
    static boolean isTileValid(int tile) {
        if (tile < 0 || 16 + Config.mapShift <= tile) {
            return false;
        }
        // The rule is (tile + |mapShift|/4) % 4 == 0. For example, with mapShift 4 tiles 3, 7, 11
        // and 15 are rejected.
        if (Config.mapShift != 0 && (tile + (
                Config.mapShift < 0 ?
                        -Config.mapShift : Config.mapShift) / 4) % 4 ==
                0) {
            return false;
        }
        if ((tile % 4 == 0 || !isTileAvailable(
                tile - 1)) &&
                (tile % 4 == 3 ||
                        !isTileAvailable(
                                tile + 1)) &&
                (tile / 4 == 0 ||
                        !isTileAvailable(
                                tile - 4)) &&
                (tile / 4 == 3 ||
                        !isTileAvailable(
                                tile + 4))) {
            return false;
        }
        return true;
    }

    /**
     * Applies this frame's speed to the camera and returns whether the position changed after
     * snapping and clamping. A camera held at a bound therefore reports no movement.
     */
    static boolean updateCameraMove(int i) {
        Game.prevCameraX = Game.cameraX;
        Game.prevCameraY = Game.cameraY;
        // Flag 8 freezes the camera completely; the previous position was still updated above, so
        // the frame counts as no movement.
        if (hasFlag(8)) {
            return false;
        }
        if (Game.cameraSpeedX == 0 && Game.cameraSpeedY == 0 &&
                !hasFlag(4)) {
            return false;
        }
        if (Game.cameraSpeedX == 0 && Game.cameraSpeedY == 0) {
            clearFlags(2);
        } else {
            addFlags(2);
        }
        int scrollX = 0;
        int scrollY = 0;
        // Mode 0 adds the speed as a per-frame offset (the drag distance). Other modes treat it as
        // a rate scaled by the elapsed time i.
        if (Game.cameraMode == 0) {
            scrollX = Game.cameraSpeedX;
            scrollY = Game.cameraSpeedY;
        } else {
            scrollX = GameState.scaleByTime(
                    Game.cameraSpeedX, i);
            scrollY = GameState.scaleByTime(
                    Game.cameraSpeedY, i);
        }
        // Mode 4 ignores the speed and centres the focused object, or the hovered one when nothing
        // is focused.
        if (Game.cameraMode == 4) {
            if (Game.focusedObject != null) {
                Game.cameraX = (Game.focusedObject.posX <<
                        Config2.fixedShift) -
                        (Game.viewWidth >> 1);
                Game.cameraY = (Game.focusedObject.posY <<
                        Config2.fixedShift) -
                        (Game.viewHeight >> 1);
            } else if (Game.hoveredObject != null) {
                Game.cameraX = (Game.hoveredObject.posX <<
                        Config2.fixedShift) -
                        (Game.viewWidth >> 1);
                Game.cameraY = (Game.hoveredObject.posY <<
                        Config2.fixedShift) -
                        (Game.viewHeight >> 1);
            }
        } else {
            Game.cameraX += scrollX;
            Game.cameraY += scrollY;
        }
        if (hasFlag(4)) {
            // An axis snaps to the target once it has passed it in the direction of travel, or at
            // once when that axis has no speed. For example, with target 1000, camera 990 and
            // speed +20 the camera reaches 1010 and is set back to 1000.
            if (Game.cameraTargetX != Game.cameraX && ((
                    Game.cameraSpeedX > 0 &&
                            Game.cameraX > Game.cameraTargetX) ||
                    (Game.cameraSpeedX <
                            0 &&
                            Game.cameraX < Game.cameraTargetX) || (
                    Game.cameraSpeedX == 0 &&
                            Game.cameraX != Game.cameraTargetX))) {
                Game.cameraX = Game.cameraTargetX;
            }
            if (Game.cameraTargetY !=
                    Game.cameraY &&
                    ((Game.cameraSpeedY > 0 &&
                            Game.cameraY >
                                    Game.cameraTargetY) || (Game.cameraSpeedY < 0 &&
                            Game.cameraY <
                                    Game.cameraTargetY) || (
                            Game.cameraSpeedY == 0 &&
                                    Game.cameraY !=
                                            Game.cameraTargetY))) {
                Game.cameraY = Game.cameraTargetY;
            }
            // On arrival the glide ends: flags 2 and 4 clear and the speed is zeroed. The follow
            // target becomes cameraFocus, or the player when there is none, no minigame runs and
            // this is not a visit.
            if (Game.cameraX == Game.cameraTargetX &&
                    Game.cameraY ==
                            Game.cameraTargetY) {
                clearFlags(2);
                clearFlags(4);
                setMoveDelta(0, 0);
                if (hasFlag(1024)) {
                    clearFlags(1024);
                    if (Events.isIdle()) {
                        showMessage(0);
                    }
                }
                if (Game.cameraFocus != null) {
                    setTargetSprite(Game.cameraFocus);
                } else if (!SubGame.isActive() &&
                        !Game.visitMode) {
                    setTargetSprite(Game.player);
                }
            }
            if (hasFlag(2)) {
            }
        }
        if (!hasFlag(1)) {
            clampCameraPos();
        }
        // cameraAutoMoving compares with the last target, which is kept after arrival. On screens
        // 0 and 9 it stays true while the camera is off that target and no key scroll is active.
        if (!Game.keyScrolling && (Game.screen == 0 || Game.screen == 9)) {
            if (Game.cameraX ==
                    Game.cameraTargetX &&
                    Game.cameraY ==
                            Game.cameraTargetY) {
                Game.cameraAutoMoving = false;
            } else {
                Game.cameraAutoMoving = true;
            }
        } else {
            Game.cameraAutoMoving = false;
        }
        // Arrow bits from updateKeyScroll are shown once and then cleared, so they need a fresh
        // key press each frame to stay lit.
        if (Game.scrollArrows != 0) {
            Ui.clearArrows();
            Ui.showArrows(Game.scrollArrows);
            Game.scrollArrows = 0;
        }
        return Game.cameraX != Game.prevCameraX || Game.cameraY != Game.prevCameraY;
    }

    /**
     * Clears every effect slot through removeEffect, which keeps effectCount in step.
     */
    static void clearEffects() {
        for (int i = 0; i < Game.effects.length; i++) {
            removeEffect(i);
        }
    }

    /**
     * Clears every particle slot through removePlaceholder, which keeps particleCount in step.
     */
    static void clearPopups() {
        for (int i = 0; i < Game.particles.length; i++) {
            removePlaceholder(i);
        }
    }

    /**
     * Two passes: the first closes the panels of currentMenu, the menu being left, and the second
     * opens those of nextMenu. Panels 3, 8 and 9 are restored on leaving and hidden on entering
     * where a menu takes over the screen. Afterwards nextMenu goes back to -2 and menuChanged is
     * raised for the rest of the frame.
     */
    static void enterScreen() {
        Game.showHints = true;
        Game.redrawRequested = true;
        Menus.hide(15);
        Menus.hide(19);
        Menus.hide(16);
        Menus.hide(32);
        // Message 0 is shown on each menu switch, except on visits and during a minigame.
        if (!Game.visitMode && !SubGame.isActive()) {
            showMessage(0);
        }
        switch (Game.currentMenu) {
            case 0:
                Menus.hide(7);
                Menus.show(3, false);
                Menus.show(8, false);
                Menus.show(9, false);
                break;
            case 1:
                Menus.hide(11);
                break;
            case 2:
                Menus.hide(12);
                break;
            case 3:
                Menus.hide(13);
                break;
            case 4:
                Menus.hide(14);
                break;
            case 6:
                Menus.hide(20);
                Menus.hide(22);
                break;
            case 7:
                Menus.hide(21);
                break;
            case 8:
                Menus.hide(23);
                break;
            case 9:
                Menus.hide(24);
                break;
            case 10:
                Menus.hide(25);
                Menus.show(3, false);
                Menus.show(8, false);
                Menus.show(9, false);
                break;
            case 11:
                Menus.hide(26);
                break;
            case 12:
                Menus.hide(27);
                Menus.show(8, false);
                Menus.show(9, false);
                break;
            case 13:
                Menus.hide(28);
                Menus.show(3, false);
                if (isSpecialMode()) {
                    Menus.show(8, false);
                    Menus.show(9, false);
                } else {
                    Menus.show(46, false);
                }
                break;
            case 14:
                // Menu 20 shows panel 3 itself, so going from 14 to 20 skips the usual restore of
                // panels 3, 8 and 9.
                if (Game.nextMenu == 20) {
                    Menus.hide(31);
                } else {
                    Menus.hide(31);
                    Menus.show(3, false);
                    Menus.show(8, false);
                    Menus.show(9, false);
                }
                break;
            case 16:
                Menus.hide(43);
                break;
            case 17:
                Menus.hide(44);
                break;
            case 18:
                Menus.hide(45);
                Menus.show(3, false);
                Menus.show(8, false);
                Menus.show(9, false);
                break;
            case 19:
                Menus.hide(47);
                Menus.show(3, false);
                Menus.show(8, false);
                Menus.show(9, false);
                break;
            case 20:
                Menus.hide(30);
                break;
            case 21:
                Menus.hide(50);
                break;
            case 22:
                Menus.hide(51);
                break;
            case 23:
                Menus.hide(55);
                break;
            case 24:
                Menus.hide(53);
                break;
            case 25:
                Menus.hide(56);
                break;
            case 26:
                Menus.hide(57);
                break;
            case 27:
                Menus.hide(58);
                break;
            case 28:
                Menus.hide(60);
                Menus.show(15, false);
                break;
            case 29:
                Menus.hide(62);
                break;
            case 30:
                Menus.hide(65);
                break;
            case 31:
                Menus.hide(35);
                Menus.hide(36);
                Menus.show(3, false);
                break;
            case 32:
                Menus.hide(35);
                Menus.hide(40);
                Menus.show(3, false);
                break;
            case 33:
                Menus.hide(39);
                Menus.show(3, false);
                break;
            case 34:
                Menus.hide(35);
                Menus.hide(37);
                Menus.show(3, false);
                break;
            case 35:
                Menus.hide(35);
                Menus.hide(38);
                Menus.show(3, false);
                break;
            case 36:
                Menus.hide(35);
                Menus.hide(64);
                Menus.show(3, false);
                break;
            case 37:
                Menus.hide(35);
                Menus.hide(41);
                Menus.show(3, false);
                break;
            case 38:
                Menus.hide(61);
                break;
            case 39:
                Menus.hide(35);
                Menus.hide(71);
                Menus.show(3, false);
                break;
            case 40:
                Menus.hide(66);
                break;
            case 42:
                Menus.hide(70);
                break;
        }
        Menus.hide(17);
        Game.currentMenu = Game.nextMenu;
        Menus.setVisible(false);
        Game.menuCursor = -1;
        switch (Game.currentMenu) {
            case 0:
                Menus.hide(8);
                Buttons.setEnabled(false);
                Buttons.refresh();
                Menus.hide(9);
                Menus.show(7, true);
                Menus.show(3, true);
                break;
            case 1:
                Menus.show(11, true);
                break;
            case 2:
                Menus.show(12, true);
                break;
            case 3:
                Menus.show(13, true);
                break;
            case 4:
                Menus.show(14, true);
                break;
            // Menu 6 reads selectedObject.kind to choose its panel, so an object must be selected
            // before this menu is requested.
            case 6:
                Game.actionMenuId = Buttons.menuFor(
                        Game.selectedObject.kind);
                Menus.show(Game.actionMenuId, true);
                Menus.hide(3);
                Menus.hide(8);
                Buttons.setEnabled(false);
                Buttons.refresh();
                Menus.hide(9);
                Menus.open(12, false);
                break;
            case 7:
                Menus.show(21, true);
                break;
            case 8:
                Menus.show(23, true);
                break;
            case 9:
                Menus.hide(3);
                Menus.hide(8);
                Buttons.setEnabled(false);
                Buttons.refresh();
                Menus.hide(9);
                Menus.show(24, true);
                break;
            case 10:
                Menus.hide(3);
                Menus.hide(8);
                Menus.hide(9);
                Menus.show(25, true);
                break;
            case 11:
                Menus.show(26, true);
                break;
            case 12:
                Menus.hide(8);
                Buttons.setEnabled(false);
                Buttons.refresh();
                Menus.hide(9);
                Menus.show(27, true);
                break;
            case 13:
                Menus.hide(8);
                Buttons.setEnabled(false);
                Buttons.refresh();
                Menus.hide(9);
                Menus.show(28, true);
                Menus.show(3, true);
                break;
            case 14:
                Menus.hide(8);
                Buttons.setEnabled(false);
                Buttons.refresh();
                Menus.hide(9);
                Menus.show(31, true);
                break;
            case 16:
                Menus.show(43, true);
                break;
            case 17:
                Menus.show(44, true);
                break;
            case 18:
                Menus.hide(8);
                Buttons.setEnabled(false);
                Buttons.refresh();
                Menus.hide(9);
                Menus.show(45, true);
                Menus.show(3, true);
                break;
            case 19:
                Menus.hide(8);
                Buttons.setEnabled(false);
                Buttons.refresh();
                Menus.hide(9);
                Menus.show(47, true);
                Menus.show(3, true);
                break;
            case 20:
                Menus.show(30, true);
                Menus.show(3, true);
                break;
            case 21:
                Menus.show(50, true);
                Game.focusedObject = null;
                Game.hoveredObject = null;
                break;
            case 22:
                Menus.show(51, true);
                break;
            case 23:
                Menus.show(55, true);
                break;
            case 24:
                Menus.show(53, true);
                break;
            case 25:
                Menus.show(56, true);
                break;
            case 26:
                Menus.show(57, true);
                break;
            case 27:
                Menus.show(58, true);
                Game.buildCursor = 0;
                if (Game.focusedObject != null) {
                    Game.focusedObject = null;
                }
                break;
            case 28:
                Menus.hide(15);
                Menus.show(60, true);
                break;
            case 29:
                Menus.show(62, true);
                break;
            case 30:
                Menus.show(65, true);
                break;
            case 31:
                Menus.show(36, true);
                Menus.show(35, true);
                Menus.show(3, true);
                break;
            case 32:
                Menus.show(35, true);
                Menus.show(40, true);
                Menus.show(3, true);
                break;
            case 33:
                Menus.show(39, true);
                Menus.show(3, false);
                break;
            case 34:
                Menus.show(35, true);
                Menus.show(37, true);
                Menus.show(3, true);
                break;
            case 35:
                Menus.show(35, true);
                Menus.show(38, true);
                Menus.show(3, true);
                break;
            case 36:
                Menus.show(35, true);
                Menus.show(64, true);
                Menus.show(3, true);
                break;
            case 37:
                Menus.show(35, true);
                Menus.show(41, true);
                Menus.show(3, true);
                break;
            case 38:
                Menus.show(61, true);
                break;
            case 39:
                Menus.show(35, true);
                Menus.show(71, true);
                Menus.show(3, true);
                break;
            case 40:
                Menus.show(66, true);
                break;
            case 42:
                Menus.show(70, true);
                Game.focusedObject = null;
                Game.hoveredObject = null;
                break;
        }
        Game.nextMenu = -2;
        Game.menuChanged = true;
    }

    /**
     * Sums the cross-multiplied offsets, which leaves col·tileWidth·tileHeight. With tileWidth 64,
     * tileHeight 32 and origin 0, point (32, 48) gives (1024 + 3072)/2048 = 2.
     */
    static int screenToTileCol(int sx, int sy) {
        int xTerm = (sx - Game.originX) *
                Game.tileHeight;
        int yTerm = (sy - Game.originY) *
                Game.tileWidth;
        return (xTerm + yTerm) / (Game.tileWidth * Game.tileHeight);
    }

    /**
     * Each step in column or row moves half a tile height down: with tileHeight 32, (2, 1) gives
     * originY + 48.
     */
    static int tileToScreenY(int col, int row) {
        return Game.originY + (col + row) *
                Game.tileHeight / 2;
    }

    /**
     * Sorts only the filled front of the array. drawAllLayers calls it only when sortedCount is
     * above 0.
     */
    static void sortOutSprites() {
        quickSortSprites(Game.sortedSprites, 0, Game.sortedCount - 1);
    }

    /**
     * Column moves right and row moves left by half a tile width: with tileWidth 64, (2, 1) gives
     * originX + 32.
     */
    static int tileToScreenX(int col, int row) {
        return Game.originX + (col - row) *
                Game.tileWidth / 2;
    }

    /**
     * Finds the tile under the screen point, then the 4x4 area that holds it.
     */
    static int tileIndexAt(int sx, int sy) {
        int col = screenToTileCol(sx, sy);
        int row = screenToRow(sx, sy);
        return tileIndex(col, row);
    }

    /**
     * Entity slots come from the shared finder in Menus with key 10.
     */
    static final int findFreeMSlot() {
        return Menus.findFreeSlot(10);
    }

    /**
     * -2 rather than -1, so runFrame does not start a menu switch after the reset.
     */
    static void resetState() {
        Game.currentMenu = -1;
        Game.nextMenu = -2;
        Menus.clear();
    }

    static void allocMArray() {
        Game.entities = new Actor[Game.maxEntities];
    }

    static final int cameraCenterX() {
        return Game.cameraX + (Game.viewWidth >> 1);
    }

    static void clearYSprites() {
        for (int i = 0; i < Game.flatSprites.length; i++) {
            Game.flatSprites[i] = null;
        }
    }

    /**
     * State 3 draws through drawHud, which draws the world first. State 1 and any other state draw
     * nothing here.
     */
    static void drawForState() {
        switch (Game.state) {
            case 0:
                drawWorld(0);
                return;
            case 1:
            default:
                return;
            case 2:
                drawMenuScreen(2);
                return;
            case 3:
                drawHud(3);
                return;
        }
    }

    /**
     * Outside map 1 every area counts as open, so isTileValid's neighbour test passes for any tile
     * in range there. On map 1 only indices 0..15 with their flag set are open.
     */
    static boolean isTileAvailable(int tile) {
        if (Game.currentMap != 1) {
            return true;
        }
        return 0 <= tile && tile < 16 && Game.tileUnlocked[tile] != 0;
    }

    static void allocOArray() {
        Game.particles = new Effect[Game.maxParticles];
    }

    /**
     * Setting revealTile to -1 stops drawCards on its next call.
     */
    static void clearSelection() {
        Game.revealTile = -1;
        Game.revealDirection = -1;
    }

    static void followSprite(int i) {
        if (Game.cameraTarget == null) {
            return;
        }
        // A target with a height offset is followed at its raised point, so ty includes
        // followOffset.
        int followFlag = 60 << Config2.fixedShift;
        int followOffset = Events.heightOffset(
                Game.cameraTarget) << Config2.fixedShift;
        int ty = (Game.cameraTarget.posY <<
                Config2.fixedShift) + followOffset;
        // dx and dy are measured before the recentre below, so the speed grows with how far the
        // target was from the view centre.
        int dx = (Game.cameraTarget.posX <<
                Config2.fixedShift) - (Game.cameraX +
                (Game.viewWidth >> 1));
        int dy = ty - (Game.cameraY +
                (Game.viewHeight >> 1));
        // A moving target is recentred at once (clamped). A target at rest lets the glide below
        // close the gap.
        if (Game.cameraTarget.velX == 0 &&
                Game.cameraTarget.velY == 0) {
            Game.cameraAutoMoving = false;
        } else {
            Game.cameraAutoMoving = true;
            setCameraCentered(Game.cameraTarget.posX << Config2.fixedShift,
                    (Game.cameraTarget.posY <<
                            Config2.fixedShift) + followOffset, true);
        }
        int angle = Ui.angleBetween(Game.cameraX +
                (Game.viewWidth >> 1), Game.cameraY +
                (Game.viewHeight >> 1), Game.cameraTarget.posX << Config2.fixedShift, ty);
        // The squared distance passes through MathResourceUtil and is divided by 16 and doubled to
        // give the speed along the angle. Only the size of each component goes to scrollCameraTo,
        // which gets the direction from the target point.
        int deltaSq = MathResourceUtil.fixedMultiply(dx, dx) +
                MathResourceUtil.fixedMultiply(dy, dy);
        int steps = MathResourceUtil.approxDivide(deltaSq, 16);
        int avoidCap = followFlag;
        int avoidScale = 2 * steps;
        // the follow speed never drops below the minimum
        if (avoidCap > avoidScale) {
            steps = avoidCap;
        } else {
            steps = avoidScale;
        }
        int[] moveVec = Ui.vectorFromAngle(steps, angle);
        int deltaX = moveVec[0];
        int sgnX = deltaX < 0 ? -deltaX : deltaX;
        int deltaY = moveVec[1];
        int sgnY = deltaY < 0 ? -deltaY : deltaY;
        Game.scrollCameraTo(Game.cameraTarget.posX << Config2.fixedShift, ty,
                sgnX, sgnY, true);
    }

    /**
     * Drops the player and makes 16 fresh empty slots, so a new session starts with no level and
     * both modes at -1.
     */
    static void initSessionState() {
        Game.playerReady = false;
        Game.player = null;
        Game.slots = new Slot[16];
        Game.levelStarted = false;
        Game.gameMode = -1;
        Game.gameSubMode = -1;
    }

    /**
     * Beyond 499 entries actors are silently not drawn this frame.
     */
    static void addToLateList(Actor sprite) {
        if (Game.flatCount < 499) {
            Game.flatSprites[Game.flatCount++] = sprite;
        }
    }

    /**
     * One gameplay frame. Lists are refreshed, the town may hand off to a menu, systems and actors
     * tick, the camera moves, the background scrolls to it, the visible list is rebuilt when
     * stale, and the draw lists are filled for drawForState.
     */
    static void updateGameplay(int theMap) {
        Ui.beginFrame();
        clearAllLists();
        QuestManager.ensureSpriteQueue();
        // When an update is flagged in the town on screen 0 or 9, the hints menu opens unless
        // unlocked[17] is set or an empty town is being visited. The early return skips the rest
        // of this frame.
        if (GameLoopCanvas.needsUpdate && Game.state == 0 &&
                (Game.screen == 0 || Game.screen == 9)) {
            if (Game.unlocked[17] || (Game.visitMode && Game.visitorCount == 0)) {
                Game.showHints = false;
            } else {
                Game.beginTransition();
                checkFlag(2);
                setNextState(9);
                return;
            }
        }
        if (GameLoopCanvas.needsUpdate && Game.state == 3) {
            Game.showHints = false;
        }
        if (!Game.visitMode && Game.state == 0 && isSpecialMode()) {
            Menus.tick(theMap);
        }
        SubGame.update(theMap);
        Events.updateTimers(theMap);
        if (Game.screen != 5) {
            DebugConsole.poll();
            Game.resourcesLoading = Resources.loadPending(false);
            if (!Game.resourcesLoading) {
                // Prepares resources for last frame's draw lists, since this frame's lists are
                // built at the end.
                Resources.prepare(Game.sortedSprites, Game.sortedCount);
                Resources.prepare(Game.flatSprites, Game.flatCount);
            }
        }
        if (!SubGame.isActive()) {
            QuestManager.clearVisibleSprites();
        }
        QuestManager.updateQuests();
        if (!Game.visitMode && isSpecialMode() && !SubGame.isActive()) {
            SubGame.updateHints(theMap);
        }
        if (!SubGame.isActive() && isSpecialMode()) {
            Events.updateSpecial(theMap);
        }
        Events.updateLate(theMap);
        if (SubGame.isActive()) {
            SubGame.updateActive(theMap);
        }
        drawCards(theMap);
        Actor.tickEach(Game.objects, theMap);
        Actor.tickEach(Game.overlays, theMap);
        Actor.tickEach(Game.groundObjects, theMap);
        Actor.tickEach(Game.walkers, theMap);
        Actor.tickEach(Game.pickups, theMap);
        Actor.tickEach(Game.structures, theMap);
        Actor.tickEach(Game.entities, theMap);
        if (SubGame.isActive()) {
            if (Game.subGameState == 1) {
                Actor.tickEach(Game.layerSprites, theMap);
            } else if (Game.subGameState == 2) {
            }
        }
        if (Game.state == 0) {
            try {
                Menus.updateEvents(theMap);
            } catch (Exception ex) {
                // a failing event update must not stop the frame
            }
        }
        Menus.update(theMap, Game.state);
        updateCameraMode(theMap);
        // Half a fixed-point unit, so the background scroll rounds the camera to the nearest
        // pixel, as in resetGame.
        int cameraShift = 1 << Config2.fixedShift - 1;
        Pauser.scrollTo(0, (Game.cameraX + cameraShift >> Config2.fixedShift) +
                Game.cameraOffsetX, (Game.cameraY + cameraShift >> Config2.fixedShift) +
                Game.cameraOffsetY);
        Pauser.refresh(0);
        if (Game.visitMode) {
            Ui.updateVisit();
            Ui.update();
        } else {
            Ui.update();
        }
        if (Game.messageShown) {
            Menus.show(17, false);
        }
        // a message given a time (the sale's in the move mode) closes when the time is up
        if (Game.messageExpireTime != 0L && GameState.getTimestamp() >= Game.messageExpireTime) {
            Game.messageExpireTime = 0L;
            Audio.closePanel(17);
        }
        Game.visibleDirty = false;
        // A cached visible actor with handle -1 makes the list stale, so it is rebuilt below.
        for (int i = 0; i < Game.visibleObjects.length; i++) {
            if (Game.visibleObjects[i] != null && Game.visibleObjects[i].handle == -1) {
                Game.visibleDirty = true;
            }
        }
        if (Game.cameraMoving || Game.visibleDirty || Game.refreshVisible ||
                Game.objectsAdded ||
                Game.objectsRemoved || Game.delayedRefresh) {
            nullOutArray(Game.visibleObjects);
            filterSprites(Game.objects, Game.visibleObjects);
            Game.refreshVisible = false;
            Game.objectsAdded = false;
            Game.objectsRemoved = false;
            // delayedRefresh forces rebuilds for a few more frames: the count rises each frame
            // until it passes 3. Starting from 0 that means five rebuild frames, the last one
            // clearing the flag. The count is not reset here.
            if (Game.delayedRefresh) {
                if (Game.delayedRefreshCount > 3) {
                    Game.delayedRefresh = false;
                } else {
                    Game.delayedRefreshCount++;
                }
            }
        }
        // Runs after the rebuild, so it sees the cleared dirty flags and can reuse visibleObjects.
        drawAllLayers();
        QuestManager.flushDirtyRects();
    }

    static void allocPArray() {
        Game.effects = new Effect[Game.maxEffects];
    }

    /**
     * Two passes like enterScreen. The first tears down the screen being left (its panels,
     * selected objects and the price change on screen 12), and the second shows the new screen's
     * panels. Screen 0 becomes 9 outside maps 1 and 11. Screen 6 reads focusedObject.type, so an
     * object must be focused first.
     */
    static void changeScreen(int newState) {
        Game.previousScreen = Game.screen;
        switch (Game.screen) {
            case 0:
                Menus.hide(3);
                Menus.hide(8);
                Buttons.setEnabled(false);
                Buttons.refresh();
                Menus.hide(9);
                break;
            case 1:
                Menus.hide(3);
                Menus.hide(4);
                Menus.hide(5);
                Menus.hide(16);
                Menus.hide(42);
                if (Game.focusedObject != null) {
                    Game.focusedObject.deselect(true,
                            false);
                    Game.focusedObject = null;
                    break;
                }
                break;
            case 2:
                Menus.hide(4);
                Menus.hide(6);
                Menus.hide(42);
                if (Game.hoveredObject != null) {
                    World.deselect(Game.hoveredObject);
                }
                // Moving from 2 straight to 12 keeps the focused object as it is instead of
                // restarting it.
                if (Game.focusedObject != null &&
                        newState != 12) {
                    QuestManager.restartSprite(Game.focusedObject);
                    break;
                }
                break;
            case 4:
                Menus.hide(3);
                Menus.hide(4);
                Menus.hide(16);
                break;
            case 6:
                Menus.hide(Game.popupMenuId);
                break;
            case 7:
                Menus.hide(19);
                Game.focusedObject = null;
                break;
            case 8:
                Menus.hide(29);
                break;
            case 9:
                Menus.hide(3);
                Menus.hide(46);
                break;
            case 10:
                Menus.hide(49);
                break;
            case 11:
                Menus.hide(32);
                Game.focusedObject = null;
                break;
            case 12:
                Menus.hide(33);
                Menus.hide(3);
                if (Game.focusedObject != null &&
                        newState != 2) {
                    QuestManager.restartSprite(Game.focusedObject);
                }
                // Takes Config.bonus back off the six values that entering screen 12 raised, so
                // leaving and re-entering does not add it twice.
                Menus.setValue(3, 1, 2, Game.getParam(
                        Game.layouts[3][1], 2) - Config.bonus);
                Menus.setValue(3, 2, 2, Game.getParam(
                        Game.layouts[3][2], 2) - Config.bonus);
                Menus.setValue(3, 3, 2, Game.getParam(
                        Game.layouts[3][3], 2) - Config.bonus);
                Menus.setValue(3, 4, 2, Game.getParam(
                        Game.layouts[3][4], 2) - Config.bonus);
                Menus.setValue(3, 5, 2, Game.getParam(
                        Game.layouts[3][5], 2) - Config.bonus);
                Menus.setValue(3, 6, 2, Game.getParam(
                        Game.layouts[3][6], 2) - Config.bonus);
                break;
            case 13:
                Menus.hide(34);
                break;
            case 14:
                Menus.hide(52);
                Menus.hide(54);
                break;
            case 15:
                Menus.hide(59);
                Menus.show(3, false);
                Menus.show(8, false);
                Menus.show(9, false);
                break;
            case 16:
                Menus.hide(4);
                Menus.hide(6);
                Menus.hide(42);
                Menus.hide(5);
                break;
            case 17:
                Menus.hide(68);
                break;
        }
        // Outside maps 1 and 11 the plain world screen is 9, so requests for 0 land there.
        if (newState == 0 && !isSpecialMode()) {
            newState = 9;
        }
        Game.screen = newState;
        Game.menuCursor = -1;
        switch (Game.screen) {
            case 0:
                Menus.show(3, false);
                if (!Game.unlocked[10]) {
                    Menus.show(8, false);
                }
                Menus.show(9, false);
                if (Game.focusedObject != null) {
                    if (Game.screen == 1) {
                        Game.focusedObject.deselect(true,
                                false);
                    }
                    Game.focusedObject = null;
                    break;
                }
                break;
            case 1:
                Menus.show(3, false);
                Menus.show(4, false);
                Menus.show(5, false);
                Menus.show(16, false);
                Menus.show(42, false);
                break;
            case 2:
                Menus.show(4, false);
                Menus.show(6, false);
                Menus.show(42, false);
                if (Game.hoveredObject != null) {
                    Game.hoveredObject.setMoveMode(3);
                }
                if (Game.focusedObject != null && newState != 12) {
                    Game.focusedObject.setMoveMode(3);
                    break;
                }
                break;
            case 4:
                Menus.show(3, false);
                Menus.show(4, false);
                Menus.show(16, false);
                break;
            case 6:
                if (Game.focusedObject.type == 2 ||
                        Game.focusedObject.type == 4) {
                    Game.popupMenuId = 67;
                } else {
                    Game.popupMenuId = 15;
                }
                if (!Game.popupSuppressed) {
                    Menus.show(Game.popupMenuId, false);
                    break;
                }
                break;
            case 7:
                Menus.show(19, false);
                break;
            case 8:
                Menus.show(29, false);
                break;
            case 9:
                Menus.show(3, false);
                Menus.show(46, false);
                break;
            case 10:
                Menus.show(49, false);
                break;
            case 11:
                Menus.show(32, false);
                break;
            case 12:
                Menus.show(3, false);
                // the sale's panel is set up anew for the building picked (its name and price: initTimerRows)
                Menus.show(33, true);
                Menus.setValue(3, 1, 2, Game.getParam(
                        Game.layouts[3][1], 2) + Config.bonus);
                Menus.setValue(3, 2, 2, Game.getParam(
                        Game.layouts[3][2], 2) + Config.bonus);
                Menus.setValue(3, 3, 2, Game.getParam(
                        Game.layouts[3][3], 2) + Config.bonus);
                Menus.setValue(3, 4, 2, Game.getParam(
                        Game.layouts[3][4], 2) + Config.bonus);
                Menus.setValue(3, 5, 2, Game.getParam(
                        Game.layouts[3][5], 2) + Config.bonus);
                Menus.setValue(3, 6, 2, Game.getParam(
                        Game.layouts[3][6], 2) + Config.bonus);
                break;
            case 13:
                Menus.show(34, false);
                break;
            case 14:
                Menus.show(52, false);
                Menus.show(54, false);
                break;
            case 15:
                Menus.show(59, false);
                Menus.hide(3);
                Menus.hide(8);
                Menus.hide(9);
                break;
            case 16:
                Menus.show(4, false);
                Menus.show(5, false);
                Menus.show(42, false);
                break;
            case 17:
                Menus.show(68, false);
                break;
        }
    }

    /**
     * Snaps a screen point to its tile and returns that tile's projected x.
     */
    static int tileToScreenCenter(int sx, int sy) {
        int col = screenToTileCol(sx, sy);
        int row = screenToRow(sx, sy);
        return tileToScreenX(col, row);
    }

    /**
     * The depth key is updated on insertion so quickSortSprites sorts on this frame's positions.
     * Entries past 512 are dropped.
     */
    static void addToGList(Actor sprite) {
        if (Game.sortedCount < 512) {
            sprite.updateDepth();
            Game.sortedSprites[Game.sortedCount++] = sprite;
        }
    }

    /**
     * Closes all 16 areas, then opens 5, 6 and 10 through Game.setTileUnlocked, so each new map
     * starts with those three open.
     */
    static void initDirectionFlags() {
        Game.tileUnlocked = new byte[16];
        int i = 0;
        while (true) {
            byte[] flags = Game.tileUnlocked;
            if (i < flags.length) {
                flags[i] = 0;
                i++;
            } else {
                Game.setTileUnlocked(5, true);
                Game.setTileUnlocked(6, true);
                Game.setTileUnlocked(10, true);
                return;
            }
        }
    }

    /**
     * The unit depends on the camera mode: mode 0 reads it as a per-frame offset and other modes
     * as a rate scaled by time.
     */
    static void setMoveDelta(int x, int y) {
        Game.cameraSpeedX = x;
        Game.cameraSpeedY = y;
    }

    /**
     * The null check keeps particleCount equal to the number of occupied particle slots.
     */
    static void removePlaceholder(int i) {
        if (Game.particles[i] != null) {
            Game.particleCount--;
            Game.particles[i] = null;
        }
    }

    /**
     * Takes the first empty particle slot up to maxParticles, raising particleCount only when one
     * is found.
     */
    static int addParticle(Effect effect) {
        int slot = findFreeSlotO();
        if (slot != -1) {
            Game.particles[slot] = effect;
            Game.particleCount++;
            return slot;
        }
        return -1;
    }

    static void drawSprite(Actor sprite, int i) {
        Game.drawObject(sprite, i, 0, 0);
    }

    /**
     * Mode 5 sets no speed here, so the speed focusOn stored carries the glide until
     * updateCameraMove arrives.
     */
    static void skipFrame(int i) {
    }

    /**
     * Runs Game.refreshList over the eight actor lists at the start of every gameplay frame,
     * before any actor ticks.
     */
    static void clearAllLists() {
        Game.refreshList(Game.objects);
        Game.refreshList(Game.overlays);
        Game.refreshList(Game.groundObjects);
        Game.refreshList(Game.walkers);
        Game.refreshList(Game.pickups);
        Game.refreshList(Game.structures);
        Game.refreshList(Game.layerSprites);
        Game.refreshList(Game.entities);
    }

    /**
     * Clears flag 4 on the actor; a null actor is ignored.
     */
    static final void releaseSprite(Actor sprite) {
        if (sprite != null) {
            sprite.clearFlag(4);
        }
    }

    // --- the town's camera, lists and screens as the rest of the game asks for them (worldC)

    // the camera mode before a glide (focusOn) took it over, restored on arrival; -2 while none
    static int glideReturnMode = -2;

    // the camera's mode (Game.cameraMode, updateCameraMode): 0 is the player's own camera, the pointer's
    // on touch screens and the keys' (3) on keypads; 2 follows Game.cameraTarget, 4 keeps the focused
    // object in the middle, 5 glides on its own speed, other values hold the camera
    static void setCameraMode(int mode) {
        // Any mode set here cancels a saved glide return, so a later endGlide does not override
        // the new mode.
        if (mode == 0 && !Config2.touchEnabled) {
            mode = 3;
        }
        Game.cameraMode = mode;
        glideReturnMode = -2;
    }

    // the camera glides in ms to put the actor in the middle of the view (at once for 0) and then
    // keeps it as its focus
    static void focusOn(Actor actor, int ms) {
        // x and y are the top-left camera position that centres the actor.
        int x = (actor.posX << Config2.fixedShift) - (Game.viewWidth >> 1);
        int y = (actor.posY << Config2.fixedShift) - (Game.viewHeight >> 1);
        Game.cameraFocus = actor;
        if (ms <= 0) {
            setCameraPos(x, y, true);
            setTargetSprite(actor);
            return;
        }
        setCameraTarget(x, y, true);
        // The speed is the remaining distance ×1000 / ms, computed in long so large fixed-point
        // distances times 1000 do not overflow int. For example, 25600 over 500 ms gives 51200.
        // The distance is taken after setCameraTarget clamps the target.
        setMoveDelta((int) ((long) (Game.cameraTargetX - Game.cameraX) * 1000 / ms),
                (int) ((long) (Game.cameraTargetY - Game.cameraY) * 1000 / ms));
        // Only the first glide saves the mode, so chained glides return to the mode in use before
        // any of them.
        if (glideReturnMode == -2) {
            glideReturnMode = Game.cameraMode;
        }
        Game.cameraMode = 5;
    }

    // after the camera moved this frame: a glide that arrived gives the camera back to its mode
    static void endGlide() {
        // Flag 4 is cleared by updateCameraMove on arrival, or at once by setCameraTarget when the
        // camera was already there. Until then the glide keeps mode 5.
        if (glideReturnMode != -2 && !hasFlag(4)) {
            Game.cameraMode = glideReturnMode;
            glideReturnMode = -2;
        }
    }

    // an area cell that cannot be picked to be opened: open already, or not beside an open one
    static boolean isCellBlocked(int cell) {
        return isTileAvailable(cell) || !isTileValid(cell);
    }

    // the town is map 1 (map 0 is the first adventure, the others the areas of the world map)
    static boolean isTownMap() {
        return Game.currentMap == 1;
    }

    // the player's own town, not a friend's on a visit
    static boolean isHomeMap() {
        return isTownMap() && !Game.visitMode;
    }

    // the side menu is slid in (MenuRenderer.adjustMenuOffset)
    static boolean isMenuCollapsed() {
        return Game.menuHidden;
    }

    // the menu screens asked for while the open one closes (a quest's reward pays a level-up and offers the next
    // quests), each with the quest and the quest window's page it shows: they open in turn once the town is back
    // (openWaitingScreen)
    static int[][] waitingScreens = new int[8][];
    /**
     * Number of filled entries at the front of waitingScreens, taken in first-in, first-out order.
     */
    static int waitingCount;

    // the menu state with that menu screen (enterScreen's Game.currentMenu)
    static void openScreen(int menu) {
        // While a return to state 0 is pending from another state, the request is queued with the
        // current quest and quest page. When all eight places are taken, the request opens
        // straight away instead.
        if (Game.pendingState == 0 && Game.state != 0 && waitingCount < waitingScreens.length) {
            waitingScreens[waitingCount++] = new int[] {menu, GameState.currentQuest, Game.questPage};
            return;
        }
        checkFlag(2);
        setNextState(menu);
    }

    // each frame (Events.update): back in the town with no screen asked for, the first waiting screen opens
    static void openWaitingScreen() {
        // Takes the oldest entry and shifts the rest down one place: with three waiting, two are
        // copied from index 1 to 0 and the count becomes 2. The quest and page are restored before
        // openScreen, which now passes straight through because no state is pending.
        if (waitingCount > 0 && Game.state == 0 && Game.pendingState == -1 && Game.nextMenu == -2) {
            int[] screen = waitingScreens[0];
            System.arraycopy(waitingScreens, 1, waitingScreens, 0, --waitingCount);
            GameState.currentQuest = screen[1];
            Game.questPage = screen[2];
            openScreen(screen[0]);
        }
    }

    // the state the menus' handlers ask for: 2 before a menu screen opens, 0 back to the town, which closes
    // the menu screen (handleScreenChange)
    static void setReturnScreen(int state) {
        // State 2 opens menu screens and state 0 returns to the town; runFrame commits the request
        // on its next call.
        checkFlag(state);
    }

    // the minigame's monster in entity slot `index` (MonsterSprite registers there, GameLogic.addEntity), or null
    static MonsterSprite getMonster(int index) {
        // Other entity types and empty slots give null. The index must lie inside the entities
        // array.
        return Game.entities[index] instanceof MonsterSprite ? (MonsterSprite) Game.entities[index] : null;
    }

    // before a load: the waiting screens are dropped, the camera stops, the shake, fade and arrows end
    static void stopAll() {
        waitingCount = 0;
        setMoveDelta(0, 0);
        // 2 | 4 clears both the moving flag and the pending target together, so no glide resumes
        // after the load.
        clearFlags(2 | 4);
        Game.cameraMoving = false;
        Game.cameraAutoMoving = false;
        Game.cameraTarget = null;
        Game.cameraFocus = null;
        glideReturnMode = -2;
        QuestFlow.reset();
        Ui.reset();
    }

    // the actors of the map leave every list (GameController.loadStage 103)
    static void clearActors() {
        // Structures, layer sprites, entities and pickups are cleared through their own removers,
        // which keep the counts right. Popups and particles are cleared only when their arrays
        // exist.
        clearPendingSprites();
        clearLayerSprites();
        clearMSprites();
        clearJSprites();
        if (Game.popups != null) {
            clearNSprites();
        }
        if (Game.particles != null) {
            clearPopups();
        }
        if (Game.sortedSprites != null) {
            clearSpriteArray();
            clearYSprites();
        }
        // Only the filled front is cleared, which is all of it, since filterSprites writes it
        // without gaps.
        if (Game.visibleObjects != null) {
            nullOutArray(Game.visibleObjects);
        }
        Game.sortedCount = 0;
        Game.flatCount = 0;
    }

    // empty effect, particle and popup lists
    static void resetEffects() {
        // New arrays replace the old ones, so the counts are zeroed with them to match.
        allocPArray();
        allocOArray();
        allocNArray();
        Game.effectCount = 0;
        Game.particleCount = 0;
        Game.popupCount = 0;
    }

    // the map's actor lists start empty, its areas closed but the first ones (before entities load)
    static void resetMap() {
        // objects and visibleObjects are both 512 long, so filterSprites can copy every kept
        // object. refreshVisible forces the first frame to build the visible list.
        clearSpriteLists();
        allocBcArray();
        allocLayerSprites();
        allocMArray();
        Game.objects = new Actor[512];
        Game.visibleObjects = new Actor[512];
        Game.overlays = new Actor[Game.maxEntities];
        Game.groundObjects = new Actor[Game.maxEntities];
        Game.walkers = new Actor[Game.maxEntities];
        Game.pickups = new Actor[Game.maxEntities];
        initDirectionFlags();
        clearSelection();
        Game.refreshVisible = true;
    }

    // nothing is selected, focused or held; the camera is the player's
    static void resetSelection() {
        // Camera mode 0, or 3 without touch, also cancels any glide return. clearSelection stops
        // an area reveal in progress.
        setCameraMode(0);
        Game.selectedObject = null;
        Game.focusedObject = null;
        Game.hoveredObject = null;
        Game.highlightedObject = null;
        Game.selectedUnit = null;
        Game.selectedHero = null;
        Game.touchedObject = null;
        Game.selected = null;
        Game.selectedTile = -1;
        clearSelection();
    }

    // the roads, fences and walls of the map (Board links them) are forgotten, then listed anew
    static void resetPaths() {
        Game.pathUnits = null;
        Game.fenceUnits = null;
        Game.wallUnits = null;
    }

    /**
     * Each of the three lists holds up to maxStructures units.
     */
    static void initPaths() {
        Game.pathUnits = new Unit[Game.maxStructures];
        Game.fenceUnits = new Unit[Game.maxStructures];
        Game.wallUnits = new Unit[Game.maxStructures];
    }
}
