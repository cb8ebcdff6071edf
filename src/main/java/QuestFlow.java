// The quest and item flow: data tables, templates, items, stats, and the rules that read them.
class QuestFlow {
    // --- data: the data tables of pack "/13", the store's catalog, the player's balances ---

    // the tables by table id (GameController.loadDataTables; formats at Game.readTable)
    static final int TABLE_COUNT = 18;
    static SpriteData[][] tables;
    // the store: tab t sells the records of unit table STORE_TABLES[t] (tab 7, decorations: table 13)
    static final int[] STORE_TABLES = {0, 1, 2, 3, 4, 5, 8, 13};
    // the records each store tab lists, in the store's order (Inventory.sort)
    static SpriteData[][] storeLists;
    // pack "/13" entry 14 (readConstants): the record ids unlocked on reaching each level
    static int[][] levelUnlocks;
    // the player's balances are Game.stats (0 coins, 1 cash, 2 experience, 3..7 the energies and bonus
    // points the HUD shows, 8 wood), their caps Game.statLimits
    static final int STAT_COUNT = 9;
    // record flags (SpriteData.flags, -1 while none is set): 1 claimed, 4 unlocked in the store
    static final int MARKED = 1;
    static final int UNLOCKED = 4;

    static void initTables() {
        tables = new SpriteData[TABLE_COUNT][];
    }

    static void setTable(int table, SpriteData[] records) {
        tables[table] = records;
    }

    // the records of table `table` (loaded or not: no records)
    static SpriteData[] getTemplates(int table) {
        // Out of range table ids still throw; only a missing or unloaded table reads as empty.
        return tables == null || tables[table] == null ? new SpriteData[0] : tables[table];
    }

    static SpriteData[] getGroupCache(int table) {
        return getTemplates(table);
    }

    static SpriteData[] itemsOfGroup(int table) {
        return getTemplates(table);
    }

    static void releaseTemplates() {
        tables = null;
        storeLists = null;
        Game.catalog = null;
        Game.catalogCounts = null;
    }

    // the record with this id, whatever its table (ids are unique over all tables)
    static SpriteData itemById(int id) {
        // Linear scan over every table; null when no record has the id.
        for (int t = 0; t < TABLE_COUNT; t++) {
            SpriteData[] records = getTemplates(t);
            for (int i = 0; i < records.length; i++) {
                if (records[i].group == id) {
                    return records[i];
                }
            }
        }
        return null;
    }

    // Pack "/13" entry 14, ByteUtil.readObject form: int[][] the game's constants, rows
    //   0 levelThresholds: experience (stat 2) needed to leave level i (i = 0..49; the HUD's bar)
    //   1 start balances: STAT_COUNT ints (Game.stats of a new game)
    //   2 caps: STAT_COUNT ints (Game.statLimits, -1 for none)
    //   3 difficultyCaps: energy (stat 7) a visit starts with, by difficulty
    //   4 the store's tab order: 8 tab ids (tabPosition)     5 the tabs' title text ids, by tab id
    //   6 the minigame areas' reward waits in minutes, by area (Profile.startReward)
    //   7.. the record ids unlocked on reaching level (row - 7); rows 7, 8 (levels 0, 1) are open from the start
    static int[][] constants;

    static int[][] readConstants() {
        // Read once and cached; the pack is held only while entry 14 is decoded.
        if (constants == null) {
            GameController.loadSpriteSheet("/13");
            constants = (int[][]) LzmaDecoder.getObject(14);
            GameController.releaseSpriteSheet();
        }
        return constants;
    }

    // a new game's balances, caps, level and unlocked records; the inventory holds no item
    static void initStats() {
        int[][] rows = readConstants();
        Game.levelThresholds = rows[0];
        Game.stats = new int[STAT_COUNT];
        Game.statLimits = new int[STAT_COUNT];
        for (int i = 0; i < STAT_COUNT; i++) {
            Game.stats[i] = rows[1][i];
            // A negative cap means no cap, so the clamp in capStat never lowers that balance.
            Game.statLimits[i] = rows[2][i] < 0 ? Integer.MAX_VALUE : rows[2][i];
        }
        Game.difficultyCaps = rows[3];
        Game.catalogTabOrder = rows[4];
        Game.catalogTabTitles = rows[5];
        // Rows 0 to 6 are fixed, so the pack must hold at least seven rows.
        levelUnlocks = new int[rows.length - 7][];
        for (int i = 0; i < levelUnlocks.length; i++) {
            levelUnlocks[i] = rows[7 + i];
        }
        Game.statusValues = new int[2];
        Game.bonusValues = new int[3];
        // each record takes at most one cell
        int slots = 0;
        for (int t = 0; t < TABLE_COUNT; t++) {
            slots += getTemplates(t).length;
        }
        Game.inventoryItems = new SpriteData[slots];
        Game.inventoryCounts = new int[slots];
        Game.playerLevel = 1;
        Game.catalogUnlocks = 0;
        // Levels 0 and 1 both open at the start; each call replaces Game.levelRewardItems, so
        // level 1's records are the ones left there.
        for (int level = 0; level <= Game.playerLevel; level++) {
            unlockLevel(level);
        }
    }

