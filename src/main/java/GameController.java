/*
 * Runs the staged loader, keeps the rows of the Audio layers in step with the shared static fields
 * of Game, routes touch and key input by Game.screen, and drives the drop and combat minigames and
 * the guided step of the board game. Loading goes from startLoading, which picks a stage array, to
 * updateLoader, which runs loadStage on Game.loadStages[Game.stageIndex] once per call.
 * drawLoadingScreen and drawLoadingBarElement draw progress from the same counters. Archives are
 * opened with loadSpriteSheet and closed with releaseSpriteSheet, and only one is tracked in
 * Game.openArchive, so opening another closes the current one. The billing helpers at the end keep
 * Game.billingState for the purchase panels.
 */
import javax.microedition.lcdui.Graphics;

public class GameController {

    /**
     * Tells whether the timer is enabled and its deadline has passed.
     */
    static boolean isTimerReady() {
        // Game.timerDeadline is an absolute timestamp written by resetTimer. The >= comparison
        // makes the timer ready at the deadline itself, so resetTimer(true) makes it ready at
        // once. isMenuActive and the key 8 branch of handleMenuButtons both depend on this result.
        return Game.timerEnabled
                && GameState.getTimestamp() >= Game.timerDeadline;
    }

    /**
     * Spawns the falling actor at the given world position and aims it at the drop target.
     */
    static Actor spawnActor(int tileX, int tileY, int targetX, int targetY) {
        // The actor starts at the given tile coordinates and is returned to updateDropMinigame,
        // which stores it in Game.selectedActor and sets flag 16 on it.
        Actor actor = Actor.createItem(tileX, tileY,
                42, 0, 0,
                -1,
                2);
        // The cursor fields keep the start point in fixed point. Shifting left by
        // Config2.fixedShift multiplies by a power of two, so with a shift of 8 a coordinate of 10
        // becomes 2560.
        Game.cursorWorldX = tileX << Config2.fixedShift;
        Game.cursorWorldY = tileY << Config2.fixedShift;
        int[] velocity = new int[2];
        // computeArc aims the throw at Game.targetTileX/Y, which handleDropTouch sets, with a peak
        // height of 50. It writes the start velocity into the array and returns the gravity, which
        // is kept in Game.routeLength and taken from velY on every tick by state 0 of
        // updateMovement.
        Game.routeLength = computeArc(tileX, tileY, Game.targetTileX,
                Game.targetTileY, 50, velocity);
        actor.velX = velocity[0];
        actor.velY = velocity[1];
        // State 0 is the falling phase of updateMovement. The sequence then goes to 1 (waiting on
        // the target), then 2 (landing animation), and ends at -1.
        Game.actorState = 0;
        return actor;
    }

    /**
     * Tells whether a hero is queued and no session or screen mode is active.
     */
    public static boolean canOpenMenu() {
        // All three tests must pass: at least one queued hero, no session state and screen 0.
        // addHero and removeHero keep the queue packed from index 0, so checking slot 0 is enough.
        // updateButtonState shows buttons 27 and 28 only while this holds.
        if (Game.heroQueue[0] == null)
            return false;
        if (Game.sessionState != 0)
            return false;
        if (Game.screen != 0)
            return false;
        return true;
    }

    /**
     * Releases the selected actor's handle and clears the reference.
     */
    static void clearSelection() {
        // Removing the sprite through its handle and nulling the field together mean a second call
        // does nothing. updateMovement calls this before it replaces the falling actor with the
        // landing sprite, and again when the landing animation ends.
        if (Game.selectedActor != null) {
            GameLogic.removeSprite(Game.selectedActor.handle);
            Game.selectedActor = null;
        }
    }

