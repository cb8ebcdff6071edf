/**
 * Runs a monster on the tile map as a phase machine: setState3 does a phase's entry work,
 * applyFrame picks the frame from phase and heading, and tick advances the current phase every
 * frame. A move goes through moveTo, which takes a QuestManager path slot, then advancePath, which
 * turns each path tile into a waypoint and a fixed-point velocity, then stepToward, which moves,
 * snaps on arrival and ends the route. The occupied tile is marked in the collision map. In mode 0
 * health comes from the record and a bar shows it; otherwise health is a 300000 lifetime drained
 * by tpf and an aura overlay is attached.
 */
class MonsterSprite extends Actor {
    /**
     * Phase 8 is entered when health reaches zero; render blinks it, and tick moves on to phase 9
     * after TIMEOUT_1_KILL.
     */
    private static final byte STATE_ANIMATE = 8;
    /**
     * Phase 7 is the hit reaction that applyDamage sets while health stays above zero; it ends
     * when its one-shot animation finishes.
     */
    private static final byte STATE7 = 7;

    /**
     * Accumulates tpf only in phase 8 and is zeroed in phase 9.
     */
    int idleTicks;
    /**
     * Time spent in phase 8, in tpf units, before setState3(9) removes the monster.
     */
    private static final int TIMEOUT_1_KILL = 2000;
    SpriteData spriteData;

    /**
     * An angle from 0 to 255; applyFrame divides it by 64 to choose one of four frames within a
     * phase's group.
     */
    int heading;
    int prevHeading;

    /**
     * pathId is a QuestManager short slot holding the route, or -1 for none; pathStep is
     * pre-incremented by advancePath, so it starts at -1.
     */
    int pathId, pathStep;
    /**
     * The current waypoint, in the same units as posX and posY; resetPosition shifts it to fixed
     * point.
     */
    int[] target; // dest
    /**
     * Decremented by tpf every tick; per phase it is the wait before wandering (2), the flee limit
     * (4) or the overlay time (6).
     */
    int timer;
    Actor healthBar;
    int health, damage;
    int speed;
    /**
     * The fixed-point origin to which stepToward adds velocity times tpf.
     */
    int baseX, baseY;
    /**
     * The overlay actor: created in the constructor outside mode 0, or on entering phase 6.
     */
    Actor aoe;

    public MonsterSprite(int type, int tileX, int tileY, SpriteData def) {
        reset();
        kind = 7;
        uid = type;
        layer = 1;

        // Outside mode 0 an occupied spawn tile makes the constructor return before registering
        // the sprite, path, target or health.
        if (!Game.isMode(0)) {
            int tx = GameLogic.tileToScreenCenter(tileX, tileY);
            int ty = GameLogic.screenYFromTile(tileX, tileY);
            int xx = GameLogic.tileIndexAt(tx, ty);
            // do not spawn if occupied
            if (!GameLogic.isTileAvailable(xx))
                return;
            // The position is passed in fixed point: the tile's screen center shifted left by
            // Config2.fixedShift.
            setPositionAndTile(GameLogic.tileToScreenCenter(tileX, tileY) << Config2.fixedShift, GameLogic.screenYFromTile(tileX, tileY) << Config2.fixedShift);
        } else {
            setPositionAndTile(GameLogic.tileToScreenCenter(tileX, tileY) << Config2.fixedShift, GameLogic.screenYFromTile(tileX, tileY) << Config2.fixedShift);
        }

        spriteData = def;
        // Record fields 3, 5 and 6 give the sprite, the base animation and the palette; field 5 is
        // also the base that applyFrame adds its offsets to.
        spriteIndex = spriteData.get(3);
        animIndex = spriteData.get(5);
        colorIndex = spriteData.get(6);
        attachAnim(spriteIndex, animIndex, -1, true);
        setMoveMode(2);
        // destroy2 passes this handle to GameLogic.removeSprite.
        handle = GameLogic.addEntity(this); // hook into sprites management in engine
        computeBoundsOnce(true);
        layoutSprites();
        // Marks the monster's tile in the collision map; stepToward unmarks it before each move
        // and marks it again after.
        setSolid(true);

        heading = 0;
        // -1 means there is no earlier heading.
        prevHeading = -1;
        idleTicks = 0;
        pathId = -1;
        pathStep = -1;
        target = new int[]{-1, -1}; // no dest
        aoe = null;
        // The damage pool starts at field 31; applyDamage pays rewards out of it and never lets it
        // fall below 1.
        damage = spriteData.get(31);

        if (Game.isMode(0)) {
            // In mode 0 health is field 22 and a floating bar follows it; phase 0 has no case in
            // tick, so the monster stands still until its phase is changed.
            health = spriteData.get(22);
            healthBar = Actor.createFloat(posX, posY, health, 2);

            setState3(0);
        } else {
            aoe = Actor.createAura(72, 0, 0, this);
            // The overlay's y offset reads field 33 minus the level index, for example field 31 at
            // level index 2.
            setOverlayAnimation(22, spriteData.get(33 - Config.levelIndex));

            // Here health is a lifetime that tick drains by tpf, not hit points, so no bar is
            // made.
            health = 300000;
            healthBar = null;

            // Phase 2 waits a random time and then tries to wander.
            setState3(2);
        }
    }