    // the store's lists and catalog from the loaded tables
    static void loadTables() {
        resetCatalog();
    }

    // marks the records of `level` unlocked; returns how many there are (Game.levelRewardItems holds them)
    static int unlockLevel(int level) {
        // A level past the last unlock row unlocks nothing and returns 0.
        int[] ids = level < levelUnlocks.length ? levelUnlocks[level] : new int[0];
        Game.levelRewardItems = new SpriteData[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Game.levelRewardItems[i] = itemById(ids[i]);
            Game.markItem(Game.levelRewardItems[i], UNLOCKED);
        }
        return ids.length;
    }

    // the store's tabs whose tables hold an unlocked record (Game.catalogUnlocks, one bit a tab)
    static void unlockTabOf(SpriteData record) {
        // The bit is the tab's index in STORE_TABLES, not the table id: table 13 sets bit 7 (128).
        for (int tab = 0; tab < STORE_TABLES.length; tab++) {
            if (STORE_TABLES[tab] == record.type) {
                Game.catalogUnlocks |= 1 << tab;
            }
        }
    }

    // the level-up panel: the records the new level unlocks (Game.levelRewardItems)
    static int rewardCountForLevel(int level) {
        return unlockLevel(level);
    }

    // --- balances: Game.stats is the one state of every balance ---

    // the cap of a balance (the HUD's bars)
    static int getStat(int stat) {
        return Game.statLimits[stat];
    }

    // what the player has of a balance
    static int getStatValue(int stat) {
        return Game.stats[stat];
    }

    static void changeStat(int stat, int delta) {
        // Neither clamps nor raises the level; addResource does both.
        Game.stats[stat] += delta;
    }

    // keeps a balance within 0 and its cap; experience (stat 2) raises the level each time it reaches the
    // level's threshold and unlocks the level's records; a new level opens the level-up panel (menu 1: panel 11)
    static void capStat(int stat) {
        // The clamp comes first, so the level check sees the capped experience.
        if (Game.stats[stat] > Game.statLimits[stat]) {
            Game.stats[stat] = Game.statLimits[stat];
        } else if (Game.stats[stat] < 0) {
            Game.stats[stat] = 0;
        }
        int level = Game.playerLevel;
        // One gain can pass several thresholds. With thresholds[1] = 100 and thresholds[2] = 250,
        // reaching 260 at level 1 gives level 3. The level stops at levelThresholds.length.
        while (stat == 2 && Game.playerLevel < Game.levelThresholds.length
                && Game.stats[2] >= Game.levelThresholds[Game.playerLevel]) {
            Game.playerLevel++;
            unlockLevel(Game.playerLevel);
        }
        // The panel opens once, however many levels were gained.
        if (Game.playerLevel > level) {
            GameLogic.openScreen(1);
        }
    }

    static int getResource(int stat) {
        return Game.stats[stat];
    }

    // adds to a balance (up to its cap, see capStat); a payment larger than the balance is refused (false)
    static boolean addResource(int stat, int delta) {
        // A payment only goes through when the balance covers it in full; a short balance is left
        // unchanged.
        if (delta < 0 && Game.stats[stat] < -delta) {
            return false;
        }
        Game.stats[stat] += delta;
        capStat(stat);
        return true;
    }

    // --- items: the inventory is Game.inventoryItems / Game.inventoryCounts ---

    // uses up one of the item (a booster, a potion, a placed object): false when the player has none
    static boolean useItem(SpriteData item) {
        return Game.removeItem(item, 1);
    }

    // an object placed from the inventory: one copy of its template is used up
    static boolean consume(SpriteData template) {
        return Game.removeItem(template, 1);
    }