    /**
     * Advances the animation clock and updates every row of the layer.
     */
    static void tickAnimations(short[][] rows, int delta) {
        // A null layer is skipped entirely, so the animation clock does not advance for it either.
        if (null == rows) {
            return;
        }
        // animClock adds up the delta in milliseconds across calls; at 5000 or more it is reset
        // and a new tip is shown. With a delta of 40 per frame that happens every 125 frames.
        Game.animClock += delta;
        if (Game.animClock >= 5000) {
            resetAnimClock();
            // Layer 0 is marked dirty after a tip change so the new text gets painted. The same
            // flag is raised again below whenever the screen itself needs repainting.
            Audio.setLayerDirty(0, true);
        }

        // Each row is handed to updateRowAnim with its index, and that method sends every row to
        // Audio.updateLayer with layer -1.
        for (int i = 0; i < rows.length; i++) {
            updateRowAnim(i, rows[i], delta);
        }

        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }
    }

    /**
     * Draws an element; type 1 blinks.
     */
    static void drawSpriteByType(Graphics graphics, int x, int type, int width, int height, short[] row, boolean flip) {
        switch (type) {
            case 1:
                // Masking the millisecond clock with 0x400 tests bit 10, which flips every 1024
                // ms. A type 1 element is therefore drawn for about one second and skipped for the
                // next. Every other type falls through to Game.drawElement with the flip flag.
                if ((System.currentTimeMillis() & 0x400L) != 0L) {
                    Audio.drawObject(graphics, x, width, height, row);
                }
                break;

            default:
                Game.drawElement(graphics, x, width, height, row, flip);
                break;
        }
    }

    /**
     * Updates the enabled state and sprite of one button row.
     *
     * @param kind button row index
     * @param row the row data
     */
    static void updateButtonState(int kind, short[] row, int delta) {
        // Column 10 of a row holds its enabled state and column 7 its sprite frame. Each case
        // writes both on every call, so the values follow the game state frame by frame.
        // Game.pressedButtons[9] holds the id of the button being pressed, and buttonHeld keeps
        // the pressed frame while it stays held.
        switch (kind) {
            case 1: {
                // Button 1 is enabled unless the menu is hidden, one of layers 35, 45 or 39 is
                // shown, or the screen is 9 or 16. When disabled it keeps the normal frame 216.
                if (!Game.hideMenu && !Game.layerVisible[35] && !Game.layerVisible[45]
                        && !Game.layerVisible[39] && Game.screen != 9 && Game.screen != 16) {
                    // enable quest button
                    Game.setRowValue(row, 10, 1);
                    if (Game.buttonHeld && Game.pressedButtons[9] == kind) {
                        Game.setRowValue(row, 7, 217); // pressed sprite
                        break;
                    }
                    Game.setRowValue(row, 7, 216); // normal sprite
                    break;
                }
                Game.setRowValue(row, 10, 0);
                Game.setRowValue(row, 7, 216);
                break;
            }

            // Button 4 uses the same conditions as button 1, with frames 332 for normal and 333
            // for pressed, and 334 when disabled.
            case 4: {
                if (!Game.hideMenu && !Game.layerVisible[35] && !Game.layerVisible[45]
                        && !Game.layerVisible[39] && Game.screen != 9 && Game.screen != 16) {
                    Game.setRowValue(row, 10, 1);
                    if (Game.buttonHeld && Game.pressedButtons[9] == kind) {
                        Game.setRowValue(row, 7, 333);
                        break;
                    }
                    Game.setRowValue(row, 7, 332);
                    break;
                }
                Game.setRowValue(row, 10, 0);
                Game.setRowValue(row, 7, 334);
                break;
            }

            case 7: {
                // Button 7 is enabled only while stat 3 reaches getStatValue(3) plus the first
                // movement cost. With stat 120, value 100 and cost 15 it is enabled, since 120 >=
                // 115. Layer 28 joins the blocking layers here, and handleMenuButtons repeats the
                // same check before it acts.
                int statVAl = QuestFlow.getStat(3);
                int statMax = QuestFlow.getStatValue(3);
                int movCost = Game.movCost[0];

                if (!Game.hideMenu && Game.screen != 9 && statVAl >= statMax + movCost
                        && !Game.layerVisible[45] && !Game.layerVisible[39] && !Game.layerVisible[28]
                        && Game.screen != 16) {
                    Game.setRowValue(row, 10, 1);
                    if (Game.buttonHeld && Game.pressedButtons[9] == kind) {
                        Game.setRowValue(row, 7, 333);
                        break;
                    }
                    Game.setRowValue(row, 7, 332);
                    break;
                }
                Game.setRowValue(row, 10, 0);
                Game.setRowValue(row, 7, 334);
                break;
            }

            case 11: {
                // Button 11 applies the same rule to stat 5 and Game.shwdCost[0], but it ignores
                // the blocking layers and screen 16.
                int statVAl = QuestFlow.getStat(5);
                int statMax = QuestFlow.getStatValue(5);
                int showdownCost = Game.shwdCost[0];
                if (!Game.hideMenu && Game.screen != 9 && statVAl >= statMax + showdownCost) {
                    Game.setRowValue(row, 10, 1); // set highlight on
                    if (Game.buttonHeld && Game.pressedButtons[9] == kind) {
                        Game.setRowValue(row, 7, 333); // pressed sprite
                        break;
                    }
                    Game.setRowValue(row, 7, 332); // normal sprite
                    break;
                }
                Game.setRowValue(row, 10, 0);
                Game.setRowValue(row, 7, 334);
                break;
            }

            // music play/pause
            case 25: {
                // Frame 260 goes with music on and 261 with music off. Each branch writes only
                // when the frame disagrees with Game.musicOn, so a toggle of musicOn made in
                // handleMenuButtons (button 24) shows on the next update.
                if (Game.musicOn && Audio.getFrameValue(3, 25, 7) == 261) {
                    Audio.setFrameValue(3, 25, 7, 260);
                    break;
                }
                if (!Game.musicOn && Audio.getFrameValue(3, 25, 7) == 260) {
                    Audio.setFrameValue(3, 25, 7, 261);
                }
                break;
            }

            case 27:
            case 28: {
                // States 3 and 0 are the shown and hidden values used throughout this class. Both
                // buttons follow canOpenMenu here, while addHero and removeHero set the same
                // states directly when the queue changes.
                if (canOpenMenu() && Audio.getFlagState(3, kind) != 3) {
                    Audio.setFlagState(3, kind, 3);
                    break;
                }
                if (!canOpenMenu() && Audio.getFlagState(3, kind) != 0) {
                    Audio.setFlagState(3, kind, 0);
                }
                break;
            }

            // minus/plus buttons, shifted while the buttons 27/28 are shown
            case 29:
            case 30: {
                // Buttons 29 and 30 follow isMenuActive, which replaces the hero-queue test of
                // canOpenMenu with isTimerReady.
                if (isMenuActive() && Audio.getFlagState(3, kind) != 3) {
                    Audio.setFlagState(3, kind, 3);
                } else if (!isMenuActive() && Audio.getFlagState(3, kind) != 0) {
                    Audio.setFlagState(3, kind, 0);
                }
                // While shown, the two buttons are moved in column 2, the value the code reads as
                // minusY, relative to button 27. When 27 is shown, 29 goes to 27's value plus 30
                // minus Config.minusOffset, and 30 to the same base minus Config.plusOffset. With
                // a base of 100 and offsets 4 and 0 that gives 126 and 130. Game.volumeShifted
                // makes the move happen once per change of 27.
                if (Audio.getFlagState(3, kind) == 3) {
                    if (Audio.getFlagState(3, 27) == 3 && !Game.volumeShifted) {
                        Audio.getFrameValue(3, 27, 1);
                        short minusY = Audio.getFrameValue(3, 27, 2);
                        Audio.getFrameValue(3, 29, 1);
                        Audio.getFrameValue(3, 29, 2);
                        Audio.setFrameValue(3, 29, 2, minusY + 30 - Config.minusOffset);
                        Audio.setFrameValue(3, 30, 2, minusY + 30 - Config.plusOffset);
                        Game.volumeShifted = true;
                        break;
                    }
                    // When button 27 is hidden again, 29 returns to 27's column 2 value and 30
                    // sits Config.sliderGap beyond it. The flag is cleared so the next showing of
                    // 27 shifts them again.
                    if (Audio.getFlagState(3, 27) == 0 && Game.volumeShifted) {
                        Audio.getFrameValue(3, 27, 1);
                        short minusY = Audio.getFrameValue(3, 27, 2);
                        Audio.setFrameValue(3, 29, 2, minusY);
                        Audio.setFrameValue(3, 30, 2, minusY + Config.sliderGap);
                        Game.volumeShifted = false;
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
        // These two calls run for every kind, the default included. The displayed stats are eased
        // toward their real values through updateRowFlags, once for each row that updateButtons
        // hands in, and then the row itself is updated as part of layer 3.
        updateRowFlags(delta);
        Audio.updateLayer(3, row, delta);
    }

    static void addPoints(SpriteData data, int amount) {
        // Entities are found by reference in Game.hand, and Game.entityPoints is indexed by the
        // same slot. A value not held in the hand adds nothing.
        int idx = indexOfEntity(data);
        if (idx > -1) {
            Game.entityPoints[idx] += amount;
        }
    }

    /**
     * Releases the obstacle at the index and clears its slot.
     */
    static void destroyEntity(int index) {
        // destroy receives true twice and the slot is then nulled, so a repeated call on the same
        // index does nothing. clearNearbyEntities calls this for the obstacles it finds when it is
        // not in check-only mode.
        if (Game.obstacles[index] != null) {
            Game.obstacles[index].destroy(true, true);
            Game.obstacles[index] = null;
        }
    }

    /**
     * Builds the tile layout for the given map and sets the grid and map sizes.
     */
    public static void buildLayout(int selector, boolean loadSheet, boolean init) {
        // Sprite slot 8 supplies the tile images and is passed straight to buildLayer, so it must
        // be loaded before this runs.
        ClipState tiles = Game.sprites[8];
        Game.sprW = 36;
        Game.sprH = 18;
        // tilesetReady makes initTiles run once, until loadStage 102 releases the tiles and clears
        // the flag. Stage 215 and loadMinigameLayout use the same guard.
        if (!Game.tilesetReady) {
            Game.tilesetReady = true;
            Pauser.initTiles(Config2.tileWidth, Config2.tileHeight, 18, 18);
        }

        // The tile archive "/11" holds three entries per map: tile ids, tile positions and combine
        // layout. Map 1 therefore reads entries 3, 4 and 5. With loadSheet false, the arrays
        // already in Game are reused.
        if (loadSheet) {
            loadSpriteSheet("/11");
            Game.tileIds = LzmaDecoder.getEntry(0 + 3 * selector);       // tile IDs
            Game.tilePositions = LzmaDecoder.getEntry(1 + 3 * selector); // tile positions
            Game.tileCombine = LzmaDecoder.getEntry(2 + 3 * selector);   // combine layout
        }

        Game.tileWidth = 36;
        Game.tileHeight = 18;
        Pauser.buildLayer(0, Game.tileIds, Game.tilePositions, Game.tileCombine, tiles, 0, 16, 0, 0, true);

        // Map 1 has a fixed 56 by 56 grid. Any other map is made square from the bounds read by
        // loadMapBounds, one tile per 18 units of height. Bounds y from 20 to 1028 give (1028 -
        // 20) / 18 = 56, so loadMapBounds must run first.
        if (selector == 1) {
            Game.gridWidth = 56;
            Game.gridHeight = 56;
        } else {
            Game.gridWidth = Game.gridHeight = (Game.boundsY2 - Game.boundsY1) / 18;
        }
        // Pixel size is grid size times tile size: 56 tiles of 36 by 18 give a map of 2016 by
        // 1008. loadStage 309 uses half of these as the default spawn point.
        Game.mapPixelWidth = Game.gridWidth * Game.tileWidth;
        Game.mapPixelHeight = Game.gridHeight * Game.tileHeight;
        // The map origin is the first corner found by loadMapBounds.
        Game.originX = Game.boundsX1;
        Game.originY = Game.boundsY1;
        // The archive is closed only when this call opened it, so a caller that passed loadSheet
        // false keeps its own archive open.
        if (loadSheet)
            releaseSpriteSheet();

        // The full 320 by 240 screen region is marked after the layer changes.
        QuestManager.markRegionScrolled(0, 0, 0, 320, 240);
    }

    /**
     * Handles the selected attacker depending on its action type.
     */
    static void processSelectedAction() {
        // params[1] of the attacker selects the action. Type 1 is cancelled here unless the level
        // runs in guided mode. Type 3 is handled only while the attacker still moves, and then
        // counts as a finished attack.
        if (Game.attacker != null) {
            switch (Game.attacker.params[1]) {
                case 1:
                    if (!Game.guidedMode) {
                        cancelTargetAction();
                        Audio.playSound(27, false);
                    }
                    break;

                case 3:
                    // A finished attack counts the reward looked up in table 16 with the
                    // attacker's params[0] and puts the attacker back at the player. It also uses
                    // up one hero and clears the target. When heroesLeft drops below 1,
                    // updateCombat ends the level through shouldAutoEnd.
                    if (Game.attacker.isMoving()) {
                        Audio.playSound(27, false);
                        Game.player.setState2(53);
                        applyDamageToTarget(Game.lookup(16, Game.attacker.params[0]));
                        Game.attacker.placeAt(Game.player.posX, Game.player.posY); // back to the player
                        Game.attacker = null;
                        Game.heroesLeft--;
                        setTargetPosition(-1, -1);
                        resetDelay();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sets the target position and moves the target marker there.
     */
    static void setTargetPosition(int tileX, int tileY) {
        // Passing -1 for both values clears the target, since hasValidTarget needs both above -1.
        Game.targetX = tileX;
        Game.targetY = tileY;
        // Only a real target moves the marker, to the position Actor.toScreenX/Y compute. It also
        // sets actionTimer to 1000, so updateCombat waits that long before choosing an attacker.
        // Clearing the target leaves the marker where it was.
        if (hasValidTarget()) {
            Game.targetMarker.setAnim(0, -1, true);
            Game.targetMarker.setPosition(Actor.toScreenX(Game.targetX), Actor.toScreenY(Game.targetY));
            if (hasValidTarget())
                resetTargetTimer();
        }
    }

    /**
     * Stores the displayed value of a stat in fixed point.
     */
    public static void setScrollValue(int index, int value) {
        // updateScrollValue and drawStatsElement read this back as (v + half) >> shift, so a value
        // stored here reads back unchanged and is not eased. With a shift of 8, 25 is stored as
        // 6400 and reads as (6400 + 128) >> 8 = 25.
        Game.displayStats[index] = value << Config2.fixedShift;
    }

    /**
     * Sorts int array in place and returns same reference
     */
    static int[] shuffleInts(int[] values) {
        MathResourceUtil.sortInts(values);
        return values;
    }

    /**
     * Runs one step of the combat minigame: picks targets and attackers and checks for the end.
     */
    static void updateCombat(int delta) {
        // The sound starts once per minigame: initCombatMinigame clears the flag and this sets it.
        if (!Game.combatMusicStarted) {
            Audio.playSound(38, false);
            Game.combatMusicStarted = true;
        }

        // A negative equipment count leaves the minigame through screen 2 and next state 42.
        // initCombatMinigame starts the count at -1, and nothing in this class raises it.
        if (Game.equipmentCount < 0) {
            GameLogic.changeScreen(2);
            GameLogic.setNextState(42);
        } else if (hasValidTarget() && Game.activeTouches != 0) {
            // With a target and at least one active touch, the code either counts down to pick an
            // attacker or, once one is watching the target, waits for key 5.
            if (Game.attacker == null) {
                // waiting for attacker selection
                Game.actionTimer -= delta;
                // The candidates are heroes whose params[1] is 0 and whose distanceToPoint to the
                // target is at most 10000, and the nearest one wins. The strict < keeps the first
                // of two heroes at equal distance. If no hero is in range the timer keeps running
                // below 0, and the search is retried on every call.
                if (Game.actionTimer <= 0) {
                    // nearest idle hero within range
                    for (int i = 0; i < Game.heroes.length; i++) {
                        if (Game.heroes[i] != null && Game.heroes[i].params[1] == 0
                                && Game.heroes[i].distanceToPoint(Game.targetX, Game.targetY) <= 10000
                                && (Game.attacker == null
                                || Game.heroes[i].distanceToPoint(Game.targetX, Game.targetY) < Game.attacker.distanceToPoint(Game.targetX, Game.targetY))) {
                            Game.attacker = Game.heroes[i];
                        }
                    }

                    // The chosen hero walks to the target and a new delay of 1 to 7 seconds
                    // starts. The next branch takes over once isWatching reports true.
                    if (Game.attacker != null) {
                        Game.attacker.moveToward(Game.targetX, Game.targetY);
                        resetDelay();
                    }
                }
            } else if (Game.attacker.isWatching()) {
                // actionTimer counts up while the attacker watches; the throw in
                // handleMinigameTouch sets it back to 0.
                Game.actionTimer += delta;
                if (Game.keyAction == 5) {
                    processSelectedAction();
                }
            }
        } else {
            // Without a target or touch, the delay runs down and then a weighted random entity is
            // spawned in the drop area. The next wait is one second when a target exists
            // afterwards, and a fresh random delay otherwise.
            Game.actionTimer -= delta;
            if (Game.actionTimer <= 0) {
                pickRandomSpawn();
                if (hasValidTarget())
                    resetTargetTimer();
                else
                    resetDelay();
            }
        }

        // Both markers are ticked on every update, whatever branch ran above.
        Game.targetMarker.tick(delta);
        Game.rewardMarker.tick(delta);

        // In guided mode, level state 4 opens once the first reward exists and the player is back
        // in phase 50. handleLevelInput then ends guided mode on key 1.
        if (Game.guidedMode && Game.rewards[0] != null
                && Game.player.phase == 50) {
            setLevelState(4);
        }
        // The level ends when no heroes are left while the player is in phase 50, and endLevel
        // hands out the rewards.
        if (shouldAutoEnd()) {
            endLevel();
        }
    }

    /**
     * Starts the three timers.
     */
    static void setupTimers(int value) {
        // Only the three setTimer calls take effect. Timers 0 and 1 get 3 as their second argument
        // and timer 2 gets 1, all with 24. loadStage 213 calls this during loading.
        int index1 = -1;
        int index2 = -1;
        int index3 = -1;
        int index4 = 0;
        int index5 = 1;
        int index6 = 2;
        int time8 = 24;
        GameState.setTimer(index4, 3, time8);
        GameState.setTimer(index5, 3, time8);
        GameState.setTimer(index6, 1, time8);
    }

    static void drawHeroElement(Graphics graphics, int x, int type, int width, int height, short[] row) {
        switch (type) {
            default:
                // Callers pass the layer id in x and the panel position in width and height, as
                // drawSelectionPanel does. The switch has only a default, so each element is drawn
                // the same way.
                Audio.drawObject(graphics, x, width, height, row);
                return;
        }
    }

    /**
     * Loads the data tables from archive 13.
     */
    static void loadDataTables() {
        int offset = 0;
        int tableLength;
        byte[] preloadData;

        // Archive "/13" stays open for all the reads below and is closed at the end. Every entry
        // starts with a 4-byte length. That length is passed to Game.readTable together with the
        // target table index, the row count (named rows in readInfoTable) and a last count that
        // differs per table.
        loadSpriteSheet("/13");

        // level stats
        preloadData = LzmaDecoder.getEntry(0);
        // Entries 0 to 5 fill tables 0 to 5 in order, then the mapping jumps. Entry 8 fills table
        // 8, entry 10 fills table 13, entry 6 fills table 10, entry 7 fills table 11, entry 9
        // fills table 12 and entry 11 fills table 9. Entries 12, 13, 15 and 16 fill tables 14 to
        // 17.
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(0, Game.readTable(preloadData, tableLength, 0, 35, 4));

        // morale
        offset = 0;
        preloadData = LzmaDecoder.getEntry(1);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(1, Game.readTable(preloadData, tableLength, 1, 34, 4));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(2);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(2, Game.readTable(preloadData, tableLength, 2, 27, 4));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(3);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(3, Game.readTable(preloadData, tableLength, 3, 23, 4));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(4);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(4, Game.readTable(preloadData, tableLength, 4, 27, 4));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(5);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(5, Game.readTable(preloadData, tableLength, 5, 23, 4));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(8);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(8, Game.readTable(preloadData, tableLength, 8, 23, 4));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(10);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(13, Game.readTable(preloadData, tableLength, 13, 24, 4));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(6);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(10, Game.readTable(preloadData, tableLength, 10, 17, 7));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(7);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(11, Game.readTable(preloadData, tableLength, 11, 9, 1));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(9);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(12, Game.readTable(preloadData, tableLength, 12, 34, 8));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(11);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        // Table 9 goes through readInfoTable, which passes 0 as the last count.
        QuestFlow.setTable(9, readInfoTable(preloadData, tableLength, 9, 9));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(12);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(14, Game.readTable(preloadData, tableLength, 14, 19, 3));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(13);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(15, Game.readTable(preloadData, tableLength, 15, 35, 4));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(15);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(16, Game.readTable(preloadData, tableLength, 16, 27, 4));

        offset = 0;
        preloadData = LzmaDecoder.getEntry(16);
        tableLength = ByteUtil.readIntAt(preloadData, offset);
        offset += 4;
        QuestFlow.setTable(17, Game.readTable(preloadData, tableLength, 17, 6, 1));

        // loadStage 311 calls this after QuestFlow.initTables and before
        // QuestFlow.setLoaded(true).
        releaseSpriteSheet();
    }

    static void resetCounters() {
        // updateHudRows recomputes both offsets as soon as a hero or unit is selected; loadStage
        // 311 clears them at load.
        Game.hudOffsetX = 0;
        Game.hudOffsetY = 0;
    }

    /**
     * Releases the objects of the drop minigame.
     */
    static void unloadGameEntities() {
        // Expects initDropMinigame to have run, because Game.drops and Game.dropTarget are
        // dereferenced without null checks. The obstacle references are simply dropped. The
        // marker, the selected actor and each drop have their sprites removed through their
        // handles first.
        Game.obstacles = null;
        releaseLayer();
        clearSelection();

        for (int i = 0; i < Game.drops.length; i++) {
            if (Game.drops[i] != null) {
                GameLogic.removeSprite(Game.drops[i].handle);
                Game.drops[i] = null;
            }
        }

        Game.drops = null;
        Game.dropKinds = null;
        Game.dropData = null;

        // Only a handle of 0 or more is handed to removeSprite.
        if (Game.dropTarget.handle > -1) {
            GameLogic.removeSprite(Game.dropTarget.handle);
        }
        Game.dropTarget = null;
    }

    /**
     * Sets up the key info panel: class text, portrait and skill rows.
     */
    static void updateHud(short[][] rows) {
        // Needs Game.keyInfo, set by setKeyState or setLevelState. A negative keyInfo[2] means no
        // class text, and then rows 3, 4 and 6 to 8 are hidden. The first value returned by
        // measureText picks the tier: above 5 uses row 6, above 3 row 7, otherwise row 8. Only the
        // chosen row is shown, with state 2.
        if (Game.keyInfo[2] >= 0) {
            short textWidth = Game.measureText(QuestManager.getLocalizedText(Game.keyInfo[2]), Audio.fontFor(0),
                    0, rows[6][5])[0];

            Game.classRow = -1;
            Game.classOffsetY = 0;
            Game.textOffsetY = 0;

            if (textWidth > 5) {
                Game.classWidth = 7;
                Game.classRow = 6;
                // Frames 308 to 310 are used when keyInfo[1] is negative and frames 245 to 247
                // otherwise, one per tier.
                Audio.setFrameValue(1, 3, 7, Game.keyInfo[1] < 0 ? 308 : 245);
                Audio.setFlagState(1, 6, 2);
                Audio.setFlagState(1, 7, 0);
                Audio.setFlagState(1, 8, 0);
                // With rows[5][2] = 100, rows[6][2] = 150 and rows[5][6] = 20, this gives -(100 -
                // (150 - 20)) - 8 = 22. The three tiers subtract 8, 2 and 0.
                Game.classOffsetY = -(rows[5][2] - (rows[Game.classRow][2] - rows[5][6])) - 8;
            } else if (textWidth > 3) {
                Game.classWidth = 5;
                Game.classRow = 7;
                Audio.setFrameValue(1, 3, 7, Game.keyInfo[1] < 0 ? 309 : 246);
                Audio.setFlagState(1, 6, 0);
                Audio.setFlagState(1, 7, 2);
                Audio.setFlagState(1, 8, 0);
                Game.classOffsetY = -(rows[5][2] - (rows[Game.classRow][2] - rows[5][6])) - 2;
            } else {
                Game.classWidth = 3;
                Game.classRow = 8;
                Audio.setFrameValue(1, 3, 7, Game.keyInfo[1] < 0 ? 310 : 247);
                Audio.setFlagState(1, 6, 0);
                Audio.setFlagState(1, 7, 0);
                Audio.setFlagState(1, 8, 2);
                Game.classOffsetY = -(rows[5][2] - (rows[Game.classRow][2] - rows[5][6]));
            }

            // keyInfo[5] of 31 shows rows 3 and 4 with state 3. Any other value hides row 4 and
            // shows row 3 with state 2. drawUnitPanel also draws its arrow only for 31.
            if (Game.keyInfo[5] == 31) {
                Audio.setFlagState(1, 4, 3);
                Audio.setFlagState(1, 3, 3);
            } else {
                Audio.setFlagState(1, 4, 0);
                Audio.setFlagState(1, 3, 2);
            }

            // Column 11 of the chosen class row receives the text id. drawClassLayer shows another
            // text for the same value, with id 4096 plus keyInfo[2].
            Audio.setFrameValue(1, Game.classRow, 11, (short) Game.keyInfo[2]);

        } else {
            Audio.setFlagState(1, 3, 0);
            Audio.setFlagState(1, 6, 0);
            Audio.setFlagState(1, 7, 0);
            Audio.setFlagState(1, 8, 0);
            Audio.setFlagState(1, 4, 0);
        }

        // portrait
        if (Game.keyInfo[1] >= 0) {
            // keyInfo[5] of 18 sets bit 0 of column 19 in rows 0, 2 and 3. drawUnitPanel places
            // rows 0 and 2 at 320 - 2 * column 1 + x while that bit is set.
            if (Game.keyInfo[5] == 18) {
                Audio.setFrameValue(1, 0, 19, 1);
                Audio.setFrameValue(1, 2, 19, 1);
                Audio.setFrameValue(1, 3, 19, 1);
            } else {
                Audio.setFrameValue(1, 0, 19, 0);
                Audio.setFrameValue(1, 2, 19, 0);
                Audio.setFrameValue(1, 3, 19, 0);
            }

            // The portrait rows show the leader's template values 4 and 1 through getLeaderStat,
            // which gives -1 when the leader has no template.
            Audio.setFlagState(1, 2, 2);
            Audio.setFrameValue(1, 2, 5, getLeaderStat(Game.keyInfo[1], 4));

            Audio.setFlagState(1, 5, 2);
            Audio.setFrameValue(1, 5, 11, getLeaderStat(Game.keyInfo[1], 1));
        } else {
            Audio.setFlagState(1, 0, 0);
            Audio.setFlagState(1, 2, 0);
            Audio.setFlagState(1, 5, 0);
            // Without a portrait, textOffsetY is lowered by half of row 5's height, but only when
            // a class row was laid out with a nonzero offset.
            if (Game.classOffsetY != 0) {
                Game.textOffsetY -= rows[5][6] / 2;
            }
        }

        // skill row
        if (Game.keyInfo[12] > 0) {
            // keyInfo[12] is the text of the skill row, keyInfo[13] its title and keyInfo[14] its
            // icon. A value of zero or less hides the row.
            Game.setRowText(1, rows[1], Game.keyInfo[12], -1);
            // title
            Game.setRowValue(rows[1], 1, Game.keyInfo[13]);
            // icon
            Game.setRowValue(rows[1], 2, Game.keyInfo[14]);
            // visible
            Game.setRowVisibility(rows[1], 2);
        } else {
            // hide
            Game.setRowVisibility(rows[1], 0);
        }
    }

    /**
     * Tells whether the given key is active in the current key state.
     */
    static boolean isLevelKeyActive(int kind) {
        // Keys 7 and 9 follow only keyGateOpen; all other keys need key mode and a visible layer
        // 1. Keys 1 to 3 are active in key states 3 and 4, keys 4 to 6 and 10 to 13 in every other
        // state, and the rest never. For example, key 5 in state 2 is active, and key 2 in state 2
        // is not.
        switch (kind) {
            case 7:
            case 9:
                return Game.keyGateOpen;

            default:
                if (Game.keyMode && Game.layerVisible[1]) {
                    switch (kind) {
                        case 1:
                        case 2:
                        case 3:
                            return Game.keyState == 3 || Game.keyState == 4;

                        case 4:
                        case 5:
                        case 6:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            return Game.keyState != 3 && Game.keyState != 4;

                        default:
                            return false;
                    }
                }
                return false;
        }
    }

    /**
     * Once the loader is running and done, switches to the next state.
     */
    public static boolean isSaveReady() {
        // The switch happens once: nextState becomes -1 and loaderRunning is cleared, so later
        // calls return false until the loader flags are set again. updateLoader sets loaderDone
        // after the last stage.
        if (Game.loaderRunning && Game.loaderDone) {
            GameState.setState(Game.nextState);
            Game.loaderRunning = false;
            Game.nextState = -1;
            return true;
        }
        return false;
    }

    /**
     * Tells whether the monster is on the current key slot.
     */
    static boolean hasActiveKeyTarget(MonsterSprite monster) {
        // A stored keyTarget (set through setKeyTarget) makes this false. Otherwise only key state
        // 4 with a slot of 0 or more can match, through Game.isSlotTarget.
        if (Game.keyMode && Game.keyTarget == null) {
            switch (Game.keyState) {
                case 4:
                    if (Game.keySlot < 0) {
                        return false;
                    }
                    return Game.isSlotTarget(Game.keySlot, monster);

                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Loads the system sprite into slot 7.
     */
    static void loadSystemSprites() {
        // Sprite 0 of archive "/8" goes to slot 7, which drawLoadingScreen paints as the boot
        // splash.
        loadSpriteSheet("/8");
        Game.sprites[7] = createSprite(0, 1, true, true);
        releaseSpriteSheet();
    }

    /**
     * Draws the loading screen with its progress bar.
     */
    static void drawLoadingScreen() {
        // The stage array is compared by reference with Game's five sequences, not by content.
        // startLoading must pass one of those arrays for layer 48 to be drawn. Other sequences get
        // the splash (boot) or a black screen, plus a plain bar.
        if (Game.loadStages != Game.gameplayStages
                && Game.loadStages != Game.townStages
                && Game.loadStages != Game.minigameStages
                && Game.loadStages != Game.reloadStages
                && Game.loadStages != Game.exitStages) {
            GraphicsHelper.setClip(0, 0, GraphicsHelper.getWidth(), GraphicsHelper.getHeight());
            // The splash is repainted only while the screen is dirty, and the flag is cleared
            // after painting.
            if (Game.loadStages == Game.bootStages && Game.sprites[7] != null) {
                if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
                    Game.sprites[7].paintFrame(GameLoopCanvas.currentGraphics, 0, Config.splashX, Config.splashY, 0);
                    Game.screenDirty = false;
                }
            } else {
                GraphicsHelper.setColor(0); // black background
                GraphicsHelper.fillRect(0, 0, GraphicsHelper.getWidth(), GraphicsHelper.getHeight());
            }

            // empty bar rectangle
            int barWidth = 160;
            // The bar is 160 wide at x 80, y 184, and the fill starts one pixel inside it. Without
            // partial steps, stage 3 of 10 fills 160 * 4 / 10 = 64, drawn 62 wide.
            GraphicsHelper.setColor(0xFFFFFF);
            GraphicsHelper.drawRect(80, 184, barWidth, 14);

            // fill rectangle
            int fillRight;
            // During a partial stage the fill moves between the next two stage marks. With
            // stageIndex 3, stageCount 10 and 4 steps, the marks are 64 and 80, each step adds (80
            // - 64) / 4 = 4, and step 1 gives 64 + 4 * 2 = 72, never past 80. stageCount must be
            // above 0; resetLoader takes it from the array length.
            if (Game.stagePartial && Game.stageStepCount > 0) {
                int nextImgID = Game.stageIndex + 2 < Game.stageCount ? Game.stageIndex + 2 : Game.stageCount;
                int maxRight = barWidth * (Game.stageIndex + 1) / Game.stageCount;
                int fillRightTmp = barWidth * nextImgID / Game.stageCount;
                int subImageW = (fillRightTmp - maxRight) / Game.stageStepCount;
                fillRight = barWidth * (Game.stageIndex + 1) / Game.stageCount + subImageW * (Game.stageStep + 1);
                if (fillRight > fillRightTmp) {
                    fillRight = fillRightTmp;
                }
            } else {
                fillRight = barWidth * (Game.stageIndex + 1) / Game.stageCount;
            }

            // This clamp keeps the fill inside the bar once stageIndex reaches stageCount, where
            // (stageIndex + 1) / stageCount exceeds one.
            if (fillRight > barWidth) {
                fillRight = barWidth;
            }

            // fill color is orange
            GraphicsHelper.setColor(0xFF6600);
            GraphicsHelper.fillRect(81, 185, fillRight - 2, 13);
        } else {
            // The five main sequences draw layer 48 instead, the same layer updateLoader animates
            // for them.
            drawMenuLayer(GameLoopCanvas.currentGraphics, 48, 0, 0, Game.layouts[48]);
        }
    }

    /**
     * Finds the slot of an entity by reference, -1 if absent.
     */
    static int indexOfEntity(SpriteData data) {
        // The comparison is by reference and the first matching slot is returned, so a value that
        // addEntity stored twice is always found at its lower index.
        for (int i = 0; i < Game.hand.length; i++) {
            if (Game.hand[i] != null && Game.hand[i] == data) {
                return i;
            }
        }
        return -1;
    }

    static void disableIap() {
        // Both flags are written together, so iapDisabled is the negation of iapEnabled after
        // either helper runs.
        Game.iapEnabled = false;
        Game.iapDisabled = !Game.iapEnabled;
    }

    /**
     * Returns the first label whose cash value is not blank, or " ".
     */
    static String getCashBalance() {
        // JAD parameter sets 1 to 4 are tried in order. The first set whose "Cash" value is
        // neither null, " " nor "" gives its label. The break and the loop condition both stop the
        // search.
        String balance = null;
        for (int i = 0; balance == null && i < 4; i++) {
            String cashBox = Game.jadParams.getValue(1 + i, "Cash");
            if (cashBox != null && !" ".equals(cashBox) && !"".equals(cashBox)) {
                balance = Game.jadParams.getLabel(1 + i);
                break;
            }
        }

        return balance == null ? " " : balance;
    }

    static String buildResourcePath(int index) {
        // The path is "/" followed by the locale code. loadCommonText and loadTextChunks use it as
        // an archive name.
        return new StringBuffer().append("/").append(GloftOTSP.game.localeCode(index)).toString();
    }

    /**
     * Tells whether the entity has the given type and subtype (-1 for any).
     */
    static boolean isMatchingEntity(SpriteData data, int type, int subtype) {
        // A subtype of -1 matches any subtype. Outside the full version, entries whose value 3 is
        // 5 are excluded. For example, type 2 with subtype -1 and a value 3 of 5 matches only when
        // Game.fullVersion is true.
        if (data != null && data.getValue(1) == type
                && (data.getValue(2) == subtype || subtype == -1)
                && (Game.fullVersion || (!Game.fullVersion && data.getValue(3) != 5))) {
            return true;
        }

        return false;
    }

    static String[] loadLocalizedStrings(String key) {
        // The array always has four slots, one per JAD parameter set 1 to 4. Each slot holds
        // whatever getValue returns for that set, null included.
        String[] output = new String[4];
        output[0] = Game.jadParams.getValue(1, key);
        output[1] = Game.jadParams.getValue(2, key);
        output[2] = Game.jadParams.getValue(3, key);
        output[3] = Game.jadParams.getValue(4, key);
        return output;
    }

    /**
     * Tells whether the hero is in the hero queue.
     */
    public static boolean containsHero(MobileEntity hero) {
        // The scan stops at the first null. This relies on addHero filling the first free slot and
        // removeHero shifting later heroes forward.
        for (int i = 0; i < Game.heroQueue.length && Game.heroQueue[i] != null; i++) {
            if (hero == Game.heroQueue[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the point lies in the drop area; the area is halved in guided mode.
     */
    static boolean isInsideButtonArea(int touchX, int touchY) {
        // The rectangle spans x 80 to 224 and y 105 to 104 + height. With a dropAreaHeight of 100
        // in guided mode, y runs from 105 to 154. pickRandomSpawn uses the same rectangle and the
        // same halving.
        int rectHeight = Game.guidedMode ? Game.dropAreaHeight / 2 : Game.dropAreaHeight;
        return 80 <= touchX && touchX < 225 && 105 <= touchY && touchY < 105 + rectHeight;
    }

    /**
     * Releases the drop marker.
     */
    static void releaseLayer() {
        // Nulling the field after removing the sprite makes a repeated call do nothing.
        // updateMovement calls this when the falling actor reaches its target.
        if (Game.dropMarker != null) {
            GameLogic.removeSprite(Game.dropMarker.handle);
            Game.dropMarker = null;
        }
    }

    /**
     * Returns the triple for one of the ten combinations, or null.
     */
    static int[] getTriangleIndices(int triId) {
        // The ten triples are the non-decreasing picks of three values from 0, 1 and 2, in
        // lexicographic order; getTriangleId maps them back.
        switch (triId) {
            case 0:
                return new int[] {0, 0, 0};
            case 1:
                return new int[] {0, 0, 1};
            case 2:
                return new int[] {0, 0, 2};
            case 3:
                return new int[] {0, 1, 1};
            case 4:
                return new int[] {0, 1, 2};
            case 5:
                return new int[] {0, 2, 2};
            case 6:
                return new int[] {1, 1, 1};
            case 7:
                return new int[] {1, 1, 2};
            case 8:
                return new int[] {1, 2, 2};
            case 9:
                return new int[] {2, 2, 2};
            default:
                return null;
        }
    }

    static boolean hasValidTarget() {
        // -1 is the cleared value that setTargetPosition(-1, -1) writes.
        return Game.targetX > -1 && Game.targetY > -1;
    }

    /**
     * Waits between 1 and 7 seconds before the next action.
     */
    static void resetDelay() {
        // updateCombat counts actionTimer down by delta and acts at 0 or below; resetTargetTimer
        // uses a fixed 1000 instead.
        Game.actionTimer = 1000 + DebugConsole.random(0, 6000);
    }

    static void drawHudLayerWrapper(Graphics g, int locX, int locY, int bar_rect_y, short[][] softKeys) {
        Game.drawLayerRaw(g, locX, locY, bar_rect_y, softKeys, false);
    }

    /**
     * Ticks the dropped items and loops their idle animation.
     */
    static void updateUnits(int delta) {
        // Each drop clears flag 16 only for its own tick and sets it again right after.
        // updateMovement uses the same pattern for the falling actor.
        for (int i = 0; i < Game.drops.length; i++) {
            if (Game.drops[i] != null) {
                Game.drops[i].clearFlag(16);
                Game.drops[i].tick(delta);
                Game.drops[i].setFlag(16);
                if (Game.drops[i].sprite != null) {
                    // updateMovement creates drops with animation dropTypes[kind][1]. Once that
                    // animation finishes, it is replaced by dropTypes[kind][2] played with -1.
                    // dropKinds must hold a valid kind for every non-null drop.
                    int kind = Game.dropKinds[i];
                    if (Game.drops[i].sprite.getAnim() == Game.dropTypes[kind][1]
                            && Game.drops[i].sprite.isFinished()) {
                        Game.drops[i].sprite.playAnim(Game.dropTypes[kind][2], -1);
                    }
                }
            }
        }
    }

    /**
     * Handles the release of button 0 in key mode.
     */
    static void handleMenuInput() {
        // Acts only on a release of key 0 while key mode is on. States 0, 3 and 4 just close panel
        // 1, and state 2 also gives sprite slot 2 the panel's keyInfo[11]. State 5 moves to state
        // 6, which reopens the panel with keyInfos[6]. State 6 ends key mode, closes the panel
        // through setKeyState(-1) and finishes the level.
        if (DebugConsole.isKeyReleased(0) && Game.keyMode) {
            switch (Game.keyState) {
                case 0:
                case 3:
                case 4:
                    Audio.playSound(10, false);
                    Audio.closeMenu(1);
                    break;

                case 2: {
                    Audio.playSound(10, false);
                    Audio.closeMenu(1);
                    SpriteSlots.assign(2, Game.keyInfo[11]);
                    break;
                }

                case 5:
                    Audio.playSound(10, false);
                    setKeyState(Game.keyState + 1);
                    break;

                case 6:
                    Game.keyMode = false;
                    setKeyState(-1);
                    GameState.finishLevel();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Tells whether the action is allowed in guided mode.
     */
    static boolean isActionAllowed(int actionId, int target) {
        // Action 52 on targets 3 and 6 depends on diplomacyAllowed, which initCombatMinigame
        // copies from guided mode and endLevel clears. Action 54 is never allowed, and every other
        // action needs guided mode and a visible layer 1.
        switch (actionId) {
            case 52:
                switch (target) {
                    case 3:
                    case 6:
                        if (Game.layerVisible[1])
                            return Game.diplomacyAllowed;
                        return false;
                    default:
                        return Game.guidedMode && Game.layerVisible[1];
                }

            case 54:
                return false;

            default:
                break;
        }

        return Game.guidedMode && Game.layerVisible[1];
    }

    static void drawHudLayer(Graphics g, int locX, int locY, int bar_rect_y, short[][] softKeys) {
        // Screens 1 and 16 draw nothing here. The arguments shift on the way: locX is passed as
        // the layer, the row index as the type, and locY and bar_rect_y as the position.
        if (Game.screen != 1 && Game.screen != 16) {
            if (null == softKeys) {
                return;
            }
            for (int i = 0; i < softKeys.length; i++) {
                drawModeElement(g, locX, i, locY, bar_rect_y, softKeys[i]);
            }
        }
    }

    /**
     * Removes a hero from the queue, shifting the following ones; hides buttons 27/28 when none is left.
     */
    public static void removeHero(MobileEntity hero) {
        // The queue is compacted in one pass: from the matching slot on, each slot takes its
        // successor and the last slot becomes null. With [A, B, C, null] and hero B, the result is
        // [A, C, null, null] and remaining is 2, counting A and C. remaining counts every other
        // hero, even when the hero was not in the queue.
        boolean found = false;
        int remaining = 0;
        for (int i = 0; i < Game.heroQueue.length; i++) {
            if (Game.heroQueue[i] == hero) {
                found = true;
            } else if (Game.heroQueue[i] != null) {
                remaining++;
            }
            if (found) {
                if (i + 1 == Game.heroQueue.length) {
                    Game.heroQueue[i] = null;
                } else {
                    Game.heroQueue[i] = Game.heroQueue[i + 1];
                }
            }
        }
        // Buttons 27 and 28 are hidden only when no other hero is left. An empty queue hides them
        // even if the hero was not in it.
        if (remaining == 0) {
            Audio.setFlagState(3, 27, 0);
            Audio.setFlagState(3, 28, 0);
        }
    }

    /**
     * Returns the last non-empty alternative label whose cash value is not blank, or " ".
     */
    static String getAltCashText() {
        // Unlike getCashBalance, there is no break. The loop condition stops at the first
        // alternative label that is neither null nor empty, so a set whose label is empty can be
        // replaced by a later set that has a cash value.
        String balance = null;
        for (int i = 0; (balance == null || "".equals(balance)) && i < 4; i++) {
            String cashBox = Game.jadParams.getValue(1 + i, "Cash");
            if (cashBox != null && !" ".equals(cashBox) && !"".equals(cashBox)) {
                balance = Game.jadParams.getAltLabel(1 + i);
            }
        }

        return balance != null && !"".equals(balance) ? balance : " ";
    }

    /**
     * Runs the current loading stage and advances to the next one.
     */
    public static void updateLoader(int delta) {
        // Any exception thrown by a stage is swallowed, and the counters still advance as if the
        // stage had completed.
        try {
            loadStage(Game.loadStages[Game.stageIndex]);
        } catch (Exception e) {
        }

        if (!Game.loaderDone) {
            // A partial stage (1000 or 1003) keeps stagePartial true while work remains. The index
            // then stays put, the same stage runs again on the next call, and stageStep counts
            // those calls for the progress bar.
            if (Game.stagePartial) {
                Game.stageStep++;
            } else {
                // With stages {100, 1000, 2000} and stage 1000 needing two calls, the calls run
                // 100, 1000, 1000 and 2000. After 2000 the index reaches 3, which equals
                // stageCount, so loaderDone is set and isSaveReady can switch state.
                Game.stageIndex++;
                Game.stageStep = 0;

                if (Game.stageIndex >= Game.stageCount) {
                    Game.loaderDone = true;
                }
            }

            // The five sequences that drawLoadingScreen draws with layer 48 get that layer
            // animated here; other sequences are not animated.
            if (Game.loadStages == Game.gameplayStages
                    || Game.loadStages == Game.townStages
                    || Game.loadStages == Game.minigameStages
                    || Game.loadStages == Game.reloadStages
                    || Game.loadStages == Game.exitStages) {
                tickAnimations(Game.layouts[48], delta);
            }
        }
    }

    static void drawMenuLayer(Graphics graphics, int layer, int textId, int bar_rect_y, short[][] softKeys) {
        Game.drawLayerRaw(graphics, layer, textId, bar_rect_y, softKeys, false);
    }

    /**
     * Splits the grid into four quarters.
     */
    static void initGrid() {
        // The grid is cut into four blocks of half the width and height, visited x-major: (0,0),
        // (0,h), (w,0), (w,h). Each addGridBlock returns the next index, which goes into the next
        // call. A 24 by 24 grid gives blocks of 12 by 12. With an odd size the halves round down,
        // and the last column or row belongs to no block.
        int slotHalfCount = Game.gridWidth / 2;
        int slotHalfHeight = Game.gridHeight / 2;
        int indexPnt = 0;

        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                indexPnt = Game.addGridBlock(7, slotHalfCount * x, slotHalfHeight * y,
                        slotHalfCount, slotHalfHeight, indexPnt);
            }
        }
    }

    /**
     * Moves the falling actor: fall, wait, then drop a random item.
     */
    static void updateMovement(int delta) {
        // Runs only while a falling or landing actor exists. Flag 16 is cleared for the actor's
        // own tick, as in updateUnits.
        if (Game.selectedActor != null) {
            Game.selectedActor.clearFlag(16);
            Game.selectedActor.tick(delta);
            Game.selectedActor.setFlag(16);
            switch (Game.actorState) {
                case 0: {
                    Game.redrawRequested = true;
                    // On each tick, the gravity from computeArc, scaled by delta through
                    // GameState.scaleByTime, is taken from velY, so the vertical speed changes at
                    // a constant rate along the arc.
                    int fall = GameState.scaleByTime(Game.routeLength, delta);
                    Game.selectedActor.velY -= fall;
                    Actor.toScreenX(Game.targetTileX);
                    Actor.toScreenY(Game.targetTileY);
                    Actor.toScreenX(Game.selectedActor.posX);
                    Actor.toScreenY(Game.selectedActor.posY);
                    // Actor.isPastTarget decides arrival from the position, the target and the
                    // velocity. On arrival the actor is snapped onto the target, the drop marker
                    // is removed and waitTimer is set to 500 for state 1.
                    if (Actor.isPastTarget(Game.selectedActor.posX, Game.selectedActor.posY, Game.targetTileX, Game.targetTileY,
                            Game.selectedActor.velX, Game.selectedActor.velY)) {
                        // stop on the target
                        Game.selectedActor.velX = 0;
                        Game.selectedActor.velY = 0;
                        releaseLayer();
                        Game.selectedActor.posX = Game.targetTileX;
                        Game.selectedActor.posY = Game.targetTileY;
                        Game.actorState = 1;
                        Game.waitTimer = 500;
                    }
                    break;
                }

                case 1:
                    // When the wait runs out, any wing sound still playing is stopped. The falling
                    // actor is then replaced by the landing sprite from createTargetSprite, which
                    // also clears obstacles around the point, and state 2 waits for that sprite's
                    // animation.
                    if (GameLogic2.waitElapsed(delta)) {
                        if (Game.wingSoundId > -1) {
                            Audio.stopSound(Game.wingSoundId);
                            Game.wingSoundId = -1;
                        }
                        Audio.playSound(28, false);
                        Game.actorState = 2;
                        clearSelection();
                        Game.selectedActor = createTargetSprite(Game.targetTileX, Game.targetTileY);
                        Game.selectedActor.setFlag(16);
                    }
                    break;

                case 2:
                    // The landing ends when the actor, its sprite or its animation is gone or
                    // finished. The actor state returns to -1, so handleDropTouch accepts another
                    // tap.
                    if (Game.selectedActor == null || Game.selectedActor.sprite == null
                            || Game.selectedActor.sprite.isFinished()) {
                        Game.actorState = -1;
                        clearSelection();

                        // While drop slots remain, a kind is drawn from Game.dropChances and a
                        // drop of that kind is created on the target with its first animation.
                        // dropPhase 1 then waits 750 before updateDropMinigame flies the drop to
                        // its slot. With all three slots filled, dropPhase goes back to 0.
                        if (Game.dropIndex < Game.drops.length) {
                            Game.dropPhase = 1;
                            Game.waitTimer = 750;
                            int kind = pickSpawnKind(Game.dropChances);
                            Game.dropKinds[Game.dropIndex] = kind;
                            Game.drops[Game.dropIndex] = Actor.createItem(Game.targetTileX, Game.targetTileY,
                                    58, Game.dropTypes[kind][1], 0, 1, 2);
                            Game.drops[Game.dropIndex].setFlag(16);
                            Game.drops[Game.dropIndex].setFlag(32);
                            Audio.playSound(29, false);
                        } else {
                            Game.dropPhase = 0;
                        }
                    }
                    DebugConsole.checkpoint();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles a tap in the combat minigame: picks a target, attacks or cancels.
     */
    static void handleMinigameTouch() {
        // Taps are ignored while QuestFlow is busy or while the player is not in phase 50, the
        // phase initCombatMinigame sets.
        if (QuestFlow.isBusy()) {
            return;
        }
        if (Game.player.phase != 50) {
            return;
        }
        // Without a target, a tap inside the drop area puts the player into phase 51 and remembers
        // the tap in world coordinates. In guided mode this needs at least one active touch, and
        // with touches the hero search waits one second.
        if (!hasValidTarget()) {
            int worldX = Actor.toWorldX(TouchInput.getX());
            int worldY = Actor.toWorldY(TouchInput.getY());
            if (isInsideButtonArea(worldX, worldY) && (!Game.guidedMode || Game.activeTouches > 0)) {
                Game.player.setState2(51);
                Game.touchWorldX = worldX;
                Game.touchWorldY = worldY;
                if (Game.activeTouches > 0) {
                    resetTargetTimer();
                }
            }
        } else if (Game.attacker != null) {
            // With an attacker, type 1 is cancelled (outside guided mode) and type 2 throws at the
            // target. The throw restarts actionTimer from 0, shows the tip for params[0] and puts
            // the player in phase 52, and it closes guided level state 2.
            switch (Game.attacker.params[1]) {
                case 1:
                    if (!Game.guidedMode) {
                        cancelTargetAction();
                    }
                    break;

                case 2:
                    Game.actionTimer = 0;
                    Game.targetMarker.setAnim(3, -1, true);
                    QuestFlow.showTip(Game.attacker.params[0]);
                    Game.rewardMarker.setAnim(-1, 1, true);
                    Game.attacker.throwTo(Game.targetX, Game.targetY);
                    Game.player.setState2(52);
                    if (Game.levelState == 2) {
                        setLevelState(-1);
                    }
                    break;

                default:
                    break;
            }
        } else if (!Game.guidedMode) {
            // A tap with a target but no attacker clears the target outside guided mode.
            Game.targetMarker.setAnim(6, 1, true);
            Game.player.setState2(53);
            setTargetPosition(-1, -1);
            Audio.playSound(27, false);
        }
    }

    /**
     * Clears obstacles around the point and creates the landing sprite.
     */
    static Actor createTargetSprite(int x, int y) {
        // Obstacles within two tiles, the 13-cell diamond of clearNearbyEntities, are destroyed
        // before the landing sprite appears. A second item is created at the same point, but only
        // the first is returned and tracked.
        clearNearbyEntities(GameLogic.screenToTileCol(x, y), GameLogic.screenToRow(x, y), 2, false);
        QuestFlow.shakeCamera(10, 10, 25, 750);
        Actor actor = Actor.createItem(x, y, 45, 0, 0, 1, 2);
        Actor.createItem(x, y, 42, 13, 0, -1, 0);
        return actor;
    }

    /**
     * Accumulates the pointer drag distance.
     */
    static void updateDrag() {
        // A new press restarts the totals, and each drag frame adds the pointer's movement since
        // the previous frame. hasDragged treats dx² + dy² >= 2500 as a drag: dx 30 and dy 40 give
        // 900 + 1600 = 2500, which counts.
        if (TouchInput.isPressed()) {
            Game.dragDX = 0;
            Game.dragDY = 0;
            Game.dragX = 0;
            Game.dragY = 0;
        } else if (TouchInput.isDragging()) {
            Game.dragDX += TouchInput.getX() - TouchInput.getPrevX();
            Game.dragDY += TouchInput.getY() - TouchInput.getPrevY();
            Game.dragX = TouchInput.getX();
            Game.dragY = TouchInput.getY();
        }
    }

    static void updateButtons(short[][] rows, int delta) {
        // Each row's index is used as its button kind in updateButtonState.
        if (null == rows) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            updateButtonState(i, rows[i], delta);
        }
    }

    /**
     * Updates the rows of layer 6 for the selected unit or hero.
     */
    static void updateHudRow(int layer, short[] values, int delta) {
        if (Game.selectedUnit != null) {
            if (Game.selectedUnit.canUpgrade()) {
                Audio.setFlagState(6, 1, 3);
            } else {
                Audio.setFlagState(6, 1, 0);
            }
        }

        // Row 1 of layer 6 is shown only when the menu is not hidden and the selected unit can be
        // upgraded, the same condition handleHudAction checks for key 8. This write decides the
        // final state of the row for this call.
        if (!Game.hideMenu && Game.selectedUnit != null && Game.selectedUnit.canUpgrade()) {
            Audio.setFlagState(6, 1, 3);
        } else {
            Audio.setFlagState(6, 1, 0);
        }

        // The layer parameter is the row index that updateHudRows passes; only row 0 has its own
        // handling.
        switch (layer) {
            case 0: {
                // Rows 0 and 2 are hidden when nothing is selected. For a hero, a queued action
                // gives state 3 and frame 110, otherwise state 2 and frame 234; handleHudAction
                // refuses to confirm while the frame is 234. For a unit, flag3 2 gives frame 110
                // and flag3 4 gives 234. With neither, the row keeps the state 3 set just above
                // and its previous frame.
                if (Game.selectedUnit == null && Game.selectedHero == null) {
                    Audio.setFlagState(6, 0, 0);
                    Audio.setFlagState(6, 2, 0);
                } else {
                    Audio.setFlagState(6, 0, 3);
                    Audio.setFlagState(6, 2, 3);

                    if (Game.selectedHero != null) {
                        if (Game.selectedHero.hasQueuedAction()) {
                            Audio.setFlagState(6, 0, 3);
                            Audio.setFrameValue(6, 0, 7, 110);
                        } else {
                            Audio.setFlagState(6, 0, 2);
                            Audio.setFrameValue(6, 0, 7, 234);
                        }
                    } else if (Game.selectedUnit != null) {
                        if (Game.selectedUnit.hasFlag3(2)) {
                            Audio.setFlagState(6, 0, 3);
                            Audio.setFrameValue(6, 0, 7, 110);
                        } else if (Game.selectedUnit.hasFlag3(4)) {
                            Audio.setFlagState(6, 0, 2);
                            Audio.setFrameValue(6, 0, 7, 234);
                        }
                    }
                }
                Audio.updateLayer(6, values, delta);
                break;
            }

            default:
                Audio.updateLayer(6, values, delta);
                break;
        }
    }

    static void drawInfoElement(Graphics graphics, int x, int type, int width, int height, short[] row) {
        switch (type) {
            default:
                Audio.drawObject(graphics, x, width, height, row);
                return;
        }
    }

    /**
     * Draws the unit panel; elements are shifted depending on level and tutorial state.
     */
    static void drawUnitPanel(Graphics graphics, int layer, int x, int y, short[][] rows) {
        // Rows are read by fixed index, and rows[2][18] is read below, so the layer needs at least
        // three rows.
        if (null == rows) {
            return;
        }
        // The panel moves up by 160 plus Config.unitPanelShift while layer 15 is shown. It also
        // moves by 140 minus Config.keyPanelOffset in key states 3 and 4 or tutorial steps 2 and
        // 4. Both moves can apply together.
        if (Game.layerVisible[15]) {
            y -= 160 + Config.unitPanelShift;
        }
        if (Game.keyState != 3 && Game.keyState != 4 && Game.tutorialStep != 2 && Game.tutorialStep != 4) {
            Audio.setFlagState(1, 0, 0);
        } else {
            y -= 140 - Config.keyPanelOffset;
            Audio.setFlagState(1, 0, 0);
        }
        // Both branches above hide row 0, and it is shown again only when column 18 of row 2 is
        // nonzero.
        if (rows[2][18] != 0) {
            Audio.setFlagState(1, 0, 2);
        }
        // showDetails is 0 in session state 2, except on sub-screens 21, 25, 26 and 27. Then row 3
        // and every row from 4 on are skipped, and only rows 0 to 2 are drawn.
        int showDetails = Game.sessionState == 2 && Game.subScreen != 21 && Game.subScreen != 27
                && Game.subScreen != 26 && Game.subScreen != 25 ? 0 : 1;
        for (int i = 0; i < rows.length; i++) {
            switch (i) {
                case 0:
                case 2:
                    // Bit 0 of column 19, set by updateHud for keyInfo[5] of 18, moves the row to
                    // 320 - 2 * column 1 + x. With column 1 at 40 and x at 0, the row is placed at
                    // 240.
                    if ((rows[i][19] & 1) != 0) {
                        Audio.drawObject(graphics, layer, 320 - 2 * rows[i][1] + x, y, rows[i]);
                        break;
                    }
                    if (Game.keyMode && (Game.keyState == 3 || Game.keyState == 4) || Game.tutorialActive && Game.tutorialStep == 4) {
                        Audio.drawObject(graphics, layer, x, y + Config.tutorialOffset, rows[i]);
                        break;
                    }
                    Audio.drawObject(graphics, layer, x, y, rows[i]);
                    break;

                case 1:
                    // Row 1 is the cursor. It goes over the active row of the active layer when
                    // that row is in state 3 and the cursor is not hidden. Otherwise it goes over
                    // the top centre of every highlighted object, at bounds[0] + bounds[2] / 2 and
                    // bounds[1].
                    if (Game.activeLayer >= 0 && Game.layerVisible[Game.activeLayer] && Game.activeRow >= 0) {
                        short[] activeRow = Game.layouts[Game.activeLayer][Game.activeRow];
                        if (Game.getRowState(activeRow) == 3 && !Game.cursorHidden) {
                            Audio.drawCursor(graphics, layer, activeRow[1], activeRow[2], rows[i]);
                        }
                        break;
                    }
                    for (int j = 0; j < Game.highlighted.length; j++) {
                        if (Game.highlighted[j] != null) {
                            Audio.drawCursor(graphics, layer, Game.highlighted[j].bounds[0] + Game.highlighted[j].bounds[2] / 2,
                                    Game.highlighted[j].bounds[1], rows[i]);
                        }
                    }
                    break;

                case 4:
                case 5:
                    if (showDetails == 0) {
                        break;
                    }
                    // keyInfo[5] of 31 adds an arrow at the effect point. It is steady on level
                    // 18, and elsewhere it blinks with bit 9 of the clock, about 512 ms on and 512
                    // ms off.
                    if (Game.keyInfo[5] == 31) {
                        if (Game.levelId == 18) {
                            GameState.drawArrow(5, Game.effectX, Game.effectY);
                        } else if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            GameState.drawArrow(5, Game.effectX, Game.effectY);
                        }
                    }
                    // The portrait rows 4 and 5 sit Config.portraitX left of x, and below y by
                    // classOffsetY plus Config.portraitY. Level 3 adds 10 more, and key states 3
                    // and 4 or tutorial step 4 add Config.tutorialOffset.
                    if (Game.levelId == 3) {
                        Audio.drawObject(graphics, layer, x - Config.portraitX, y + Game.classOffsetY + Config.portraitY + 10, rows[i]);
                        break;
                    }
                    if (Game.keyMode && (Game.keyState == 3 || Game.keyState == 4) || Game.tutorialActive && Game.tutorialStep == 4) {
                        Audio.drawObject(graphics, layer, x - Config.portraitX,
                                y + Game.classOffsetY + Config.portraitY + Config.tutorialOffset, rows[i]);
                        break;
                    }
                    Audio.drawObject(graphics, layer, x - Config.portraitX, y + Game.classOffsetY + Config.portraitY, rows[i]);
                    break;

                case 6:
                case 7:
                case 8:
                    if (showDetails == 0) {
                        break;
                    }
                    // Rows 6 to 8 are the class text rows chosen by updateHud. With the menu
                    // hidden and keyInfo[11] of 19 they are drawn as objects at
                    // Config.alienOffset; otherwise each group of level ids gets its own offset.
                    if (Game.hideMenu && Game.keyInfo[11] == 19) {
                        Audio.drawObject(graphics, layer, x, y + Config.alienOffset, rows[i]);
                        break;
                    }
                    // Levels in this first list draw the text 35 left and 8 up, and the next list
                    // uses the plain position. Levels 39 and 73 use 30 left and 15 up, and levels
                    // 56 and 57 draw an object 30 left and 2 up. Level 69 draws the text 30 left
                    // and 30 down.
                    if (Game.levelId != 28 && Game.levelId != 4 && Game.levelId != 9 && Game.levelId != 15 && Game.levelId != 17
                            && Game.levelId != 20 && Game.levelId != 30 && Game.levelId != 31 && Game.levelId != 32
                            && Game.levelId != 33 && Game.levelId != 34 && Game.levelId != 37 && Game.levelId != 48
                            && Game.levelId != 66 && Game.levelId != 67 && Game.levelId != 68) {
                        if (Game.levelId != 1 && Game.levelId != 2 && Game.levelId != 7 && Game.levelId != 8
                                && Game.levelId != 14 && Game.levelId != 55 && Game.levelId != 23 && Game.levelId != 12
                                && Game.levelId != 13 && Game.levelId != 19 && Game.levelId != 26) {
                            if (Game.levelId != 28 && Game.levelId != 39 && Game.levelId != 73) {
                                if (Game.levelId != 56 && Game.levelId != 57) {
                                    if (Game.levelId == 69) {
                                        Game.drawText(graphics, layer, x - 30, y + Game.textOffsetY + 30, rows[i], null, false, true);
                                        break;
                                    }
                                    if (Game.keyMode && (Game.keyState == 3 || Game.keyState == 4)
                                            || Game.tutorialActive && Game.tutorialStep == 4) {
                                        Game.drawText(graphics, layer, x, y + Game.textOffsetY + Config.tutorialOffset,
                                                rows[i], null, false, true);
                                        break;
                                    }
                                    Game.drawText(graphics, layer, x, y + Game.textOffsetY, rows[i], null, false, true);
                                    break;
                                }
                                Audio.drawObject(graphics, layer, x - 30, y - 2, rows[i]);
                                break;
                            }
                            Game.drawText(graphics, layer, x - 30, y + Game.textOffsetY - 15, rows[i], null, false, true);
                            break;
                        }
                        Game.drawText(graphics, layer, x, y + Game.textOffsetY, rows[i], null, false, true);
                        break;
                    }
                    Game.drawText(graphics, layer, x - 35, y + Game.textOffsetY - 8, rows[i], null, false, true);
                    break;

                default:
                    if (showDetails == 0) {
                        break;
                    }
                    if (Game.hideMenu && Game.keyInfo[11] == 19) {
                        Audio.drawObject(graphics, layer, x, y + Config.alienOffset, rows[i]);
                        break;
                    }
                    // The remaining rows follow a similar split by level. The listed levels draw
                    // 30 left and 15 up, levels 56 and 57 draw 30 left and 8 down, and level 69
                    // draws 30 left and 26 down. All others draw at the plain or the
                    // tutorial-shifted position.
                    if (Game.levelId != 9 && Game.levelId != 15 && Game.levelId != 17 && Game.levelId != 4
                            && Game.levelId != 20 && Game.levelId != 28 && Game.levelId != 30 && Game.levelId != 31
                            && Game.levelId != 32 && Game.levelId != 33 && Game.levelId != 34 && Game.levelId != 37
                            && Game.levelId != 39 && Game.levelId != 73 && Game.levelId != 48 && Game.levelId != 66
                            && Game.levelId != 67 && Game.levelId != 68) {
                        if (Game.levelId != 56 && Game.levelId != 57) {
                            if (Game.levelId == 69) {
                                Audio.drawObject(graphics, layer, x - 30, y + 26, rows[i]);
                                break;
                            }
                            if (Game.keyMode && (Game.keyState == 3 || Game.keyState == 4)
                                    || Game.tutorialActive && Game.tutorialStep == 4) {
                                Audio.drawObject(graphics, layer, x, y + Config.tutorialOffset, rows[i]);
                                break;
                            }
                            Audio.drawObject(graphics, layer, x, y, rows[i]);
                            break;
                        }
                        Audio.drawObject(graphics, layer, x - 30, y + 8, rows[i]);
                        break;
                    }
                    Audio.drawObject(graphics, layer, x - 30, y - 15, rows[i]);
                    break;
            }
        }
    }

    /**
     * Cancels the current selection on key 6.
     */
    static boolean handleCancelInput(int button, int x, int y, short[][] menu, int id, boolean apply) {
        // Key 6 activates unless the menu is hidden, and the key flags are cleared only in that
        // case. A visible layer 17 blocks the cancel after the flags were already cleared.
        boolean activated = false;
        if (!Game.hideMenu) {
            switch (Game.keyAction) {
                case 6:
                    activated = true;
                    Game.keyDown = false;
                    Game.keyUp = false;
                    break;

                default:
                    break;
            }
        }
        if (Game.layerVisible[17]) {
            return false;
        }
        // An active cancel drops the selection in the way cancelSelection chooses for the current
        // screen, and reports code 1 for the button.
        if (activated) {
            cancelSelection();
            Audio.playSound(10, false);
            QuestFlow.notifyButton(button, 1);
            return true;
        }
        return false;
    }

    /**
     * Handles the confirm button of the key panel.
     */
    static boolean handleConfirmInput(int button, int x, int y, short[][] menu, int id, boolean apply) {
        // row is fixed at 4, so the switch always tests the state of row 4 in the layer given by
        // button.
        int row = 4;
        boolean activated = false;
        // Activation comes from any of three cases. The first is no sub-screen, with sync and
        // upload not in state 2 and the button not locked. The second is sub-screen 25 or 27 with
        // key 5, and the third is screen 10, 14 or 15 with key 5.
        if (Game.subScreen == -1 && Game.syncState != 2 && Game.uploadState != 2 && !GameState.isLocked(button)) {
            activated = true;
        }
        if ((Game.subScreen == 27 || Game.subScreen == 25) && Game.keyAction == 5) {
            activated = true;
        }
        if ((Game.screen == 10 || Game.screen == 14 || Game.screen == 15) && Game.keyAction == 5) {
            activated = true;
        }
        switch (row) {
            case 3:
            case 4:
                // A shown row 4 (state 3) consumes the input and returns true even when nothing
                // was activated. On activation the three key handlers run in turn; each tests its
                // own released key and mode, so only the matching one acts.
                if (Audio.getFlagState(button, row) == 3) {
                    if (activated) {
                        Audio.playSound(11, false);
                        DebugConsole.sleep(600);
                        handleLevelInput();
                        handleMenuInput();
                        handleTutorialInput();
                        GameLogic2.closeTips();
                        QuestFlow.notifyButton(button, 4);
                    }
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    static void updateLayerRows(short[][] rows, int delta) {
        // Screen 1 skips the layer 4 updates altogether.
        if (Game.screen == 1) {
            return;
        }
        if (null == rows) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            updateBottomRow(i, rows[i], delta);
        }
    }

    static boolean isKeyStateActive(int state) {
        // The precedence is !keyMode || (keyState == state && !busy). Outside key mode this is
        // always true; in key mode it needs the given state and an idle QuestFlow.
        return !Game.keyMode || Game.keyState == state && !QuestFlow.isBusy();
    }

    /**
     * The body is empty, so the stage labels passed by loadStage produce no output.
     */
    public static void debugLog(String message) {
    }

    static void updateRowAnim(int index, short[] row, int delta) {
        switch (index) {
            default:
                Audio.updateLayer(-1, row, delta);
                return;
        }
    }

    /**
     * Sets up the drop minigame.
     */
    static void initDropMinigame() {
        // Expects loadMinigameLayout to have set the grid size (10 by 10 for minigame type 2) and
        // Game.layouts[59] to be loaded. The minigame gets 28 obstacle slots, three empty drop
        // slots and drop kinds of -1.
        Game.obstacles = new Unit[28];
        initGrid();
        Game.dropMarker = null;
        Game.selectedActor = null;
        Game.actorState = -1;
        Game.drops = new Actor[3];
        for (int i = 0; i < Game.drops.length; i++) {
            Game.drops[i] = null;
        }
        Game.dropKinds = new int[3];
        for (int i = 0; i < Game.dropKinds.length; i++) {
            Game.dropKinds[i] = -1;
        }
        Game.dropIndex = 0;
        Game.dropsThrown = 0;
        Game.dropSelection = -1;
        Game.wingSoundId = -1;
        GameLogic.tileToScreenX(0, 0);
        // Only four corner projections are kept. top comes from tile (0,0) and bottom from the
        // opposite corner. left comes from (0, last row) and right from (last column, 0). The
        // camera centre is half way between each pair.
        int top = GameLogic.tileToScreenY(0, 0);
        GameLogic.tileToScreenX(Game.gridWidth - 1, Game.gridHeight - 1);
        int bottom = GameLogic.tileToScreenY(Game.gridWidth - 1, Game.gridHeight - 1);
        int left = GameLogic.tileToScreenX(0, Game.gridHeight - 1);
        GameLogic.tileToScreenY(0, Game.gridHeight - 1);
        int right = GameLogic.tileToScreenX(Game.gridWidth - 1, 0);
        GameLogic.tileToScreenY(Game.gridWidth - 1, 0);
        // center the camera on the map
        GameLogic.setCameraCentered(left + (right - left) / 2 << Config2.fixedShift, top + (bottom - top) / 2 << Config2.fixedShift, true);
        // scrollTo gets the camera position in whole units: adding 1 << (shift - 1) before the
        // right shift rounds to the nearest one.
        Pauser.scrollTo(0, Game.cameraX + (1 << Config2.fixedShift - 1) >> Config2.fixedShift,
                Game.cameraY + (1 << Config2.fixedShift - 1) >> Config2.fixedShift);
        GameLogic.addFlags(8);
        short targetX = Game.layouts[59][3][1];
        short targetY = Game.layouts[59][3][2];
        // The drop target takes row 3 of layout 59. Columns 1 and 2 give the screen position,
        // converted to world coordinates, and column 5 is passed as the third argument of
        // createItem.
        Game.dropTarget = Actor.createItem(Actor.toWorldX(targetX), Actor.toWorldY(targetY), Game.layouts[59][3][5], 0, 0, -1, 1);
        Game.player.addFlag(64);
        // Phase 100 is the phase handleDropTouch requires before a throw, and screen 15 sends taps
        // to handleDropTouch.
        Game.player.setState2(100);
        GameLogic.changeScreen(15);
        Game.dropPhase = 0;
        Game.dropMusicStarted = false;
        Game.resetInput();
        // In the tutorial, step 3 starts here; updateDropMinigame moves it to step 4 after the
        // first drop.
        if (Game.tutorialActive) {
            setFlag(3);
        }
    }

    /**
     * Handles pointer press, drag and release on the given actors.
     */
    static void handleTouch(Actor[] actors, int count) {
        // On screens 1, 2 and 16, a selected hero or unit follows the pointer on press or drag and
        // becomes the touched object. This also stops the hit test below, which needs
        // touchedObject to be null.
        if ((TouchInput.isPressed() || TouchInput.isDragging())
                && (Game.screen == 2 || Game.screen == 1 || Game.screen == 16) && !Game.touchLocked) {
            if (Game.selectedHero != null) {
                Game.touchedObject = Game.selectedHero;
                Game.touchedObject.scrollToPosition(TouchInput.getX(), TouchInput.getY(), true);
                GameLogic.setCameraMode(4);
            } else if (Game.selectedUnit != null) {
                Game.touchedObject = Game.selectedUnit;
                moveToPointer(Game.touchedObject);
                GameLogic.setCameraMode(4);
            }
        }
        // Actors are tested from the last index to the first, so a later entry wins over an
        // earlier one under the same point. The loop stops at the first actor that a screen rule
        // accepts.
        for (int i = count - 1; i >= 0; i--) {
            if (actors[i] != null && actors[i].isVisible() && !actors[i].hasFlag(1) && TouchInput.isPressed()
                    && Game.touchedObject == null
                    && actors[i].intersects(TouchInput.getX(), TouchInput.getY(), actors[i].screenX, actors[i].screenY)) {
                // Screens 0 and 9 accept any actor. Screen 2 takes any actor when nothing is
                // selected, then through the fall-through takes the selected hero or unit if it is
                // the actor under the pointer. Screen 4 takes units with tag 168, screen 10
                // activates kind 7 in key state 2 or takes kind 2, and screen 14 takes kind 8.
                switch (Game.screen) {
                    case 0:
                    case 9:
                        Game.touchedObject = actors[i];
                        Game.touchedObject.notifyDirector();
                        break;
                    case 2:
                        if (Game.selectedUnit == null && Game.selectedHero == null) {
                            Game.touchedObject = actors[i];
                        }
                        // falls through
                    case 1:
                        if (Game.selectedHero != null && actors[i] == Game.selectedHero) {
                            Game.touchedObject = Game.selectedHero;
                            break;
                        }
                        if (Game.selectedUnit != null && actors[i] == Game.selectedUnit) {
                            Game.touchedObject = Game.selectedUnit;
                        }
                        break;
                    case 4:
                        if (actors[i].kind == 0 && ((Unit) actors[i]).template.hasTag(168)) {
                            Game.touchedObject = actors[i];
                            Game.touchedObject.notifyDirector();
                        }
                        break;
                    case 10:
                        if (actors[i].kind == 7 && isKeyStateActive(2)) {
                            actors[i].activate();
                            break;
                        }
                        if (actors[i].kind == 2) {
                            Game.touchedObject = actors[i];
                        }
                        break;
                    case 14:
                        if (actors[i].kind == 8) {
                            Game.touchedObject = actors[i];
                        }
                        break;
                    default:
                        break;
                }
                if (Game.touchedObject != null) {
                    break;
                }
            }
        }
        // On screens 0, 4 and 9, and on screen 2 for an object that is not selected, a drag of 50
        // or more on either axis drops the touched object, so its release does nothing. Movable
        // objects on screens 1 and 2 follow the pointer instead.
        if (TouchInput.isDragging()) {
            if (Game.touchedObject != null) {
                switch (Game.screen) {
                    case 0:
                    case 4:
                    case 9:
                        if ((Game.dragDX < 0 ? -Game.dragDX : Game.dragDX) < 50 && (Game.dragDY < 0 ? -Game.dragDY : Game.dragDY) < 50) {
                            break;
                        }
                        Game.touchedObject = null;
                        break;
                    case 1:
                        if (QuestFlow.canMove(Game.touchedObject) && !Game.touchLocked) {
                            moveToPointer(Game.touchedObject);
                        }
                        break;
                    case 2:
                        if (Game.touchedObject != null && (Game.selectedUnit == Game.touchedObject || Game.selectedHero == Game.touchedObject)
                                && QuestFlow.canMove(Game.touchedObject)) {
                            moveToPointer(Game.touchedObject);
                            break;
                        }
                        if ((Game.dragDX < 0 ? -Game.dragDX : Game.dragDX) < 50 && (Game.dragDY < 0 ? -Game.dragDY : Game.dragDY) < 50) {
                            break;
                        }
                        Game.touchedObject = null;
                        break;
                    default:
                        break;
                }
            }
            // On screen 14, every drag frame runs processSelectedAction.
            switch (Game.screen) {
                case 14:
                    processSelectedAction();
                    break;
                default:
                    break;
            }
        }
        // The labelled block lets the screen cases jump past the walk-to-point code at its end.
        if (TouchInput.isReleased()) {
            handled: {
                if (Game.touchedObject != null) {
                    switch (Game.screen) {
                        case 0:
                        case 4:
                        case 9: {
                            // An interaction on screens 0, 4 and 9 needs the pointer to still be
                            // over the object at release.
                            if (Game.touchedObject.intersects(TouchInput.getX(), TouchInput.getY(), Game.touchedObject.screenX, Game.touchedObject.screenY)) {
                                Game.touchedObject.interact();
                                ActionFeedback.setActive(true);
                                ActionFeedback.reset();
                            }
                            break;
                        }
                        case 2:
                            if (GameState.isConfirmed()) {
                                Audio.closeMenu(4);
                            }
                            switch (Game.touchedObject.kind) {
                                case 0:
                                    // On screen 2, a unit or hero is selected only when nothing of
                                    // its kind is selected and it has no owner. Selecting one
                                    // clears the other and focuses the camera on it.
                                    if (Game.selectedUnit == null && ((Unit) Game.touchedObject).owner == null) {
                                        Game.selectedUnit = QuestManager.resumeSprite((Unit) Game.touchedObject);
                                        Game.selectedHero = null;
                                        GameLogic.focusOn(Game.selectedUnit, 0);
                                    }
                                    break;
                                case 1:
                                    if (Game.selectedHero == null && ((MobileEntity) Game.touchedObject).owner == null) {
                                        Game.selectedHero = QuestManager.suspendSprite((MobileEntity) Game.touchedObject);
                                        Game.selectedUnit = null;
                                        GameLogic.focusOn(Game.selectedHero, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            GameLogic2.handleClick(Game.touchedObject);
                            break;
                        case 14:
                            handleMinigameTouch();
                            break;
                        case 15:
                            handleDropTouch(TouchInput.getX(), TouchInput.getY());
                            break;
                        default:
                            break;
                    }
                } else if (!hasDragged()) {
                    // A release with no object and no drag is a tap on the map; hasDragged uses
                    // the totals kept by updateDrag. Screen 0 first tries to select a free,
                    // walkable tile, and screens 0 and 9 otherwise go on to walking. Screens 10,
                    // 14 and 15 forward the tap, and other screens ignore it.
                    int worldX = Actor.toWorldX(TouchInput.getX());
                    int worldY = Actor.toWorldY(TouchInput.getY());
                    switch (Game.screen) {
                        case 0: {
                            int cell = GameLogic.tileIndexAt(worldX, worldY);
                            if (!GameLogic.isCellBlocked(cell) && QuestManager.isWalkable(worldX, worldY)) {
                                GameLogic.trySelectTile(cell);
                                ActionFeedback.setActive(true);
                                ActionFeedback.reset();
                                break handled;
                            }
                            break;
                        }
                        case 9:
                            break;
                        case 10:
                            GameLogic2.handleClick(null);
                            break handled;
                        case 14:
                            handleMinigameTouch();
                            break handled;
                        case 15:
                            handleDropTouch(TouchInput.getX(), TouchInput.getY());
                            DebugConsole.sleep(500);
                            break handled;
                        default:
                            break handled;
                    }
                    // The player walks to the tapped screen point when the game is not paused and
                    // the point is walkable; the feedback is shown either way.
                    if (!QuestFlow.isPaused() && QuestManager.isWalkable(worldX, worldY)) {
                        Game.player.walkToPoint(TouchInput.getX(), TouchInput.getY());
                    }
                    ActionFeedback.setActive(true);
                    ActionFeedback.reset();
                }
            }
            // Every release ends the touch, whatever branch ran.
            Game.touchedObject = null;
            TouchInput.reset();
        }
    }

    static void enableIap() {
        DebugConsole.log("Enabling IAP MANAGER");
        Game.iapEnabled = true;
        Game.iapDisabled = !Game.iapEnabled;
    }

    /**
     * Spawns a weighted random entity from the pool inside the drop area.
     */
    static void pickRandomSpawn() {
        // Weights are summed into a running total from column 24 of each pool entry. Weights 5, 3
        // and 2 become 5, 8 and 10, and a roll of 6 picks the second entry because 6 < 8.
        // spawnCount must be at least 1; selectSpawnZone fills the pool.
        int height = Game.guidedMode ? Game.dropAreaHeight / 2 : Game.dropAreaHeight;
        int[] weights = new int[Game.spawnCount];
        for (int i = 0; i < Game.spawnCount; i++) {
            weights[i] = Game.spawnPool[i].getValue(24);
            if (i > 0) {
                weights[i] += weights[i - 1];
            }
        }
        int roll = DebugConsole.random(0, weights[Game.spawnCount - 1]);
        SpriteData picked = null;
        for (int i = 0; picked == null && i < Game.spawnCount; i++) {
            if (roll < weights[i]) {
                picked = Game.spawnPool[i];
            }
        }
        // The spawn lands in the rectangle isInsideButtonArea tests: x from 80, y from 105, with
        // the same halved height in guided mode.
        Actor.createSpawn(picked, 80 + DebugConsole.random(0, 145), 105 + DebugConsole.random(0, height));
    }

    static void setFlag(int step) {
        // The step goes to Game.setTutorial without a unit.
        Game.setTutorial(step, null);
    }

    static boolean isNotInList(int spriteId) {
        // Sprites listed in Game.permanentSprites make requestSprites pass 2 as the third request
        // value instead of 1.
        for (int i = 0; i < Game.permanentSprites.length; i++) {
            if (spriteId == Game.permanentSprites[i]) {
                return false;
            }
        }
        return true;
    }

    static int getDragDistanceSq() {
        return Game.dragDX * Game.dragDX + Game.dragDY * Game.dragDY;
    }

    /**
     * Sets up the combat minigame.
     */
    static void initCombatMinigame() {
        // setTargetPosition(-1, -1) runs before the markers are created. This works because it
        // dereferences targetMarker only for a valid target, and -1 is not one.
        GameLogic2.showHint(1253, 1);
        setTargetPosition(-1, -1);
        resetDelay();
        // The minigame starts with six heroes and six reward slots. shouldAutoEnd ends the level
        // once heroesLeft drops below 1.
        Game.heroesLeft = 6;
        Game.attacker = null;
        Game.rewards = new SpriteData[6];
        for (int i = 0; i < Game.rewards.length; i++) {
            Game.rewards[i] = null;
        }
        Game.rewardCounts = new int[6];
        Game.equipmentCount = -1;
        // Phase 50 is the phase that handleMinigameTouch and shouldAutoEnd wait for.
        Game.player.setState2(50);
        GameLogic.changeScreen(-1);
        Game.targetMarker = new Pauser(Game.sprites[30], 0, 0);
        Game.rewardMarker = new Pauser(Game.effectSprite, 0, 0);
        // The camera centres on 160, 120, the middle of the 320 by 240 clip area used in this
        // class, and scrollTo gets that point rounded to whole units.
        GameLogic.setCameraCentered(160 << Config2.fixedShift, 120 << Config2.fixedShift, true);
        GameLogic.setCameraMode(-1);
        Pauser.scrollTo(0, Game.cameraX + (1 << Config2.fixedShift - 1) >> Config2.fixedShift,
                Game.cameraY + (1 << Config2.fixedShift - 1) >> Config2.fixedShift);
        Game.diplomacyAllowed = Game.guidedMode;
        Game.combatMusicStarted = false;
        Game.resetInput();
    }

    /**
     * Opens the archive unless it is already open.
     */
    static void loadSpriteSheet(String name) {
        // Opening a different archive first closes the current one, so nested loads swap archives.
        // In loadStage 308, "/11" is opened, loadMapBounds switches to "/10", and buildLayout
        // switches back to "/11" and closes it. Asking for the name already open just opens it
        // again without a close.
        if (!name.equals(Game.openArchive)) {
            releaseSpriteSheet();
            LzmaDecoder.open(name);
            Game.openArchive = name;
        } else {
            LzmaDecoder.open(name);
        }
    }

    /**
     * Adds a hero to the queue once and shows buttons 27/28.
     */
    public static void addHero(MobileEntity hero) {
        // A hero already in the queue is ignored. With no free slot the hero is dropped, and the
        // buttons do not change.
        for (int i = 0; i < Game.heroQueue.length; i++) {
            if (Game.heroQueue[i] == hero) {
                return;
            }
        }
        for (int i = 0; i < Game.heroQueue.length; i++) {
            if (Game.heroQueue[i] == null) {
                Game.heroQueue[i] = hero;
                Audio.setFlagState(3, 27, 3);
                Audio.setFlagState(3, 28, 3);
                return;
            }
        }
    }

    /**
     * Counts a reward, adding it to the first free slot if needed.
     */
    static void applyDamageToTarget(SpriteData reward) {
        // The first free slot is filled and then matches in the same iteration, so a new reward
        // counts 1 at once: with [A, null, ...] and reward B, slot 1 becomes B with a count of 1.
        // A reward is counted at whichever comes first, the slot holding it or the first free
        // slot. When all six slots hold other rewards, nothing is counted.
        for (int i = 0; i < Game.rewards.length; i++) {
            if (Game.rewards[i] == null) {
                Game.rewards[i] = reward;
            }
            if (Game.rewards[i] == reward) {
                Game.targetMarker.setAnim(6, 1, true);
                Game.rewardMarker.setAnim(-1, 1, true);
                Game.rewardCounts[i]++;
                return;
            }
        }
    }

    static void loadCommonText(int language, boolean open) {
        // Passing open as false is for callers that already have the language archive open. The
        // twenty chunks are all loaded from the same path.
        String path = buildResourcePath(language);
        if (open) {
            loadSpriteSheet(path);
        }
        for (int i = 0; i < 20; i++) {
            RecordStoreStrings.loadSectionChunk(path, i);
        }
        if (open) {
            releaseSpriteSheet();
        }
    }

    static void updateHudRows(short[][] rows, int delta) {
        if (null == rows) {
            return;
        }
        // The hint disappears once its timer reaches Game.hintTime.
        Game.hintTimer = GameState.advanceTimer(Game.hintTimer, delta);
        if (Game.hintVisible && Game.hintTimer >= Game.hintTime) {
            Game.hintVisible = false;
        }
        // The panel offset is 18 per line plus 10. A hero always uses one line, giving 28; a unit
        // uses the line count in its template value 12, so 3 lines give 64.
        if (Game.selectedHero != null) {
            int columns = 1;
            int lines = 1;
            Game.hudOffsetX = 0;
            Game.hudOffsetY = 18 * lines + 10;
        } else if (Game.selectedUnit != null) {
            Game.selectedUnit.template.getValue(13);
            int lines = Game.selectedUnit.template.getValue(12);
            Game.hudOffsetX = 0;
            Game.hudOffsetY = 18 * lines + 10;
        }
        for (int i = 0; i < rows.length; i++) {
            updateHudRow(i, rows[i], delta);
        }
    }

    /**
     * Kills a quarter of the eligible units, picked at random.
     */
    static void killRandomUnits() {
        // A quarter of the eligible units, rounded down, are finished: 7 eligible give 1, and 3
        // give none. Each pick draws random victims until it finds one that is not null and not in
        // state 1, for at most 100 draws.
        Unit[] victims = new Unit[Game.units.length];
        int victimsCnt = 0;
        for (int i = 0; i < Game.units.length; i++) {
            if (Game.units[i] != null && Game.units[i].isEligible()) {
                victims[victimsCnt++] = Game.units[i];
            }
        }

        int count = victimsCnt / 4;
        int safeCount = 100;

        for (int i = 0; i < count; i++) {
            Unit victim = null;
            int tryCnt = 0;
            for (; tryCnt < 100 && (victim == null || victim.state == 1); victim = victims[DebugConsole.random(0, victimsCnt)], tryCnt++) {
            }

            if (victim != null) {
                victim.finishTask();
            }
        }
    }

    /**
     * Switches the key state and opens or closes the key info panel.
     */
    static void setKeyState(int state) {
        // Every change clears keyTarget, so hasActiveKeyTarget checks the key slot again. A
        // negative state closes panel 1 and releases sprite slot 2. Otherwise the state's keyInfos
        // entry becomes the panel data and slot 2 gets its keyInfo[11]. The state's row is then
        // selected and becomes Game.activeRow, which drawUnitPanel uses for the cursor.
        Game.keyState = state;
        Game.keyTarget = null;
        if (state < 0) {
            Game.keyInfo = null;
            Audio.closeMenu(1);
            SpriteSlots.release(2);
        } else {
            Game.keyInfo = Game.keyInfos[state];
            Audio.openMenu(1, false);
            SpriteSlots.assign(2, Game.keyInfo[11]);
            Audio.selectRow(Game.keyRows[state]);
            Game.activeRow = Game.keyRows[state];
        }

        // Key state 3 also sets column 11 of row 10 in layer 49 to 1.
        if (Game.keyState == 3) {
            Audio.setFrameValue(49, 10, 11, 1);
        }
    }

    static void saveEngine() {
        GloftOTSP.game.save();
    }

    /**
     * Draws the loading bar element (row 2) or a plain element.
     */
    static void drawLoadingBarElement(Graphics g, int x, int row, int posX, int posY, short[] element, boolean e) {
        // Row 2 is the progress bar: a white box the size of the element, then an orange fill
        // inset by 2 pixels on each side. The fill is computed like the bar in drawLoadingScreen
        // but scaled to element[5]. With width 200, stageCount 8 and stageIndex 1, the fill is 200
        // * 2 / 8 = 50, drawn 46 wide.
        switch (row) {
            case 2: {
                short width = element[5];
                short height = element[6];

                GraphicsHelper.setColor(0xFFFFFF);
                GraphicsHelper.fillRect(element[1], element[2], width, height);

                int fillRight;
                if (Game.stagePartial && Game.stageStepCount > 0) {
                    int nextImgID = Game.stageIndex + 2 < Game.stageCount ? Game.stageIndex + 2 : Game.stageCount;
                    int maxRight = width * (Game.stageIndex + 1) / Game.stageCount;
                    int fillRightTmp = width * nextImgID / Game.stageCount;
                    int subImageW = (fillRightTmp - maxRight) / Game.stageStepCount;
                    fillRight = width * (Game.stageIndex + 1) / Game.stageCount + subImageW * (Game.stageStep + 1);
                    if (fillRight > fillRightTmp) {
                        fillRight = fillRightTmp;
                    }
                } else {
                    fillRight = width * (Game.stageIndex + 1) / Game.stageCount;
                }

                if (fillRight > width) {
                    fillRight = width;
                }

                GraphicsHelper.setColor(0xFF6600);
                GraphicsHelper.fillRect(element[1] + 2, element[2] + 2, fillRight - 4, height - 4);
                break;
            }

            default:
                // Every other row is drawn by Game.drawElement with the same arguments.
                Game.drawElement(g, x, posX, posY, element, e);
                break;
        }
    }

    /**
     * Reads the entity records of a map entry and creates them.
     */
    public static void loadEntities(int entry, String archive, int start, int end, boolean skipBlocked) {
        // The archive is switched to the given one and left open. Each record is one byte of
        // method, three shorts, one byte count n and n shorts, 8 + 2n bytes in all, so a record
        // with six values takes 20 bytes. The second and third shorts are used as the map
        // position.
        loadSpriteSheet(archive);
        byte[] expLvl = LzmaDecoder.getEntry(entry);
        int offset = 0;
        int[] intArr = null;
        int setIndex = 0;
        while (offset < expLvl.length) {
            int method = expLvl[offset++] & 0xFF;
            short title = ByteUtil.readShortAt(expLvl, offset);
            offset += 2;
            short width = ByteUtil.readShortAt(expLvl, offset);
            offset += 2;
            short height = ByteUtil.readShortAt(expLvl, offset);
            offset += 2;
            int intArrCnt = expLvl[offset++] & 0xFF;
            // intArr stays null when a record has no values, and it is reset after every record.
            // Unit methods read intArr[3] to intArr[5], so their records need at least six values.
            if (intArrCnt > 0) {
                intArr = new int[intArrCnt];
                for (int i = 0; i < intArr.length; i++) {
                    intArr[i] = ByteUtil.readShortAt(expLvl, offset);
                    offset += 2;
                }
            }

            switch (method) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 8:
                // Unit records are skipped outside the set range (when end is not -1), when value
                // 5 is not 1, or, with skipBlocked, when the cell at the position is blocked.
                // Method 2 also creates a paired method-5 unit at the same spot, created with 168
                // and 1.
                case 13: {
                    if (end != -1 && (setIndex < start || setIndex > end) || intArr[5] != 1
                            || skipBlocked && GameLogic.isCellBlocked(GameLogic.tileIndexAt(width, height))) {
                        break;
                    }
                    Unit unit = Unit.createFrom(title, width, height, method, intArr[3], intArr[4], false);
                    if (method == 2) {
                        Unit.createFrom(Actor.nextId(), width, height, 5, 168, 1, false).pairWith(unit);
                    }
                    break;
                }

                case 9: {
                    MobileEntity.create(title, 1, width, height, intArr);
                    break;
                }

                // Method 100 sets the spawn point; loadStage falls back to the map centre when no
                // record sets one.
                case 100:
                    Game.spawnX = width;
                    Game.spawnY = height;
                    break;

                case 102: // start point
                    // Method 102 sets collision bit 1 << value 0 on the single tile under the
                    // position.
                    QuestManager.setCollisionBitsRaw(GameLogic.screenToTileCol(width, height), GameLogic.screenToRow(width, height), 1, 1, 1 << intArr[0]);
                    break;

                default:
                    break;
            }

            intArr = null;

            if (end != -1 && setIndex > end) {
                break;
            }
        }
    }

    /**
     * Moves the displayed stat value toward the real one; the step grows with the distance.
     */
    static void updateScrollValue(int id, int delta) {
        // Java binds - before << and + before >>, so this reads as (display + 2^(shift-1)) >>
        // shift, the displayed value rounded to the nearest whole.
        int xx = Game.displayStats[id] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
        if (xx != Game.stats[id]) {
            int distance = xx - Game.stats[id] < 0 ? -(xx - Game.stats[id]) : xx - Game.stats[id];
            int step;
            // The step grows with the gap: 1500 above 1000, 150 above 100, 15 above 10, otherwise
            // 2, each scaled by delta through GameState.scaleByTime. A gap of 400 therefore moves
            // at the 150 rate until it drops to 100 or less.
            if (distance > 1000) {
                step = 1500;
            } else if (distance > 100) {
                step = 150;
            } else if (distance > 10) {
                step = 15;
            } else {
                step = 2;
            }

            int change = GameState.scaleByTime(step << Config2.fixedShift, delta);
            // Once the rounded value reaches or passes the real one, it is snapped to the exact
            // fixed-point value, so the easing never overshoots.
            if (xx > Game.stats[id]) {
                Game.displayStats[id] -= change;
                if (Game.displayStats[id] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift <= Game.stats[id]) {
                    Game.displayStats[id] = Game.stats[id] << Config2.fixedShift;
                }
            } else if (xx < Game.stats[id]) {
                Game.displayStats[id] += change;
                if (Game.displayStats[id] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift >= Game.stats[id]) {
                    Game.displayStats[id] = Game.stats[id] << Config2.fixedShift;
                }
            }
        }
    }

    static void updateRowFlags(int delta) {
        // Every displayed stat is eased once per call.
        for (int i = 0; i < Game.displayStats.length; i++) {
            updateScrollValue(i, delta);
        }
    }

    /**
     * Picks the map quarter of the point and fills the spawn pool with its templates.
     */
    static void selectSpawnZone(int x, int y) {
        // The quarter is chosen by comparing the tile row and column with 28, half of map 1's
        // 56-tile grid. Both below 28 gives 0, row below and column at or above gives 1, both at
        // or above gives 2, and row at or above with column below gives 3.
        if (GameLogic.screenToRow(x, y) < 28) {
            if (GameLogic.screenToTileCol(x, y) < 28) {
                Game.spawnZone = 0;
            } else {
                Game.spawnZone = 1;
            }
        } else if (GameLogic.screenToTileCol(x, y) < 28) {
            Game.spawnZone = 3;
        } else {
            Game.spawnZone = 2;
        }

        Game.spawnPool = new SpriteData[6];
        for (int i = 0; i < Game.spawnPool.length; i++) {
            Game.spawnPool[i] = null;
        }
        Game.spawnCount = 0;

        // Templates of table 16 whose value 25 equals the zone fill up to six slots, in table
        // order. With no match, spawnCount stays 0.
        SpriteData[] templates = QuestFlow.getTemplates(16);
        for (int i = 0; i < templates.length && Game.spawnCount < Game.spawnPool.length; i++) {
            if (templates[i].getValue(25) == Game.spawnZone) {
                Game.spawnPool[Game.spawnCount++] = templates[i];
            }
        }
    }

    static void moveToPointer(Actor cursor) {
        cursor.scrollToPosition(TouchInput.getX(), TouchInput.getY(), true);
    }

    static void setPendingMessage(int button, String text) {
        // mapButton keeps ids 1 to 4 and turns any other id into -1.
        Game.messageButton = mapButton(button);
        Game.messageText = text;
    }

    static boolean checkSoftKey(boolean pressed) {
        return Audio.handleSoftKey(pressed);
    }

    static void releaseCombatMinigame() {
        // Drops every reference created by initCombatMinigame and selectSpawnZone. loadStage 452
        // calls this when minigame 1 ends.
        Game.spawnPool = null;
        Game.attacker = null;
        Game.rewards = null;
        Game.rewardCounts = null;
        Game.rewardMarker = null;
        Game.targetMarker = null;
    }

    /**
     * Reads the two corner points of the map from a map entry.
     */
    public static void loadMapBounds(int resId, String archive) {
        // The archive is switched and left open. All four bounds start at -1, so a missing corner
        // stays -1.
        loadSpriteSheet(archive);
        byte[] lvl = LzmaDecoder.getEntry(resId);
        Game.boundsX1 = -1;
        Game.boundsY1 = -1;
        Game.boundsX2 = -1;
        Game.boundsY2 = -1;
        int offset = 0;

        while (offset < lvl.length) {
            int method = lvl[offset++] & 0xFF;
            // The first short and any value list are read only to keep the offset on record
            // boundaries; the record format matches loadEntities.
            ByteUtil.readShortAt(lvl, offset);
            offset += 2;
            short width = ByteUtil.readShortAt(lvl, offset);
            offset += 2;
            short height = ByteUtil.readShortAt(lvl, offset);
            offset += 2;
            int argCount = lvl[offset++] & 0xFF;
            if (argCount > 0) {
                int[] args = new int[argCount];
                for (int i = 0; i < args.length; i++) {
                    args[i] = ByteUtil.readShortAt(lvl, offset);
                    offset += 2;
                }
            }

            switch (method) {
                case 101:
                    // The first method-101 record sets corner 1, and every later one overwrites
                    // corner 2. Records at (10, 20) and (500, 1028) give bounds from (10, 20) to
                    // (500, 1028).
                    if (Game.boundsX1 == -1 && Game.boundsY1 == -1) {
                        Game.boundsX1 = width;
                        Game.boundsY1 = height;
                        break;
                    }
                    Game.boundsX2 = width;
                    Game.boundsY2 = height;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Destroys the obstacle at the slot, drops its loot and rewards the monster.
     */
    static void destroyObstacle(int slot, MonsterSprite monster) {
        // Negative slots are ignored, and so are slots whose effect is already gone.
        if (slot < 0) {
            return;
        }

        if (Game.tileEffects[slot] != null) {
            Audio.playSound(50, false);

            // The owner kind is read first. tileOwners[slot] is still read by the reward lines and
            // is reset only at the end.
            int kind = Game.tileOwners[slot];
            Game.tileEffects[slot].destroy();
            Game.tileEffects[slot] = null;

            int x = GameLogic.tileToScreenX(Game.tileCols[slot], Game.tileRows[slot]);
            int y = GameLogic.tileToScreenY(Game.tileCols[slot], Game.tileRows[slot]);
            // The loot item takes values 0 and 2 of obstacleLoot[kind], and a second item is
            // created at the same point.
            Actor.createItem(x, y, Game.obstacleLoot[kind][0], Game.obstacleLoot[kind][2], 0, 1, 1);
            Actor.createItem(x, y, 29, 2, 0, 1, 2);

            if (monster != null) {
                // The monster gets percentOfRange of the kind's reward plus the kind's bonus.
                // Animation 67 replaces 68 when the monster is in phase 8. In key state 4,
                // keyTimer is set to 1000.
                monster.addReward(monster.percentOfRange(Game.obstacleRewards[Game.tileOwners[slot]]),
                        Game.obstacleBonus[Game.tileOwners[slot]]);
                monster.playAnim(68);
                if (monster.phase == 8) {
                    monster.playAnim(67);
                }
                if (Game.keyState == 4) {
                    Game.keyTimer = 1000;
                }
            }

            // After this, getKeyTargetPosition returns -1 coordinates for the slot.
            Game.tileCols[slot] = -1;
            Game.tileRows[slot] = -1;
            Game.tileOwners[slot] = -1;
        }
    }

    /**
     * Draws the hero panel; the special unit's marker blinks.
     */
    static void drawHeroPanel(Graphics g, int layer, int locX, int locY, short[][] softKeys) {
        if (null == softKeys) {
            return;
        }
        int t_x = locX;
        int t_y = locY;
        if ((Game.screen == 1 || Game.screen == 16) && Game.selectedUnit != null) {
            int panelX = t_x + (Game.selectedUnit.screenX + Game.heroOffsetX);
            int panelY = t_y + (Game.selectedUnit.screenY + Game.heroOffsetY);
        }

        // A unit must be selected, since Game.selectedUnit is dereferenced here without a null
        // check. With the menu hidden and flag3 2, column 11 of row 0 blinks with bit 10 of the
        // clock, about 1024 ms each way. Otherwise column 11 is 0, and flag3 4 sets frame 234.
        if (Game.hideMenu && Game.selectedUnit.hasFlag3(2)) {
            if ((System.currentTimeMillis() & 0x400L) != 0L) {
                Audio.setFrameValue(layer, 0, 11, 1);
            } else {
                Audio.setFrameValue(layer, 0, 11, 0);
            }
        } else {
            Audio.setFrameValue(layer, 0, 11, 0);
            if (Game.selectedUnit.hasFlag3(4)) {
                Audio.setFrameValue(layer, 0, 7, 234);
            }
        }

        for (int i = 0; i < softKeys.length; i++) {
            drawInfoElement(g, layer, i, locX, locY, softKeys[i]);
        }
    }

    static int[] getKeyTargetPosition() {
        // Only key state 4 has a target: the tile column and row of the key slot, or null for a
        // negative slot.
        switch (Game.keyState) {
            case 4:
                if (Game.keySlot < 0) {
                    return null;
                }
                return new int[] {Game.tileCols[Game.keySlot], Game.tileRows[Game.keySlot]};

            default:
                return null;
        }
    }

    /**
     * Returns a value of the leader's template, or -1 if there is none.
     */
    static int getLeaderStat(int leader, int column) {
        // Game.leaderIds maps the leader index to an id in table 9.
        SpriteData hero = Game.lookup(9, Game.leaderIds[leader]);
        if (hero == null) {
            return -1;
        }
        return hero.getValue(column);
    }

    static void initScrollValues() {
        // Each displayed value starts equal to the real one, so nothing eases in right after
        // loading.
        Game.displayStats = new int[Game.stats.length];
        for (int i = 0; i < Game.displayStats.length; i++) {
            setScrollValue(i, Game.stats[i]);
        }

        Game.musicOn = true;
    }

    /**
     * Reads 4-byte ints into the first array, then into the second if present.
     */
    static int readInts(byte[] data, int offset, int[] integers, int[] extras) {
        // Each int takes 4 bytes, and the returned offset points past both arrays. Reading 3 ints
        // and 2 extras from offset 10 returns 30.
        for (int i = 0; i < integers.length; i++) {
            integers[i] = ByteUtil.readIntAt(data, offset);
            offset += 4;
        }

        if (extras != null && extras.length > 0) {
            offset = readIntArray(data, offset, extras.length, extras);
        }
        return offset;
    }

    /**
     * Handles the keys for the HUD menu buttons.
     */
    static boolean handleMenuButtons(int button, int x, int y, short[][] menu, int id, boolean apply) {
        if (null == menu) {
            return false;
        }

        // No menu button works on sub-screens 13, 14, 18, 19, 20 and 31, on screens 1, 12 and 16,
        // while layer 17 is shown, or while the cursor is hidden.
        if (Game.subScreen != 20 && Game.subScreen != 13 && Game.subScreen != 14 && Game.screen != 1
                && Game.screen != 16 && Game.subScreen != 31 && Game.subScreen != 19
                && Game.subScreen != 18 && Game.screen != 12) {
            if (!Game.layerVisible[17] && !Game.cursorHidden) {
                boolean hasActivated = false;
                byte pressed = -1;
                // Key 8 presses button 29 when the timer is ready on a town map. Key 10 presses
                // button 27 unless layer 7 is shown, and activates it except on screens 1, 9 and
                // 16.
                if (Game.keyAction != -1) {
                    switch (Game.keyAction) {
                        case 8:
                            if (Game.cursorHidden) {
                                Game.cursorHidden = false;
                            }
                            if (isTimerReady() && GameLogic.isTownMap()) {
                                hasActivated = true;
                                Game.pressedButtons[9] = 29;
                            }
                            break;

                        case 10:
                            if (Game.layerVisible[7]) {
                                break;
                            }
                            if (Game.screen != 9 && Game.screen != 16 && Game.screen != 1) {
                                hasActivated = true;
                            }
                            Game.pressedButtons[9] = 27;
                            break;

                        default:
                            break;
                    }
                    pressed = Game.pressedButtons[9];
                }
                boolean confirmed = true;
                switch (pressed) {
                    case 1:
                        if (hasActivated) {
                            if (confirmed) {
                                Audio.playSound(12, false);
                                QuestScreen.open(0);
                            }
                            return true;
                        }
                        break;

                    case 4:
                        if (hasActivated) {
                            if (confirmed) {
                                Audio.playSound(12, false);
                                QuestScreen.open(1);
                            }
                            return true;
                        }
                        break;

                    case 7:
                        if (hasActivated) {
                            if (confirmed) {
                                // Button 7 repeats the affordability check of updateButtonState
                                // and returns true without any effect when stat 3 falls short.
                                if (QuestFlow.getStat(3) < QuestFlow.getStatValue(3) + Game.movCost[0]) {
                                    return true;
                                }
                                Audio.playSound(12, false);
                                MenuScreen.setUpgradeType(3);
                                GameLogic.changeScreen(2);
                                GameLogic.setNextState(18);
                            }
                            return true;
                        }
                        break;

                    case 11:
                        // Button 11 works only in the full version.
                        if (!Game.fullVersion || !hasActivated) {
                            break;
                        }
                        if (confirmed) {
                            QuestFlow.getStat(5);
                            QuestFlow.getStatValue(5);
                            int showdownCost = Game.shwdCost[0];
                            Audio.playSound(12, false);
                            MenuScreen.setUpgradeType(5);
                            GameLogic.changeScreen(2);
                            GameLogic.setNextState(18);
                        }
                        return true;

                    case 24:
                        if (hasActivated) {
                            if (confirmed) {
                                Audio.playSound(12, false);
                                Game.musicOn = !Game.musicOn;
                            }
                            return true;
                        }
                        break;

                    case 27:
                        if (hasActivated) {
                            // Button 27 focuses the camera on the first queued hero (focusOn with
                            // 500) and removes that hero from the queue. If it was the last one,
                            // removeHero hides buttons 27 and 28.
                            if (confirmed && Game.heroQueue[0] != null) {
                                Audio.playSound(12, false);
                                GameLogic.addFlags(1024);
                                GameLogic.focusOn(Game.heroQueue[0], 500);
                                removeHero(Game.heroQueue[0]);
                            }
                            return true;
                        }
                        break;

                    case 29:
                        if (hasActivated) {
                            if (confirmed) {
                                Audio.playSound(12, false);
                                GameLogic.checkFlag(2);
                                GameLogic.setNextState(27);
                            }
                            return true;
                        }
                        break;

                    default:
                        break;
                }
                // Any other activated id still reports the key as handled.
                if (hasActivated) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Ends the combat minigame and hands out the rewards.
     */
    static void endLevel() {
        // Rewards are handed out before the screen changes, and the next state is 24.
        Game.diplomacyAllowed = false;
        Audio.hideAll();
        GameLogic2.giveRewards(Game.rewards, Game.rewardCounts);
        GameLogic.changeScreen(2);
        GameLogic.setNextState(24);
    }

    public static ClipState createSprite(int id, int variant, boolean cache, boolean palette) {
        // Every sprite created this way gets offsets 0, 0 and four false flags.
        return Game.loadSprite(id, variant, 0, 0, cache, palette, false, false);
    }

    /**
     * Resets the timer deadline to now or to eight hours from now.
     */
    static void resetTimer(boolean now) {
        if (now) {
            // With now true, isTimerReady becomes true immediately, since it compares with >=.
            Game.timerDeadline = GameState.getTimestamp();
        } else {
            Game.timerDeadline = Game.timeAfter(28800000L);
        }
    }

    /**
     * Starts a loading sequence for the given map.
     */
    static void startLoading(int map, int[] stages) {
        // State 16 is the default target after loading; stage 206 replaces it with 5. Stage 315
        // reads previousMap and stage 308 reads nextMap. resetLoader sets the stage counters, not
        // this method.
        GameLogic.stopAll();
        Game.needsRedraw = true;
        Game.nextState = 16;
        Game.previousMap = Game.currentMap;
        Game.nextMap = map;
        Game.loadStages = stages;
        GameState.setState(GameState.LOADING);
    }

    /**
     * Executes one loading stage.
     */
    public static void loadStage(int stage) {
        // Each case is one loading step. updateLoader calls this with the current entry of
        // Game.loadStages and advances after it, except for partial stages 1000 and 1003, which
        // keep Game.stagePartial set while they have more to do.
        switch (stage) {
            case 100:
                // The loading animation is created only once, and only after sprite slot 15 is
                // loaded.
                if (Game.loadingAnim == null && Game.sprites[15] != null) {
                    Game.loadingAnim = new Pauser(Game.sprites[15], 0, 0);
                }
                if (Game.loadingAnim != null) {
                    Game.loadingAnim.playAnim(1, -1);
                }
                // Tips are shown for every sequence except gameplay and town.
                if (Game.loadStages != Game.gameplayStages && Game.loadStages != Game.townStages) {
                    Game.showTips(true);
                }
                break;
            case 101:
                debugLog("RELEASING SPRITES (NON-SYSTEM)");
                GameState.releaseSprites();
                GameState.executeSpriteRequests();
                break;
            case 102:
                debugLog("RELEASING TILESETS");
                Pauser.release(0);
                Game.tilesetReady = false;
                break;
            case 103:
                debugLog("RELEASING ACTORS");
                GameLogic.initSessionState();
                GameLogic.clearMSprites();
                GameLogic.clearActors();
                GameLogic.clearEffects();
                QuestManager.resetSlotQueue();
                break;
            case 104:
                debugLog("DYNAMIC SPRITES SYSTEM INIT");
                SpriteSlots.init(4);
                SpriteSlots.assign(0, SpriteSlotIds.SYSTEM);
                SpriteSlots.assign(2, SpriteSlotIds.MENU);
                break;
            case 105:
                debugLog("RELEASING TEMPLATES");
                QuestFlow.releaseTemplates();
                break;
            case 200:
                debugLog("COMMON TEXT");
                loadCommonText(Game.language, true);
                break;
            case 202:
                debugLog("CHARACTER MAPPING TABLE");
                loadCharMap(Game.language, true);
                break;
            case 204:
                debugLog("INITIALIZE IGP");
                IgpMenu.init(GloftOTSP.instance, Game.jadParams, GraphicsHelper.getWidth(), GraphicsHelper.getHeight());
                Game.igpAvailable = IgpMenu.isAvailable();
                break;
            case 205:
                debugLog("READING JAD PARAMS");
                Game.jadParams = GameState.readJadParams();
                // The version must have the form major.minor.patch, and 46 is the '.' character,
                // so "1.12.3" gives 1, 12 and 3. A string with fewer than two dots, or with a part
                // that is not a number, throws; updateLoader's catch swallows the exception, and
                // the remaining fields keep their old values.
                if (Game.versionString != null && Game.versionString.compareTo("") != 0) {
                    // version string is major.minor.patch
                    int start = 0;
                    int dot = Game.versionString.indexOf(46, start);
                    Game.versionMajor = Integer.parseInt(Game.versionString.substring(start, dot));
                    int minorStart = dot + 1;
                    int dot2 = Game.versionString.indexOf(46, minorStart);
                    Game.versionMinor = Integer.parseInt(Game.versionString.substring(minorStart, dot2));
                    Game.versionPatch = Integer.parseInt(Game.versionString.substring(dot2 + 1, Game.versionString.length()));
                }
                break;
            case 206:
                debugLog("PICKING NEXT STATE");
                // This sets the state isSaveReady switches to once loading ends.
                Game.nextState = 5;
                break;
            case 207:
                debugLog("LOADING MATH");
                DebugConsole.loadTable("/1", 1, 0);
                break;
            case 208:
                debugLog("READING RMS");
                GameState.loadRecords();
                break;
            case 209:
                debugLog("LOADING SYSTEM SOUNDS");
                LzmaDecoder.openSounds("/0");
                Audio.initSounds();
                GameState.requestSound(0);
                GameState.requestSound(11);
                break;
            case 210:
                debugLog("SYSTEM GUI");
                Audio.initSystemMenus();
                // Menus are requested while "/7" is open, the archive is closed before the
                // requests run, and the menus are loaded after that.
                loadSpriteSheet("/7");
                for (int i = 0; i < Game.systemMenus.length; i++) {
                    Audio.requestMenu(Game.systemMenus[i]);
                }
                releaseSpriteSheet();
                GameState.executeSpriteRequests();
                for (int i = 0; i < Game.systemMenus.length; i++) {
                    Audio.loadMenu(Game.systemMenus[i]);
                }
                break;
            case 212:
                debugLog("LOADING SPRITE LIST DATA");
                GameLogic.loadMapData(true);
                break;
            case 213:
                setupTimers(Game.language);
                debugLog("REQUESTING PORTRAIT SPRITES");
                break;
            case 215:
                debugLog("LOADING TILESET - INIT");
                // This uses the same guard as the tileset setup in buildLayout; stage 102 clears
                // the flag.
                if (!Game.tilesetReady) {
                    Game.tilesetReady = true;
                    Pauser.initTiles(Config2.tileWidth, Config2.tileHeight, 18, 18);
                    Pauser.createLayer(0, 1, 1, Config2.tileWidth, Config2.tileHeight, 15999848);
                }
                break;
            case 250:
                debugLog("UNLOADING MENUS - GAMEPLAY");
                Audio.unloadMenu(2);
                Audio.resetMenu(2);
                break;
            case 251:
                debugLog("UNLOADING SYSTEM SOUNDS");
                break;
            case 300:
                debugLog("COMMON SPRITES REQUESTS - GAMEPLAY");
                // Each mapData entry supplies the four request values in columns 0 to 3.
                for (int i = 0; i < Game.mapData.length; i++) {
                    Game.requestSprite(Game.mapData[i][0], Game.mapData[i][1], Game.mapData[i][2], Game.mapData[i][3]);
                }
                break;
            case 301:
                debugLog("DYNAMIC SPRITES REQUESTS 0 - GAMEPLAY");
                SpriteSlots.assign(1, SpriteSlotIds.WORLD);
                SpriteSlots.assign(3, SpriteSlotIds.UNITS);
                // Dynamic sprites are requested over five stages. The first four each request a
                // fifth of the list, carried on through Game.spriteCursor, and the last uses -1 to
                // run to the end of the list. Slots 1 and 3 are assigned before the first chunk.
                Game.spriteCursor = requestSprites(Game.dynamicSprites, 0, Game.dynamicSprites.length / 5);
                break;
            case 302:
                debugLog("DYNAMIC SPRITES REQUESTS 1 - GAMEPLAY");
                Game.spriteCursor = requestSprites(Game.dynamicSprites, Game.spriteCursor, Game.dynamicSprites.length / 5);
                break;
            case 303:
                debugLog("DYNAMIC SPRITES REQUESTS 2 - GAMEPLAY");
                Game.spriteCursor = requestSprites(Game.dynamicSprites, Game.spriteCursor, Game.dynamicSprites.length / 5);
                break;
            case 304:
                debugLog("DYNAMIC SPRITES REQUESTS 3 - GAMEPLAY");
                Game.spriteCursor = requestSprites(Game.dynamicSprites, Game.spriteCursor, Game.dynamicSprites.length / 5);
                break;
            case 305:
                debugLog("DYNAMIC SPRITES REQUESTS 4 - GAMEPLAY");
                Game.spriteCursor = requestSprites(Game.dynamicSprites, Game.spriteCursor, -1);
                break;
            case 306:
                debugLog("REQUESTING PORTRAIT SPRITES");
                for (int i = 0; i < Game.portraitSprites.length; i++) {
                    Game.requestSprite(Game.portraitSprites[i][0], Game.portraitSprites[i][1], Game.portraitSprites[i][2], Game.portraitSprites[i][3]);
                }
                break;
            case 307:
                for (int i = 0; i < Game.portraitSprites.length; i++) {
                    // Entries whose column 2 has bit 0x80 set are kept; stage 350 applies the same
                    // rule to mapData.
                    if ((Game.portraitSprites[i][2] & 0x80) == 0) {
                        GameState.unloadSprite(Game.portraitSprites[i][0], 31);
                    }
                }
                break;
            case 308:
                // The map chosen by startLoading becomes current. Stage 312 also writes nextMap,
                // so the order of stages within a sequence decides which value is read here.
                Game.currentMap = Game.nextMap;
                debugLog("LOADING TILESETS");
                loadSpriteSheet("/11");
                loadMapBounds(Game.currentMap, "/10");
                buildLayout(Game.currentMap, true, false);
                releaseSpriteSheet();
                break;
            case 309: {
                debugLog("CREATING ENTITIES - GAMEPLAY");
                // A full reset of actors, units, menus, selection, paths, map and quest state runs
                // before any entity is created for the new map.
                Actor.resetIdCounter();
                Game.entitiesDirty = true;
                Actor.liveCount = 0;
                Unit.resetAll();
                Unit.resetTemplates();
                Audio.resetUnitMenus();
                Audio.resetHeroMenus();
                Audio.resetQuestMenus();
                Audio.resetBuildMenus();
                Audio.resetShopMenus();
                GameLogic.resetSelection();
                GameLogic.resetEffects();
                GameLogic.resetPaths();
                GameLogic.resetMap();
                GameLogic.resetCameraState();
                QuestFlow.reset();
                GameLogic2.reset();
                QuestManager.initTileTables();
                Game.spawnX = -1;
                Game.spawnY = -1;
                // The collision map is built from the tile positions that buildLayout read in
                // stage 308, so that stage must come first.
                QuestManager.buildCollisionMap(Game.gridWidth, Game.gridHeight, 0, Game.tilePositions);
                GameLogic.initPaths();
                Game.tickCount = 0;
                GameState.getFlags(2);
                if (Game.currentMap == 1) {
                    QuestFlow.setDungeon(false);
                }
                // Entities and the player are created only when Audio reports the map as not
                // loaded. Without a spawn record, the player starts at the map centre: a 2016 by
                // 1008 map gives 1008, 504.
                if (!Audio.isMapLoaded(Game.currentMap)) {
                    loadEntities(0 + Game.currentMap, "/10", 0, -1, false);
                    if (Game.spawnX == -1 && Game.spawnY == -1) {
                        Game.spawnX = Game.mapPixelWidth >> 1;
                        Game.spawnY = Game.mapPixelHeight >> 1;
                    }
                    Game.player = new MobileEntity(Actor.nextId(), 0, Game.spawnX, Game.spawnY, new int[] {83, -1, 1, 0, -1, 0});
                    // With the menu hidden, four escorts are placed relative to the player, each
                    // offset by a full or half tile, and all of them get flags 96.
                    if (Game.hideMenu) {
                        Game.escorts[0] = new MobileEntity(Actor.nextId(), 1, Game.player.posX + Game.tileWidth, Game.player.posY,
                                new int[] {128, -1, 0, 0, 1017});
                        Game.escorts[1] = new MobileEntity(Actor.nextId(), 1, Game.escorts[0].posX + Game.tileWidth / 2,
                                Game.escorts[0].posY - Game.tileHeight / 2, new int[] {126, -1, 0, 0, 1000});
                        Game.escorts[2] = new MobileEntity(Actor.nextId(), 1, Game.player.posX + Game.tileWidth / 2,
                                Game.player.posY - Game.tileHeight / 2, new int[] {63, -1, 0, 0, 1030});
                        Game.escorts[3] = new MobileEntity(Actor.nextId(), 1, Game.escorts[2].posX + Game.tileWidth,
                                Game.escorts[2].posY - Game.tileHeight, new int[] {111, -1, 0, 0, 1031});
                        for (int i = 0; i < Game.escorts.length; i++) {
                            if (Game.escorts[i] != null) {
                                Game.escorts[i].addFlag(96);
                            }
                        }
                    }
                    // In that mode map 0 gets two more entities at fixed points shifted by
                    // MapOffset.
                    if (Game.hideMenu && Game.currentMap == 0) {
                        new MobileEntity(Actor.nextId(), 1, 1530 + MapOffset.x, 819 + MapOffset.y, new int[] {112, -1, 0, 0, -1, 996});
                        new MobileEntity(Actor.nextId(), 1, 1098 + MapOffset.x, 1053 + MapOffset.y, new int[] {108, -1, 0, 0, 999});
                    }
                }
                int flagSet = (GameState.getFlags(8) & 8) != 0 ? 1 : 0;
                if (!GameLogic.isTownMap()) {
                    GameLogic2.loadQuests(Game.currentMap);
                }
                // A set difficulty caps stat 7 from Game.difficultyCaps; map 0 without a
                // difficulty gets 5.
                if (Game.difficulty >= 0) {
                    Game.stats[7] = Game.difficultyCaps[Game.difficulty];
                } else if (Game.currentMap == 0) {
                    Game.stats[7] = 5;
                }
                Unit.initAll();
                Unit.linkAll();
                Unit.placeAll();
                QuestManager.initSpriteQueue();
                break;
            }
            case 310:
                debugLog("LOADING MENUS - GAMEPLAY");
                // Slot 0 is released and assigned again before the gameplay menus are requested.
                // "/7" is opened twice, once for the requests and once while they run.
                SpriteSlots.release(0);
                SpriteSlots.assign(0, SpriteSlotIds.SYSTEM);
                loadSpriteSheet("/7");
                for (int i = 0; i < Game.gameplayMenus.length; i++) {
                    Audio.requestMenu(Game.gameplayMenus[i]);
                }
                releaseSpriteSheet();
                loadSpriteSheet("/7");
                GameState.executeSpriteRequests();
                releaseSpriteSheet();
                for (int i = 0; i < Game.gameplayMenus.length; i++) {
                    Audio.loadMenu(Game.gameplayMenus[i]);
                }
                break;
            case 311: {
                debugLog("LOADING SYSTEMS - GAMEPLAY");
                QuestManager.resetFlags();
                GameState.getFlags(16);
                QuestFlow.initTables();
                // loadDataTables needs QuestFlow.initTables to have run, and it is followed by
                // setLoaded(true). initScrollValues comes near the end, so the displayed stats
                // start from the values the earlier steps set.
                loadDataTables();
                QuestFlow.setLoaded(true);
                Scripts.init();
                GameLogic.resetState();
                resetCounters();
                QuestManager.initQuestSystem();
                QuestManager.resetCounters();
                QuestManager.setDefaultTimer();
                QuestFlow.initStats();
                QuestFlow.initEvents();
                GameLogic2.initTutorial();
                GameLogic2.initUnitGrid();
                QuestFlow.initTimers();
                GameLogic2.initUnitBuffers();
                QuestManager.checkQuestCompletion(0);
                Audio.initHud();
                if (((GameState.getFlags(1) & 1) != 0 ? 1 : 0) == 0) {
                    Game.markItem(Game.lookup(12, 1048), 4);
                }
                GameLogic2.initDone();
                initScrollValues();
                Game.needsRedraw = true;
                break;
            }
            case 312:
                debugLog("LOADING TABLES - GAMEPLAY");
                QuestFlow.loadTables();
                // Levels from 17 on play on map 1 and earlier ones on map 0; stage 308 reads this
                // choice.
                if (Game.levelId >= 17) {
                    Game.nextMap = 1;
                    break;
                }
                Game.nextMap = 0;
                break;
            case 313:
                debugLog("SOUND LOAD REQUESTS - GAMEPLAY");
                for (int i = 0; i < Game.gameplaySounds.length; i++) {
                    GameState.requestSound(Game.gameplaySounds[i]);
                }
                // Archive "/3" is opened here and left open.
                loadSpriteSheet("/3");
                break;
            case 314: {
                debugLog("LOADING MAP CLEANUP - GAMEPLAY");
                QuestManager.anyItemChanged(true, false);
                break;
            }
            case 315:
                // With the menu hidden, the level is finished at once unless the last quest was
                // 19. Otherwise the level starts with the previous map, which is then cleared.
                if (Game.hideMenu) {
                    if (Game.lastQuest != 19) {
                        GameState.finishLevel();
                    }
                    break;
                }
                Game.startLevel(true, Game.previousMap);
                Game.previousMap = -1;
                break;
            case 316:
                debugLog("COMMON TEXT");
                loadTextChunks(Game.language, -1, true);
                break;
            case 350:
                debugLog("COMMON SPRITE UNLOAD REQUESTS - GAMEPLAY");
                for (int i = 0; i < Game.mapData.length; i++) {
                    if ((Game.mapData[i][2] & 0x80) == 0) {
                        GameState.unloadSprite(Game.mapData[i][0], 31);
                    }
                }
                break;
            case 351:
                debugLog("DYNAMIC SPRITE UNLOAD REQUESTS - GAMEPLAY");
                for (int i = 0; i < Game.dynamicSprites.length; i++) {
                    GameState.unloadSprite(Game.dynamicSprites[i][0], 31);
                }
                SpriteSlots.release(1);
                break;
            case 400:
                debugLog("SPRITE LOAD REQUESTS - MINIGAME");
                // Minigame sprites with -1 in column 4 load for every type, and the others only
                // for the matching type. The same rule picks menus in stage 401 and sounds in
                // stage 405.
                if (Game.minigameType == 0) {
                    GameLogic2.prepareMinigame(true);
                }
                for (int i = 0; i < Game.minigameSprites.length; i++) {
                    if (Game.minigameSprites[i][4] == -1 || Game.minigameSprites[i][4] == Game.minigameType) {
                        Game.requestSprite(Game.minigameSprites[i][0], Game.minigameSprites[i][1], Game.minigameSprites[i][2],
                                Game.minigameSprites[i][3]);
                    }
                }
                break;
            case 401:
                debugLog("LOADING GUI - MINIGAME");
                loadSpriteSheet("/7");
                for (int i = 0; i < Game.minigameMenus.length; i++) {
                    if (Game.minigameMenus[i][1] == -1 || Game.minigameMenus[i][1] == Game.minigameType) {
                        Audio.requestMenu(Game.minigameMenus[i][0]);
                    }
                }
                releaseSpriteSheet();
                GameState.executeSpriteRequests();
                for (int i = 0; i < Game.minigameMenus.length; i++) {
                    if (Game.minigameMenus[i][1] == -1 || Game.minigameMenus[i][1] == Game.minigameType) {
                        Audio.loadMenu(Game.minigameMenus[i][0]);
                    }
                }
                break;
            case 402:
                debugLog("LOADING TILEMAP - MINIGAME");
                loadSpriteSheet("/11");
                // Types 0 and 2 read their bounds from their own archives before the layout; type
                // 1 keeps the bounds already in Game.
                if (Game.minigameType == 0) {
                    loadMapBounds(0 + Game.minigameLevel, "/14");
                    loadMinigameLayout("/15", Game.minigameLevel);
                } else if (Game.minigameType == 1) {
                    loadMinigameLayout("/17", Game.minigameLevel);
                } else if (Game.minigameType == 2) {
                    loadMapBounds(0 + Game.minigameLevel, "/18");
                    loadMinigameLayout("/19", Game.minigameLevel);
                }
                releaseSpriteSheet();
                break;
            case 403:
                debugLog("INIT SYSTEMS - MINIGAME");
                GameLogic2.initMinigame();
                if (Game.minigameType == 0) {
                    GameLogic.resetMap();
                    break;
                }
                if (Game.minigameType == 1) {
                    GameLogic.resetMap();
                    break;
                }
                if (Game.minigameType == 2) {
                }
                break;
            case 404:
                debugLog("ENTITIES - MINIGAME");
                // The spawn point is reset so that a missing record falls back to the map centre
                // below. The entity archive is chosen by minigame type.
                Game.spawnX = -1;
                Game.spawnY = -1;
                QuestManager.buildMapMask(Game.gridWidth, Game.gridHeight, 0, Game.tilePositions);
                GameLogic.resetEffects();
                Game.entitiesDirty = true;
                if (Game.minigameType == 0) {
                    loadEntities(0 + Game.minigameLevel, "/14", 0, -1, false);
                } else if (Game.minigameType == 1) {
                    loadEntities(0 + Game.minigameLevel, "/16", 0, -1, false);
                } else if (Game.minigameType == 2) {
                    loadEntities(0 + Game.minigameLevel, "/18", 0, -1, false);
                }
                Unit.initAll();
                Unit.linkAll();
                if (Game.spawnX == -1 && Game.spawnY == -1) {
                    Game.spawnX = Game.mapPixelWidth >> 1;
                    Game.spawnY = Game.mapPixelHeight >> 1;
                }
                if (Game.minigameType == 0) {
                    Game.player = new MobileEntity(Actor.nextId(), 0, Game.spawnX, Game.spawnY, new int[] {39, -1, 1, 0, -1, 0});
                    break;
                }
                if (Game.minigameType == 1) {
                    Game.player = new MobileEntity(Actor.nextId(), 0, Game.spawnX, Game.spawnY, new int[] {83, -1, 1, 0, -1, 0});
                    break;
                }
                if (Game.minigameType == 2) {
                    Game.player = new MobileEntity(Actor.nextId(), 0, Game.spawnX, Game.spawnY, new int[] {83, -1, 1, 0, -1, 0});
                }
                break;
            case 405:
                for (int i = 0; i < Game.minigameSounds.length; i++) {
                    if (Game.minigameSounds[i][1] == -1 || Game.minigameSounds[i][1] == Game.minigameType) {
                        GameState.requestSound(Game.minigameSounds[i][0]);
                    }
                }
                break;
            case 406:
                debugLog("FINALIZE LOADING - MINIGAME");
                // The pending type and level move to the active fields, and the pending fields
                // become -1.
                Game.activeMinigame = Game.minigameType;
                Game.minigameType = -1;
                Game.activeMinigameLevel = Game.minigameLevel;
                Game.minigameLevel = -1;
                GameLogic2.startMinigame();
                break;
            case 450:
                debugLog("SPRITE UNLOAD REQUESTS - MINIGAME");
                for (int i = 0; i < Game.minigameSprites.length; i++) {
                    // Stages 450 and 454 filter by Game.minigameType. It is -1 after stage 406
                    // until stage 452 copies the finished type back, and stage 453 clears it
                    // again.
                    if (Game.minigameSprites[i][4] == -1 || Game.minigameSprites[i][4] == Game.minigameType) {
                        GameState.unloadSprite(Game.minigameSprites[i][0], 31);
                    }
                }
                break;
            case 451:
                debugLog("UNLOADING GUI - MINIGAME");
                for (int i = 0; i < Game.minigameMenus.length; i++) {
                    Audio.unloadMenu(Game.minigameMenus[i][0]);
                }
                break;
            case 452:
                debugLog("UNLOADING ENTITIES - MINIGAME");
                // Minigame 0 is released by GameLogic2, minigame 1 by releaseCombatMinigame and
                // minigame 2 by unloadGameEntities.
                if (Game.activeMinigame == 0) {
                    GameLogic2.releaseMinigame();
                } else if (Game.activeMinigame == 1) {
                    releaseCombatMinigame();
                } else if (Game.activeMinigame == 2) {
                    unloadGameEntities();
                }
                Game.minigameType = Game.activeMinigame;
                Game.activeMinigame = -1;
                break;
            case 453:
                debugLog("UN-INIT SYSTEMS - MINIGAME");
                GameLogic2.shutdownMinigame();
                Game.minigameType = -1;
                break;
            case 454:
                for (int i = 0; i < Game.minigameSounds.length; i++) {
                    if (Game.minigameSounds[i][1] == -1 || Game.minigameSounds[i][1] == Game.minigameType) {
                        Game.unloadSound(Game.minigameSounds[i][0], 1);
                    }
                }
                break;
            case 600:
                for (int i = 0; i < Game.layouts.length; i++) {
                    Audio.resetMenu(i);
                }
                break;
            case 1000:
                // The first call of a partial stage records the total request count for the
                // progress bar. Each call then runs one step, and stagePartial stays true while
                // steps remain, so updateLoader runs the stage again. The requests are finished on
                // the call that ends them.
                if (!Game.stagePartial) {
                    Game.stagePartial = true;
                    Game.stageStepCount = GameState.getSpriteRequestCount();
                    debugLog(new StringBuffer().append("[0/").append(Game.stageStepCount).append("] - EXECUTE SPRITE REQUESTS").toString());
                } else {
                    debugLog("EXECUTE SPRITE REQUESTS");
                }
                Game.stagePartial = GameState.executeSpriteStep(false);
                if (!Game.stagePartial) {
                    GameState.finishSpriteRequests();
                }
                break;
            case 1001:
                debugLog("EXECUTE ALL SPRITE REQUESTS");
                GameState.executeSpriteRequests();
                GameState.finishSpriteRequests();
                break;
            case 1002:
                debugLog("FINISHING SPRITE REQUESTS");
                GameState.finishSpriteRequests();
                break;
            case 1003:
                // Sounds run step by step in the same way as sprites in stage 1000.
                if (!Game.stagePartial) {
                    Game.stagePartial = true;
                    Game.stageStepCount = GameState.getSoundRequestCount();
                    debugLog(new StringBuffer().append("[0/").append(Game.stageStepCount).append("] - EXECUTE SOUND REQUESTS").toString());
                } else {
                    debugLog("EXECUTE SOUND REQUESTS");
                }
                Game.stagePartial = GameState.executeSoundStep();
                if (!Game.stagePartial) {
                    GameState.finishSoundRequests();
                }
                break;
            case 2000:
                debugLog("FINISH LOADING - SAVE SYSTEM");
                // The final stage marks the game as loaded and enters the town when the current
                // map is a town map.
                Game.loaded = true;
                if (GameLogic.isTownMap()) {
                    Game.enterTown(true);
                }
                Game.onLoaded();
                break;
            default:
                // Unknown stage numbers are logged and otherwise skipped.
                debugLog("UNKNOWN!!!");
                break;
        }
    }

    static void drawStatsLayer(Graphics graphics, int layer, int x, int y, short[][] rows) {
        if (null == rows) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            drawStatsElement(graphics, layer, i, x, y, rows[i]);
        }
    }

    static void drawTemplateLayer(Graphics graphics, int layer, int x, int y, short[][] rows) {
        if (null == rows) {
            return;
        }
        // Game.selectedUnit must be set. Its template type 0, 1 or 8 shifts the layer down by 50
        // minus Config.templateOffset.
        switch (Game.selectedUnit.template.type) {
            case 0:
            case 1:
            case 8:
                y += 50 - Config.templateOffset;
                break;
            default:
                break;
        }
        for (int i = 0; i < rows.length; i++) {
            Game.drawElement(graphics, layer, i, x, y, rows[i]);
        }
    }

    /**
     * Looks for obstacles within the given distance of a cell; either reports one or destroys them.
     */
    static boolean clearNearbyEntities(int col, int row, int radius, boolean checkOnly) {
        boolean found = false;
        // The cells form a diamond with |dx| + |dy| <= radius, so radius 2 covers 1 + 3 + 5 + 3 +
        // 1 = 13 cells. Cells outside the grid are skipped.
        for (int dx = -radius; dx < radius + 1; dx++) {
            int span = radius - (dx < 0 ? -dx : dx);
            for (int dy = -span; dy < span + 1; dy++) {
                int cellX = col + dx;
                int cellY = row + dy;
                if (cellX >= 0 && cellX < Game.gridWidth && cellY >= 0 && cellY < Game.gridHeight) {
                    // Each obstacle's tile is computed from its position. In check-only mode the
                    // method returns at the first hit. Otherwise the first obstacle found on each
                    // cell is destroyed and the search moves on, so a second obstacle on the same
                    // cell is left in place by this call.
                    for (int i = 0; i < Game.obstacles.length; i++) {
                        if (Game.obstacles[i] != null) {
                            int obstacleCol = GameLogic.screenToTileCol(Game.obstacles[i].posX, Game.obstacles[i].posY);
                            int obstacleRow = GameLogic.screenToRow(Game.obstacles[i].posX, Game.obstacles[i].posY);
                            if (cellX == obstacleCol && cellY == obstacleRow) {
                                if (checkOnly) {
                                    return true;
                                }
                                destroyEntity(i);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    static void resetTargetTimer() {
        // A fixed one second, where resetDelay uses a random 1 to 7 seconds.
        Game.actionTimer = 1000;
    }

    static boolean isNotBlank(String text) {
        // Only null, "" and a single space count as blank; other whitespace does not.
        return text != null && text.compareTo("") != 0 && text.compareTo(" ") != 0;
    }

    /**
     * Handles confirm and cancel for the selected unit.
     */
    static boolean handleHeroAction(int button, int x, int y, short[][] menu, int id, boolean apply) {
        int ttp = x;
        int ttp2 = y;
        if ((Game.screen == 1 || Game.screen == 16) && Game.selectedUnit != null) {
            int panelX = ttp + (Game.selectedUnit.screenX + Game.heroOffsetX);
            int panelY = ttp2 + (Game.selectedUnit.screenY + Game.heroOffsetY);
        }
        int state = -1;
        boolean hasActivated = false;
        if (Game.keyAction == 5 && Game.selectedUnit.hasFlag3(2)) {
            state = 0;
            hasActivated = true;
            Game.keyUp = false;
            Game.keyDown = false;
            DebugConsole.sleep(500);
        } else if (Game.keyAction == 6) {
            state = 1;
            if (!Game.hideMenu) {
                hasActivated = true;
            }
            Game.keyUp = false;
            Game.keyDown = false;
        }
        switch (state) {
            case 0:
                if (hasActivated) {
                    if (apply && Game.selectedUnit != null) {
                        switch (Game.screen) {
                            case 1: {
                                Audio.playSound(17, false);
                                QuestManager.repaintPlayer(true, true);
                                Game.player.planInteraction(Game.selectedUnit);
                                QuestFlow.onUnitPlaced(Game.selectedUnit);
                                QuestFlow.notifyButton(button, state);
                                if (Game.selectedUnit.getCost() == -100) {
                                }
                                if (Game.selectedUnit.hasNext() && QuestFlow.canChain()) {
                                    Game.selectedUnit = Game.spawnUnit(Game.selectedUnit.template);
                                    break;
                                }
                                Game.selectedUnit = null;
                                GameLogic.changeScreen(0);
                                GameLogic.setCameraMode(0);
                                break;
                            }
                            case 16: {
                                Audio.playSound(17, false);
                                SpriteData template = Game.selectedUnit.template;
                                Game.selectedUnit.clearFlag2(1024);
                                Game.selectedUnit.clearFlag2(2048);
                                QuestManager.repaintPlayer(true, true);
                                Game.player.planInteraction(Game.selectedUnit);
                                if (Game.selectedUnit.getCost() == -100) {
                                }
                                if (Game.selectedUnit.template.hasTag(180) && Game.tutorialActive) {
                                    Game.setTutorial(0, Game.selectedUnit);
                                    GameLogic.focusOn(Game.selectedUnit, 500);
                                } else if (Game.selectedUnit.template.hasTag(181) && Game.keyTutorialActive) {
                                    Game.setKeyTutorial(0, Game.selectedUnit);
                                    GameLogic.focusOn(Game.selectedUnit, 500);
                                } else {
                                    GameLogic.setCameraMode(0);
                                }
                                GameLogic.changeScreen(0);
                                Game.selectedUnit = null;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    return true;
                }
                break;
            case 1:
                if (hasActivated) {
                    if (apply) {
                        Audio.playSound(10, false);
                        Game.selectedUnit.destroy(true, false);
                        Game.selectedUnit = null;
                        GameLogic.changeScreen(0);
                        GameLogic.setCameraMode(0);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Sets the visibility of the 31 menu buttons for the current screen.
     */
    static void updateMenuButtons(short[][] layers) {
        if (layers[24][10] == 0) {
            if (Game.selectedQuest == -1 || Game.sessionState != 2 || Game.subScreen != 0) {
                Game.musicOn = true;
            }
            Audio.setFrameValue(3, 24, 10, 1);
        }

        if (Game.sessionState != 2 && Game.prevSessionState != 2 || Game.subScreen != 31 && Game.subScreen != 32
                && Game.subScreen != 33 && Game.subScreen != 34 && Game.subScreen != 35 && Game.subScreen != 36
                && Game.subScreen != 37 && Game.subScreen != 39 && Game.subScreen != 14 && Game.subScreen != 20
                && Game.subScreen != 19) {
            if (Game.sessionState != 2 && Game.prevSessionState != 2 || Game.subScreen != 18) {
                if (Game.screen != 1 && Game.screen != 4 && Game.screen != 12) {
                    if (Game.sessionState != 2 && Game.prevSessionState != 2 || Game.subScreen != 0 && Game.subScreen != 12) {
                        if (Game.screen == 9) {
                            for (int i = 0; i < 31; i++) {
                                switch (i) {
                                    case 15:
                                    case 16:
                                    case 17:
                                    case 18:
                                    case 19:
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                    case 28:
                                    case 29:
                                    case 30:
                                        Audio.setFlagState(3, i, 0);
                                        break;
                                    default:
                                        Audio.setFlagState(3, i, 3);
                                        break;
                                }
                            }
                        } else if (Game.sessionState != 2 && Game.prevSessionState != 2 || Game.subScreen != 13) {
                            for (int i = 0; i < 31; i++) {
                                switch (i) {
                                    case 29:
                                    case 30:
                                        Audio.setFlagState(3, i, isTimerReady() ? 0 : 3);
                                        // falls through
                                    case 20:
                                    case 21:
                                    case 22:
                                    case 23:
                                        Audio.setFlagState(3, i, 0);
                                        break;
                                    case 27:
                                    case 28:
                                        Audio.setFlagState(3, i, Game.heroQueue[0] == null ? 0 : 3);
                                        break;
                                    default:
                                        Audio.setFlagState(3, i, 3);
                                        break;
                                }
                            }
                        } else {
                            for (int i = 0; i < 31; i++) {
                                switch (i) {
                                    case 15:
                                    case 16:
                                    case 17:
                                    case 18:
                                    case 19:
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                    case 28:
                                    case 29:
                                    case 30:
                                        Audio.setFlagState(3, i, 0);
                                        break;
                                    default:
                                        Audio.setFlagState(3, i, 3);
                                        break;
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < 31; i++) {
                            switch (i) {
                                case 0:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 27:
                                case 28:
                                case 29:
                                case 30:
                                    Audio.setFlagState(3, i, 0);
                                    break;
                                default:
                                    Audio.setFlagState(3, i, 3);
                                    break;
                            }
                        }
                        Audio.setFrameValue(3, 24, 10, 0);
                    }
                } else {
                    for (int i = 0; i < 31; i++) {
                        switch (i) {
                            case 0:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 27:
                            case 28:
                            case 29:
                            case 30:
                                Audio.setFlagState(3, i, 0);
                                break;
                            case 24:
                            case 25:
                            case 26:
                                if (Game.selectedUnit == null) {
                                    Audio.setFlagState(3, i, 0);
                                    break;
                                }
                                switch (Game.selectedUnit.template.type) {
                                    case 0:
                                        Game.musicOn = true;
                                        Audio.setFlagState(3, i, 3);
                                        Audio.setFrameValue(3, 24, 10, 0);
                                        continue;
                                    case 1:
                                    case 8:
                                        Game.musicOn = false;
                                        Audio.setFlagState(3, i, 3);
                                        Audio.setFrameValue(3, 24, 10, 0);
                                        continue;
                                    default:
                                        Audio.setFlagState(3, i, 0);
                                        continue;
                                }
                            default:
                                Audio.setFlagState(3, i, 3);
                                break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < 31; i++) {
                    switch (i) {
                        case 0:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                            Audio.setFlagState(3, i, 0);
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            if (Game.equipTab == 3) {
                                Audio.setFlagState(3, i, 3);
                                break;
                            }
                            Audio.setFlagState(3, i, 0);
                            break;
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            if (Game.equipTab == 5) {
                                Audio.setFlagState(3, i, 3);
                                break;
                            }
                            Audio.setFlagState(3, i, 0);
                            break;
                        default:
                            Audio.setFlagState(3, i, 3);
                            break;
                    }
                }
            }
        } else {
            for (int i = 0; i < 31; i++) {
                switch (i) {
                    case 0:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                        Audio.setFlagState(3, i, 0);
                        break;
                    default:
                        Audio.setFlagState(3, i, 3);
                        break;
                }
            }
        }
    }

    static void setMessageId(int val) {
        Game.messageId = val;
    }

    /**
     * Handles the release of button 2 during the tutorial.
     */
    static void handleTutorialInput() {
        if (!DebugConsole.isKeyReleased(2) || !Game.tutorialActive) {
            return;
        }

        switch (Game.tutorialStep) {
            case 1:
                Audio.closeMenu(1);
                setFlag(2);
                break;

            case 6:
                setFlag(-1);
                // falls through
            case 3:
                Audio.closeMenu(1);
                Game.tutorialArrow = false;
                Game.tutorialHand = false;
                break;

            case 4:
                Game.tutorialArrow = false;
                Game.tutorialHand = false;
                Audio.closeMenu(1);
                GameState.finishLevel();
                break;

            default:
                break;
        }
    }

    /**
     * Requests a range of sprites (all when count is -1) and returns the last index handled.
     */
    static int requestSprites(int[][] items, int begin, int count) {
        int last = begin;
        int end = last + (count <= -1 ? items.length : count);

        for (int i = last; i < end && i < items.length; i++) {
            Game.requestDynamicSprite(items[i][0], items[i][1], isNotInList(items[i][0]) ? 1 : 2,
                    items[i][2],
                    items[i][3]);
            last = i;
        }

        return last;
    }

    /**
     * Places the drop marker where the map was tapped, or shows a hint if it is not allowed there.
     */
    static void handleDropTouch(int touchX, int touchY) {
        if (Game.player.phase == 100 && Game.actorState == -1 && Game.dropsThrown < 3) {
            int worldX = Actor.toWorldX(touchX);
            int worldY = Actor.toWorldY(touchY);

            int col = GameLogic.screenToTileCol(worldX, worldY);
            int row = GameLogic.screenToRow(worldX, worldY);

            if (col < 0 || col >= Game.gridWidth || row < 0 || row >= Game.gridHeight) {
                // tap outside field - ignore
                return;
            }

            if (clearNearbyEntities(col, row, 2, true)) {
                if (Game.dropMarker == null) {
                    Game.dropMarker = Actor.createItem(worldX, worldY, 94, 88, 0, -1, 2);
                } else {
                    Game.dropMarker.posX = worldX;
                    Game.dropMarker.posY = worldY;
                }

                Game.targetTileX = worldX;
                Game.targetTileY = worldY;
                Game.player.setState2(101);

                Game.dropsThrown++;
            } else {
                if (worldX > Config.dropMaxX) {
                    worldX = Config.dropMaxX;
                } else if (worldX < Config.dropMinX) {
                    worldX = Config.dropMinX;
                }

                Audio.playSound(10, false);

                Actor.createEffect(worldX, worldY - 20,
                        16390,
                        Integer.MIN_VALUE, 0, 0, 3, 0, -40,
                        3);
            }
        }
    }

    static int mapButton(int buttonId) {
        switch (buttonId) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Sends the attacker back after a victory.
     */
    static void startAttackerReturn() {
        if (Game.guidedMode) {
            setLevelState(2);
        }

        Game.attacker.setPhaseKind(2);

        Game.targetMarker.setAnim(2, -1, true);
        Game.rewardMarker.setAnim(0, -1, true);
        Game.rewardMarker.setPosition(160, 60);
    }

    /**
     * Reads one template entry (name, serial, values) and stores it if the serial matches.
     */
    static int readTemplateEntry(byte[] data, int offset, int index, int wantedSerial, int count, int extraCount, SpriteData node) {
        String oid = GameState.readString(data, offset);
        int pos = offset + (2 + oid.length());

        int serial = ByteUtil.readIntAt(data, pos);
        pos += 4;

        if (wantedSerial != -1 && serial != wantedSerial) {
        } else {
            int[] values = new int[count];
            int[] extras = null;

            if (extraCount > 0) {
                extras = new int[extraCount];
            }

            readInts(data, pos, values, extras);
            node.load(index, oid, serial, values, extras, -1);
        }

        return pos + 4 * count + 4 * extraCount;
    }

    static void updateHeroOffset() {
        if (Game.selectedUnit != null) {
            int lines = Game.selectedUnit.template.getValue(12);
            Game.selectedUnit.template.getValue(13);
            Game.heroOffsetX = 0;
            Game.heroOffsetY = 18 * lines + 0;
        }
        if (Game.hideMenu) {
            Audio.setFrameValue(5, 1, 7, 256);
        } else {
            Audio.setFrameValue(5, 1, 7, 116);
        }
    }

    static void drawClassLayer(Graphics graphics, int layer, int x, int y, short[][] rows) {
        if (null == rows) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            switch (i) {
                case 0:
                    Audio.drawLabel(graphics, layer, x, y, rows[i], QuestManager.getLocalizedText(4096 + Game.keyInfo[2]));
                    break;
                default:
                    Audio.drawObject(graphics, layer, x, y, rows[i]);
                    break;
            }
        }
    }

    static void updateHeroRow(int index, short[] row, int delta) {
        switch (index) {
            case 0:
                if (Game.selectedUnit != null) {
                    if (Game.selectedUnit.hasFlag3(2)) {
                        Audio.setFlagState(5, 0, 3);
                        Audio.setFrameValue(5, 0, 7, 110);
                    } else if (Game.selectedUnit.hasFlag3(4)) {
                        Audio.setFlagState(5, 0, 2);
                        Audio.setFrameValue(5, 0, 11, 0);
                        Audio.setFrameValue(5, 0, 7, 234);
                    }
                }
                Audio.updateLayer(5, row, delta);
                break;
            default:
                Audio.updateLayer(5, row, delta);
                break;
        }
    }

    /**
     * Handles the release of button 1 in guided mode.
     */
    static void handleLevelInput() {
        if (DebugConsole.isKeyReleased(1) && Game.guidedMode) {
            switch (Game.levelState) {
                case -1:
                    setLevelState(0);
                    break;
                case 0:
                    Audio.playSound(10, false);
                    setLevelState(Game.levelState + 1);
                    break;
                case 4:
                    Audio.playSound(10, false);
                    Game.guidedMode = false;
                    GameState.finishLevel();
                    // falls through
                case 1:
                case 3:
                    Audio.playSound(10, false);
                    setLevelState(-1);
                    break;
                default:
                    break;
            }
        }
    }

    public static void resetLoader() {
        Game.loaderDone = false;
        Game.loaderRunning = true;
        Game.stageIndex = 0;
        Game.stageCount = Game.loadStages.length;
        Game.stagePartial = false;
    }

    static boolean hasDragged() {
        return getDragDistanceSq() >= 2500;
    }

    static int readIntArray(byte[] data, int offset, int count, int[] values) {
        for (int i = 0; i < count; i++) {
            int value = ByteUtil.readIntAt(data, offset);
            offset += 4;
            values[i] = value;
        }
        return offset;
    }

    /**
     * Resets the animation clock and shows a random tip on the loading screen.
     */
    static void resetAnimClock() {
        Game.animClock = 0;
        if (Game.loadStages != Game.gameplayStages && Game.loadStages != Game.reloadStages) {
            if (Game.loadStages != Game.bootStages) {
                Audio.setFlagState(48, 4, 0);
                Audio.setFlagState(48, 6, 0);
                Audio.setFlagState(48, 5, 0);
            }
        } else {
            Audio.setFlagState(48, 4, 3);
            Audio.setFlagState(48, 6, 3);
            Audio.setFlagState(48, 5, 3);
            Audio.setFrameValue(48, 6, 5, Game.tipIds[DebugConsole.random(0, Game.tipIds.length)]);
            Audio.setFrameValue(48, 5, 11, DebugConsole.random(12288, 12320));
        }
    }

    static void resetSession(boolean clearOffers, boolean clearCache) {
        Game.pendingCount = 0;
        Game.messageButton = -1;
        GloftOTSP.game.resetService();
        enableIap();
        if (clearOffers) {
            Game.lastOfferId = -1;
            Game.lastOfferSlot = -1;
            Game.offerRetries = 0;
        }
        if (clearCache) {
            GloftOTSP.game.clearCache();
        }
    }

    static void setKeyTarget(MonsterSprite monster) {
        Game.keyTarget = monster;
    }

    /**
     * Cancels the attacker's current target.
     */
    static void cancelTargetAction() {
        Game.targetMarker.setAnim(6, 1, true);
        Game.rewardMarker.setAnim(-1, 1, true);
        Game.player.setState2(53);
        if (Game.guidedMode) {
            setLevelState(3);
        } else if (Game.attacker.isNear(Game.targetX, Game.targetY)) {
            Game.heroesLeft--;
        }
        Game.attacker.fleeFrom(Game.targetX, Game.targetY);
        setTargetPosition(-1, -1);
        Game.attacker = null;
        Audio.playSound(27, false);
    }

    /**
     * Picks an index by percentage weights, -1 if none matches.
     */
    static int pickSpawnKind(int[] chances) {
        int roll = DebugConsole.random(0, 100);
        int sum = 0;
        for (int i = 0; i < chances.length; i++) {
            sum += chances[i];
            if (roll <= sum) {
                return i;
            }
        }
        return -1;
    }

    static boolean shouldAutoEnd() {
        return Game.heroesLeft < 1 && Game.player.phase == 50;
    }

    /**
     * Drops the selected unit or hero for the current screen.
     */
    static void cancelSelection() {
        switch (Game.screen) {
            case 1:
                if (Game.selectedUnit != null) {
                    Game.selectedUnit.destroy(true, false);
                    Game.selectedUnit = null;
                }
                GameLogic.changeScreen(0);
                GameLogic.setCameraMode(0);
                break;
            case 2:
            case 12:
                if (Game.selectedHero != null) {
                    QuestManager.resetPendingSprite(Game.selectedHero);
                } else if (Game.selectedUnit != null) {
                    QuestManager.restartSprite(Game.selectedUnit);
                }
                Game.selectedHero = null;
                Game.selectedUnit = null;
                GameLogic.changeScreen(0);
                GameLogic.setCameraMode(0);
                break;
            case 4:
                if (Game.selectedUnit != null) {
                    Game.selectedUnit.destroy(true, false);
                    Game.selectedUnit = null;
                }
                GameLogic.changeScreen(0);
                break;
            case 16:
                Game.selectedHero = null;
                if (Game.selectedUnit != null) {
                    Game.selectedUnit.destroy(true, false);
                    Game.selectedUnit = null;
                }
                GameLogic.changeScreen(0);
                GameLogic.setCameraMode(0);
                break;
            default:
                break;
        }
    }

    static SpriteData[] readInfoTable(byte[] data, int length, int table, int rows) {
        return Game.readTable(data, length, table, rows, 0);
    }

    /**
     * Sets the level state and opens or closes its info panel.
     */
    static void setLevelState(int state) {
        Game.levelState = state;
        if (state < 0) {
            Game.keyInfo = null;
            Audio.closeMenu(1);
        } else {
            Game.keyInfo = Game.levelKeyInfos[state];
            Audio.openMenu(1, false);
        }
    }

    /**
     * Draws price or value tags above the units while a unit is being placed.
     */
    static void drawPriceTags(Graphics graphics, int layer, int x, int y, short[][] rows) {
        if (Game.selectedUnit != null && (Game.selectedUnit.kind3 == 3 || Game.selectedUnit.isForSale())) {
            for (int i = 0; i < Game.objectCount; i++) {
                if (Game.objects[i] != null && Game.objects[i].kind == 0) {
                    Unit unit = (Unit) Game.objects[i];
                    int value = 0;
                    String text = "";
                    if (unit.kind3 == 3) {
                        value = unit.template.getValue(22);
                        text = RecordStoreStrings.replaceParam(QuestManager.getLocalizedText(1068), GameState.formatNumber(value));
                        Game.setRowValue(rows[0], 8, 128);
                        Game.setRowValue(rows[0], 9, 0);
                    } else if (unit.isForSale()) {
                        value = unit.priceOf();
                        text = RecordStoreStrings.replaceParam(QuestManager.getLocalizedText(1068),
                                new StringBuffer().append("").append(GameState.formatNumber(value)).toString());
                        Game.setRowValue(rows[0], 8, 0);
                        Game.setRowValue(rows[0], 9, 128);
                    }
                    if (value > 0) {
                        for (int j = 0; j < rows.length; j++) {
                            int font = Audio.fontFor(rows[j][7]);
                            short palette = rows[j][8];
                            int fontHeight = Game.sprites[font].getHeight();
                            int textWidth = 0;
                            for (int k = 0; k < text.length(); k++) {
                                textWidth += Game.sprites[font].charWidth(text.charAt(k));
                            }
                            short minWidth = rows[0][5];
                            short boxHeight = rows[0][6];
                            short red = rows[0][7];
                            short green = rows[0][8];
                            short blue = rows[0][9];
                            int boxWidth = textWidth > minWidth ? textWidth : (int) minWidth;
                            GameLoopCanvas.setColorRgb(graphics, red, green, blue);
                            GameState.drawBox(graphics, unit.screenX - (boxWidth >> 1) - 5, unit.screenY - boxHeight, boxWidth + 10, boxHeight, false);
                            Game.sprites[font].setPalette(palette);
                            Game.sprites[font].drawString(graphics, text, unit.screenX,
                                    unit.screenY - (fontHeight >> 1) - (boxHeight >> 2), 3);
                        }
                    }
                }
            }
        }
    }

    static void releaseSpriteSheet() {
        LzmaDecoder.close();
        Game.openArchive = null;
    }

    /**
     * Draws one element of the stats layer: numbers and clipped bars.
     */
    static final void drawStatsElement(Graphics graphics, int layer, int index, int x, int y, short[] element) {
        switch (index) {
            case 0:
                break;
            case 2:
                Audio.drawLabel(graphics, layer, x, y, element,
                        GameState.formatNumber(Game.displayStats[0] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift));
                break;
            case 5:
                Audio.drawLabel(graphics, layer, x, y, element,
                        GameState.formatNumber(Game.displayStats[1] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift));
                break;
            case 8: {
                int current = Game.displayStats[3] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                int max = QuestFlow.getStat(3);
                short barWidth = element[5];
                int scaled = GameState.scaleBar(current, max, barWidth);
                int clipWidth = scaled < barWidth ? scaled : (int) barWidth;
                GraphicsHelper.setClip(element[1], element[2], clipWidth, element[6]);
                Audio.drawDefault(graphics, layer, x, y, element);
                GraphicsHelper.setClip(0, 0, 320, 240);
                break;
            }
            case 10:
                Audio.drawLabel(graphics, layer, x, y, element,
                        GameState.formatNumber(Game.displayStats[3] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift));
                break;
            case 11:
            case 13:
                if (!Game.fullVersion && Game.screen != 9) {
                    break;
                }
                Audio.drawObject(graphics, layer, x, y, element);
                break;
            case 12: {
                if (!Game.fullVersion && Game.screen != 9) {
                    break;
                }
                int stat = !GameLogic.isTownMap() ? 7 : 5;
                int current = Game.displayStats[stat] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                int max = QuestFlow.getStat(stat);
                short barWidth = element[5];
                int scaled = GameState.scaleBar(current, max, barWidth);
                int clipWidth = scaled < barWidth ? scaled : (int) barWidth;
                GraphicsHelper.setClip(element[1], element[2], clipWidth, element[6]);
                Audio.drawDefault(graphics, layer, x, y, element);
                GraphicsHelper.setClip(0, 0, 320, 240);
                break;
            }
            case 14: {
                if (!Game.fullVersion && Game.screen != 9) {
                    break;
                }
                int stat = !GameLogic.isTownMap() ? 7 : 5;
                Audio.drawLabel(graphics, layer, x, y, element,
                        GameState.formatNumber(Game.displayStats[stat] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift));
                break;
            }
            case 16: {
                if (Game.playerLevel >= 50) {
                    break;
                }
                int current = Game.displayStats[2] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                int max = Game.levelThresholds[Game.playerLevel];
                short barWidth = element[5];
                int scaled = GameState.scaleBar(current, max, barWidth);
                int clipWidth = scaled < barWidth ? scaled : (int) barWidth;
                GraphicsHelper.setClip(element[1], element[2], clipWidth, element[6]);
                Audio.drawDefault(graphics, layer, x, y, element);
                GraphicsHelper.setClip(0, 0, 320, 240);
                break;
            }
            case 18:
                Audio.drawLabel(graphics, layer, x, y, element,
                        GameState.formatNumber(Game.displayStats[2] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift));
                break;
            case 19:
                Audio.drawLabel(graphics, layer, x, y, element, GameState.formatNumber(Game.playerLevel));
                break;
            case 21: {
                int current = Game.displayStats[8] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;
                int max = QuestFlow.getStat(8);
                short barWidth = element[5];
                int scaled = GameState.scaleBar(current, max, barWidth);
                int clipWidth = scaled < barWidth ? scaled : (int) barWidth;
                GraphicsHelper.setClip(element[1], element[2], clipWidth, element[6]);
                Audio.drawDefault(graphics, layer, x, y, element);
                GraphicsHelper.setClip(0, 0, 320, 240);
                break;
            }
            case 23:
                Audio.drawLabel(graphics, layer, x, y, element,
                        GameState.formatNumber(Game.displayStats[8] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift));
                break;
            case 26: {
                int volume = Game.musicOn ? Game.volumes[0] : Game.volumes[1];
                Audio.drawLabel(graphics, layer, x, y, element, GameState.formatNumber(volume > 0 ? volume : 0));
                break;
            }
            case 29:
                if (Game.layerVisible[15]) {
                    Audio.setFlagState(3, 29, 0);
                }
                // falls through
            case 30:
                if (Game.layerVisible[15]) {
                    Audio.setFlagState(3, 30, 0);
                }
                // falls through
            default:
                Audio.drawObject(graphics, layer, x, y, element);
                break;
        }
    }

    static void loadTextChunks(int language, int chunk, boolean open) {
        String path = buildResourcePath(language);
        if (open) {
            loadSpriteSheet(path);
        }
        int chunkCount = 4;
        for (int i = 0; i < 7; i++) {
            if (chunk == -1 || chunk == i) {
                QuestManager.showMessage(path, i);
            }
        }
        if (open) {
            releaseSpriteSheet();
        }
    }

    /**
     * Builds the tile layout of a minigame map.
     */
    public static void loadMinigameLayout(String archive, int level) {
        ClipState tiles = Game.sprites[8];
        if (!Game.tilesetReady) {
            Game.tilesetReady = true;
            Pauser.initTiles(Config2.tileWidth, Config2.tileHeight, 18, 18);
        }
        loadSpriteSheet(archive);
        Game.tileIds = LzmaDecoder.getEntry(0 + 3 * level);
        Game.tilePositions = LzmaDecoder.getEntry(1 + 3 * level);
        Game.tileCombine = LzmaDecoder.getEntry(2 + 3 * level);
        Game.tileWidth = 36;
        Game.tileHeight = 18;
        Pauser.buildLayer(0, Game.tileIds, Game.tilePositions, Game.tileCombine, tiles, 0, 16, 0, 0, true);
        if (Game.minigameType == 0) {
            Game.gridWidth = 24;
            Game.gridHeight = 24;
        } else if (Game.minigameType == 2) {
            Game.gridWidth = 10;
            Game.gridHeight = 10;
        }
        Game.mapPixelWidth = Game.gridWidth * 36;
        Game.mapPixelHeight = Game.gridHeight * 18;
        Game.originX = Game.boundsX1;
        Game.originY = Game.boundsY1;
        releaseSpriteSheet();
        QuestManager.markRegionScrolled(0, 0, 0, 320, 240);
    }

    /**
     * Runs one step of the drop minigame: throw, fly the item to its slot, finish.
     */
    static void updateDropMinigame(int delta) {
        if (!Game.dropMusicStarted) {
            Audio.playSound(33, false);
            Game.dropMusicStarted = true;
        }
        switch (Game.dropPhase) {
            case 0:
                if (Game.player.phase == 102 && Game.selectedActor == null && Game.actorState == -1) {
                    Game.selectedActor = spawnActor(Game.player.posX, Game.player.posY, Game.targetTileX, Game.targetTileY);
                    Game.selectedActor.setFlag(16);
                }
                updateMovement(delta);
                break;
            case 1:
                if (GameLogic2.waitElapsed(delta)) {
                    Game.dropPhase = 2;
                    int screenX = Actor.toScreenX(Game.drops[Game.dropIndex].posX);
                    int screenY = Actor.toScreenY(Game.drops[Game.dropIndex].posY);
                    int slotX = 56 + 32 * Game.dropIndex;
                    int slotY = Game.dropSlotY;
                    int speedX = MathResourceUtil.scaleDivide(slotX - screenX << Config2.fixedShift, 400);
                    int speedY = MathResourceUtil.scaleDivide(slotY - screenY << Config2.fixedShift, 400);
                    Game.drops[Game.dropIndex].velX = speedX;
                    Game.drops[Game.dropIndex].velY = speedY;
                    if (Game.tutorialActive && Game.tutorialStep < 4) {
                        setFlag(4);
                    }
                }
                break;
            case 2:
                if (Actor.isPastTarget(Actor.toScreenX(Game.drops[Game.dropIndex].posX), Actor.toScreenY(Game.drops[Game.dropIndex].posY),
                        56 + 32 * Game.dropIndex, Game.dropSlotY, Game.drops[Game.dropIndex].velX, Game.drops[Game.dropIndex].velY)) {
                    Game.drops[Game.dropIndex].velX = 0;
                    Game.drops[Game.dropIndex].velY = 0;
                    int worldX = Actor.toWorldX(56 + 32 * Game.dropIndex);
                    int worldY = Actor.toWorldY(Game.dropSlotY);
                    Game.drops[Game.dropIndex].setPositionAndTile(worldX << Config2.fixedShift, worldY << Config2.fixedShift);
                    Game.dropIndex++;
                    if (Game.dropIndex >= 3) {
                        Game.dropPhase = 4;
                        switch (Game.chosenOption) {
                            case 0:
                                Game.waitTimer = 0;
                                updateUnits(delta);
                                return;
                            case 1:
                                Game.waitTimer = 750;
                                Game.player.setState2(103);
                                updateUnits(delta);
                                return;
                            case 2:
                                Game.waitTimer = 2000;
                                Game.player.setState2(103);
                                updateUnits(delta);
                                return;
                            default:
                                updateUnits(delta);
                                return;
                        }
                    }
                    Game.dropPhase = 0;
                }
                break;
            case 4:
                if (GameLogic2.waitElapsed(delta)) {
                    Game.player.setState2(100);
                    for (int i = 0; i < Game.drops.length; i++) {
                        GameLogic.removeSprite(Game.drops[i].handle);
                    }
                    GameLogic.removeSprite(Game.dropTarget.handle);
                    GameLogic.checkFlag(2);
                    GameLogic.setNextState(26);
                }
                break;
            default:
                break;
        }
        updateUnits(delta);
    }

    static boolean canAfford(int cost, int stat) {
        if (Game.cheatsEnabled) {
            return true;
        }

        return cost <= Game.stats[stat];
    }

    static void updateHeroRows(short[][] rows, int delta) {
        if (null == rows) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            updateHeroRow(i, rows[i], delta);
        }
    }

    static void restartLoadingAnim(short[][] rows) {
        Game.resetting = true;
        resetAnimClock();
        Audio.restartAnimations();
        Game.resetting = false;
    }

    /**
     * Handles confirm, cancel and change for the selected unit or hero on the HUD.
     */
    static boolean handleHudAction(int button, int x, int y, short[][] menu, int id, boolean apply) {
        int ttp = x;
        int ttp2 = y;
        if (Game.screen == 2) {
            if (Game.selectedHero != null) {
                int panelX = ttp + (Game.selectedHero.screenX + Game.hudOffsetX);
                int panelY = ttp2 + (Game.selectedHero.screenY + Game.hudOffsetY);
            } else if (Game.selectedUnit != null) {
                int panelX = ttp + (Game.selectedUnit.screenX + Game.hudOffsetX);
                int panelY = ttp2 + (Game.selectedUnit.screenY + Game.hudOffsetY);
            }
        }

        boolean hasActivated = false;
        int state = -1;
        boolean isActiveArea = true;

        switch (Game.keyAction) {
            case 5:
                state = 0;
                if (Audio.getFrameValue(6, 0, 7) != 234) {
                    hasActivated = GameState.isConfirmed();
                }
                break;

            case 6:
                state = 2;
                if (!Game.hideMenu) {
                    hasActivated = true;
                }
                break;

            case 8:
                if (!Game.leftHeld && !Game.rightHeld) {
                    state = 1;
                    if (!Game.hideMenu && Game.selectedUnit != null && Game.selectedUnit.canUpgrade()) {
                        hasActivated = true;
                    }
                }
                break;

            default:
                break;
        }

        Game.keyDown = false;
        Game.keyUp = false;

        switch (state) {
            // apply
            case 0:
                Game.touchedObject = null;
                if (hasActivated) {
                    DebugConsole.sleep(600);
                    if (isActiveArea && (Game.selectedUnit != null || Game.selectedHero != null)) {
                        QuestFlow.notifyButton(button, state);
                        Audio.playSound(17, false);
                        if (Game.selectedHero != null) {
                            QuestManager.initHeroPanel();
                        } else {
                            DebugConsole.sleep(500);
                            QuestManager.repaintPlayer(false, false);
                            Game.selectedUnit.playAnim(15);
                        }
                        Audio.openMenu(4, false);
                        Game.selectedUnit = null;
                        Game.selectedHero = null;
                        Game.hintVisible = false;
                        GameLogic.setCameraMode(0);
                    }
                    return true;
                }
                break;

            // training
            case 1:
                if (hasActivated) {
                    if (isActiveArea) {
                        Audio.playSound(11, false);
                        Game.hintVisible = false;
                        GameLogic.changeScreen(12);
                    }
                    return true;
                }
                break;

            // change
            case 2:
                if (hasActivated) {
                    if (isActiveArea) {
                        Audio.playSound(10, false);
                        if (Game.selectedHero != null) {
                            QuestManager.resetPendingSprite(Game.selectedHero);
                        } else {
                            QuestManager.restartSprite(Game.selectedUnit);
                        }
                        Audio.openMenu(4, false);
                        Game.selectedUnit = null;
                        Game.selectedHero = null;
                        Game.hintVisible = false;
                        GameLogic.setCameraMode(0);
                    }
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    static void updateBottomRow(int index, short[] row, int delta) {
        switch (index) {
            default:
                Audio.updateLayer(4, row, delta);
                return;
        }
    }

    /**
     * Loads the character mapping table into the three fonts.
     */
    static void loadCharMap(int language, boolean open) {
        if (open) {
            loadSpriteSheet("/2");
        }
        int entry = 0;
        int font0 = 0;
        int font1 = 1;
        int font2 = 2;
        short[] charMap = (short[]) LzmaDecoder.getObject(entry);
        Game.sprites[font0].setCharMap(charMap);
        Game.sprites[font1].setCharMap(charMap);
        Game.sprites[font2].setCharMap(charMap);
        if (open) {
            releaseSpriteSheet();
        }
    }

    public static boolean isMenuActive() {
        if (!isTimerReady()) {
            return false;
        }
        if (Game.sessionState != 0) {
            return false;
        }
        if (Game.screen != 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the templates of the given type and subtype, or null if there are none.
     */
    static SpriteData[] findEntities(int type, int subtype) {
        SpriteData[] templates = QuestFlow.getTemplates(17);
        int count = 0;
        for (int i = 0; i < templates.length; i++) {
            if (isMatchingEntity(templates[i], type, subtype)) {
                count++;
            }
        }
        if (count <= 0) {
            return null;
        }
        SpriteData[] result = new SpriteData[count];
        int index = 0;
        for (int i = 0; i < templates.length; i++) {
            if (isMatchingEntity(templates[i], type, subtype)) {
                result[index++] = templates[i];
            }
        }
        return result;
    }

    /**
     * Inverse of getTriangleIndices: returns the index of the triple, or -1.
     */
    static int getTriangleId(int a, int b, int c) {
        if (a == 0 && b == 0 && c == 0) {
            return 0;
        }
        if (a == 0 && b == 0 && c == 1) {
            return 1;
        }
        if (a == 0 && b == 0 && c == 2) {
            return 2;
        }
        if (a == 0 && b == 1 && c == 1) {
            return 3;
        }
        if (a == 0 && b == 1 && c == 2) {
            return 4;
        }
        if (a == 0 && b == 2 && c == 2) {
            return 5;
        }
        if (a == 1 && b == 1 && c == 1) {
            return 6;
        }
        if (a == 1 && b == 1 && c == 2) {
            return 7;
        }
        if (a == 1 && b == 2 && c == 2) {
            return 8;
        }
        if (a == 2 && b == 2 && c == 2) {
            return 9;
        }
        return -1;
    }

    static void addEntity(SpriteData data) {
        for (int i = 0; i < Game.hand.length; i++) {
            if (Game.hand[i] == null) {
                Game.hand[i] = data;
                return;
            }
        }
    }

    static boolean isAttackerWatching() {
        return Game.attacker != null && Game.attacker.isWatching();
    }

    static void drawSelectionPanel(Graphics graphics, int layer, int x, int y, short[][] rows) {
        if (null == rows) {
            return;
        }
        if (Game.selectedUnit == null && Game.selectedHero == null) {
            return;
        }
        int panelX = x;
        int panelY = y;
        for (int i = 0; i < rows.length; i++) {
            drawHeroElement(graphics, layer, i, panelX, panelY, rows[i]);
        }
    }

    /**
     * Draws one element; element 2 shows a text depending on the screen mode.
     */
    static void drawModeElement(Graphics graphics, int layer, int index, int x, int y, short[] element) {
        switch (index) {
            case 1:
                if (Game.hideMenu) {
                    break;
                }
                // falls through
            default:
                Audio.drawObject(graphics, layer, x, y, element);
                break;
            case 2:
                switch (Game.screen) {
                    case 1:
                        Audio.drawLabel(graphics, layer, x, y, element, QuestManager.getLocalizedText(2148));
                        break;
                    case 2:
                    case 16:
                        if (Game.selectedUnit == null) {
                            Audio.drawLabel(graphics, layer, x, y, element, QuestManager.getLocalizedText(2149));
                            break;
                        }
                        Audio.drawLabel(graphics, layer, x, y, element, QuestManager.getLocalizedText(2148));
                        break;
                    case 4:
                        Audio.drawLabel(graphics, layer, x, y, element, QuestManager.getLocalizedText(2150));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Computes the start velocity and the gravity of a throw from one point to another.
     * The velocity is written into the array; the gravity is returned.
     */
    static int computeArc(int fromX, int fromY, int toX, int toY, int height, int[] velocity) {
        int startX = fromX << Config2.fixedShift;
        int startY = fromY << Config2.fixedShift;
        int endX = toX << Config2.fixedShift;
        int endY = toY << Config2.fixedShift;
        int peak = height << Config2.fixedShift;
        int distance = GameState.distance(fromX, fromY, toX, toY);
        int unused = 0;
        int duration;
        if (distance > 12800) {
            duration = 1200;
        } else {
            duration = 900;
        }
        int x0 = startX;
        int y0 = startY;
        int x1 = endX;
        int y1 = endY;
        int top = peak;
        int dx = x1 - x0;
        int dy = y1 - y0;
        int gravity = 1000 * (2000
                * (2 * top - y1 - y0 - 2 * MathResourceUtil.approxDivide((top - y0 + (1 << Config2.fixedShift - 1) >> Config2.fixedShift) * (top - y1), 30))
                / duration) / duration;
        int speedX = 1000 * dx / duration;
        int speedY = 1000 * dy / duration + gravity * duration / 2000;
        velocity[0] = speedX;
        velocity[1] = speedY;
        return gravity;
    }

    // --- the minigames' steps that the other parts ask for (worldC)

    // the board game's guided step (Game.blastKind): steps 2 to 4 move on by themselves after a while
    // (GameLogic2.updateTimers), placing a bait waits for step 4 (isQueueFree)
    static void setStage(int stage) {
        Game.blastKind = stage;
        Game.blastTimer = stage >= 2 && stage <= 4 ? STAGE_MS : 0;
    }

    // how long a guided step of the board game shows before the next
    static final int STAGE_MS = 3000;

    // the player may act now: always in free play, only at that step in the guided board game
    static boolean isQueueFree(int stage) {
        return !Game.autoMode || Game.blastKind == stage;
    }

    // the combat game's hold on a touch screen: a press on the map while the catch bites is the tap
    static void handleTouchInput() {
        if (TouchInput.isPressed()) {
            handleMinigameTouch();
        }
    }

    // ---- io: billing (the operator's purchases through the billing client Session; stubs/billing stands in
    // for the operator) ----
    //
    // Game.billingState: BILLING_IDLE no purchase; BILLING_SENT the charge was asked; BILLING_PAID the operator
    // charged the package (the player then confirms it with the operator's code, submitPassword);
    // BILLING_REFUSED the operator refused the charge; BILLING_UNAVAILABLE no billing could be reached (no
    // session, the SMS could not be sent). The offers are the four packages of a currency, the operator's items
    // "Coin1".."Coin4" and "Cash1".."Cash4" (the JAD's keys of their prices too), registered in the session by
    // offer index (0..3) for the currency of the store's panel (Game.currencyName).
    static final int BILLING_IDLE = 0;
    static final int BILLING_SENT = 1;
    static final int BILLING_PAID = 2;
    static final int BILLING_REFUSED = 9;
    static final int BILLING_UNAVAILABLE = 11;

    // The billing channel, the JAD's IAP-BILLING: "sms_2d" an SMS to the JAD's IAP-SMS-NUMBER, "http_2d" the
    // operator's web service (also when the JAD names none).
    static String billingMode() {
        String mode = GameLoopCanvas.midlet.getAppProperty("IAP-BILLING");
        return mode == null ? "http_2d" : mode;
    }

    // The billing session runs (started under the MIDlet's name) and knows the four offers of the store's
    // currency; the store sells through it while the operator's billing can be reached.
    static void refreshOffers() {
        if (GloftOTSP.game.getServiceState() == Session.STOPPED) {
            String name = GameLoopCanvas.midlet.getAppProperty("MIDlet-Name");
            GloftOTSP.game.startService(name == null ? "GloftOTSP" : name);
        }
        String currency = Game.currencyName == null ? "Coin" : Game.currencyName;
        for (int i = 0; i < 4; i++) {
            GloftOTSP.game.registerItem(i, currency + (i + 1));
        }
        Game.onlineBilling = GloftOTSP.game.isServiceAvailable() && GloftOTSP.game.getServiceState() != Session.STOPPED;
    }

    // The store's price label of each of the four packages of `service` ("Coin" or "Cash"): the operator's
    // price, else the JAD's (Coin1..Coin4, Cash1..Cash4), else the game's own (Game.coinPrices, cashPrices);
    // none: no such offer.
    static String[] getPriceLabels(String service) {
        Game.currencyName = service;
        refreshOffers();
        int[] prices = "Cash".equals(service) ? Game.cashPrices : Game.coinPrices;
        String[] labels = new String[4];
        for (int i = 0; i < 4; i++) {
            String own = prices == null || i >= prices.length ? null : GameState.formatNumber(prices[i]);
            String jad = Game.jadParams == null ? null : Game.jadParams.getValue(1 + i, service);
            labels[i] = GloftOTSP.game.getItemPrice(i, jad == null ? own : jad);
        }
        return labels;
    }

    // The package `pack` (1..4) of `currency` is bought through the operator.
    static void buyPackage(int pack, String currency) {
        Game.selectedOffer = pack - 1;
        Game.currencyName = currency;
        startBilling();
    }

    // The operator is asked to charge the chosen package (Game.selectedOffer of the store's currency) through
    // the billing channel; Game.billingState takes the answer (the waiting panel, MenuScreenController
    // .updateTimerAndRefresh, shows it).
    static void startBilling() {
        refreshOffers();
        String item = (Game.currencyName == null ? "Coin" : Game.currencyName) + (Game.selectedOffer + 1);
        Game.billingState = BILLING_SENT;
        boolean paid;
        if (billingMode().compareTo("sms_2d") == 0) {
            paid = Session.purchaseBySms(GameLoopCanvas.midlet.getAppProperty("IAP-SMS-NUMBER"), item, item);
        } else {
            paid = GloftOTSP.game.purchase(item);
        }
        if (paid) {
            Game.billingState = BILLING_PAID;
        } else {
            Game.billingState = GloftOTSP.game.getError() == Session.ERR_REFUSED ? BILLING_REFUSED : BILLING_UNAVAILABLE;
        }
    }

    // The code the player typed confirms the purchase: accepted when the operator has charged the chosen
    // package (the operator's billing checks its own codes; the stand-in has none to check), which the
    // purchase panel then credits; else the refusal panel.
    static void submitPassword(int code) {
        if (Game.billingState == BILLING_PAID && GloftOTSP.game.isItemPurchased(Game.selectedOffer)) {
            MenuScreenController.showMessageForCode(40);
            GameLogic.setNextState(32);
        } else {
            MenuScreenController.showMessageForCode(41);
            GameLogic.setNextState(37);
        }
    }

    // The purchase dialog ends (`closed`: the purchase is over or given up: no purchase is left in the billing
    // session) or goes on to a purchase (`buying`: the session runs with the offers registered).
    static void setBillingDialog(boolean closed, boolean buying) {
        if (closed) {
            Game.billingState = BILLING_IDLE;
            resetSession(false, false);
        }
        if (buying) {
            Game.billingState = BILLING_IDLE;
            refreshOffers();
        }
    }
}