    public void destroy2() {
        // Undoes what the constructor set up: path slot, collision mark, engine entry, overlay and
        // health bar; phase is left unchanged.
        clearPath();
        resetTarget();
        setSolid(false);
        GameLogic.removeSprite(handle);

        setOverlayAnimation(-1, 0);
        aoe = null;

        if (healthBar != null) {
            healthBar.removeTimed();
            healthBar = null;
        }
    }

    public void setState3(int state) {
        // Each case does the entry work of its phase; a state without a case only changes phase
        // and frame.
        switch (state) {
            case 2:
                resetTarget();
                clearPath();
                // Fields 28 and 29 are scaled by 4000 to give the bounds of the random wait;
                // values 2 and 5 give 8000 and 20001.
                timer = DebugConsole.randomInRange((spriteData.get(28) * 1000) << 2, ((spriteData.get(29) * 1000) << 2) + 1);
                break;
            case 3:
                // Phase 3 walks at the speed in field 23, with no time limit; it ends when the
                // route does.
                speed = spriteData.get(23);
                break;
            case 4:
                // Phase 4 moves at field 24 for at most 3000 tpf units and then falls back to
                // phase 2.
                timer = 3000;
                speed = spriteData.get(24);
                break;

            case 6:
                // An existing aura (present outside mode 0) is reused; in mode 0 a new one is made
                // with sprite 29.
                if (aoe == null)
                    aoe = Actor.createAura(29, 0, 0, this);
                setOverlayAnimation(3, spriteData.get(33 - Config.levelIndex));
                resetTarget();
                clearPath();
                // The overlay stays for 2000 units, after which tick removes it and tries a move.
                timer = 2000;
                speed = spriteData.get(24);

                break;

            case 7:
                resetTarget();
                clearPath();
                break;

            case STATE_ANIMATE:
                resetTarget();
                clearPath();

                break;

            case 9:
                // The monster leaves the engine and GameLogic2 counts one action finished; phase
                // still becomes 9, where tick only zeroes idleTicks.
                destroy2();
                GameLogic2.decrementActions();
                break;
        }
        // phase must be stored before applyFrame runs, because applyFrame switches on the field,
        // not on its argument.
        phase = state;
        applyFrame(phase);
    }

