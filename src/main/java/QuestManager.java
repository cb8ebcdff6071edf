public class QuestManager {
	/**
	 * Marks a region of the given layer for repaint, offset by that layer's scroll position.
	 */
	static void markRegionScrolled(int layer, int x, int y, int w, int h) {
		World.markRegion(layer, Pauser.cameraX(layer) + x, Pauser.cameraY(layer) + y, w, h);
	}

	static void resetSlotQueue() {
		GameState.pendingActions = new int[256][];
		GameState.pendingHead = 0;
	}

	/**
	 * Raises the minimum level.
	 * 
	 * @param level
	 *            an int representing the level to stay above
	 */
	static void raiseMinLevel(int level) {
		// levelFloor becomes the larger of floor + 10 and level + 1. Floor 10 with level 25 gives
		// 26; floor 30 with level 25 gives 40.
		GameState.levelFloor = addMargin(GameState.levelFloor) > level + 1 ? addMargin(GameState.levelFloor)
				: level + 1;
	}

	/**
	 * Attempts to add a quest to the active quest list. If the quest is ready and can be added, it is
	 * added and shown to the player. Otherwise nothing happens.
	 * 
	 * @param record
	 *            the record of the quest to activate
	 */
	static void activateQuestIfReady(SpriteData record) {
		// If the caller's quest can be added...
		int slot = findQuestSlot(record.group);
		if (slot != -1 && GameState.questRecords[slot][1] == 1 && canAddQuest(slot)) {
			// Add it, and display the corresponding message.
			addActiveQuest(slot);
			showQuest(slot);
		}
	}

	static void initTileTables() {
		GameState.assets = new short[10][][];
		GameState.tileMap = new PathFinder();
	}

	static int findFreeQuestSlot() {
		for (int i = 0; i < GameState.questRecords.length; i++) { // available slot
			// A slot whose id is 0 or below is also treated as free.
			if (GameState.questRecords[i] == null || GameState.questRecords[i][0] <= 0)
				return i;
		}
		return -1;
	}

	static int mapActionToCode(int action) {
		switch (action) {
		case 1:
			return 37;
		case 3:
			return 34;
		case 4:
			return 35;
		case 0:
			return 36;
		case 6:
			return 47;
		case 8:
			return 69;
		default:
			return -100;
		}
	}

	/**
	 * Takes care of sub-events that need to be performed at the end of a quest.
	 */
	static void finishCurrentQuest() {
		releaseSection(GameState.currentQuest);
		GameState.getRecord(10, GameState.currentQuest);
		World.setMessageMode(0);
	}

	/**
	 * Builds the collision map for a map of the specified size. Tiles outside the view bounds are
	 * flagged with bit 4.
	 * 
	 * @param width
	 *            an int representing the width of the map
	 * @param height
	 *            an int representing the height of the map
	 * @param mode
	 *            not used
	 * @param data
	 *            not used
	 */
	static void buildCollisionMap(int width, int height, int mode, byte[] data) {
		Game.gridWidth = width; // map size
		Game.gridHeight = height;

		// The buffer has one spare row and column over width * height. Tiles outside the view
		// bounds get bit 4. tileMap.setup must follow so the path finder sees the new flags.
		GameState.tileFlags = new byte[(width + 1) * (height + 1)]; // map coordinate buffer

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int f = 0;
				// Creates the collision map.
				if (x < GameLogic.screenToTileCol(Game.boundsX1, Game.boundsY1)
						|| x >= GameLogic.screenToTileCol(Game.boundsX2, Game.boundsY2)
						|| y < GameLogic.screenToRow(Game.boundsX1, Game.boundsY1)
						|| y >= GameLogic.screenToRow(Game.boundsX2, Game.boundsY2)) {
					f |= 4;
				}
				GameState.tileFlags[tileIndex(x, y)] = (byte) f;
			}
		}
		GameState.tileMap.setup(Game.gridWidth, Game.gridHeight, GameState.tileFlags, 10, 14, 0, 8);
	}

	static void updateQuests() {
		// Nothing happens while a transition runs.
		if (GameState.transitionState != 0) return;
		boolean event = false;

		if (!GameState.startupDone) {
			// Startup finishes only once no quest is active and every registered quest is in state
			// 7. That call does nothing else.
			if (GameState.groupCount == 0 && allQuestsCleared()) {
				GameState.startupDone = true;
				return;
			}
		}
		for (int i = 0; i < GameState.pendingSlots.length; i++) {
			if (GameState.pendingSlots[i] < 0) continue;
			// pendingSlots holds quest slots whose monster (ref 0) still needs the quest overlay.
			// In special mode a missing monster is created at a random spawn point. An entry is
			// cleared only once its monster has the overlay, so it is retried on later calls.
			SpriteData qe = GameState.getRecord(10, GameState.questRecords[GameState.pendingSlots[i]][0]);
			MobileEntity monster = Stage.findMobile(qe.getRef(0));
			if (monster == null && GameLogic.isSpecialMode()) {
				int[] q = World.findSpawnPoint(World.pickSpawnArea(true), true);
				SpriteData enemy = GameState.getRecord(9,
						qe.getRef(0));
				if (q != null && (enemy != null)) {
					monster = new MobileEntity(Actor.nextId(), 1, GameLogic
							.tileToScreenX(q[0], q[1]), GameLogic.tileToScreenY(q[0], q[1]),
							new int[] { enemy.getInt(2), enemy.getInt(4), enemy.getInt(5),
									enemy.getInt(3), enemy.group, 0 });
				}
			}
			if (monster != null && (monster.overlayDef == null)) {
				event = (true);
				monster.setOverlay(qe);
				GameState.pendingSlots[i] = (-1);
			}
		}
		// One sound plays however many overlays were set in this call.
		if (event)
			Audio.playSound(30, false);
		int index = Util.firstPending(GameState.pendingEvents);

		// Only the first pending entry counts down per call, so several completed quests open
		// their windows one after another.
		if (index != -1 && GameState.questRecords[index][1] == 5) {
			GameState.questRecords[index][2] -= GameLoopCanvas.frameMs;
			if (GameState.questRecords[index][2] <= 0) {
				clearQuest(index);
				Util.removeEntry(GameState.pendingEvents, index);
			}
		}
	}

	static void repaintPlayer(boolean b, boolean b3) {
		moveSprite(Game.selectedUnit, Game.selectedUnit.posX, Game.selectedUnit.posY, b, b3);
		Game.selectedUnit.addFlag2(8192);
	}

	static void resetFlags() {
		GameState.initState = 0;
		GameState.flags = new boolean[7];
		for (int i = 0; i < GameState.flags.length; i++) {
			GameState.flags[i] = false;
		}
	}

	/**
	 * Reset the runtime state of the render system.
	 */
	public static void resetRenderState() {
		// X is zeroed keeping Y, then Y is zeroed keeping the new X.
		Pauser.scrollTo(0, 0, Pauser.cameraY(0));
		Pauser.scrollTo(0, Pauser.cameraX(0), 0);
	}

	static boolean canUseLevel(int level) {
		// Levels are usable only in special mode.
		return level >= GameState.levelFloor && GameLogic.isSpecialMode();
	}

	static void collectVisibleSprites(Actor[] visibleSprites, int nPartitions) {
		int overlaps = 0;
		GameState.visibleCount = (0);
		// nPartitions -1 scans the whole array, otherwise only the first nPartitions entries.
		int end = nPartitions == -1 ? visibleSprites.length : nPartitions;
		for (int j = 0; j < end; j++) {
			Actor sprite = visibleSprites[j];
			if (sprite == null)
				continue;
			// Mode 3 is only refreshed, and mode 2 is listed when visible. Mode 1 is redrawn only
			// where it overlaps mode-2 sprites already collected, so a mode-2 sprite later in the
			// array is not considered. The screen is 320x240.
			switch (sprite.moveMode) {
			case 3:
				sprite.refresh();
				break;
			case 2:
				if (sprite.updateVisible(false)) {
					sprite.refresh();
					GameState.visibleSprites[GameState.visibleCount++] = (sprite);
				}
				break;
			case 1:
				if ((sprite.bounds[0]) + (sprite.bounds[2]) > 0
						&& (sprite.bounds[0]) < 320
						&& (sprite.bounds[1]) + (sprite.bounds[3]) > 0
						&& (sprite.bounds[1]) < 240) {
					if (redrawOverlap(sprite))
						overlaps++;
				}
				break;
			}
		}
	}

	public static void clearAllSpriteSlots() {
		// All entries are disposed before any is nulled.
		for (int i = 0; i < (GameState.pendingActions.length); i++)
			disposeSprite(GameState.pendingActions[i]);
		for (int i = 0; i < (GameState.pendingActions.length); i++)
			GameState.pendingActions[i] = null;
	}

	static int mapActionToAltCode(int action) {
		switch (action) {
		case 1:
			return 81;
		case 3:
			return 78;
		case 4:
			return 79;
		case 0:
			return 80;
		case 6:
			return 82;
		case 8:
			return 70;
		default:
			return -100;
		}

	}

	public static void showMessage(String key, int msgIndexOffset) {
		RecordStoreStrings.loadSectionChunk(key, 4 + msgIndexOffset);
	}

	static void initHeroPanel() {
		Game.selectedHero.setTileHighlight(true);
		Game.selectedHero.setMoveMode(2);
		Game.selectedHero.layer = (1);
		Game.selectedHero.hidden = (false);
		if (Game.selectedHero.phase == 2)
			Game.selectedHero.cancelAction();
	}

	static int allocShortSlot() {
		return GameState.activateAt(findFreeShortSlot());
	}

	static int registerQuest(SpriteData record) {
		int slot = findQuestSlot(record.group);

		if (slot <= -1) {
			slot = findFreeQuestSlot();
		}
		if (slot > -1) {
			// Record layout: [0] quest id, [1] state, [2] countdown, [3..5] condition states,
			// [6..8] condition progress, [9..11] action record refs, [12..35] three blocks of 8
			// values (block n starts at 12 + n * 8), [36] condition count. An existing slot for
			// the same id is overwritten, which resets its progress.
			GameState.questRecords[slot] = (new int[] { record.group, -1, -1, 0, 0, 0, 0, 0, 0,
					record.getRef(3), record.getRef(4), record.getRef(5), -1, -1, -1, -1, -1, -1, -1, -1, -1,
					-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0 });
		}
		// The condition count at [36] is the number of refs 3..5 above -1. For example, refs 12,
		// -1, 40 give a count of 2. Only [36] decides how many conditions the other methods loop
		// over.
		for (int i = 0; i < 3; i++) {
			if (record.getRef(3 + i) > -1)
				GameState.questRecords[slot][3 + 33]++;
		}

		return slot;
	}

	/**
	 * Clears the given collision bits of the tiles contained in the specified rectangle.
	 * 
	 * @param rx
	 *            an int representing the x-coordinate of the upper-left corner of the rectangle
	 * @param ry
	 *            an int representing the y-coordinate of the upper-left corner of the rectangle
	 * @param w
	 *            an int representing the width of the rectangle
	 * @param h
	 *            an int representing the height of the rectangle
	 * @param flag
	 *            an int representing the bits to clear
	 */
	static void setCollisionBits(int rx, int ry, int w, int h, int flag) {
		// right and bottom use the unclamped start, so a negative start shrinks the rectangle: rx
		// = -2 with w = 5 covers columns 0..2. The end is clamped to the map size.
		int right = (rx + w < Game.gridWidth ? rx + w : Game.gridWidth);
		int bottom = (ry + h < Game.gridHeight ? ry + h : Game.gridHeight);
		rx = 0 > rx ? 0 : rx;
		ry = 0 > ry ? 0 : ry;

		for (int x = rx; x < right; x++) {
			for (int y = ry; y < bottom; y++) {
				int f = getCollisionFlags(x, y);
				f &= ~flag;
				GameState.tileFlags[tileIndex(x, y)] = (byte) f;
			}
		}
	}

	/**
	 * Goes through all quest records and clears the notice of each quest that is not finished yet
	 * and whose two conditions are both met.
	 * 
	 * @param type
	 *            not used
	 */
	static void checkQuestCompletion(int type) {
		int numQuestEntry = 0;
		SpriteData[] qes = PlayerData.loadTable(10);

		for (int i = 0; i < qes.length; i++) {
			SpriteData qe = qes[i];
			if (qe == null)
				continue;
			int colcount = 0;

			// if the current state isn't 2, check the quest
			if (getQuestState(qe.group) != 2) {
				// Checks the conditions of this quest.
				for (int j = 0; j < 2; j++) {
					// Checks the ID of this condition.
					switch (qe.getInt(3 + (2 * j))) {
					case 0:
						// Type 0 needs the quest with id ref 1+j to be finished. A negative ref
						// never counts.
						numQuestEntry = qe.getRef(1 + j);
						if (numQuestEntry >= 0
								&& getQuestState(numQuestEntry) == 2) {
							// The condition requires another quest in state 2.
							colcount++;
						}
						break;
					case 1:
						if (Game.playerLevel >= qe.getInt(4 + (2 * j))) {
							colcount++;
						}
						break;
					default:
						// If there are no conditions, add one to the count.
						colcount++;
						break;
					}
				}
				// Both conditions must hold, and unknown condition types count as met.
				if (colcount == 2) {
					dismissNotice(qe.group, "Quest_Clear");
				}
			}
		}
	}

	static void resetPendingSprite(MobileEntity sprite) {
		sprite.posX = (GameState.savedX);
		sprite.posY = (GameState.savedY);
		sprite.setTileHighlight(true);
		sprite.setMoveMode(2);
		sprite.layer = (1);
		sprite.hidden = (false);
	}

	/**
	 * Sets the given global counter as progress value on every matching condition of the active
	 * quests whose state is below 7.
	 * 
	 * @param flag
	 *            the index of the global counter
	 */
	public static void applyGlobalFlag(int flag) {
		int type = mapTypeToGroup(flag);
		if (type == -100)
			return;

		for (int i = 0; i < GameState.groupCount; i++) {
			// Counter index 0 maps to condition type 38 and other indexes return early. Quests in
			// state 7 are skipped.
			int[] questRecord = GameState.questRecords[GameState.activeGroup[i]];
			if (questRecord[1] < 7) {
				int nactions = questRecord[36];
				for (int j = 0; j < nactions; j++) {
					SpriteData action = GameState.getRecord(11, questRecord[9 + j]);
					if (action != null) {
						if (action.getInt(2) == type) {
							setProgressValue(GameState.activeGroup[i], j,
									GameState.globalCounters[flag]);
						}
					}
				}
			}
		}
	}

	static int mapTypeToGroup(int type) {
		switch (type) {
		case 0:
			return 38;
		default:
			return -100;
		}
	}

	static boolean canTriggerQuest(int index, int i, SpriteData mcb, Unit ms) {
		SpriteData recEvent = GameState.getRecord(11,
				GameState.questRecords[index][9 + i]);
		return matchesTrigger(recEvent, mcb, ms);
	}

	static SpriteData getQuestInfo(int index) {
		return GameState.getRecord(10, index);
	}

	static void removeQuest(int i) {
		findQuestSlot(i);
		// The state must be 7 (status 2) before checkQuestCompletion runs, so quests that require
		// this one see it as done. The slot is freed last.
		setQuestState(i, 7);
		checkQuestCompletion(i);
		clearQuestSlot(i);
	}

	static void releaseShortSlot(int slot) {
		// Negative slots, as returned when no slot is free, are ignored.
		if (slot < 0)
			return;
		GameState.assets[slot] = null;
	}

	static boolean fillTileCoords(short[][] shared) {
		if (shared == null)
			return false;
		int n = shared.length;

		if (n <= 0)
			return false;

		int pos = 0;
		// Copies the path in reverse: with 3 nodes, node 2 goes to shared[0] and node 0 to
		// shared[2].
		for (int i = n - 1; i >= 0; i--) {
			pos = n - 1 - i;
			shared[pos][0] = (short) GameState.tileMap.getNodeX(i);
			shared[pos][1] = (short) GameState.tileMap.getNodeY(i);
		}
		return true;
	}

	public static void triggerQuestEvent(int type, int slot, int value,
			Unit sprite, int limit) {
		switch (type) {
		case 94:
			limit = sprite.template.group;
		// Case 94 falls through here with the unit's group as the value to record. The value goes
		// into the first free (-1) entry of the 8-entry block for condition value; condition 1
		// uses entries 20..27. A value already in the block returns without counting.
		case 93: {
			int offset = 12 + value * 8;
			int i = 0;
			for (i = 0; i < 8; i++) {
				if (GameState.questRecords[slot][offset + i] == limit)
					return;
				if (GameState.questRecords[slot][offset + i] == -1) {
					GameState.questRecords[slot][offset + i] = limit;
					break;
				}
			}
			// every entry is taken
			if (i == 8)
				break;
		}
		// Reached by fall-through from 93 and 94 only when a new value was stored, so each
		// distinct value adds 1 progress. A full block of 8 breaks out without progress.
		case 26:
			GameState.addProgress(slot, value, 1);
			break;
		case 64:
		case 75:
		case 76:
		case 77:
			if (!GameLogic.isSpecialMode()) {
				GameState.dispatchEvent(slot, value, sprite, null, limit);
			}
			break;
		case 71:
		case 72:
		case 73:
			// Cases 71, 72 and 73 need a progress of 1, 2 and 3.
			if (sprite.getProgress() == (type - 71 + 1))
				GameState.dispatchEvent(slot, value, sprite, null, limit);
			break;
		case 74:
			if (sprite.getProgress() == 3)
				GameState.dispatchEvent(slot, value, sprite, null, limit);
			break;
		case 92:
			if (sprite.isCollector() && sprite.params[1] > 0) {
				GameState.dispatchEvent(slot, value, sprite, null, limit);
			}
			break;
		case 95: {
			Unit[] subUnits = sprite.unitsInRange(8);
			// Setting subUnits to null ends the loop, so at most one event is dispatched however
			// many collectors are in range 8.
			for (int i = 0; subUnits != null && i < subUnits.length; i++) {
				if (subUnits[i].isCollector()) {
					GameState.dispatchEvent(slot, value, sprite, null, limit);
					subUnits = null;
				}
			}
			break;
		}
		default:
			GameState.dispatchEvent(slot, value, sprite, null, limit);
			break;
		}
	}

	public static void notifyAction(int type, int times) {
		// In special mode the action is matched against the primary codes, otherwise against the
		// alternative codes, and a matching condition adds times. type3 conditions instead get the
		// absolute count from PlayerData.
		int type2 = GameLogic.isSpecialMode() ? mapActionToPrimary(type) : mapActionToAltCode(type);
		int type3 = mapActionToCode(type);

		if ((type2 == -100) && (type3 == -100))
			return;
		for (int i = 0; i < GameState.groupCount; i++) {
			int[] questRecord = GameState.questRecords[GameState.activeGroup[i]];
			// Only quests in state 4 are advanced.
			if (questRecord[1] == 4) {
				int nactions = questRecord[36];
				for (int j = 0; j < nactions; j++) {
					SpriteData action = GameState.getRecord(11, questRecord[9 + j]);
					if (action != null) {
						if (action.getInt(2) == type2) {
							if (times > 0)
								GameState.addProgress(GameState.activeGroup[i], j, times);
						} else if (action.getInt(2) == type3) {
							setProgressValue(GameState.activeGroup[i], j, PlayerData.getActionCount(type));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true if every registered quest is in state 7.
	 */
	static boolean allQuestsCleared() {
		// True when no quest is registered.
		for (int i = 0; i < GameState.maxRecords; i++) {
			if (GameState.questRecords[i] != null && GameState.questRecords[i][1] != 7)
				return false;
		}
		return true;
	}

	static int getQuestField(int qid, int var) {
		SpriteData recQ = getQuestInfo(qid);
		if (recQ == null) {
			return -1;
		} else {
			return recQ.getInt(var);
		}
	}

	public static int getSlotState(int i) {
		return GameState.statusTable[i][1];
	}

	public static void initSpriteQueue() {
		GameState.dirtyRects = new int[(GameState.dirtyCapacity)][4];
		GameState.dirtyCount = (-1);
		ensureSpriteQueue();
		GameState.visibleSprites = new Actor[512];
		GameState.visibleCount = (0);
	}

	static void finishQuestDialog() {
		SpriteData mcb = completeQuestStep();
		GameState.setEnding(mcb.group == 215
				|| mcb.group == 216 || mcb.group == 217 || mcb.group == 218);
		Util.closeDialog();
	}

	/**
	 * Creates a mobile for a random monster taken from one of the two monster pools, placed at a
	 * random spawn point.
	 * 
	 * @return the new mobile, or null if no spawn point was found
	 */
	static MobileEntity createRandomSprite() {
		int[] pool = DebugConsole.randomInRange(0, 2) == 0 ? GameState.monsterPoolA : GameState.monsterPoolB;
		int randomMonster = pool[DebugConsole.randomInRange(0, pool.length)];
		SpriteData side = GameState.getRecord(9, randomMonster);

		int[] q = pickRandomRecord();
		if (q != null) {
			int ex = GameLogic.tileToScreenX(q[0], q[1]);
			int ey = GameLogic.tileToScreenY(q[0], q[1]);
			return new MobileEntity(Actor.nextId(), 2, ex, ey, new int[] {
					side.getInt(2), -1, side.getInt(5), side.getInt(3), randomMonster, 0 });
		}
		return null;
	}

	static final int tileIndex(int p, int p2) {
		return Util.toIndex(p, p2, Game.gridWidth, Game.gridHeight);
	}

	static MobileEntity suspendSprite(MobileEntity sprite) {
		if (sprite.hasQueuedAction())
			return null;
		// savedX and savedY hold a single position, so suspending another sprite before restoring
		// overwrites it. resetPendingSprite restores it.
		GameState.savedX = sprite.posX;
		GameState.savedY = sprite.posY;
		sprite.setTileHighlight(false);
		sprite.setMoveMode(3);
		sprite.layer = (3);
		sprite.hidden = (true);
		Audio.playSound(16, false);
		return sprite;
	}

	public static Actor getSpriteForRecord(int[] entry) {
		Actor s = null;
		if (entry != null) {
			// entry[5] picks the array (0 for units, 1 and 7 for entities) and entry[6] the index.
			// Other kinds give null.
			switch (entry[5]) {
			case 0:
				s = Game.units[entry[6]];
				break;
			case 1:
				s = Game.entities[entry[6]];
				break;
			case 7:
				s = Game.entities[entry[6]];
				break;
			}
		}
		return s;
	}

	public static void queueDirtyRect(ClipState shape, int tileIdx, int x, int y) {
		if (GameState.skipDirty)
			return;
		if ((shape == null) || (tileIdx < 0))
			return;
		// dirtyCount -1 means the queue is closed; ensureSpriteQueue opens it at 0. Rectangles
		// beyond dirtyCapacity are dropped.
		if (GameState.dirtyCount == -1 || GameState.dirtyCount >= GameState.dirtyCapacity)
			return;
		GameState.dirtyRects[GameState.dirtyCount][0] = (shape
				.frameOffsetX(tileIdx) + x);
		GameState.dirtyRects[GameState.dirtyCount][1] = (shape
				.frameOffsetY(tileIdx) + y);
		GameState.dirtyRects[GameState.dirtyCount][2] = (shape.frameWidth(tileIdx));
		GameState.dirtyRects[GameState.dirtyCount][3] = (shape.frameHeight(tileIdx));
		GameState.dirtyCount++;
	}

	static void startQuest() {
		DebugConsole.logMessage("Quest_StartOk");
		int qid = GameState.questRecords[GameState.currentQuest][0];
		// resetQuestProgress puts the quest into state 4 first, so selectQuest, which checks for
		// state 4 or more, opens window 3. grantQuestRewards takes the quest id, not the slot.
		resetQuestProgress(GameState.currentQuest);
		selectQuest(GameState.currentQuest);
		grantQuestRewards(qid);

		if (PlayerData.isAutoSave())
			GameState.refreshHud();
	}

	/**
	 * Inverse of mapActionToCode and mapActionToPrimary: both codes of one action give that action
	 * back, so 37 and 51 both give 1. The alternative codes other than 70 give -1.
	 */
	static int mapCodeToKind(int type) {
		switch (type) {
		case 51:
		case 37:
			return 1;
		case 48:
		case 34:
			return 3;
		case 49:
		case 35:
			return 4;
		case 50:
		case 36:
			return 0;
		case 70:
		case 69:
			return 8;
		case 52:
		case 47:
			return 6;
		default:
			return -1;
		}
	}

	/**
	 * This function indicates if the specified quest is enabled.
	 * 
	 * @param index
	 *            an int representing the index of the quest
	 */
	static boolean isEnabled(int index) {
		return true;
	}

	static MobileEntity getSpriteRecord(int[] entry) {
		if (entry == null)
			return null;
		if (entry[0] < 0)
			return null;
		return (MobileEntity) Game.entities[entry[0]];
	}

	public static boolean isBlockingAction(int type) {
		switch (type) {
		case 93:
		case 66:
		case 65:
		case 53:
		case 19:
		case 91:
		case 89:
		case 20:
		case 90:
		case 26:
			return true;
		}
		return false;
	}

	static SpriteData getBeFromRecord(int[] entry) {
		if (entry == null)
			return null;
		return GameState.getRecord(entry[10], entry[11]);
	}

	static int addMargin(int level) {
		return level + 10;
	}

	static int clearQuestSlot(int id) {
		for (int i = 0; i < GameState.questRecords.length; i++) {
			if (GameState.questRecords[i] != null
					&& GameState.questRecords[i][0] == id) {
				GameState.questRecords[i] = null;
				return i;
			}
		}
		return -1;
	}

	static int mapActionToPrimary(int action) {
		switch (action) {
		case 1:
			return 51;
		case 3:
			return 48;
		case 4:
			return 49;
		case 0:
			return 50;
		case 6:
			return 52;
		case 8:
			return 70;
		default:
			return -100;
		}

	}

	static boolean canPlaceBlock(Unit h) {
		// True if the unit's footprint fits in the map and no blocking sprite occupies it.
		int ex = GameLogic.screenToTileCol(h.posX, h.posY);
		int ey = GameLogic.screenToRow(h.posX, h.posY);
		int w = h.template.getInt(13);
		int h2 = h.template.getInt(12);
		// The footprint is template field 13 wide and field 12 high from the unit's tile. Mask 95
		// is used normally; flagged units of template type 3 or with tag 168 use 31, which leaves
		// out bit 64.
		int type = 95;

		if (h.hasFlag(1))
			if (h.template.getInt(1) == 3 || h.template.hasTag(168))
				type = 31;
		return fitsInMap(ex, ey, w, h2)
				&& !Game.isAreaBlocked(ex, ey, w, h2, type);
	}

	static int getQuestFieldByIndex(int index, int var) {
		return getQuestField(GameState.questRecords[index][0], var);
	}

	static boolean isTileInBounds(int px, int py) {
		return isInsideMap(GameLogic.screenToTileCol(px, py), GameLogic.screenToRow(px, py));
	}

	static void finishAfterQuest(boolean soon) {
		// clearQuest後の状態に応じた画面遷移
		SpriteData recQ = GameState
				.getRecord(10, GameState.questRecords[GameState.currentQuest][0]);
		if (!soon) {
			if (recQ.hasTag(230) || recQ.hasTag(242)
					|| recQ.hasTag(251) || recQ.hasTag(270)
					|| recQ.hasTag(273) || recQ.hasTag(281)
					|| recQ.hasTag(289) || recQ.hasTag(297)
					|| recQ.hasTag(320) || recQ.hasTag(322)
					|| recQ.hasTag(328) || recQ.hasTag(335)
					|| recQ.hasTag(338) || recQ.hasTag(343)
					|| recQ.hasTag(346) || recQ.hasTag(353)
					|| recQ.hasTag(359) || recQ.hasTag(364)
					|| recQ.hasTag(367) || recQ.hasTag(371)
					|| recQ.hasTag(390) || recQ.hasTag(395)
					|| recQ.hasTag(405) || recQ.hasTag(376)) {
				if (recQ.hasTag(230) || recQ.hasTag(289)
						|| recQ.hasTag(390)) {
					GameState.pendingFlag = true;
				} else {
					GameState.pendingFlag = false;
				}
				World.setMessageMode(0);
				World.closeMessage(0);
				Inventory.commit();
				if (Inventory.countItem(1049) < 0 && recQ.hasTag(230))
					Inventory.addItem(1049, 12, 1);
			} else if (recQ.hasTag(415)
					|| recQ.hasTag(261)) {
				World.setMessageMode(0);
				World.setMessageMode(0);
				World.closeMessage(0);
				Checkpoint.save();
				if (Inventory.countItem(1253) < 0)
					Inventory.addItem(1253, 12, 1);
			} else {
				World.setMessageMode(0);
				World.closeMessage(0);
			}
		}
	}

	static int mapTypeIndex(int type) {
		switch (type) {
		case 38:
			return 0;
		default:
			return -1;
		}

	}

	static int getQuestValue(int qid, int var) {
		SpriteData recQ = GameState.getRecord(10, qid);
		if (recQ == null) {
			// Integer.MIN_VALUE marks a missing record because -1 is a valid ref value.
			// getQuestField returns -1 instead.
			return Integer.MIN_VALUE;
		} else {
			return recQ.getRef(var);
		}
	}

	static int getTimingFor(int type) {
		// The listed types take no delay, 46 takes 1500 and all others 2000.
		switch (type) {
		case -8:
		case -6:
		case -4:
		case 2:
		case 20:
		case 39:
		case 61:
		case 62:
		case 63:
		case 85:
		case 86:
			return 0;
		case 46:
			return 1500;
		}
		return 2000;
	}

	static int getQuestId(int index) {
		return GameState.questRecords[index][0];
	}

	static void setDefaultTimer() {
		GameState.timerLimit = (3000);
	}

	static void clearQuest(int index) {
		DebugConsole.logMessage("Clear Quest!!!!!");
		// On screens 12 and 16, the selected unit is restored from the saved position before the
		// window opens.
		if (Game.screen == 12
				|| Game.screen == 16) {
			restartSprite(Game.selectedUnit);
		}
		GameState.currentQuest = index;
		Audio.playSound(17, false);
		World.closeMessage(0);
		World.setMessageMode(2);
		World.openQuestWindow(4);
	}

	static int findQuestSlot(int q) {
		for (int i = 0; i < GameState.questRecords.length; i++) {
			if (GameState.questRecords[i] != null
					&& GameState.questRecords[i][0] == q) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets the given condition of the quest back to state 4, unless every condition already has a
	 * state of 5 or more.
	 * 
	 * @param index
	 *            the slot of the quest
	 * @param i
	 *            the index of the condition
	 */
	static void markProgress(int index, int i) {
		// a quest with a single condition always uses the first one
		if (GameState.questRecords[index][3 + 33] == 1)
			i = 0;
		// Returns only if every condition has state 5 or more. The first one below 5 breaks out,
		// and the condition is then reset to 4.
		for (int j = 0; j < GameState.questRecords[index][3 + 33]; j++) {
			if (GameState.questRecords[index][3 + j] < 5)
				break;
			if (j + 1 == GameState.questRecords[index][3 + 33]) {
				return;
			}
		}
		GameState.questRecords[index][3 + i] = 4;
	}

	/**
	 * Releases the sprite referenced by the specified entry and stops its effect.
	 * 
	 * @param entry
	 *            an int[] representing the various properties of the sprite
	 */
	public static void disposeSprite(int[] entry) {
		if (entry == null)
			return;
		Actor s = getSpriteForRecord(entry);
		if (s != null) {
			switch (s.kind) {
			case 0:
				((Unit) s).dispose();
				break;
			}
		}
		switch (entry[1]) {
		case 11:
			((Unit) s).destroy(true, true);
			break;
		}
		if (s != null)
			s.owner = null;
		// entry[12] holds a sound to stop; 0 and negative values are skipped.
		if (entry[12] > -1 && entry[12] != 0)
			Audio.stopSound(entry[12]);

	}

	/**
	 * Hands out the items of every condition of type 88 of the specified quest.
	 */
	static void grantQuestRewards(int slot) {
		SpriteData record = GameState.getRecord(10, slot);

		for (int i = 0; i < 3; i++) {
			SpriteData act = GameState.getRecord(11, record.getRef(3 + i));
			if (act == null)
				continue;
			switch (act.getInt(2)) {
			case 88:
				int qty = act.getInt(8);

				Inventory.addItem(act.getRef(0), qty, 1);
				break;
			}
		}
	}

	public static int resolveEventType(int keyAction, int popupType, Unit sprite) {
		switch (keyAction) {
		case 14:
			if (sprite != null) {
				if (sprite.kind3 == 3) {
					return 7;
				} else {
					return 11;
				}
			}
			// A null sprite leaves case 14 by break and returns 14 unchanged.
			break;
		case 64:
			// Outside special mode, a popup type that is not blocking and not 14, 85 or 86 passes
			// through. Otherwise -100 means no event.
			if ((!GameLogic.isSpecialMode())
					&& (!isBlockingAction(popupType))
					&& (popupType != 14
							&& popupType != 85 && popupType != 86))
				return popupType;
			return -100;
		case 66:
			return 65;
		case 71:
		case 72:
		case 73:
		case 74:
			return 30;
		case 75:
		case 92:
			return 8;
		case 76:
			return 2;
		case 77:
			return 10;
		case 83:
			return 84;
		case 95:
			if ((popupType == 15)) {
				return popupType;
			}
		// Case 95 falls through here unless popupType is 15, so it maps to 11 like case 88.
		case 88:
			return 11;
		case 93:
			return 26;
		case 94:
			return 9;
		default:
			break;
		}
		return keyAction;
	}

	static int setQuestState(int index, int state) {
		SpriteData recQ = getQuestInfo(index);

		switch (state) {
		case 0:
			setQuestStatusEntry(recQ.group, 0);
			break;
		case 1:
			if (!PlayerData.isRegistered(index))
				registerQuest(recQ);
			setQuestStatusEntry(recQ.group, 1);
			break;
		case 2:
			setQuestStatusEntry(recQ.group, 1);
			break;
		case 4:
			setQuestStatusEntry(recQ.group, 1);
			break;
		case 5:
			setQuestStatusEntry(recQ.group, 1);
			break;
		// Status values are 0 for state 0, 1 for states 1, 2, 4 and 5, and 2 for state 7. States 3
		// and 6 change only the record, not the status table.
		case 7:
			setQuestStatusEntry(recQ.group, 2);
			break;
		}
		// index is a quest id here, not a slot. The record state is set only if the quest is
		// registered.
		int slot = findQuestSlot(index);
		if (slot > -1) {
			GameState.questRecords[slot][1] = (state);
		}
		return slot;
	}

	static short[] getTileData(int index, int term) {
		if (index >= 0 && index < GameState.assets.length && term >= 0
				&& term < GameState.assets[index].length) {
			return GameState.assets[index][term];
		}
		return null;
	}

	static void showQuest(int index) {
		DebugConsole.logMessage("Show Quest!!!!!");
		GameState.currentQuest = index;
		World.closeMessage(0);
		World.setMessageMode(2);
		World.openQuestWindow(2);
	}

	public static void ensureSpriteQueue() {
		if (GameState.dirtyCount == -1)
			GameState.dirtyCount = (0);
	}

	static boolean hasCollisionFlag(int x, int y, int flag) {
		if ((getCollisionFlags(x, y) & flag) != 0)
			return true;
		return false;
	}

	static int getCollisionFlags(int x, int y) {
		return GameState.tileFlags[tileIndex(x, y)];
	}

	static void clearVisibleSprites() {
		int start = GameState.pendingHead;
		// Scans the circular queue from pendingHead, so the oldest entries are tried first.
		for (int k = 0; k < GameState.pendingActions.length; k++) {
			int i = (start + k) % GameState.pendingActions.length;
			if (GameState.pendingActions[i] == null)
				continue;
			MobileEntity m = (MobileEntity) Game.entities[GameState.pendingActions[i][0]];
			if (m == null)
				continue;
			// An entity busy with a queued action takes the new one only when canInteract allows
			// replacing it.
			if (m.hasQueuedAction()
					&& !canInteract(GameState.pendingActions[i], m.queuedAction))
				continue;
			// Only a stationary entity receives the action. A moving one has its route stopped so
			// it can take the action on a later call.
			if ((m.velX == 0) && (m.velY == 0)) {
				m.queueAction(GameState.pendingActions[i]);
				GameState.pendingActions[i] = null;
				// Moves pendingHead past the empty slots that follow the dispatched one.
				for (int j = 1; j < GameState.pendingActions.length; j++) {
					if (GameState.pendingActions[(i + j) % GameState.pendingActions.length] != null)
						break;
					GameState.pendingHead = (i + j) % GameState.pendingActions.length;
				}
			} else if (m.isRouting())
				m.stopRoute();
		}
	}

	static boolean isAreaFree(int x, int y, int w, int h) {
		return fillMapBits(Game.gridWidth, Game.gridHeight, GameState.tileFlags, x, y, w, h, -1, -1,
				3, 94);
	}

	static void progressQuest(int index, int i, Unit entry, String key) {
		boolean completed = true;
		boolean animation = false;
		end: {
			// With one condition only [3] is set and the quest counts as complete. With more, it
			// is complete only when all of [3..3+count-1] are 5.
			if (GameState.questRecords[index][3 + 33] != 1) {
				GameState.questRecords[index][3 + i] = 5;
				animation = true;
				for (int j = 0; j < GameState.questRecords[index][3 + 33]; j++) {
					if (GameState.questRecords[index][3 + j] != 5) {
						completed = false;
						break end;
					}
				}
			} else {
				GameState.questRecords[index][3] = 5;
				completed = true;
				animation = true;
			}
		}
		if (animation) {
			Audio.playSound(34, false);
		}
		if (completed) {
			// Completion releases the quest only while its state is 4. Otherwise the reached
			// conditions are kept and nothing else happens.
			if (GameState.questRecords[index][1] != 4) {
				DebugConsole.logMessage("Preclear check not active");
				return;
			}
			DebugConsole.logMessage("Precleared All!");
			releaseSection(index);
		} else {
			DebugConsole.logMessage("progress animation");
		}
	}

	static boolean matchesTrigger(SpriteData recEvent, SpriteData mcb, Unit c) {
		boolean r = false;
		switch (recEvent.getInt(7)) {
		case 0:
			if (mcb == null)
				break;
			// Field 8 of -1 and ref 0 of -1 each mean any.
			if (-1 != recEvent.getInt(8) && mcb.type != recEvent.getInt(8))
				break;
			if (recEvent.getRef(0) != -1 && !mcb.hasTag(recEvent.getRef(0)))
				break;
			r = true;
			break;
		case 1:
			// With no valid current quest, every kind-1 event matches.
			if (GameState.currentQuest < 0
					|| GameState.currentQuest >= GameState.questRecords.length)
				return true;

			if (GameState.questRecords[GameState.currentQuest] == null)
				return true;
			if (0 >= GameState.questRecords[GameState.currentQuest].length)
				return true;
			SpriteData recQ = GameState
					.getRecord(10, GameState.questRecords[GameState.currentQuest][0]);
			// Without a unit, only quests tagged 368 match. With one, kind3 equal to field 8
			// matches; field 8 of 6 also accepts 22 and 24, and 17 accepts 14 to 16.
			if (c == null) {
				if (recQ.hasTag(368))
					return true;
			} else {
				if (c.kind3 == recEvent.getInt(8))
					return true;
				if (recEvent.getInt(8) == 6) {
					int hc = c.kind3;
					if (hc == 22 || hc == 24)
						return true;
				} else if (recEvent.getInt(8) == 17) {
					switch (c.kind3) {
					case 14:
					case 15:
					case 16:
						return true;
					}
				}
			}

			break;
		}

		return r;
	}

	public static final String getLocalizedText(int offset) {
		return GameState.formatText(offset, true, false);
	}

	public static void clearVisibleArray() {
		for (int i = 0; i < (GameState.visibleSprites.length); i++)
			GameState.visibleSprites[i] = null;
	}

	static int getQuestSlotId(int index) {
		if (index < GameState.groupCount) {
			// Returns -1 past the active count.
			return GameState.activeGroup[index];
		}
		return -1;
	}

	static void restartSprite(Unit h) {
		h.posX = (GameState.savedX);
		h.posY = (GameState.savedY);
		h.updateSprite(true);
		h.setMoveMode(h.pickIcon());
		h.layer = (Unit.hasCost(h));
		h.clearFlag2(135);
		h.resume();
	}

	public static int getEventGroup(int typeSub, int typeMain) {
		switch (typeSub) {
		case 74:
		case 83:
		case 14:
			return 17;
		}
		return -100;
	}

	public static void selectQuest(int index) {
		GameState.currentQuest = index;
		if (GameState.questRecords[GameState.currentQuest][1] >= 4) {
			World.closeMessage(0);
			World.setMessageMode(2);
			World.openQuestWindow(3);
		}
	}

	public static void flushDirtyRects() {
		// A pending full redraw resets layer 0's scroll instead of repainting, and the queued
		// rectangles are not flushed in this call.
		if (GameState.skipDirty) {
			resetRenderState();
			GameState.skipDirty = false;
			return;
		}
		if ((GameState.dirtyCount <= 0) | (GameState.dirtyRects == null))
			return;
		int clipx1, clipy1, clipx2, clipy2;
		int clip2;
		for (int rect = 0; rect < GameState.dirtyCount; rect++) {
			// A width of -1 marks a rectangle already merged into an earlier one.
			if (GameState.dirtyRects[rect][2] == -1)
				continue;
			clipx1 = GameState.dirtyRects[rect][0];
			clipy1 = GameState.dirtyRects[rect][1];
			clipx2 = GameState.dirtyRects[rect][2] + clipx1;
			clipy2 = GameState.dirtyRects[rect][3] + clipy1;
			clipx1 = clipx1 < 0 ? 0 : clipx1;
			clipy1 = clipy1 < 0 ? 0 : clipy1;
			for (int rect2 = rect + 1; rect2 < GameState.dirtyCount; rect2++) {
				clip2 = rect;
				if (GameState.dirtyRects[rect][2] == -1)
					continue;
				int clipx1_2 = GameState.dirtyRects[clip2][0], clipy1_2 = GameState.dirtyRects[clip2][1], clipx2_2 = GameState.dirtyRects[clip2][2]
						+ clipx1_2, clipy2_2 = GameState.dirtyRects[clip2][3]
						+ clipy1_2;
				clipx1_2 = clipx1_2 < 0 ? 0 : clipx1_2;
				clipy1_2 = clipy1_2 < 0 ? 0 : clipy1_2;
				if (MathResourceUtil.rectsOverlap(clipx1, clipy1, clipx2,
						clipy2, clipx1_2, clipy1_2, clipx2_2,
						clipy2_2)) {
					// Expanding the first rectangle
					if (clipx1_2 < clipx1)
						clipx1 = clipx1_2;
					if (clipy1_2 < clipy1)
						clipy1 = clipy1_2;
					if (clipx2_2 > clipx2)
						clipx2 = clipx2_2;
					if (clipy2_2 > clipy2)
						clipy2 = clipy2_2;
					GameState.dirtyRects[clip2][2] = (-1);
				}
			}
			// Request a repaint of the rectangle
			World.markRegion(0, clipx1, clipy1, clipx2 - clipx1, clipy2
					- clipy1);
		}
		// Closes the queue again. ensureSpriteQueue must reopen it before new rectangles are
		// accepted.
		GameState.dirtyCount = ((-1));
	}

	static boolean redrawOverlap(Actor sprite1) {
		boolean needRedraw = false;
		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;
		GameState.tmpRect = GameState.tmpRect != null ? GameState.tmpRect
				: new int[4];

		needRedraw = false;
		for (int j = 0; j < GameState.visibleCount; j++) {
			Actor s = GameState.visibleSprites[j];
			// tmpRect is cleared before each intersection test. The clip is restored to the full
			// 320x240 screen after each partial redraw.
			for (int i = 0; i < GameState.tmpRect.length; i++)
				GameState.tmpRect[i] = 0;
			if (Util.intersect(s.bounds, sprite1.bounds,
					GameState.tmpRect)) {
				clipX = GameState.tmpRect[0];
				clipY = GameState.tmpRect[1];
				clipW = GameState.tmpRect[2];
				clipH = GameState.tmpRect[3];
				GameLoopCanvas.setClipRectAuto(GameLoopCanvas.currentGraphics,
						GameState.tmpRect[0],
						GameState.tmpRect[1],
						GameState.tmpRect[2],
						GameState.tmpRect[3]);
				sprite1.refresh();
				GameLoopCanvas.setClipRectAuto(GameLoopCanvas.currentGraphics, 0,
						0, 320, 240);
				needRedraw = true;
			}
		}
		if (needRedraw) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the quest in the specified slot is not active yet and there is room for another
	 * active quest.
	 * 
	 * @param index
	 *            the slot of the quest
	 */
	static boolean canAddQuest(int index) {
		// The active list holds at most 10 slots, the size of activeGroup.
		if (GameState.groupCount >= 10)
			return false;

		for (int i = 0; i < GameState.groupCount; i++) {
			if (GameState.activeGroup[i] == index)
				return false;
		}
		return true;
	}

	/**
	 * Removes the specified slot from the list of active quests.
	 * 
	 * @return true if the slot was in the list
	 */
	static boolean removeActiveQuest(int index) {
		int found = -1;
		for (int i = 0; i < GameState.groupCount; i++) {
			if (GameState.activeGroup[i] == index)
				found = i;
		}
		if (found >= 0) {
			// Shifts the later slots down so the list stays in order without gaps.
			for (int j = found + 1; j < GameState.groupCount; j++) {
				GameState.activeGroup[j - 1] = GameState.activeGroup[j];
			}
			GameState.groupCount--;
			return true;
		}
		return false;
	}

	/**
	 * Hands out the rewards of the specified quest.
	 * 
	 * @param qid
	 *            the id of the quest
	 */
	static void giveQuestItems(int qid) {
		SpriteData recQ = GameState.getRecord(10, qid);
		if (recQ.getInt(8) > 0)
			PlayerData.addReward(0, recQ.getInt(8));
		if (recQ.getInt(10) > 0)
			PlayerData.addReward(2, recQ.getInt(10));
		if (Game.bonusCurrencyEnabled && recQ.getInt(11) > 0)
			PlayerData.addReward(5, recQ.getInt(11));
		Game.logItemEvent(619, recQ);
	}

	static boolean isInsideMap(int ex, int ey) {
		return 0 <= ex && ex < Game.gridWidth
				&& 0 <= ey && ey < Game.gridHeight;
	}

	static int findFreeShortSlot() {
		for (int i = 0; i < GameState.assets.length; i++) {
			if (GameState.assets[i] == null)
				return i;
		}
		return -1;
	}

	/**
	 * Puts the quest in the specified slot into state 4, resets the progress of its conditions and
	 * fills in the progress that is already reached.
	 * 
	 * @param index
	 *            an int representing the slot of the quest in <code>questRecords</code>
	 */
	static void resetQuestProgress(int index) {
		setQuestState(getQuestId(index), 4);
		// Progress [6..8] is cleared before refilling. setProgressValue then sees 0 as the old
		// value and calls progressQuest for counts already at the goal.
		GameState.questRecords[index][3 + 3] = 0;
		GameState.questRecords[index][3 + 4] = 0;
		GameState.questRecords[index][3 + 5] = 0;

		for (int i = 0; i < GameState.questRecords[index][3 + 33]; i++) {
			GameState.questRecords[index][3 + i] = 4;
			SpriteData action = GameState.getRecord(11, GameState.questRecords[index][3 + 6 + i]);
			int type = action.getInt(2);
			switch (type) {
			case 14:
			case 74:
			case 83:
				// Stops scanning units once the condition reaches state 5.
				for (int j = 0; (GameState.questRecords[index][3 + i] < 5)
						&& (j < Game.units.length); j++) {
					Unit m = Game.units[j];
					if (m == null || !m.isReady())
						continue;
					if (type == 74 && m.getProgress() < 3) {
					} else if (type == 83
							&& m.getStock() < 4) {
					} else {
						if (canTriggerQuest(index, i, m.template, m))
							triggerQuestEvent(type, index, i, m, 1);
					}
				}
				break;
			case 34:
			case 35:
			case 37:
			case 36:
			case 69:
			case 47:
				if (mapCodeToKind(type) > -1)
					setProgressValue(index, i,
							PlayerData.getActionCount(mapCodeToKind(type)));
				break;
			case 38:
				if (mapTypeIndex(action.getInt(2)) > -1) {
					setProgressValue(index, i,
							GameState.globalCounters[mapTypeIndex(action.getInt(2))]);
				}
				break;
			case 66:
				// Progress is scrollLimit minus 4, never below 0. For example, scrollLimit 6 gives
				// 2 and 3 gives 0.
				setProgressValue(index, i,
						0 > (GameState.scrollLimit - 4) ? 0
								: (GameState.scrollLimit - 4));
				break;
			}
		}
	}

	static boolean fitsInMap(int ex, int ey, int w, int h) {
		return 0 <= ex && (ex + w) <= Game.gridWidth
				&& 0 <= ey && (ey + h) <= Game.gridHeight;
	}

	/**
	 * Updates the actors of kinds 2 and 3 that changed (or all of them when <code>fire</code> is
	 * set) and reports whether any of them produced a result.
	 */
	static boolean anyItemChanged(boolean fire, boolean ice) {
		boolean r = false;

		if (Game.objects != null) {
			for (int i = 0; i < Game.objects.length; i++) {
				if (Game.objects[i] != null
						&& (Game.objects[i].isChanged() || fire)) {
					// Only kinds 2 and 3 are handled. ice selects grantItem or claimMatchingItem,
					// otherwise tryCollect or collectItem.
					switch (Game.objects[i].kind) {
					case 2:
						if (ice) {
							r |= (Game.objects[i].grantItem());
						} else {
							r |= (Game.objects[i].tryCollect());
						}
						break;
					case 3:
						Object o = null;
						SpriteData m;
						if (ice) {
							m = Game.objects[i].claimMatchingItem();
						} else {
							m = Game.objects[i].collectItem();
						}
						r |= (m != null);
						break;
					}
				}
			}
		}
		return r;
	}

	/**
	 * Moves the quest in the specified slot to the pending list with state 5 and removes it from the
	 * active quests.
	 * 
	 * @param index
	 *            an int representing the slot of the quest
	 */
	static void releaseSection(int index) {
		int id = getQuestId(index);
		// The countdown of 500 and state 5 are set only when the slot fits into pendingEvents (10
		// entries). The quest leaves the active list either way. updateQuests subtracts
		// GameLoopCanvas.frameMs on each call; at 50 per call the reward window opens after 10
		// calls.
		if (Util.addEntry(GameState.pendingEvents, index)) {
			setQuestState(id, 5);
			GameState.questRecords[index][2] = 500;
		}
		if (removeActiveQuest(index)) {
		}
	}

	static int getCurrentQuestId() {
		return getQuestId(GameState.currentQuest);
	}

	/**
	 * Initializes the quest tables and registers the initial quests.
	 */
	static void initQuestSystem() {
		SpriteData[] entrys = PlayerData.loadTable(10);
		// The status table holds 210 quest ids, and table entries past that are ignored. Every
		// group is seeded with status 0, so later setQuestStatusEntry calls find existing rows.
		GameState.maxRecords = (210);
		GameState.statusTable = new int[GameState.maxRecords][2];
		for (int i = 0; i < (GameState.statusTable.length); i++) {
			GameState.statusTable[i][0] = -1;
			GameState.statusTable[i][1] = -1;
		}
		GameState.questRecords = new int[GameState.maxRecords][];
		for (int i = 0; i < (GameState.maxRecords) && i < entrys.length; i++) {
			SpriteData record = entrys[i];
			if (record == null)
				continue;
			setQuestStatusEntry(record.group, 0);
		}

		// Quests 214..219 are registered only for init states -1, 0 and 1.
		if (GameState.initState >= -1 && GameState.initState <= 1) {
			registerQuest(getQuestInfo(214));
			registerQuest(getQuestInfo(215));
			registerQuest(getQuestInfo(216));
			registerQuest(getQuestInfo(217));
			registerQuest(getQuestInfo(218));
			registerQuest(getQuestInfo(219));
		}
		// These reset after registration. The active list and pendingEvents hold 10 slots and
		// pendingSlots holds 100; -1 marks an empty entry in each.
		GameState.groupCount = (0);
		GameState.currentQuest = (-1);
		GameState.startupDone = (false);
		GameState.pendingSlots = new int[100];
		for (int i = 0; i < (GameState.pendingSlots.length); i++)
			GameState.pendingSlots[i] = (-1);
		GameState.activeGroup = new int[10];
		for (int i = 0; i < (GameState.activeGroup.length); i++) {
			GameState.activeGroup[i] = (-1);
		}
		GameState.pendingEvents = new int[10];
		for (int i = 0; i < (GameState.pendingEvents.length); i++)
			GameState.pendingEvents[i] = (-1);
	}

	static void setCollisionBitsRaw(int rx, int ry, int w, int h, int flag) {
		// Same clamping as setCollisionBits, but the bits are set instead of cleared.
		int right = (rx + w < Game.gridWidth ? rx + w : Game.gridWidth);
		int bottom = (ry + h < Game.gridHeight ? ry + h : Game.gridHeight);
		rx = 0 > rx ? 0 : rx;
		ry = 0 > ry ? 0 : ry;

		for (int x = rx; x < right; x++) {
			for (int y = ry; y < bottom; y++) {
				int f = getCollisionFlags(x, y);
				f |= flag;
				GameState.tileFlags[tileIndex(x, y)] = (byte) f;
			}
		}
	}

	/**
	 * Stores the status of a quest in the status table, reusing its entry or taking the first free
	 * one.
	 * 
	 * @param uniquq
	 *            the id of the quest
	 * @param value
	 *            the status to store
	 */
	static void setQuestStatusEntry(int uniquq, int value) {
		int index = -1;
		// The loop keeps the first free (-1) row but goes on looking for an existing row for the
		// id, which wins. When the id is missing and no row is free, nothing is stored.
		for (int i = 0; i < (GameState.statusTable.length); i++) {
			if ((GameState.statusTable[i][0]) == uniquq) {
				index = i;
				break;
			} else if ((GameState.statusTable[i][0]) == -1 && index == -1) {
				index = i;
			}
		}
		if (index > -1) {
			GameState.statusTable[index][0] = (uniquq);
			GameState.statusTable[index][1] = (value);
		}
	}

	static boolean addActiveQuest(int index) {
		// The result of canAddQuest is not used here and the slot is appended unconditionally, so
		// callers check it first, as activateQuestIfReady does.
		canAddQuest(index);
		GameState.activeGroup[GameState.groupCount] = (index);
		GameState.groupCount++;
		return true;
	}

	/**
	 * Sets the progress of a quest condition, capped at the condition's goal. When the goal is
	 * reached by this call the condition is marked as reached; when the progress drops below the
	 * goal again the condition is reset.
	 * 
	 * @param index
	 *            an int representing the slot of the quest in <code>questRecords</code>
	 * @param i
	 *            an int representing the index of the condition
	 * @param val
	 *            an int representing the new progress of the condition
	 */
	static void setProgressValue(int index, int i, int val) {
		SpriteData action = GameState.getRecord(11, GameState.questRecords[index][3 + 6 + i]);
		// This compares against the old stored progress before it is overwritten. So progressQuest
		// runs only on the call that crosses the goal (action field 3) upward, and markProgress
		// only on the one that drops below it. For example, goal 10, stored 8 and val 12 call
		// progressQuest and store 10.
		if (GameState.questRecords[index][3 + 3 + i] < action.getInt(3)
				&& val >= action.getInt(3)) {
			progressQuest(index, i, null, null);
		} else if (GameState.questRecords[index][3 + 3 + i] >= action.getInt(3)
				&& val < action.getInt(3))
			markProgress(index, i);
		// Stored progress never exceeds the goal.
		GameState.questRecords[index][3 + 3 + i] = ((val < action.getInt(3)) ? val
				: action.getInt(3));
	}

	static boolean fillMapBits(int width, int height, byte[] data, int startX, int startY,
			int goalX, int goalY, int rangeX, int rangeY, int mode, int maxNodes) {
		GameState.tileMap.setBlockMask(maxNodes);
		// With ranges, the search is limited to a box around the start clipped to the map. Start 5
		// with range 3 gives columns 2 to 8, width 6. Ranges below 0 search without a box.
		if ((rangeX >= 0) && (rangeY >= 0)) {
			int fromX = 0 > startX - rangeX ? 0
					: startX - rangeX;
			int fromY = 0 > startY - rangeY ? 0
					: startY - rangeY;
			int toX = (Game.gridWidth < (startX + rangeX) ? Game.gridWidth
					: startX + rangeX);
			int toY = (Game.gridHeight < (startY + rangeY) ? Game.gridHeight
					: startY + rangeY);

			GameState.tileMap
					.searchWithin(startX, startY, mode, goalX, goalY, fromX, fromY, toX - fromX, toY
							- fromY);
		} else {
			GameState.tileMap.search(startX, startY, mode, goalX, goalY);
		}
		// True when the search yields at least one node.
		if (GameState.tileMap.getNodeCount() <= 0)
			return false;
		return true;
	}

	static int[] pickRandomRecord() {
		int k = 20, x;
		boolean found = false;
		int[] q = null;
		while (!found) {
			// Makes at most 20 attempts. A negative spawn area stops at once, and null means no
			// point was found.
			k--;
			x = World.pickSpawnArea(true);
			if (x < 0)
				break;
			int[] tempQ = World.findSpawnPoint(x, true);
			if (tempQ != null) {
				q = tempQ;
				found = true;
				break;
			}
			if (k <= 0)
				break;
		}
		return q;
	}

	static Unit resumeSprite(Unit h) {
		if (h.isBusy())
			return null;
		// Uses the same saved position as suspendSprite. restartSprite restores it and clears
		// flag2 135, which includes the 128 set here.
		GameState.savedX = h.posX;
		GameState.savedY = h.posY;
		h.updateSprite(false);
		h.setMoveMode(3);
		h.layer = (3);
		h.addFlag2(128);
		h.suspend();
		Audio.playSound(16, false);
		return h;
	}

	static boolean canInteract(int[] attacker, int[] spr) {
		switch (attacker[1]) {
		case 87:
		case 86:
		case 85:
		case 63:
		case 62:
		case 61:
		case 60:
		case 59:
		case 20:
		case 19:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case -8:
		case -6:
		case -4:
			// For these action types, the queued action is replaced when it is of type 0 or 1. For
			// the listed unit types it is replaced when the unit at spr[6] is gone or its action
			// code is neither -1 nor -4. Other queued types are kept.
			switch (spr[1]) {
			case 0:
			case 1:
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 59:
			case 63:
				if (spr[6] >= 0) {
					Unit mobile = Game.units[spr[6]];
					return (mobile == null
							|| mobile.actionCode() != -1
							&& mobile.actionCode() != -4);
				}
				break;
			default:
				return false;
			}
			return true;
		case 1:
			// Type 1 replaces only another type 1.
			switch (spr[1]) {
			case 1:
				return true;
			default:
				return false;
			}
		}
		return false;
	}

	static void applyEvent(Unit sprite, int moveValue) {
		GameState.moveUnit(sprite, moveValue, 0, 0);
	}

	static void moveSprite(Unit ms, int ex, int ey, boolean uncolWarp,
			boolean warpReset) {
		// The warp flag applies only with warpReset: 10000, or 11000 when uncolWarp is also set
		// and the template type is 3. Otherwise the unit's state is used.
		int warpFlag = warpReset ? 10000 : ms.state;

		Unit wh = ms.partner;

		if (uncolWarp) {
			if (ms.getKindCost() != -100) {
				ms.addFlag2(16);
			}
			if (ms.template.getInt(1) == 3)
				warpFlag = 11000;
		} else {
			// move the partner along
			if ((Game.screen == 2)
					&& (ms.kind3 == 1) && (wh != null))
				moveSprite(wh, ex, ey, false, false);
		}

		ms.clearFlag2(135);
		if (warpReset) {
			ms.reset(ex,
					ey, warpFlag, false);
		} else {
			ms.setPosition(ex, ey);
			if (ms.overlay != null)
				ms.overlay.syncToOwner();
			ms.updateSprite(true);
		}

		ms.layer = (Unit
				.hasCost(ms));
		ms.resume();
		if (wh != null)
			ms.setPartner(wh);

	}

	static String getProgressText(int ix) {
		SpriteData qe = GameState
				.getRecord(11, GameState.questRecords[GameState.currentQuest][9 + ix]);
		String s = MenuScreenController.formatPair(GameState.questRecords[GameState.currentQuest][6 + ix] < qe.getInt(3) ? GameState.questRecords[GameState.currentQuest][6 + ix] : qe.getInt(3), qe.getInt(3));
		// Goals above 999 put the part after '/' on a new line. The progress shown is capped at
		// the goal.
		if (qe.getInt(3) > 999) {
			s = ("" + s.substring(0, s.indexOf('/') + 1) + ("" + "" + "\n" + ""
					+ s.substring(s.indexOf('/') + 1) + ""));
		}
		return s;
	}

	/**
	 * Triggers the event of the specified record with a count of 1.
	 * 
	 * @param type
	 *            the event type
	 * @param ev
	 *            the record of the event
	 * @param sprite
	 *            the unit causing the event
	 */
	public static void triggerEvent(int type, SpriteData ev, Unit sprite) {
		GameState.triggerRecordEvent(type, ev, sprite, 1);
	}

	static void dismissNotice(int qType, String key) {
		GameState.clearNotice(qType);
	}

	static SpriteData completeQuestStep() {
		int q = GameState.questRecords[GameState.currentQuest][0];
		// q and recQ are read before removeQuest nulls the slot, so the returned record still
		// describes the finished quest.
		SpriteData recQ = GameState.getRecord(10, q);
		boolean repeat = false;
		giveQuestItems(q);
		if (repeat)
			setQuestState(q, 6);
		else {
			removeQuest(q);
		}
		return recQ;
	}

	static int getQuestState(int index) {
		for (int i = 0; i < (GameState.statusTable.length); i++) {
			if ((GameState.statusTable[i][0]) == index)
				return GameState.statusTable[i][1];
		}
		// Returns -1 for a quest not in the status table.
		return -1;
	}

	static void fillRectBits(int rx, int ry, int w, int h, int flag) {
		// Same clamping, but the tile flags are replaced by flag, not combined.
		int right = (rx + w < Game.gridWidth ? rx + w : Game.gridWidth);
		int bottom = (ry + h < Game.gridHeight ? ry + h : Game.gridHeight);
		rx = 0 > rx ? 0 : rx;
		ry = 0 > ry ? 0 : ry;

		for (int x = rx; x < right; x++) {
			for (int y = ry; y < bottom; y++) {
				GameState.tileFlags[tileIndex(x, y)] = (byte) flag;
			}
		}
	}

	static void resetCounters() {
		GameState.timerA = (0);
		GameState.timerB = (0);
		GameState.levelFloor = (10);
	}

	static void buildMapMask(int width, int height, int mode, byte[] data) {
		Game.gridWidth = width;
		Game.gridHeight = height;

		GameState.tileFlags = new byte[(width + 1) * (height + 1)]; // マップ座標バッファ

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int f = 0;

				// Minigame type 1 flags every tile with bit 4.
				if (Game.minigameType == 1) {
					f |= 4;
				}
				GameState.tileFlags[tileIndex(j, i)] = (byte) f;
			}
		}
		GameState.tileMap.setup(Game.gridWidth, Game.gridHeight, GameState.tileFlags, 10, 14,
				0, 8);
	}

	// ---- worldA: the members the rest of the game calls QuestManager by ----

	// Text of the string id (section << 12 | index) of the loaded text sections.
	static String getString(int id) {
		return RecordStoreStrings.getString(id);
	}

	// The map point (pixels) lies on a tile of the map that no building, walker, monster or the player holds.
	static boolean isWalkable(int x, int y) {
		return isTileInBounds(x, y)
				&& !hasCollisionFlag(GameLogic.screenToTileCol(x, y), GameLogic.screenToRow(x, y), 94);
	}

	// The unit leaves the map (sold): the actions queued on it are dropped.
	static void releaseUnit(Unit unit) {
		for (int i = 0; i < GameState.pendingActions.length; i++) {
			if (GameState.pendingActions[i] != null && getSpriteForRecord(GameState.pendingActions[i]) == unit) {
				GameState.pendingActions[i] = null;
			}
		}
		unit.owner = null;
	}

	// The player confirms the window of the current quest: an offered or accepted quest starts, a quest
	// whose objectives are all reached pays its rewards and ends, a running one's window just closes.
	static void startCurrentQuest(boolean soon) {
		int state = GameState.questRecords[GameState.currentQuest][1];
		// States below 4 are offered or accepted. State 5 is completed and waiting in
		// pendingEvents.
		if (state < 4) {
			startQuest();
		} else if (state == 5) {
			// paid from its own window: the reward window it waits for (updateQuests) is not needed
			Util.removeEntry(GameState.pendingEvents, GameState.currentQuest);
			finishAfterQuest(soon);
			finishQuestDialog();
		} else {
			World.setMessageMode(0);
			World.closeMessage(0);
		}
	}
}
