/**
 * Unified scene actor with kind-based behavior.
 */
class Actor extends HitBoxSet implements SceneEntity {
    /**
     * Starting value for nextId. resetIdCounter restores it, and nextId falls back to it when
     * incrementing would overflow.
     */
    static int idCounter = 9999;
    /**
     * Incremented each time attachSprite builds a new Pauser for an actor that had none.
     */
    static int liveCount = 0;
    /**
     * Rows of Pausers handed out by allocSlot and indexed by an actor's slotIndex. The table is
     * built lazily with 256 rows, and a row counts as free while its element 0 is null.
     */
    static Pauser[][] spriteSlots;

    /**
     * Horizontal velocity step between neighbours in a spawned group, indexed by bonusLevel (0 to
     * 2). applyGroupOffsets multiplies it by each member's distance from the group's middle.
     */
    static final int[] spreadOffsets = {100, 80, 70};

    /**
     * Initial upward speed of kind 2 and kind 3 drops, indexed by the bonus level stored in
     * params[3]. The drop starts with velY set to its negative.
     */
    static final int[] fallSpeeds = {200, 200, 200};

    /**
     * How many pixels below its spawn point a drop lands, indexed by params[3]. updateDrop clamps
     * the accumulated fall in params[4] to this value.
     */
    static final int[] jumpHeights = {25, 50, 75};

    /**
     * Animation index for a kind 2 drop, indexed by its item type. The entry -1 (type 7) makes
     * attachAnim skip, so such a drop gets no Pauser.
     */
    static final int[] frameIndexes = {0, 9, 3, 15, 12, 6, 18, -1, 21};

    /**
     * Screen x that a collected drop flies toward in phase 5, indexed by item type. Entry 4 is
     * used for kind 3 drops and type 4 drops. Other drops head for 0 while an overlay is active.
     */
    static final int[] targetSpeeds = {200, 200, 125, 20, 200, 72, 0, 72, 140, 0, 0, 0};

    /**
     * Most recent kind 5 text actor that is still running. initBlast pushes each new text below it
     * so consecutive texts do not overlap.
     */
    static Actor lastBumper;

    /**
     * Holds the y position given to lastBumper, despite the X in its name. It is cleared to 0
     * together with lastBumper.
     */
    static int lastBumperX = 0;

    /**
     * Animation indexes for kind 10 icons of type 0. The row is the level (params[1] minus 1, so
     * levels 1 to 5) and the column is the icon phase 0 to 4. The entry -1 means no animation,
     * which makes setIconPhase remove the icon.
     */
    static final int[][] frameTable = {
        {8, 9, -1, -1, -1},
        {0, 4, -1, -1, -1},
        {0, 4, -1, -1, -1},
        {0, 4, -1, -1, -1},
        {0, 4, -1, -1, -1},
    };
    /**
     * Same layout as frameTable, used for type 1 icons.
     */
    static final int[][] altFrameTable = {
        {21, 22, -1, -1, 23},
        {24, 25, -1, -1, 26},
        {27, 28, -1, -1, 29},
        {30, 31, -1, -1, 32},
        {30, 31, -1, -1, 32},
    };
    /**
     * Extra argument passed to attachSprite for each icon phase with frameTable. altFrameDelays
     * plays the same role for altFrameTable.
     */
    static final int[] frameDelays = {10, -1, 1, 1, 1};
    static final int[] altFrameDelays = {1, -1, 1, 1, 1};
    /**
     * Id from nextId, which each create helper puts in slot 0 of its values.
     */
    int uid;
    int kind;
    /**
     * World position in pixels. updateScreenPos subtracts the camera from it to get screenX and
     * screenY.
     */
    int posX;
    int posY;
    int layer;
    /**
     * Velocity. Kinds 2 and 3 apply it as pixels per 1000 ticks. Kinds 4 and 8 pass it through
     * GameState.scaleByTime as a fixed-point value shifted by Config2.fixedShift.
     */
    int velX;
    int velY;
    /**
     * Screen position cached by updateScreenPos at the start of render. Tick-time checks, such as
     * phase 5 of updateWorker, read the value left by the last render.
     */
    int screenX;
    int screenY;
    int depthKey;
    /**
     * Bit flags: 1 shown on screen, 2 copy of the earlier shown state, 4 bounds already computed,
     * 16 paused (tick does nothing), 32 keeps a projectile alive after its animation ends.
     */
    int flags2;
    /**
     * Index into Game.sprites of the actor's sprite set, or -1 for none.
     */
    int spriteIndex;
    /**
     * Static frame drawn when there is no Pauser. setFrameIndex and attachSprite keep a static
     * frame and an animation from being active together.
     */
    int frame;
    int animIndex;
    int colorIndex;
    /**
     * Kind-specific state: the drop phase for kinds 2 and 3 and the icon phase for kind 10.
     */
    int phase;
    int moveMode;
    /**
     * Kind-specific slots laid out by each init method. Their meaning differs per kind, so read
     * that kind's init method before changing an index.
     */
    int[] params;
    Pauser sprite;
    /**
     * Filled by computeBounds as x, y, width and height. It is screen-relative when computed with
     * relative set to true, as computeBoundsOnce and updateVisible do here.
     */
    int[] bounds = new int[4];
    /**
     * Registration handle from GameLogic, used to remove the actor again. It is -1 when the actor
     * is not registered.
     */
    int handle;
    int[] owner;
    /**
     * Row in spriteSlots, or -1 when the actor has none.
     */
    int slotIndex;