    public void applyFrame(int state) {
        int frame = -1, mode = -1, restart = 0;

        // Frame offsets from field 5 are: phases 0 and 2 add 0, phase 3 adds 4, phase 4 adds 8,
        // phases 6 and 8 add 12, phase 7 adds 20; only phases 7 and 8 force a restart.
        switch (phase) {
            case 0:
                frame = spriteData.get(5) + 0;
                break;
            case 2:
                frame = spriteData.get(5) + 0;
                break;
            case 3:
                frame = spriteData.get(5) + 4;
                break;
            case 4:
                frame = spriteData.get(5) + 8;
                break;
            case 6:
                frame = spriteData.get(5) + 12;
                break;
            case 7:
                frame = spriteData.get(5) + 5 * 4;
                mode = +1;
                restart = 1;
                break;
            case STATE_ANIMATE:
                frame = spriteData.get(5) + 3 * 4;
                mode = -1;
                restart = 1;
                break;
        }

        if (frame > -1) {
            // four frames per heading quarter
            frame += heading * 4 / 256;

            if (sprite != null)
                if (sprite.getFrame() != frame || restart != 0) {
                    // tick calls this every walking step, so the animation is replaced only when
                    // the frame changes or a restart is forced.
                    sprite.setAnim(-1, -1);
                    sprite.setAnim(frame, mode);
                }
        }
    }

    public void setOverlayAnimation(int index, int yOffset) {
        // Without an aura this does nothing; in mode 0 that holds until phase 6 creates one.
        if (aoe == null)
            return;
        if (index > -1) {
            // The aura's handle is registered on first display and released when index is -1, so
            // it is drawn only while an animation shows.
            if (aoe.handle < 0)
                aoe.registerHandle();

            aoe.setTargetYOffset(yOffset);
            // The phase 6 aura (sprite 29) gets +1 and any other gets -1 as attachSprite's second
            // argument.
            int delta = (aoe.spriteIndex == 29) ? 1 : -1;
            aoe.attachSprite(index, delta);
        } else {
            if (aoe.handle >= 0)
                aoe.releaseHandle();

            aoe.attachSprite(-1, -1);
        }
    }

    // ---------------------
    public void tick(int tpf) {
        // Animations advance before any phase logic, in every phase.
        updateSprite(tpf);

        boolean reached;

        // Every phase decrements the timer, so it runs far negative in phases that never read it.
        timer -= tpf;
        switch (phase) {
            case 2:
                if (timer <= 0) {
                    // When an owner is set outside mode 0, the monster keeps waiting and the move
                    // is retried on every later tick.
                    if (Game.isMode(0) || owner == null) {
                        // Tries a tile 1 to 3 away: success enters phase 3, and failure re-enters
                        // phase 2 with a fresh wait.
                        tryMoveThenState(1, 3, 3, 2);
                    }
                }
                break;

            case 3:
                // still on the way
                if (hasPath() || (target[0] >= 0 && posX != target[0]) || (target[1] >= 0 && posY != target[1])) {
                    // stepToward returns true only once the last waypoint is reached.
                    reached = stepToward(tpf);
                    applyFrame(phase);

                    // An obstacle is looked up only in mode 0; if one is engaged at the monster's
                    // tile, it is destroyed and the arrival checks are skipped.
                    int tactic = !Game.isMode(0) ? -1 : GameLogic2.findIndexAtTile(this);
                    if (tactic > -1 && Game.isEngaged(tactic, this))
                        GameController.destroyObstacle(tactic, this);
                    else if (reached) {
                        setState3(2);
                    } else if (owner != null) {
                        // Under an owner the walk is cut short: the monster snaps to its current
                        // waypoint and goes back to waiting.
                        resetPosition();
                        clearPath();
                        setState3(2);
                    }
                    // The aura offset is re-applied on every step outside mode 0, where the
                    // constructor always made an aura.
                    if (!Game.isMode(0))
                        aoe.setTargetYOffset(spriteData.get(33 - Config.levelIndex));
                }
                break;

            case 4:
                // When the time runs out, the route is dropped and the monster returns to waiting.
                if (timer <= 0) {
                    resetTarget();
                    clearPath();
                    setState3(2);
                    break;
                }
                boolean moveOn = false;

                // The current leg is done when no route remains and each target axis is either
                // cleared or already matched.
                if (!hasPath() && (target[0] < 0 || posX == target[0]) && (target[1] < 0 || posY == target[1])) {
                    moveOn = true;
                } else {
                    reached = stepToward(tpf);
                    applyFrame(phase);

                    int tactic = GameLogic2.findIndexAtTile(this);
                    if (tactic > -1 && Game.isEngaged(tactic, this))
                        GameController.destroyObstacle(tactic, this);
                    else if (reached) {
                        moveOn = true;
                    }
                }

                if (moveOn) {
                    // Passing -1 as the success state keeps phase 4, so the monster keeps picking
                    // new tiles until the timer ends.
                    tryMoveThenState(1, 3, -1, 2);
                }
                break;

            case 6:
                if (timer <= 0) {
                    // The overlay is removed before moving; a move leads to phase 4 and a failed
                    // one to phase 2.
                    setOverlayAnimation(-1, 0);
                    tryMoveThenState(1, 3, 4, 2);
                }
                break;

            case 7:
                // The hit reaction lasts until its one-shot animation completes.
                if (sprite.isFinished()) {
                    resetTarget();
                    clearPath();
                    tryMoveThenState(1, 3, 4, 2);
                }
                break;

            case STATE_ANIMATE:
                idleTicks += tpf;
                if (idleTicks >= TIMEOUT_1_KILL)
                    setState3(9);
                break;

            case 9:
                idleTicks = 0;
                break;
        }

        // outside mode 0 health counts down as a lifetime
        if (!Game.isMode(0)) {
            // The lifetime drains by frame time, so at a tpf of 50 the 300000 lasts 6000 ticks.
            health -= tpf;

            if (health <= 0)
                destroy2();
        }

        if (healthBar != null) {
            healthBar.setTimedValue(health);
            // The bar follows the monster, 12 units below its position.
            healthBar.setPosition(posX, posY + 12);
        }
    }

