/**
 * A mobile world entity. Kind 0 is the player; the other kinds are driven by
 * {@link #updateAutonomous(int)}.
 *
 * <p>Handles movement along routes, per-phase animation, and the queued
 * "walk to the target, then act on it" pipeline.
 */
class MobileEntity extends Actor {
    /**
     * Sub-kind passed to the constructor, separate from the Actor kind, which is always 1 here.
     * Value 0 marks the player: tick routes it through the game-mode handlers, it alone creates
     * the shared sequencer, and its tile bit is 64. Kinds 1 and 2 get a linked aura. Kind 3 uses
     * updateSprites, retries and assignActionTarget. canInteract excludes kinds 0 and 3.
     */
    int kind2;
    /**
     * Direction on a 0..255 circle. The animation code is the base code plus scale(facing, 4),
     * which gives four direction offsets: 32 → 0, 96 → 1, 160 → 2, 224 → 3. The value 128, which
     * the planners store in action[4], also gives 2.
     */
    int facing;
    /**
     * Facing before the last setFacing call. updateAnimation reapplies the animation while this
     * differs from facing. The constructor sets it to -1 after its own setFacing, so the first
     * such check sees a change.
     */
    int previousFacing;
    /**
     * Timestamp of the timed event. setTimedDef sets it from GameState.getTimestamp, each
     * autonomous tick carries it forward through GameState.currentTimeOffset, and it is compared
     * with idleLimit. It is zeroed when the timed definition is cleared.
     */
    long idleStart;
    /**
     * Threshold for idleStart. setTimedDef takes the timed definition's field 12, multiplies it by
     * 60000 (the milliseconds in a minute) and passes the result through Game.scaleTime.
     */
    long idleLimit;
    /**
     * Unit definition from table 9, or null when the spawn data names none. When set, it overrides
     * the sprite, animation and colour indices, and it supplies the phase animations that
     * updateAnimation reads from fields 5, 6, 7 and 8.
     */
    SpriteData definition;
    /**
     * Overlay definition. While it is non-null, the aura shows index 8 and getLinkedKind reports
     * -4. clearAction hands it to QuestManager.activateQuestIfReady and then drops it.
     */
    SpriteData overlayDef;
    /**
     * Timed-event definition. While it is non-null, updateAutonomous runs tryTriggerTimedEvent
     * every tick and getLinkedKind reports 61. It is set and cleared only through setTimedDef,
     * which keeps phase, timers and spawnSource in step with it.
     */
    SpriteData timedDef;
    /**
     * Unit handed to setTimedDef. It gets loseVisitor when the timer runs out, and adjustStock(1)
     * plus setGroup(null) when the timed definition is cleared first.
     */
    Unit spawnSource;
    /**
     * Starts at 5. When a kind 3 entity has no route and nothing queued, a positive count makes it
     * ask GameLogic2.assignActionTarget for new work. At zero the entity releases itself.
     */
    int retries;
    int pathIndex;
    /**
     * Aura actor that follows this entity. It is created only for kinds 1 and 2, snapped to this
     * entity after every tick, shown or hidden by setLinkedState and updateAnimation, and dropped
     * in release.
     */
    Actor linkedEntity;
    /**
     * Base coordinates for movement. moveAlongRoute adds velocity times elapsed ms to these and
     * passes the sum to setPositionAndTile, which elsewhere receives values shifted left by
     * Config2.fixedShift.
     */
    int baseX;
    int baseY;
    /**
     * When true, routes are checked with mask 0 instead of 94, and findApproachTile runs its first
     * searches in relaxed mode. startRoute turns it on when a strict check fails.
     */
    boolean altRouting;
    /**
     * Set only when a route is started while altRouting is already on, and endRoute clears both
     * flags only then. So after a strict failure the flag survives that route's arrival, and the
     * next route started in alt mode clears it when it arrives.
     */
    boolean altRoutingUsed;
    boolean pendingReset;
    /**
     * Route slot from QuestManager.allocShortSlot, or -1 when not routing. isRouting is just
     * routeId >= 0, and every arrival test depends on it.
     */
    int routeId;
    /**
     * Index into the route's tile data. It is -1 before the first advanceRoute, whose
     * pre-increment makes the first waypoint step 0.
     */
    int routeStep;
    /**
     * Screen position of the current waypoint as {x, y}. The arrival tests in stepWalk,
     * updateNormal and updateAutonomous treat a negative component as already reached, so {-1, -1}
     * means no destination. The constructor and endRoute set that value.
     */
    int[] destination;
    /**
     * Single marker sequencer shared by all instances. It is created only when a kind 0 entity is
     * constructed, and each new one replaces it. startRoute, queueAction and drawProgress use it
     * for any kind, so a kind 0 entity must be built before an entity of another kind starts a
     * route.
     */
    static Pauser sequencer;
    /**
     * Current action record, or null when idle. The planners fill these slots: [1] action id,
     * [2]/[3] target tile, [4] facing on arrival (128 or 0), [5] target's Actor kind, [6] target
     * handle, [7] elapsed ms, [8] duration, [9] option bits, [10]/[11] type and group for
     * Game.lookup, [12]/[13] sound playback id and sound code.
     */
    int[] queuedAction = null;

    // ==================================================================
    // Construction & factories
    // ==================================================================

    public MobileEntity(final int id, final int kind, final int spawnX, final int spawnY, final int[] spawnData) {
        // Builds a kind 1 actor on its spawn tile, picks its look from the definition or the spawn
        // data, registers it with GameLogic and marks its tile. When spawnData is given, it is
        // read at indices 0, 2, 3 and 4, so it needs at least five entries.
        super();
        // reset runs first, so every field assigned below keeps the value set here rather than
        // anything reset leaves.
        this.reset();
        // The Actor kind is 1 for every instance; findApproachTile and matchesQueued compare
        // against it. kind2 keeps the constructor's argument.
        this.kind = 1;
        this.kind2 = kind;
        this.uid = id;
        this.layer = 1;
        // Tile coordinates are converted to screen coordinates and shifted into fixed point before
        // being stored.
        this.setPositionAndTile(GameLogic.tileToScreenCenter(spawnX, spawnY) << Config2.fixedShift, GameLogic.screenYFromTile(spawnX, spawnY) << Config2.fixedShift);
        this.phase = 0;
        this.routeId = -1;
        this.routeStep = -1;
        this.destination = new int[] { -1, -1 };
        // A definition is looked up only when spawnData[4] is non-negative. When create is the
        // caller, that slot already holds the definition's group.
        this.definition = ((spawnData != null && spawnData[4] > -1) ? Game.lookup(9, spawnData[4]) : null);
        // Each visual index uses the definition's field when that field is non-negative, and
        // otherwise the spawn data. Sprite uses field 2 or spawnData[0], animation uses field 5 or
        // spawnData[2], colour uses field 3 or spawnData[3]. With no spawn data all three end at
        // -1, and render then draws a placeholder circle.
        if (this.definition != null && this.definition.get(2) > -1) {
            this.spriteIndex = this.definition.get(2);
        }
        else {
            this.spriteIndex = ((spawnData == null) ? -1 : spawnData[0]);
        }
        if (this.definition != null && this.definition.get(5) > -1) {
            this.animIndex = this.definition.get(5);
        }
        else {
            this.animIndex = ((spawnData == null) ? -1 : spawnData[2]);
        }
        if (this.definition != null && this.definition.get(3) > -1) {
            this.colorIndex = this.definition.get(3);
        }
        else {
            this.colorIndex = ((spawnData == null) ? -1 : spawnData[3]);
        }
        // Attaches the animated sprite with the indices just chosen.
        this.attachAnim(this.spriteIndex, this.animIndex, -1, false);
        this.setMoveMode(2);
        this.computeBoundsOnce(true);
        // The handle returned here identifies this entity to GameLogic. release passes it to
        // removeSprite, and action records store it in slot 6.
        this.handle = GameLogic.addEntity(this);
        // The player starts facing 96 (direction offset 1) and other kinds face 0. previousFacing
        // is overwritten right after, so the value setFacing records here is discarded.
        this.setFacing((this.kind2 == 0) ? 96 : 0);
        this.previousFacing = -1;
        this.idleStart = 0L;
        this.idleLimit = 0L;
        this.altRouting = false;
        this.altRoutingUsed = false;
        this.pendingReset = false;
        this.layoutSprites();
        this.overlayDef = null;
        // This is the same test that makes tryTriggerTimedEvent return early. During an active
        // event, group-995 entities receive the event definition from table 14 as a timed
        // definition that does not time out while the event lasts.
        if (Game.eventActive && this.definition != null && this.definition.matchesGroup(995)) {
            this.setTimedDefault(Game.lookup(14, Game.eventGroup));
        }
        else {
            this.timedDef = null;
        }
        // Writes this entity's collision bits into its tile: 64 for the player, 8 otherwise.
        // startRoute clears them and endRoute writes them back at the new tile.
        this.setTileHighlight(true);
        // Only kinds 1 and 2 receive an aura.
        if ((this.kind2 == 1 || this.kind2 == 2) && this.linkedEntity == null) {
            this.linkedEntity = Actor.createAura(72, 0, 0, this);
        }
        this.retries = 5;
        this.pathIndex = -1;
        // Constructing a player replaces the shared sequencer, dropping any marker state left from
        // an earlier player.
        if (this.kind2 == 0) {
            MobileEntity.sequencer = new Pauser();
        }
    }

