/**
 * Holds the static rules for three minigames (a board game, a combat game and a drop game) and for
 * the party lanes, charge slots, round timers and random events, all working on shared static
 * state in Game. On the board, initializeBoard places bait slots and spawns monsters from the
 * dealt hand. setPhase and updateState then step Game.subPhase from 0 to 5 on the shared
 * phaseTimer, while beginMove arms a shot that updateTimers resolves with calculateDamage. Lanes
 * are built once by initUnitGrid; addUnit, removeSlot and fillSlotsWithUnits keep each lane packed
 * from slot 0 with slotCounts in step. loadRules has to run before anything that reads its tables,
 * which is why initDone calls it ahead of initCooldownArrays.
 */
public class GameLogic2 {

    public static boolean isSlotFilled(int lane, int slot) {
        // Lane 0 is never given slot arrays by initUnitGrid, so the lane test has to come first to
        // avoid indexing a null row. A charge of -1 is what removeSlot and initUnitGrid write for
        // an empty slot.
        return lane >= 1 && Game.partySlots[lane][slot] != null && Game.slotCharges[lane][slot] > -1;
    }

    static void decrementActions() {
        Game.pendingActions--;
    }

    static boolean isNotBlocked() {
        return !Game.isBlocked(-1);
    }

    static int showReachableTiles(MonsterSprite monster) {
        int[][] tiles = new int[10][2];
        // The player's and the monster's positions are both shifted down by 9 before the call. The
        // call fills at most the 10 rows of tiles and returns how many it wrote.
        int count = GameState.delegateAdjust(Game.player.posX, Game.player.posY + 9, monster.posX, monster.posY + 9, tiles, true, 32);
        if (count > 0) {
            for (int t = 0; t < count; t++) {
                // Each tile in the count gets an on-screen effect at its screen position, also
                // shifted down by 9. Because calculateDamage calls this method, every damage
                // calculation also shows these tiles.
                Actor.createEffect(GameLogic.tileToScreenX(tiles[t][0], tiles[t][1]),
                        GameLogic.tileToScreenY(tiles[t][0], tiles[t][1]) + 9, 16388, Integer.MIN_VALUE,
                        Audio.fontFor(0), 1, 6, 0, -20, 3);
            }
        }
        // calculateDamage takes 10 strength off per tile counted here.
        return count;
    }

    static int getUnitStrength(int lane) {
        // The multiply happens before the divide, so the result is the booster's field 0 times 10
        // with no rounding loss. For example, a field of 7 gives 70. The lane argument is used as
        // the booster index; calculateDamage passes Game.selectedBooster.
        return 100 * Game.boosterStats[lane][0] / 10;
    }

    /**
     * Runs two independent countdowns, the shot and the blast, and reports whether the board round
     * is over. updateState moves to subPhase 3 as soon as this returns true.
     */
    static boolean updateTimers(int delta) {
        if (Game.targetTimer > 0) {
            Game.targetTimer -= delta;
            // This fires only on the frame the countdown crosses zero. beginMove sets it to 1, so
            // the first call with a positive delta resolves the shot.
            if (Game.targetTimer <= 0) {
                int tileX = GameLogic.screenToTileCol(Game.targetSprite.posX, Game.targetSprite.posY);
                int tileY = GameLogic.screenToRow(Game.targetSprite.posX, Game.targetSprite.posY);
                Game.player.faceToward(tileX, tileY);
                // A life is spent on every resolved shot, whatever damage it does.
                Game.livesLeft--;
                Game.player.setState2(3);
                // the shot hits: the chosen booster's damage, the armed potion's item (-1: none)
                Game.targetSprite.applyDamage(calculateDamage(Game.targetSprite, Game.selectedBooster),
                        Game.activePotion < 0 ? -1 : Game.potionIds[Game.activePotion]);
                // targetSprite is still needed by the next two calls, which read its position, so
                // it is cleared only after them.
                removeFromMap(Game.targetSprite);
                notifyNearbyUnits(Game.targetSprite, Game.targetSprite.posX, Game.targetSprite.posY);
                Game.targetSprite = null;
            }
        }
        if (Game.blastTimer > 0) {
            Game.blastTimer -= delta;
            if (Game.blastTimer <= 0) {
                // Blast kinds 2, 3 and 4 move GameController to stage 3, 4 or 5. Any other kind
                // just lets the timer lapse.
                switch (Game.blastKind) {
                    case 2:
                    case 3:
                    case 4:
                        GameController.setStage(Game.blastKind + 1);
                        break;
                }
            }
        }
        // The round ends when lives run out or no pending actions are left. initializeBoard counts
        // the spawned monsters into pendingActions, and decrementActions lowers it.
        return Game.livesLeft <= 0 || Game.pendingActions <= 0;
    }

    static void beginMove(MonsterSprite monster) {
        // A shot starts only when the player is in an actionable state and GameState reports a
        // nearby object; otherwise the call has no effect.
        if (Game.player.isActionable() && GameState.hasNearbyObject()) {
            Game.targetSprite = monster;
            Game.targetTimer = 1;
            // Any route in progress is stopped before the player is turned toward the target tile
            // and set to state 2.
            if (Game.player.isRouting()) {
                Game.player.stopRoute();
            }
            int tileX = GameLogic.screenToTileCol(Game.targetSprite.posX, Game.targetSprite.posY);
            int tileY = GameLogic.screenToRow(Game.targetSprite.posX, Game.targetSprite.posY);
            Game.player.faceToward(tileX, tileY);
            Game.player.setState2(2);
        }
    }

    static boolean isPendingId(int id) {
        return id == Game.minigameType;
    }

    static void initUnitSlots() {
        // The hand always has three entries: indexes 0 and 1 are dealt every time, and index 2
        // only when the 25 percent roll succeeds. An entry can stay null if pickWeightedUnit finds
        // nothing for that category.
        Game.hand = new SpriteData[3];
        for (int i = 0; i < Game.hand.length; i++) {
            Game.hand[i] = null;
        }
        GameLogic2.spawnFromHand(0);
        GameLogic2.spawnFromHand(1);
        // hasBonusSlot records the outcome of this roll. startSetupPhase and initializeBoard read
        // it to decide which hand entries to spawn from.
        if (GameLogic2.rollChance(25)) {
            Game.hasBonusSlot = true;
            GameLogic2.spawnFromHand(2);
        } else {
            Game.hasBonusSlot = false;
        }
    }

    static void applyEffect(SpriteData data, int slot) {
        // Effect slot 0 or 1 reads three parallel fields: its kind at 25+slot, its amount at
        // 31+slot, and, for kind 0, its stat index at 28+slot.
        int kind = data.get(25 + slot);
        int amount = data.get(31 + slot);
        switch (kind) {
            case 0: {
                int target = data.get(28 + slot);
                // Kind 0 deducts the whole amount only when the stat can cover it. A stat of 3
                // against an amount of 5 is left untouched rather than driven negative.
                if (Game.stats[target] >= amount) {
                    QuestFlow.changeStat(target, -amount);
                }
                break;
            }
            case 1: {
                // Kind 1 sets the linked entity's level (link 5+slot) to the amount, but only if
                // that entity already has a level above -1. Any other kind does nothing.
                if (GameLogic2.getUnitLevel(data.getAt(5 + slot)) > -1) {
                    GameLogic2.setUnitLevel(data.getAt(5 + slot), amount);
                }
                break;
            }
        }
    }

    /**
     * Ordering rule for sortUnitsByPriority: the entry with the lower field 11 comes first. On a
     * tie, first comes first only if one of its kind-1 effects links to an entity that resolves,
     * in table 12, to the very object second. Otherwise the result is false.
     */
    static boolean hasHigherPriority(SpriteData first, SpriteData second) {
        if (first.get(11) < second.get(11)) {
            return true;
        }
        if (first.get(11) > second.get(11)) {
            return false;
        }
        for (int i = 0; i < 2; i++) {
            if (first.get(25 + i) == 1) {
                int needed = first.getAt(5 + i);
                // The comparison is by reference, so only the same SpriteData object counts as a
                // match, not an equal copy.
                if (Game.lookup(12, needed) == second) {
                    return true;
                }
            }
        }
        return false;
    }

    static int[] pickRandomEmptyTile() {
        // The buffer is sized to the whole grid, so it can hold every tile even if all of them
        // pass the test below.
        int[][] tiles = new int[Game.gridWidth * Game.gridHeight][2];
        int count = 0;
        for (int x = 0; x < Game.gridWidth; x++) {
            for (int y = 0; y < Game.gridHeight; y++) {
                // A tile is a candidate when it is on screen and does not carry collision flag 94.
                // markBlockedTiles flags the off-screen ones separately.
                if (GameLogic.isOnScreen(x, y, true) && !QuestManager.hasCollisionFlag(x, y, 94)) {
                    tiles[count][0] = x;
                    tiles[count][1] = y;
                    count++;
                }
            }
        }
        // The result is used directly as an index, with count as the upper bound, so each
        // collected tile is picked with the same weight.
        int pick = DebugConsole.randomInRange(0, count);
        return new int[]{tiles[pick][0], tiles[pick][1]};
    }