    public void tryMoveThenState(int minRadius, int maxRadius, int nextStateOK, int nextStateFAIL) {
        // On success the phase becomes nextStateOK, or stays as it is when that is -1; a null pick
        // or a refused move gives nextStateFAIL.
        int check[] = findNearbyFreeTile(minRadius, maxRadius);
        if (check != null && moveTo(check[0], check[1])) {
            if (nextStateOK != -1)
                setState3(nextStateOK);
        } else {
            setState3(nextStateFAIL);
        }
    }

    public void render() {
        // blinks while in state 8
        if (phase == 8 && (System.currentTimeMillis() & 0x100L) != 0L || phase != 8) {
            sprite.getSpriteSet().setPalette(colorIndex);
            sprite.setPos(screenX, screenY);
            sprite.paint();
        }

        if (hasSlotSprite())
            drawChainTip(1, 1);
    }

    public void updateSprite(int tpf) {
        sprite.tick(tpf);
        if (hasSlotSprite())
            spriteSlots[slotIndex][0].tick(tpf);
    }

    public void setSolid(boolean toggle) {
        if (toggle) {
            // Both branches work on the same 1x1 tile with value 16; true marks the monster's tile
            // and false is called before it moves.
            QuestManager.setCollisionBitsRaw(GameLogic.screenToTileCol(posX, posY), GameLogic.screenToRow(posX, posY), 1, 1, 16);
        } else {
            QuestManager.setCollisionBits(GameLogic.screenToTileCol(posX, posY), GameLogic.screenToRow(posX, posY), 1, 1, 16);
        }
    }