    /**
     * Fills the actor for the given kind from a positional values array whose layout each init
     * method defines. reset runs first, so an init method that does not clear state itself starts
     * from defaults. Kinds 0 and 1 only get their kind set. Any value not listed, 7 included,
     * leaves kind at -1.
     */
    public void initByKind(int kind, int[] values) {
        reset();
        this.kind = kind;
        switch (this.kind) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                initAttack(values[0], values[1], values[2], values[3], values[4], values[5], values[6]);
                break;
            case 3:
                createBullet(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7]);
                break;
            case 4:
                initProjectile(values);
                break;
            case 5:
                initBlast(values);
                break;
            case 6:
                initRing(values);
                break;
            case 8:
                initWorker(values);
                break;
            case 9:
                initTimed(values);
                break;
            case 10:
                initIcon(values);
                break;
            default:
                this.kind = -1;
                break;
        }
    }

    /** Advances every non-null actor by the elapsed ticks. */
    static void tickEach(Actor[] actors, int ticks) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].tick(ticks);
            }
        }
    }

    void tick(int ticks) {
        // Paused actors skip both the animation and the kind's update. Kinds with no update case
        // (0, 1, 6 and 7) only advance their Pauser here.
        if ((flags2 & 16) != 0) {
            return;
        }
        if (sprite != null) {
            sprite.advance(ticks);
        }
        switch (kind) {
            case 2:
                updateDrop(ticks);
                break;
            case 3:
                updateBullet(ticks);
                break;
            case 4:
                moveProjectile(ticks);
                break;
            case 5:
                updateBlast(ticks);
                break;
            case 8:
                updateWorker(ticks);
                break;
            case 9:
                updateTimed(ticks);
                break;
            case 10:
                updateIcon(ticks);
                break;
            default:
                break;
        }
    }

    public void refresh() {
        render(false);
    }

    public void render(boolean forceRedraw) {
        // The screen position is refreshed before drawing, so every draw method below works from
        // the current camera.
        updateScreenPos();
        // Kinds 0, 1 and 7 are cast to their subclasses, so the kind value must match the actual
        // class of the object.
        switch (kind) {
            case 0:
                ((Unit) this).release(forceRedraw);
                break;
            case 1:
                ((MobileEntity) this).render();
                break;
            case 2:
                drawSprite();
                break;
            case 3:
                drawBullet();
                break;
            case 4:
                drawProjectile();
                break;
            case 5:
                drawBlast();
                break;
            case 6:
                // A ring draws only outside screens 1, 2 and 3.
                if (Game.screen != 1 && Game.screen != 2 && Game.screen != 3) {
                    snapToTarget();
                }
                break;
            case 7:
                ((MonsterSprite) this).render();
                break;
            case 8:
                drawWorker();
                break;
            case 9:
                drawTimed();
                break;
            case 10:
                drawMarker();
                break;
            default:
                break;
        }
    }

    public void setMoveMode(int mode) {
        // A repaint of the old area is queued when the mode changes away from 0 or 1, or from 2 or
        // 3 into 0 or 1. A change between 2 and 3, or away from any other mode such as the -1 set
        // by reset, queues nothing. The new mode is stored in every case.
        if (mode != moveMode) {
            switch (moveMode) {
                case 0:
                case 1:
                    showInfo();
                    break;
                case 2:
                case 3: {
                    if (mode == 0 || mode == 1) {
                        showInfo();
                        break;
                    }
                    break;
                }
            }
        }
        moveMode = mode;
    }

    protected void drawAt(ClipState canvas, int frame, int x, int y, int anchor) {
        drawAtScreen(canvas, frame, x, y, anchor, true);
    }

    protected void drawAtScreen(ClipState canvas, int frame, int x, int y, int anchor, boolean clip) {
        if (canvas == null) {
            return;
        }
        // World coordinates are turned into screen coordinates before drawing into the current
        // graphics. A null sprite set draws nothing.
        int sx = toScreenX(x);
        int sy = toScreenY(y);
        canvas.drawFrame(GameLoopCanvas.currentGraphics, frame, sx, sy, anchor);
    }

    protected void drawRaw(ClipState canvas, int frame, int mode, int x, int y, boolean clip) {
        if (canvas == null) {
            return;
        }
        // Unlike drawAtScreen, the coordinates are passed as given, with no camera conversion.
        Pauser.drawFrame(0, canvas, frame, mode, x, y);
    }

    /**
     * Paints slot sprite 1 in two diagonal runs from the screen position. First come count copies
     * stepping 18 right and 9 down, then spacing copies with transform 2 stepping 18 left and 9
     * down. For example, count 2 paints at (sx, sy) and (sx+18, sy+9). Transform 0 is set back
     * afterwards so later paints of this Pauser are unaffected.
     */
    public void drawRightChain(int count, int spacing) {
        if (slotIndex < 0 || spriteSlots[slotIndex] == null) {
            return;
        }
        for (int i = 0; i < count && spriteSlots[slotIndex][1] != null; i++) {
            spriteSlots[slotIndex][1].moveTo(screenX + i * 36 / 2, screenY + i * 18 / 2);
            spriteSlots[slotIndex][1].paint();
        }
        spriteSlots[slotIndex][1].setTransform(2);
        for (int i = 0; i < spacing && spriteSlots[slotIndex][1] != null; i++) {
            spriteSlots[slotIndex][1].moveTo(screenX - i * 36 / 2, screenY + i * 18 / 2);
            spriteSlots[slotIndex][1].paint();
        }
        spriteSlots[slotIndex][1].setTransform(0);
    }

    /**
     * Starts at the far end of the chain, (count - spacing) * 18 across and (count + spacing - 2)
     * * 9 down, and walks back. It paints count copies stepping 18 left and 9 up, then spacing
     * copies with transform 2 stepping 18 right and 9 up. For example, count 3 and spacing 1 give
     * a base of (sx+36, sy+18).
     */
    public void drawChainSpan(int count, int spacing) {
        if (slotIndex < 0 || spriteSlots[slotIndex] == null) {
            return;
        }
        int baseX = screenX + (count - spacing) * 36 / 2;
        int baseY = screenY + (count + spacing - 2) * 18 / 2;
        for (int i = 0; i < count && spriteSlots[slotIndex][0] != null; i++) {
            spriteSlots[slotIndex][0].moveTo(baseX - i * 36 / 2, baseY - i * 18 / 2);
            spriteSlots[slotIndex][0].paint();
        }
        spriteSlots[slotIndex][0].setTransform(2);
        for (int i = 0; i < spacing && spriteSlots[slotIndex][0] != null; i++) {
            spriteSlots[slotIndex][0].moveTo(baseX + i * 36 / 2, baseY - i * 18 / 2);
            spriteSlots[slotIndex][0].paint();
        }
        spriteSlots[slotIndex][0].setTransform(0);
    }

    /**
     * Paints one copy of sprite 0 at the same x as drawChainSpan's base but 9 pixels lower. For
     * example, count 3 and spacing 1 give (sx+36, sy+27).
     */
    public void drawChainTip(int count, int spacing) {
        if (slotIndex < 0 || spriteSlots[slotIndex] == null) {
            return;
        }
        int baseX = screenX + (count - spacing) * 36 / 2;
        int baseY = screenY + (count + spacing - 1) * 18 / 2;
        spriteSlots[slotIndex][0].moveTo(baseX, baseY);
        spriteSlots[slotIndex][0].paint();
    }

    /**
     * Only kind 0 actors have labels. Other kinds give null here and -1 from getLabelValue, which
     * snapToTarget treats as nothing to draw.
     */
    public String getLabel(int index) {
        switch (kind) {
            case 0:
                return ((Unit) this).getText(index);
            default:
                return null;
        }
    }

    public int getLabelValue(int index) {
        switch (kind) {
            case 0:
                return ((Unit) this).getAltCount(index);
            default:
                return -1;
        }
    }

    static void resetIdCounter() {
        setIdCounter(9999);
    }

    static void setIdCounter(int value) {
        idCounter = value;
    }

    /**
     * Returns the current counter and then increments it. When the counter is Integer.MAX_VALUE,
     * adding one wraps to a negative value, the test catches it and the counter restarts at 9999.
     */
    static int nextId() {
        if (idCounter + 1 < idCounter) {
            idCounter = 9999;
            return 9999;
        } else {
            return idCounter++;
        }
    }

    final void setFlag(int flag) {
        flags2 |= flag;
    }

    final void clearFlag(int flag) {
        flags2 &= ~flag;
    }

    final boolean hasFlag2(int flag) {
        return (flags2 & flag) != 0;
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * x and y are fixed-point values shifted by Config2.fixedShift. The unrounded values are kept:
     * in baseX and baseY for kinds 1 and 7, and in params[1] and params[2] for kind 4. posX and
     * posY get them rounded to the nearest pixel. Other kinds are placed at (0, 0).
     */
    void setPositionAndTile(int x, int y) {
        int tileX = 0;
        int tileY = 0;
        switch (kind) {
            case 1: {
                MobileEntity mobile = (MobileEntity) this;
                mobile.baseX = x;
                mobile.baseY = y;
                // By operator precedence this is (base + (1 << (shift - 1))) >> shift. Adding half
                // a unit before the shift rounds to the nearest value, so with a shift of 4 the
                // value 24 becomes 2 and 23 becomes 1.
                tileX = mobile.baseX + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                tileY = mobile.baseY + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                break;
            }
            case 4:
                params[1] = x;
                params[2] = y;
                tileX = x + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                tileY = y + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                break;
            case 7: {
                MonsterSprite monster = (MonsterSprite) this;
                monster.baseX = x;
                monster.baseY = y;
                tileX = monster.baseX + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                tileY = monster.baseY + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                break;
            }
            default:
                break;
        }
        setPosition(tileX, tileY);
    }

    /**
     * True once both coordinates have reached or passed the target in the direction of travel,
     * where a zero direction counts as moving toward smaller values. For example, dirX 1, x 10,
     * targetX 8 passes, and dirY 0, y 5, targetY 5 passes too because y <= targetY.
     */
    static boolean isPastTarget(int x, int y, int targetX, int targetY, int dirX, int dirY) {
        return ((dirX > 0 && x >= targetX) || (dirX <= 0 && x <= targetX))
            && ((dirY > 0 && y >= targetY) || (dirY <= 0 && y <= targetY));
    }

    /**
     * A negative index only clears frame. A valid index first drops any animation through
     * attachSprite(-1, -1), so a static frame and a Pauser are not active together.
     */
    void setFrameIndex(int index) {
        if (index < 0) {
            frame = -1;
            return;
        }
        attachSprite(-1, -1);
        frame = index;
    }

    /**
     * A new Pauser is built from the sprite set at spriteIndex only when none exists. An existing
     * Pauser is reused even if spriteIndex has changed since, which is why setPhaseKind(5)
     * detaches first. A negative index drops the Pauser. The call to setFrameIndex(-1) only clears
     * frame and returns, so the two methods do not recurse.
     */
    void attachSprite(int index, int extra) {
        if (index > -1 && sprite == null) {
            liveCount++;
            sprite = new Pauser(Game.sprites[spriteIndex], 0, 0);
        }
        if (index < 0) {
            sprite = null;
            animIndex = -1;
            return;
        }
        setFrameIndex(-1);
        sprite.setAnimation(index, extra);
        animIndex = index;
    }

    /**
     * Does nothing when the sprite set at spriteId is missing or the index is negative. The Pauser
     * itself is built from the spriteIndex field, so callers pass spriteIndex as spriteId.
     */
    void attachAnim(int spriteId, int index, int extra, boolean restart) {
        if (Game.sprites[spriteId] == null || index <= -1) {
            return;
        }
        attachSprite(index, extra);
        if (restart) {
            sprite.restart();
        }
    }

    void updateScreenPos() {
        screenX = toScreenX(posX);
        screenY = toScreenY(posY);
    }

    /**
     * Camera 0 of Pauser is the camera used for every conversion here. toWorldX and toWorldY undo
     * these conversions.
     */
    static int toScreenX(int x) {
        return x - Pauser.cameraX(0);
    }

    static int toScreenY(int y) {
        return y - Pauser.cameraY(0);
    }

    static int toWorldX(int x) {
        return x + Pauser.cameraX(0);
    }

    static int toWorldY(int y) {
        return y + Pauser.cameraY(0);
    }

    /**
     * Packs layer, foot y and x into one key: layer from bit 20, y from bit 10 and x in the low
     * bits. Sorting by depthKey therefore orders by layer, then y, then x, as long as y and x stay
     * within 0 to 1023. For example, layer 1, depthY 100 and posX 50 give 1048576 + 102400 + 50 =
     * 1151026.
     */
    void updateDepth() {
        int depthY = posY;
        switch (kind) {
            case 0:
                depthY += ((Unit) this).sizeScale(18);
                break;
            case 1:
            case 4:
            case 7: {
                depthY += 9;
                break;
            }
            case 10:
                depthY += getTimingOffset();
                break;
            default:
                break;
        }
        depthKey = (layer << 20) + (depthY << 10) + posX;
    }

    /**
     * Builds hit boxes from the current frame's hit box data, at most six of them. A frame with no
     * hit boxes gets a single box from computeBounds in actor-local coordinates. fillFrames
     * returns the frame's full count, so the loop clamps it to 6 again.
     */
    protected void layoutSprites() {
        int[][] specs = new int[6][4];
        int count = fillFrames(specs);
        if (count > 0) {
            reset(0);
            for (int i = 0; i < (count < 6 ? count : 6); i++) {
                addBoxFrom(specs[i]);
            }
            return;
        }
        int[] rect = new int[4];
        computeBounds(false, rect);
        setup(0, rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Writes x, y, width and height into rect. Kind 5 measures its text and places it by the
     * anchor bits in params[6]. Other kinds ask the sprite set for the static frame's bounds or,
     * when there is a Pauser, for the bounds of its current animation frame.
     */
    void computeBounds(boolean relative, int[] rect) {
        if (kind == 5) {
            String text = RecordStoreStrings.getLocalizedString(QuestManager.getLocalizedText(params[4]), GameState.getLocalizedString(params[5]));
            Game.sprites[spriteIndex].measureText(text);
            int width = ClipState.getTextWidth();
            int height = RecordTable.getCapacity();
            int x = 0;
            int y = 0;
            // Anchor bits: 1 centres horizontally and 8 right-aligns, 2 centres vertically and 32
            // bottom-aligns. Without them the text extends right and down from its point. For
            // example, width 40 with bit 1 gives x -20.
            if ((params[6] & 1) != 0) {
                x -= width >> 1;
            } else if ((params[6] & 8) != 0) {
                x -= width;
            }
            if ((params[6] & 2) != 0) {
                y -= height >> 1;
            } else if ((params[6] & 32) != 0) {
                y -= height;
            }
            // params[2] and params[3] are the fixed-point offset moved by updateBlast, rounded to
            // whole pixels. rect[2] and rect[3] hold the right and bottom edges until the
            // conversion below.
            rect[0] = x + (params[2] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift);
            rect[1] = y + (params[3] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift);
            rect[2] = rect[0] + width;
            rect[3] = rect[1] + height;
        } else {
            int x = 0;
            int y = 0;
            ClipState canvas = null;
            if (sprite == null) {
                canvas = spriteIndex > -1 ? Game.sprites[spriteIndex] : null;
            } else {
                canvas = sprite.getSpriteSet();
            }
            if (sprite == null && canvas != null) {
                canvas.getFrameBounds(rect, frame, x, y, canvas._flags);
            } else if (sprite != null) {
                int bs = sprite.getAnimation();
                // An actor with a Pauser but no animation set is measured with animation 0.
                if (bs == -1) {
                    bs = 0;
                }
                canvas.getAnimFrameBounds(rect, bs, sprite.getFrame(), x, y, sprite.drawFlags);
            }
        }
        // Turns the edges into sizes. In the relative case rect[0] is shifted first, so rect[2] -
        // rect[0] + dx equals the original right edge minus the left edge. For example, left 5,
        // right 25 and dx 100 give x 105 and width 20.
        if (relative) {
            int dx = posX - Pauser.cameraX(0);
            int dy = posY - Pauser.cameraY(0);
            rect[0] += dx;
            rect[1] += dy;
            rect[2] = rect[2] - rect[0] + dx;
            rect[3] = rect[3] - rect[1] + dy;
        } else {
            rect[2] -= rect[0];
            rect[3] -= rect[1];
        }
    }

    /**
     * Flag 4 marks the bounds as computed. Later calls return at once, and updateVisible stops
     * recomputing, until flags2 is cleared.
     */
    void computeBoundsOnce(boolean relative) {
        if (hasFlag2(4)) {
            return;
        }
        setFlag(4);
        computeBounds(relative, bounds);
    }

    /**
     * Copies up to specs.length hit boxes of one frame into specs and returns the frame's total
     * count, which may be more than was copied. With a Pauser the frame is the first frame of the
     * current animation (animation 0 when none is set), not the frame now playing. That frame's
     * animation offset is added to element 1 of each box.
     */
    int fillFrames(int[][] specs) {
        int offset = 0;
        ClipState canvas = null;
        if (sprite == null) {
            canvas = spriteIndex > -1 ? Game.sprites[spriteIndex] : null;
        } else {
            canvas = sprite.getSpriteSet();
        }
        int frameIdx = -1;
        if (sprite == null && canvas != null) {
            frameIdx = frame;
        } else if (sprite != null) {
            int bs = sprite.getAnimation();
            if (bs == -1) {
                bs = 0;
            }
            frameIdx = canvas.getAnimFrame(bs, 0);
            offset = canvas.getAnimOffset(bs, 0);
        }
        int count = 0;
        if (frameIdx > -1) {
            count = canvas.getHitBoxCount(frameIdx);
            if (count > 0) {
                for (int i = 0; i < (count < specs.length ? count : specs.length); i++) {
                    canvas.getHitBox(frameIdx, i, specs[i], 0);
                    specs[i][1] += offset;
                }
            }
        }
        return count;
    }

    /**
     * Uses the same frame choice as fillFrames: the static frame when there is no Pauser,
     * otherwise the first frame of the current animation. It returns -1 when there is no sprite
     * set.
     */
    int currentFrame() {
        ClipState canvas = null;
        if (sprite == null) {
            canvas = spriteIndex > -1 ? Game.sprites[spriteIndex] : null;
        } else {
            canvas = sprite.getSpriteSet();
        }
        int result = -1;
        if (sprite == null && canvas != null) {
            result = frame;
        } else if (sprite != null) {
            int bs = sprite.getAnimation();
            if (bs == -1) {
                bs = 0;
            }
            result = canvas.getAnimFrame(bs, 0);
        }
        return result;
    }

    boolean isVisible() {
        return updateVisible(false);
    }

    /**
     * Works out whether the bounds lie within the visible window and keeps the result in flag 1.
     * Flag 4 gates recomputation: the bounds are refreshed only while flag 4 is clear and
     * something may have moved.
     */
    boolean updateVisible(boolean interact) {
        final int flagShown = 1;
        final int flagShowable = 2;
        final int flagDirty = 4;
        int wasVisible = (flags2 & flagShown) != 0 ? 1 : 0;
        // The test reads: nothing computed yet, and one of full redraw, velocity, camera moving,
        // view resized, move mode 1 or 2, or dirtyCount -1. Every init method here ends with
        // computeBoundsOnce, which sets flag 4, so for those actors this path runs only after
        // flags2 is cleared.
        if (!hasFlag2(flagDirty) && (Game.fullRedraw || velX != 0 || velY != 0 || Game.cameraMoving || Game.viewResized || moveMode == 2 || moveMode == 1 || GameState.dirtyCount == -1 && !Game.fullRedraw)) {
            computeBounds(true, bounds);
            setFlag(flagDirty);
        }
        // When no recomputation happened, flag 2 records the earlier shown state and flag 4 is
        // set. So this step also runs at most once until the flags are cleared.
        if ((flags2 & flagDirty) == 0) {
            if (wasVisible != 0) {
                flags2 |= flagShowable;
            } else {
                flags2 &= ~flagShowable;
            }
            flags2 |= flagDirty;
        }
        if (bounds == null) {
            flags2 &= ~flagShown;
            flags2 &= ~flagShowable;
        } else if (bounds[0] <= 370 && bounds[0] + bounds[2] >= -50 && bounds[1] <= 290 && bounds[1] + bounds[3] >= -50) {
            flags2 |= flagShown;
        } else {
            flags2 &= ~flagShown;
        }
        // Only the change from hidden to shown queues a repaint, and only when interact is set.
        if (interact && wasVisible == 0 && (flags2 & flagShown) != 0) {
            showInfo();
        }
        return (flags2 & flagShown) != 0;
    }

    /**
     * Queues a dirty rectangle at the world position for the frame being drawn: the static frame
     * without a Pauser, or the Pauser's frame id otherwise. It does nothing without dirty
     * rectangle tracking or while the actor is off screen. It calls updateVisible with false, so
     * it is not called back from there.
     */
    public void showInfo() {
        if (GameState.dirtyRects == null) {
            return;
        }
        if (!updateVisible(false)) {
            return;
        }
        if (sprite == null) {
            if (Game.sprites[spriteIndex] == null) {
                return;
            }
            QuestManager.queueDirtyRect(Game.sprites[spriteIndex], frame, posX, posY);
        } else {
            if (sprite.getSpriteSet() == null) {
                return;
            }
            QuestManager.queueDirtyRect(sprite.getSpriteSet(), sprite.getFrameId(), posX, posY);
        }
    }

    /**
     * For example, index 5 gives 32.
     */
    public static int bitmask(int index) {
        return 1 << index;
    }

    /**
     * x and y are screen coordinates. They are turned into world space and mapped to a tile column
     * and row, and the actor is placed on that tile's screen point. With force set, a kind 0 actor
     * is measured 18 pixels higher for each step of template entry 12 above 1, so entry 3 gives
     * offsetY -36.
     */
    public void scrollToPosition(int x, int y, boolean force) {
        int offsetY = 0;
        if (force) {
            switch (kind) {
                case 0: {
                    Unit unit = (Unit) this;
                    offsetY = -((0 > unit.template.get(12) - 1 ? 0 : unit.template.get(12) - 1) * 18);
                    break;
                }
                default:
                    break;
            }
        }
        int worldX = toWorldX(x);
        int worldY = toWorldY(y + offsetY);
        int tileCol = GameLogic.screenToTileCol(worldX, worldY);
        int row = GameLogic.screenToRow(worldX, worldY);
        int snappedX = GameLogic.tileToScreenX(tileCol, row);
        int snappedY = GameLogic.tileToScreenY(tileCol, row);
        setPosition(snappedX, snappedY);
    }

    /**
     * Here x and y are a tile column and row, not pixels.
     */
    static void snapToTile(Actor actor, int x, int y) {
        int snappedX = GameLogic.tileToScreenX(x, y);
        int snappedY = GameLogic.tileToScreenY(x, y);
        actor.posX = snappedX;
        actor.posY = snappedY;
    }

    /**
     * Fills and returns the first row whose element 0 is null, or returns -1 when all 256 rows are
     * taken. Mode 1 passes true to initSlot and gets a one-Pauser row; any other mode gets two
     * Pausers.
     */
    static int allocSlot(int mode) {
        boolean pair = mode == 1;
        if (spriteSlots == null) {
            spriteSlots = new Pauser[256][2];
        }
        for (int i = 0; i < spriteSlots.length; i++) {
            if (spriteSlots[i][0] == null) {
                initSlot(i, pair);
                return i;
            }
        }
        return -1;
    }

    /**
     * Nulls every entry of the row but keeps the row, so allocSlot sees it as free again. A null
     * table or a negative slot is ignored.
     */
    static void freeSlot(int slot) {
        if (spriteSlots == null || slot <= -1) {
            return;
        }
        for (int i = 0; i < spriteSlots[slot].length; i++) {
            spriteSlots[slot][i] = null;
        }
    }

    /**
     * Replaces the whole row, so its length follows the request. It is either one element with
     * animation 5 or two elements with animations 2 and 0, all from sprite set 17.
     */
    static void initSlot(int slot, boolean single) {
        if (single) {
            spriteSlots[slot] = new Pauser[]{new Pauser(Game.sprites[17], 0, 0)};
            spriteSlots[slot][0].setAnimation(5, -1);
        } else {
            spriteSlots[slot] = new Pauser[]{new Pauser(Game.sprites[17], 0, 0), new Pauser(Game.sprites[17], 0, 0)};
            spriteSlots[slot][0].setAnimation(2, -1);
            spriteSlots[slot][1].setAnimation(0, -1);
        }
    }

    int getLayer() {
        return typeLayer(kind);
    }

    /**
     * Kinds 1 and 7 are on layer 1; every other kind is on layer 0.
     */
    static int typeLayer(int type) {
        switch (type) {
            case 1:
            case 7:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Requires a live slot row with its first Pauser and an owner. An owner equal to the player's
     * queued action counts only while the player is routing.
     */
    public boolean hasSlotSprite() {
        return slotIndex > -1 && spriteSlots != null && spriteSlots[slotIndex] != null && spriteSlots[slotIndex][0] != null && owner != null && (owner != Game.player.queuedAction || Game.player.isRouting());
    }

    public int distanceTo(Actor other) {
        return distanceToPoint(other.posX, other.posY);
    }

    public int distanceToPoint(int x, int y) {
        return GameState.distance(posX, posY, x, y);
    }

    /**
     * Drops can be taken until they reach phase 5, which tryCollect sets. A ring defers to
     * canAttackTarget. Other kinds return false.
     */
    public boolean canInteract() {
        switch (kind) {
            case 2: {
                return phase != 5;
            }
            case 3:
                return phase != 5;
            case 6:
                return canAttackTarget();
            default:
                return false;
        }
    }

    public void interact() {
        switch (kind) {
            case 2:
                activate();
                break;
            case 3:
                activateBullet();
                break;
            case 6:
                applyTarget();
                break;
            default:
                break;
        }
    }

    /**
     * Forwards with bonus level 0, which skips the level-drop roll.
     */
    public static Actor[] spawnVariants(Actor source, int[][] specs, boolean applyOffsets, boolean allowBonus) {
        return spawnVariantsWithBonus(source, specs, applyOffsets, allowBonus, 0);
    }

    /**
     * Each spec is a pair {item type, amount}. Two random rolls may add one more pair: {5, 1} when
     * bonus drops are on and allowed, and {1, bonusLevel} when level drops are on and bonusLevel
     * is positive. The second roll, when it succeeds, copies specs again, so its array holds specs
     * plus its own pair.
     */
    public static Actor[] spawnVariantsWithBonus(Actor source, int[][] specs, boolean applyOffsets, boolean allowBonus, int bonusLevel) {
        int[][] expanded = specs;
        if (Game.bonusDrops && allowBonus && !Game.dropsBlocked && DebugConsole.randomInRange(0, 100) < 5) {
            expanded = new int[specs.length + 1][2];
            for (int k = 0; k < specs.length; k++) {
                expanded[k][0] = specs[k][0];
                expanded[k][1] = specs[k][1];
            }
            expanded[specs.length][0] = 5;
            expanded[specs.length][1] = 1;
        }
        if (Game.levelDrops && bonusLevel > 0 && !Game.dropsBlocked && DebugConsole.randomInRange(0, 100) < 8) {
            expanded = new int[specs.length + 1][2];
            for (int k = 0; k < specs.length; k++) {
                expanded[k][0] = specs[k][0];
                expanded[k][1] = specs[k][1];
            }
            expanded[specs.length][0] = 1;
            expanded[specs.length][1] = bonusLevel;
        }
        // Counted first so the result array has one entry per valid spec. Pairs with a negative
        // type or an amount of 0 or less are left out.
        int validCount = 0;
        for (int i = 0; i < expanded.length; i++) {
            if (isValidSpec(expanded[i])) {
                validCount++;
            }
        }
        Actor[] spawned = new Actor[validCount];
        int filled = 0;
        for (int i = 0; i < expanded.length; i++) {
            if (!isValidSpec(expanded[i])) {
                continue;
            }
            int bonus = bonusLevel(source);
            // Kind 2 values are: id, spawn position, layer 3, type, amount, and the source's bonus
            // level. initAttack stores type, amount and bonus level as params[0], params[1] and
            // params[3].
            Actor created = create(2, new int[]{nextId(), source.posX, source.posY, 3, expanded[i][0], expanded[i][1], bonus});
            if (created != null) {
                spawned[filled] = created;
                filled++;
            }
        }
        if (applyOffsets) {
            applyGroupOffsets(source, spawned);
        }
        return spawned;
    }

    static boolean isValidSpec(int[] spec) {
        return spec[0] >= 0 && spec[1] > 0;
    }

    /**
     * Spreads the group sideways around its middle with velX = spreadOffsets[bonus] * (i - count /
     * 2). Three drops at bonus 0 get -100, 0 and 100; four get -200, -100, 0 and 100. Null entries
     * keep their velocity but still count toward count.
     */
    static void applyGroupOffsets(Actor source, Actor[] group) {
        int count = group.length;
        for (int i = 0; i < count; i++) {
            int bonus = bonusLevel(source);
            if (group[i] != null) {
                group[i].velX = spreadOffsets[bonus] * (i - count / 2);
            }
        }
        // A sound plays only while option 0 is off. initSound is called first when Audio reports
        // soundIds[0] as not playing.
        if (!Game.isOptionSet(0)) {
            if (!Audio.isPlaying(Game.soundIds[0])) {
                Game.initSound();
            }
            Audio.playSound(15, false);
        }
    }

    /**
     * Calls reset itself, so it also works when called outside initByKind. params holds {item
     * type, amount, phase 2 timer, bonus level, pixels fallen}. velY starts at minus the fall
     * speed, so the drop first rises until updateDrop's gravity brings it down.
     */
    void initAttack(int id, int x, int y, int layerValue, int spriteId, int frameIdx, int value) {
        reset();
        uid = id;
        kind = 2;
        setPosition(x, y);
        layer = layerValue;
        phase = 3;
        spriteIndex = spawnSpriteFor(spriteId);
        animIndex = frameIndexes[spriteId];
        attachAnim(spriteIndex, animIndex, -1, true);
        handle = GameLogic.addEntity(this);
        setMoveMode(2);
        params = new int[]{spriteId, frameIdx, 0, value, 0};
        velY = -fallSpeeds[params[3]];
        layoutSprites();
        computeBoundsOnce(true);
    }

    /**
     * Sprite set 10 serves the item types below 9; any other type gives -1.
     */
    static int spawnSpriteFor(int spriteId) {
        if (spriteId < 9) {
            return 10;
        }
        return -1;
    }

    /**
     * Maps a kind 0 actor's template entry 13 to 0, 1 or 2: 2 or less gives 0, 3 gives 1, 4 and up
     * gives 2. Every other kind gives 0. The result indexes the three-entry tables spreadOffsets,
     * fallSpeeds and jumpHeights.
     */
    public static int bonusLevel(Actor actor) {
        if (actor.kind == 1) {
            return 0;
        }
        if (actor.kind == 0) {
            int level = ((Unit) actor).template.get(13);
            if (level <= 2) {
                return 0;
            }
            if (level == 3) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    public void activate() {
        tryCollect();
    }

    /**
     * Acts once: it needs a phase below 4 and leaves phase 5, whose zeroed velocity starts the
     * fly-off in updateDrop. Only kind 2 drops grant the item, fire event 13 and show a floating
     * text. A kind 3 drop plays sound 15 instead of its type's sound. Returns whether an item was
     * granted.
     */
    public boolean tryCollect() {
        boolean granted = false;
        if (phase < 4) {
            if (!isFlying()) {
                granted = grantItem();
                Game.fireEvent(13, this);
                // The text id depends on whether the amount is non-negative. iconFor gives -1 for
                // types 6, 7 and unknown types, and no text appears then or while an overlay is
                // active.
                int hit = iconFor(params[0], params[1] >= 0);
                if (hit > -1 && !GameLogic2.isOverlayActive()) {
                    // Read through createEffect's slots, the text sits 50 pixels above the drop
                    // and formats the amount. It uses anchor bits 3, centred both ways, and drifts
                    // 30 pixels upward (extra -30) before it is removed.
                    createEffect(posX, posY - 50, hit, params[1], Audio.fontFor(0), 0, 3, 0, -30, 3);
                }
            }
            phase = 5;
            velY = 0;
            velX = 0;
            int soundIndex;
            if (isFlying()) {
                soundIndex = 15;
            } else {
                soundIndex = soundFor(params[0]);
            }
            if (soundIndex > -1) {
                Audio.playSound(soundIndex, false);
            }
        }
        return granted;
    }

    /**
     * Only item types 0 to 8 change a stat. Type and amount go to QuestFlow.changeStat, and
     * capStat follows for that type.
     */
    public boolean grantItem() {
        boolean granted = false;
        if (params[0] >= 0 && params[0] < 9) {
            granted = true;
            QuestFlow.changeStat(params[0], params[1]);
            QuestFlow.capStat(params[0]);
        }
        return granted;
    }

    /**
     * Types 6, 7 and unknown types give -1, which tryCollect treats as no sound.
     */
    public static int soundFor(int type) {
        switch (type) {
            case 0:
            case 1:
                return 14;
            case 2:
                return 23;
            case 3:
                return 7;
            case 4:
                return 3;
            case 5:
                return 22;
            case 8:
                return 15;
            default:
                return -1;
        }
    }

    // Phases: 3 falls to the landing height, 2 waits before auto-collecting, 5 flies off screen.
    public void updateDrop(int ticks) {
        // Phase 2 adds ticks to params[2] and collects after 500 ticks, or 1000 with option 0 set.
        // Kind 3 drops go through collectItem, so they also claim a matching template.
        switch (phase) {
            case 2: {
                params[2] += ticks;
                int delay = Game.isOptionSet(0) ? 1000 : 500;
                if (params[2] >= delay) {
                    if (isFlying()) {
                        collectItem();
                        break;
                    }
                    tryCollect();
                }
                break;
            }
            case 3: {
                // Gravity adds 1024 per 1000 ticks to velY, and movement is in pixels per 1000
                // ticks. At bonus 0 with 100-tick steps, velY -200 becomes -98 and the step is -9,
                // so the drop rises before it falls.
                velY += 1024 * ticks / 1000;
                boolean landed = false;
                posX += velX * ticks / 1000;
                int step = velY * ticks / 1000;
                // A drop lands when its accumulated fall would reach jumpHeights[bonus]. The last
                // step is shortened to land exactly there: params[4] 20, step 8 and height 25 give
                // a step of 5.
                if (params[4] + step >= jumpHeights[params[3]]) {
                    landed = true;
                    step = jumpHeights[params[3]] - params[4];
                }
                params[4] += step;
                posY += step;
                if (landed) {
                    velY = 0;
                    velX = 0;
                    phase = 2;
                }
                break;
            }
            case 5: {
                boolean isTypeFour = params[0] == 4;
                boolean moveUp = false;
                // The velocities are set once after tryCollect has zeroed them, each to twice the
                // remaining screen distance, so the drop covers that distance in about 500 ticks.
                // velY aims at screen y 32.
                if (velY == 0) {
                    velY = 2 * (32 - toScreenY(posY));
                }
                if (velX == 0) {
                    velX = 2 * ((!isFlying() && !isTypeFour ? GameLogic2.isOverlayActive() ? 0 : targetSpeeds[params[0]] : targetSpeeds[4]) - toScreenX(posX));
                }
                if (moveUp) {
                    posY -= velY * ticks / 1000;
                } else {
                    posY += velY * ticks / 1000;
                }
                posX += velX * ticks / 1000;
                // Kind 3 drops are removed once they pass below screen y 440 or go off screen.
                // Other drops are removed once they pass above screen y 32 or go off screen.
                if (isFlying()) {
                    if (toScreenY(posY) <= 440 && isVisible()) {
                        break;
                    }
                    GameLogic.removeSprite(handle);
                    break;
                }
                if (toScreenY(posY) >= 32 && isVisible()) {
                    break;
                }
                GameLogic.removeSprite(handle);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Paints the Pauser at the cached screen position when an animation is set. Otherwise it draws
     * the static frame from the world position.
     */
    public void drawSprite() {
        if (sprite != null && animIndex > -1) {
            sprite.moveTo(screenX, screenY);
            sprite.paint();
        } else if (spriteIndex >= 0) {
            drawAtScreen(Game.sprites[spriteIndex], frame, posX, posY, 0, false);
        }
    }

    boolean isFlying() {
        return kind == 3;
    }

    /**
     * Integer.MIN_VALUE marks the timer in params[2] as off, and timerReady then stays false.
     */
    void resetTimer() {
        params[2] = Integer.MIN_VALUE;
    }

    /**
     * Sets params[2] to -500, which is 1000 counted ticks away from the 500 that timerReady needs.
     */
    void expireSoon() {
        params[2] = -500;
    }

    boolean timerReady() {
        return params[2] != Integer.MIN_VALUE && params[2] >= 500;
    }

    // a dropped item (an attack's or a bullet's, kinds 2 and 3) whose time has come
    boolean isChanged() {
        return (kind == 2 || kind == 3) && timerReady();
    }

    /**
     * Creates one kind 3 drop per non-negative entry of spec, each with amount 1 and the entry as
     * its item type and frame. The array keeps spec.length slots, with skipped entries leaving
     * nulls at the end, and applyGroupOffsets counts those nulls too. For example, spec {2, -1, 4}
     * at bonus 0 gives velX -100 and 0.
     */
    public static Actor[] spawnRow(Actor source, int[] spec, boolean applyOffsets) {
        Actor[] spawned = new Actor[spec.length];
        int filled = 0;
        for (int i = 0; i < spec.length; i++) {
            if (spec[i] >= 0) {
                int bonus = bonusLevel(source);
                Actor created = create(3, new int[]{nextId(), source.posX, source.posY, 3, spec[i], 1, bonus, spec[i]});
                if (created != null) {
                    spawned[filled] = created;
                    filled++;
                }
            }
        }
        if (applyOffsets) {
            applyGroupOffsets(source, spawned);
        }
        return spawned;
    }

    /**
     * Works like initAttack but draws a static frame from sprite set 85 instead of an animation.
     * params holds {value, frameIdx, timer, bonus, pixels fallen}, so frameIdx plays the role of
     * the amount.
     */
    void createBullet(int id, int x, int y, int layerValue, int spriteId, int frameIdx, int bonus, int value) {
        reset();
        uid = id;
        kind = 3;
        setPosition(x, y);
        layer = layerValue;
        phase = 3;
        spriteIndex = 85;
        setFrameIndex(value);
        handle = GameLogic.addEntity(this);
        setMoveMode(2);
        params = new int[]{value, frameIdx, 0, bonus, 0};
        velY = -fallSpeeds[params[3]];
        layoutSprites();
        computeBoundsOnce(true);
    }

    public void updateBullet(int ticks) {
        updateDrop(ticks);
    }

    public void drawBullet() {
        drawSprite();
    }

    public void activateBullet() {
        collectItem();
    }

    /**
     * Acts only while the drop is not yet collected. It runs tryCollect, then claims the first
     * template in group 12 whose entry 4 equals the item type. Returns null otherwise.
     */
    public SpriteData collectItem() {
        SpriteData found = null;
        if (phase < 4) {
            tryCollect();
            found = claimMatchingItem();
        }
        return found;
    }

    public SpriteData claimMatchingItem() {
        SpriteData found = null;
        SpriteData[] cache = QuestFlow.getTemplates(12);
        for (int i = 0; i < cache.length; i++) {
            if (cache[i] != null && idOf(cache[i]) == params[0]) {
                found = cache[i];
                break;
            }
        }
        if (found != null) {
            Game.markItem(found, 1);
            QuestManager.triggerEvent(13, found, null);
        }
        return found;
    }

    static int idOf(SpriteData item) {
        if (item != null) {
            return item.get(4);
        }
        return -1;
    }

    /**
     * Builds kind 4 values by slot, which initProjectile reads as: 1 and 2 position, 3 layer, 4
     * sprite set, 5 animation, 6 palette, 7 animation extra, 8 lifetime. So id and x give the
     * position, bonus the layer, y the sprite set, layerValue the animation, spriteId the palette
     * and frameIdx the extra. Slot 8 is -1, so the projectile lives until its animation ends.
     */
    static Actor createItem(int id, int x, int y, int layerValue, int spriteId, int frameIdx, int bonus) {
        int[] values = new int[10];
        values[0] = nextId();
        values[1] = id;
        values[2] = x;
        values[3] = bonus;
        values[4] = y;
        values[5] = layerValue;
        values[6] = spriteId;
        values[7] = frameIdx;
        values[8] = -1;
        values[9] = -1;
        return create(4, values);
    }


    /**
     * A positive values[8] is a lifetime in ticks, kept alone in params. Otherwise params holds -1
     * and the position in fixed point (shifted by Config2.fixedShift), which moveProjectile
     * advances.
     */
    void initProjectile(int[] values) {
        uid = values[0];
        kind = 4;
        setPosition(values[1], values[2]);
        layer = values[3];
        spriteIndex = values[4];
        animIndex = values[5];
        colorIndex = values[6];
        attachAnim(spriteIndex, animIndex, values[7], false);
        setMoveMode(2);
        handle = GameLogic.addLayerSprite(this);
        if (values[8] > 0) {
            params = new int[]{values[8]};
        } else {
            params = new int[]{-1, posX << Config2.fixedShift, posY << Config2.fixedShift};
        }
        computeBoundsOnce(true);
    }

    /**
     * Moves in fixed point so fractions of a pixel build up, then rounds into posX and posY
     * through setPositionAndTile. A lifetime counts down to removal. Without a lifetime, the
     * projectile is removed when its animation ends unless flag 32 is set.
     */
    void moveProjectile(int ticks) {
        if (velX != 0 || velY != 0) {
            int dx = GameState.scaleByTime(velX, ticks);
            int dy = GameState.scaleByTime(velY, ticks);
            params[1] += dx;
            params[2] += dy;
            setPositionAndTile(params[1], params[2]);
        }
        if (params[0] > 0) {
            params[0] -= ticks;
            if (params[0] <= 0) {
                destroy();
            }
        } else if (sprite.isFinished() && !hasFlag2(32)) {
            destroy();
        }
    }

    void drawProjectile() {
        drawProjectileAt(screenX, screenY);
    }

    /**
     * The palette is set on the sprite set before each paint, so colorIndex applies to this
     * projectile.
     */
    void drawProjectileAt(int x, int y) {
        sprite.getSpriteSet().setPalette(colorIndex);
        sprite.moveTo(x, y);
        sprite.paint();
    }

    void destroy() {
        GameLogic.removeLayerSprite(handle);
    }

    /**
     * Builds kind 5 values by slot, which initBlast reads as: 1 and 2 position, 3 layer, 4 font
     * sprite set, 5 palette, 7 and 8 travel in x and y, 9 text id, 10 a number to format into the
     * text, 11 anchor bits. So id and x are the position, extra2 the layer, spriteId the font,
     * frameIdx the palette, value and extra the travel, y the text id, layerValue the number and
     * bonus the anchor.
     */
    static Actor createEffect(int id, int x, int y, int layerValue, int spriteId, int frameIdx, int bonus, int value, int extra, int extra2) {
        int[] values = new int[12];
        values[0] = nextId();
        values[1] = id;
        values[2] = x;
        values[3] = extra2;
        values[4] = spriteId;
        values[5] = frameIdx;
        values[7] = value;
        values[8] = extra;
        values[9] = y;
        values[10] = layerValue;
        values[11] = bonus;
        return create(5, values);
    }

    /**
     * While another text is live, the new one goes at least 25 pixels below it and 25 below its
     * own point. For example, an earlier y of 100 and a requested 80 give max(125, 105) = 125.
     * params holds {x travel, y travel, x offset, y offset, text id, number, anchor}, with travel
     * and offsets in fixed point.
     */
    void initBlast(int[] values) {
        if (lastBumper != null) {
            values[2] = lastBumperX + 25 > values[2] + 25 ? lastBumperX + 25 : values[2] + 25;
        }
        lastBumper = this;
        lastBumperX = values[2];
        uid = values[0];
        kind = 5;
        setPosition(values[1], values[2]);
        layer = values[3];
        spriteIndex = values[4];
        colorIndex = values[5];
        setMoveMode(2);
        handle = GameLogic.addLayerSprite(this);
        params = new int[]{values[7] << Config2.fixedShift, values[8] << Config2.fixedShift, 0, 0, values[9], values[10], values[11]};
        computeBoundsOnce(true);
    }

    /**
     * Moves each offset in the direction of its travel's sign by 30 fixed-point pixels per
     * scaleByTime unit. The text is removed once both offsets have reached their travel, and an
     * axis with 0 travel counts as reached at once. The shared stacking reference is cleared only
     * when it still points at this actor.
     */
    void updateBlast(int ticks) {
        if (params[0] != 0) {
            int sign = params[0] < 0 ? -1 : 1;
            int step = GameState.scaleByTime(30 << Config2.fixedShift, ticks);
            params[2] += step * sign;
        }
        if (params[1] != 0) {
            int sign = params[1] < 0 ? -1 : 1;
            int step = GameState.scaleByTime(30 << Config2.fixedShift, ticks);
            params[3] += step * sign;
        }
        if ((params[2] < 0 ? -params[2] : params[2]) >= (params[0] < 0 ? -params[0] : params[0])
                && (params[3] < 0 ? -params[3] : params[3]) >= (params[1] < 0 ? -params[1] : params[1])) {
            GameLogic.removeLayerSprite(handle);
            if (lastBumper == this) {
                lastBumper = null;
                lastBumperX = 0;
            }
        }
    }

    /**
     * Integer.MIN_VALUE in params[5] means plain text with no number. Layout mode 2 centres the
     * text horizontally on the frame; otherwise the rounded offset is added to the screen
     * position.
     */
    void drawBlast() {
        String text = QuestManager.getLocalizedText(params[4]);
        if (params[5] != Integer.MIN_VALUE) {
            text = RecordStoreStrings.getLocalizedString(text, GameState.getLocalizedString(params[5]));
        }
        Game.sprites[spriteIndex].setPalette(colorIndex);
        if (Game.layoutMode == 2) {
            Game.sprites[spriteIndex].drawText(GameLoopCanvas.currentGraphics, text, Config2.frameWidth >> 1, screenY + (params[3] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift), params[6]);
        } else {
            Game.sprites[spriteIndex].drawText(GameLoopCanvas.currentGraphics, text, screenX + (params[2] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift), screenY + (params[3] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift), params[6]);
        }
    }

    /**
     * Returns the text id for the floating label, with flag choosing between two ids per type.
     * Types 6, 7 and unknown types give -1.
     */
    static int iconFor(int type, boolean flag) {
        switch (type) {
            case 0:
                return flag ? 18432 : 18439;
            case 1:
                return flag ? 18433 : 18440;
            case 2:
                return flag ? 18434 : 18441;
            case 3:
                return flag ? 18435 : 18442;
            case 4:
                return flag ? 18436 : 18443;
            case 5:
                return flag ? 18437 : 18444;
            case 6:
                return -1;
            case 8:
                return flag ? 18452 : 18453;
            default:
                return -1;
        }
    }

    /**
     * Builds a kind 6 ring over source. Its y is the source's top edge, because bounds[1] minus
     * screenY is the top's offset from the anchor when the bounds are screen-relative. The
     * source's kind and handle become the ring's target reference, which getTarget reads back.
     */
    static Actor createAura(int type, int extra, int extra2, Actor source) {
        if (source == null) {
            return null;
        }
        int[] values = new int[9];
        values[0] = nextId();
        values[1] = source.posX;
        values[2] = source.posY + source.bounds[1] - source.screenY;
        values[3] = 2;
        values[4] = type;
        values[5] = extra;
        values[6] = extra2;
        values[7] = source.kind;
        values[8] = source.handle;
        return create(6, values);
    }

    /**
     * The ring's position comes from syncToOwner rather than from values[1] and values[2]. handle
     * stays -1 until registerHandle is called.
     */
    void initRing(int[] values) {
        uid = values[0];
        kind = 6;
        layer = values[3];
        spriteIndex = values[4];
        animIndex = values[5];
        attachAnim(spriteIndex, animIndex, -1, true);
        setMoveMode(2);
        params = new int[]{values[7], values[8]};
        syncToOwner();
        layoutSprites();
        computeBoundsOnce(true);
        handle = -1;
    }


    void registerHandle() {
        handle = GameLogic.addBcSprite(this);
    }

    void releaseHandle() {
        GameLogic.removeBcSprite(handle);
        handle = -1;
    }

    /**
     * params[0] is the target's kind and params[1] its index: kind 0 is looked up in Game.units,
     * and kinds 1 and 7 in Game.entities. A negative index or any other kind gives null.
     */
    Actor getTarget() {
        if (params[1] < 0) {
            return null;
        }
        switch (params[0]) {
            case 0:
                return Game.units[params[1]];
            case 1:
                return Game.entities[params[1]];
            case 7:
                return Game.entities[params[1]];
            default:
                return null;
        }
    }

    Unit getTargetUnit() {
        if (params[1] < 0) {
            return null;
        }
        switch (params[0]) {
            case 0:
                return Game.units[params[1]];
            default:
                return null;
        }
    }

    /**
     * True when the target exists, can itself interact and is QuestFlow's current key. The screen
     * must not be 1, 2 or 16, and a unit target must not have flag3 bit 32.
     */
    boolean canAttackTarget() {
        Actor target = getTarget();
        Unit targetUnit = getTargetUnit();
        return target != null && target.canInteract() && QuestFlow.isCurrentKey(target) && Game.screen != 1 && Game.screen != 2 && Game.screen != 16 && (targetUnit == null || !targetUnit.hasFlag3(32));
    }

    void applyTarget() {
        Actor target = getTarget();
        if (target != null && QuestFlow.isCurrentKey(target)) {
            target.interact();
        }
    }

    /**
     * Places the ring on the target's x at the target's top edge, using the target's
     * screen-relative bounds.
     */
    void syncToOwner() {
        Actor target = getTarget();
        if (target != null) {
            setTargetYOffset(target.bounds[1] - target.screenY);
        }
    }

    void setTargetYOffset(int offset) {
        Actor target = getTarget();
        if (target != null) {
            setPosition(target.posX, target.posY + offset);
        }
    }

    /**
     * Draws the ring and its label only under all of these conditions: no overlay is active, the
     * target is a key item and visible by its kind's own test (kind 7 counts as visible), and it
     * is not a unit with flag3 bit 32.
     */
    void snapToTarget() {
        if (GameLogic2.isOverlayActive()) {
            return;
        }
        Actor target = getTarget();
        if (target == null) {
            return;
        }
        if (!QuestFlow.isKeyItem(target)) {
            return;
        }
        boolean visible = false;
        switch (target.kind) {
            case 0:
                visible = ((Unit) target).isVisible2();
                break;
            case 1:
                visible = ((MobileEntity) target).isTileFlagged();
                break;
            case 7:
                visible = true;
                break;
            default:
                break;
        }
        if (!visible) {
            return;
        }
        Unit targetUnit = getTargetUnit();
        if (targetUnit != null && targetUnit.hasFlag3(32)) {
            return;
        }
        if (sprite != null) {
            sprite.moveTo(screenX, screenY);
            sprite.paint();
        }
        // Animation 14 is both a gauge kind and a count kind. At its last frame it shows the
        // target's text label 18 pixels up; before that it shows the count gauge.
        if (isFullGauge()) {
            String label = target.getLabel(animIndex);
            if (label != null) {
                Game.sprites[Audio.fontFor(0)].setPalette(0);
                Game.sprites[Audio.fontFor(0)].drawText(GameLoopCanvas.currentGraphics, label, screenX, screenY - 18, 3);
            }
        } else if (hasCountLabel()) {
            int labelValue = target.getLabelValue(animIndex);
            if (labelValue > -1) {
                ClipState gauge = Game.sprites[94];
                // Gauge sprite set 94 uses the label value as its animation and follows the ring's
                // frame. It falls back to frame 0 when the ring's frame is past that animation's
                // length.
                gauge.drawAnimFrame(GameLoopCanvas.currentGraphics, labelValue, sprite.getFrame() >= gauge.getAnimLength(labelValue) ? 0 : sprite.getFrame(), screenX - 8, screenY - 18, 0);
            }
        }
    }

    boolean isFullGauge() {
        return hasGaugeType() && sprite.getFrame() == sprite.getFrameCount(true) - 1;
    }

    boolean hasGaugeType() {
        return isGaugeKind(animIndex);
    }

    static boolean isGaugeKind(int type) {
        switch (type) {
            case 3:
            case 6:
            case 14:
            case 15:
                return true;
            default:
                return false;
        }
    }

    boolean hasCountLabel() {
        return isCountKind(animIndex);
    }

    static boolean isCountKind(int type) {
        switch (type) {
            case 14:
                return true;
            default:
                return false;
        }
    }

    /**
     * Needs a free layer slot and returns null without one. values[5] carries the item's group,
     * which initWorker uses as its lookup key.
     */
    public static Actor createSpawn(SpriteData item, int x, int y) {
        if (item == null) {
            return null;
        }
        int slot = GameLogic.findFreeLayerSlot();
        if (slot < 0) {
            return null;
        }
        int[] values = {nextId(), x, y, 3, slot, -1};
        if (item != null) {
            values[5] = item.group;
        }
        return create(8, values);
    }

    /**
     * The animation is 48 plus entry 23 of the group 16 record for this key. setPhaseKind(0) then
     * starts the 5000-tick countdown.
     */
    public void initWorker(int[] values) {
        uid = values[0];
        kind = 8;
        setPosition(values[1], values[2]);
        layer = values[3];
        spriteIndex = 28;
        animIndex = 48 + Game.lookup(16, values[5]).get(23);
        attachAnim(spriteIndex, animIndex, -1, true);
        setMoveMode(2);
        params = new int[5];
        params[0] = values[5];
        setPhaseKind(0);
        layoutSprites();
        computeBoundsOnce(true);
        handle = GameLogic.addLayerSprite(this);
    }

    /**
     * Stores the phase in params[1] and its timer in params[2]. The timer is 5000 for phase 0,
     * 4000 for 1, 5000 for 2 (Integer.MAX_VALUE with holdForever), 0 for 3 and 500 for 4. Phase 5
     * keeps the timer and switches to the record's sprite set (entry 3) and animation (entry 5).
     * Detaching first is needed because attachSprite reuses an existing Pauser.
     */
    public void setPhaseKind(int mode) {
        SpriteData item = Game.lookup(16, params[0]);
        switch (mode) {
            case 0:
                params[2] = 5000;
                break;
            case 1:
                params[2] = 4000;
                break;
            case 2:
                if (Game.holdForever) {
                    params[2] = Integer.MAX_VALUE;
                } else {
                    params[2] = 5000;
                }
                break;
            case 3:
                params[2] = 0;
                break;
            case 4:
                params[2] = 500;
                break;
            case 5:
                spriteIndex = item.get(3);
                attachSprite(-1, -1);
                attachSprite(item.get(5), -1);
                break;
            default:
        }
        params[1] = mode;
    }

    /**
     * Enters phase 1 and aims the velocity at the target. Each component is 10 times the offset,
     * shifted to fixed point and divided by approxDivide of the squared distance. A zero divisor
     * stops the actor instead of dividing.
     */
    public void moveToward(int targetX, int targetY) {
        setPhaseKind(1);
        int dx = targetX - posX;
        int dy = targetY - posY;
        int dist = MathResourceUtil.approxDivide(dx * dx + dy * dy, 24);
        velX = dist == 0 ? 0 : MathResourceUtil.scaleDivide(10 * dx << Config2.fixedShift, dist);
        velY = dist == 0 ? 0 : MathResourceUtil.scaleDivide(10 * dy << Config2.fixedShift, dist);
    }

    public void placeAt(int x, int y) {
        setPhaseKind(3);
        posX = x;
        posY = y;
    }

    public boolean isPlaced() {
        return params[1] == 3;
    }

    public boolean isPlacedAndHeld() {
        Game.lookup(16, params[0]);
        boolean watching = false;
        if (Game.inputMode == 5) {
            watching = GameState.isPressed();
        }
        return isPlaced() && watching;
    }

    /**
     * Enters phase 4 and aims away from the point with the same formula at factor 20. When the
     * actor stands on the point, a random offset in -128 to 128 per axis replaces the zero
     * direction.
     */
    public void fleeFrom(int x, int y) {
        setPhaseKind(4);
        int dx = posX - x;
        int dy = posY - y;
        if (dx == 0 && dy == 0) {
            dx = DebugConsole.randomInRange(-128, 128);
            dy = DebugConsole.randomInRange(-128, 128);
        }
        int dist = MathResourceUtil.approxDivide(dx * dx + dy * dy, 24);
        velX = dist == 0 ? 0 : MathResourceUtil.scaleDivide(20 * dx << Config2.fixedShift, dist);
        velY = dist == 0 ? 0 : MathResourceUtil.scaleDivide(20 * dy << Config2.fixedShift, dist);
    }

    /**
     * Enters phase 5. The horizontal velocity is the offset in fixed point, and the vertical one
     * is lifted by half the 1024 gravity that phase 5 adds over time.
     */
    public void throwTo(int x, int y) {
        setPhaseKind(5);
        velX = x - posX << Config2.fixedShift;
        velY = (y - posY << Config2.fixedShift) - (1024 << Config2.fixedShift) / 2;
    }

    /**
     * The threshold 144 is in GameState.distance's units. drawWorker uses the same threshold for
     * its wobble.
     */
    public boolean isNear(int x, int y) {
        return distanceToPoint(x, y) <= 144;
    }

    public void updateWorker(int ticks) {
        switch (params[1]) {
            case 0: {
                // Phase 0 counts down from 5000 and then removes the actor. drawWorker fades the
                // sprite using the same timer.
                params[2] -= ticks;
                if (params[2] <= 0) {
                    GameLogic.removeLayerSprite(handle);
                }
                break;
            }
            case 1: {
                params[2] -= ticks;
                if (!isNear(Game.targetX, Game.targetY)) {
                    // The position is updated in fixed point: shift up, add the time-scaled
                    // velocity, then round back to pixels. The fraction is dropped each update, so
                    // a step under half a pixel leaves the position unchanged.
                    posX = (posX << Config2.fixedShift) + GameState.scaleByTime(velX, ticks) + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                    posY = (posY << Config2.fixedShift) + GameState.scaleByTime(velY, ticks) + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                }
                // Once the actor is near, an expired timer ends the approach through
                // GameController and stops it. Otherwise the velocity is reset to the remaining
                // offset, which drawWorker uses for its wobble.
                if (isNear(Game.targetX, Game.targetY)) {
                    if (params[2] <= 0) {
                        GameController.startAttackerReturn();
                        velX = 0;
                        velY = 0;
                        break;
                    } else {
                        velX = Game.targetX - posX << Config2.fixedShift;
                        velY = Game.targetY - posY << Config2.fixedShift;
                        break;
                    }
                }
                break;
            }
            case 2: {
                if (Game.inputMode == 5) {
                    GameController.handleTouchInput();
                }
                params[2] -= ticks;
                // Phase 2 mirrors its countdown into Game.timerValue (timerBase plus the timer)
                // and cancels when that value reaches 0.
                Game.timerValue = Config.timerBase + params[2];
                if (params[2] <= -Config.timerBase) {
                    GameController.cancelTargetAction();
                }
                break;
            }
            case 3: {
                // Phase 3 with input mode 5 waits while the input is pressed; on release it
                // restores timerValue and cancels. Otherwise it counts down by Game.frameTicks
                // rather than by ticks.
                if (Game.inputMode == 5) {
                    if (!GameState.isPressed()) {
                        Game.timerValue = Config.timerBase;
                        GameController.cancelTargetAction();
                    }
                    break;
                }
                params[2] -= Game.frameTicks;
                if (params[2] <= -Config.timerBase) {
                    GameController.cancelTargetAction();
                }
                break;
            }
            case 4: {
                params[2] -= ticks;
                posX = (posX << Config2.fixedShift) + GameState.scaleByTime(velX, ticks) + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                posY = (posY << Config2.fixedShift) + GameState.scaleByTime(velY, ticks) + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                // Phase 4 ends when the actor leaves the button area or its 500 ticks run out.
                if (!GameController.isInsideButtonArea(posX, posY) || params[2] <= 0) {
                    GameLogic.removeLayerSprite(handle);
                }
                break;
            }
            case 5: {
                // Phase 5 adds gravity, then ends near the player (distance 256) or when the last
                // drawn position is left of the screen or below y 240.
                velY += GameState.scaleByTime(1024 << Config2.fixedShift, ticks);
                posX = (posX << Config2.fixedShift) + GameState.scaleByTime(velX, ticks) + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                posY = (posY << Config2.fixedShift) + GameState.scaleByTime(velY, ticks) + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                if (distanceTo(Game.player) <= 256 || screenX < 0 || screenY > 240) {
                    GameLogic.removeLayerSprite(handle);
                }
                break;
            }
            default:
                break;
        }
    }

    public void drawWorker() {
        int drawX = screenX;
        int drawY = screenY;
        switch (params[1]) {
            case 0: {
                // Phase 0 fades in over the first 256 ticks and out over the last 256. A timer of
                // 4900 gives alpha 100, a timer of 100 also gives 100, and anything in between is
                // drawn with -1.
                if (params[2] < 256) {
                    sprite.setAlpha(params[2]);
                } else if (params[2] + 256 >= 5000) {
                    sprite.setAlpha(5000 - params[2]);
                } else {
                    sprite.setAlpha(-1);
                }
                break;
            }
            case 1: {
                sprite.setAlpha(-1);
                if (distanceToPoint(Game.targetX, Game.targetY) <= 144) {
                    // Near the target, the sprite is pushed opposite its velocity, scaled by the
                    // absolute waveLookup value for 256 * timer / 1000. The product is in fixed
                    // point and is rounded back to pixels.
                    int offX = (velX + (1 << Config2.fixedShift - 1) >> Config2.fixedShift) * -(DebugConsole.waveLookup(256 * params[2] / 1000) < 0 ? -DebugConsole.waveLookup(256 * params[2] / 1000) : DebugConsole.waveLookup(256 * params[2] / 1000));
                    int offY = (velY + (1 << Config2.fixedShift - 1) >> Config2.fixedShift) * -(DebugConsole.waveLookup(256 * params[2] / 1000) < 0 ? -DebugConsole.waveLookup(256 * params[2] / 1000) : DebugConsole.waveLookup(256 * params[2] / 1000));
                    drawX += offX + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                    drawY += offY + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                }
                break;
            }
            case 3: {
                // Phase 3 moves the sprite around its spot. The angle grows with the timer, and
                // the radius factor is 8 minus timer*8/2000, with that subtrahend clamped at 0.
                // While the timer is at 0 or below, as it is from placeAt onward, the factor stays
                // 8.
                int angle = 512 * params[2] / 1000;
                int scale = 8 - (0 > params[2] * 8 / 2000 ? 0 : params[2] * 8 / 2000);
                int cosPart = scale * DebugConsole.sinLookup(angle);
                int sinPart = scale * DebugConsole.waveLookup(angle);
                drawX += cosPart + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                drawY += sinPart + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                break;
            }
            case 4: {
                // Phase 4 fades with its remaining timer, from 500 down to 0.
                sprite.setAlpha(0 > params[2] ? 0 : params[2]);
                break;
            }
            default:
                break;
        }
        sprite.moveTo(drawX, drawY);
        sprite.paint();
    }

    /**
     * Maps the remaining time (timerBase plus the timer) to a step from 0 to steps - 1, measured
     * against timerBase plus the record's entry 26. For example, 4 steps at 60% remaining gives 2,
     * a negative remaining time gives 0, and an overfull one gives 3.
     */
    public int getProgressIndex(int steps) {
        SpriteData item = Game.lookup(16, params[0]);
        int remaining = Config.timerBase + params[2];
        return 0 > (remaining * steps / (Config.timerBase + item.get(26)) < steps - 1 ? remaining * steps / (Config.timerBase + item.get(26)) : steps - 1) ? 0 : (remaining * steps / (Config.timerBase + item.get(26)) < steps - 1 ? remaining * steps / (Config.timerBase + item.get(26)) : steps - 1);
    }


    /**
     * Builds kind 9 values by slot, which initTimed reads as: 1 and 2 position, 3 layer, 4 full
     * value. So id and x give the position, value the layer and y the full value.
     */
    static Actor createFloat(int id, int x, int y, int value) {
        int[] values = new int[5];
        values[0] = nextId();
        values[1] = id;
        values[2] = x;
        values[3] = value;
        values[4] = y;
        return create(9, values);
    }

    void initTimed(int[] values) {
        uid = values[0];
        kind = 9;
        setPosition(values[1], values[2]);
        layer = values[3];
        spriteIndex = 27;
        frame = 13;
        setMoveMode(2);
        handle = GameLogic.addLayerSprite(this);
        // params holds {current value, full value}, both starting at the full value. setTimedValue
        // changes the first one.
        params = new int[]{values[4], values[4]};
        computeBoundsOnce(true);
    }

    void setTimedValue(int value) {
        params[0] = value;
    }

    void updateTimed(int ticks) {
    }

    /**
     * The bar is scaleBar(current, full, 25) wide, and its colour changes by fraction: full, above
     * half, above a third, and the rest. With a full value of 90, the values 90, 60, 40 and 30
     * each fall into a different band.
     */
    void drawTimed() {
        drawAt(Game.sprites[spriteIndex], frame, posX, posY, 0);
        int width = GameState.scaleBar(params[0], params[1], 25);
        if (params[0] == params[1]) {
            GraphicsHelper.setColor(3403264);
        } else if (params[0] > params[1] / 2) {
            GraphicsHelper.setColor(16768290);
        } else if (params[0] > params[1] / 3) {
            GraphicsHelper.setColor(16746496);
        } else {
            GraphicsHelper.setColor(13369344);
        }
        GraphicsHelper.fillCircle(screenX - 12, screenY + Config.barOffsetY, width, 3);
    }

    void removeTimed() {
        GameLogic.removeLayerSprite(handle);
    }

    /**
     * Kind 10 values are: id, position, layer 1, icon type and level.
     */
    static Actor createBurst(int type, int extra, int x, int y) {
        return create(10, new int[]{nextId(), x, y, 1, type, extra});
    }

    /**
     * Types 0 and 1 select sprite sets 106 and 57. params holds {type, level}, and the level
     * chooses the table row in setIconPhase. initByKind has already set the kind to 10 before this
     * runs.
     */
    void initIcon(int[] values) {
        params = new int[]{values[4], values[5]};
        uid = values[0];
        setPosition(values[1], values[2]);
        layer = values[3];
        setMoveMode(2);
        switch (values[4]) {
            case 0:
                spriteIndex = 106;
                break;
            case 1:
                spriteIndex = 57;
                break;
            default:
                break;
        }
        setIconPhase(0);
        handle = GameLogic.addEntity(this);
        computeBoundsOnce(true);
    }

    /**
     * Looks up the animation for the icon's type and phase. For example, type 0 at level 2 in
     * phase 0 gives frameTable[1][0] = 0 with extra 10. An entry of -1 detaches the Pauser and
     * removes the icon, as happens for type 0 in phases 2 to 4 and for type 1 in phases 2 and 3.
     * Entering phase 1 restarts the animation.
     */
    void setIconPhase(int phaseValue) {
        phase = phaseValue;
        switch (params[0]) {
            case 0: {
                attachSprite(frameTable[params[1] - 1][phase], frameDelays[phase]);
                break;
            }
            case 1: {
                attachSprite(altFrameTable[params[1] - 1][phase], altFrameDelays[phase]);
                break;
            }
            default:
                break;
        }
        if (sprite == null) {
            GameLogic.removeSprite(handle);
        } else if (phase == 1) {
            sprite.restart();
        }
    }

    /**
     * Phase 0 moves to phase 1 when its animation ends, and phase 1 holds until finishIcon is
     * called. Phases 2 and 3 lead to phase 4, which removes the icon when its animation is done.
     */
    void updateIcon(int ticks) {
        switch (phase) {
            case 0: {
                if (sprite == null || sprite.isFinished()) {
                    setIconPhase(1);
                }
                break;
            }
            case 2:
            case 3: {
                if (sprite == null || sprite.isFinished()) {
                    setIconPhase(4);
                }
                break;
            }
            case 4: {
                if (sprite == null || sprite.isFinished()) {
                    GameLogic.removeSprite(handle);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Type 1 goes straight to phase 4. Type 0 picks phase 3 with flag or phase 2 without; both are
     * -1 in frameTable, so the icon is removed at once.
     */
    void finishIcon(boolean flag) {
        if (params[0] == 1) {
            setIconPhase(4);
        } else if (flag) {
            setIconPhase(3);
        } else {
            setIconPhase(2);
        }
    }

    /**
     * Raises an icon's sort point by 9 per level, so level 2 gives 19.
     */
    int getTimingOffset() {
        return params[1] * 9 + 1;
    }

    void drawMarker() {
        if (sprite != null) {
            sprite.moveTo(screenX, screenY);
            sprite.paint();
        }
    }

    /**
     * Every kind is created as a fresh Actor.
     */
    public static Actor create(int type, int[] values) {
        Actor actor = new Actor();
        actor.initByKind(type, values);
        return actor;
    }

    /**
     * Returns every field to its empty value except uid, phase and the bounds array, which keep
     * their contents. Setting flags2 to 0 also lets computeBoundsOnce run again.
     */
    protected void reset() {
        params = null;
        sprite = null;
        kind = -1;
        posX = 0;
        posY = 0;
        layer = 0;
        velX = 0;
        velY = 0;
        screenX = 0;
        screenY = 0;
        depthKey = 0;
        flags2 = 0;
        spriteIndex = -1;
        frame = -1;
        animIndex = -1;
        colorIndex = 0;
        moveMode = -1;
        handle = -1;
        owner = null;
        slotIndex = -1;
    }

    public void configure(int[] values) {
    }

    public void handleTicks(int ticks) {
    }

    // Visibility as the frame's lists ask it (GameLogic.updateSprites): with `interact` set an actor that just
    // came into view queues its repaint.
    boolean isVisible(boolean interact) {
        return updateVisible(interact);
    }

    // What the actor does when a walker's action on it ends (MobileEntity.advanceQueued; the buildings,
    // walkers and monsters have their own) and when the event of that action reaches it.
    public void onConfig(int[] action) {
        configure(action);
    }

    public void onTick(int value) {
        handleTicks(value);
    }

    // Its animation runs (has not reached its end); it is paused (flag 16: tick skips it).
    boolean isPlaying() {
        return sprite != null && !sprite.isFinished();
    }

    boolean isPaused() {
        return hasFlag2(16);
    }

    // A combat minigame creature (kind 8) is on its way: it still moves.
    boolean isMoving() {
        return velX != 0 || velY != 0;
    }

    // The creature waits on the player's fire key (GameController.processSelectedAction): it walks up to
    // the target (phase 1) or stands placed (phase 3).
    boolean isWatching() {
        return kind == 8 && (params[1] == 1 || params[1] == 3);
    }
}
