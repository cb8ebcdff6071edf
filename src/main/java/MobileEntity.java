/**
 * A mobile world entity. Kind 0 is the player; the other kinds are driven by
 * {@link #updateAutonomous(int)}.
 *
 * <p>Handles movement along routes, per-phase animation, and the queued
 * "walk to the target, then act on it" pipeline.
 */
class MobileEntity extends Actor {
    int kind2;
    int facing;
    int previousFacing;
    long idleStart;
    long idleLimit;
    SpriteData definition;
    SpriteData overlayDef;
    SpriteData timedDef;
    Unit spawnSource;
    int retries;
    int pathIndex;
    Actor linkedEntity;
    int baseX;
    int baseY;
    boolean altRouting;
    boolean altRoutingUsed;
    boolean pendingReset;
    int routeId;
    int routeStep;
    int[] destination;
    static Pauser sequencer;
    int[] queuedAction = null;

    // ==================================================================
    // Construction & factories
    // ==================================================================

    public MobileEntity(final int n, final int kind, final int n2, final int n3, final int[] array) {
        super();
        this.reset();
        this.kind = 1;
        this.kind2 = kind;
        this.uid = n;
        this.layer = 1;
        this.setPositionAndTile(GameLogic.tileToScreenCenter(n2, n3) << Config2.fixedShift, GameLogic.screenYFromTile(n2, n3) << Config2.fixedShift);
        this.phase = 0;
        this.routeId = -1;
        this.routeStep = -1;
        this.destination = new int[] { -1, -1 };
        this.definition = ((array != null && array[4] > -1) ? Game.lookup(9, array[4]) : null);
        if (this.definition != null && this.definition.get(2) > -1) {
            this.spriteIndex = this.definition.get(2);
        }
        else {
            this.spriteIndex = ((array == null) ? -1 : array[0]);
        }
        if (this.definition != null && this.definition.get(5) > -1) {
            this.animIndex = this.definition.get(5);
        }
        else {
            this.animIndex = ((array == null) ? -1 : array[2]);
        }
        if (this.definition != null && this.definition.get(3) > -1) {
            this.colorIndex = this.definition.get(3);
        }
        else {
            this.colorIndex = ((array == null) ? -1 : array[3]);
        }
        this.attachAnim(this.spriteIndex, this.animIndex, -1, false);
        this.setMoveMode(2);
        this.computeBoundsOnce(true);
        this.handle = GameLogic.addEntity(this);
        this.setFacing((this.kind2 == 0) ? 96 : 0);
        this.previousFacing = -1;
        this.idleStart = 0L;
        this.idleLimit = 0L;
        this.altRouting = false;
        this.altRoutingUsed = false;
        this.pendingReset = false;
        this.layoutSprites();
        this.overlayDef = null;
        if (Game.eventActive && this.definition != null && this.definition.matchesGroup(995)) {
            this.setTimedDefault(Game.lookup(14, Game.eventGroup));
        }
        else {
            this.timedDef = null;
        }
        this.setTileHighlight(true);
        if ((this.kind2 == 1 || this.kind2 == 2) && this.linkedEntity == null) {
            this.linkedEntity = Actor.createAura(72, 0, 0, this);
        }
        this.retries = 5;
        this.pathIndex = -1;
        if (this.kind2 == 0) {
            MobileEntity.sequencer = new Pauser();
        }
    }

    public static MobileEntity create(final int n, final int n2, final int n3, final int n4, final int[] array) {
        MobileEntity instance = null;
        if (array != null && array[4] > -1) {
            final SpriteData unit = Game.lookup(9, array[4]);
            if (unit != null) {
                array[4] = unit.group;
                instance = new MobileEntity(n, n2, n3, n4, array);
                if (unit.group == 995) {
                    instance.setFacing(32);
                }
                else {
                    instance.setFacing(96);
                }
            }
        }
        return instance;
    }

    /**
     * Releases what this entity holds: optionally shows its info and clears
     * its tile highlight, then drops the linked aura and frees its audio
     * handle.
     */
    public void release(final boolean b, final boolean b2) {
        if (b) {
            this.showInfo();
        }
        if (b2) {
            this.setTileHighlight(false);
        }
        this.setLinkedState(-1);
        this.linkedEntity = null;
        GameLogic.removeSprite(this.handle);
    }

    // ==================================================================
    // Linked aura / state helpers
    // ==================================================================

    public void setLinkedState(final int n) {
        if (n > -1) {
            if (this.linkedEntity.handle < 0) {
                this.linkedEntity.registerHandle();
            }
            this.linkedEntity.attachSprite(n, -1);
            if (!Actor.isGaugeKind(n) && !Actor.isCountKind(n)) {
                this.linkedEntity.sprite.restart();
            }
        }
        else if (this.linkedEntity != null) {
            if (this.linkedEntity.handle >= 0) {
                this.linkedEntity.releaseHandle();
            }
            this.linkedEntity.attachSprite(-1, -1);
        }
    }

    // ==================================================================
    // Phase machine
    //   isState/setState2, getStateAnimation/applyState.
    // ==================================================================

    public boolean isState(final int n) {
        return this.phase == n;
    }

    public void setState2(final int n) {
        boolean reinitHard = false;
        boolean includeDirection = true;
        switch (n) {
            case 4: {
                includeDirection = false;
                break;
            }
            case 3: {
                includeDirection = false;
                break;
            }
            case 7: {
                includeDirection = false;
                break;
            }
            case 0: {
                includeDirection = false;
                break;
            }
            case 2: {
                includeDirection = false;
                reinitHard = true;
                break;
            }
            case 50: {
                this.setFacing(0);
                break;
            }
        }
        this.phase = n;
        this.applyState(this.phase, includeDirection, reinitHard);
    }

    /**
     * Per-phase animation lookup. Pure: returns [animCode, playbackFlag].
     */
    public int[] getStateAnimation(final int n, final int n2) {
        int n3 = -1;
        int n4 = -1;
        switch (n) {
            case 0: {
                n3 = 2;
                break;
            }
            case 1: {
                n3 = 16;
                break;
            }
            case 2: {
                n3 = 2;
                break;
            }
            case 3: {
                n3 = 0;
                n4 = 1;
                break;
            }
            case 4: {
                n3 = 1;
                n4 = 1;
                break;
            }
            case 7: {
                n3 = 2;
                break;
            }
            case 100: {
                n3 = 0;
                break;
            }
            case 101: {
                n3 = 104;
                n4 = 1;
                break;
            }
            case 102: {
                n3 = 108;
                n4 = 1;
                break;
            }
            case 103: {
                n3 = 84;
                break;
            }
            case 50: {
                n3 = 28;
                break;
            }
            case 51: {
                n3 = 32;
                n4 = 1;
                break;
            }
            case 52: {
                n3 = 60;
                break;
            }
            case 53: {
                n3 = 36;
                n4 = 1;
                break;
            }
        }
        return new int[] { n3, n4 };
    }

    /**
     * Look up the per-phase animation via {@link #getStateAnimation(int,int)}
     * and apply it to the sprite.
     */
    public void applyState(final int n, final boolean b, final boolean b2) {
        final int[] stateAnimation = this.getStateAnimation(n, this.facing);
        final int n2 = stateAnimation[0];
        final int n3 = stateAnimation[1];
        if (n2 > -1) {
            final int n4 = b ? (n2 + this.scale(this.facing, 4)) : n2;
            if (b2) {
                this.sprite.setAnimation(-1, -1);
            }
            this.sprite.setAnimation(n4, n3);
        }
    }