    // the player holds a copy of the template to place (the placing is paid)
    static boolean isConsumed(SpriteData template) {
        return Game.countOf(template) > 0;
    }

    // an object picked up from the map goes back to the inventory
    static void collect(SpriteData template) {
        Game.grantItem(template, 1);
    }

    // whether an actor is a key object: a unit whose template the player has claimed (MARKED)
    static boolean isKeyItem(Actor actor) {
        // The -1 check is needed because -1 has every bit set and would otherwise read as claimed.
        return actor != null && actor.kind == 0 && ((Unit) actor).template.flags != -1
                && (((Unit) actor).template.flags & MARKED) != 0;
    }

    // the units on the map built from this template
    static Unit[] unitsOf(SpriteData template) {
        int count = 0;
        for (int i = 0; i < Game.units.length; i++) {
            // Two passes: the first counts, so the result array has exactly that length.
            if (Game.units[i] != null && Game.units[i].template == template) {
                count++;
            }
        }
        Unit[] found = new Unit[count];
        count = 0;
        for (int i = 0; i < Game.units.length; i++) {
            if (Game.units[i] != null && Game.units[i].template == template) {
                found[count++] = Game.units[i];
            }
        }
        return found;
    }

    // the height of a unit's footprint in pixels (template fields 12, 13: its size in tiles), to centre it
    static int heightOf(Unit unit) {
        // For sizes 2 and 3 with a tileHeight of 16: (2 + 3) * 16 / 2 = 40.
        return (unit.template.get(12) + unit.template.get(13)) * Game.tileHeight / 2;
    }

    // the kinds of records (by id) whose bonus the store shows: production (table 1), storage (table 8),
    // decoration (table 13)
    static boolean isProductionType(int id) {
        SpriteData record = itemById(id);
        return record != null && record.type == 1;
    }

    static boolean isStorageType(int id) {
        SpriteData record = itemById(id);
        return record != null && record.type == 8;
    }

    static boolean isDecorType(int id) {
        SpriteData record = itemById(id);
        return record != null && record.type == 13;
    }

    // --- the store's catalog: Game.catalog[tab] holds the records of a tab, Game.catalogCounts[tab] how many ---

    static void resetCatalog() {
        storeLists = new SpriteData[STORE_TABLES.length][];
        Game.catalog = new SpriteData[STORE_TABLES.length][];
        Game.catalogCounts = new int[STORE_TABLES.length];
        for (int tab = 0; tab < STORE_TABLES.length; tab++) {
            SpriteData[] records = getTemplates(STORE_TABLES[tab]);
            // Each tab gets its own array, so reordering it leaves the table's array in place.
            storeLists[tab] = new SpriteData[records.length];
            System.arraycopy(records, 0, storeLists[tab], 0, records.length);
            Inventory.sort(tab);
            // one spare cell: the store's grid reads two cells a column
            Game.catalog[tab] = new SpriteData[records.length + 1];
            Inventory.fill(tab, Game.catalog[tab]);
            // The count excludes the spare cell.
            Game.catalogCounts[tab] = records.length;
        }
    }

    static SpriteData catalogItem(int tab, int index) {
        return Game.catalog[tab][index];
    }

    // tab `tab` is unlocked when its bit is set in the unlock mask
    static boolean isTabUnlocked(int unlocks, int tab) {
        // Shift binds tighter than &, so this tests unlocks & (1 << tab).
        return (unlocks & 1 << tab) != 0;
    }

    // the tab the store opens at: the current one while it is unlocked, else the first unlocked one
    static int storeTab() {
        if (isTabUnlocked(Game.catalogUnlocks, Game.catalogTab)) {
            return Game.catalogTab;
        }
        // Tabs are tried in display order. When none is unlocked, the current tab is kept anyway.
        for (int i = 0; i < Game.catalogTabOrder.length; i++) {
            if (isTabUnlocked(Game.catalogUnlocks, Game.catalogTabOrder[i])) {
                return Game.catalogTabOrder[i];
            }
        }
        return Game.catalogTab;
    }

    // where tab `tab` stands in the store's tab row
    static int tabPosition(int tab) {
        for (int i = 0; i < Game.catalogTabOrder.length; i++) {
            if (Game.catalogTabOrder[i] == tab) {
                return i;
            }
        }
        // A tab missing from the order row stands at its own id.
        return tab;
    }
    // --- the town's rules of play (worldC): what the player may do now, the tutorial's script that the
    // player's actions move on, the camera's shake and the view's fade