    // random free tile between minRadius and maxRadius away, at most 11 tries
    public int[] findNearbyFreeTile(int minRadius, int maxRadius) {
        // range is the spread of the random part, which is then pushed outward by minRadius: with
        // minRadius 1, a draw of 2 becomes 3, 0 becomes -1 and -2 becomes -3.
        int range = maxRadius - minRadius;
        for (int k = 10; k >= 0; k--) {
            int tx = GameLogic.screenToTileCol(posX, posY);
            int ty = GameLogic.screenToRow(posX, posY);

            // An active key target overrides the random pick, so every try tests that same target
            // tile.
            if (GameController.hasActiveKeyTarget(this)) {
                GameController.setKeyTarget(this);
                int[] active = GameController.getKeyTargetPosition();
                tx = active[0];
                ty = active[1];
            } else {
                int dx = DebugConsole.randomInRange(-range, range + 1);
                int dy = DebugConsole.randomInRange(-range, range + 1);
                dx = dx > 0 ? dx + minRadius : dx + -minRadius;
                dy = dy > 0 ? dy + minRadius : dy + -minRadius;
                tx += dx;
                ty += dy;
            }
            // Picks off the grid are skipped, not clamped, and still use up one of the 11 tries.
            if (tx < 0 || tx >= Game.gridWidth)
                continue;
            if (ty < 0 || ty >= Game.gridHeight)
                continue;
            if (!Game.isAreaBlocked(tx, ty, 1, 1, 94)) // free
                return new int[]{tx, ty};
        }
        return null;
    }

    public void setHeading(int heading) {
        this.prevHeading = this.heading;
        this.heading = heading;
    }

    public void faceTowards(int x, int y) {
        // The tile delta is shifted into fixed point before it is passed to lookupAngle.
        int dx = (x - GameLogic.screenToTileCol(posX, posY)) << Config2.fixedShift;
        int dy = (y - GameLogic.screenToRow(posX, posY)) << Config2.fixedShift;
        // Addition binds before the mask, so this is (32 + angle) & 0xFF; an angle of 240 gives a
        // heading of 16.
        setHeading(32 + MathResourceUtil.lookupAngle(dx, dy) & 0xFF);
    }

    public boolean canInteract() {
        // No interaction during the hit reaction or while dying.
        return (phase != STATE7 && phase != STATE_ANIMATE);
    }

    public void notifyDirector() {
        // Only the board in mode 0 is told about the move.
        if (Game.isMode(0))
            GameLogic2.beginMove(this);
    }

    // tapped on the board game's play screen (GameController.handleTouch, screen 10: kind 7): the board hears of
    // it as on the map (Actor's activate collects a drop, which a monster is not)
    public void activate() {
        notifyDirector();
    }

    public void interact() {
        if (!Game.isMode(0)) {
            // Outside mode 0 an interaction hands the monster to Game.spawner with argument 0.
            Game.spawner.spawn(this, 0);
        }
    }

    public int getSize() {
        // 39 in mode 0, 19 otherwise.
        if (Game.isMode(0))
            return 39;
        return 19;
    }

    public void onConfig(int[] params) {
        // While unit 1049 has level -1, screen 17 opens on record 1049 from table 12 and the owner
        // is dropped; otherwise the monster is removed and a transition starts.
        if (GameLogic2.getUnitLevel(1049) == -1) {
            QuestManager.clearAllSpriteSlots();
            MenuRenderer.setSelectedRecord(Game.lookup(12, 1049));
            GameLogic.changeScreen(17);
            owner = null;
        } else {
            destroy2();
            GameLogic2.beginTransition(0, 0);
        }
    }

    public boolean canBeAttacked() {
        // Attacks are refused while fleeing (4), in phase 6, during the hit reaction (7) and while
        // dying (8).
        return phase != 4 && phase != 6 &&
                phase != STATE_ANIMATE && phase != STATE7;
    }

    public int percentOfRange(int value) {
        // Integer percent of field 22: 50 percent of 80 gives 40, and 50 percent of 3 gives 1.
        return (spriteData.get(22) * value) / 100;
    }