    int scale(final int n, final int n2) {
        return n * n2 / 256;
    }

    // ==================================================================
    // Tick dispatch
    // ==================================================================

    public void tick(final int n) {
        if (this.kind2 == 0) {
            if (GameLogic2.isNotBlocked()) {
                if (Game.gameMode == 0) {
                    this.updateNormal(n);
                }
                else if (Game.gameMode == 1) {
                    this.updateSpecialA(n);
                }
                else if (Game.gameMode == 2) {
                    this.updateSpecialB(n);
                }
            }
            else {
                this.stepWalk(n);
            }
        }
        else {
            this.updateAutonomous(n);
        }
        if (this.linkedEntity != null) {
            this.linkedEntity.snapToTarget();
        }
    }

    // ------------------------------------------------------------------
    // Tick dispatch — sub-routines: stepWalk, updateNormal,
    // updateSpecialA, updateSpecialB.
    // ------------------------------------------------------------------

    /**
     * Player movement outside the special modes: follow the route until the
     * destination is reached, then advance any queued action.
     */
    public void stepWalk(final int n) {
        if (!this.isRouting() && ((this.destination[0] < 0 || this.posX == this.destination[0]) && (this.destination[1] < 0 || this.posY == this.destination[1]))) {
            if (this.hasQueuedAction()) {
                this.advanceQueued(n);
            }
        }
        else {
            this.moveAlongRoute(false, n);
        }
        this.updateSprites(n);
    }

    /**
     * Player tick in mode 0: walking and the two attack phases.
     */
    public void updateNormal(final int n) {
        this.sprite.update(n);
        switch (this.phase) {
            case 3: {
                if (this.sprite.isFinished()) {
                    if (GameLogic2.hasPendingAttack()) {
                        this.setState2(4);
                        break;
                    }
                    this.setState2(0);
                    break;
                }
                break;
            }
            case 4: {
                if (this.sprite.isFinished()) {
                    this.setState2(0);
                    break;
                }
                break;
            }
            case 1: {
                if (!this.isRouting() && ((this.destination[0] < 0 || this.posX == this.destination[0]) && (this.destination[1] < 0 || this.posY == this.destination[1]))) {
                    this.setState2(0);
                    break;
                }
                this.moveAlongRoute(true, n);
                this.applyState(this.phase, false, false);
                MobileEntity.sequencer.update(n);
                break;
            }
        }
    }