    // tables of pack "/13" are read (GameController.loadStage 311)
    static boolean loaded;
    // the camera's shake (Ui.update moves the view): amplitude, half-period, length and time left, in ms
    static int shakeX;
    static int shakeY;
    static int shakePeriod;
    static int shakeTime;
    static int shakeLeft;
    // the view's fade (Ui.drawOverlay): opacity 0..255 at the start and end, its length and time left
    static int fadeFrom;
    static int fadeTo;
    static int fadeTime;
    static int fadeLeft;
    // the tutorial's script (initEvents): one row per step, {phase, event, a, b, next phase}: while
    // Game.levelId is phase and the player's action is event with arguments a and b (-1: any),
    // the tutorial moves on to the next phase. Events: 0 menu button (panel, row), 1 HUD button
    // (button, state), 2 object placed (template type, id), 3 object selected (type, id), 4 unit
    // order (action, key), 5 character action (action, -1), 6 purchase (currency or -1 for an item,
    // amount or item id)
    static int[][] script;
    // how long a tip stays on screen
    static final int TIP_MS = 6000;

    // Pack "/13" entry 17, ByteUtil.readObject form: int[][] the tutorial's script, rows as above
    // A new game starts the tutorial; it runs while its step (Game.levelId) has a row in the script.
    static void initEvents() {
        Game.eventActive = false;
        Game.eventStarted = false;
        GameController.loadSpriteSheet("/13");
        // Unlike constants, this entry is read again on every call.
        script = (int[][]) LzmaDecoder.getObject(17);
        GameController.releaseSpriteSheet();
        // The tutorial is on only while the current step has a row.
        Game.applyTutorialMode(hasStep(Game.levelId));
    }