    public void applyDamage(int pointsGained, int iconId) {
        // Health is clamped at 0: 10 health hit for 25 becomes 0.
        health = (health - pointsGained) > 0 ? (health - pointsGained) : 0;
        // The reward for a hit that does not kill starts from field 30.
        int pointsKnocback = spriteData.get(30);

        int[][] prop = new int[2][2];
        // A kill enters phase 8, pays out the whole damage pool (doubled for icon 1051, tripled
        // for 1054) and adds the drop row {2, 1}.
        if (health <= 0) {
            setState3(8);
            pointsKnocback = (damage);
            switch (iconId) {
                case 1051:
                    pointsKnocback *= 2;
                    break;
                case 1054:
                    pointsKnocback *= 3;
                    break;
            }
            prop[1][0] = 2;
            prop[1][1] = 1;
        } else {
            // A surviving hit enters phase 7 and multiplies field 30 by 4 when an icon is given,
            // or by selected stat 0 otherwise.
            setState3(7);
            if (iconId >= 0)
                pointsKnocback *= 4;
            else pointsKnocback *= GameLogic2.getSelectedStat(0);
        }
        // The pool shrinks by the reward but stays at least 1: a pool of 10 that pays 20 becomes
        // 1.
        damage = 1 > (damage - pointsKnocback) ? 1 : (damage - pointsKnocback);

        // Row 0 is always {3, reward}; row 1 stays {0, 0} unless a kill set it.
        prop[0][0] = 3;
        prop[0][1] = pointsKnocback;

        // The points awarded equal the reward dropped in row 0.
        GameController.addPoints(spriteData, prop[0][1]);

        Actor.spawnVariants(this, prop, true, false);
    }


    public void onTick(int ts) {
        if (Game.isMode(0) || GameLogic2.getUnitLevel(1049) > -1) {
            // Events fire in mode 0, or elsewhere once unit 1049 has a level above -1.
            QuestManager.triggerEvent(ts, spriteData, null);
        }
    }

    public boolean hasPath() {
        return (pathId >= 0);
    }

    public void clearPath() {
        QuestManager.releaseShortSlot(pathId);
        pathId = -1;
        pathStep = -1;
    }

    public void resetTarget() {
        target[1] = target[0] = -1;
    }

    public void resetPosition() {
        // Snaps to the waypoint in fixed point, stops, clears the target and marks the tile again.
        setPositionAndTile(target[0] << Config2.fixedShift, target[1] << Config2.fixedShift);
        velY = velX = 0;
        resetTarget();
        setSolid(true);
    }

    public boolean canReach(int goalX, int goalY) {
        // Asks QuestManager whether the way is free from the current tile to the goal tile.
        return QuestManager.isAreaFree(GameLogic.screenToTileCol(posX, posY), GameLogic.screenToRow(posX, posY), goalX, goalY);
    }

    public boolean moveTo(int x, int y) {
        if (x == GameLogic.screenToTileCol(posX, posY) &&
                y == GameLogic.screenToRow(posX, posY)) {
            // A goal on the current tile clears the route and falls through to false, so callers
            // treat it as a failed move.
            clearPath();
        } else
            // reachable?
            if (canReach(x, y)) {
                // leave
                setSolid(false);

                // abort current path
                QuestManager.releaseShortSlot(pathId);
                // The current position becomes the previous waypoint, which advancePath measures
                // the first leg from.
                target[0] = posX;
                target[1] = posY;

                // request new one
                pathId = QuestManager.allocShortSlot();
                // pathStep -1 makes advancePath's pre-increment read entry 0.
                pathStep = -1;

                // Sets the first waypoint and velocity; its result is ignored, so even a route
                // with no entries reports true.
                advancePath();

                return true;
            }

        return false;
    }