    /**
     * Builds an entity only when spawnData names a definition that table 9 resolves; otherwise it
     * returns null. The caller's spawnData[4] is overwritten with the definition's group before
     * the constructor reads it, so the constructor's own lookup uses the group rather than the
     * original id.
     */
    public static MobileEntity create(final int id, final int entityKind, final int spawnX, final int spawnY, final int[] spawnData) {
        MobileEntity instance = null;
        if (spawnData != null && spawnData[4] > -1) {
            final SpriteData unit = Game.lookup(9, spawnData[4]);
            if (unit != null) {
                spawnData[4] = unit.group;
                instance = new MobileEntity(id, entityKind, spawnX, spawnY, spawnData);
                // Replaces the constructor's facing: group 995 faces 32 (offset 0), and every
                // other group faces 96 (offset 1).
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
    public void release(final boolean withInfo, final boolean clearTile) {
        if (withInfo) {
            this.showInfo();
        }
        if (clearTile) {
            this.setTileHighlight(false);
        }
        // setLinkedState(-1) releases the aura's handle and clears its sprite before the reference
        // is dropped. With no aura it does nothing.
        this.setLinkedState(-1);
        this.linkedEntity = null;
        // Removal uses the handle from construction. The tile bits were cleared above only if
        // clearTile was true.
        GameLogic.removeSprite(this.handle);
    }

    // ==================================================================
    // Linked aura / state helpers
    // ==================================================================

    public void setLinkedState(final int auraIndex) {
        // A non-negative index shows that aura. This needs linkedEntity, which only kinds 1 and 2
        // get. The aura's handle is registered on demand, so showing works again after an earlier
        // hide released it.
        if (auraIndex > -1) {
            if (this.linkedEntity.handle < 0) {
                this.linkedEntity.registerHandle();
            }
            this.linkedEntity.attachSprite(auraIndex, -1);
            // Auras that are neither gauge nor count kinds restart their animation each time they
            // are shown. Gauge and count kinds are not restarted.
            if (!Actor.isGaugeKind(auraIndex) && !Actor.isCountKind(auraIndex)) {
                this.linkedEntity.sprite.restart();
            }
        }
        else if (this.linkedEntity != null) {
            // A negative index hides the aura. The handle is released only if one is held, and the
            // sprite is detached either way.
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

    public boolean isState(final int state) {
        return this.phase == state;
    }

    /**
     * Switches the phase and reapplies its animation. Phases 0, 2, 3, 4 and 7 use the base code
     * without the direction offset. Phase 2 also clears the animation first, so it restarts even
     * when the code is unchanged. Phase 50 turns facing to 0 and keeps the offset, which is then
     * 0. Any other phase adds the offset; for example, phase 1 at facing 160 plays 16 + 2 = 18.
     */
    public void setState2(final int state) {
        boolean reinitHard = false;
        boolean includeDirection = true;
        switch (state) {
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
        this.phase = state;
        this.applyState(this.phase, includeDirection, reinitHard);
    }

    /**
     * Per-phase animation lookup. Pure: returns [animCode, playbackFlag].
     */
    public int[] getStateAnimation(final int state, final int dir) {
        // Unlisted phases return {-1, -1}, which applyState ignores, so the current animation
        // keeps playing. Flag 1 marks phases 3, 4, 51, 53, 101 and 102. These are exactly the
        // phases the tick handlers wait on with sprite.isFinished before moving on.
        int animCode = -1;
        int playbackFlag = -1;
        switch (state) {
            case 0: {
                animCode = 2;
                break;
            }
            case 1: {
                animCode = 16;
                break;
            }
            case 2: {
                animCode = 2;
                break;
            }
            case 3: {
                animCode = 0;
                playbackFlag = 1;
                break;
            }
            case 4: {
                animCode = 1;
                playbackFlag = 1;
                break;
            }
            case 7: {
                animCode = 2;
                break;
            }
            case 100: {
                animCode = 0;
                break;
            }
            case 101: {
                animCode = 104;
                playbackFlag = 1;
                break;
            }
            case 102: {
                animCode = 108;
                playbackFlag = 1;
                break;
            }
            case 103: {
                animCode = 84;
                break;
            }
            case 50: {
                animCode = 28;
                break;
            }
            case 51: {
                animCode = 32;
                playbackFlag = 1;
                break;
            }
            case 52: {
                animCode = 60;
                break;
            }
            case 53: {
                animCode = 36;
                playbackFlag = 1;
                break;
            }
        }
        return new int[] { animCode, playbackFlag };
    }

    /**
     * Look up the per-phase animation via {@link #getStateAnimation(int,int)}
     * and apply it to the sprite.
     */
    public void applyState(final int state, final boolean includeDirection, final boolean reinitHard) {
        final int[] stateAnimation = this.getStateAnimation(state, this.facing);
        final int baseAnim = stateAnimation[0];
        final int playback = stateAnimation[1];
        // A negative code leaves the sprite untouched. Example: base 104 with the direction added
        // at facing 224 gives 104 + 3 = 107.
        if (baseAnim > -1) {
            final int anim = includeDirection ? (baseAnim + this.scale(this.facing, 4)) : baseAnim;
            // Setting -1 first makes the next setAnimation start over, even if the same code was
            // already playing.
            if (reinitHard) {
                this.sprite.setAnimation(-1, -1);
            }
            this.sprite.setAnimation(anim, playback);
        }
    }

    /**
     * Multiplies, then divides by 256 with truncation, so a facing of 0..255 with factor 4 lands
     * in 0..3. For example, 96 gives 384/256 = 1 and 255 gives 1020/256 = 3. An input of 256 or
     * more would give 4 or more.
     */
    int scale(final int value, final int factor) {
        return value * factor / 256;
    }

    // ==================================================================
    // Tick dispatch
    // ==================================================================

    public void tick(final int ms) {
        // The player runs its game-mode handler only while GameLogic2.isNotBlocked is true;
        // otherwise it only walks and runs its queue through stepWalk. Modes other than 0, 1 and 2
        // do nothing for the player. Other kinds always run updateAutonomous.
        if (this.kind2 == 0) {
            if (GameLogic2.isNotBlocked()) {
                if (Game.gameMode == 0) {
                    this.updateNormal(ms);
                }
                else if (Game.gameMode == 1) {
                    this.updateSpecialA(ms);
                }
                else if (Game.gameMode == 2) {
                    this.updateSpecialB(ms);
                }
            }
            else {
                this.stepWalk(ms);
            }
        }
        else {
            this.updateAutonomous(ms);
        }
        // The aura is re-snapped after every branch, so it follows this frame's position.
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
    public void stepWalk(final int ms) {
        // Arrived means there is no route and each destination coordinate is either unset
        // (negative) or equal to the position. Only then does the queued action's timer advance,
        // so an action never starts before the walk to its tile has ended.
        if (!this.isRouting() && ((this.destination[0] < 0 || this.posX == this.destination[0]) && (this.destination[1] < 0 || this.posY == this.destination[1]))) {
            if (this.hasQueuedAction()) {
                this.advanceQueued(ms);
            }
        }
        else {
            // Moves without the blocked-tile check, unlike the walking phase of updateNormal.
            this.moveAlongRoute(false, ms);
        }
        // The animation is refreshed every frame, whether or not the entity is walking.
        this.updateSprites(ms);
    }

    /**
     * Player tick in mode 0: walking and the two attack phases.
     */
    public void updateNormal(final int ms) {
        // The sprite is advanced before the switch, so isFinished reflects this frame.
        this.sprite.update(ms);
        switch (this.phase) {
            // When phase 3 finishes, it chains to phase 4 if GameLogic2.hasPendingAttack is true
            // at that moment, and otherwise returns to 0. Phase 4 always returns to 0.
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
            // Walking phase. It uses the same arrival test as stepWalk and moves with the blocked
            // check on, so a waypoint that has become blocked ends the route early. It then
            // reapplies the phase animation without the direction offset.
            case 1: {
                if (!this.isRouting() && ((this.destination[0] < 0 || this.posX == this.destination[0]) && (this.destination[1] < 0 || this.posY == this.destination[1]))) {
                    this.setState2(0);
                    break;
                }
                this.moveAlongRoute(true, ms);
                this.applyState(this.phase, false, false);
                // The shared marker sequencer advances only here and, for the player, in
                // updateSprites.
                MobileEntity.sequencer.update(ms);
                break;
            }
        }
    }

    /**
     * Player tick in mode 1: returns to phase 50 once the current animation
     * ends.
     */
    public void updateSpecialA(final int ms) {
        this.sprite.update(ms);
        switch (this.phase) {
            // When phase 51 finishes, setState2(50) also turns facing to 0, and GameController
            // receives the last touch world position as the new target.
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
    public void updateSpecialB(final int ms) {
        this.sprite.update(ms);
        switch (this.phase) {
            // Phase 100 has no transition here, so the sequence 101 → 102 → 100 stops there until
            // another setState2.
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
        // True only in the idle or walking phase, with an attack pending and no spawn selected
        // (Game.selectedSpawn is -1).
        return (this.phase == 0 || this.phase == 1) && GameLogic2.hasPendingAttack() && Game.selectedSpawn == -1;
    }

    /**
     * Per-frame update for the non-player kinds: tries to fire a timed
     * event, advances the route, runs queued actions and updates animation.
     */
    public void updateAutonomous(final int ms) {
        // When a timed event fires, the frame ends here, before movement or animation, because the
        // entity has just been released.
        if (this.timedDef != null && this.tryTriggerTimedEvent(ms)) {
            return;
        }
        // Same arrival test as stepWalk, with routeId < 0 in place of isRouting.
        if (this.routeId < 0 && ((this.destination[0] < 0 || this.posX == this.destination[0]) && (this.destination[1] < 0 || this.posY == this.destination[1]))) {
            if (this.hasQueuedAction()) {
                // The phase is forced to 2 while a queued action runs and to 1 while moving. For
                // kinds other than 3, updateAnimation picks no code for phase 2, so the sprite's
                // animation is left as it was.
                this.phase = 2;
                this.advanceQueued(ms);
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
            this.moveAlongRoute(false, ms);
        }
        // Kind 3 uses updateSprites, which takes its action codes from getAnimForPlayer. Other
        // kinds use the phase-based updateAnimation.
        if (this.kind2 == 3) {
            this.updateSprites(ms);
        }
        else {
            this.updateAnimation(ms);
        }
        // Every sprite in this entity's slot row is advanced as well.
        if (this.hasSlotSprite()) {
            for (int i = 0; i < Actor.spriteSlots[this.slotIndex].length; ++i) {
                if (Actor.spriteSlots[this.slotIndex] != null) {
                    Actor.spriteSlots[this.slotIndex][i].update(ms);
                }
            }
        }
    }

    /**
     * Advances the timed-event clock; when it runs out, releases this entity,
     * spawns a unit near its tile and returns true.
     */
    public boolean tryTriggerTimedEvent(final int ms) {
        // During an active event, group-995 entities do not time out.
        if (Game.eventActive && this.definition != null && this.definition.matchesGroup(995)) {
            return false;
        }
        // The clock advances by the elapsed ms through GameState.currentTimeOffset. Until it
        // reaches idleLimit, nothing else happens.
        this.idleStart = GameState.currentTimeOffset(this.idleStart, ms);
        if (this.idleStart < this.idleLimit) {
            return false;
        }
        // From here the timer has run out, and the spawning unit loses this visitor first.
        if (this.spawnSource != null) {
            this.spawnSource.loseVisitor();
        }
        // The group roll comes from the first range when the definition's group is in
        // Game.primaryGroups, and from the second when it is only in secondaryGroups. It stays -1
        // when the group is in neither list. This path reads definition.group, so it expects a
        // definition.
        int groupRoll = -1;
        for (int i = 0; i < Game.primaryGroups.length; ++i) {
            if (this.definition.group == Game.primaryGroups[i]) {
                groupRoll = DebugConsole.randomInRange(14633, 14648);
                break;
            }
        }
        if (groupRoll == -1) {
            for (int j = 0; j < Game.secondaryGroups.length; ++j) {
                if (this.definition.group == Game.secondaryGroups[j]) {
                    groupRoll = DebugConsole.randomInRange(14648, 14663);
                    break;
                }
            }
        }
        // Whole days in the timestamp; for example, 172,800,000 ms / 86,400,000 gives 2. The
        // spawned unit stores this together with the roll, the timed field 5 and a third random
        // value.
        final int day = (int)(GameState.getTimestamp() / 86400000L);
        final int value = this.timedDef.get(5);
        final int randomInRange = DebugConsole.randomInRange(2157, 2166);
        // These values are read before release. The position used below is the one the entity had
        // when it was released.
        this.release(true, true);
        int posX = this.posX;
        int posY = this.posY;
        // If the entity's tile carries any flag in mask 95, the unit goes to a nearby tile found
        // by Game.findTileNear. If none is found, both coordinates become -1.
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
        // A unit is spawned only when both coordinates are positive. A -1 from the search, or a
        // position on either zero edge, creates no unit, but hero removal and the sound still
        // happen.
        if (posX > 0 && posY > 0) {
            Unit.createFrom(this.uid, posX, posY, 3, 1293, 0, false).setValues(groupRoll, day, value, randomInRange);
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
        // 0x5E is 94, the same mask that isWalkable and strict path checks use. An out-of-bounds
        // position returns false before the flags are read.
        return QuestManager.isTileInBounds(this.posX, this.posY) && (QuestManager.getCollisionFlags(GameLogic.screenToTileCol(this.posX, this.posY), GameLogic.screenToRow(this.posX, this.posY)) & 0x5E) == 0x0;
    }

    // ==================================================================
    // Rendering
    // ==================================================================

    public void render() {
        // Every sprite index except 127 gets an outline ellipse, 20 by 10, drawn from 12 left of
        // and 4 below the position.
        if (this.spriteIndex != 127) {
            GraphicsHelper.setColor(5663244);
            GraphicsHelper.drawArc(Actor.toScreenX(this.posX - 12), Actor.toScreenY(this.posY + 4), 20, 10, 0, 360);
        }
        // On screen 2, the selected entity gets a tile quad whose colour depends on isBlockedHere,
        // followed by corner marks.
        if (Game.screen == 2 && Game.selectedActor == this) {
            final int color = (this.isBlockedHere() ? 65280 : 16711680);
            GameState.drawTexturedQuad(this.posX, this.posY, 1, 1, 0, 0, 5, color);
            GameState.drawFrameCorners(this.posX, this.posY, 1, 1, 0, 0);
        }
        // Draws the animated sprite when there is one and an animation index is set. Otherwise it
        // draws a static frame of Game.sprites at spriteIndex, and with neither it draws a
        // placeholder circle.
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

    public void setFacing(final int newFacing) {
        // Every facing change goes through here, so previousFacing stays one step behind.
        this.previousFacing = this.facing;
        this.facing = newFacing;
    }

    public void randomizeFacing() {
        // Results 0 to 3 pick one of the facings 32, 96, 160 or 224. Any other value from the
        // range leaves facing unchanged.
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

    public void faceToward(final int tileX, final int tileY) {
        // The angle is looked up from the tile delta shifted into fixed point; then 32 is added
        // and the sum is wrapped with & 0xFF. For example, an angle of 240 gives 272 & 0xFF = 16.
        // Java's operator precedence makes the addition happen before the mask.
        this.setFacing(32 + MathResourceUtil.lookupAngle(tileX - GameLogic.screenToTileCol(this.posX, this.posY) << Config2.fixedShift, tileY - GameLogic.screenToRow(this.posX, this.posY) << Config2.fixedShift) & 0xFF);
    }

    /**
     * Converts a screen point to world coordinates and then to tile coordinates before trying to
     * walk there.
     */
    public boolean walkToPoint(final int pointX, final int pointY) {
        return this.tryWalkTo(GameLogic.screenToTileCol(Actor.toWorldX(pointX), Actor.toWorldY(pointY)), GameLogic.screenToRow(Actor.toWorldX(pointX), Actor.toWorldY(pointY)));
    }

    /**
     * Only tiles without any of the 94 flags accept a walk. Action id 1 is the plain-walk case of
     * queueAction, which keeps the record only when startRoute succeeds.
     */
    public boolean tryWalkTo(final int tileX, final int tileY) {
        if (this.isWalkable(tileX, tileY)) {
            final int[] action = Game.newAction(this, 1);
            action[2] = tileX;
            action[3] = tileY;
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

    public boolean isInteractType(final int actionType) {
        // For these four ids, findApproachTile searches from the footprint's first tile with a
        // spread of one, instead of across the footprint's width.
        switch (actionType) {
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

    public boolean isWalkable(final int tileX, final int tileY) {
        // Uses the same 0x5E (94) mask as isBlockedHere, but takes tile coordinates and does no
        // bounds check.
        return (QuestManager.getCollisionFlags(tileX, tileY) & 0x5E) == 0x0;
    }

    /**
     * Picks a free tile next to the target's footprint: below or to the
     * right, whichever has the shorter path, then above; falls back to this
     * entity's own tile.
     */
    public int[] findApproachTile(final Actor actor) {
        // The target's footprint depends on its Actor kind. A Unit uses its template's fields 13
        // and 12 as width and height, and its icon id is checked with isInteractType. Mobile
        // entities and kind 7 sprites take one tile. Other kinds keep the -1 values.
        int screenToTileCol = -1;
        int screenToRow = -1;
        int width = -1;
        int height = -1;
        boolean interactive = false;
        if (actor.kind == 0) {
            final Unit unit = (Unit)actor;
            screenToTileCol = GameLogic.screenToTileCol(unit.posX, unit.posY);
            screenToRow = GameLogic.screenToRow(unit.posX, unit.posY);
            width = unit.template.get(13);
            height = unit.template.get(12);
            interactive = this.isInteractType(unit.getIconId());
        }
        else if (actor.kind == 1) {
            final MobileEntity entity = (MobileEntity)actor;
            screenToTileCol = GameLogic.screenToTileCol(entity.posX, entity.posY);
            screenToRow = GameLogic.screenToRow(entity.posX, entity.posY);
            width = 1;
            height = 1;
        }
        else if (actor.kind == 7) {
            final MonsterSprite monsterSprite = (MonsterSprite)actor;
            screenToTileCol = GameLogic.screenToTileCol(monsterSprite.posX, monsterSprite.posY);
            screenToRow = GameLogic.screenToRow(monsterSprite.posX, monsterSprite.posY);
            width = 1;
            height = 1;
        }
        int[] belowTile = null;
        int[] rightTile = null;
        int belowNodes = Integer.MAX_VALUE;
        int rightNodes = Integer.MAX_VALUE;
        // The first attempts use this entity's altRouting setting. An exception from a search
        // leaves that candidate null.
        try {
            belowTile = this.findFreeTileX(screenToTileCol, screenToRow, width, height, interactive, this.altRouting);
        }
        catch (Exception ex) {}
        // The tile map's node count is read right after each search and kept as that candidate's
        // cost. A failed search keeps Integer.MAX_VALUE.
        if (belowTile != null) {
            belowNodes = GameState.tileMap.getNodeCount();
        }
        try {
            rightTile = this.findFreeTileY(screenToTileCol, screenToRow, width, height, interactive, this.altRouting);
        }
        catch (Exception ex2) {}
        if (rightTile != null) {
            rightNodes = GameState.tileMap.getNodeCount();
        }
        // Only when both first attempts fail are both sides retried in relaxed mode (mask 4).
        if (belowTile == null && rightTile == null) {
            belowTile = this.findFreeTileX(screenToTileCol, screenToRow, width, height, interactive, true);
            if (belowTile != null) {
                belowNodes = GameState.tileMap.getNodeCount();
            }
            rightTile = this.findFreeTileY(screenToTileCol, screenToRow, width, height, interactive, true);
            if (rightTile != null) {
                rightNodes = GameState.tileMap.getNodeCount();
            }
        }
        int[] chosen;
        // The lower cost wins, and a tie favours the tile below. If both candidates are null, the
        // comparison picks a null and the search above takes over.
        if (belowNodes <= rightNodes) {
            chosen = belowTile;
        }
        else {
            chosen = rightTile;
        }
        if (chosen == null) {
            chosen = this.findFreeTileFallback(screenToTileCol, screenToRow, width, height, this.altRouting);
        }
        // The last resort is the entity's own tile, so this method does not return null.
        if (chosen == null) {
            chosen = new int[2];
            chosen[0] = GameLogic.screenToTileCol(this.posX, this.posY);
            chosen[1] = GameLogic.screenToRow(this.posX, this.posY);
        }
        return chosen;
    }

    /**
     * Looks along the row just past the footprint's bottom edge (tileY + height). The mask is 94
     * in strict mode and 4 in relaxed mode. For the player, strict mode uses 94 & ~0x40 = 30, so
     * the player's own tile bit 64 does not block its search.
     */
    int[] findFreeTileX(final int tileX, final int tileY, final int width, final int height, final boolean interactive, final boolean relaxed) {
        // A width of 1 gives 1/2 = 0, which is raised to 1 so the search still reaches one step
        // either side.
        final int halfWidth = (width / 2 == 0) ? 1 : (width / 2);
        int startX = tileX + (width >> 1);
        final int[] result = new int[2];
        boolean found = false;
        int spread = halfWidth;
        if (interactive) {
            spread = 1;
            startX = tileX;
        }
        int mask = relaxed ? 4 : 94;
        if (!relaxed && this.kind2 == 0) {
            mask &= ~0x40;
        }
        // The non-interactive search starts at the middle column and alternates right then left,
        // one step further each round, keeping only columns inside the footprint. For width 4 it
        // starts at tileX+2 with spread 2, and tries tileX+2, tileX+3, tileX+1, tileX+4 (outside,
        // skipped), then tileX. The first column free of mask bits with a clear path wins.
        if (!interactive) {
            final int targetY = tileY + height;
            final boolean[] freeCols = new boolean[width];
            for (int i = 0; i < width; ++i) {
                freeCols[i] = !QuestManager.hasCollisionFlag(tileX + i, targetY, mask);
            }
            for (int j = 0; j < spread + 1; ++j) {
                if (startX + j >= tileX && startX + j < tileX + width && freeCols[startX + j - tileX] && this.isPathClear(startX + j, targetY, mask)) {
                    result[0] = startX + j;
                    result[1] = targetY;
                    found = true;
                    break;
                }
                if (startX - j >= tileX && startX - j < tileX + width && freeCols[startX - j - tileX] && this.isPathClear(startX - j, targetY, mask)) {
                    result[0] = startX - j;
                    result[1] = targetY;
                    found = true;
                    break;
                }
            }
        }
        else if (!QuestManager.hasCollisionFlag(startX, tileY + height, mask) && this.isPathClear(startX, tileY + height, mask)) {
            result[0] = startX;
            result[1] = tileY + height;
            found = true;
        }
        else {
            for (int k = 1; k <= spread; ++k) {
                if (!QuestManager.hasCollisionFlag(startX - k, tileY + height, mask) && this.isPathClear(startX - k, tileY + height, mask)) {
                    result[0] = startX - k;
                    result[1] = tileY + height;
                    found = true;
                    break;
                }
                if (!QuestManager.hasCollisionFlag(startX + k, tileY + height, mask) && this.isPathClear(startX + k, tileY + height, mask)) {
                    result[0] = startX + k;
                    result[1] = tileY + height;
                    found = true;
                    break;
                }
            }
        }
        return found ? result : null;
    }

    /**
     * Mirrors findFreeTileX along the column just past the right edge (tileX + width). It uses the
     * same masks, runs the middle-out order over rows, and in the interactive case tries tileY,
     * then tileY-1, then tileY+1.
     */
    int[] findFreeTileY(final int tileX, final int tileY, final int width, final int height, final boolean interactive, final boolean relaxed) {
        final int halfHeight = (height / 2 == 0) ? 1 : (height / 2);
        int startY = tileY + (height >> 1);
        final int[] result = new int[2];
        boolean found = false;
        int spread = halfHeight;
        if (interactive) {
            spread = 1;
            startY = tileY;
        }
        int mask = relaxed ? 4 : 94;
        if (!relaxed && this.kind2 == 0) {
            mask &= ~0x40;
        }
        if (!interactive) {
            final int targetX = tileX + width;
            final boolean[] freeRows = new boolean[height];
            for (int i = 0; i < height; ++i) {
                freeRows[i] = !QuestManager.hasCollisionFlag(targetX, tileY + i, mask);
            }
            for (int j = 0; j < spread + 1; ++j) {
                if (startY + j >= tileY && startY + j < tileY + height && freeRows[startY + j - tileY] && this.isPathClear(targetX, startY + j, mask)) {
                    result[0] = targetX;
                    result[1] = startY + j;
                    found = true;
                    break;
                }
                if (startY - j >= tileY && startY - j < tileY + height && freeRows[startY - j - tileY] && this.isPathClear(targetX, startY - j, mask)) {
                    result[0] = targetX;
                    result[1] = startY - j;
                    found = true;
                    break;
                }
            }
        }
        else if (!QuestManager.hasCollisionFlag(tileX + width, startY, mask) && this.isPathClear(tileX + width, startY, mask)) {
            result[0] = tileX + width;
            result[1] = startY;
            found = true;
        }
        else {
            for (int k = 1; k <= spread; ++k) {
                if (!QuestManager.hasCollisionFlag(tileX + width, startY - k, mask) && this.isPathClear(tileX + width, startY - k, mask)) {
                    result[0] = tileX + width;
                    result[1] = startY - k;
                    found = true;
                    break;
                }
                if (!QuestManager.hasCollisionFlag(tileX + width, startY + k, mask) && this.isPathClear(tileX + width, startY + k, mask)) {
                    result[0] = tileX + width;
                    result[1] = startY + k;
                    found = true;
                    break;
                }
            }
        }
        return found ? result : null;
    }

    /**
     * Searches the row just above the footprint (tileY - 1) in the same middle-out order as the
     * non-interactive case of findFreeTileX. A strict failure retries once in relaxed mode, and a
     * relaxed failure returns null.
     */
    int[] findFreeTileFallback(final int tileX, final int tileY, final int width, final int height, final boolean relaxed) {
        final int halfWidth = (width / 2 == 0) ? 1 : (width / 2);
        int startX = tileX + (width >> 1);
        final int[] result = new int[2];
        boolean found = false;
        int mask = relaxed ? 4 : 94;
        if (!relaxed && this.kind2 == 0) {
            mask &= ~0x40;
        }
        final int targetY = tileY - 1;
        final boolean[] freeCols = new boolean[width];
        for (int i = 0; i < width; ++i) {
            freeCols[i] = !QuestManager.hasCollisionFlag(tileX + i, targetY, mask);
        }
        for (int j = 0; j < halfWidth + 1; ++j) {
            if (startX + j >= tileX && startX + j < tileX + width && freeCols[startX + j - tileX] && this.isPathClear(startX + j, targetY, mask)) {
                result[0] = startX + j;
                result[1] = targetY;
                found = true;
                break;
            }
            if (startX - j >= tileX && startX - j < tileX + width && freeCols[startX - j - tileX] && this.isPathClear(startX - j, targetY, mask)) {
                result[0] = startX - j;
                result[1] = targetY;
                found = true;
                break;
            }
        }
        if (found) {
            return result;
        }
        if (!relaxed) {
            return this.findFreeTileFallback(tileX, tileY, width, height, true);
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
        // A kind cost of -100 means no walk: the unit is completed on the spot in the else branch.
        final int kindCost = unit.getKindCost();
        if (kindCost != -100) {
            final int[] approachTile = this.findApproachTile(unit);
            // The record's action id is the kind cost, its target is the approach tile, and its
            // duration [8] comes from getBonus. Slot [4] is 128 when the unit's x is at or left of
            // the approach tile's x, and 0 otherwise. advanceQueued applies it as the facing once
            // the target is confirmed.
            final int[] action = Game.newAction(this, kindCost);
            action[2] = approachTile[0];
            action[3] = approachTile[1];
            action[4] = ((unit.posX <= GameLogic.tileToScreenX(approachTile[0], approachTile[1])) ? 128 : 0);
            action[5] = 0;
            action[6] = unit.handle;
            action[7] = 0;
            action[8] = unit.getBonus(kindCost);
            action[10] = unit.template.type;
            action[11] = unit.template.group;
            // owner ties the unit to the record. onActionStart frees the slot allocated here.
            unit.owner = action;
            unit.slotIndex = Actor.allocSlot(unit.getLayer());
        }
        else {
            // Flag 1024 is cleared instead of consuming the template, and flag 2048 is cleared in
            // exchange for one granted item. Action 11 in advanceQueued applies the same rules
            // when the action finishes after a walk.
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
        // Options 0 leave bit 0x2 clear, so planItemAction may rewrite action ids 7, 60 and 87.
        this.planItemAction(unit, 0);
    }

    public void planItemAction(final Unit unit, final int options) {
        final int[] approachTile = this.findApproachTile(unit);
        if (approachTile == null) {
            return;
        }
        // Icon ids -100 and 0 mean there is nothing to do, and no record is made.
        int actionType = unit.getIconId();
        if (actionType == -100 || actionType == 0) {
            return;
        }
        // The unit's position is stored in Game.lastTargetX and lastTargetY even when the action
        // then runs without walking.
        Game.lastTargetX = unit.posX;
        Game.lastTargetY = unit.posY;
        // When QuestManager has not enabled the action id, the target tile becomes the entity's
        // own tile. queueAction then starts no route, and the action runs where the entity stands.
        if (!QuestManager.isEnabled(actionType)) {
            approachTile[0] = GameLogic.screenToTileCol(this.posX, this.posY);
            approachTile[1] = GameLogic.screenToRow(this.posX, this.posY);
        }
        // Without option bit 0x2, id 7 becomes -6 when the unit has pending input, and ids 60 and
        // 87 become -8. The rewritten id goes into the record and into getBonus.
        if ((options & 0x2) == 0x0) {
            if (actionType == 7) {
                if (unit.hasPendingInput()) {
                    actionType = -6;
                }
            }
            else if (actionType == 60 || actionType == 87) {
                actionType = -8;
            }
        }
        final int[] action = Game.newAction(this, actionType);
        action[2] = approachTile[0];
        action[3] = approachTile[1];
        action[4] = ((unit.posX <= GameLogic.tileToScreenX(approachTile[0], approachTile[1])) ? 128 : 0);
        action[5] = 0;
        action[6] = unit.handle;
        action[7] = 0;
        action[8] = unit.getBonus(actionType);
        action[9] = options;
        // Icon 28 takes its type and group from Game.heldUnit, which must be set at this point.
        // advanceQueued later looks up the definition from these values.
        if (unit.getIconId() == 28) {
            action[10] = Game.heldUnit.template.type;
            action[11] = Game.heldUnit.template.group;
        }
        else {
            action[10] = unit.template.type;
            action[11] = unit.template.group;
        }
        unit.owner = action;
        unit.slotIndex = Actor.allocSlot(unit.getLayer());
        // The confirmation sound plays only when the tile map's node count is positive.
        if (GameState.tileMap.getNodeCount() > 0) {
            Audio.playSound(25, false);
        }
    }

    /**
     * Queues an action against another {@link MobileEntity}.
     */
    public void planPlayerAction(final MobileEntity mobileEntity, final int options) {
        // Builds the same record layout as planItemAction. Here the id comes from getLinkedKind,
        // the duration from getPriority, and slot [5] holds the target's Actor kind, which is 1
        // for this class.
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
        final int[] action = Game.newAction(this, linkedKind);
        action[2] = approachTile[0];
        action[3] = approachTile[1];
        action[4] = ((mobileEntity.posX <= GameLogic.tileToScreenX(approachTile[0], approachTile[1])) ? 128 : 0);
        action[5] = mobileEntity.kind;
        action[6] = mobileEntity.handle;
        action[7] = 0;
        action[8] = mobileEntity.getPriority(linkedKind);
        action[9] = options;
        // Reads the target's definition, so the target needs one.
        action[10] = mobileEntity.definition.type;
        action[11] = mobileEntity.definition.group;
        mobileEntity.owner = action;
        mobileEntity.slotIndex = Actor.allocSlot(mobileEntity.getLayer());
        if (GameState.tileMap.getNodeCount() > 0) {
            Audio.playSound(25, false);
        }
    }

    /**
     * Queues an action against a {@link MonsterSprite}.
     */
    public void planObjectAction(final MonsterSprite monsterSprite, final int options) {
        final int[] approachTile = this.findApproachTile(monsterSprite);
        if (approachTile == null) {
            return;
        }
        // getSize supplies the action id. A value of -100 or 0 plays the sound and queues nothing.
        final int size = monsterSprite.getSize();
        if (size == -100 || size == 0) {
            Audio.playSound(25, false);
            return;
        }
        if (!QuestManager.isEnabled(size)) {
            approachTile[0] = GameLogic.screenToTileCol(this.posX, this.posY);
            approachTile[1] = GameLogic.screenToRow(this.posX, this.posY);
        }
        final int[] action = Game.newAction(this, size);
        action[2] = approachTile[0];
        action[3] = approachTile[1];
        action[4] = ((monsterSprite.posX <= GameLogic.tileToScreenX(approachTile[0], approachTile[1])) ? 128 : 0);
        action[5] = monsterSprite.kind;
        action[6] = monsterSprite.handle;
        action[7] = 0;
        // A duration of 0 makes advanceQueued start and finish the action on its first call after
        // arrival: elapsed 0 triggers onActionStart, and 0 + ms ≥ 0 completes it.
        action[8] = 0;
        action[9] = options;
        action[10] = monsterSprite.spriteData.type;
        action[11] = monsterSprite.spriteData.group;
        monsterSprite.owner = action;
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
        // Opens the menu only when this entity is QuestFlow's current key and no record targets
        // it. The timed definition is checked first, but both branches open the same menu.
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
    public void onConfig(final int[] action) {
        this.clearAction(action);
    }

    /**
     * Posts event 23, resolves the timed or overlay definition and drops the
     * pending action.
     */
    public void clearAction(final int[] action) {
        Game.postEvent(23, this);
        // A timed definition is not cleared here. Instead the entity becomes Game.activeEntity,
        // the next state is set to 6, and the entity leaves the hero list. An overlay is handed on
        // once and then dropped, so a second call does nothing for it.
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
        // owner is always cleared, so a new record can target this entity.
        this.owner = null;
    }

    /**
     * Same as setTimedDef with no spawning unit.
     */
    public void setTimedDefault(final SpriteData spriteData) {
        this.setTimedDef(spriteData, null);
    }

    /**
     * Set / clear this entity's timed-event definition.
     * @param timedDef the event definition, or null to clear
     * @param spawnSource the unit that spawned this event, or null
     */
    public void setTimedDef(final SpriteData timedDef, final Unit spawnSource) {
        // Clearing acts only when a timed definition is present. Phase 4 lets updateAnimation play
        // the definition's field 8 before it returns to phase 0, the timers reset, and the
        // spawning unit gets one stock back and loses its group.
        if (timedDef == null) {
            if (this.timedDef != null) {
                this.phase = 4;
                this.timedDef = null;
                this.idleLimit = 0L;
                this.idleStart = 0L;
                if (this.spawnSource != null) {
                    this.spawnSource.adjustStock(1);
                    this.spawnSource.setGroup(null);
                    this.spawnSource = null;
                }
                GameController.removeHero(this);
            }
        }
        else {
            // Phase 3 shows the timed-event animation (field 7). The limit is field 12 in minutes;
            // for example, 5 gives 300,000 ms before Game.scaleTime. Definitions in the event
            // group are not added to the hero list.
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
    public void setTileHighlight(final boolean enable) {
        // The player uses bit 64 and other kinds use bit 8. The bits go to the tile under the
        // current position, so they must be cleared before the entity moves and set again after it
        // stops, which startRoute and endRoute do.
        final int bits = (this.kind2 == 0) ? 64 : 8;
        if (enable) {
            QuestManager.setCollisionBitsRaw(GameLogic.screenToTileCol(this.posX, this.posY), GameLogic.screenToRow(this.posX, this.posY), 1, 1, bits);
        }
        else {
            QuestManager.setCollisionBits(GameLogic.screenToTileCol(this.posX, this.posY), GameLogic.screenToRow(this.posX, this.posY), 1, 1, bits);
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
    public void updateSprites(final int ms) {
        // Uses walking code 4 while routing. Otherwise it uses the queued action's code
        // (getAnimForPlayer for kind 3, getAnimForAction for other kinds), and 0 when nothing is
        // queued. The direction offset is always added, and the animation is set every frame.
        int anim = 0;
        int playback = -1;
        if (this.routeId >= 0) {
            anim = 4;
        }
        else if (this.hasQueuedAction()) {
            if (this.kind2 == 3) {
                anim = this.getAnimForPlayer();
            }
            else {
                anim = this.getAnimForAction();
            }
        }
        this.sprite.setAnimation(anim + this.scale(this.facing, 4), playback);
        this.sprite.update(ms);
        // Only the player advances the shared marker sequencer here.
        if (this.kind2 == 0) {
            MobileEntity.sequencer.update(ms);
        }
    }

    /**
     * Phase-driven animation and aura control for kinds other than 3. The aura index defaults to 8
     * with an overlay and -1 without one.
     */
    public void updateAnimation(final int ms) {
        int anim = -1;
        int playback = -1;
        int auraIndex = (this.overlayDef != null) ? 8 : -1;
        if (this.sprite == null) {
            return;
        }
        this.sprite.update(ms);
        // Phase 4 ends when its animation finishes, or immediately when QuestFlow is not in its
        // special tutorial.
        if (this.phase == 4 && (this.sprite.isFinished() || !QuestFlow.isSpecialTutorial())) {
            this.phase = 0;
        }
        // Without a definition, only the idle code (0) and walking code (4) exist. With one, phase
        // 0 uses field 5, phase 1 field 6, phase 3 field 7 and phase 4 field 8. Phase 4 plays with
        // flag 2 unless an event is active.
        if (this.definition == null) {
            switch (this.phase) {
                case 0: {
                    anim = 0;
                    break;
                }
                case 1: {
                    anim = 4;
                    break;
                }
            }
        }
        else {
            switch (this.phase) {
                case 0: {
                    this.sprite.getAnimation();
                    anim = this.definition.get(5);
                    break;
                }
                case 4: {
                    anim = this.definition.get(8);
                    if (!Game.eventActive) {
                        playback = 2;
                        break;
                    }
                    break;
                }
                case 3: {
                    anim = this.definition.get(7);
                    // In phase 3, the aura shows 7 when the entity is in the hero list or its
                    // timed definition is in the event group, and 16 otherwise. This reads
                    // timedDef, which setTimedDef sets together with phase 3.
                    auraIndex = (GameController.containsHero(this) || this.timedDef.matchesGroup(Game.eventGroup)) ? 7 : 16;
                    break;
                }
                case 1: {
                    anim = this.definition.get(6);
                    break;
                }
            }
        }
        // The animation is set again only when the chosen code differs from the sprite's current
        // one or the facing has changed. This avoids restarting a running animation every frame.
        if (anim > -1 && (anim != this.sprite.getAnimation() || this.facing != this.previousFacing)) {
            this.sprite.setAnimation(anim + this.scale(this.facing, 4), playback);
        }
        // Follows the same show and hide pattern as setLinkedState, with an extra snap before the
        // sprite is attached.
        if (this.linkedEntity != null) {
            if (auraIndex > -1) {
                if (this.linkedEntity.handle < 0) {
                    this.linkedEntity.registerHandle();
                }
                this.linkedEntity.snapToTarget();
                this.linkedEntity.attachSprite(auraIndex, -1);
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

    /**
     * Runs QuestManager.fillMapBits over the Game grid's tile flags, from this entity's current
     * tile to the given tile. The mask selects which flag bits count: startRoute passes 0 in alt
     * mode and 94 in strict mode.
     */
    public boolean isPathClear(final int tileX, final int tileY, final int mask) {
        return QuestManager.fillMapBits(Game.gridWidth, Game.gridHeight, GameState.tileFlags, GameLogic.screenToTileCol(this.posX, this.posY), GameLogic.screenToRow(this.posX, this.posY), tileX, tileY, -1, -1, 3, mask);
    }

    /**
     * Starts a walk route toward the given tile.
     * @return true if a new route was started
     */
    public boolean startRoute(final int tileX, final int tileY) {
        // Asking for the current tile stops any route and returns false. This also keeps
        // queueAction from storing a plain walk to that tile.
        if (tileX == GameLogic.screenToTileCol(this.posX, this.posY) && tileY == GameLogic.screenToRow(this.posX, this.posY)) {
            this.stopRoute();
            return false;
        }
        int pathOk = 0;
        // In alt mode the check uses mask 0 and marks the mode as used. Otherwise a strict failure
        // switches alt mode on and retries with mask 0. That route does not mark the mode as used,
        // so alt mode survives its arrival and is cleared when the next route arrives.
        if (this.altRouting) {
            this.altRoutingUsed = true;
            pathOk = (this.isPathClear(tileX, tileY, 0) ? 1 : 0);
        }
        else {
            pathOk = (this.isPathClear(tileX, tileY, 94) ? 1 : 0);
            if (pathOk == 0) {
                this.altRouting = true;
                pathOk = (this.isPathClear(tileX, tileY, 0) ? 1 : 0);
            }
        }
        if (pathOk != 0) {
            // The order of these steps matters. The tile bits are cleared at the old tile before
            // moving, and the previous slot is released before a new one is allocated. destination
            // is seeded from the current position, so the first advanceRoute measures the first
            // segment from here.
            this.setTileHighlight(false);
            QuestManager.releaseShortSlot(this.routeId);
            this.destination[0] = GameLogic.tileToScreenCenter(this.posX, this.posY);
            this.destination[1] = GameLogic.screenYFromTile(this.posX, this.posY);
            this.routeId = QuestManager.allocShortSlot();
            // Set to -1 so that advanceRoute's pre-increment reads step 0.
            this.routeStep = -1;
            this.advanceRoute(false);
            // Starts the looping target marker on the shared sequencer, for any kind.
            MobileEntity.sequencer.setClip(Game.sprites[94]);
            MobileEntity.sequencer.play(88, -1, true);
            return true;
        }
        return false;
    }

    public void stopRoute() {
        // Frees the slot and marks the entity as not routing. Destination, velocity and tile bits
        // are left for endRoute.
        QuestManager.releaseShortSlot(this.routeId);
        this.routeId = -1;
        this.routeStep = -1;
    }

    public void endRoute() {
        // Snaps to the last waypoint in fixed point, stops, and clears destination so the arrival
        // tests pass, then marks the new tile. Kind 1 drops back to idle, and the player shows tip
        // 0.
        this.setPositionAndTile(this.destination[0] << Config2.fixedShift, this.destination[1] << Config2.fixedShift);
        this.velY = 0;
        this.velX = 0;
        this.destination[1] = -1;
        this.destination[0] = -1;
        this.setTileHighlight(true);
        // Only routes started in alt mode reset the flags; see altRoutingUsed.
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
            // In stage mode 1, definitions with group 1030 or 1031 turn into a Unit at the arrival
            // position and this entity's sprite is removed, emptying escort slot 2 or 3. For group
            // 1030 the new unit also gets sprite 1 attached.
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

    public void advanceRoute(final boolean checkBlocked) {
        // Steps to the next waypoint and sets the velocity toward it. The route ends if a pending
        // Unit.refunded flag is found (it is consumed here), if there is no next tile, or, when
        // checkBlocked is on, if the next tile carries any of the 94 flags.
        ++this.routeStep;
        short[] nextTile = QuestManager.getTileData(this.routeId, this.routeStep);
        if (Unit.refunded) {
            Unit.refunded = false;
            nextTile = null;
        }
        if (nextTile != null && checkBlocked && Game.isAreaBlocked(nextTile[0], nextTile[1], 1, 1, 94)) {
            nextTile = null;
        }
        if (nextTile == null) {
            // The route ends at the waypoint last reached, which destination still holds.
            this.stopRoute();
            this.endRoute();
        }
        else {
            final int prevX = this.destination[0];
            final int prevY = this.destination[1];
            this.destination[0] = GameLogic.tileToScreenX(nextTile[0], nextTile[1]);
            this.destination[1] = GameLogic.tileToScreenY(nextTile[0], nextTile[1]);
            final int iterations = 24;
            // The squared segment length goes to MathResourceUtil.approxDivide with 24. Each axis
            // speed is 6 times that axis's fixed-point delta scaled by the result, so both axes
            // share one divisor and keep the segment's direction. A zero-length segment gives zero
            // velocity.
            final int distance = MathResourceUtil.approxDivide((this.destination[0] - prevX) * (this.destination[0] - prevX) + (this.destination[1] - prevY) * (this.destination[1] - prevY), iterations);
            final int speedX = 6 * ((distance == 0) ? 0 : MathResourceUtil.scaleDivide(this.destination[0] - prevX << Config2.fixedShift, distance));
            final int speedY = 6 * ((distance == 0) ? 0 : MathResourceUtil.scaleDivide(this.destination[1] - prevY << Config2.fixedShift, distance));
            // When a later step changes the velocity, the position snaps to the waypoint just
            // reached, dropping any overshoot, and the entity turns to face the next tile. The
            // first step keeps the position and facing the route started with.
            if (this.routeStep > 0 && (this.velX != speedX || this.velY != speedY)) {
                this.setPositionAndTile(prevX << Config2.fixedShift, prevY << Config2.fixedShift);
                if (speedX != 0 || speedY != 0) {
                    this.faceToward(nextTile[0], nextTile[1]);
                }
            }
            this.velX = speedX;
            this.velY = speedY;
        }
    }

    public void moveAlongRoute(final boolean checkBlocked, final int ms) {
        // The position is the base plus velocity times elapsed ms, computed with fixedMultiply.
        this.setPositionAndTile(this.baseX + MathResourceUtil.fixedMultiply(this.velX, ms), this.baseY + MathResourceUtil.fixedMultiply(this.velY, ms));
        final boolean[] reached = { false, false };
        // An axis counts as reached once the position has passed the target in the direction of
        // travel, or sits exactly on it. Example: with velX > 0, a target of 100 and a position of
        // 103, the x axis is reached. Both axes must be reached before the next waypoint is taken.
        if ((this.posX > this.destination[0] && this.velX > 0) || (this.posX < this.destination[0] && this.velX < 0) || this.posX == this.destination[0]) {
            reached[0] = true;
        }
        if ((this.posY > this.destination[1] && this.velY > 0) || (this.posY < this.destination[1] && this.velY < 0) || this.posY == this.destination[1]) {
            reached[1] = true;
        }
        if (reached[0] && reached[1]) {
            // When no route is left, arrival ends the walk directly.
            if (this.isRouting()) {
                this.advanceRoute(checkBlocked);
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
        // A null actor matches when nothing is queued, or when the record has no target kind or
        // handle (-1). Otherwise both the Actor kind and the handle must equal slots 5 and 6.
        if (actor == null) {
            return this.queuedAction == null || this.queuedAction[5] == -1 || this.queuedAction[6] == -1;
        }
        return this.queuedAction != null && this.queuedAction[5] == actor.kind && this.queuedAction[6] == actor.handle;
    }

    /**
     * Submit a new pending action from the controller.
     */
    public void queueAction(final int[] action) {
        // Action id 1 is a plain walk. Any other id walks to the target tile and then runs as a
        // timed action. For the player, some ids aimed at units or kind 7 sprites become a
        // Unit.doCommand instead and are not queued.
        switch (action[1]) {
            default: {
                if (this.kind2 == 0) {
                    int command = -1;
                    if (action[5] == 0) {
                        final int unitIndex = action[6];
                        // An out-of-range unit handle issues command -3, and the break leaves the
                        // switch, so the record is neither queued nor removed.
                        if (unitIndex < 0 || unitIndex >= Game.units.length) {
                            Unit.doCommand(-3);
                            break;
                        }
                        final Unit unit = Game.units[unitIndex];
                        // A consumed template or flag 1024 skips the flag-16 shortcut and sends
                        // the unit to actionCodeFor. Otherwise flag 16 maps template field 8 to
                        // command 0 or 1 when that field is 0 or 1.
                        boolean consumed = QuestFlow.isConsumed(unit.template);
                        if (!consumed && unit.hasFlag3(1024)) {
                            consumed = true;
                        }
                        if (!consumed && unit.hasFlag3(16)) {
                            switch (unit.template.get(8)) {
                                case 0: {
                                    command = 0;
                                    break;
                                }
                                case 1: {
                                    command = 1;
                                    break;
                                }
                            }
                        }
                        else {
                            command = unit.actionCodeFor(action);
                        }
                    }
                    else if (action[5] == 7) {
                        final MonsterSprite monsterSprite = (MonsterSprite) Game.entities[action[6]];
                        // For kind 7 sprites, the only redirect is command 5, issued when the
                        // tutorial is on and stat 5 is not positive.
                        if (Game.tutorialEnabled && QuestFlow.getStatValue(5) <= 0) {
                            command = 5;
                        }
                    }
                    // A redirected action is disposed through removeAction and not stored.
                    if (command != -1) {
                        Unit.doCommand(command);
                        this.removeAction(action);
                        return;
                    }
                }
                // A route starts only when the target tile differs from the current one. Otherwise
                // the action runs in place on the next tick.
                if (GameLogic.screenToTileCol(this.posX, this.posY) != action[2] || GameLogic.screenToRow(this.posX, this.posY) != action[3]) {
                    this.startRoute(action[2], action[3]);
                }
                // For the player, the sequencer is reset after startRoute has set its marker.
                // Outside events, menu 10 opens and layers 8 and 9 are hidden; clearQueue makes
                // the matching calls in the other direction.
                if (this.kind2 == 0) {
                    MobileEntity.sequencer.reset();
                    if (!Game.eventActive) {
                        Audio.openMenu(10, false);
                        Audio.hideLayer(8, false);
                        Audio.hideLayer(9, false);
                    }
                }
                // Stored as the current record, replacing any earlier one.
                this.queuedAction = action;
                break;
            }
            case 1: {
                // A plain walk is stored only when a route actually starts. A walk to the current
                // tile, or to a tile whose path check fails, leaves the queue as it was.
                if (this.startRoute(action[2], action[3])) {
                    MobileEntity.sequencer.setClip(Game.sprites[94]);
                    MobileEntity.sequencer.play(88, -1, true);
                    this.queuedAction = action;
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
    void onActionStart(final int[] action) {
        // Runs once per action, while elapsed is still 0, and frees the target's slot that the
        // planner allocated. For ids 5, 10 and 59, a unit of type 4 also starts its effect; this
        // reads Game.units at slot 6, so it assumes a unit target.
        this.computeActionAnim(action);
        final Actor spriteForRecord = QuestManager.getSpriteForRecord(action);
        if (spriteForRecord != null && spriteForRecord.slotIndex > -1) {
            Actor.freeSlot(spriteForRecord.slotIndex);
        }
        switch (action[1]) {
            case 5:
            case 10:
            case 59: {
                final Unit unit = Game.units[action[6]];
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
    void computeActionAnim(final int[] action) {
        // Every chosen sound plays without looping. Ids 7, 11 and 56 choose sound 4 only when the
        // target unit's kind3 is 3, and id 11 also chooses 6 when kind3 is 0. Unlisted ids play
        // nothing.
        int sound = -1;
        boolean loop = true;
        switch (action[1]) {
            case 5: {
                sound = 6;
                loop = false;
                break;
            }
            case 7: {
                final Unit unit = Game.units[action[6]];
                if (unit != null && unit.kind3 == 3) {
                    sound = 4;
                    loop = false;
                    break;
                }
                break;
            }
            case 11: {
                final Unit unit2 = Game.units[action[6]];
                if (unit2 != null && unit2.kind3 == 3) {
                    sound = 4;
                    loop = false;
                    break;
                }
                if (unit2 != null && unit2.kind3 == 0) {
                    sound = 6;
                    loop = false;
                    break;
                }
                break;
            }
            case 6: {
                sound = 18;
                loop = false;
                break;
            }
            case 56: {
                final Unit unit3 = Game.units[action[6]];
                if (unit3 != null && unit3.kind3 == 3) {
                    sound = 4;
                    loop = false;
                    break;
                }
                break;
            }
            case 8: {
                sound = 21;
                loop = false;
                break;
            }
            case 9: {
                sound = 20;
                loop = false;
                break;
            }
            case 59: {
                sound = 13;
                loop = false;
                break;
            }
            case 31: {
                sound = 24;
                loop = false;
                break;
            }
            case 10: {
                sound = 5;
                loop = false;
                break;
            }
            case 28: {
                sound = 49;
                loop = false;
                break;
            }
        }
        if (sound > -1) {
            final int playbackId = Audio.playSound(sound, loop);
            // Record slots 12 and 13 are left untouched when playSound returns a negative id.
            if (playbackId > -1) {
                action[12] = playbackId;
                action[13] = sound;
            }
        }
    }

    static void onActionEnd(final int[] action) {
    }

    /**
     * Advances the queued action's timer; when it completes, applies the
     * result to the target and clears the queue.
     */
    public void advanceQueued(final int ms) {
        Actor sprite = null;
        // Resolves the target from slots 5 and 6. If the unit is missing, its actionCode is
        // neither -1 nor -4, or the entity is missing, elapsed is set to the duration. The action
        // then ends this tick without applying any result.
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
        // The entity turns to the facing the planner stored only when the target is still there.
        if (sprite != null) {
            this.setFacing(this.queuedAction[4]);
        }
        // Elapsed 0 means this is the first tick after arrival, so onActionStart runs once before
        // any time is added.
        if (this.queuedAction[7] == 0) {
            this.onActionStart(this.queuedAction);
        }
        this.queuedAction[7] += ms;
        // Example: with a duration of 1500 and 16 ms frames, the action finishes on the 94th call,
        // when elapsed reaches 1504.
        if (this.queuedAction[7] >= this.queuedAction[8]) {
            onActionEnd(this.queuedAction);
            if (sprite != null) {
                // Results are applied only when the target is still live. The definition is looked
                // up from the type and group the planner stored.
                final SpriteData definition = Game.lookup(this.queuedAction[10], this.queuedAction[11]);
                boolean tickTarget = true;
                int range = 0;
                switch (this.queuedAction[1]) {
                    // Id 11 handles flags 1024 and 2048 as the immediate path of planInteraction
                    // does, posts event 10, detaches the unit from the record, ticks it, clears
                    // flag 16 and posts event 628.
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
                    // Id 28 configures the target and consumes its definition unless flag 1024 is
                    // set, in which case it clears the flag instead. It also ticks the unit's
                    // partner when there is one.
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
                    // For other ids: id 7 collects when option bit 0x1 is set, and otherwise
                    // charges costs if input is pending. Ids 5 and 7 on a type-4 template tick the
                    // target only while params[0] is at most 1. The target is configured for every
                    // kind, but only the player ticks it, and units get triggerEvent unless the
                    // player is in special mode.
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
                                tickTarget = (unit2.params[0] <= 1);
                            }
                        }
                        if (sprite.kind == 0) {
                            range = ((Unit)sprite).getRange();
                        }
                        sprite.onConfig(this.queuedAction);
                        if (this.kind2 == 0 && tickTarget) {
                            sprite.onTick(this.queuedAction[1]);
                        }
                        if (sprite.kind == 0 && (this.kind2 != 0 || !GameLogic.isSpecialMode())) {
                            ((Unit)sprite).triggerEvent(this.queuedAction[1]);
                            break;
                        }
                        break;
                    }
                }
                // Every completed action is counted. Command 7 is issued when QuestFlow is locked,
                // the target is a unit with positive range, the player is not in special mode, and
                // stat 7 is not positive.
                QuestFlow.countAction(this.queuedAction[1]);
                if (QuestFlow.isLocked() && sprite.kind == 0 && !GameLogic.isSpecialMode() && range > 0 && QuestFlow.getStatValue(7) <= 0) {
                    Unit.doCommand(7);
                }
            }
            // The queue is cleared whether or not a result was applied.
            this.clearQueue();
        }
    }

    /**
     * Returns base codes for the action animation, before updateSprites adds the direction offset.
     * Id 9 uses 72 during events or special mode and 76 otherwise. Id 6 uses 48 when the unit is
     * gone or in state 2, and 12 otherwise. Id 11 depends on the unit's kind3. Unlisted ids, and
     * id 11 with any other kind3, give -1.
     */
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
                if (unit2 != null && unit2.kind3 == 3) {
                    return 8;
                }
                if (unit2 != null && unit2.kind3 == 0) {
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

    /**
     * A smaller table that updateSprites uses for kind 3. For the ids both tables share, the codes
     * match getAnimForAction, except that 9 is always 76 and 6 is always 12.
     */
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

    /**
     * Returns the frame index in Game.sprites[94] for the icon drawn over the progress bar.
     * Unlisted ids get 182.
     */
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
            // The marker is drawn at the target tile only while the shared sequencer holds an
            // animation.
            if (MobileEntity.sequencer.getAnimation() >= 0) {
                MobileEntity.sequencer.setPosition(Actor.toScreenX(GameLogic.tileToScreenX(this.queuedAction[2], this.queuedAction[3])), Actor.toScreenY(GameLogic.tileToScreenY(this.queuedAction[2], this.queuedAction[3])));
                MobileEntity.sequencer.draw();
            }
            // The bar shows only while 0 < elapsed ≤ duration, that is, after the action has
            // started and before it completes.
            if (this.queuedAction[8] > 0 && this.queuedAction[7] > 0 && this.queuedAction[7] <= this.queuedAction[8]) {
                final ClipState clipState = Game.sprites[94];
                final int barX = Actor.toScreenX(this.posX);
                final int barY = Actor.toScreenY(this.posY) + 25;
                clipState.drawFrame(GameLoopCanvas.currentGraphics, 178, barX, barY, 0);
                clipState.drawFrame(GameLoopCanvas.currentGraphics, 180, barX, barY, 0);
                clipState.drawFrame(GameLoopCanvas.currentGraphics, this.getActionSprite(), barX, barY, 0);
                // The fill frame is clipped to the elapsed fraction of its width; for example,
                // width 40 at 300 of 1200 ms gives 10 pixels. The clip is reset to the full screen
                // right after.
                GraphicsHelper.setClip(barX + clipState.frameOffsetX(179), 0, clipState.frameWidth(179) * this.queuedAction[7] / this.queuedAction[8], GraphicsHelper.getHeight());
                clipState.drawFrame(GameLoopCanvas.currentGraphics, 179, barX, barY, 0);
                GraphicsHelper.setClip(0, 0, GraphicsHelper.getWidth(), GraphicsHelper.getHeight());
            }
        }
    }

    /**
     * Disposes the current record and clears the queue.
     */
    public void cancelAction() {
        this.removeAction(this.queuedAction);
    }

    /**
     * Disposes an action record; clears the queue when it is the current one.
     */
    public void removeAction(final int[] action) {
        QuestManager.disposeSprite(action);
        // The comparison is by reference, so a record other than the current one is only disposed.
        if (action == this.queuedAction) {
            this.clearQueue();
        }
    }

    /**
     * Hides layer 10 and, on screen 0, reopens menu 8 and also menu 9 unless hints are off. These
     * are the counterparts of the calls queueAction makes for the player. The record itself is not
     * disposed here.
     */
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
    public int getPriority(final int actionId) {
        // planPlayerAction stores this value as the record's duration in slot 8.
        return QuestManager.getTimingFor(actionId);
    }

    // ---- worldB ----
    // the player holds the walker to move it (QuestManager.suspendSprite; put back: resetPendingSprite)
    boolean hidden;
}