    static boolean hasStep(int phase) {
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] == phase) {
                return true;
            }
        }
        return false;
    }

    // the town's clocks: the random events' round, the free roll's timer (the HUD's '*': a new game has its
    // free roll at once, each free roll taken sets the next eight hours on, MenuScreen.handleSecondary)
    static void initTimers() {
        GameLogic2.resetRoundState();
        Game.timerEnabled = true;
        // Zero means no deadline has been set yet, so the timer starts only for a fresh game and a
        // saved deadline is kept.
        if (Game.timerDeadline == 0L) {
            GameController.resetTimer(true);
        }
    }

    static void reset() {
        shakeLeft = 0;
        fadeLeft = 0;
        fadeFrom = 0;
        fadeTo = 0;
    }

    // the tables are loaded (loading stage 311, on every map): the store's lists and catalog are made from them
    static void setLoaded(boolean done) {
        loaded = done;
        if (done) {
            resetCatalog();
        }
    }

    // the map is a dungeon: its characters keep to their stage rules (MobileEntity, Game.stageMode 1)
    static void setDungeon(boolean dungeon) {
        Game.stageMode = dungeon ? 1 : 0;
    }

    // the tutorial moves on when its current step waits for this action
    static void advanceScript(int event, int a, int b) {
        // Nothing moves before initEvents has read the script, or once the tutorial is off.
        if (script == null || !Game.tutorialMode) {
            return;
        }
        for (int i = 0; i < script.length; i++) {
            int[] step = script[i];
            // Only the first matching row applies, so one action moves the script by at most one
            // step.
            if (step[0] == Game.levelId && step[1] == event && (step[2] == -1 || step[2] == a)
                    && (step[3] == -1 || step[3] == b)) {
                Game.levelId = step[4];
                Game.applyTutorialMode(hasStep(Game.levelId));
                // Saved at every step, so a restart resumes at the reached step.
                GameState.saveTutorialState();
                return;
            }
        }
    }

    // a menu's button was used
    static void onTouch(int panel, int row) {
        advanceScript(0, panel, row);
    }

    // a HUD button was used (state: the handler's outcome)
    static void notifyButton(int button, int state) {
        advanceScript(1, button, state);
    }

    static void onUnitPlaced(Unit unit) {
        advanceScript(2, unit.template.type, unit.template.group);
    }

    static void onUnitSelected(Unit unit) {
        advanceScript(3, unit.template.type, unit.template.group);
    }

    // an order given to a unit from its menu
    static void trackAction(int action, int key) {
        advanceScript(4, action, key);
    }

    // a character did one of its actions: the count goes up (Game.counters; the actions that open a building's
    // panels, MobileEntity.planItemAction's -6 and -8, are not counted) and the quests hear of it
    static void countAction(int action) {
        // Negative actions are not counted but still reach the quests and the script.
        if (action >= 0) {
            if (Game.counters == null || Game.counters.length <= action) {
                // Grows to exactly action + 1 and keeps the old counts. For example, action 5 with
                // three counters gives six.
                int[] grown = new int[action + 1];
                if (Game.counters != null) {
                    System.arraycopy(Game.counters, 0, grown, 0, Game.counters.length);
                }
                Game.counters = grown;
            }
            Game.counters[action]++;
        }
        QuestManager.notifyAction(action, 1);
        advanceScript(5, action, -1);
    }

    static void trackPurchase(SpriteData item) {
        advanceScript(6, -1, item.group);
    }

    static void trackPurchase(int currency, int amount) {
        advanceScript(6, currency, amount);
    }

    // while the tutorial points at one object (Game.highlightedObject) only that one answers
    static boolean isCurrentKey(Actor actor) {
        return Game.highlightedObject == null || Game.highlightedObject == actor;
    }

    // a dragged object follows the pointer unless the tutorial holds it or the menus are locked
    static boolean canMove(Actor actor) {
        return isCurrentKey(actor) && !Game.menuLocked;
    }

    // after a placement the next one of the kind follows, except in the tutorial
    static boolean canChain() {
        return !Game.tutorialMode;
    }

    // a fade or a camera trip is on: taps wait
    static boolean isBusy() {
        // Flag 4 marks a camera trip.
        return fadeLeft > 0 || GameLogic.hasFlag(4);
    }

    // the player does not walk to taps while a message or the menus hold the screen
    static boolean isPaused() {
        return Game.messageShown || Game.menuLocked || isBusy();
    }

    // actions cost energy (stat 7) unless the game runs free
    static boolean isLocked() {
        return !Game.freeMode && !Game.cheatsEnabled;
    }

    // the tutorial's step plays a character's animation to its end
    static boolean isSpecialTutorial() {
        return Game.tutorialMode && Game.tutorialActive;
    }

    // the online features are on when the JAD says so (Config2.onlineFlagKey)
    static boolean isOnline() {
        String flag = GameLoopCanvas.midlet.getAppProperty(Config2.onlineFlagKey);
        // A missing property reads as off; "1" or "true" in any case turns it on.
        return flag != null && (flag.equals("1") || flag.equalsIgnoreCase("true"));
    }

    // changes are kept (saved) once the tables are in and the town is the player's own
    static boolean isSynced() {
        return loaded && !Game.visitMode;
    }

    static boolean isTouchDevice() {
        return Config2.touchEnabled;
    }

    // tip number index of Game.tipIds shows for a while (GameController.updateHudRows hides it)
    static void showTip(int index) {
        Game.selectedMessage = index;
        Game.hintVisible = true;
        Game.hintTimer = 0;
        Game.hintTime = TIP_MS;
    }

    // the camera shakes by x and y pixels, turning every period ms, for time ms
    static void shakeCamera(int x, int y, int period, int time) {
        shakeX = x;
        shakeY = y;
        shakePeriod = period;
        shakeTime = time;
        shakeLeft = time;
    }

    // the view fades from one opacity to another (1 black, 0 clear) in time ms
    static void startScroll(int from, int to, int time) {
        // From and to are 0 or 1, so the opacity ends are 0 or 255.
        fadeFrom = from * 255;
        fadeTo = to * 255;
        fadeTime = time;
        fadeLeft = time;
    }

    static void updateFade(int delta) {
        if (fadeLeft > 0) {
            fadeLeft -= delta;
            // Clamped at 0, so isBusy ends and fadeAlpha lands exactly on fadeTo.
            if (fadeLeft < 0) {
                fadeLeft = 0;
            }
        }
    }

    // the fade's opacity now
    static int fadeAlpha() {
        // Guards the division; no fade yet means clear.
        if (fadeTime <= 0) {
            return 0;
        }
        // Runs linearly from fadeFrom at the start to fadeTo at the end. For a fade from 1 to 0
        // over 1000 ms with 250 left: 0 + 255 * 250 / 1000 = 63.
        return fadeTo + (fadeFrom - fadeTo) * fadeLeft / fadeTime;
    }
}