    public boolean advancePath() {
        // The first call after moveTo reads entry 0.
        short[] data = QuestManager.getTileData(pathId, ++pathStep);

        // done
        if (data == null)
            return true;

        // The previous waypoint is kept as the start of this leg.
        int ox = target[0];
        int oy = target[1];
        target[0] = GameLogic.tileToScreenX(data[0], data[1]);
        target[1] = GameLogic.tileToScreenY(data[0], data[1]);

        int tx = GameLogic.screenToTileCol(target[0], target[1]);
        int ty = GameLogic.screenToRow(target[0], target[1]);
        int px = GameLogic.screenToTileCol(posX, posY);
        int py = GameLogic.screenToRow(posX, posY);
        // When this entry lies on the monster's own tile, data becomes the following entry so
        // faceTowards aims there; target and velocity still use this entry, and no following entry
        // ends the route.
        if (tx == px && ty == py) {
            // the next is aimed at once this one is reached (the walk's speed is set by then)
            data = QuestManager.getTileData(pathId, pathStep + 1);

            // done
            if (data == null)
                return true;
        }

        // move along desired direction
        int dis = MathResourceUtil.approxDivide(((target[0] - ox) * (target[0] - ox) + (target[1] - oy) * (target[1] - oy)), 24);
        // Velocity is speed times the fixed-point ratio of the leg's delta to dis.
        int vx = speed * (dis == 0 ? 0 : MathResourceUtil.scaleDivide(((target[0] - ox) << Config2.fixedShift), dis));
        int vy = speed * (dis == 0 ? 0 : MathResourceUtil.scaleDivide(((target[1] - oy) << Config2.fixedShift), dis));

        // From the second leg on, a change of velocity puts the monster back on the leg's start,
        // so the turn happens exactly at the waypoint.
        if (pathStep > 0) {
            if (velX != vx || velY != vy) { // there's been a change of direction
                posX = ox;
                posY = oy;

                // face new direction
                if (vx != 0 || vy != 0)
                    faceTowards(data[0], data[1]);
            }
        }

        velX = vx;
        velY = vy;

        return false;
    }

    public boolean stepToward(int tpf) {
        // The tile is unmarked for the move and marked again at the new position.
        setSolid(false);

        // The new position is the base plus velocity times tpf, multiplied in fixed point.
        setPositionAndTile(baseX + MathResourceUtil.fixedMultiply(velX, tpf), baseY + MathResourceUtil.fixedMultiply(velY, tpf));

        boolean arrived[] = {false, false};
        // past destination
        if ((posX > target[0] && velX > 0) ||
                (posX < target[0] && velX < 0) ||
                posX == target[0])
            arrived[0] = true;
        if ((posY > target[1] && velY > 0) ||
                (posY < target[1] && velY < 0) ||
                posY == target[1])
            arrived[1] = true;
        int xx = baseX;
        int yy = baseY;
        // snap to destination
        if (arrived[0])
            xx = target[0] << Config2.fixedShift;
        if (arrived[1])
            yy = target[1] << Config2.fixedShift;

        setPositionAndTile(xx, yy);
        setSolid(true);

        // Both axes must arrive; then either no route remains or advancePath reports the route
        // finished, and in both cases the monster stops on the waypoint.
        if (arrived[0] && arrived[1]) {
            if (!hasPath()) {
                resetPosition();
                clearPath();
                return true;
            }
            // next
            if (advancePath()) {
                // last
                resetPosition();
                clearPath();
                return true;
            }
        }

        return false;
    }

    // An animation of the effects sheet plays once over the monster (GameController.destroyObstacle: the
    // obstacle it broke, its fall).
    public void playAnim(int anim) {
        if (Game.effectSprite != null) {
            // Plays at the monster's position, and only when an effects sheet is loaded.
            GameLogic.addEffect(new Effect(posX, posY, Game.effectSprite, anim, 0, 1));
        }
    }

    // The monster broke an obstacle: the points count for it (GameController.addPoints) and the reward drops
    // where it stands (balance 3 the points, balance 2 the bonus).
    public void addReward(int points, int bonus) {
        GameController.addPoints(spriteData, points);
        // The same two-row drop shape as in applyDamage, with the bonus in row 1.
        Actor.spawnVariants(this, new int[][] {{3, points}, {2, bonus}}, true, false);
    }
}