    public static void fillSlotsWithUnits(int lane) {
        // Draws random kinds until the lane holds two entries. Draws that duplicate an entry
        // already present are discarded, so the loop ends only when randomKinds can supply two
        // entries that containsUnit tells apart. Lanes below 1 are skipped entirely.
        while (lane >= 1 && Game.slotCounts[lane] < 2) {
            SpriteData data = Game.lookup(11, Game.randomKinds[DebugConsole.randomInRange(0, Game.randomKinds.length)]);
            if (!GameLogic2.containsUnit(lane, data)) {
                GameLogic2.addUnit(lane, data);
            }
        }
    }

    /**
     * Each charge slot counts up to 5 charges. While a slot is below 5, its clock (lastStamp) is
     * advanced toward nextReady, which adjustCharges set.
     */
    static void updateCooldowns(int delta) {
        for (int slot = 0; slot < Game.nextReady.length; slot++) {
            if (Game.slotFrames[slot] < 5) {
                Game.lastStamp[slot] = GameState.currentTimeOffset(Game.lastStamp[slot], delta);
                if (Game.nextReady[slot] <= Game.lastStamp[slot]) {
                    // When the wait is over, a slot of the current group adds its missing charges
                    // (5 minus the current count) to stat 7. For example, 2 charges give +3. A
                    // slot of any other group is simply refilled to 5.
                    if (Game.slotKinds[slot] == Game.currentGroup) {
                        QuestFlow.changeStat(7, 5 - Game.slotFrames[slot]);
                    } else {
                        GameLogic2.resetCharges(slot);
                    }
                }
            }
            // Independently of the charges, a slot's timed state from startCooldown ends once its
            // stamp reaches the deadline.
            if (GameLogic2.isTimerRunning(slot)) {
                Game.slotStamp[slot] = GameState.currentTimeOffset(Game.slotStamp[slot], delta);
                if (Game.slotDeadline[slot] <= Game.slotStamp[slot]) {
                    Game.slotActive[slot] = false;
                }
            }
        }
    }