    /**
     * Player tick in mode 1: returns to phase 50 once the current animation
     * ends.
     */
    public void updateSpecialA(final int n) {
        this.sprite.update(n);
        switch (this.phase) {
            case 51: {
                if (this.sprite.isFinished()) {
                    this.setState2(50);
                    GameController.setTargetPosition(Game.touchWorldX, Game.touchWorldY);
                    break;
                }
                break;
            }
            case 53: {
                if (this.sprite.isFinished()) {
                    this.setState2(50);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Player tick in mode 2: plays phase 101, then 102, then settles in 100.
     */
    public void updateSpecialB(final int n) {
        this.sprite.update(n);
        switch (this.phase) {
            case 101: {
                if (this.sprite.isFinished()) {
                    this.setState2(102);
                    break;
                }
                break;
            }
            case 102: {
                if (this.sprite.isFinished()) {
                    this.setState2(100);
                    break;
                }
                break;
            }
        }
    }

    // ==================================================================
    // Autonomous driver — updateAutonomous + isActionable +
    // tryTriggerTimedEvent. Drives movement and animation for the
    // non-player kinds.
    // ==================================================================

    public boolean isActionable() {
        return (this.phase == 0 || this.phase == 1) && GameLogic2.hasPendingAttack() && Game.selectedSpawn == -1;
    }

    /**
     * Per-frame update for the non-player kinds: tries to fire a timed
     * event, advances the route, runs queued actions and updates animation.
     */
    public void updateAutonomous(final int n) {
        if (this.timedDef != null && this.tryTriggerTimedEvent(n)) {
            return;
        }
        if (this.routeId < 0 && ((this.destination[0] < 0 || this.posX == this.destination[0]) && (this.destination[1] < 0 || this.posY == this.destination[1]))) {
            if (this.hasQueuedAction()) {
                this.phase = 2;
                this.advanceQueued(n);
            }
            else if (this.kind2 == 3) {
                if (this.retries > 0) {
                    GameLogic2.assignActionTarget(this);
                }
                else {
                    this.release(true, true);
                }
            }
        }
        else {
            this.phase = 1;
            this.moveAlongRoute(false, n);
        }
        if (this.kind2 == 3) {
            this.updateSprites(n);
        }
        else {
            this.updateAnimation(n);
        }
        if (this.hasSlotSprite()) {
            for (int i = 0; i < Actor.spriteSlots[this.slotIndex].length; ++i) {
                if (Actor.spriteSlots[this.slotIndex] != null) {
                    Actor.spriteSlots[this.slotIndex][i].update(n);
                }
            }
        }
    }

    /**
     * Advances the timed-event clock; when it runs out, releases this entity,
     * spawns a unit near its tile and returns true.
     */
    public boolean tryTriggerTimedEvent(final int n) {
        if (Game.eventActive && this.definition != null && this.definition.matchesGroup(995)) {
            return false;
        }
        this.idleStart = GameState.currentTimeOffset(this.idleStart, n);
        if (this.idleStart < this.idleLimit) {
            return false;
        }
        if (this.spawnSource != null) {
            this.spawnSource.loseVisitor();
        }
        int n2 = -1;
        for (int i = 0; i < Game.primaryGroups.length; ++i) {
            if (this.definition.group == Game.primaryGroups[i]) {
                n2 = DebugConsole.randomInRange(14633, 14648);
                break;
            }
        }
        if (n2 == -1) {
            for (int j = 0; j < Game.secondaryGroups.length; ++j) {
                if (this.definition.group == Game.secondaryGroups[j]) {
                    n2 = DebugConsole.randomInRange(14648, 14663);
                    break;
                }
            }
        }
        final int n3 = (int)(GameState.getTimestamp() / 86400000L);
        final int value = this.timedDef.get(5);
        final int randomInRange = DebugConsole.randomInRange(2157, 2166);
        this.release(true, true);
        int posX = this.posX;
        int posY = this.posY;
        if (QuestManager.hasCollisionFlag(GameLogic.screenToTileCol(this.posX, this.posY), GameLogic.screenToRow(this.posX, this.posY), 95)) {
            final int[] nearTile = Game.findTileNear(this.getTileIndex(), 95);
            if (nearTile != null) {
                posX = GameLogic.tileToScreenX(nearTile[0], nearTile[1]);
                posY = GameLogic.tileToScreenY(nearTile[0], nearTile[1]);
            }
            else {
                posX = (posY = -1);
            }
        }
        if (posX > 0 && posY > 0) {
            Unit.createFrom(this.uid, posX, posY, 3, 1293, 0, false).setValues(n2, n3, value, randomInRange);
        }
        GameController.removeHero(this);
        Audio.playSound(35, false);
        return true;
    }

    /**
     * True for kinds other than 0 and 3.
     */
    public boolean canInteract() {
        return this.kind2 != 0 && this.kind2 != 3;
    }

    /**
     * True when this entity's tile carries collision flag 4.
     */
    public boolean canOccupyHere() {
        return Game.isAreaBlocked(GameLogic.screenToTileCol(this.posX, this.posY), GameLogic.screenToRow(this.posX, this.posY), 1, 1, 4);
    }

    /**
     * True when the current position is in bounds and its tile has none of
     * the 0x5E collision flags.
     */
    public boolean isBlockedHere() {
        return QuestManager.isTileInBounds(this.posX, this.posY) && (QuestManager.getCollisionFlags(GameLogic.screenToTileCol(this.posX, this.posY), GameLogic.screenToRow(this.posX, this.posY)) & 0x5E) == 0x0;
    }

    // ==================================================================
    // Rendering
    // ==================================================================

    public void render() {
        if (this.spriteIndex != 127) {
            GraphicsHelper.setColor(5663244);
            GraphicsHelper.drawArc(Actor.toScreenX(this.posX - 12), Actor.toScreenY(this.posY + 4), 20, 10, 0, 360);
        }
        if (Game.screen == 2 && Game.selectedActor == this) {
            final int n = (this.isBlockedHere() ? 65280 : 16711680);
            GameState.drawTexturedQuad(this.posX, this.posY, 1, 1, 0, 0, 5, n);
            GameState.drawFrameCorners(this.posX, this.posY, 1, 1, 0, 0);
        }
        if (this.sprite != null && this.animIndex > -1) {
            this.sprite.setPosition(this.screenX, this.screenY);
            this.sprite.setPalette(this.colorIndex);
            this.sprite.draw();
        }
        else if (this.spriteIndex >= 0) {
            this.drawAtScreen(Game.sprites[this.spriteIndex], this.frame, this.screenX, this.screenY, 0, false);
        }
        else {
            GraphicsHelper.setColor(12648430);
            GraphicsHelper.fillCircle(this.screenX - 32, this.screenY - 96, 64, 96);
        }
        if (this.hasSlotSprite()) {
            this.drawChainTip(1, 1);
        }
        if (GameLogic2.isNotBlocked() && Game.gameMode == 0) {}
    }

    // ==================================================================
    // Movement & targeting
    //   setFacing, faceToward, walkToPoint/tryWalkTo.
    // ==================================================================

    public void setFacing(final int n) {
        this.previousFacing = this.facing;
        this.facing = n;
    }

    public void randomizeFacing() {
        switch (DebugConsole.randomInRange(0, 5)) {
            case 0: {
                this.setFacing(32);
                break;
            }
            case 1: {
                this.setFacing(96);
                break;
            }
            case 2: {
                this.setFacing(160);
                break;
            }
            case 3: {
                this.setFacing(224);
                break;
            }
        }
    }

    public void faceToward(final int n, final int n2) {
        this.setFacing(32 + MathResourceUtil.lookupAngle(n - GameLogic.screenToTileCol(this.posX, this.posY) << Config2.fixedShift, n2 - GameLogic.screenToRow(this.posX, this.posY) << Config2.fixedShift) & 0xFF);
    }

    public boolean walkToPoint(final int n, final int n2) {
        return this.tryWalkTo(GameLogic.screenToTileCol(Actor.toWorldX(n), Actor.toWorldY(n2)), GameLogic.screenToRow(Actor.toWorldX(n), Actor.toWorldY(n2)));
    }

    public boolean tryWalkTo(final int n, final int n2) {
        if (this.isWalkable(n, n2)) {
            final int[] b = Game.newAction(this, 1);
            b[2] = n;
            b[3] = n2;
            return true;
        }
        return false;
    }

    // ==================================================================
    // Action pathing
    //   findApproachTile            — pick a free tile next to a target
    //   findFreeTileX/Y             — searches below / to the right
    //   findFreeTileFallback        — search above when both fail
    //   planInteraction, planDefault, planItemAction, planPlayerAction,
    //   planObjectAction            — build action records
    // ==================================================================

    public boolean isInteractType(final int n) {
        switch (n) {
            case 5:
            case 10:
            case 53:
            case 59: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public boolean isWalkable(final int n, final int n2) {
        return (QuestManager.getCollisionFlags(n, n2) & 0x5E) == 0x0;
    }

    /**
     * Picks a free tile next to the target's footprint: below or to the
     * right, whichever has the shorter path, then above; falls back to this
     * entity's own tile.
     */
    public int[] findApproachTile(final Actor actor) {
        int screenToTileCol = -1;
        int screenToRow = -1;
        int n = -1;
        int n2 = -1;
        boolean b = false;
        if (actor.kind == 0) {
            final Unit unit = (Unit)actor;
            screenToTileCol = GameLogic.screenToTileCol(unit.posX, unit.posY);
            screenToRow = GameLogic.screenToRow(unit.posX, unit.posY);
            n = unit.template.get(13);
            n2 = unit.template.get(12);
            b = this.isInteractType(unit.getIconId());
        }
        else if (actor.kind == 1) {
            final MobileEntity entity = (MobileEntity)actor;
            screenToTileCol = GameLogic.screenToTileCol(entity.posX, entity.posY);
            screenToRow = GameLogic.screenToRow(entity.posX, entity.posY);
            n = 1;
            n2 = 1;
        }
        else if (actor.kind == 7) {
            final MonsterSprite monsterSprite = (MonsterSprite)actor;
            screenToTileCol = GameLogic.screenToTileCol(monsterSprite.posX, monsterSprite.posY);
            screenToRow = GameLogic.screenToRow(monsterSprite.posX, monsterSprite.posY);
            n = 1;
            n2 = 1;
        }
        int[] array = null;
        int[] array2 = null;
        final int[] array3 = null;
        int n3 = Integer.MAX_VALUE;
        int n4 = Integer.MAX_VALUE;
        int n5 = 0;
        try {
            array = this.findFreeTileX(screenToTileCol, screenToRow, n, n2, b, this.altRouting);
        }
        catch (Exception ex) {}
        if (array != null) {
            n3 = GameState.tileMap.getNodeCount();
        }
        try {
            array2 = this.findFreeTileY(screenToTileCol, screenToRow, n, n2, b, this.altRouting);
        }
        catch (Exception ex2) {}
        if (array2 != null) {
            n4 = GameState.tileMap.getNodeCount();
        }
        if (array == null && array2 == null) {
            array = this.findFreeTileX(screenToTileCol, screenToRow, n, n2, b, true);
            if (array != null) {
                n3 = GameState.tileMap.getNodeCount();
            }
            array2 = this.findFreeTileY(screenToTileCol, screenToRow, n, n2, b, true);
            if (array2 != null) {
                n4 = GameState.tileMap.getNodeCount();
            }
        }
        int[] array6;
        if (n3 <= n4) {
            array6 = array;
        }
        else {
            array6 = array2;
        }
        if (array6 == null) {
            array6 = this.findFreeTileFallback(screenToTileCol, screenToRow, n, n2, this.altRouting);
        }
        if (array6 == null) {
            array6 = new int[2];
            array6[0] = GameLogic.screenToTileCol(this.posX, this.posY);
            array6[1] = GameLogic.screenToRow(this.posX, this.posY);
        }
        return array6;
    }

    int[] findFreeTileX(final int n, final int n2, final int n3, final int n4, final boolean b, final boolean b2) {
        final int n5 = (n3 / 2 == 0) ? 1 : (n3 / 2);
        int n6 = n + (n3 >> 1);
        final int[] array = new int[2];
        boolean b3 = false;
        int n8 = n5;
        if (b) {
            n8 = 1;
            n6 = n;
        }
        int n9 = b2 ? 4 : 94;
        if (!b2 && this.kind2 == 0) {
            n9 &= ~0x40;
        }
        if (!b) {
            final int n10 = n2 + n4;
            final boolean[] array2 = new boolean[n3];
            for (int i = 0; i < n3; ++i) {
                array2[i] = !QuestManager.hasCollisionFlag(n + i, n10, n9);
            }
            for (int j = 0; j < n8 + 1; ++j) {
                if (n6 + j >= n && n6 + j < n + n3 && array2[n6 + j - n] && this.isPathClear(n6 + j, n10, n9)) {
                    array[0] = n6 + j;
                    array[1] = n10;
                    b3 = true;
                    break;
                }
                if (n6 - j >= n && n6 - j < n + n3 && array2[n6 - j - n] && this.isPathClear(n6 - j, n10, n9)) {
                    array[0] = n6 - j;
                    array[1] = n10;
                    b3 = true;
                    break;
                }
            }
        }
        else if (!QuestManager.hasCollisionFlag(n6, n2 + n4, n9) && this.isPathClear(n6, n2 + n4, n9)) {
            array[0] = n6;
            array[1] = n2 + n4;
            b3 = true;
        }
        else {
            for (int k = 1; k <= n8; ++k) {
                if (!QuestManager.hasCollisionFlag(n6 - k, n2 + n4, n9) && this.isPathClear(n6 - k, n2 + n4, n9)) {
                    array[0] = n6 - k;
                    array[1] = n2 + n4;
                    b3 = true;
                    break;
                }
                if (!QuestManager.hasCollisionFlag(n6 + k, n2 + n4, n9) && this.isPathClear(n6 + k, n2 + n4, n9)) {
                    array[0] = n6 + k;
                    array[1] = n2 + n4;
                    b3 = true;
                    break;
                }
            }
        }
        return b3 ? array : null;
    }

    int[] findFreeTileY(final int n, final int n2, final int n3, final int n4, final boolean b, final boolean b2) {
        final int n5 = (n4 / 2 == 0) ? 1 : (n4 / 2);
        int n6 = n2 + (n4 >> 1);
        final int[] array = new int[2];
        boolean b3 = false;
        int n7 = n5;
        if (b) {
            n7 = 1;
            n6 = n2;
        }
        int n8 = b2 ? 4 : 94;
        if (!b2 && this.kind2 == 0) {
            n8 &= ~0x40;
        }
        if (!b) {
            final int n9 = n + n3;
            final boolean[] array2 = new boolean[n4];
            for (int i = 0; i < n4; ++i) {
                array2[i] = !QuestManager.hasCollisionFlag(n9, n2 + i, n8);
            }
            for (int j = 0; j < n7 + 1; ++j) {
                if (n6 + j >= n2 && n6 + j < n2 + n4 && array2[n6 + j - n2] && this.isPathClear(n9, n6 + j, n8)) {
                    array[0] = n9;
                    array[1] = n6 + j;
                    b3 = true;
                    break;
                }
                if (n6 - j >= n2 && n6 - j < n2 + n4 && array2[n6 - j - n2] && this.isPathClear(n9, n6 - j, n8)) {
                    array[0] = n9;
                    array[1] = n6 - j;
                    b3 = true;
                    break;
                }
            }
        }
        else if (!QuestManager.hasCollisionFlag(n + n3, n6, n8) && this.isPathClear(n + n3, n6, n8)) {
            array[0] = n + n3;
            array[1] = n6;
            b3 = true;
        }
        else {
            for (int k = 1; k <= n7; ++k) {
                if (!QuestManager.hasCollisionFlag(n + n3, n6 - k, n8) && this.isPathClear(n + n3, n6 - k, n8)) {
                    array[0] = n + n3;
                    array[1] = n6 - k;
                    b3 = true;
                    break;
                }
                if (!QuestManager.hasCollisionFlag(n + n3, n6 + k, n8) && this.isPathClear(n + n3, n6 + k, n8)) {
                    array[0] = n + n3;
                    array[1] = n6 + k;
                    b3 = true;
                    break;
                }
            }
        }
        return b3 ? array : null;
    }

    int[] findFreeTileFallback(final int n, final int n2, final int n3, final int n4, final boolean b) {
        final int n5 = (n3 / 2 == 0) ? 1 : (n3 / 2);
        int n6 = n + (n3 >> 1);
        final int[] array = new int[2];
        boolean b2 = false;
        int n8 = b ? 4 : 94;
        if (!b && this.kind2 == 0) {
            n8 &= ~0x40;
        }
        final int n9 = n2 - 1;
        final boolean[] array2 = new boolean[n3];
        for (int i = 0; i < n3; ++i) {
            array2[i] = !QuestManager.hasCollisionFlag(n + i, n9, n8);
        }
        for (int j = 0; j < n5 + 1; ++j) {
            if (n6 + j >= n && n6 + j < n + n3 && array2[n6 + j - n] && this.isPathClear(n6 + j, n9, n8)) {
                array[0] = n6 + j;
                array[1] = n9;
                b2 = true;
                break;
            }
            if (n6 - j >= n && n6 - j < n + n3 && array2[n6 - j - n] && this.isPathClear(n6 - j, n9, n8)) {
                array[0] = n6 - j;
                array[1] = n9;
                b2 = true;
                break;
            }
        }
        if (b2) {
            return array;
        }
        if (!b) {
            return this.findFreeTileFallback(n, n2, n3, n4, true);
        }
        return null;
    }
    // ==================================================================
    // Turn-planner and submit (per-kind helpers)
    // ==================================================================

    /**
     * Plan an interaction with a {@link Unit}: walk to its approach tile and
     * queue the action given by the unit's kind cost; when there is none
     * (-100), finish the unit at once.
     */
    public void planInteraction(final Unit unit) {
        final int kindCost = unit.getKindCost();
        if (kindCost != -100) {
            final int[] approachTile = this.findApproachTile(unit);
            final int[] b = Game.newAction(this, kindCost);
            b[2] = approachTile[0];
            b[3] = approachTile[1];
            b[4] = ((unit.posX <= GameLogic.tileToScreenX(approachTile[0], approachTile[1])) ? 128 : 0);
            b[5] = 0;
            b[6] = unit.handle;
            b[7] = 0;
            b[8] = unit.getBonus(kindCost);
            b[10] = unit.template.type;
            b[11] = unit.template.group;
            unit.owner = b;
            unit.slotIndex = Actor.allocSlot(unit.getLayer());
        }
        else {
            if (unit.hasFlag3(1024)) {
                unit.clearFlag2(1024);
            }
            else {
                QuestFlow.consume(unit.template);
            }
            if (unit.hasFlag3(2048)) {
                unit.clearFlag2(2048);
                Game.grantItem(unit.template, 1);
            }
            unit.onTick(11);
            Game.postEvent(628, unit.template);
        }
    }

    /**
     * Plan a default interaction with a {@link Unit}.
     */
    public void planDefault(final Unit unit) {
        this.planItemAction(unit, 0);
    }

    public void planItemAction(final Unit unit, final int n) {
        final int[] approachTile = this.findApproachTile(unit);
        if (approachTile == null) {
            return;
        }
        int n2 = unit.getIconId();
        if (n2 == -100 || n2 == 0) {
            return;
        }
        Game.lastTargetX = unit.posX;
        Game.lastTargetY = unit.posY;
        if (!QuestManager.isEnabled(n2)) {
            approachTile[0] = GameLogic.screenToTileCol(this.posX, this.posY);
            approachTile[1] = GameLogic.screenToRow(this.posX, this.posY);
        }
        if ((n & 0x2) == 0x0) {
            if (n2 == 7) {
                if (unit.hasPendingInput()) {
                    n2 = -6;
                }
            }
            else if (n2 == 60 || n2 == 87) {
                n2 = -8;
            }
        }
        final int[] b = Game.newAction(this, n2);
        b[2] = approachTile[0];
        b[3] = approachTile[1];
        b[4] = ((unit.posX <= GameLogic.tileToScreenX(approachTile[0], approachTile[1])) ? 128 : 0);
        b[5] = 0;
        b[6] = unit.handle;
        b[7] = 0;
        b[8] = unit.getBonus(n2);
        b[9] = n;
        if (unit.getIconId() == 28) {
            b[10] = Game.heldUnit.template.type;
            b[11] = Game.heldUnit.template.group;
        }
        else {
            b[10] = unit.template.type;
            b[11] = unit.template.group;
        }
        unit.owner = b;
        unit.slotIndex = Actor.allocSlot(unit.getLayer());
        if (GameState.tileMap.getNodeCount() > 0) {
            Audio.playSound(25, false);
        }
    }

    /**
     * Queues an action against another {@link MobileEntity}.
     */
    public void planPlayerAction(final MobileEntity mobileEntity, final int n) {
        final int[] approachTile = this.findApproachTile(mobileEntity);
        if (approachTile == null) {
            return;
        }
        final int linkedKind = mobileEntity.getLinkedKind();
        if (linkedKind == -100 || linkedKind == 0) {
            return;
        }
        if (!QuestManager.isEnabled(linkedKind)) {
            approachTile[0] = GameLogic.screenToTileCol(this.posX, this.posY);
            approachTile[1] = GameLogic.screenToRow(this.posX, this.posY);
        }
        final int[] b = Game.newAction(this, linkedKind);
        b[2] = approachTile[0];
        b[3] = approachTile[1];
        b[4] = ((mobileEntity.posX <= GameLogic.tileToScreenX(approachTile[0], approachTile[1])) ? 128 : 0);
        b[5] = mobileEntity.kind;
        b[6] = mobileEntity.handle;
        b[7] = 0;
        b[8] = mobileEntity.getPriority(linkedKind);
        b[9] = n;
        b[10] = mobileEntity.definition.type;
        b[11] = mobileEntity.definition.group;
        mobileEntity.owner = b;
        mobileEntity.slotIndex = Actor.allocSlot(mobileEntity.getLayer());
        if (GameState.tileMap.getNodeCount() > 0) {
            Audio.playSound(25, false);
        }
    }

    /**
     * Queues an action against a {@link MonsterSprite}.
     */
    public void planObjectAction(final MonsterSprite monsterSprite, final int n) {
        final int[] approachTile = this.findApproachTile(monsterSprite);
        if (approachTile == null) {
            return;
        }
        final int size = monsterSprite.getSize();
        if (size == -100 || size == 0) {
            Audio.playSound(25, false);
            return;
        }
        if (!QuestManager.isEnabled(size)) {
            approachTile[0] = GameLogic.screenToTileCol(this.posX, this.posY);
            approachTile[1] = GameLogic.screenToRow(this.posX, this.posY);
        }
        final int[] b = Game.newAction(this, size);
        b[2] = approachTile[0];
        b[3] = approachTile[1];
        b[4] = ((monsterSprite.posX <= GameLogic.tileToScreenX(approachTile[0], approachTile[1])) ? 128 : 0);
        b[5] = monsterSprite.kind;
        b[6] = monsterSprite.handle;
        b[7] = 0;
        b[8] = 0;
        b[9] = n;
        b[10] = monsterSprite.spriteData.type;
        b[11] = monsterSprite.spriteData.group;
        monsterSprite.owner = b;
        monsterSprite.slotIndex = Actor.allocSlot(monsterSprite.getLayer());
        Audio.playSound(25, false);
        Audio.playSound(25, false);
    }
    // ==================================================================
    // Bubble interactions, timed defaults, overlays
    //   interact, getLinkedKind, onConfig/clearAction,
    //   setTimedDefault/setTimedDef, setOverlay.
    // ==================================================================

    /**
     * Opens the menu for this entity when it has a timed or overlay
     * definition and no action is pending on it.
     */
    public void interact() {
        if (QuestFlow.isCurrentKey(this) && this.owner == null) {
            if (this.timedDef != null) {
                Game.menu.open(this, 0);
            }
            else if (this.overlayDef != null) {
                Game.menu.open(this, 0);
            }
        }
    }

    /**
     * The action id for this entity's bubble: 61 with a timed definition,
     * -4 with an overlay, else 0.
     */
    public int getLinkedKind() {
        if (this.timedDef != null) {
            return 61;
        }
        if (this.overlayDef != null) {
            return -4;
        }
        return 0;
    }

    /**
     * Completes an action on this entity; see {@link #clearAction(int[])}.
     */
    public void onConfig(final int[] array) {
        this.clearAction(array);
    }

    /**
     * Posts event 23, resolves the timed or overlay definition and drops the
     * pending action.
     */
    public void clearAction(final int[] array) {
        Game.postEvent(23, this);
        if (this.timedDef != null) {
            Game.activeEntity = this;
            GameLogic.checkFlag(2);
            GameLogic.setNextState(6);
            GameController.removeHero(this);
        }
        else if (this.overlayDef != null) {
            QuestManager.activateQuestIfReady(this.overlayDef);
            this.overlayDef = null;
        }
        this.owner = null;
    }

    public void setTimedDefault(final SpriteData spriteData) {
        this.setTimedDef(spriteData, null);
    }

    /**
     * Set / clear this entity's timed-event definition.
     * @param timedDef the event definition, or null to clear
     * @param spawnSource the unit that spawned this event, or null
     */
    public void setTimedDef(final SpriteData timedDef, final Unit spawnSource) {
        if (timedDef == null) {
            if (this.timedDef != null) {
                this.phase = 4;
                this.timedDef = null;
                this.idleLimit = 0L;
                this.idleStart = 0L;
                if (this.spawnSource != null) {
                    this.spawnSource.adjustStock(1);
                    this.spawnSource.setGroup((MobileEntity) null);
                    this.spawnSource = null;
                }
                GameController.removeHero(this);
            }
        }
        else {
            this.phase = 3;
            this.timedDef = timedDef;
            this.idleStart = GameState.getTimestamp();
            this.idleLimit = Game.scaleTime(this.timedDef.get(12) * 60000);
            this.spawnSource = spawnSource;
            if (!timedDef.matchesGroup(Game.eventGroup)) {
                GameController.addHero(this);
            }
        }
    }

    /**
     * Attach (or detach) the overlay definition.
     */
    public void setOverlay(final SpriteData overlayDef) {
        this.overlayDef = overlayDef;
    }
    // ==================================================================
    // Animation (per-kind driver, linked-aura visibility)
    //   updateSprites    — used for the player and kind 3
    //   updateAnimation  — used for the other kinds
    // ==================================================================

    /**
     * Sets or clears this entity's collision bits on its tile.
     */
    public void setTileHighlight(final boolean b) {
        final int n = (this.kind2 == 0) ? 64 : 8;
        if (b) {
            QuestManager.setCollisionBitsRaw(GameLogic.screenToTileCol(this.posX, this.posY), GameLogic.screenToRow(this.posX, this.posY), 1, 1, n);
        }
        else {
            QuestManager.setCollisionBits(GameLogic.screenToTileCol(this.posX, this.posY), GameLogic.screenToRow(this.posX, this.posY), 1, 1, n);
        }
    }

    public int getTileIndex() {
        return GameLogic.tileIndexAt(this.posX, this.posY);
    }

    public boolean isTileFlagged() {
        return GameLogic.isTileAvailable(this.getTileIndex());
    }

    /**
     * Sets the walk or action animation for the current facing and advances
     * the sprites.
     */
    public void updateSprites(final int n) {
        int n2 = 0;
        int n3 = -1;
        if (this.routeId >= 0) {
            n2 = 4;
        }
        else if (this.hasQueuedAction()) {
            if (this.kind2 == 3) {
                n2 = this.getAnimForPlayer();
            }
            else {
                n2 = this.getAnimForAction();
            }
        }
        this.sprite.setAnimation(n2 + this.scale(this.facing, 4), n3);
        this.sprite.update(n);
        if (this.kind2 == 0) {
            MobileEntity.sequencer.update(n);
        }
    }

    public void updateAnimation(final int n) {
        int n2 = -1;
        int n3 = -1;
        int n4 = (this.overlayDef != null) ? 8 : -1;
        if (this.sprite == null) {
            return;
        }
        this.sprite.update(n);
        if (this.phase == 4 && (this.sprite.isFinished() || !QuestFlow.isSpecialTutorial())) {
            this.phase = 0;
        }
        if (this.definition == null) {
            switch (this.phase) {
                case 0: {
                    n2 = 0;
                    break;
                }
                case 1: {
                    n2 = 4;
                    break;
                }
            }
        }
        else {
            switch (this.phase) {
                case 0: {
                    this.sprite.getAnimation();
                    n2 = this.definition.get(5);
                    break;
                }
                case 4: {
                    n2 = this.definition.get(8);
                    if (!Game.eventActive) {
                        n3 = 2;
                        break;
                    }
                    break;
                }
                case 3: {
                    n2 = this.definition.get(7);
                    n4 = (GameController.containsHero(this) || this.timedDef.matchesGroup(Game.eventGroup)) ? 7 : 16;
                    break;
                }
                case 1: {
                    n2 = this.definition.get(6);
                    break;
                }
            }
        }
        if (n2 > -1 && (n2 != this.sprite.getAnimation() || this.facing != this.previousFacing)) {
            this.sprite.setAnimation(n2 + this.scale(this.facing, 4), n3);
        }
        if (this.linkedEntity != null) {
            if (n4 > -1) {
                if (this.linkedEntity.handle < 0) {
                    this.linkedEntity.registerHandle();
                }
                this.linkedEntity.snapToTarget();
                this.linkedEntity.attachSprite(n4, -1);
            }
            else if (this.linkedEntity.handle >= 0) {
                this.linkedEntity.releaseHandle();
            }
        }
    }

    // ==================================================================
    // Route step & queued action resolution
    //   isRouting/startRoute/stopRoute, advanceRoute/endRoute,
    //   moveAlongRoute, queueAction, onActionStart/onActionEnd,
    //   advanceQueued, getAnimForAction, getAnimForPlayer, getActionSprite,
    //   drawProgress, cancelAction, removeAction, clearQueue.
    // ==================================================================

    public boolean isRouting() {
        return this.routeId >= 0;
    }

    public boolean isPathClear(final int n, final int n2, final int n3) {
        return QuestManager.fillMapBits(Game.gridWidth, Game.gridHeight, GameState.tileFlags, GameLogic.screenToTileCol(this.posX, this.posY), GameLogic.screenToRow(this.posX, this.posY), n, n2, -1, -1, 3, n3);
    }

    /**
     * Starts a walk route toward the given tile.
     * @return true if a new route was started
     */
    public boolean startRoute(final int n, final int n2) {
        if (n == GameLogic.screenToTileCol(this.posX, this.posY) && n2 == GameLogic.screenToRow(this.posX, this.posY)) {
            this.stopRoute();
            return false;
        }
        int n3 = 0;
        if (this.altRouting) {
            this.altRoutingUsed = true;
            n3 = (this.isPathClear(n, n2, 0) ? 1 : 0);
        }
        else {
            n3 = (this.isPathClear(n, n2, 94) ? 1 : 0);
            if (n3 == 0) {
                this.altRouting = true;
                n3 = (this.isPathClear(n, n2, 0) ? 1 : 0);
            }
        }
        if (n3 != 0) {
            this.setTileHighlight(false);
            QuestManager.releaseShortSlot(this.routeId);
            this.destination[0] = GameLogic.tileToScreenCenter(this.posX, this.posY);
            this.destination[1] = GameLogic.screenYFromTile(this.posX, this.posY);
            this.routeId = QuestManager.allocShortSlot();
            this.routeStep = -1;
            this.advanceRoute(false);
            MobileEntity.sequencer.setClip(Game.sprites[94]);
            MobileEntity.sequencer.play(88, -1, true);
            return true;
        }
        return false;
    }

    public void stopRoute() {
        QuestManager.releaseShortSlot(this.routeId);
        this.routeId = -1;
        this.routeStep = -1;
    }

    public void endRoute() {
        this.setPositionAndTile(this.destination[0] << Config2.fixedShift, this.destination[1] << Config2.fixedShift);
        this.velY = 0;
        this.velX = 0;
        this.destination[1] = -1;
        this.destination[0] = -1;
        this.setTileHighlight(true);
        if (this.altRoutingUsed) {
            this.altRouting = false;
            this.altRoutingUsed = false;
        }
        if (this.kind2 == 1) {
            this.phase = 0;
        }
        if (this.kind2 == 0) {
            QuestFlow.showTip(0);
        }
        else {
            if (Game.stageMode == 1 && this.definition != null) {
                switch (this.definition.group) {
                    case 1030: {
                        final Unit unit = Unit.createFrom(this.uid, this.posX, this.posY, 4, 119, 1, false);
                        unit.attachSprite(1, -1);
                        GameLogic.removeSprite(this.handle);
                        Game.escorts[2] = null;
                        break;
                    }
                    case 1031: {
                        Unit.createFrom(this.uid, this.posX, this.posY, 3, 108, 0, false);
                        GameLogic.removeSprite(this.handle);
                        Game.escorts[3] = null;
                        break;
                    }
                }
            }
        }
    }

    public void advanceRoute(final boolean b) {
        ++this.routeStep;
        short[] array = QuestManager.getTileData(this.routeId, this.routeStep);
        if (Unit.refunded) {
            Unit.refunded = false;
            array = null;
        }
        if (array != null && b && Game.isAreaBlocked(array[0], array[1], 1, 1, 94)) {
            array = null;
        }
        if (array == null) {
            this.stopRoute();
            this.endRoute();
        }
        else {
            final int n = this.destination[0];
            final int n2 = this.destination[1];
            this.destination[0] = GameLogic.tileToScreenX(array[0], array[1]);
            this.destination[1] = GameLogic.tileToScreenY(array[0], array[1]);
            final int n3 = 24;
            final int n4 = MathResourceUtil.approxDivide((this.destination[0] - n) * (this.destination[0] - n) + (this.destination[1] - n2) * (this.destination[1] - n2), n3);
            final int n5 = 6 * ((n4 == 0) ? 0 : MathResourceUtil.scaleDivide(this.destination[0] - n << Config2.fixedShift, n4));
            final int n6 = 6 * ((n4 == 0) ? 0 : MathResourceUtil.scaleDivide(this.destination[1] - n2 << Config2.fixedShift, n4));
            if (this.routeStep > 0 && (this.velX != n5 || this.velY != n6)) {
                this.setPositionAndTile(n << Config2.fixedShift, n2 << Config2.fixedShift);
                if (n5 != 0 || n6 != 0) {
                    this.faceToward(array[0], array[1]);
                }
            }
            this.velX = n5;
            this.velY = n6;
        }
    }

    public void moveAlongRoute(final boolean b, final int n) {
        this.setPositionAndTile(this.baseX + MathResourceUtil.fixedMultiply(this.velX, n), this.baseY + MathResourceUtil.fixedMultiply(this.velY, n));
        final boolean[] array = { false, false };
        if ((this.posX > this.destination[0] && this.velX > 0) || (this.posX < this.destination[0] && this.velX < 0) || this.posX == this.destination[0]) {
            array[0] = true;
        }
        if ((this.posY > this.destination[1] && this.velY > 0) || (this.posY < this.destination[1] && this.velY < 0) || this.posY == this.destination[1]) {
            array[1] = true;
        }
        if (array[0] && array[1]) {
            if (this.isRouting()) {
                this.advanceRoute(b);
            }
            else {
                this.endRoute();
            }
        }
    }

    public boolean hasQueuedAction() {
        return this.queuedAction != null;
    }

    public boolean matchesQueued(final Actor actor) {
        if (actor == null) {
            return this.queuedAction == null || this.queuedAction[5] == -1 || this.queuedAction[6] == -1;
        }
        return this.queuedAction != null && this.queuedAction[5] == actor.kind && this.queuedAction[6] == actor.handle;
    }

    /**
     * Submit a new pending action from the controller.
     */
    public void queueAction(final int[] array) {
        switch (array[1]) {
            default: {
                if (this.kind2 == 0) {
                    int n = -1;
                    if (array[5] == 0) {
                        final int n2 = array[6];
                        if (n2 < 0 || n2 >= Game.units.length) {
                            Unit.doCommand(-3);
                            break;
                        }
                        final Unit unit = Game.units[n2];
                        boolean b = QuestFlow.isConsumed(unit.template);
                        if (!b && unit.hasFlag3(1024)) {
                            b = true;
                        }
                        if (!b && unit.hasFlag3(16)) {
                            switch (unit.template.get(8)) {
                                case 0: {
                                    n = 0;
                                    break;
                                }
                                case 1: {
                                    n = 1;
                                    break;
                                }
                            }
                        }
                        else {
                            n = unit.actionCodeFor(array);
                        }
                    }
                    else if (array[5] == 7) {
                        final MonsterSprite monsterSprite = (MonsterSprite) Game.entities[array[6]];
                        if (Game.tutorialEnabled && QuestFlow.getStatValue(5) <= 0) {
                            n = 5;
                        }
                    }
                    if (n != -1) {
                        Unit.doCommand(n);
                        this.removeAction(array);
                        return;
                    }
                }
                if (GameLogic.screenToTileCol(this.posX, this.posY) != array[2] || GameLogic.screenToRow(this.posX, this.posY) != array[3]) {
                    this.startRoute(array[2], array[3]);
                }
                if (this.kind2 == 0) {
                    MobileEntity.sequencer.reset();
                    if (!Game.eventActive) {
                        Audio.openMenu(10, false);
                        Audio.hideLayer(8, false);
                        Audio.hideLayer(9, false);
                    }
                }
                this.queuedAction = array;
                break;
            }
            case 1: {
                if (this.startRoute(array[2], array[3])) {
                    MobileEntity.sequencer.setClip(Game.sprites[94]);
                    MobileEntity.sequencer.play(88, -1, true);
                    this.queuedAction = array;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Called when a queued action starts: plays its effect and frees the
     * target's sprite slot.
     */
    void onActionStart(final int[] array) {
        this.computeActionAnim(array);
        final Actor spriteForRecord = QuestManager.getSpriteForRecord(array);
        if (spriteForRecord != null && spriteForRecord.slotIndex > -1) {
            Actor.freeSlot(spriteForRecord.slotIndex);
        }
        switch (array[1]) {
            case 5:
            case 10:
            case 59: {
                final Unit unit = Game.units[array[6]];
                if (unit != null && unit.type == 4) {
                    unit.startEffectFour();
                }
                break;
            }
        }
    }

    /**
     * Picks an effect code from the action id, starts it, and stores the
     * playback id and the code in the action record.
     */
    void computeActionAnim(final int[] array) {
        int n = -1;
        boolean b = true;
        switch (array[1]) {
            case 5: {
                n = 6;
                b = false;
                break;
            }
            case 7: {
                final Unit unit = Game.units[array[6]];
                if (unit != null && unit.kind3 == 3) {
                    n = 4;
                    b = false;
                    break;
                }
                break;
            }
            case 11: {
                final Unit unit2 = Game.units[array[6]];
                if (unit2 != null && unit2.kind3 == 3) {
                    n = 4;
                    b = false;
                    break;
                }
                if (unit2 != null && unit2.kind3 == 0) {
                    n = 6;
                    b = false;
                    break;
                }
                break;
            }
            case 6: {
                n = 18;
                b = false;
                break;
            }
            case 56: {
                final Unit unit3 = Game.units[array[6]];
                if (unit3 != null && unit3.kind3 == 3) {
                    n = 4;
                    b = false;
                    break;
                }
                break;
            }
            case 8: {
                n = 21;
                b = false;
                break;
            }
            case 9: {
                n = 20;
                b = false;
                break;
            }
            case 59: {
                n = 13;
                b = false;
                break;
            }
            case 31: {
                n = 24;
                b = false;
                break;
            }
            case 10: {
                n = 5;
                b = false;
                break;
            }
            case 28: {
                n = 49;
                b = false;
                break;
            }
        }
        if (n > -1) {
            final int r = Audio.playSound(n, b);
            if (r > -1) {
                array[12] = r;
                array[13] = n;
            }
        }
    }

    static void onActionEnd(final int[] array) {
    }

    /**
     * Advances the queued action's timer; when it completes, applies the
     * result to the target and clears the queue.
     */
    public void advanceQueued(final int n) {
        Actor sprite = null;
        switch (this.queuedAction[5]) {
            case 0: {
                sprite = Game.units[this.queuedAction[6]];
                if (sprite == null || (((Unit)sprite).actionCode() != -1 && ((Unit)sprite).actionCode() != -4)) {
                    sprite = null;
                    this.queuedAction[7] = this.queuedAction[8];
                    break;
                }
                break;
            }
            case 7: {
                sprite = Game.entities[this.queuedAction[6]];
                if (sprite == null) {
                    sprite = null;
                    this.queuedAction[7] = this.queuedAction[8];
                    break;
                }
                break;
            }
            case 1: {
                sprite = Game.entities[this.queuedAction[6]];
                if (sprite == null) {
                    sprite = null;
                    this.queuedAction[7] = this.queuedAction[8];
                    break;
                }
                break;
            }
        }
        if (sprite != null) {
            this.setFacing(this.queuedAction[4]);
        }
        if (this.queuedAction[7] == 0) {
            this.onActionStart(this.queuedAction);
        }
        final int[] queuedAction = this.queuedAction;
        final int n2 = 7;
        queuedAction[n2] += n;
        if (this.queuedAction[7] >= this.queuedAction[8]) {
            onActionEnd(this.queuedAction);
            if (sprite != null) {
                final SpriteData definition = Game.lookup(this.queuedAction[10], this.queuedAction[11]);
                boolean b = true;
                int n3 = 0;
                switch (this.queuedAction[1]) {
                    case 11: {
                        if (sprite != null) {
                            final Unit unit = (Unit)sprite;
                            if (unit.hasFlag3(1024)) {
                                unit.clearFlag2(1024);
                            }
                            else {
                                QuestFlow.consume(definition);
                            }
                            if (unit.hasFlag3(2048)) {
                                unit.clearFlag2(2048);
                                Game.grantItem(definition, 1);
                            }
                        }
                        Game.postEvent(10, sprite);
                        sprite.owner = null;
                        sprite.onTick(this.queuedAction[1]);
                        ((Unit)sprite).clearFlag2(16);
                        Game.postEvent(628, ((Unit)sprite).template);
                        break;
                    }
                    case 28: {
                        sprite.onConfig(this.queuedAction);
                        if (sprite != null) {
                            if (!((Unit)sprite).hasFlag3(1024)) {
                                QuestFlow.consume(definition);
                            }
                            else {
                                ((Unit)sprite).clearFlag2(1024);
                            }
                        }
                        if (sprite.kind == 0 && ((Unit)sprite).partner != null) {
                            ((Unit)sprite).partner.onTick(this.queuedAction[1]);
                            Game.postEvent(626, ((Unit)sprite).partner.template);
                        }
                        break;
                    }
                    default: {
                        if (this.queuedAction[1] == 7) {
                            final Unit unit3 = (Unit)sprite;
                            if ((this.queuedAction[9] & 0x1) != 0x0) {
                                QuestFlow.collect(unit3.template);
                            }
                            else if (unit3.hasPendingInput()) {
                                unit3.chargeCosts();
                            }
                        }
                        if (this.queuedAction[1] == 5 || this.queuedAction[1] == 7) {
                            final Unit unit2 = (Unit)sprite;
                            if (unit2.template.type == 4) {
                                b = (unit2.params[0] <= 1);
                            }
                        }
                        if (sprite.kind == 0) {
                            n3 = ((Unit)sprite).getRange();
                        }
                        sprite.onConfig(this.queuedAction);
                        if (this.kind2 == 0 && b) {
                            sprite.onTick(this.queuedAction[1]);
                        }
                        if (sprite.kind == 0 && (this.kind2 != 0 || !GameLogic.isSpecialMode())) {
                            ((Unit)sprite).triggerEvent(this.queuedAction[1]);
                            break;
                        }
                        break;
                    }
                }
                QuestFlow.countAction(this.queuedAction[1]);
                if (QuestFlow.isLocked() && sprite.kind == 0 && !GameLogic.isSpecialMode() && n3 > 0 && QuestFlow.getStatValue(7) <= 0) {
                    Unit.doCommand(7);
                }
            }
            this.clearQueue();
        }
    }

    public int getAnimForAction() {
        if (!this.hasQueuedAction()) {
            return -1;
        }
        switch (this.queuedAction[1]) {
            case 1: {
                return 4;
            }
            case 8: {
                return 76;
            }
            case 31: {
                return 80;
            }
            case 9: {
                return (Game.eventActive || GameLogic.isSpecialMode()) ? 72 : 76;
            }
            case 56:
            case 7: {
                return 8;
            }
            case 5: {
                return 44;
            }
            case 39: {
                return 24;
            }
            case 10: {
                return 40;
            }
            case 28: {
                return 64;
            }
            case 60: {
                return 96;
            }
            case 87: {
                return 112;
            }
            case 59: {
                return 88;
            }
            case 3: {
                return 68;
            }
            case 46: {
                return 16;
            }
            case 6: {
                final Unit unit = Game.units[this.queuedAction[6]];
                if (unit == null || unit.state == 2) {
                    return 48;
                }
                return 12;
            }
            case 11: {
                final Unit unit2 = Game.units[this.queuedAction[6]];
                if (unit2.kind3 == 3) {
                    return 8;
                }
                if (unit2.kind3 == 0) {
                    return 48;
                }
                break;
            }
            case 61:
            case 62:
            case 63:
            case -4: {
                return 0;
            }
        }
        return -1;
    }

    public int getAnimForPlayer() {
        if (!this.hasQueuedAction()) {
            return -1;
        }
        switch (this.queuedAction[1]) {
            case 1: {
                return 4;
            }
            case 8: {
                return 76;
            }
            case 31: {
                return 80;
            }
            case 9: {
                return 76;
            }
            case 5: {
                return 44;
            }
            case 10: {
                return 40;
            }
            case 6: {
                return 12;
            }
            default: {
                return -1;
            }
        }
    }

    public int getActionSprite() {
        if (!this.hasQueuedAction()) {
            return -1;
        }
        switch (this.queuedAction[1]) {
            case 3:
            case 31: {
                return 183;
            }
            case 8: {
                return 210;
            }
            case 9: {
                return 209;
            }
            case 5: {
                return 208;
            }
            case 10: {
                return 185;
            }
            case 59: {
                return 317;
            }
            case 6:
            case 28: {
                return 184;
            }
            case 7:
            case 11:
            case 45:
            case 55:
            case 56: {
                return 181;
            }
            default: {
                return 182;
            }
        }
    }

    /**
     * Render the action queue's target marker and the progress bar below the
     * entity.
     */
    public void drawProgress() {
        if (this.hasQueuedAction()) {
            if (MobileEntity.sequencer.getAnimation() >= 0) {
                MobileEntity.sequencer.setPosition(Actor.toScreenX(GameLogic.tileToScreenX(this.queuedAction[2], this.queuedAction[3])), Actor.toScreenY(GameLogic.tileToScreenY(this.queuedAction[2], this.queuedAction[3])));
                MobileEntity.sequencer.draw();
            }
            if (this.queuedAction[8] > 0 && this.queuedAction[7] > 0 && this.queuedAction[7] <= this.queuedAction[8]) {
                final ClipState clipState = Game.sprites[94];
                final int n = Actor.toScreenX(this.posX);
                final int n2 = Actor.toScreenY(this.posY) + 25;
                clipState.drawFrame(GameLoopCanvas.currentGraphics, 178, n, n2, 0);
                clipState.drawFrame(GameLoopCanvas.currentGraphics, 180, n, n2, 0);
                clipState.drawFrame(GameLoopCanvas.currentGraphics, this.getActionSprite(), n, n2, 0);
                GraphicsHelper.setClip(n + clipState.frameOffsetX(179), 0, clipState.frameWidth(179) * this.queuedAction[7] / this.queuedAction[8], GraphicsHelper.getHeight());
                clipState.drawFrame(GameLoopCanvas.currentGraphics, 179, n, n2, 0);
                GraphicsHelper.setClip(0, 0, GraphicsHelper.getWidth(), GraphicsHelper.getHeight());
            }
        }
    }

    public void cancelAction() {
        this.removeAction(this.queuedAction);
    }

    /**
     * Disposes an action record; clears the queue when it is the current one.
     */
    public void removeAction(final int[] array) {
        QuestManager.disposeSprite(array);
        if (array == this.queuedAction) {
            this.clearQueue();
        }
    }

    public void clearQueue() {
        this.queuedAction = null;
        Audio.hideLayer(10, false);
        if (Game.screen == 0) {
            Audio.openMenu(8, false);
            if (!Game.hintsDisabled) {
                Audio.openMenu(9, false);
            }
        }
    }

    /**
     * Timing value for the given action id.
     */
    public int getPriority(final int n) {
        return QuestManager.getTimingFor(n);
    }

    // ---- worldB ----
    // the player holds the walker to move it (QuestManager.suspendSprite; put back: resetPendingSprite)
    boolean hidden;
}