    public static boolean containsUnit(int lane, SpriteData data) {
        // Lanes below 1 report true, so a caller that adds only when this is false never adds to
        // them.
        if (lane < 1) {
            return true;
        }
        for (int slot = 0; slot < Game.partySlots[lane].length; slot++) {
            // Two entries count as the same unit when both field 2 and field 8 match; the objects
            // do not need to be identical.
            if (Game.partySlots[lane][slot] != null
                    && Game.partySlots[lane][slot].get(2) == data.get(2)
                    && Game.partySlots[lane][slot].get(8) == data.get(8)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cumulative percent pick: returns the first index whose running total reaches the roll. For
     * example, with {50, 30, 20}, a roll of 50 gives 0 (the test is <=), 51 gives 1, and 81 gives
     * 2. It returns -1 when the weights sum below the roll, and triggerRandomEvent's switch then
     * matches no case.
     */
    static int pickWeightedIndex(int[] weights) {
        int roll = DebugConsole.randomInRange(0, 100);
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += weights[i];
            if (roll <= sum) {
                return i;
            }
        }
        return -1;
    }

    static void adjustCharges(int slot, int amount) {
        // A negative slot is ignored, so callers can pass -1 for no slot.
        if (slot >= 0) {
            Game.slotFrames[slot] += amount;
            // A new wait starts only if the previous one has finished and the slot is still below
            // 5 charges. The wait is 14,400,000 ms, which is 4 hours, and its start is stamped
            // now.
            if (Game.nextReady[slot] <= Game.lastStamp[slot] && Game.slotFrames[slot] < 5) {
                Game.nextReady[slot] = Game.timeAfter(14400000L);
                Game.lastStamp[slot] = GameState.getTimestamp();
            }
        }
    }

    static boolean hasAnyQueued() {
        if (Game.pendingUnits != null) {
            // The whole array is scanned, so an entry is found even if it sits after a null.
            for (int i = 0; i < Game.pendingUnits.length; i++) {
                if (Game.pendingUnits[i] != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public static MobileEntity createActionButton(int heroId) {
        // A button is made only when findTargetForUnit finds a target. Otherwise null is returned.
        Unit unit = GameLogic2.findTargetForUnit(heroId);
        MobileEntity button = null;
        if (unit != null) {
            button = new MobileEntity(Actor.nextId(), 3, 1746, 621, new int[]{62, -1, 0,
                    DebugConsole.randomInRange(0, 2), -1, 0});
            // pathIndex keeps the hero id so that assignActionTarget can look the same target up
            // again later.
            button.pathIndex = heroId;
        }
        return button;
    }

    public static void showEffectForId(int id, int x, int y) {
        int bonus = Game.groupBonus[id];
        // Groups with a bonus of 0 or less queue nothing. A bonus of 2, for example, queues event
        // 585.
        if (bonus > 0) {
            GameLogic2.queueEvent(583 + bonus, x, y);
        }
    }

    static void clearPhase() {
        Game.gameMode = -1;
    }

    static boolean canAffordLevel(int level) {
        // Level n needs 5 times (n + 1) player levels: level 0 needs 5 and level 2 needs 15. This
        // matches getMaxLevel: at player level 14 the max is 2, canAffordLevel(1) holds and
        // canAffordLevel(2) does not.
        return Game.playerLevel >= (level + 1) * 5;
    }

    static int getLevelCount(int level) {
        return Game.countOwned(12, level);
    }

    public static void applyBonusToMatching(int id, int amount) {
        int group = Game.currentGroup;
        if (group < 1) {
            return;
        }
        // -100 is the value this code treats as "no mapping" for the id; nothing is adjusted then.
        int mapped = QuestManager.mapActionToPrimary(id);
        if (mapped == -100) {
            return;
        }
        for (int slot = 0; slot < Game.partySlots[group].length; slot++) {
            SpriteData data = Game.partySlots[group][slot];
            // Only positive amounts are applied. Every slot of the current lane whose field 2
            // equals the mapped id gets the amount, so both slots can be raised at once.
            if (data != null && data.get(2) == mapped && amount > 0) {
                Game.adjustSlotCount(group, slot, amount);
            }
        }
    }

    static void removeFromMap(MonsterSprite monster) {
        Game.placeMonster(monster, monster.posX, monster.posY);
    }

    static int triggerRandomEvent() {
        // The index picked from eventWeights chooses the event, but each event also has its own
        // gate. Setup needs quest 230 in state 2, the enemy kill needs quest 415 in state 2, and
        // the action button needs a max level above 0. The index is returned even when its gate
        // stopped the event.
        int kind = GameLogic2.pickWeightedIndex(Game.eventWeights);
        switch (kind) {
            case 0:
                if (QuestManager.getQuestState(230) == 2) {
                    GameLogic2.startSetupPhase();
                }
                break;
            case 1:
                if (QuestManager.getQuestState(415) == 2) {
                    GameController.killRandomUnits();
                }
                break;
            case 2:
                if (GameLogic2.getMaxLevel() > 0) {
                    // The hero id is menuBase plus a random offset below getMaxLevel. The button
                    // returned by createActionButton is not kept here.
                    GameLogic2.createActionButton(Game.menuBase + DebugConsole.randomInRange(0, GameLogic2.getMaxLevel()));
                }
                break;
        }
        return kind;
    }

    static int filterAvailable(int maxLevel, SpriteData[] source, SpriteData[] dest) {
        int count = 0;
        if (source != null && dest != null) {
            for (int i = 0; i < source.length; i++) {
                // An entry is kept when it is present, not in the excluded group, and at or below
                // maxLevel. Kept entries are packed at the front of dest, so dest must be at least
                // as long as the number of matches; pickSpawnUnit sizes it to the source.
                if (source[i] != null && !source[i].matchesGroup(Game.excludedGroup)
                        && source[i].get(11) <= maxLevel) {
                    dest[count++] = source[i];
                }
            }
        }
        return count;
    }

    static void finishPlacement() {
        // Nothing happens until both a bait and a tile slot are chosen; handleClick sets the tile
        // just before calling this.
        if (Game.selectedSpawn >= 0 && Game.selectedTile >= 0) {
            // The bait's two spawnPositions values are passed, together with the tile's screen
            // position, to Actor.createItem. Per loadRules, those two values are the bait's sprite
            // and animation.
            int spawnX = Game.spawnPositions[Game.selectedSpawn][0];
            int spawnY = Game.spawnPositions[Game.selectedSpawn][1];
            int tileX = GameLogic.tileToScreenX(Game.tileCols[Game.selectedTile], Game.tileRows[Game.selectedTile]);
            int tileY = GameLogic.tileToScreenY(Game.tileCols[Game.selectedTile], Game.tileRows[Game.selectedTile]);
            Game.tileEffects[Game.selectedTile] = Actor.createItem(tileX, tileY, spawnX, spawnY, 0, -1, 1);
            // One of the bait items, table 12 id from spawnIds, leaves the inventory for each
            // placement.
            Game.removeItem(Game.lookup(12, Game.spawnIds[Game.selectedSpawn]), 1);
            if (Game.blastKind == 4) {
                Audio.playSound(1, false);
                Game.lastPlaced = Game.selectedTile;
            }
            // The owner entry marks this tile slot as taken for findFreeSlot. The selections are
            // then reset to -1, so the next placement has to choose again.
            Game.tileOwners[Game.selectedTile] = Game.selectedSpawn;
            Game.selectedSpawn = -1;
            Game.selectedTile = -1;
            Audio.playSound(17, false);
            Game.needsRedraw = false;
        }
    }

    static void resetPhase() {
        Game.gameMode = -1;
    }

    static boolean hasFreeSlot() {
        return GameLogic2.findFreeSlot() > -1;
    }

    static boolean tickTimer(int delta) {
        // All three wrappers (tickStartTimer, advanceSceneTimer, advanceMenuTimer) count down this
        // one shared timer. setPhase reloads it for phases 0, 3, 4 and 5.
        Game.phaseTimer -= delta;
        return Game.phaseTimer <= 0;
    }

    static SpriteData pickRandomUnit(SpriteData[] datas, int bound) {
        // bound is the number of filled entries at the front of the array, as filterAvailable
        // returns it.
        return datas[DebugConsole.randomInRange(0, bound)];
    }

    static void initCooldownArrays() {
        Game.activeSlot = -1;
        // Every cooldown array is sized by slotTotal, which loadRules sets, so loadRules has to
        // run first.
        Game.slotFrames = new int[Game.slotTotal];
        Game.lastStamp = new long[Game.slotTotal];
        Game.nextReady = new long[Game.slotTotal];
        Game.slotActive = new boolean[Game.slotTotal];
        Game.slotStamp = new long[Game.slotTotal];
        Game.slotDeadline = new long[Game.slotTotal];
        Game.slotText = new String[Game.slotTotal];
        // Slots start with 5 charges, the full count, so updateCooldowns leaves their clocks alone
        // until adjustCharges takes some away.
        for (int i = 0; i < Game.slotFrames.length; i++) {
            Game.slotFrames[i] = 5;
        }
        for (int i = 0; i < Game.slotTotal; i++) {
            // Each slot's label is the localized text whose id is field 1 of the slot's table 9
            // entry.
            String text = QuestManager.getLocalizedText(Game.lookup(9, Game.slotIds[i]).get(1));
            Game.slotText[i] = text;
        }
    }

    static void initUnitBuffers() {
        // The queue and its counts are rebuilt on every call.
        Game.queue = new SpriteData[200];
        for (int i = 0; i < Game.queue.length; i++) {
            Game.queue[i] = null;
        }
        Game.queueCounts = new int[200];
        for (int i = 0; i < Game.queueCounts.length; i++) {
            Game.queueCounts[i] = 0;
        }
        // The pending reward arrays are created only the first time, so rewards queued by
        // giveRewards survive a later call.
        if (Game.pendingUnits == null) {
            Game.pendingUnits = new SpriteData[200];
            for (int i = 0; i < Game.pendingUnits.length; i++) {
                Game.pendingUnits[i] = null;
            }
            Game.pendingAmounts = new int[200];
            for (int i = 0; i < Game.pendingAmounts.length; i++) {
                Game.pendingAmounts[i] = 0;
            }
        }
    }

    public static void playUnitAction(SpriteData data) {
        int x = 0;
        int y = 0;
        // Field 8 chooses the axis that field 9 offsets: 0 gives a y offset and 1 gives an x
        // offset. Any other value leaves both at 0. The event id is field 0.
        switch (data.get(8)) {
            case 0:
                y = data.get(9);
                break;
            case 1:
                x = data.get(9);
                break;
        }
        GameLogic2.queueEvent(data.get(0), x, y);
    }

    static boolean canAffordUnit(SpriteData data) {
        // The unit's field 11 is its required level; a null entry is never affordable.
        if (data != null && Game.playerLevel >= data.get(11)) {
            return true;
        }
        return false;
    }

    static boolean rollChance(int percent) {
        // True when a roll from 0 upward is below percent; rollAtMost differs only by also
        // accepting a roll equal to percent.
        return DebugConsole.randomInRange(0, 100) < percent;
    }

    static int findFreeSlot() {
        // An entry of -1 or below marks a free tile slot, and the lowest free index wins.
        // tileOwners exists only between initializeBoard and resetBoardState.
        for (int i = 0; i < Game.tileOwners.length; i++) {
            if (Game.tileOwners[i] <= -1) {
                return i;
            }
        }
        return -1;
    }

    public static void addEffectToUnit(int id, int type, int amount) {
        SpriteData data = Game.lookup(type, id);
        if (data != null) {
            Game.setEntityCount(data, amount);
        }
    }

    static boolean isFullyReady(SpriteData data) {
        return Game.hasSlotReady(data, 0) && Game.hasSlotReady(data, 1);
    }

    static long getRemainingTime(int slot) {
        // lastStamp is advanced by updateCooldowns, so this is the wait still left before the next
        // charge.
        return Game.nextReady[slot] - Game.lastStamp[slot];
    }

    static boolean hasPendingAttack() {
        return Game.livesLeft > 0;
    }

    static void markBlockedTiles() {
        for (int x = 0; x < Game.gridWidth; x++) {
            for (int y = 0; y < Game.gridHeight; y++) {
                // Every grid tile that isOnScreen rejects gets collision bits written through
                // setCollisionBitsRaw; tiles on screen are not touched.
                if (!GameLogic.isOnScreen(x, y, true)) {
                    QuestManager.setCollisionBitsRaw(x, y, 1, 1, 4);
                }
            }
        }
    }

    static int getPhaseValue() {
        // Mode 0 gives 10 (the same screen that setPhase(2) opens for the board), mode 1 gives 14,
        // mode 2 gives 15, and any other mode gives 0. startMinigame uses this for the combat
        // game.
        switch (Game.gameMode) {
            case 0:
                return 10;
            case 1:
                return 14;
            case 2:
                return 15;
        }
        return 0;
    }

    static void resetBoardState() {
        // The entity loop stops at once if there is no entity array.
        for (int i = 0; Game.entities != null && i < Game.entities.length; i++) {
            MonsterSprite monster = GameLogic.getMonster(i);
            if (monster != null) {
                monster.clearPath();
            }
        }
        Game.tileOwners = null;
        Game.tileCols = null;
        Game.tileRows = null;
        // tileEffects is read without a null test, so this call has to follow initializeBoard.
        // Each placement actor is destroyed before the array is dropped.
        for (int i = 0; i < Game.tileEffects.length; i++) {
            if (Game.tileEffects[i] != null) {
                Game.tileEffects[i].destroy();
                Game.tileEffects[i] = null;
            }
        }
        Game.tileEffects = null;
        Game.cooldowns = null;
        // Flag 8 is the one that initializeBoard added.
        GameLogic.clearFlags(8);
    }

    public static Unit findTargetForUnit(int index) {
        int slot = -1;
        // index minus menuBase is the charge slot whose timed state is checked. A negative result
        // counts as not running.
        if (GameLogic2.isTimerRunning(index - Game.menuBase)) {
            int freeCount = 0;
            int[] freeSlots = new int[2];
            for (int i = 0; i < freeSlots.length; i++) {
                freeSlots[i] = -1;
            }
            // A lane holds at most two entries, so no more than two not-yet-ready entries are
            // collected. One is then picked at random.
            for (int i = 0; i < Game.slotCounts[Game.currentGroup]; i++) {
                if (!GameLogic2.isEntryReady(Game.currentGroup, i)) {
                    for (int j = 0; j < freeSlots.length; j++) {
                        if (freeSlots[j] < 0) {
                            freeSlots[j] = i;
                            break;
                        }
                    }
                    freeCount++;
                }
            }
            // Example: entry 0 not ready and entry 1 ready gives freeSlots {0, -1} and freeCount
            // 1, so slot 0 is chosen.
            if (freeCount > 0) {
                slot = freeSlots[DebugConsole.randomInRange(0, freeCount)];
            }
        }
        Unit unit = GameLogic2.pickRandomTarget(Game.currentGroup, slot);
        // If the chosen entry has no matching target, any target of the accepted icon kinds is
        // tried instead.
        if (unit == null) {
            unit = GameLogic2.pickRandomTarget(Game.currentGroup, -1);
        }
        return unit;
    }

    public static void queueEvent(int id, int x, int y) {
        Game.scheduleMessage(id, x, y, 0, 0);
    }

    static void setPhase(int phase) {
        // Each phase sets up its own step. 0 starts the 1 s opening wait, 1 hands over to state
        // 21, 2 opens the board screen and wakes the idle monsters, 3 waits 1.5 s, 4 ends play and
        // pays out over 2 s, and 5 scrolls for 1 s. updateState has no case for 1, so reaching 2
        // takes a separate setPhase(2) call.
        switch (phase) {
            case 0:
                // Clearing firstTick makes updateState play its opening sound again for this
                // round.
                Game.firstTick = false;
                Game.phaseTimer = 1000;
                break;
            case 1: {
                // prevAutoMode keeps the auto setting that was in force when play began;
                // updateState clears it when the round closes.
                Game.prevAutoMode = Game.autoMode;
                if (Game.autoMode) {
                    GameController.setStage(0);
                }
                GameLogic.checkFlag(2);
                GameLogic.setNextState(21);
                break;
            }
            case 2:
                GameLogic.changeScreen(10);
                for (int i = 0; i < Game.entities.length; i++) {
                    MonsterSprite monster = GameLogic.getMonster(i);
                    // Only monsters still in phase 0 are switched to state 2.
                    if (monster != null && monster.phase == 0) {
                        monster.setState3(2);
                    }
                }
                if (Game.autoMode) {
                    GameController.setStage(2);
                }
                break;
            case 3:
                Game.phaseTimer = 1500;
                break;
            case 4: {
                Game.player.clearQueue();
                Game.player.setState2(7);
                Game.phaseTimer = 2000;
                for (int i = 0; i < Game.entities.length; i++) {
                    MonsterSprite monster = GameLogic.getMonster(i);
                    // Monsters in phase 8 or phase 0 keep their state; all others return to state
                    // 0.
                    if (monster != null && monster.phase != 8 && monster.phase != 0) {
                        monster.setState3(0);
                    }
                }
                QuestManager.anyItemChanged(true, true);
                // what the round dropped is paid: it is kept (the town is loaded again from the save)
                Inventory.commit();
                break;
            }
            case 5: {
                Game.phaseTimer = 1000;
                QuestFlow.startScroll(1, 0, Game.phaseTimer);
                break;
            }
        }
        // subPhase is written after the case runs, so updateState sees the new phase on the next
        // frame.
        Game.subPhase = phase;
    }

    static void startCooldown(int slot) {
        Game.slotActive[slot] = true;
        // The timed state lasts 14,400,000 ms (4 hours) from now; isTimerRunning stays true until
        // updateCooldowns sees the deadline pass.
        Game.slotDeadline[slot] = Game.timeAfter(14400000L);
        Game.slotStamp[slot] = GameState.getTimestamp();
    }

    static void resetRoundTimers(boolean longRound) {
        Game.roundTimer = 0L;
        // A long round waits 180,000 ms (3 minutes) at a 50 percent chance.
        if (longRound) {
            Game.roundLimit = 180000L;
            Game.roundChance = 50;
        } else {
            Game.roundLimit = 60000L;
            // After a miss, the wait drops to 60,000 ms and the chance rises by 5, up to 100.
            // Starting from 50, ten misses in a row make the event certain.
            Game.roundChance = 100 < Game.roundChance + 5 ? 100 : Game.roundChance + 5;
        }
    }

    static SpriteData pickSpawnUnit(int maxLevel) {
        // Candidates come from the cached table-14 group, limited by level and excluded group
        // before one is picked evenly.
        SpriteData[] datas = QuestFlow.getGroupCache(14);
        SpriteData[] filtered = new SpriteData[datas.length];
        int count = GameLogic2.filterAvailable(maxLevel, datas, filtered);
        return GameLogic2.pickRandomUnit(filtered, count);
    }

    public static void onEmptyHook() {
    }

    static void resetRoundState() {
        Game.roundTimer = 0L;
        Game.roundLimit = 0L;
        Game.roundChance = 0;
        // The zeroed limit and chance are replaced at once by the long round's values, 180,000 ms
        // and 50, so only the zeroed timer carries over.
        GameLogic2.resetRoundTimers(true);
    }

    static MobileEntity pickRandomIdleUnit() {
        MobileEntity[] candidates = new MobileEntity[Game.heroCount];
        int count = 0;
        for (int i = 0; i < Game.heroes.length; i++) {
            // A hero is a candidate when its kind2 is 2 and it has no timedDef.
            if (Game.heroes[i] != null && Game.heroes[i].kind2 == 2 && Game.heroes[i].timedDef == null) {
                candidates[count++] = Game.heroes[i];
            }
        }
        if (count > 0) {
            return candidates[DebugConsole.randomInRange(0, count)];
        }
        return null;
    }

    static void notifyNearbyUnits(MonsterSprite monster, int x, int y) {
        int count = 0;
        int nearby = 0;
        for (int index = 0; index < Game.entities.length; index++) {
            MonsterSprite other = GameLogic.getMonster(index);
            if (other != null) {
                // Field 26 of each monster's data is its reaction radius. Distance is compared
                // with the radius squared, so a radius of 100 reaches a distance value of 10,000.
                int range = other.spriteData.get(26);
                if (GameState.distance(x, y, other.posX, other.posY) <= range * range
                        && monster != other
                        && other.canBeAttacked()) {
                    other.setState3(6);
                }
            }
        }
    }

    public static int getUnitCountInLane(int lane) {
        // Lanes below 1 hold no slots, so they count as 0.
        return lane < 1 ? 0 : Game.slotCounts[lane];
    }

    static boolean isEntryReady(int lane, int slot) {
        // An entry is ready once its charges reach its field 3. isSlotFilled is checked first so
        // that the empty slot is never read.
        return GameLogic2.isSlotFilled(lane, slot)
                && Game.slotCharges[lane][slot] >= Game.partySlots[lane][slot].get(3);
    }

    static int calculateDamage(MonsterSprite monster, int lane) {
        int strength = GameLogic2.getUnitStrength(lane);
        int dist = Game.player.distanceTo(monster);
        // Distance thresholds: 90,000 or more halves the strength, 40,000 up to 90,000 keeps 75
        // percent, and anything closer keeps the full value.
        if (dist >= 90000) {
            strength = strength * 50 / 100;
        } else if (dist >= 40000) {
            strength = strength * 75 / 100;
        }
        int tiles = GameLogic2.showReachableTiles(monster);
        // Each counted tile costs 10, with a floor of 5. Example: booster field 8 gives 80; a
        // distance of 50,000 cuts it to 60; 3 tiles leave 30. With 7 tiles the result would be the
        // floor, 5.
        return strength - tiles * 10 > 5 ? strength - tiles * 10 : 5;
    }

    public static void removeSlot(int lane, int slot) {
        // The lane is assumed to hold an entry at slot. Later entries shift down one place, and
        // the last position is emptied with charge -1, so the lane stays packed from slot 0.
        Game.slotCounts[lane]--;
        for (int i = slot; i < Game.partySlots[lane].length; i++) {
            if (i + 1 == Game.partySlots[lane].length) {
                Game.partySlots[lane][i] = null;
                Game.slotCharges[lane][i] = -1;
            } else {
                Game.partySlots[lane][i] = Game.partySlots[lane][i + 1];
                Game.slotCharges[lane][i] = Game.slotCharges[lane][i + 1];
            }
        }
    }

    static boolean hasReadySlot(int lane) {
        // Lanes have two slots, so only indexes 0 and 1 are checked.
        for (int slot = 0; slot < 2; slot++) {
            if (GameLogic2.isEntryReady(lane, slot)) {
                return true;
            }
        }
        return false;
    }

    static void retireUnit(int lane, int slot) {
        int x = 0; //dummy
        int y = 0; //dummy
        GameLogic2.removeSlot(lane, slot);
        // Lane 1 only loses the entry. Every other lane logs event 624 and is refilled to two
        // entries straight away.
        if (lane != 1) {
            GameLogic2.queueTimedEvent(624, x, y);
            GameLogic2.fillSlotsWithUnits(lane);
        }
    }

    static int findIndexAtTile(MonsterSprite monster) {
        int tileX = GameLogic.screenToTileCol(monster.posX, monster.posY);
        int tileY = GameLogic.screenToRow(monster.posX, monster.posY);
        // Unused tile slots hold -1 in tileCols and tileRows, so only placed baits can match the
        // monster's tile.
        for (int i = 0; i < Game.tileOwners.length; i++) {
            if (tileX == Game.tileCols[i] && tileY == Game.tileRows[i]) {
                return i;
            }
        }
        return -1;
    }

    static void handleClick(Actor actor) {
        Actor target = actor;
        if (target != null) {
            // A supplied actor is used only when the touch point hits it. A touch that misses does
            // nothing, and no placement is tried.
            if (actor.intersects(RenderStateHelper.readSlotTotal(), RenderStateHelper.readSlotCounter(),
                    target.screenX, target.screenY)) {
                target.interact();
            }
        } else if (Game.selectedSpawn > -1 && GameController.isQueueFree(4)) {
            int id = GameLogic2.findFreeSlot();
            if (id > -1) {
                if (Game.player.isRouting()) {
                    Game.player.stopRoute();
                }
                // The touch point is turned into world coordinates and then into a tile.
                int tileX = GameLogic.screenToTileCol(Actor.toWorldX(RenderStateHelper.readSlotTotal()),
                        Actor.toWorldY(RenderStateHelper.readSlotCounter()));
                int tileY = GameLogic.screenToRow(Actor.toWorldX(RenderStateHelper.readSlotTotal()),
                        Actor.toWorldY(RenderStateHelper.readSlotCounter()));
                // Tiles with collision flag 94 are refused. The bait stays selected, so another
                // tile can be tried.
                if (!QuestManager.hasCollisionFlag(tileX, tileY, 94)) {
                    Game.tileCols[id] = tileX;
                    Game.tileRows[id] = tileY;
                    Game.selectedTile = id;
                    finishPlacement();
                }
            } else if (!Game.autoMode && !Game.player.isState(0) && Game.player.isState(1)) {
            }
        }
    }

    public static void showLocalizedText(int kind, int index, int amount) {
        switch (kind) {
            // Kind 0 shows a short label with the amount as the third argument. Kind 1 shows a
            // long label with the amount as the second argument. Other kinds show nothing.
            case 0:
                Game.showMessage(new StringBuffer().append("").append(Labels.shortLabels[index]).toString(), 0, amount);
                break;
            case 1:
                Game.showMessage(new StringBuffer().append("").append(Labels.longLabels[index]).toString(), amount, 0);
                break;
        }
    }

    static boolean advanceMenuTimer(int delta) {
        // Same shared phaseTimer as the start and scene waits.
        return GameLogic2.tickTimer(delta);
    }

    static boolean advanceSceneTimer(int delta) {
        return GameLogic2.tickTimer(delta);
    }

    static SpriteData[] getUnitsAtLevel(int level) {
        SpriteData[] datas = QuestFlow.getGroupCache(15);
        int count = 0;
        // Two passes are made over the data: the first counts matches so that the result array is
        // exactly full, and the second fills it. An entry matches when its field 11 is at or below
        // level.
        for (int i = 0; i < datas.length; i++) {
            if (datas[i] != null && level >= datas[i].get(11)) {
                count++;
            }
        }
        SpriteData[] filtered = new SpriteData[count];
        int n2 = 0;
        for (int i = 0; i < datas.length; i++) {
            if (datas[i] != null && level >= datas[i].get(11)) {
                filtered[n2++] = datas[i];
            }
        }
        return filtered;
    }

    static int getSlotStat(int lane, int slot) {
        // An empty or invalid slot reports 0 instead of reading its data.
        if (!GameLogic2.isSlotFilled(lane, slot)) {
            return 0;
        }
        int statIndex = 4;
        return Game.partySlots[lane][slot].get(4);
    }

    static void assignUnitToTarget(Unit unit, SpriteData data) {
        if (data != null) {
            // Both effect slots are applied before the item is used, and the unit is tagged only
            // when both the unit and the data exist.
            GameLogic2.applyEffect(data, 0);
            GameLogic2.applyEffect(data, 1);
            QuestFlow.useItem(data);
        }
        if (unit != null && data != null) {
            unit.setAttr(1, data.group);
        }
    }

    static void updateState(int delta) {
        // The opening sound plays once per round, because setPhase(0) clears firstTick.
        if (!Game.firstTick) {
            Audio.playSound(38, false);
            Game.firstTick = true;
        }
        int unused = 0;
        switch (Game.subPhase) {
            case 0:
                if (GameLogic2.tickStartTimer(delta)) {
                    GameLogic2.setPhase(1);
                }
                break;
            case 2:
                if (GameLogic2.updateTimers(delta)) {
                    GameLogic2.setPhase(3);
                }
                break;
            case 3:
                // Phases 3 and 4 run on the timer that setPhase loaded: for example, 1500 ms at 16
                // ms per frame is about 94 frames before phase 4.
                if (GameLogic2.advanceSceneTimer(delta)) {
                    GameLogic2.setPhase(4);
                }
                break;
            case 4:
                if (GameLogic2.advanceSceneTimer(delta)) {
                    GameLogic2.setPhase(5);
                }
                break;
            case 5:
                if (GameLogic2.advanceMenuTimer(delta)) {
                    // Closing the round clears prevAutoMode and leaves for state 22.
                    Game.prevAutoMode = false;
                    GameLogic.checkFlag(2);
                    GameLogic.setNextState(22);
                }
                break;
        }
    }

    static Unit pickRandomTarget(int lane, int slot) {
        // Without a slot (-1), any visible unit whose icon id is one of the six listed kinds is
        // eligible.
        SpriteData data = slot < 0 ? null : Game.partySlots[lane][slot];
        int kind = data == null ? 0 : data.get(2);
        int count = 0;
        Unit[] units = new Unit[Game.maxSpawns];
        // At most maxSpawns units are collected, in array order.
        for (int i = 0; i < Game.units.length && count < Game.maxSpawns; i++) {
            Unit unit = Game.units[i];
            if (unit != null && unit.isVisible2()) {
                int iconId = unit.getIconId();
                switch (iconId) {
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 31:
                        // With a slot entry, the unit's icon id must equal the entry's field 2 and
                        // pass the entry's trigger, and the unit must not be linked (linked index
                        // -1).
                        if (data != null && (iconId != kind
                                || !QuestManager.matchesTrigger(data, unit.template, unit)
                                || unit.getLinkedIndex() != -1)) {
                            break;
                        }
                        units[count++] = unit;
                        break;
                }
            }
        }
        if (count == 0) {
            return null;
        }
        // One of the collected units is picked evenly.
        return units[DebugConsole.randomInRange(0, count)];
    }

    public static void noopTick(int i) {
    }

    static void accumulateTime(int delta) {
        // Random events only start once the player reaches level 5.
        if (Game.playerLevel < 5) {
            return;
        }
        Game.roundTimer += (long) delta;
        // When the timer reaches the limit, the roll uses the current chance. A hit fires an event
        // and starts a long round again. A miss starts a short round with the chance raised, as in
        // resetRoundTimers.
        if (Game.roundTimer >= Game.roundLimit) {
            if (GameLogic2.rollAtMost(Game.roundChance)) {
                GameLogic2.triggerRandomEvent();
                GameLogic2.resetRoundTimers(true);
            } else {
                GameLogic2.resetRoundTimers(false);
            }
        }
    }

    static boolean isTimerRunning(int i) {
        // Negative indexes are treated as not running, which covers findTargetForUnit passing
        // index minus menuBase.
        return i >= 0 && Game.slotActive[i];
    }

    public static void applyItemEffect(SpriteData data) {
        int value = 0;
        // The value field depends on the table: type 10 reads field 7, 12 reads field 23, and 14
        // reads field 13. Any other type passes 0.
        switch (data.type) {
            case 10:
                value = data.get(7);
                break;
            case 12:
                value = data.get(23);
                break;
            case 14:
                value = data.get(13);
                break;
        }
        Game.applyItem(data, value);
    }

    static long getElapsedTime(int slot) {
        // The deadline minus the slot's advanced stamp, which is the time still left on the slot's
        // timed state.
        return Game.slotDeadline[slot] - Game.slotStamp[slot];
    }

    public static void addUnit(int lane, SpriteData data) {
        if (lane < 1) {
            return;
        }
        // The entry goes into the first empty slot with 0 charges. A full lane, or a lane below 1,
        // is left unchanged.
        for (int slot = 0; slot < Game.partySlots[lane].length; slot++) {
            if (Game.partySlots[lane][slot] == null) {
                Game.slotCounts[lane]++;
                Game.partySlots[lane][slot] = data;
                Game.slotCharges[lane][slot] = 0;
                return;
            }
        }
    }

    static void startTurn() {
        // pendingCounts must exist by now; initMinigame creates it through initCounters.
        for (int i = 0; i < Game.pendingCounts.length; i++) {
            Game.pendingCounts[i] = 0;
        }
        Game.skipFlag = false;
        // Mode 0 builds the board here; the combat and drop games set themselves up in
        // GameController.
        switch (Game.gameMode) {
            case 0:
                GameLogic2.initializeBoard();
                break;
            case 1:
                GameController.initCombatMinigame();
                break;
            case 2:
                GameController.initDropMinigame();
                break;
        }
        GameLogic.checkFlag(3);
        Game.readyFlag = true;
    }

    static void resetCharges(int slot) {
        // Five is the full charge count, which stops updateCooldowns' clock for this slot.
        Game.slotFrames[slot] = 5;
    }

    static void spawnFromHand(int slot) {
        // Hand index i draws, weighted, from the units of category i (field 32) available at the
        // player's level.
        SpriteData data = GameLogic2.pickWeightedUnit(GameLogic2.filterByCategory(slot, GameLogic2.getUnitsAtLevel(Game.playerLevel)));
        // hasOverride replaces the draw with table 15 id 1091, even when the draw found nothing.
        if (Game.hasOverride) {
            data = Game.lookup(15, 1091);
        }
        if (data != null) {
            GameController.addEntity(data);
        }
    }

    static boolean canSpawnUnit() {
        return GameLogic2.canSpawnExtra(0);
    }

    static void flushQueuedUnits() {
        if (Game.pendingUnits != null) {
            // Entries are granted in order and stop at the first empty one. Each granted entry is
            // cleared, so a second call grants nothing again.
            for (int i = 0; i < Game.pendingUnits.length && Game.pendingUnits[i] != null; i++) {
                Game.grantItem(Game.pendingUnits[i], Game.pendingAmounts[i]);
                switch (Game.pendingUnits[i].type) {
                    // Table 16 entries also record event 33 with their amount.
                    case 16:
                        GameState.triggerRecordEvent(33, Game.pendingUnits[i], null, Game.pendingAmounts[i]);
                        break;
                }
                Game.pendingUnits[i] = null;
                Game.pendingAmounts[i] = 0;
            }
        }
    }

    static int spawnUnitsOnRandomTiles(int count, int group) {
        int spawned = 0;
        // The monsters are made from the hand entry at index group. A null entry spawns none and
        // returns 0.
        SpriteData data = Game.hand[group];
        for (int i = 0; i < count; i++) {
            if (data != null) {
                int[] tile = GameLogic2.pickRandomEmptyTile();
                // Each monster goes on a randomly chosen free tile. The new sprite is not kept by
                // this method.
                new MonsterSprite(Actor.nextId(), GameLogic.tileToScreenX(tile[0], tile[1]), GameLogic.tileToScreenY(tile[0], tile[1]), data);
                spawned++;
            }
        }
        return spawned;
    }

    static void advancePhaseTimer() {
        if (!Game.hasPendingCmd) {
            return;
        }
        // Queued tutorial commands 1 to 3 switch to mode 2 to 4. Command 4 clears the queue,
        // leaves the mode with -1, and saves the tutorial state.
        switch (Game.pendingCmd) {
            case 1:
            case 2:
            case 3:
                GameLogic2.setMode(Game.pendingCmd + 1);
                break;
            case 4:
                Game.hasPendingCmd = false;
                GameLogic2.setMode(-1);
                GameState.saveTutorialState();
                break;
        }
    }

    static int getMaxLevel() {
        // Every 5 player levels add one: for example, level 14 gives 2.
        return Game.playerLevel / 5;
    }

    public static void queueMessage(int id, int x, int y) {
        EventLog.logEvent(id, x, y);
    }

    static void beginTransition(int target, int value) {
        GameLogic.resetState();
        // The current group is kept in previousGroup before the loading state (16) takes over with
        // the minigame's type and level.
        Game.previousGroup = Game.currentGroup;
        Game.minigameType = target;
        Game.minigameLevel = value;
        Game.nextState = 16;
        Game.transitionMode = Game.defaultScreen;
        Game.loadStages = Game.minigameStages;
        GameState.setPendingIndex(GameState.LOADING);
    }

    static boolean tickStartTimer(int delta) {
        return GameLogic2.tickTimer(delta);
    }

    static void setQueuedUnits(SpriteData[] datas, int[] amounts) {
        // All pendingUnits entries are rewritten. Entries beyond datas, or null in datas, are
        // cleared, and amounts must cover every index where datas has an entry.
        for (int i = 0; i < Game.pendingUnits.length; i++) {
            if (i < datas.length && datas[i] != null) {
                Game.pendingUnits[i] = datas[i];
                Game.pendingAmounts[i] = amounts[i];
            } else {
                Game.pendingUnits[i] = null;
                Game.pendingAmounts[i] = 0;
            }
        }
    }

    static void increaseSlotCount(int group, int slot) {
        // Adds exactly one to the slot's count.
        Game.adjustSlotCount(group, slot, 1);
    }

    static SpriteData pickWeightedUnit(SpriteData[] datas) {
        int total = 0;
        // Field 27 is each entry's weight, and the roll falls inside their total. Example: weights
        // 10 and 30 give a total of 40; rolls 0 to 9 pick the first and 10 to 39 the second.
        for (int i = 0; i < datas.length; i++) {
            if (datas[i] != null) {
                total += datas[i].get(27);
            }
        }
        int roll = DebugConsole.randomInRange(0, total);
        int running = 0;
        for (int i = 0; i < datas.length; i++) {
            if (datas[i] != null) {
                running += datas[i].get(27);
                if (roll < running) {
                    return datas[i];
                }
            }
        }
        return null;
    }

    public static void noopEvent(int first, int second) {
    }

    static void setMode(int mode) {
        Game.changeState(mode, null);
    }

    static void sortUnitsByPriority() {
        for (int i = 0; i < Game.sortedCount; i++) {
            int j = i;
            SpriteData data = Game.sortedUnits[j];
            // Insertion sort with hasHigherPriority. An entry moves left only while it strictly
            // outranks its neighbour, so equal entries keep their order.
            while (j > 0 && GameLogic2.hasHigherPriority(data, Game.sortedUnits[j - 1])) {
                Game.sortedUnits[j] = Game.sortedUnits[j - 1];
                j--;
            }
            Game.sortedUnits[j] = data;
        }
    }

    static int getUnitLevel(int id) {
        return GameLogic2.getUnitStatAt(12, id);
    }

    static void setUnitLevel(int id, int level) {
        Game.setEntityStat(12, id, level);
    }

    static void updateCurrentMode(int delta) {
        // Mode -1, set by clearPhase and resetPhase, updates nothing.
        switch (Game.gameMode) {
            case 0:
                GameLogic2.updateState(delta);
                break;
            case 1:
                GameController.updateCombat(delta);
                break;
            case 2:
                GameController.updateDropMinigame(delta);
                break;
        }
    }

    public static void assignActionTarget(MobileEntity hero) {
        Unit unit = GameLogic2.findTargetForUnit(hero.pathIndex);
        if (unit != null) {
            // The target is looked up again from the hero id stored in pathIndex, so it can differ
            // from the one found when the button was made.
            hero.planDefault(unit);
        }
    }

    static void startSetupPhase() {
        // Only when phaseFlag is 0. A hand is dealt, then one monster is spawned from index 0
        // under the override, index 2 when the bonus slot was dealt, and index 1 otherwise.
        if (Game.phaseFlag == 0) {
            GameLogic2.initUnitSlots();
            GameLogic2.spawnUnitsOnRandomTiles(1, Game.hasOverride ? 0 : (Game.hasBonusSlot ? 2 : 1));
        }
    }

    static int findFreeHandSlot() {
        // The first empty entry of the 200-entry queue is returned, or -1 when all are taken.
        for (int i = 0; i < Game.queue.length; i++) {
            if (Game.queue[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public static void queueTimedEvent(int id, int x, int y) {
        EventLog.logEvent(id, x, y);
    }

    static void initializeBoard() {
        // Table 12 id 1049 is set to level 1 at the start of every board.
        GameLogic2.setUnitLevel(1049, 1);
        Game.hasTarget = false;
        GameLogic2.setSelectedIndex(0);
        Game.pendingActions = 0;
        // One points entry per hand entry, so the hand must be dealt before the board is built.
        Game.entityPoints = new int[Game.hand.length];
        Game.counterA = 0;
        Game.livesLeft = 0;
        Game.selectedSpawn = -1;
        Game.selectedTile = -1;
        Game.lastPlaced = -1;
        Game.actionCounter = 0;
        // Five tile slots, all marked free (-1) with no tile and no effect actor.
        Game.tileOwners = new int[5];
        for (int i = 0; i < Game.tileOwners.length; i++) {
            Game.tileOwners[i] = -1;
        }
        Game.tileCols = new int[5];
        for (int i = 0; i < Game.tileCols.length; i++) {
            Game.tileCols[i] = -1;
        }
        Game.tileRows = new int[5];
        for (int i = 0; i < Game.tileRows.length; i++) {
            Game.tileRows[i] = -1;
        }
        Game.tileEffects = new Actor[5];
        for (int i = 0; i < Game.tileEffects.length; i++) {
            Game.tileEffects[i] = null;
        }
        Game.cooldowns = new int[3];
        for (int i = 0; i < Game.cooldowns.length; i++) {
            Game.cooldowns[i] = 0;
        }
        Game.unlockedFlags = new boolean[Game.startIds.length];
        for (int i = 0; i < Game.unlockedFlags.length; i++) {
            Game.unlockedFlags[i] = false;
        }
        // Start 0 is always unlocked. Each other start is unlocked when its table 12 id has a
        // count above 0.
        for (int i = 1; i < Game.unlockedFlags.length; i++) {
            if (GameLogic2.getLevelCount(Game.startIds[i]) > 0) {
                Game.unlockedFlags[i] = true;
            }
        }
        Game.unlockedFlags[0] = true;
        GameLogic.tileToScreenX(0, 0);
        int topY = GameLogic.tileToScreenY(0, 0);
        GameLogic.tileToScreenX(Game.gridWidth - 1, Game.gridHeight - 1);
        int bottomY = GameLogic.tileToScreenY(Game.gridWidth - 1, Game.gridHeight - 1);
        int leftX = GameLogic.tileToScreenX(0, Game.gridHeight - 1);
        GameLogic.tileToScreenY(0, Game.gridHeight - 1);
        int rightX = GameLogic.tileToScreenX(Game.gridWidth - 1, 0);
        GameLogic.tileToScreenY(Game.gridWidth - 1, 0);
        // The camera centre is the midpoint between the leftmost corner (0, last row) and the
        // rightmost corner (last column, 0) and between the top corner (0, 0) and the bottom
        // corner. Shifting left turns that pixel point into fixed point.
        GameLogic.setCameraCentered(leftX + (rightX - leftX) / 2 << Config2.fixedShift, topY + (bottomY - topY) / 2 << Config2.fixedShift, true);
        // Adding half a unit before shifting right rounds the map size to the nearest pixel. For
        // example, with a shift of 8, 1000 + 128 = 1128, which shifts to 4.
        Pauser.setScrollPos(0,
                Game.mapPixelWidth + (1 << Config2.fixedShift - 1) >> Config2.fixedShift,
                Game.mapPixelHeight + (1 << Config2.fixedShift - 1) >> Config2.fixedShift);
        GameLogic.addFlags(8);
        GameLogic2.markBlockedTiles();
        GameState.initCamera();
        // Monsters spawned count as pending actions, so the round ends when all of them are dealt
        // with. Index 0 gives three monsters. Then either one each from indexes 1 and 2 when the
        // bonus slot was dealt, or two from index 1.
        Game.pendingActions += GameLogic2.spawnUnitsOnRandomTiles(3, 0);
        // actionCounter counts the spawn batches: two batches when there is no bonus slot, three
        // when there is one.
        Game.actionCounter++;
        if (Game.hasBonusSlot) {
            Game.pendingActions += GameLogic2.spawnUnitsOnRandomTiles(1, 1);
            Game.pendingActions += GameLogic2.spawnUnitsOnRandomTiles(1, 2);
            Game.actionCounter += 2;
        } else {
            Game.pendingActions += GameLogic2.spawnUnitsOnRandomTiles(2, 1);
            Game.actionCounter++;
        }
        Game.player.setState2(0);
        GameLogic.changeScreen(-1);
        // The board starts in phase 0 with its 1 s wait.
        GameLogic2.setPhase(0);
        // In auto mode the player gets one bait of the first kind so that a placement is possible.
        if (Game.autoMode) {
            Game.grantItem(Game.lookup(12, Game.spawnIds[0]), 1);
        }
        Game.lastAction = 0;
    }

    static SpriteData[] filterByCategory(int category, SpriteData[] datas) {
        int count = 0;
        for (int i = 0; i < datas.length; i++) {
            // Two passes again: count, then fill an array that is exactly full. An entry matches
            // when its field 32 equals category.
            if (datas[i] != null && category == datas[i].get(32)) {
                count++;
            }
        }
        SpriteData[] filtered = new SpriteData[count];
        int n2 = 0;
        for (int i = 0; i < datas.length; i++) {
            if (datas[i] != null && category == datas[i].get(32)) {
                filtered[n2++] = datas[i];
            }
        }
        return filtered;
    }

    static void initCounters() {
        // Three counters, zeroed again by each startTurn; canSpawnExtra reads index 1.
        Game.pendingCounts = new int[3];
    }

    static boolean rollAtMost(int percent) {
        return DebugConsole.randomInRange(0, 100) <= percent;
    }

    static boolean canSpawnExtra(int limit) {
        // Extra spawns need debugLock off, the special mode on, and counter 1 below the limit.
        return !Game.debugLock && GameLogic.isSpecialMode() && Game.pendingCounts[1] < limit;
    }

    static void releaseHandUnits(boolean keep) {
        for (int i = 0; i < Game.hand.length; i++) {
            if (Game.hand[i] != null) {
                // Field 3 of each dealt entry is the sprite id passed on.
                int id = Game.hand[i].get(3);
                // With keep set, the sprite is drawn and the hand is kept. Without it, each sprite
                // is queued with 31 and the whole hand is dropped, so the next prepareMinigame
                // deals a fresh one.
                if (keep) {
                    GameState.drawSpriteAt(id, 1, 88);
                } else {
                    GameState.queueSprite(id, 31);
                }
            }
        }
        if (!keep) {
            Game.hand = null;
        }
    }

    static void adjustUnitValue(int id, int type, int delta) {
        SpriteData data = Game.lookup(type, id);
        if (data != null) {
            // A negative delta removes that many items and a positive one grants them. Zero, or an
            // id with no entry, changes nothing.
            if (delta < 0) {
                Game.removeItem(data, delta < 0 ? -delta : delta);
            } else if (delta > 0) {
                Game.grantItem(data, delta);
            }
        }
    }

    static void setSelectedIndex(int index) {
        // The chosen booster decides shot strength (getUnitStrength through calculateDamage) and
        // which row getSelectedStat reads.
        Game.selectedBooster = index;
    }

    public static void initUnitGrid() {
        // Built only once. Later calls keep the lanes and their entries.
        if (Game.partySlots == null) {
            Game.partySlots = new SpriteData[12][];
            Game.slotCharges = new int[12][];
            Game.slotCounts = new int[12];
            // Lane 0 gets no arrays; lanes 1 to 11 get two empty slots each, with charge -1.
            for (int i = 1; i < Game.partySlots.length; i++) {
                Game.partySlots[i] = new SpriteData[2];
                Game.slotCharges[i] = new int[2];
                for (int j = 0; j < Game.slotCharges[i].length; j++) {
                    Game.slotCharges[i][j] = -1;
                }
                for (int j = 0; j < Game.partySlots[i].length; j++) {
                    Game.partySlots[i][j] = null;
                }
            }
            GameLogic2.onEmptyHook();
        }
    }

    static int getUnitStatAt(int type, int id) {
        return Game.valueOf(Game.lookup(type, id));
    }

    static int getSelectedStat(int stat) {
        return Game.boosterStats[Game.selectedBooster][stat];
    }

    public static void removeMatchingUnits(int type, SpriteData data, Unit unit) {
        int group = Game.currentGroup;
        if (group < 1) {
            return;
        }
        for (int slot = 0; slot < Game.partySlots[group].length; slot++) {
            SpriteData slotData = Game.partySlots[group][slot];
            // For each slot of the current lane whose field 2 equals type and whose trigger
            // matches the given data and unit, increaseSlotCount adds one to the count. Nothing is
            // removed.
            if (slotData != null && slotData.get(2) == type
                    && QuestManager.matchesTrigger(slotData, data, unit)) {
                GameLogic2.increaseSlotCount(group, slot);
            }
        }
    }

    // --- the minigames' and the town's rules as the loader, the menus and the actors ask for them (worldC)

    // the minigame's wait (Game.waitTimer) runs down; true once it is over
    static boolean waitElapsed(int delta) {
        Game.waitTimer -= delta;
        // Example: 300 ms left and a 16 ms frame leave 284, so the wait is not over.
        return Game.waitTimer <= 0;
    }

    // a menu covers the map: drops fly straight to the HUD and no floating text shows
    static boolean isOverlayActive() {
        return Game.state == 2;
    }

    // in an area's quests or a minigame rather than in the town
    static boolean isQuestActive() {
        return Game.questActive || SubGame.isActive();
    }

    // the recipe's ingredients are in the inventory: the first (getAt(0)) get(7) times, the second
    // (getAt(1)) get(9) times
    static boolean canAfford(SpriteData recipe) {
        // Each ingredient is checked only when its link is a valid id, so a recipe with one
        // ingredient checks just that one. Example: it needs 3, 2 are owned, so the result is
        // false.
        if (SpriteData.isValidId(recipe.getAt(0)) && Game.countOf(Game.lookup(12, recipe.getAt(0))) < recipe.get(7)) {
            return false;
        }
        if (SpriteData.isValidId(recipe.getAt(1)) && Game.countOf(Game.lookup(12, recipe.getAt(1))) < recipe.get(9)) {
            return false;
        }
        return true;
    }

    // the recipes of the selected building: the items of its kind's group
    static void refreshRecipes() {
        // A null group leaves recipes empty with a count of 0. Otherwise the first pass sizes the
        // array and the second fills it, so recipeCount ends equal to its length.
        SpriteData[] items = QuestFlow.itemsOfGroup(Game.selectedUnit.kind3);
        int count = 0;
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] != null) {
                count++;
            }
        }
        Game.recipes = new SpriteData[count];
        Game.recipeCount = 0;
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] != null) {
                Game.recipes[Game.recipeCount++] = items[i];
            }
        }
    }

    // the hint panel closes
    static void closeTips() {
        Game.hintVisible = false;
        Game.hintTimer = 0;
    }

    // a hint (text id) shows for the given seconds
    static void showHint(int textId, int seconds) {
        Game.pendingMessage = QuestManager.getLocalizedText(textId);
        Game.hintVisible = true;
        Game.hintTimer = 0;
        // The time is in milliseconds: 4 seconds gives 4000. hintTimer restarts from 0 for each
        // new hint.
        Game.hintTime = seconds * 1000;
    }

    // a minigame's winnings are queued; the town's next frame hands them out (Events.updateLate)
    static void giveRewards(SpriteData[] items, int[] counts) {
        // The rewards are only stored here; flushQueuedUnits grants them later in order.
        setQueuedUnits(items, counts);
    }

    // an area's map is loaded: the area is the current one, its quests are the ones in play until its last
    // quest (215 + area: QuestManager.finishQuestDialog) is done; then its side panel (46) takes the keys
    static void loadQuests(int map) {
        Game.questProgress = 0;
        // currentArea changes only when the map is one of the areas. Otherwise the previous area
        // stays current.
        for (int i = 0; Game.areaMapIds != null && i < Game.areaMapIds.length; i++) {
            if (Game.areaMapIds[i] == map) {
                Game.currentArea = i;
                break;
            }
        }
        // Quest state 2 counts as done, so quests stay active for any other state.
        Game.questActive = QuestManager.getQuestState(215 + Game.currentArea) != 2;
    }

    // the board game's hand: dealt unless a setup phase dealt it, its units' sprites requested (load)
    static void prepareMinigame(boolean load) {
        if (Game.hand == null) {
            // A null hand means no setup phase dealt one, so one is dealt now.
            initUnitSlots();
        }
        releaseHandUnits(load);
    }

    // the board game's pieces and hand go
    static void releaseMinigame() {
        // The board's tiles and actors are cleared first, then the hand's sprites are queued and
        // the hand dropped.
        resetBoardState();
        releaseHandUnits(false);
    }

    // the loaded minigame's systems: its mode (Game.gameMode: 0 board, 1 combat, 2 drop), its counters
    static void initMinigame() {
        // Copying the type into gameMode is what makes updateCurrentMode and startTurn dispatch to
        // this minigame.
        Game.gameMode = Game.minigameType;
        Game.readyFlag = false;
        initCounters();
    }

    // the first turn: the board or battle is set up and play begins (state 3); the combat game takes
    // taps at once, the board opens its screen when its start phase ends, the drop game at its set-up
    static void startMinigame() {
        startTurn();
        // Only the combat game opens its screen here, with id 14 from getPhaseValue.
        if (Game.gameMode == 1) {
            GameLogic.changeScreen(getPhaseValue());
        }
    }

    // The drop game's result opens (menu 57, screen 26): the roll's option (Game.chosenOption) and the kinds of the
    // three drops, in order (GameController.getTriangleId), name the prizes of table 17 (GameController.findEntities:
    // field 1 the option, 2 the drops); one of them is won and paid at once (and saved: the town is loaded again
    // from the save), an item (field 5 its table, link 0 its id) or an amount (field 4) of a balance (field 3).
    // The menu then shows it (MenuScreen.updateTimers from stage 0, drawRowElement): the drop target in the middle
    // of row 16 with the drops around it, which then fly into the prize's box (row 15).
    static void showDropPrize(short[][] rows) {
        // The drop kinds are insertion-sorted into ascending order, so the same three kinds give
        // the same prize lookup whatever order they fell in. Example: {2, 0, 1} becomes {0, 1, 2}.
        int[] kinds = new int[Game.dropKinds.length];
        for (int i = 0; i < kinds.length; i++) {
            int k = i;
            for (; k > 0 && kinds[k - 1] > Game.dropKinds[i]; k--) {
                kinds[k] = kinds[k - 1];
            }
            kinds[k] = Game.dropKinds[i];
        }
        // Only the first three sorted kinds are passed, so dropKinds needs at least three entries.
        SpriteData[] prizes = GameController.findEntities(Game.chosenOption,
                GameController.getTriangleId(kinds[0], kinds[1], kinds[2]));
        // Each prize that matches has the same chance.
        Game.rewardRecord = prizes[DebugConsole.randomInRange(0, prizes.length)];
        // Field 5 above -1 names an item table, and one of that item is granted. Otherwise field 4
        // is added to balance field 3.
        if (Game.rewardRecord.get(5) > -1) {
            Game.grantItem(Game.lookup(Game.rewardRecord.get(5), Game.rewardRecord.getAt(0)), 1);
        } else {
            Inventory.add(Game.rewardRecord.get(3), Game.rewardRecord.get(4));
        }
        Inventory.commit();
        Game.mainActor = Game.dropTarget;
        Game.actors = Game.drops;
        Game.actorTargets = new int[Game.actors.length][2];
        for (int i = 0; i < Game.actors.length; i++) {
            // The drops line up across row 16: the row's field 1 plus half of field 5 is the
            // centre, and each drop is 32 apart (i = 0 at -32, 1 at 0, 2 at +32). Each sits at
            // field 2 plus field 6.
            Game.actorTargets[i][0] = rows[16][1] + rows[16][5] / 2 + 32 * (i - 1);
            Game.actorTargets[i][1] = rows[16][2] + rows[16][6];
        }
        Game.stage = 0;
        // The menu's animation starts at stage 0 with a 1500 ms stage timer.
        Game.stageTimer = 1500;
    }

    // the minigame is over: the town's rules are back
    static void shutdownMinigame() {
        resetPhase();
        // subPhase returns to 0, so the next board begins with its opening phase.
        Game.readyFlag = false;
        Game.subPhase = 0;
    }

    // a map is loading (GameController.loadStage 309): no minigame, no quest, the round starts over
    static void reset() {
        clearPhase();
        Game.questActive = false;
        // The counters are rebuilt and the round timer restarts with a long round.
        initCounters();
        resetRoundState();
    }

    // the tutorial's queued command is dropped
    static void initTutorial() {
        Game.hasPendingCmd = false;
        // With the flag cleared, advancePhaseTimer does nothing until a new command is queued.
        Game.pendingCmd = 0;
    }

    // the rules are read and the areas' charge slots made
    static void initDone() {
        // loadRules sets slotTotal and slotIds, which initCooldownArrays needs, so this order must
        // stay.
        loadRules();
        initCooldownArrays();
    }

    // an online purchase: the operator charges for the offer (GameLoopCanvas's billing client, Session),
    // and the currency comes once it is paid
    static void purchaseOnline(int currency, int offer, int amount) {
        // The offer number is the key into Session.items. The currency is added only when the
        // purchase call returns true.
        if (Session.purchase((String) Session.items.get(new Integer(offer)))) {
            Game.addCurrency(currency, amount, false);
        }
    }

    // Pack "/13" entry 18, ByteUtil.readObject form: int[][][] the minigames' and random events' rules.
    // [0] int[] rows: {0 eventWeights (percent of the random events: setup, enemies, action button),
    //   1 randomKinds (table 11 kinds the lanes draw), 2 startIds (table 12 ids of the board's starts),
    //   3 spawnIds (table 12 ids of the board's baits), 4 slotIds (table 9 ids of the charge slots),
    //   5 slotKinds (group of each slot), 6 groupBonus (per group), 7 dropChances (percent per drop kind),
    //   8 obstacleRewards (per bait), 9 obstacleBonus (per bait), 10 {menuBase, excludedGroup, dropSlotY,
    //   dropAreaHeight}, 11 tipIds (text ids of the tips)}; [1] spawnPositions (per bait: sprite,
    // animation); [2] obstacleLoot (per bait: sprite, -, animation); [3] dropTypes (per drop kind: -,
    // animation, idle animation); [4] (unused); [5] levelKeyInfos (per guided
    // step: the key info panel's values); [6] rollButtons (the free roll's {button row, option}); [7] rollCosts
    // (per roll option: currency, amount); [8] the store: {coinOfferAmounts, coinPrices, coinOfferIcons,
    // cashOfferAmounts, cashPrices, cashOfferIcons, boosterIds, potionIds} (the currency panel's four packages
    // of each currency: what each gives, its price in the other currency without the network, its icon; the
    // items of table 12 that are the boosters and the potions); [9], [10] the store's list (menu 26): the name
    // texts and the info texts of each of its five tabs' entries, [11..15] each tab's entries' icons {sprite,
    // frame}; [16] {pendingItemIds}: the items (table 12 ids) that finish a building's work at once (the
    // collect panel, menu 19: MenuRenderer.initCollectPanel asks for the one at Game.pendingItemIndex); [17]
    // {{people, coins, wood, cash}}: the price of a home town's area (the area's panel, menu 29: the people it
    // needs, then coins and wood, or cash instead)
    static void loadRules() {
        // The sheet is loaded only around reading entry 18 and is released straight after.
        GameController.loadSpriteSheet("/13");
        int[][][] rules = (int[][][]) LzmaDecoder.getObject(18);
        GameController.releaseSpriteSheet();
        int[][] lists = rules[0];
        Game.eventWeights = lists[0];
        Game.randomKinds = lists[1];
        Game.startIds = lists[2];
        Game.spawnIds = lists[3];
        Game.slotIds = lists[4];
        // The number of charge slots is the length of list 4, and every cooldown array and the
        // area count follow it.
        Game.slotTotal = lists[4].length;
        Game.slotKinds = lists[5];
        Game.groupBonus = lists[6];
        Game.dropChances = lists[7];
        Game.obstacleRewards = lists[8];
        Game.obstacleBonus = lists[9];
        // List 10 packs four single values in this order.
        Game.menuBase = lists[10][0];
        Game.excludedGroup = lists[10][1];
        Game.dropSlotY = lists[10][2];
        Game.dropAreaHeight = lists[10][3];
        Game.tipIds = lists[11];
        Game.spawnPositions = rules[1];
        Game.obstacleLoot = rules[2];
        Game.dropTypes = rules[3];
        Game.levelKeyInfos = rules[5];
        // the free roll (menu 58): its buttons' rows and options {row, option}, each option's cost {currency,
        // amount}; option 0 is free while the free roll's wait is over
        Game.rollButtons = rules[6];
        Game.rollCosts = rules[7];
        int[][] store = rules[8];
        Game.coinOfferAmounts = store[0];
        Game.coinPrices = store[1];
        Game.coinOfferIcons = store[2];
        Game.cashOfferAmounts = store[3];
        Game.cashPrices = store[4];
        Game.cashOfferIcons = store[5];
        Game.boosterIds = store[6];
        Game.potionIds = store[7];
        Game.tab0Names = rules[9][0];
        Game.tab1Names = rules[9][1];
        Game.tab2Names = rules[9][2];
        Game.tab3Names = rules[9][3];
        Game.tab4Names = rules[9][4];
        Game.tab0Infos = rules[10][0];
        Game.tab1Infos = rules[10][1];
        Game.tab2Infos = rules[10][2];
        Game.tab3Infos = rules[10][3];
        Game.tab4Infos = rules[10][4];
        Game.tab0Entries = rules[11];
        Game.tab1Entries = rules[12];
        Game.tab2Entries = rules[13];
        Game.tab3Entries = rules[14];
        Game.tab4Entries = rules[15];
        Game.pendingItemIds = rules[16][0];
        // Row 17 holds one entry of four prices, read in order: people, coins, wood and cash.
        Game.repairStatNeeded = rules[17][0][0];
        Game.repairCoinCost = rules[17][0][1];
        Game.repairWoodCost = rules[17][0][2];
        Game.repairCashCost = rules[17][0][3];
        // [18] the board game's boosters (the set-up panel, menu 50): {strength (its icons), lives divisor} each
        // (12 / it lives); the chosen one (Game.selectedBooster) is the shots' strength (getUnitStrength)
        Game.boosterStats = rules[18];
        // the areas are the charge slots; area i is played on the i-th map of pack "/10" that is not the home
        // town (map 1); the area menu (28) lists the home town (row 0) and the areas (rows 1..areaCount)
        Game.areaCount = Game.slotTotal;
        // Like areaCount, lastAreaIndex is set to slotTotal.
        Game.lastAreaIndex = Game.areaCount;
        Game.areaMapIds = new int[Game.areaCount];
        for (int i = 0; i < Game.areaCount; i++) {
            // Area 0 plays on map 0 and every later area on map i + 1, which skips map 1. Three
            // areas play on maps 0, 2 and 3.
            Game.areaMapIds[i] = i == 0 ? 0 : i + 1;
        }
    }

    // where the item (table 12 id) sits in the inventory (Game.inventoryCounts), -1 if not there
    static int indexOfItem(int id) {
        // The table 12 entry is looked up first and its position in the inventory returned.
        return Game.inventoryIndexOf(Game.lookup(12, id));
    }
}
