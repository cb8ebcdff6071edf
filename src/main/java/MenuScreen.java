/*
 * Static callbacks for a family of menu screens: each update routine walks a layout's rows (short
 * arrays read by index, such as 1 and 2 for position and 5 and 6 for size), each draw routine
 * switches on the row index to choose what is painted, and each handle routine turns
 * Game.keyAction into a button id and acts on it. The routines share no fields of their own; they
 * work through Game's static state, such as menuSelection slots, cursor, submenuOpen, dialogType,
 * rollView, stage, audioFlags and rewardState. A key handler usually changes that state first, and
 * the next update and draw passes show it through Gui visibility and parameter writes. Some flows
 * depend on that order: setDialogType must be called before the confirm screen that
 * handleGateAction and drawMenuText read, and updateTimers must advance stage before
 * drawRowElement moves actors for it. Handlers return true when they consume the input and false
 * when the key should fall through.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
	/**
	 * Gives layout 50's rows i and i2 opposite visibility values: with z, row i gets 0 and row i2
	 * gets 3, and without z the two are swapped. handleSlotAction uses it on the pairs 8/11 and
	 * 17/20 to show which booster cannot be afforded.
	 */
	static void setPairVisible(boolean z, int i, int i2)
	{
		if (z)
		{
			Gui.setVisibility(50, i, 0);
			Gui.setVisibility(50, i2, 3);
		}
		else
		{
			Gui.setVisibility(50, i, 3);
			Gui.setVisibility(50, i2, 0);
		}
	}

	/**
	 * A null layout does nothing; otherwise every row goes through applyRowAt, whose single
	 * default branch hands it to Gui.updateElement with layout -1 and the same teh.
	 */
	static void applyRows(short[][] el, int teh)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			applyRowAt(row, el[row], teh);
	}

	static void applyRowAt(int row, short[] e, int teh)
	{
		switch (row)
		{
		default:
			Gui.updateElement(-1, e, teh);
			break;
		}
	}

	/**
	 * Reads the bar geometry from layout row el[8]: param 5 becomes both hudBarWidth and
	 * barMaxWidth, and params 1 and 2 become barX and barY. updateDeltaScroll later scales
	 * barMaxWidth and falls back to hudBarWidth, and handleFlagAction writes hudBarWidth back into
	 * row 8.
	 */
	static void updateHudValues(short[][] el)
	{
		Game.hudBarWidth = Game.getParam(el[8], 5);
		// Booster 1060, the one handleSaveAction consumes, makes layout 52 row 1 show value 19 in
		// param 7; any other booster gives 18.
		if (Game.activeBooster == 1060)
			Gui.setParam(52, 1, 7, 19);
		else
			Gui.setParam(52, 1, 7, 18);
		Game.barMaxWidth = Game.getParam(el[8], 5);
		Game.barX = Game.getParam(el[8], 1);
		// barPrevX starts equal to barX, so the first comparison of the two sees no movement.
		Game.barPrevX = Game.barX;
		Game.barY = Game.getParam(el[8], 2);
		Game.submenuOpen = false;
	}

	/**
	 * Draws one loot column for one item. Column 0 is the item's icon and column 1 is its stack
	 * count as text; other columns draw nothing. drawGrid calls it for each (item, column) pair.
	 */
	static void drawItemSlot(Graphics g, int row, int col, int dx, int dy, short[] e, SpriteData Item, int count)
	{
		if (MenuScreen.isHidden(col))
			return;

		switch (col)
		{
		case 0:
			// The frame shown is one past the item's field 5, so an item with field 5 equal to 3
			// shows frame 4.
			Game.setElementFrame(row, e, Item.getField(5) + 1, -1);
			Gui.drawElement(g, row, dx, dy, e);
			break;
		case 1:
			Gui.drawText(g, row, dx, dy, e, "" + count);
			break;
		default:
			break;
		}
	}

	/**
	 * Chooses what a row shows from btype. Most cases format a number from focusedObject or the
	 * bonus tables and draw it as the element's text, while 21 and 31 draw the template sprite
	 * inside the element's box. Unknown types draw the element unchanged.
	 */
	static void drawEntryByType(Graphics g, int row, int btype, int dx, int dy, short[] e, boolean renew)
	{
		String text;

		switch (btype)
		{
		case 7:
			Game.drawElementValue(g, row, dx, dy, e, Game.statusValue, renew);
			break;
		case 14:
			text = GameState.formatNumber(Game.focusedObject.priceOf());
			Game.drawElementText(g, row, dx, dy, e, text, renew);
			break;
		case 16:
			text = GameState.formatNumber(Game.focusedObject.getCost());
			Game.drawElementText(g, row, dx, dy, e, text, renew);
			break;
		case 20:
			// Shows progress as "have/need" with the first value capped at the cost: stats[8]
			// equal to 30 against a cost of 50 gives formatPair(30, 50), and 80 against 50 gives
			// formatPair(50, 50).
			text = MenuScreenController.formatPair(Game.stats[8] < Game.focusedObject.getCost() ? Game.stats[8] : Game.focusedObject.getCost(), Game.focusedObject.getCost());
			Game.drawElementText(g, row, dx, dy, e, text, renew);
			break;
		case 21:
		case 31:
			// Template entries 3 and 4 give the sprite and frame, which are fitted into the
			// element's box e[1], e[2], e[5], e[6] in absolute coordinates; dx and dy are not
			// added here.
			GameState.drawSpriteInBox(g, Game.focusedObject.template.get(3), Game.focusedObject.template.get(4), e[1], e[2], e[5], e[6], false);
			break;
		case 23:
			text = GameState.formatNumber(Game.bonusValues[0]);
			Game.drawElementText(g, row, dx, dy, e, text, renew);
			break;
		case 25:
			text = GameState.formatNumber(Game.bonusValues[1]);
			Game.drawElementText(g, row, dx, dy, e, text, renew);
			break;
		case 27:
			text = GameState.formatNumber(Game.bonusValues[2]);
			Game.drawElementText(g, row, dx, dy, e, text, renew);
			break;
		case 33:
			text = GameState.formatNumber(Game.bonusCounts[0]);
			Game.drawElementText(g, row, dx, dy, e, text, renew);
			break;
		case 35:
			text = GameState.formatNumber(Game.bonusCounts[1]);
			Game.drawElementText(g, row, dx, dy, e, text, renew);
			break;
		case 37:
			text = GameState.formatNumber(Game.bonusCounts[2]);
			Game.drawElementText(g, row, dx, dy, e, text, renew);
			break;
		default:
			Game.drawElement(g, row, dx, dy, e, renew);
			break;
		}
	}

	/**
	 * Runs the list screen that lists items for slot 1. Up and down move the cursor through
	 * listOrder, select adds or removes the item under the cursor, and back saves and leaves. Any
	 * key other than -1 returns true, even one no case handles, except back while pendingIndex is
	 * set.
	 */
	static boolean handleListNavigation(int menu, int col, int dtype, short[][] e, int teh, boolean renew)
	{
		int handled = 1;
		int row;

		if (Game.keyAction != -1)
		{
			switch (Game.keyAction)
			{
			case 1:
				// Moving up from the last entry first moves layout 56 row 19 (param 2) up by one
				// rowHeight; case 4 moves it back down when stepping onto the last entry from the
				// one before.
				if (Game.cursor == Game.listOrder.length - 1)
				{
					row = Game.getParam(Game.layouts[56][19], 2);
					Game.setParam(Game.layouts[56][19], 2, row - Game.rowHeight);
				}
				// At the top the cursor is clamped to 0 and the move sound is skipped. On screen 9
				// the sound is skipped for every move.
				if (--Game.cursor < 0)
				{
					Game.cursor = 0;
					break;
				}
				if (Game.screen != 9)
					Gui.playSound(16, false);
				break;
			case 4:
				if (Game.cursor == Game.listOrder.length - 2)
				{
					row = Game.getParam(Game.layouts[56][19], 2);
					Game.setParam(Game.layouts[56][19], 2, row + Game.rowHeight);
				}
				if (++Game.cursor > Game.listOrder.length - 1)
				{
					// The clamp casts to byte, so the list holds at most 128 entries before the
					// index would wrap.
					Game.cursor = (byte)(Game.listOrder.length - 1);
					break;
				}
				if (Game.screen != 9)
					Gui.playSound(16, false);
				break;
			case 5:
			{
				// While lockFlags[1] is set, select closes screen 1 and does not touch the slot.
				if (Game.lockFlags[1])
				{
					Gui.closeScreen(1);
					return true;
				}
				// Entry ids are 1272 plus the listOrder value, in table 11; drawRowsList reads the
				// same base.
				SpriteData t = Game.lookup(11, 1272 + Game.listOrder[Game.cursor]);
				// Slots are scanned in order and the first deciding slot wins. An empty slot adds
				// t through Profile.addItem and logs event 91. A slot already holding t removes
				// it. A slot holding another item is skipped.
				for (int i = 0; i < Game.slotItems[1].length; i++)
				{
					if (Game.slotItems[1][i] == null)
					{
						if (Game.screen != 9)
							Gui.playSound(11, false);
						Profile.addItem(1, t);
						Game.logItemEvent(91, t);
						break;
					}
					if (Game.slotItems[1][i] != t)
						continue;
					if (Game.screen != 9)
						Gui.playSound(10, false);
					Profile.removeItem(1, i);
					break;
				}
				// When slot 1 ends up holding two items, Profile.onSlotsFull runs. drawRowsList
				// row 18 shows add markers only while the count is below 2.
				if (Profile.itemCount(1) == 2)
					Profile.onSlotsFull();
				break;
			}
			case 6:
				// With a pending index set, back is left unhandled and false tells the caller to
				// pass it on.
				if (Game.pendingIndex != -1)
					return false;
				if (Game.screen != 9 && Game.cursor == Game.listOrder.length - 1)
				{
					row = Game.getParam(Game.layouts[56][19], 2);
					Game.setParam(Game.layouts[56][19], 2, row - Game.rowHeight);
				}
				Gui.playSound(10, false);
				// The game is saved before switching to mode 0 and game state 0, so the list
				// change is stored even if the next state does not save.
				Game.saveGame();
				States.setMode(0);
				States.setGameState(0);
				break;
			default:
				break;
			}

			// The list scrolls one rowHeight per cursor step. With rowHeight 24 and cursor 3,
			// listScroll becomes -72. On the last entry listScroll keeps its last value, so the
			// final row does not scroll the list further.
			if (Game.cursor < Game.listOrder.length - 1)
				Game.listScroll = -(Game.cursor * Game.rowHeight);
			return true;
		}
		return false;
	}

	/**
	 * Runs the two-offer panel on layout 47. menuSelection[15] moves between buttons 12 and 14
	 * with left and right, select hands the chosen index to handleBuyAction, and back leaves.
	 * DebugConsole key 19 leaves at once, before any other key is read.
	 */
	static boolean handleBackAction(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		if (DebugConsole.currentKey() != -1 && DebugConsole.isKeyPressed(19))
		{
			Gui.playSound(10, false);
			States.setMode(0);
			States.setGameState(0);
			return true;
		}

		boolean done = false;
		int tform = -1;
		boolean menu = true;

		if (Game.keyAction != -1)
		{
			switch (Game.keyAction)
			{
			case 2:
				// adjustIndex keeps the selection within 12..14; the last argument is true here
				// and for the move right.
				Game.menuSelection[15] = GameState.adjustIndex((byte)15, (byte)12, (byte)14, false, true);
				done = true;
				break;
			case 3:
				Game.menuSelection[15] = GameState.adjustIndex((byte)15, (byte)12, (byte)14, true, true);
				done = true;
				break;
			case 6:
				tform = 8;
				done = true;
				break;
			case 7:
				// Select maps button 12..14 to offer index 0..2. Value 84 in param 7 of row 9 +
				// index is what applyRowsStatic writes when its test fails, and then done stays
				// false.
				Game.selectedIndex = Game.menuSelection[15] - 12;
				Game.hoverIndex = Game.menuSelection[15];
				tform = 6;
				if (Gui.getParam(47, 9 + Game.selectedIndex, 7) != 84)
					done = true;
				break;
			default:
				break;
			}
			// Any key marks the screen for redraw, even one that changed nothing.
			Game.needsRedraw = true;
		}

		// Both indices are rebuilt from menuSelection[15] on every call, so button 13 gives
		// hoverIndex and selectedIndex 1, replacing what case 7 set.
		Game.hoverIndex = Game.menuSelection[15] - 12;
		Game.selectedIndex = Game.hoverIndex;
		switch (tform)
		{
		case 8:
			if (done)
			{
				if (menu)
				{
					Gui.playSound(10, false);
					States.setMode(0);
					States.setGameState(0);
				}
				return true;
			}
		case 6:
			if (done)
			{
				// Buying goes through handleBuyAction, which checks the price itself and may
				// switch state or open the currency panel.
				if (menu)
					handleBuyAction(Game.selectedIndex);
				return true;
			}
		case 12:
		case 13:
		case 14:
		{
			int row = tform - 12;
			if (done)
			{
				if (menu)
				{
					if (Game.selectedIndex == row)
						handleBuyAction(Game.selectedIndex);
					else if (Game.hoverIndex == row)
						Game.selectedIndex = row;
				}
				else
					Game.hoverIndex = row;
				return true;
			}
			if (Game.hoverIndex == row)
				Game.hoverIndex = -1;
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Moves the reveal sequence through stages 0 to 5 on stageTimer and then updates the rows.
	 * Stage 0 goes to 1 with 750, stage 1 goes to 2 with 500, and stage 2 either goes straight to
	 * 4 with 300 or spawns an effect as stage 3. Stage 3 starts the effect animation and goes to
	 * 4. Stage 4 ends in stage 5, where spawning begins.
	 */
	static void updateTimers(short[][] el, int teh)
	{
		if (null == el)
			return;
		// The timer is reduced only while positive and may go past zero (for example 20 - 33 =
		// -13). Every test below uses <= 0.
		if (Game.stageTimer > 0)
			Game.stageTimer -= teh;
		switch (Game.stage)
		{
		case 0:
			if (Game.stageTimer <= 0)
			{
				Game.stage = 1;
				Game.stageTimer = 750;
			}
			break;
		case 1:
			if (Game.stageTimer <= 0)
			{
				Game.stage = 2;
				Game.stageTimer = 500;
			}
			break;
		case 2:
			if (Game.stageTimer <= 0)
			{
				// Option row 0 skips the effect and waits 300 before stage 4. Rows 1 and 2 spawn
				// effect 45 at the centre of the 320x240 screen and play sound 28.
				if (slotIndexToRow(Game.chosenOption) == 0)
				{
					Game.stage = 4;
					Game.stageTimer = 300;
					break;
				}
				Game.stage = 3;
				Game.activeEffect = Effects.spawn(Actor.toWorldX(160), Actor.toWorldY(120), 45, 0, 0, 1, 2);
				Gui.playSound(28, false);
			}
			break;
		case 3:
			// Stage 3 lasts one call: it starts the effect's animation and sets 300 for stage 4
			// right away.
			Util.playAnimation(Game.activeEffect.animation, 3);
			Game.stage = 4;
			Game.stageTimer = 300;
			break;
		case 4:
			if (Game.stageTimer <= 0)
			{
				// The chosen option sets the spawn cadence of stage 5 through setStageTimers;
				// option 2 spawns every 150.
				setStageTimers(slotIndexToRow(Game.chosenOption));
				Game.stage = 5;
				// Reward field 3 picks the fanfare: a value of 0 or more goes through
				// Actor.soundFor, and -1 or below plays sound 15.
				int cmdTier = Game.rewardRecord.getField(3);
				if (cmdTier > -1)
					Gui.playSound(Actor.soundFor(cmdTier), false);
				else
					Gui.playSound(15, false);
			}
			break;
		default:
			break;
		}

		// The effect is stepped after the stage logic on every call and dropped once its animation
		// finishes; drawRowElement row 16 draws it while it is not null.
		if (Game.activeEffect != null)
		{
			Game.activeEffect.update(teh);
			if (Game.activeEffect.animation.isFinished())
				Game.activeEffect = null;
		}

		// Each row then goes through updateTimerRow, where row 3 runs the spawner in stage 5.
		for (int row = 0; row < el.length; row++)
			updateTimerRow(row, el[row], teh);
	}

	/**
	 * Handles only select: the switch value is fixed at 13, so the default branch is not reached.
	 * Select plays sound 11, clears the selection icon, goes to homeState and disarms the potion;
	 * any other key returns false.
	 */
	static boolean handleCancelAction(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		int button = 13;
		boolean done = Game.keyAction == 5;
		boolean menu = true;

		switch (button)
		{
		case 13:
			if (done)
			{
				if (menu)
				{
					Gui.playSound(11, false);
					// clearSelectionIcon sets layout 51 row 4 params 7 and 5 to -1, and
					// drawSubItem case 4 then stops drawing that icon.
					clearSelectionIcon(Game.layouts[51]);
					Flow.goTo(1, Game.homeState);
					Game.potionArmed = false;
				}
				return true;
			}
			break;
		default:
			if (done)
				return true;
			break;
		}
		return false;
	}

	/**
	 * Sends every row to Gui.updateElement with layout -1; updateDefaultRows uses it for every
	 * row.
	 */
	static void applyRowDefault(int row, short[] e, int teh)
	{
		switch (row)
		{
		default:
			Gui.updateElement(-1, e, teh);
			break;
		}
	}

	/**
	 * slideIndex steps by one and wraps to 0 as soon as it reaches the length of any group, so the
	 * shortest group sets the cycle: lengths 3, 5 and 4 give 0, 1, 2, 0. drawStatusRows then reads
	 * slides[group][slideIndex] for all three groups.
	 */
	static void advanceSlideIndex()
	{
		Game.slideIndex++;
		for (int group = 0; group < Game.slides.length; group++)
			if (Game.slideIndex >= Game.slides[group].length)
				Game.slideIndex = 0;
	}

	/**
	 * Syncs the option icons to audioFlags, resets focus, and sets selection row 0 with its
	 * highlight (el[4] param 11 = 1). This is the state handleToggle shows when menuSelection[20]
	 * is 0.
	 */
	static void resetDefaults(short[][] el)
	{
		syncMenuFlags();
		Gui.resetFocus();
		el[4][11] = 1;
		Game.menuSelection[20] = 0;
	}

	/**
	 * Sets bit value 2 of audioFlags to dpad and keeps bit value 1: 1 with dpad gives 3, and 3
	 * without dpad gives 1. Values outside 0..3 stay as they are.
	 */
	static void toggleState(boolean dpad)
	{
		boolean menu = false;
		int previous = Game.audioFlags;

		switch (Game.audioFlags)
		{
		case 0:
			Game.audioFlags = dpad ? 2 : 0;
			if (Game.audioFlags == 2)
				menu = true;
			break;
		case 1:
			Game.audioFlags = dpad ? 3 : 1;
			if (Game.audioFlags == 3)
				menu = true;
			break;
		case 2:
			Game.audioFlags = dpad ? 2 : 0;
			break;
		case 3:
			Game.audioFlags = dpad ? 3 : 1;
			break;
		default:
			break;
		}

		// applySettings runs only when the value changed. Sound 50 plays only when bit 2 was just
		// turned on from 0 or 1.
		if (Game.audioFlags != previous)
			Game.applySettings();
		if (menu)
			Gui.playSound(50, false);
	}

	/**
	 * When the canvas asks for an update, pending input is flushed and, unless the tutorial is
	 * running, the game leaves for mode 2 and menu state 9. The rows still update through
	 * updateGateRow afterwards.
	 */
	static void updateAll(short[][] el, int teh)
	{
		if (null == el)
			return;
		if (GameLoopCanvas.needsUpdate)
		{
			Game.flushInput();
			if (!Game.tutorialActive)
			{
				States.setMode(2);
				States.setMenuState(9);
			}
		}
		for (int row = 0; row < el.length; row++)
			updateGateRow(row, el[row], teh);
	}

	/**
	 * Clears pendingRefresh once Resources reports it is done, then updates rows; row 4 takes
	 * element state 2 while the current slot holds no items and 0 otherwise.
	 */
	static void checkPendingFlag(short[][] el, int teh)
	{
		if (null == el)
			return;
		if (Game.pendingRefresh && Resources.isDone())
			Game.pendingRefresh = false;
		for (int row = 0; row < el.length; row++)
			updateSlotRow(row, el[row], teh);
	}

	/**
	 * Draws the dialog layer. When layer 0 is active, dialogType picks what is drawn underneath:
	 * background 3, menu layouts 24, 38 or 39, or layout 65 through drawPanelsAlt. An overlay
	 * texture is then tiled over the whole 320x240 screen. Text rows are drawn only when that
	 * happened or the canvas asked for an update.
	 */
	static void drawPanels(Graphics g, int the_i, int cx, int cy, short[][] el)
	{
		if (null == el)
			return;

		boolean flag = false;

		if (Gui.isLayerActive(0))
		{
			Gui.resetFocus();
			flag = true;
			switch (Game.dialogType)
			{
			case 1:
			case 2:
				States.drawBackground(3);
				ProfilerRenderer.cacheTexture(-1275061178);
				ProfilerRenderer.drawTiledRegion(g, 0, 0, 320, 240);
				break;
			case 3:
			case 5:
			case 8:
				Audio.paintMenu(g, 24, cx, cy, Game.layouts[24]);
				ProfilerRenderer.cacheTexture(-1275061178);
				ProfilerRenderer.drawTiledRegion(g, 0, 0, 320, 240);
				break;
			case 4:
				drawPanelsAlt(g, 65, cx, cy, Game.layouts[65]);
				ProfilerRenderer.cacheTexture(-1275061178);
				ProfilerRenderer.drawTiledRegion(g, 0, 0, 320, 240);
				break;
			case 6:
				Audio.paintMenu(g, 38, cx, cy, Game.layouts[38]);
				ProfilerRenderer.cacheTexture(-1275061178);
				ProfilerRenderer.drawTiledRegion(g, 0, 0, 320, 240);
				break;
			case 7:
				Audio.paintMenu(g, 39, cx, cy, Game.layouts[39]);
				ProfilerRenderer.cacheTexture(-1275061178);
				ProfilerRenderer.drawTiledRegion(g, 0, 0, 320, 240);
				break;
			default:
				break;
			}
		}

		if (flag || GameLoopCanvas.needsUpdate)
			for (int row = 0; row < el.length; row++)
				drawMenuText(g, the_i, row, cx, cy, el[row]);
		// The clip goes back to the full screen so a clip set by a row does not carry into later
		// drawing.
		GraphicsHelper.setClip(0, 0, 320, 240);
		// The dirty flags are cleared only on a normal pass; redrawScreen sets offscreenDraw while
		// it draws so that its pass leaves them set.
		if (!Game.offscreenDraw)
		{
			Gui.setDirty(0, false);
			Gui.setDirty(1, false);
		}
	}

	/**
	 * Draws fixed labels by column. Columns 3, 5 and 9 are text elements, while 6/10 and 7/11 draw
	 * the element and then texts 35 and 36 at e[1], e[2] in font 0 with palette 0.
	 */
	static void drawSpecialItem(Graphics g, int row, int col, int dx, int dy, short[] e, boolean renew)
	{
		switch (col)
		{
		case 3:
			Game.drawElementText(g, row, dx, dy, e, Text.get(33), renew);
			break;
		case 5:
			Game.drawElementText(g, row, dx, dy, e, Text.get(104), renew);
			break;
		case 6:
			Game.drawElement(g, row, dx, dy, e, renew);
			Game.sprites[Gui.fontIndex(0)].setPalette(0);
			Game.sprites[Gui.fontIndex(0)].drawString(g, Text.get(35), e[1], e[2], 3);
			break;
		case 7:
			Game.drawElement(g, row, dx, dy, e, renew);
			Game.sprites[Gui.fontIndex(0)].setPalette(0);
			Game.sprites[Gui.fontIndex(0)].drawString(g, Text.get(36), e[1], e[2], 3);
			break;
		case 9:
			Game.drawElementText(g, row, dx, dy, e, Text.get(37), renew);
			break;
		case 10:
			Game.drawElement(g, row, dx, dy, e, renew);
			Game.sprites[Gui.fontIndex(0)].setPalette(0);
			Game.sprites[Gui.fontIndex(0)].drawString(g, Text.get(35), e[1], e[2], 3);
			break;
		case 11:
			Game.drawElement(g, row, dx, dy, e, renew);
			Game.sprites[Gui.fontIndex(0)].setPalette(0);
			Game.sprites[Gui.fontIndex(0)].drawString(g, Text.get(36), e[1], e[2], 3);
			break;
		default:
			Game.drawElement(g, row, dx, dy, e, renew);
			break;
		}
	}

	/**
	 * Drives the reward reveal by stage. During stages 0–3 only rows 0, 2 and 16 (isSpecialRow)
	 * are handled. Row 2 fades in during stage 0, and row 16 moves the main actor and the actors
	 * according to stageTimer. From stage 4 on, every row is drawn.
	 */
	static void drawRowElement(Graphics g, int row, int caps, int cx, int cy, short[] e)
	{
		if (Game.stage == 0 || Game.stage == 1 || Game.stage == 2 || Game.stage == 3)
			if (!isSpecialRow(caps))
				return;
		switch (caps)
		{
		case 0:
			States.drawBackground(3);
			break;
		case 2:
			if (Game.stage == 0)
			{
				short finalAlpha = e[10];
				// The fill colour is built from RGB parts e[7], e[8] and e[9]. Its alpha comes
				// from Util.scale with elapsed time 1500 - stageTimer out of 1500 and end alpha
				// e[10].
				ProfilerRenderer.cacheTexture(Util.color(Util.scale(1500 - Game.stageTimer, 1500, finalAlpha), e[7], e[8], e[9]));
				ProfilerRenderer.drawTiledRegion(g, e[1] + cx, e[2] + cy, e[5], e[6]);
				break;
			}
			Gui.drawElement(g, row, cx, cy, e);
			break;
		case 3:
			// At stage 5 the type-51 effects that spawnTimerAction creates are hidden while this
			// row is drawn.
			if (Game.stage == 5)
				hideBossFlags();
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			break;
		case 9:
			Gui.drawText(g, row, cx, cy, e, Text.get(1081));
			break;
		case 12:
			if (Game.rewardRecord != null)
				Gui.drawText(g, row, cx, cy, e, buildLabel(Game.rewardRecord));
			break;
		case 13:
			Gui.drawText(g, row, cx, cy, e, Text.get(1082));
			break;
		case 15:
			if (Game.rewardRecord != null)
				drawRecordAt(Game.rewardRecord, e[1], e[2], e[5], e[6], true);
			break;
		case 16:
			switch (Game.stage)
			{
			case 0:
			{
				int desiredBaseX = 0;
				int desiredBaseY = 0;
				// Stage 0: each actor moves from where it stands now toward its target. The step
				// is Util.scale of elapsed 1500 - stageTimer over 1500 applied to the remaining
				// distance. The main actor's target is the centre of the element; e[1] = 100 and
				// e[5] = 40 give x 120.
				int baseX = Actor.toScreenX(Game.mainActor.posX);
				int baseY = Actor.toScreenY(Game.mainActor.posY);
				int finalX = e[1] + e[5] / 2;
				int finalY = e[2] + e[6] / 2;
				int deltaX = Util.scale(1500 - Game.stageTimer, 1500, finalX - baseX);
				int deltaY = Util.scale(1500 - Game.stageTimer, 1500, finalY - baseY);
				Game.mainActor.setPosition(baseX + deltaX, baseY + deltaY);
				int desiredX = 0;
				int desiredY = 0;
				for (int i = 0; i < Game.actors.length; i++)
				{
					int actorX = Actor.toScreenX(Game.actors[i].posX);
					int actorY = Actor.toScreenY(Game.actors[i].posY);
					int stepX = Util.scale(1500 - Game.stageTimer, 1500, Game.actorTargets[i][0] - actorX);
					int stepY = Util.scale(1500 - Game.stageTimer, 1500, Game.actorTargets[i][1] - actorY);
					Game.actors[i].setPosition(actorX + stepX, actorY + stepY);
				}
				return;
			}
			case 1:
			{
				// Stage 1 places every actor exactly on its target, so any remainder from stage 0
				// is removed.
				int centerX = e[1] + e[5] / 2;
				int centerY = e[2] + e[6] / 2;
				Game.mainActor.setPosition(centerX, centerY);
				for (int i = 0; i < Game.actors.length; i++)
					Game.actors[i].setPosition(Game.actorTargets[i][0], Game.actorTargets[i][1]);
				return;
			}
			case 2:
			{
				int centerX = e[1] + e[5] / 2;
				int centerY = e[2] + e[6] / 2;
				// Stage 2: the alpha comes from Util.scale of the remaining stageTimer out of 500
				// and 255. It is applied through feature 12, which is enabled only around the main
				// actor's setPosition call.
				int alpha = Util.scale(Game.stageTimer, 500, 255);
				GameLoopCanvas.enableFeature(12, false);
				Blend.setAlpha(12, 1, alpha);
				Game.mainActor.setPosition(centerX, centerY);
				GameLoopCanvas.disableFeature(12, false);

				int desiredBaseX = 0;
				int desiredBaseY = 0;
				int deltaX = 0;
				int deltaY = 0;
				// The actors now move from their stage-1 targets toward the centre of layout 57
				// row 15, using elapsed 500 - stageTimer.
				short finalX = Game.layouts[57][15][1];
				short finalY = Game.layouts[57][15][2];
				short finalWidth = Game.layouts[57][15][5];
				short finalHeight = Game.layouts[57][15][6];
				int finalCenterX = finalX + finalWidth / 2;
				int finalCenterY = finalY + finalHeight / 2;
				for (int i = 0; i < Game.actors.length; i++)
				{
					desiredBaseX = Game.actorTargets[i][0];
					desiredBaseY = Game.actorTargets[i][1];
					deltaX = Util.scale(500 - Game.stageTimer, 500, finalCenterX - desiredBaseX);
					deltaY = Util.scale(500 - Game.stageTimer, 500, finalCenterY - desiredBaseY);
					Game.actors[i].setPosition(desiredBaseX + deltaX, desiredBaseY + deltaY);
				}
				return;
			}
			default:
				// From stage 4 on, the only thing drawn here is the active effect, if updateTimers
				// has not dropped it yet.
				if (Game.activeEffect != null)
					Game.activeEffect.draw();
				return;
			}
		default:
			Gui.drawElement(g, row, cx, cy, e);
			break;
		}
	}

	/**
	 * Updates rows, with rows 2–5 left alone, then marks layer 0 dirty on a redraw or canvas
	 * update, and layer 1 dirty while layer 0 is active.
	 */
	static void updateAlt(short[][] el, int teh)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			updateAltRow(row, el[row], teh);
		if (Game.needsRedraw || GameLoopCanvas.needsUpdate)
			Gui.setDirty(0, true);
		if (Gui.isLayerActive(0))
			Gui.setDirty(1, true);
	}

	/**
	 * Maps selection 0..2 to 1..3 when dpad is true and to 5..7 when it is false; any other
	 * selection gives -1.
	 */
	static int selectStateIndex(int selected, boolean dpad)
	{
		switch (selected)
		{
		case 0:
			return dpad ? 1 : 5;
		case 1:
			return dpad ? 2 : 6;
		case 2:
			return dpad ? 3 : 7;
		}
		return -1;
	}

	/**
	 * Input is flushed on a canvas update even when el is null, because the flush comes before the
	 * null check.
	 */
	static void updateBanner(short[][] el, int teh)
	{
		if (GameLoopCanvas.needsUpdate)
			Game.flushInput();
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			updateBannerRow(row, el[row], teh);
		if (Game.needsRedraw || GameLoopCanvas.needsUpdate)
			Gui.setDirty(0, true);
		if (Gui.isLayerActive(1))
			Gui.setDirty(1, true);
	}

	/**
	 * Rows 7, 9, 10 and 11 are skipped here because drawSubItem row 8 draws them once for each
	 * reward entry.
	 */
	static void drawRows(Graphics g, int the_i, int ihnd, int iacc, short[][] el)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
		{
			if (row == 7 || row == 9 || row == 10 || row == 11)
				continue;
			drawSubItem(g, the_i, row, ihnd, iacc, el[row], el);
		}
	}

	/**
	 * Clears params 5 and 7 of layout 53 row 10 to -1.
	 */
	static void setupDefaults(short[][] el)
	{
		Gui.setParam(53, 10, 5, -1);
		Gui.setParam(53, 10, 7, -1);
	}

	/**
	 * Sets up the area menu (layout 46). The reward state starts at 3 if the area's reward is
	 * pending and 0 otherwise, and the row 17 animation is reset. The rest depends on whether
	 * currentSlot is below slotBase. The submenu closes and the cursor is put at 2.
	 */
	static void rebuildMenuItems()
	{
		setRewardState(Profile.isRewardPending(Game.areaIndex) ? 3 : 0);
		Gui.setAnimation(46, 17, -1, 1);
		// Below slotBase the listed rows are hidden (value 0) and row 16 param 10 becomes 0.
		if (Game.currentSlot < Game.slotBase)
		{
			for (int row = 0; row < 21; row++)
				switch (row)
				{
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 7:
				case 8:
				case 9:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 17:
					Gui.setVisibility(46, row, 0);
					break;
				default:
					break;
				}
			Gui.setParam(46, 16, 10, 0);
		}
		else
		{
			for (int row = 0; row < 21; row++)
			{
				switch (row)
				{
				// Rows 9 and 13 are hidden while area 1 is locked. Once it is unlocked they fall
				// through and are shown like the rows listed after them.
				case 9:
				case 13:
					if (!Profile.isAreaUnlocked(1))
					{
						Gui.setVisibility(46, row, 0);
						break;
					}
				case 1:
				case 2:
				case 3:
				case 4:
				case 7:
				case 8:
				case 11:
				case 12:
				case 14:
				case 15:
					Gui.setVisibility(46, row, 3);
					break;
				default:
					break;
				}
				// The level record comes from table 9 at slotIds[currentSlot - slotBase]; with
				// slotBase 2 and currentSlot 3 it is slotIds[1]. Its fields 5 and 3 go into row
				// 3's params 7 and 9.
				SpriteData level = Game.lookup(9, Game.slotIds[Game.currentSlot - Game.slotBase]);
				Gui.setParam(46, 3, 7, level.getField(5));
				Gui.setParam(46, 3, 9, level.getField(3));
			}
			Gui.setParam(46, 16, 10, 1);
		}
		Game.submenuOpen = false;
		Game.cursor = 2;
	}

	static void updateMenuCountRow(int row, short[] e, int teh)
	{
		switch (row)
		{
		default:
			Gui.updateElement(-1, e, teh);
			break;
		}
	}

	/**
	 * Rows 2–5 are not passed to Gui.updateElement; every other row is.
	 */
	static void updateAltRow(int row, short[] e, int teh)
	{
		switch (row)
		{
		case 2:
		case 3:
		case 4:
		case 5:
			break;
		default:
			Gui.updateElement(-1, e, teh);
			break;
		}
	}

	/**
	 * Copies focusedObject's three stats into param 11 of rows 2, 3 and 5.
	 */
	static void applyStats(short[][] el)
	{
		Game.setParam(el[2], 11, Game.focusedObject.getFirstStat());
		Game.setParam(el[3], 11, Game.focusedObject.getSecondStat());
		Game.setParam(el[5], 11, Game.focusedObject.getThirdStat());
	}

	/**
	 * Prepares the roll screen: normal roll view, the three slide groups, and the look of roll
	 * button 9 (layout 58). In free mode it picks roll mode 1 and puts the selection on option 1.
	 */
	static void initScreen(short[][] el)
	{
		Game.prepareScreen(true);
		Game.rollView = 0;
		Game.slides = new SpriteData[3][];
		Game.slides[0] = GameController.findEntities(0, -1);
		Game.slides[1] = GameController.findEntities(1, -1);
		Game.slides[2] = GameController.findEntities(2, -1);
		Game.slideIndex = 0;
		if (Game.timerEnabled)
		{
			// With the timer on, button 9 gets visibility 3 and value 4 when a free roll is
			// available or stats[rollCosts[0][0]] covers rollCosts[0][1]. Otherwise it gets
			// visibility 2 and value 7, which drawStatusRows row 28 checks.
			Game.freeRoll = Flow.isFreeRollAvailable();
			if (Game.freeRoll)
			{
				Gui.setVisibility(58, 9, 3);
				Gui.setParam(58, 9, 7, 4);
			}
			else if (Game.stats[Game.rollCosts[0][0]] >= Game.rollCosts[0][1])
			{
				Gui.setVisibility(58, 9, 3);
				Gui.setParam(58, 9, 7, 4);
			}
			else
			{
				Gui.setVisibility(58, 9, 2);
				Gui.setParam(58, 9, 7, 7);
			}
		}
		else
		{
			Game.freeRoll = false;
			Gui.setVisibility(58, 9, 3);
			Gui.setParam(58, 9, 7, 4);
		}
		Gui.resetFocus();
		if (Game.freeMode)
			Flow.setRollMode(1);
		if (Game.freeMode)
			Game.menuSelection[16] = 1;
		else
			Game.menuSelection[16] = 0;
	}

	/**
	 * Runs the booster choice before a round. Left and right step menuSelection[7] across buttons
	 * 2, 7 and 14. Select starts the round with the booster tied to that button, provided the
	 * player owns one. lockFlags[17] makes it ignore input entirely.
	 */
	static boolean handleSlotAction(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		if (Game.lockFlags[17])
			return false;
		if (Game.tutorialActive)
		{
			int offset = iacc + Game.tutorialOffset;
		}
		boolean done = false;
		byte button = -1;
		boolean menu = true;

		if (Game.keyAction != -1)
		{
			switch (Game.keyAction)
			{
			// The step size lets left go 14 to 7 (step 7, since 14 > 10) and 7 to 2 (step 5).
			// Right goes 2 to 7 (7 is not > 10, so 5) and 7 to 14 (7 + 5 = 12 > 10, so 7).
			case 2:
				if (!Game.tutorialActive)
				{
					int delta = 5;
					if (Game.menuSelection[7] > 10)
						delta = 7;
					Game.menuSelection[7] = Game.stepSelection((byte)7, (byte)2, (byte)14, false, true, delta);
				}
				break;
			case 3:
				if (!Game.tutorialActive)
				{
					int delta = 5;
					if (Game.menuSelection[7] + delta > 10)
						delta = 7;
					Game.menuSelection[7] = Game.stepSelection((byte)7, (byte)2, (byte)14, true, true, delta);
				}
				break;
			case 5:
				// At tutorial step 0, select advances the tutorial and closes screen 1 without
				// starting a round.
				if (Game.tutorialActive && Game.tutorialStep == 0)
				{
					Gui.playSound(11, false);
					Game.setTutorial(Game.tutorialStep + 1, null);
					Gui.closeScreen(1);
					break;
				}
				if (Game.tutorialStep != 0)
				{
					button = Game.menuSelection[7];
					done = true;
				}
				break;
			default:
				break;
			}
		}

		// Util.syncSelection runs after the key with slot 7, on every call.
		Util.syncSelection(the_i, (byte)7);
		switch (button)
		{
		case 2:
		case 7:
		case 14:
			if (done)
			{
				if (menu)
				{
					// The booster index is the position of the button in boosterButtons. If no
					// entry matches, selectedBooster keeps its previous value.
					for (int slotIdx = 0; slotIdx < Game.boosterButtons.length; slotIdx++)
					{
						if (button == Game.boosterButtons[slotIdx])
						{
							Game.selectedBooster = slotIdx;
							break;
						}
					}
					// Booster 0 needs no item. Any other booster with no items plays sound 19 and
					// marks the missing one through setPairVisible, returning true without
					// starting.
					if (Game.selectedBooster != 0 && Profile.getItemCount(Game.boosterIds[Game.selectedBooster]) <= 0)
					{
						Gui.playSound(19, false);
						switch (button)
						{
						case 7:
							setPairVisible(true, 8, 11);
							setPairVisible(false, 17, 20);
							return true;
						case 14:
							setPairVisible(false, 8, 11);
							setPairVisible(true, 17, 20);
							return true;
						default:
							return true;
						}
					}
					Gui.playSound(11, false);
					// Starts the round, then takes one booster item if one was chosen.
					Flow.startRound();
					if (Game.selectedBooster > 0)
						Profile.consumeItem(Game.boosterIds[Game.selectedBooster], 1);
					// Lives come from 12 divided by the booster's stat 1, so 3 gives 4 lives and 2
					// gives 6; livesLeft starts full.
					Game.livesTotal = 12 / Game.boosterStats[Game.selectedBooster][1];
					Game.livesLeft = Game.livesTotal;
					States.setMode(3);
					GameLogic2.setPhase(2);
					// Both warning pairs are reset before leaving for mode 3 and phase 2.
					setPairVisible(false, 8, 11);
					setPairVisible(false, 17, 20);
					return true;
				}
				return true;
			}
			break;
		default:
			if (done)
				return true;
			break;
		}

		return false;
	}

	/**
	 * Draws HUD values by column: the counter in row 3, a row of life icons in row 6, and the
	 * counts of the two potions in rows 11 and 13 through text 1067.
	 */
	static void drawCounter(Graphics g, int row, int col, int dx, int dy, short[] e)
	{
		String text;

		switch (col)
		{
		case 3:
			text = "" + Game.counters[3];
			Gui.drawText(g, row, dx, dy, e, text);
			break;
		case 6:
		{
			if (Flow.isLocked(col))
				break;
			int frameW = Game.sprites[27].frameWidth(1);
			Game.sprites[27].frameHeight(1);
			int step = Game.sprites[27].frameWidth(1) + 1;
			// The icons are centred on the element and spaced frameWidth + 1 apart. Icon k uses
			// frame 1 while k < livesLeft and frame 2 after that; livesTotal 4 and livesLeft 2
			// give two frame-1 icons followed by two frame-2 icons.
			int totalW = frameW * Game.livesTotal - 1;
			int startX = e[1] + e[5] / 2 - totalW / 2;
			int startY = e[2] + e[6] / 2;
			for (int k = 0; k < Game.livesTotal; k++)
			{
				if (k < Game.livesLeft)
					Game.sprites[27].drawFrame(g, 1, startX + dx + k * step, startY + dy, 0);
				else
					Game.sprites[27].drawFrame(g, 2, startX + dx + k * step, startY + dy, 0);
			}
			break;
		}
		case 11:
		{
			int ts = Profile.getItemCount(Game.potionIds[0]);
			text = RecordStoreStrings.replaceParam(Text.get(1067), GameState.formatNumber(ts));
			Gui.drawText(g, row, dx, dy, e, text);
			break;
		}
		case 13:
		{
			int ts = Profile.getItemCount(Game.potionIds[1]);
			text = RecordStoreStrings.replaceParam(Text.get(1067), GameState.formatNumber(ts));
			Gui.drawText(g, row, dx, dy, e, text);
			break;
		}
		default:
			Gui.drawElement(g, row, dx, dy, e);
			break;
		}
	}

	/**
	 * Sets bit value 1 of audioFlags to dpad and keeps bit value 2: 2 with dpad gives 3, and 1
	 * without dpad gives 0. Turning the bit on refreshes the UI and plays music 32; turning it off
	 * only refreshes.
	 */
	static void toggleMode(boolean dpad)
	{
		boolean renew = false;
		boolean done = false;
		int previous = Game.audioFlags;

		switch (Game.audioFlags)
		{
		case 0:
			Game.audioFlags = dpad ? 1 : 0;
			if (Game.audioFlags == 1)
				done = true;
			break;
		case 1:
			Game.audioFlags = dpad ? 1 : 0;
			if (Game.audioFlags == 0)
				renew = true;
			break;
		case 2:
			Game.audioFlags = dpad ? 3 : 2;
			if (Game.audioFlags == 3)
				done = true;
			break;
		case 3:
			Game.audioFlags = dpad ? 3 : 2;
			if (Game.audioFlags == 2)
				renew = true;
			break;
		default:
			break;
		}

		if (Game.audioFlags != previous)
			Game.applySettings();
		if (renew || done)
			Gui.refresh();
		if (done)
			Gui.playMusic(32, false);
	}

	/**
	 * Runs the roll screen. menuSelection[16] chooses roll option 0–2, select pays for that option
	 * and starts the game, back returns to mode 0, and keys 8 and 10 switch rollView. In free mode
	 * moving is disabled and back only plays its sound.
	 */
	static boolean handleSecondary(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		// DebugConsole key 19 leaves to mode 0 and clears its keys, except in free mode.
		if (DebugConsole.currentKey() != -1 && DebugConsole.isKeyPressed(19) && !Game.freeMode)
		{
			Gui.playSound(10, false);
			States.setMode(0);
			DebugConsole.clearKeys();
			return true;
		}
		int btn = -1;
		boolean done = false;
		boolean menu = true;

		if (Game.keyAction != -1)
		{
			switch (Game.keyAction)
			{
			// Left cycles the selection 1 → 2 → 0 and right cycles it 0 → 2 → 1; both do nothing
			// in the details view (rollView 2).
			case 2:
				if (!Game.freeMode)
				{
					if (Game.menuSelection[16] == 1 && Game.rollView != 2)
					{
						Gui.playSound(16, false);
						Game.menuSelection[16] = 2;
					}
					else if (Game.menuSelection[16] == 2 && Game.rollView != 2)
					{
						Gui.playSound(16, false);
						Game.menuSelection[16] = 0;
					}
				}
				break;
			case 3:
				if (!Game.freeMode)
				{
					if (Game.menuSelection[16] == 2 && Game.rollView != 2)
					{
						Gui.playSound(16, false);
						Game.menuSelection[16] = 1;
					}
					else if (Game.menuSelection[16] == 0 && Game.rollView != 2)
					{
						Gui.playSound(16, false);
						Game.menuSelection[16] = 2;
					}
				}
				break;
			case 5:
				// The selection becomes button 9–11. Option 0 needs a free roll or enough of
				// currency rollCosts[0][0]. Options 1 and 2 always set done here, because their
				// payment is checked further down.
				btn = Game.menuSelection[16] + 9;
				if (Game.freeRoll || Game.menuSelection[16] != 0 || Game.stats[Game.rollCosts[0][0]] >= Game.rollCosts[0][1])
					done = true;
				break;
			case 6:
				Gui.playSound(10, false);
				btn = 2;
				if (!Game.freeMode)
					done = true;
				break;
			case 8:
				btn = 39;
				done = true;
				break;
			case 10:
				btn = 37;
				done = true;
				break;
			default:
				break;
			}
		}

		switch (btn)
		{
		case 2:
			if (done)
			{
				if (menu)
					States.setMode(0);
				return true;
			}
			break;
		case 9:
		case 10:
		case 11:
			if (done && Game.rollView != 2)
			{
				if (menu)
				{
					int idx = -1;
					// rollButtons holds pairs of button id and option index. An unmatched button
					// leaves idx at -1, and the press is consumed without effect.
					for (int k = 0; k < Game.rollButtons.length; k++)
						if (btn == Game.rollButtons[k][0])
						{
							idx = Game.rollButtons[k][1];
							break;
						}
					if (idx != -1)
					{
						Game.chosenOption = idx;
						switch (idx)
						{
						// Option 0 either pays its cost or, for a free roll, resets the free-roll
						// timer, and it always reports track id 683.
						case 0:
							Game.logItemEvent(89, null);
							if (!Game.freeRoll)
								Inventory.add(Game.rollCosts[idx][0], -Game.rollCosts[idx][1]);
							else
								GameController.resetTimer(false);
							Session.track(683, 0, 0);
							break;
						// Option 1 logs event 90 and falls into option 2's payment code.
						case 1:
							Game.logItemEvent(90, null);
						case 2:
						{
							int cost = 0;
							if (!Game.freeMode)
							{
								// Outside free mode, a player short of the option's currency gets
								// the currency panel and nothing is paid or started.
								if (Inventory.getAmount(Game.rollCosts[idx][0]) < Game.rollCosts[idx][1])
								{
									MenuScreenController.initCurrencyPanel(1);
									return true;
								}
								cost = Game.rollCosts[idx][1];
								Inventory.add(Game.rollCosts[idx][0], -cost);
							}
							// The tracking id is 683 + idx, and the cost goes into the argument
							// that matches its currency. Option 2 costing 50 of currency 1 reports
							// track(685, -50, 0).
							switch (Game.rollCosts[idx][0])
							{
							case 0:
								Session.track(683 + idx, 0, -cost);
								break;
							case 1:
								Session.track(683 + idx, -cost, 0);
								break;
							default:
								break;
							}
							break;
						}
						default:
							break;
						}
						if (Game.chosenOption == 0)
							Flow.setAutoMode(false);
						if (!Game.freeMode)
							Gui.playSound(11, false);
						// The game is saved after paying and before Profile.startGame, so the
						// deducted cost is stored.
						Game.saveGame();
						Profile.startGame(2, 0);
					}
					return true;
				}
				return true;
			}
			break;
		case 29:
			if (done)
			{
				if (menu)
				{
					Gui.playSound(12, false);
					MenuScreenController.initCurrencyPanel(1);
				}
				return true;
			}
			break;
		case 36:
			if (done)
				return true;
			break;
		case 37:
			if (done)
			{
				if (menu)
				{
					Gui.playSound(25, false);
					// Button 37 switches between views 0 and 1; opening view 1 starts transition
					// phase 0, and closing it sets phase -1, which no transition case handles. The
					// screen is repainted at once through redrawScreen.
					Game.rollView = Game.rollView != 1 ? 1 : 0;
					if (Game.rollView == 1)
						setTransition(0);
					else
						setTransition(-1);
					redrawScreen(es);
				}
				return true;
			}
			break;
		case 39:
			if (done)
			{
				if (menu)
				{
					Gui.playSound(25, false);
					// Button 39 switches between views 0 and 2 with no transition.
					Game.rollView = Game.rollView != 2 ? 2 : 0;
					redrawScreen(es);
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
	 * The transition runs only in view 1, before the rows update, so updateRollRow and the draws
	 * see this call's alpha.
	 */
	static void updateList(short[][] el, int teh)
	{
		if (null == el)
			return;
		if (Game.rollView == 1)
			updateTransition(teh);
		for (int row = 0; row < el.length; row++)
			updateRollRow(row, el[row], teh);
		if (Game.needsRedraw || GameLoopCanvas.needsUpdate)
			Gui.setDirty(0, true);
	}

	/**
	 * Draws the reward summary by row. Row 8 lays out one icon group for each entity with points
	 * and calls itself for rows 7, 9, 10 and 11 of that group; the remaining rows are fixed texts
	 * or counters.
	 */
	static void drawSubItem(Graphics g, int the_i, int col, int dx, int dy, short[] es, short[][] el2)
	{
		String text;

		switch (col)
		{
		case 3:
			text = GameState.formatText(16385, true, false);
			Gui.drawText(g, the_i, dx, dy, es, text);
			break;
		case 4:
			// The selection icon is drawn only when layout 51 row 4 has both params 7 and 5 at 0
			// or above; clearSelectionIcon sets both to -1.
			if (Gui.getParam(51, 4, 7) > -1 && Gui.getParam(51, 4, 5) > -1)
				Gui.drawElement(g, the_i, dx, dy, es);
			break;
		case 6:
			text = "";
			// The text depends on pendingActions: 0 picks 16396, 1 or 2 picks 16395, and any other
			// value, negative ones included, picks 16394.
			if (Game.pendingActions == 0)
				text = Text.get(16396);
			else if (Game.pendingActions >= 1 && Game.pendingActions <= 2)
				text = Text.get(16395);
			else
				text = Text.get(16394);
			Gui.drawText(g, the_i, dx, dy, es, text);
			break;
		case 8:
		{
			int count = 0;
			for (int row = 0; row < Game.entityPoints.length; row++)
				if (Game.entityPoints[row] > 0)
					count++;
			short vm = Gui.getParam(51, 7, 5);
			short fm = Gui.getParam(51, 7, 7);
			int dw = Game.sprites[vm].frameWidth(fm);
			int centerX = es[1] + es[5] / 2;
			int centerY = es[2] + es[6] / 2;
			// The groups are centred around offset 0 with a 10-pixel gap. With count 3 and dw 20,
			// startX is -((60 + 20) / 2 - 10) = -30, and the groups sit at -30, 0 and 30.
			int startX = -((count * dw + 10 * (count - 1)) / 2 - dw / 2);
			Game.rewardCursor = 0;
			for (int row = 0; row < Game.entityPoints.length; row++)
				if (Game.entityPoints[row] > 0)
				{
					// rewardCursor is set before the four sub-rows are drawn, because rows 9, 10
					// and 11 read hand and entityPoints at that index.
					Game.rewardCursor = row;
					drawSubItem(g, the_i, 7, startX + dx, dy, el2[7], el2);
					drawSubItem(g, the_i, 9, startX + dx, dy + Layout.rewardIconOffset, el2[9], el2);
					drawSubItem(g, the_i, 10, startX + dx, dy, el2[10], el2);
					drawSubItem(g, the_i, 11, startX + dx, dy, el2[11], el2);
					startX += dw + 10;
				}
			break;
		}
		case 9:
			if (Game.hand[Game.rewardCursor] != null)
			{
				int ab = Game.hand[Game.rewardCursor].getField(3);
				int id = Game.hand[Game.rewardCursor].getField(5);
				// Frame 0 of animation field 5 on sheet field 3 is drawn at the element's left
				// edge, centred vertically.
				int rk = Game.sprites[ab].getFrame(id, 0);
				Game.sprites[ab].drawFrame(g, rk, es[1] + dx, es[2] + es[6] / 2 + dy, 0);
			}
			break;
		case 10:
			if (Game.hand[Game.rewardCursor] != null)
			{
				int amount = Game.entityPoints[Game.rewardCursor];
				text = RecordStoreStrings.replaceParam(Text.get(1067), GameState.formatNumber(amount));
				// The amount is drawn just right of the element's box and centred on its height.
				MenuRenderer.drawIconText(82, 15, text, true, es[1] + es[5] + dx, es[2] + es[6] / 2 + dy, Gui.fontIndex(es[7]), es[8], 10);
			}
			break;
		case 11:
			if (Game.hand[Game.rewardCursor] != null)
			{
				text = Text.get(Game.hand[Game.rewardCursor].getField(2));
				Gui.drawText(g, the_i, dx, dy, es, text);
			}
			break;
		case 12:
		{
			int centerX = es[1] + es[5] / 2;
			int centerY = es[2] + es[6] / 2;
			text = RecordStoreStrings.replaceParam(Text.get(1067), GameState.formatNumber(Game.counters[3]));
			MenuRenderer.drawIconText(10, 9, text, true, centerX + dx, centerY + dy, Gui.fontIndex(1), 0, 3);
			break;
		}
		case 14:
			text = Text.get(1073);
			Gui.drawText(g, the_i, dx, dy, es, text);
			break;
		default:
			Gui.drawElement(g, the_i, dx, dy, es);
			break;
		}
	}

	/**
	 * Marks a redraw and fade. Without touch mode and outside a quest it goes straight to the
	 * area's map in playState; otherwise it runs the loader at step 16 toward loadState after
	 * closing screen 24.
	 */
	static void startAction()
	{
		Game.needsRedraw = true;
		Game.fadeRequested = true;
		if (!States.isTouchMode() && !Game.questActive)
			Flow.goTo(Game.areaMapIds[Game.areaIndex], Game.playState);
		else
		{
			Game.loadStep = 16;
			Game.nextState = Game.loadState;
			Gui.closeScreen(24);
			GameState.setState(GameState.LOADING);
		}
	}

	/**
	 * Updates layout 46's rows, then moves the reward chest through its states: state 1 waits for
	 * the row 17 animation, state 2 waits until rewardEnd (3000 after entering it), and state 3
	 * waits until the area's reward is no longer pending before returning to 0.
	 */
	static void updateChoices(short[][] el, int teh)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			Gui.updateElement(46, el[row], teh);
		// rewardTimer moves forward by teh through GameState.currentTimeOffset before rewardEnd is
		// checked.
		Game.rewardTimer = GameState.currentTimeOffset(Game.rewardTimer, teh);
		switch (Game.rewardState)
		{
		case 1:
			if (Gui.isAnimationDone(46, 17))
				setRewardState(2);
			break;
		case 2:
			if (Game.rewardTimer >= Game.rewardEnd)
			{
				Gui.setAnimation(46, 17, 97, 1);
				setRewardState(3);
			}
			break;
		case 3:
			if (!Profile.isRewardPending(Game.areaIndex))
				setRewardState(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Lays loot items out in columns 32 pixels apart and stops at the first null entry in
	 * lootItems. Each item draws every layout row through drawItemSlot.
	 */
	static void drawGrid(Graphics g, int the_i, int ihnd, int iacc, short[][] el)
	{
		if (null == el)
			return;
		for (int row = 0; row < Game.lootItems.length && Game.lootItems[row] != null; row++)
			for (int col = 0; col < el.length; col++)
			{
				int cx = ihnd;
				int cy = iacc;
				cx += row * 32;
				drawItemSlot(g, the_i, col, cx, cy, el[col], Game.lootItems[row], Game.lootCounts[row]);
			}
	}

	static void updateRollRow(int row, short[] e, int teh)
	{
		switch (row)
		{
		case 9:
		case 10:
		case 11:
			// In views 0 and 1 the selected roll button gets value 21 + selection (21–23). The
			// others return to their resting values: 4 for row 9, 6 for row 10 and 5 for row 11.
			if (Game.rollView == 0 || Game.rollView == 1)
				if (Game.menuSelection[16] + 9 == row)
					Gui.setParam(58, row, 7, 21 + Game.menuSelection[16]);
				else
				{
					if (row == 9)
						Gui.setParam(58, row, 7, 4);
					else if (row == 10)
						Gui.setParam(58, row, 7, 6);
					else if (row == 11)
						Gui.setParam(58, row, 7, 5);
				}
			break;
		default:
			Gui.updateElement(-1, e, teh);
			break;
		}
	}

	/**
	 * Maps reward kinds 0–5 to six consecutive text ids starting at 18454; any other kind gives
	 * -1, and buildLabel then shows no text.
	 */
	static int resolveTextId(int cmd)
	{
		switch (cmd)
		{
		case 0:
			return 18454;
		case 1:
			return 18455;
		case 2:
			return 18456;
		case 3:
			return 18457;
		case 4:
			return 18458;
		case 5:
			return 18459;
		}
		return -1;
	}

	/**
	 * Runs the pause-style submenu on layout 52. Back opens or closes it, up and down switch
	 * between two entries, and select on entry 0 returns to menu 9 while entry 1 opens the dialog
	 * of type 2. A canvas update first refreshes row 8's width and switches to menu state 9.
	 */
	static boolean handleFlagAction(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		if (GameLoopCanvas.needsUpdate)
		{
			if (Game.levelData != null)
				Gui.setParam(the_i, 8, 5, Game.hudBarWidth);
			Gui.refresh();
			States.setMode(2);
			States.setMenuState(9);
		}
		int button = -1;
		boolean done = false;
		boolean menu = true;

		if (Game.keyAction == 6)
		{
			// The submenu does not toggle while both menuLocked and lockFlags[1] are set, but
			// sound 9 still plays; opening it puts the cursor on 0.
			if (!Game.menuLocked || !Game.lockFlags[1])
				Game.submenuOpen = !Game.submenuOpen;
			Gui.playSound(9, false);
			if (Game.submenuOpen)
				Game.cursor = 0;
		}
		else if (Game.keyAction == 5)
		{
			if (Game.submenuOpen)
			{
				if (Game.cursor == 0)
					button = 9;
				else
					button = 3;
				done = true;
			}
		}
		else if ((Game.keyAction == 1 || Game.keyAction == 4) && Game.submenuOpen)
		{
			// Cursor 0 moves to 1 only while optionLocked is clear; otherwise it goes back to 0,
			// so a locked option cannot be highlighted.
			if (Game.cursor == 0 && !Game.optionLocked)
				Game.cursor = 1;
			else
				Game.cursor = 0;
			Game.menuSelection[3] = GameState.adjustIndex((byte)3, (byte)0, Game.cursor, true, true);
		}

		// This runs every call: an open submenu shows rows 6 and 9 and puts the highlight (param
		// 11) on the cursor's row, while a closed one sets value 11 and hides rows 3, 6 and 9.
		if (Game.submenuOpen)
		{
			Gui.setVisibility(52, 6, 3);
			Gui.setVisibility(52, 9, 3);
			Gui.setParam(52, 5, 7, 354);
			if (Game.cursor == 0)
			{
				Game.layouts[52][6][11] = 0;
				Game.layouts[52][9][11] = 1;
			}
			else
			{
				Game.layouts[52][6][11] = 1;
				Game.layouts[52][9][11] = 0;
			}
		}
		else
		{
			Gui.setParam(52, 5, 7, 11);
			Gui.setVisibility(52, 3, 0);
			Gui.setVisibility(52, 6, 0);
			Gui.setVisibility(52, 9, 0);
		}

		switch (button)
		{
		case 3:
			if (done && !Game.optionLocked)
			{
				if (menu)
				{
					// With level data loaded, the level is restored and row 8 gets hudBarWidth
					// back before leaving.
					if (Game.levelData != null)
					{
						Flow.restoreLevel();
						Gui.setParam(the_i, 8, 5, Game.hudBarWidth);
					}
					Gui.playSound(11, false);
					// Dialog type 2 must be set before menu state 23 opens, because drawMenuText
					// and handleGateAction read it there.
					setDialogType(2);
					States.setMode(2);
					States.setMenuState(23);
				}
				return true;
			}
			break;
		case 9:
			if (done)
			{
				if (menu)
				{
					if (Game.levelData != null)
					{
						Flow.restoreLevel();
						Gui.setParam(the_i, 8, 5, Game.hudBarWidth);
					}
					Game.flushInput();
					Gui.playSound(12, false);
					States.setMode(2);
					States.setMenuState(9);
				}
				return true;
			}
			break;
		default:
			if (done)
				return true;
			break;
		}

		return false;
	}

	/**
	 * Fills the area with a fixed RGB colour whose alpha byte is transitionAlpha. Alpha 0 leaves
	 * the area clear, and 255 covers it fully once phase 1 completes.
	 */
	static void fillRect(int x, int y, int w, int h)
	{
		ProfilerRenderer.cacheTexture(Game.transitionAlpha << 24 | 0xEFFFEF);
		ProfilerRenderer.drawTiledRegion(GameLoopCanvas.currentGraphics, x, y, w, h);
	}

	static void drawFrames(Graphics g, int the_i, int ihnd, int iacc, short[][] el)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			drawRowAtIndex(g, the_i, row, ihnd, iacc, el[row]);
	}

	/**
	 * Row 3 runs the spawner only in stage 5 and skips the element update there; every other row
	 * updates normally.
	 */
	static void updateTimerRow(int row, short[] e, int teh)
	{
		switch (row)
		{
		case 3:
			if (Game.stage == 5)
				spawnTimerAction(teh);
			break;
		default:
			Gui.updateElement(-1, e, teh);
			break;
		}
	}

	/**
	 * Phase 0 holds for 2750 with alpha 0, phase 1 fades in over 1250 from 0, and phase 2 fades
	 * out over 1250 from 255. Any other value sets only transitionPhase.
	 */
	static void setTransition(int transition)
	{
		switch (transition)
		{
		case 0:
			Game.transitionTimer = 2750;
			Game.transitionAlpha = 0;
			break;
		case 1:
			Game.transitionTimer = 1250;
			Game.transitionAlpha = 0;
			break;
		case 2:
			Game.transitionTimer = 1250;
			Game.transitionAlpha = 255;
			break;
		}
		Game.transitionPhase = transition;
	}

	static void drawLists(Graphics g, int the_i, int ihnd, int iacc, short[][] el)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			drawDynamicRow(g, the_i, row, ihnd, iacc, el[row]);
	}

	/**
	 * Puts the 0x24 marker on one of rows 6 and 7 and on one of rows 10 and 11 of layout 66, taken
	 * from the two bits of audioFlags. Bit 2 clear marks row 6 and set marks row 7; bit 1 clear
	 * marks row 10 and set marks row 11. Unmarked rows get 4, so audioFlags 3 marks rows 7 and 11.
	 */
	static void syncMenuFlags()
	{
		int flag6 = 4;
		int flag7 = 4;
		int flag10 = 4;
		int flag11 = 4;

		switch (Game.audioFlags)
		{
		case 0:
			flag6 = 0x24;
			flag10 = 0x24;
			break;
		case 1:
			flag6 = 0x24;
			flag11 = 0x24;
			break;
		case 2:
			flag7 = 0x24;
			flag10 = 0x24;
			break;
		case 3:
			flag7 = 0x24;
			flag11 = 0x24;
			break;
		}

		// Each param is written only when it differs from the current value.
		if (Gui.getParam(66, 6, 7) != flag6)
			Gui.setParam(66, 6, 7, flag6);
		if (Gui.getParam(66, 7, 7) != flag7)
			Gui.setParam(66, 7, 7, flag7);
		if (Gui.getParam(66, 10, 7) != flag10)
			Gui.setParam(66, 10, 7, flag10);
		if (Gui.getParam(66, 11, 7) != flag11)
			Gui.setParam(66, 11, 7, flag11);
	}

	/**
	 * Runs the shop confirm screen for focusedObject. Select pays resource 8 and completes it, key
	 * 7 pays priceOf in currency 1, and back returns. Every path that leaves sets shopDirty and
	 * goes to game state 6.
	 */
	static boolean handleShopAction(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		if (DebugConsole.currentKey() != -1 && DebugConsole.isKeyPressed(19))
		{
			Gui.playSound(10, false);
			States.setMode(0);
			States.setGameState(6);
			return true;
		}
		boolean done = false;
		int btn = -1;
		boolean menu = true;

		switch (Game.keyAction)
		{
		case 5:
			btn = 9;
			// Select is accepted only when resource 8 covers getCost; otherwise btn 9 is left
			// without done and the call returns false.
			if (Inventory.getAmount(8) >= Game.focusedObject.getCost())
				done = true;
			break;
		case 6:
			btn = 4;
			done = true;
			break;
		case 7:
			btn = 11;
			done = true;
			break;
		default:
			break;
		}

		switch (btn)
		{
		case 4:
			if (done)
			{
				if (menu)
				{
					Game.shopDirty = true;
					Gui.playSound(10, false);
					States.setMode(0);
					States.setGameState(6);
				}
				return true;
			}
			break;
		case 9:
			if (done)
			{
				if (menu)
				{
					Game.shopDirty = true;
					Inventory.add(8, -Game.focusedObject.getCost());
					Game.focusedObject.complete();
					Gui.playSound(11, false);
					Game.saveGame();
					States.setMode(0);
					States.setGameState(6);
				}
				return true;
			}
			break;
		case 11:
			if (done)
			{
				if (menu)
				{
					// A shortfall in currency 1 opens the currency panel and stays on this screen;
					// the press still counts as handled.
					int fat = Game.focusedObject.priceOf();
					if (Inventory.getAmount(1) < fat)
					{
						Gui.playSound(12, false);
						MenuScreenController.initCurrencyPanel(1);
					}
					else
					{
						Game.shopDirty = true;
						Game.focusedObject.complete();
						Inventory.add(1, -fat);
						Gui.playSound(11, false);
						Game.saveGame();
						States.setMode(0);
						States.setGameState(6);
					}
				}
				return true;
			}
			break;
		default:
			if (done)
				return true;
			break;
		}

		return false;
	}

	/**
	 * Builds a reward caption. A record with field 5 above -1 uses the name of the item it points
	 * to; otherwise resolveTextId(field 3) gives a template filled with amount field 4. If neither
	 * gives an id the result is the empty string.
	 */
	static String buildLabel(SpriteData Item)
	{
		String text = "";
		if (Item.getField(5) > -1)
		{
			SpriteData item = Game.lookup(Item.getField(5), Item.getAt(0));
			if (item.getField(2) > -1)
				text = Text.get(item.getField(2));
		}
		else
		{
			int ts = Item.getField(3);
			int q = Item.getField(4);
			int id = resolveTextId(ts);
			if (id > -1)
				text = RecordStoreStrings.replaceParam(Text.get(id), "" + q);
		}
		return text;
	}

	/**
	 * Sets up the offer panel (layout 47). Hover and selection are cleared, the offer pair for
	 * offerType is loaded, and each offer's buy button is set through applyRowsStatic.
	 * menuSelection[15] = 12 puts the selection on the first button.
	 */
	static void initPanels(short[][] el)
	{
		Game.hoverIndex = -1;
		Game.selectedIndex = -1;
		Gui.setParam(47, 2, 5, 87);
		Gui.setParam(47, 2, 7, 1);
		Gui.setParam(47, 6, 7, 8);
		Gui.setParam(47, 6, 10, 0);
		if (Game.offerType == 0)
		{
			loadPrimaryOffers();
			Gui.setParam(47, 25, 7, 23);
			applyRowsStatic(Game.offerOne, 0);
			applyRowsStatic(Game.offerTwo, 1);
		}
		else
		{
			loadSecondaryOffers();
			Gui.setParam(47, 25, 7, 22);
			applyRowsStatic(Game.altOfferOne, 0);
			applyRowsStatic(Game.altOfferTwo, 1);
		}
		Game.menuSelection[15] = 12;
	}

	static void drawDynamicRow(Graphics g, int the_i, int row, int rx, int ry, short[] new_el)
	{
		if (MenuScreen.isHidden(row))
			return;

		switch (row)
		{
		case 2:
			// Row 2 is repeated iconCount times, 20 pixels apart, starting at rx.
			for (int x = 0; x < Game.iconCount; x++)
				Gui.drawElement(g, the_i, rx + x * 20, ry, new_el);
			break;
		case 6:
			// With the option locked and the submenu open, row 6 goes through Game.drawElement
			// with renew true and not through Gui.drawElement.
			if (Game.optionLocked && Game.submenuOpen)
			{
				Game.drawElement(g, the_i, rx, ry, new_el, true);
				break;
			}
			Gui.drawElement(g, the_i, rx, ry, new_el);
			break;
		case 7:
			if (Flow.isBarVisible())
				Util.drawBar(g, row, new_el);
			break;
		default:
			Gui.drawElement(g, the_i, rx, ry, new_el);
			break;
		}
	}

	/**
	 * Gives the left x and centre y of a 64-wide sprite at position row, centred on el[16] and
	 * spaced 32 apart. With refX 100, refW 60 and row 1, x is 130 - 32 + 32 = 130.
	 */
	static int[] computeSlotPos(short[][] el, int row)
	{
		final int SPRITE_W = 64;

		short refX = el[16][1];
		short refY = el[16][2];
		short refW = el[16][5];
		short refH = el[16][6];

		int centerX = refX + refW / 2;
		int centerY = refY + refH / 2;

		int spriteX = centerX - SPRITE_W / 2 + 32 * row;

		return new int[]{spriteX, centerY};
	}

	/**
	 * Runs the area menu (layout 46). Back opens the submenu, up and down move menuSelection[3],
	 * select runs one of buttons 6–9, and key 7 opens the area's reward. Input is ignored during a
	 * quest and while lockFlags[17] or lockFlags[10] is set.
	 */
	static boolean handleMenuPick(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		if (Game.lockFlags[17])
			return false;
		boolean done = false;
		boolean menu = true;
		int btn = -1;
		if (Game.lockFlags[17] || Game.lockFlags[10])
			return false;

		if (Game.keyAction != -1 && !Game.questActive)
		{
			switch (Game.keyAction)
			{
			case 1:
				if (Game.submenuOpen)
					Game.menuSelection[3] = GameState.adjustIndex((byte)3, (byte)0, Game.cursor, true, true);
				break;
			case 4:
				if (Game.submenuOpen)
					Game.menuSelection[3] = GameState.adjustIndex((byte)3, (byte)0, Game.cursor, false, true);
				break;
			case 5:
				if (Game.submenuOpen)
				{
					// The submenu entry index becomes button 6 + index, so entry 3 is button 9,
					// which cycles areas.
					btn = Game.menuSelection[3] + 6;
					done = true;
				}
				break;
			case 6:
				Game.submenuOpen = !Game.submenuOpen;
				Game.menuSelection[3] = 0;
				Gui.playSound(9, false);
				break;
			case 7:
				btn = 15;
				// The reward button works only while rewardState is 0.
				if (Game.rewardState == 0 && !Game.lockFlags[17])
					done = true;
				break;
			default:
				break;
			}
		}

		int limitA = 3;
		int limitB = 9;
		int visibility;
		if (Game.submenuOpen)
		{
			visibility = 3;
			Gui.setParam(46, 5, 7, 353);
			// Entries 0 to cursor get param 11 = 1 on the selected one and 0 on the rest.
			// rebuildMenuItems sets cursor 2, so entries 0–2 are covered.
			for (byte item = 0; item <= Game.cursor; item++)
				if (Game.menuSelection[3] == item)
					Game.layouts[46][item + 6][11] = 1;
				else
					Game.layouts[46][item + 6][11] = 0;
		}
		else
		{
			visibility = 0;
			Gui.setParam(46, 5, 7, 11);
			Gui.setVisibility(46, 5, 3);
		}
		// Rows 6 up to 13 are shown with the submenu and hidden without it. Row 13 is included
		// only once area 1 is unlocked, and row 9 stays hidden until then.
		int last = !Profile.isAreaUnlocked(1) ? 13 : 14;
		for (int k = 6; k < last; k++)
		{
			if (k == 9 && !Profile.isAreaUnlocked(1))
				Gui.setVisibility(46, 9, 0);
			else
				Gui.setVisibility(46, k, visibility);
		}

		switch (btn)
		{
		case 6:
			if (done)
			{
				if (menu)
				{
					Game.flushInput();
					Gui.playSound(12, false);
					States.setMode(2);
					States.setMenuState(9);
				}
				return true;
			}
			break;
		case 7:
			if (done)
			{
				if (menu)
				{
					Gui.playSound(11, false);
					Flow.goTo(1, Game.areaState);
					Game.submenuOpen = false;
				}
				return true;
			}
			break;
		case 8:
			if (done)
			{
				if (menu)
				{
					Gui.playSound(12, false);
					States.setMode(2);
					States.setMenuState(13);
				}
				return true;
			}
			break;
		case 9:
			if (done)
			{
				if (menu)
				{
					Gui.playSound(11, false);
					// areaIndex moves forward and wraps to 0 when it reaches areaCount or lands on
					// a locked area: with areaCount 4, index 3 goes to 0.
					Game.areaIndex++;
					if (!Profile.isAreaUnlocked(Game.areaIndex) || Game.areaIndex == Game.areaCount)
						Game.areaIndex = 0;
					// The area change is recorded before Flow.goTo switches to the new map.
					GameState.triggerRecordEvent(26, null, null, Game.areaMapIds[Game.areaIndex]);
					Flow.goTo(Game.areaMapIds[Game.areaIndex], Game.areaState);
				}
				return true;
			}
			break;
		case 15:
			if (done)
			{
				// A reward that is already pending is not started again, but the press still
				// counts as handled.
				if (menu && !Profile.isRewardPending(Game.areaIndex))
				{
					Gui.playSound(11, false);
					Profile.startReward(Game.areaIndex);
					setRewardState(1);
				}
				return true;
			}
			break;
		case 16:
		case 20:
			if (Gui.handleButton(the_i, ihnd, iacc, es[btn], i, true))
				return true;
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Select plays sound 11 and goes to homeState; other keys return false.
	 */
	static boolean handleExtra(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		int btn = -1;
		boolean done = false;
		boolean menu = true;

		if (Game.keyAction == 5)
		{
			btn = 4;
			done = true;
		}
		switch (btn)
		{
		case 4:
			if (done)
			{
				if (menu)
				{
					Gui.playSound(11, false);
					Flow.goTo(1, Game.homeState);
				}
				return true;
			}
			break;
		default:
			if (done)
				return true;
			break;
		}

		return false;
	}

	/**
	 * Dialog type 7 hides rows 2–5 of layout 55 and shows rows 6 and 7; types 0–6 and 8 do the
	 * reverse. Any other type, such as -1, leaves visibility unchanged.
	 */
	static void setupDefaultsRows(short[][] el)
	{
		switch (Game.dialogType)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
			Gui.setVisibility(55, 2, 3);
			Gui.setVisibility(55, 3, 3);
			Gui.setVisibility(55, 4, 3);
			Gui.setVisibility(55, 5, 3);
			Gui.setVisibility(55, 6, 0);
			Gui.setVisibility(55, 7, 0);
			break;
		case 7:
			Gui.setVisibility(55, 2, 0);
			Gui.setVisibility(55, 3, 0);
			Gui.setVisibility(55, 4, 0);
			Gui.setVisibility(55, 5, 0);
			Gui.setVisibility(55, 6, 3);
			Gui.setVisibility(55, 7, 3);
			break;
		}
		Gui.resetFocus();
	}

	static void drawFooter(Graphics g, int the_i, int ihnd, int iacc, short[][] el)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			drawRowElement(g, the_i, row, ihnd, iacc, el[row]);
	}

	/**
	 * Sets offer t's (0 or 1) buttons on layout 47 rows 12+t, 15+t and 9+t. Offer t passes when
	 * stat field 8 reaches field 9, and offer 0 must also have offerCredit reach field 11. A
	 * passing offer gets 1, 9 and 76; a failing one gets 0, 11 and 84.
	 */
	public static void applyRowsStatic(SpriteData Item, int t)
	{
		if (Game.stats[Item.getField(8)] >= Item.getField(9) && (t == 1 || Game.offerCredit >= Item.getField(11)))
		{
			Gui.setParam(47, 12 + t, 10, 1);
			Gui.setParam(47, 15 + t, 7, 9);
			Gui.setParam(47, 9 + t, 7, 76);
		}
		else
		{
			Gui.setParam(47, 12 + t, 10, 0);
			Gui.setParam(47, 15 + t, 7, 11);
			Gui.setParam(47, 9 + t, 7, 84);
		}
	}

	/**
	 * Music 32 counts as started for any result other than -1, so a -1 is retried on the next
	 * row's call.
	 */
	static void updateMusicRow(int row, short[] e, int teh)
	{
		if (!Game.musicStarted)
			Game.musicStarted = Gui.playMusic(32, false) != -1;
		switch (row)
		{
		default:
			Gui.updateElement(-1, e, teh);
			break;
		}
	}

	/**
	 * Row 3 draws formatted text 16385, rows 6–9 go through drawSpriteRowByCase, and other rows
	 * are drawn as they are.
	 */
	static void drawRowsOnly(Graphics g, int the_i, int col, int dx, int dy, short[] es, boolean renew)
	{
		switch (col)
		{
		case 3:
			String text = GameState.formatText(16385, true, false);
			Game.drawElementText(g, the_i, dx, dy, es, text, renew);
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			drawSpriteRowByCase(g, the_i, col, dx, dy, es, renew);
			break;
		default:
			Game.drawElement(g, the_i, dx, dy, es, renew);
			break;
		}
	}

	/**
	 * True whenever a dialog type is set (not -1); handleBoostMenu ignores input while it is true,
	 * and handleGateAction resets it to -1.
	 */
	public static boolean isFaded()
	{
		return Game.dialogType != -1;
	}

	/**
	 * Draws a reward record in the box x, y, w, h. An item reference is drawn by
	 * MenuScreenController. A plain kind draws its icon from sheet 105 at the box centre, then the
	 * amount through text 1067 in font 1.
	 */
	static void drawRecordAt(SpriteData Item, int x, int y, int w, int h, boolean flag)
	{
		if (Item.getField(5) > -1)
			MenuScreenController.drawBeItem(Game.lookup(Item.getField(5), Item.getAt(0)), x, y, w, h, false, false);
		else
		{
			int cx = x + w / 2;
			int cy = y + h / 2;
			int frame = MenuRenderer.iconFrameFor(Item.getField(3), false);
			// A kind with no icon frame draws nothing, including no amount.
			if (frame < 0)
				return;
			int sheet = 105;
			Game.sprites[sheet].drawFrame(GameLoopCanvas.currentGraphics, frame, cx, cy, 0);
			int dx = 0;
			int dy = 0;
			int unusedAnchor = 0;
			int amount = Item.getField(4);
			int textX;
			int textY;
			int anchor;
			if (flag)
			{
				// With flag the amount sits 5 pixels in from the box's lower corner at anchor 40.
				// Without it, it goes 5 pixels past the frame's right and bottom edges from its
				// offsets, at anchor 3.
				textX = x + w - 5;
				textY = y + h - 5;
				anchor = 40;
			}
			else
			{
				textX = cx + Game.sprites[sheet].frameOffsetX(frame) + Game.sprites[sheet].frameWidth(frame) + 5;
				textY = cy + Game.sprites[sheet].frameOffsetY(frame) + Game.sprites[sheet].frameHeight(frame) + 5;
				anchor = 3;
			}

			Game.sprites[Gui.fontIndex(1)].setPalette(0);
			Game.sprites[Gui.fontIndex(1)].drawString(GameLoopCanvas.currentGraphics, RecordStoreStrings.replaceParam(Text.get(1067), GameState.formatNumber(amount)), textX, textY, anchor);
		}
	}

	static void setMenuHover(int i)
	{
		Game.menuHover = i;
	}

	/**
	 * Sets layout 70 row i2 against rows i, i3 and i4: z gives i2 value 3 and the others 0, and !z
	 * swaps them. handleSaveAction passes true when booster 1060 is missing, and beginRun passes
	 * false.
	 */
	static void setGroupVisible(boolean z, int i, int i2, int i3, int i4)
	{
		if (z)
		{
			Gui.setVisibility(70, i, 0);
			Gui.setVisibility(70, i3, 0);
			Gui.setVisibility(70, i4, 0);
			Gui.setVisibility(70, i2, 3);
		}
		else
		{
			Gui.setVisibility(70, i, 3);
			Gui.setVisibility(70, i3, 3);
			Gui.setVisibility(70, i4, 3);
			Gui.setVisibility(70, i2, 0);
		}
	}

	static void updateSlotRow(int row, short[] e, int teh)
	{
		switch (row)
		{
		case 4:
			// Row 4 gets state 2 when the current slot holds no items and 0 otherwise.
			Game.setElementState(e, Profile.itemCount(Game.currentSlot) == 0 ? 2 : 0);
			break;
		default:
			Gui.updateElement(-1, e, teh);
			break;
		}
	}

	/**
	 * Draws a resource box with style 0; drawStatusRows calls Game.drawResourceBox directly for
	 * styles 1 and 2.
	 */
	static void drawResource(int row, int caps, int cx, int cy, int totalW, boolean init_mode, boolean renew)
	{
		Game.drawResourceBox(row, caps, cx, cy, totalW, init_mode, renew, 0);
	}

	static void updatePlainRow(int row, short[] e, int teh)
	{
		switch (row)
		{
		default:
			Gui.updateElement(-1, e, teh);
			break;
		}
	}

	/**
	 * Shows rows 7, 9 and 14 of layout 49 and closes the submenu. If a booster is selected, row 5
	 * shows the field-4 value of its table-12 record.
	 */
	static void updateTabs(short[][] el)
	{
		Gui.setVisibility(49, 7, 3);
		Gui.setVisibility(49, 9, 3);
		Gui.setVisibility(49, 14, 3);
		if (Game.selectedBooster >= 0)
			Gui.setParam(49, 5, 7, Game.lookup(12, Game.boosterIds[Game.selectedBooster]).getField(4));
		Game.submenuOpen = false;
	}

	/**
	 * Buys pack tier tier of kind slot, priced in currency 1. Slot 3 reads packAPrices/packAGains
	 * and slot 5 reads packBPrices/packBGains; other slots leave both amounts at 0. special only
	 * decides whether the result sound plays.
	 */
	public static void handleTier(int slot, int tier, boolean special)
	{
		int needCoins = 0;
		int needGems = 0;

		switch (slot)
		{
		case 3:
			needCoins = Game.packAPrices[tier];
			needGems = Game.packAGains[tier];
			break;
		case 5:
			needCoins = Game.packBPrices[tier];
			needGems = Game.packBGains[tier];
			break;
		}

		// A shortfall opens the currency panel. Otherwise the order is pay, grant, save and then
		// log, so a saved game never has the pack without the payment.
		if (Game.stats[1] < needCoins)
		{
			if (special)
				Gui.playSound(12, false);
			MenuScreenController.initCurrencyPanel(1);
		}
		else
		{
			if (special)
				Gui.playSound(11, false);
			Inventory.add(1, -needCoins);
			Inventory.add(slot, needGems);
			Game.saveGame();
			Profile.logPurchase(slot, tier, needCoins);
			Session.track(633, -needCoins, slot == 0 ? needGems : 0);
			States.setMode(0);
			States.setGameState(0);
		}
	}

	/**
	 * Runs the two-row options toggle. Up and down swap the selected row (menuSelection[20]),
	 * select flips that row's audioFlags bit, and back goes to menu state 30. btn starts at 0, so
	 * a frame with no action returns true through the default branch.
	 */
	static boolean handleToggle(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		boolean sound = false;
		int btn = 0;
		boolean menu = true;
		boolean done = true;

		if (Game.keyAction != -1)
		{
			switch (Game.keyAction)
			{
			case 1:
			case 4:
				Gui.playSound(16, false);
				Game.menuSelection[20] = Game.menuSelection[20] == 0 ? (byte)1 : (byte)0;
				break;
			case 5:
				// Row 0 flips bit 2: with it clear, btn 6 sets it through toggleState(true), and
				// with it set, btn 7 clears it. Row 1 does the same for bit 1 through toggleMode
				// with btns 10 and 11.
				if (Game.menuSelection[20] == 0)
				{
					if (Game.audioFlags != 3 && Game.audioFlags != 2)
					{
						btn = 6;
						break;
					}
					btn = 7;
					break;
				}
				if (Game.menuSelection[20] == 1)
				{
					if (Game.audioFlags != 3 && Game.audioFlags != 1)
					{
						btn = 10;
						break;
					}
					btn = 11;
				}
				break;
			case 6:
				Gui.playSound(10, false);
				States.setMenuState(30);
				return true;
			default:
				break;
			}
			Game.needsRedraw = true;
		}
		// The highlight follows the selected row: es[4] for row 0 and es[8] for row 1.
		if (Game.menuSelection[20] == 0)
		{
			es[4][11] = 1;
			es[8][11] = 0;
		}
		else
		{
			es[8][11] = 1;
			es[4][11] = 0;
		}

		switch (btn)
		{
		case 1:
			if (done)
			{
				if (menu)
				{
					Game.flushInput();
					Gui.playSound(10, false);
					States.setMenuState(30);
				}
				return true;
			}
			break;
		case 6:
		case 7:
			if (done)
			{
				if (menu)
				{
					// Turning bit 2 on while Config.soundState is 1 flushes input first.
					// syncMenuFlags runs after each toggle so the icons match the new audioFlags.
					if (btn == 6 && Config.soundState == 1)
						Game.flushInput();
					toggleState(btn == 6);
					syncMenuFlags();
				}
				return true;
			}
			break;
		case 10:
		case 11:
			if (done)
			{
				if (menu)
				{
					Game.flushInput();
					toggleMode(btn == 10);
					syncMenuFlags();
				}
				return true;
			}
			break;
		default:
			if (done)
				return true;
			break;
		}

		return false;
	}

	/**
	 * Marks the four pack tiers in rows 9–12: 55 for the selected tier, 86 for an unavailable one
	 * and 54 for the rest. Selection wins over availability.
	 */
	static void updateIcons(short[][] el)
	{
		for (int i = 0; i < 4; i++)
		{
			if (Game.selectedTier == i)
				Game.setParam(el[9 + i], 7, 55);
			else if (!Game.packAvailable[i])
				Game.setParam(el[9 + i], 7, 86);
			else
				Game.setParam(el[9 + i], 7, 54);
		}
	}

	/**
	 * Hides every live effect of type 51, the type spawnTimerAction creates.
	 */
	static void hideBossFlags()
	{
		for (int i = 0; i < Game.effects.length; i++)
			if (Game.effects[i] != null && Game.effects[i].type == 51)
				Game.effects[i].setVisible(false);
	}

	/**
	 * Reads the URL-SUPPORT attribute through MIDlet.getAppProperty, which gives null when it is
	 * absent; handleGateAction opens it only when isNonZero passes.
	 */
	static String getSupportUrl()
	{
		return GameLoopCanvas.midlet.getAppProperty("URL-SUPPORT");
	}

	/**
	 * Rows 0, 1, 2 and 4 appear only in game phase 3; row 4 also needs hideHint clear. Row 2 shows
	 * 3 - livesUsed, so 1 used shows "2". Row 3 is never drawn.
	 */
	static void drawRowAtIndex(Graphics g, int the_i, int col, int dx, int dy, short[] es)
	{
		switch (col)
		{
		case 0:
		case 1:
			if (Game.gamePhase == 3)
			{
				Gui.drawElement(g, the_i, dx, dy, es);
			}
			break;
		case 2:
			if (Game.gamePhase == 3)
			{
				String tally = "" + (3 - Game.livesUsed);
				Gui.drawLabel(g, the_i, dx, dy, es, tally);
			}
			break;
		case 3:
			break;
		case 4:
			if (Game.gamePhase == 3)
				if (!Game.hideHint)
				{
					Gui.drawElement(g, the_i, dx, dy, es);
				}
			break;
		default:
			Gui.drawElement(g, the_i, dx, dy, es);
			break;
		}
	}

	// The options' list opens (menu 65: handleSlotScroll, drawSpriteCases): the cursor on its first entry; the
	// entries (Game.menuEntries) stand from row 2's place down, each as high as row 2's frame, with the gap that
	// row 3 leaves below it.
	static void initEntries(short[][] es)
	{
		Game.menuSelection[18] = 0;
		Game.menuHover = 0;
		Game.menuTop = 0;
		// With row 2 at y 40 and row 3 at y 70 and a frame height of 24, the gap comes out as 70 -
		// 40 - 24 = 6.
		Game.menuItemHeight = Game.sprites[es[2][5]].frameHeight(es[2][7]);
		Game.menuGap = es[3][2] - es[2][2] - Game.menuItemHeight;
		Gui.resetFocus();
	}

	/**
	 * Draws entry i of the options list when layer 1 is active. Row 2's sprite uses hover frame
	 * es[2][13] when menuHover equals i and frame es[2][7] otherwise. The entry's text is centred
	 * in row 4's box with palette 0 when hovered and 1 otherwise.
	 */
	static void drawSlotPair(Graphics g, int the_i, int col, int dx, int dy, short[][] es, int i, boolean renew)
	{
		if (!Gui.isLayerActive(1))
			return;
		short vm = es[2][5];
		short fm = es[2][7];
		short i3 = es[2][13];
		short shown = Game.menuHover == i ? i3 : fm;
		Game.sprites[vm].drawFrame(g, shown, es[2][1] + dx, es[2][2] + dy, 0);
		int font = Gui.fontIndex(1);
		int palette = Game.menuHover == i ? 0 : 1;
		short x1 = es[4][1];
		short y1 = es[4][2];
		short w = es[4][5];
		short h = es[4][6];
		Game.sprites[font].setPalette(palette);
		Game.sprites[font].drawString(g, Text.get(Game.menuEntries[i]), x1 + w / 2, y1 + h / 2 + dy, 3);
	}

	/**
	 * On a redraw or canvas update the background and the tiled overlay are repainted first; then
	 * every row is drawn through drawRecordCounts.
	 */
	static void drawHudRows(Graphics g, int the_i, int ihnd, int iacc, short[][] el)
	{
		if (null == el)
			return;
		if (Game.needsRedraw || GameLoopCanvas.needsUpdate)
		{
			States.drawBackground(3);
			ProfilerRenderer.cacheTexture(-1275061178);
			ProfilerRenderer.drawTiledRegion(g, 0, 0, 320, 240);
		}
		for (int row = 0; row < el.length; row++)
			drawRecordCounts(g, the_i, row, ihnd, iacc, el[row]);
	}

	static void updateSlotIcons(short[][] el)
	{
		// Value 84 in the selected offer's row 9 + index is what applyRowsStatic writes for a
		// failed offer, and it switches row 6 to 8/0 in place of 0/1.
		short fm = Gui.getParam(47, 9 + Game.selectedIndex, 7);
		if (fm == 84)
		{
			Game.setParam(el[6], 7, 8);
			Game.setParam(el[6], 10, 0);
		}
		else
		{
			Game.setParam(el[6], 7, 0);
			Game.setParam(el[6], 10, 1);
		}
		// For each offer 0–2, the selected one gets 10. Any other gets 9 when its row 12 + i param
		// 10 is 1, which applyRowsStatic sets for a passing offer, and 11 otherwise.
		for (int i = 0; i < 3; i++)
			if (el[12 + i][10] == 1)
				if (Game.selectedIndex == i)
					Game.setParam(el[15 + i], 7, 10);
				else
					Game.setParam(el[15 + i], 7, 9);
			else if (Game.selectedIndex == i)
				Game.setParam(el[15 + i], 7, 10);
			else
				Game.setParam(el[15 + i], 7, 11);
	}

	/**
	 * Picks the secondary offer pair from category 0. Records with field 8 equal to 0 fill
	 * altOfferOne and the rest fill altOfferTwo. Each slot keeps the first record whose field 29
	 * reaches offerLevel; if none does, it holds the last one checked in its group.
	 */
	public static void loadSecondaryOffers()
	{
		Inventory.sort(0);
		Inventory.fill(0, Game.catalog[0]);
		boolean bl = false;
		boolean bl2 = false;
		for (int i = 0; i < Game.catalog[0].length; i++)
		{
			if (Game.catalog[0][i] == null)
				continue;
			if (Game.catalog[0][i].getField(8) == 0)
			{
				if (bl)
					continue;
				Game.altOfferOne = Game.catalog[0][i];
				if (Game.altOfferOne.getField(29) < Game.offerLevel)
					continue;
				bl = true;
				continue;
			}
			if (bl2)
				continue;
			Game.altOfferTwo = Game.catalog[0][i];
			if (Game.altOfferTwo.getField(29) < Game.offerLevel)
				continue;
			bl2 = true;
		}
	}

	static boolean isNonZero(String s)
	{
		// Rejects null, which getAppProperty gives for a missing attribute, and the exact string
		// "0".
		return s != null && s.compareTo("0") != 0;
	}

	/**
	 * Runs the options list opened by initEntries. Up and down move menuSelection[18] between 0
	 * and the last entry and copy it into menuHover, select opens that entry through openMenuEntry
	 * and clears the hover, and back returns to menu state 9.
	 */
	static boolean handleSlotScroll(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		int top = iacc + Game.menuTop;
		int btn = 2;

		if (Game.keyAction != -1)
		{
			switch (Game.keyAction)
			{
			case 1:
				Game.menuSelection[18] = GameState.adjustIndex((byte)18, (byte)0, (byte)(Game.menuEntries.length - 1), true, true);
				Game.menuHover = Game.menuSelection[18];
				break;
			case 4:
				Game.menuSelection[18] = GameState.adjustIndex((byte)18, (byte)0, (byte)(Game.menuEntries.length - 1), false, true);
				Game.menuHover = Game.menuSelection[18];
				break;
			case 5:
				Gui.setDirty(1, true);
				// Layer 1 is marked dirty before the entry opens so the list is repainted after
				// the state change.
				openMenuEntry(Game.menuHover);
				setMenuHover(-1);
				break;
			case 6:
				Gui.playSound(10, false);
				States.setMenuState(9);
				return true;
			default:
				break;
			}
			Game.needsRedraw = true;
		}

		switch (btn)
		{
		case 2:
		{
			int marker = top;
			for (int k = 0; k < Game.menuEntries.length; k++)
			{
				marker += Game.menuItemHeight + Game.menuGap;
			}
			break;
		}
		case 3:
		case 4:
		case 5:
			break;
		case 7:
			if (0 != 0)
			{
				Gui.setDirty(1, true);
				if (renew)
				{
					Game.flushInput();
					Gui.playSound(10, false);
					States.setMenuState(9);
				}
				return true;
			}
			break;
		default:
			if (0 != 0)
				return true;
			break;
		}
		return false;
	}

	/**
	 * Updates rows; row 8 is the level bar. Its param 8 is 255 above two thirds of barMax and 0
	 * below one third, and param 7 is the opposite. In between, param 8 is 255 * barLevel / barMax
	 * and param 7 is the rest, so barMax 300 and barLevel 150 give 127 and 128.
	 */
	static void updateDeltaScroll(short[][] el, int teh)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
		{
			switch (row)
			{
			case 8:
				if (Flow.isBarVisible())
				{
					if (Game.barLevel > Layout.barMax * 2 / 3)
					{
						Game.setParam(el[row], 8, 255);
						Game.setParam(el[row], 7, 0);
					}
					else if (Game.barLevel < Layout.barMax / 3)
					{
						Game.setParam(el[row], 8, 0);
						Game.setParam(el[row], 7, 255);
					}
					else
					{
						Game.setParam(el[row], 8, 255 * Game.barLevel / Layout.barMax);
						Game.setParam(el[row], 7, 255 - Game.getParam(el[row], 8));
					}
					// The bar's width is in proportion to barLevel; with barMaxWidth 90 and half
					// of barMax it is 45. With the bar hidden it falls back to hudBarWidth.
					Game.setParam(el[row], 5, Game.barMaxWidth * Game.barLevel / Layout.barMax);
				}
				else
					Game.setParam(el[row], 5, Game.hudBarWidth);
				Util.updateBar(el);
				break;
			default:
				Gui.updateElement(-1, el[row], teh);
				break;
			}
		}
	}

	/**
	 * Every row goes through updateMusicRow, so music 32 is tried for each row until it starts.
	 */
	static void updateMusicRows(short[][] el, int teh)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			updateMusicRow(row, el[row], teh);
	}

	/**
	 * In stage 5, spawns a type-51 effect at a random screen spot each time spawnTimer runs out,
	 * then updates all type-51 effects. Spawn level 0 spawns nothing, 1 uses type 0 with moves 0–1
	 * or 0–2, and 2 picks both type and move at random.
	 */
	static void spawnTimerAction(int teh)
	{
		Game.spawnTimer -= teh;
		if (Game.spawnTimer <= 0 && Game.spawnLevel != 0)
		{
			// x stays spawnMargin from each side of the 320-wide screen and y comes from
			// random(50, 191); both are converted to world units before spawning.
			int startX = DebugConsole.random(Game.spawnMargin, 320 - Game.spawnMargin + 1);
			int startY = DebugConsole.random(50, 191);
			int posX = Actor.toWorldX(startX);
			int posY = Actor.toWorldY(startY);
			int type = -1;
			int move = 0;
			if (Game.spawnLevel == 1)
			{
				type = 0;
				move = DebugConsole.random(0, 2);
			}
			else if (Game.spawnLevel == 2)
			{
				type = DebugConsole.random(0, 2);
				move = DebugConsole.random(0, 5);
			}
			Effects.spawn(posX, posY, 51, type, move, 1, 2);
			int rnd = DebugConsole.random(0, Game.spawnSounds.length);
			Gui.playSound(Game.spawnSounds[rnd], false);
			// The interval is added to the timer and not assigned, so overshoot carries over: a
			// timer at -20 with interval 750 resumes at 730.
			Game.spawnTimer += Game.spawnInterval;
		}
		for (int i = 0; i < Game.effects.length; i++)
			if (Game.effects[i] != null && Game.effects[i].type == 51)
				Game.effects[i].update(teh);
	}

	/**
	 * Stores the dialog type that drawPanels, drawMenuText, setupDefaultsRows and handleGateAction
	 * read; -1 means no dialog.
	 */
	public static void setDialogType(int state)
	{
		Game.dialogType = state;
	}

	/**
	 * Lays out lootShown loot entries around dx, dy in steps of lootSpacingX and lootSpacingY.
	 * With 3 entries the columns are -2, 0 and 2 on one line; 4 gives columns -1, -1, 1, 1 with
	 * rows -1, 1, -1, 1; 5 gives columns -2 to 2 with rows alternating from -1.
	 */
	static void drawSpriteRowByCase(Graphics g, int the_i, int col, int dx, int dy, short[] es, boolean renew)
	{
		int column = 0;
		int rowSign = 0;
		int step = 0;
		switch (Game.lootShown)
		{
		case 2:
			column = -1;
			step = 2;
			break;
		case 3:
			column = -2;
			step = 2;
			break;
		case 4:
			column = -1;
			step = 2;
			rowSign = -1;
			break;
		case 5:
			column = -2;
			step = 1;
			rowSign = -1;
			break;
		case 6:
			column = -2;
			step = 2;
			rowSign = -1;
			break;
		default:
			break;
		}
		for (int k = 0; k < Game.lootShown; k++)
		{
			switch (col)
			{
			case 6:
				Game.drawElement(g, the_i, dx + Game.lootSpacingX * column, dy + Game.lootSpacingY * rowSign, es, renew);
				break;
			case 7:
				// Row 7 sets the element's frame from the item's field 5 before drawing; row 9
				// sets param 11 to the item's field 2.
				Game.setElementFrame(the_i, es, Game.lootItems[k].getField(5), -1);
				Game.drawElement(g, the_i, dx + Game.lootSpacingX * column, dy + Game.lootSpacingY * rowSign, es, renew);
				break;
			case 8:
				Game.drawElementText(g, the_i, dx + Game.lootSpacingX * column, dy + Game.lootSpacingY * rowSign, es, "" + Game.lootCounts[k], renew);
				break;
			case 9:
				Game.setParam(es, 11, Game.lootItems[k].getField(2));
				Game.drawElement(g, the_i, dx + Game.lootSpacingX * column, dy + Game.lootSpacingY * rowSign, es, renew);
				break;
			default:
				break;
			}
			// with more than three entries the items alternate between two rows
			if (Game.lootShown <= 3 || Game.lootShown % 2 == 1 || (k + 1) / 2 > k / 2)
				column += step;
			// The row sign flips after every entry once there are more than three, which gives the
			// zigzag.
			if (Game.lootShown > 3)
				rowSign = -rowSign;
		}
	}

	/**
	 * Runs the in-round booster bar on layout 49. Back opens the submenu, which has two entries,
	 * and select in sub-phase 2 chooses between them; keys 8 and 10 arm or disarm potion 0 or 1.
	 * The tutorial locks some of these, and an open dialog makes every key return false.
	 */
	static boolean handleBoostMenu(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		if (isFaded())
			return false;
		int btn = -1;
		boolean done = false;
		boolean menu = true;
		// At tutorial step 3 the highlight flips each time bit 0x400 of the clock flips, which is
		// every 1024 milliseconds.
		if (Game.tutorialStep == 3)
		{
			// blinks the highlight of the first potion button
			if ((System.currentTimeMillis() & 0x400L) != 0L)
				Gui.setParam(49, 10, 11, 0);
			else
				Gui.setParam(49, 10, 11, 1);
		}
		switch (Game.keyAction)
		{
		case 1:
		case 4:
			if (Game.submenuOpen)
			{
				if (Game.cursor == 0)
					Game.cursor = 1;
				else
					Game.cursor = 0;
				Game.menuSelection[3] = GameState.adjustIndex((byte)3, (byte)0, Game.cursor, true, true);
			}
			break;
		case 5:
			// Select acts only with the submenu open and subPhase 2: cursor 0 gives button 14,
			// which returns to menu 9, and cursor 1 gives button 7, which opens dialog type 1.
			if (Game.submenuOpen && Game.subPhase == 2)
			{
				if (Game.cursor == 0)
					btn = 14;
				else
					btn = 7;
				done = true;
			}
			break;
		case 6:
			if (!Game.tutorialActive)
			{
				Game.submenuOpen = !Game.submenuOpen;
				if (Game.submenuOpen)
					Game.cursor = 0;
				Gui.playSound(9, false);
			}
			break;
		case 8:
			btn = 10;
			// Potion 0 is locked during the tutorial before step 3. At step 3, pressing it
			// advances the tutorial and stops the blink.
			if (Game.tutorialActive && Game.tutorialStep < 3)
				done = false;
			else
				done = true;
			if (Game.tutorialStep == 3)
			{
				Game.setTutorial(Game.tutorialStep + 1, null);
				Gui.setParam(49, 10, 11, 0);
			}
			break;
		case 10:
			btn = 12;
			if (Game.tutorialActive)
			{
				done = false;
				break;
			}
			done = true;
			break;
		default:
			break;
		}
		// The submenu's highlight rows 9 and 14 and row 0's value (354 open, 11 closed) are
		// reapplied on every call.
		if (Game.submenuOpen)
		{
			if (Game.cursor == 0)
			{
				Game.layouts[49][9][11] = 0;
				Game.layouts[49][14][11] = 1;
			}
			else
			{
				Game.layouts[49][9][11] = 1;
				Game.layouts[49][14][11] = 0;
			}
			Gui.setParam(49, 0, 7, 354);
		}
		else
		{
			Game.layouts[49][9][11] = 0;
			Game.layouts[49][14][11] = 0;
			Gui.setParam(49, 0, 7, 11);
		}
		switch (btn)
		{
		case 7:
			if (done)
			{
				if (menu)
				{
					Gui.playSound(11, false);
					setDialogType(1);
					States.setMode(2);
					States.setMenuState(23);
				}
				return true;
			}
			break;
		case 10:
		case 12:
			if (done)
			{
				if (menu)
				{
					// A potion is armed only when none is active, the player owns one and
					// Profile.canUsePotion allows it. Pressing while any potion is active, or with
					// none owned, disarms.
					int ch = btn == 10 ? 0 : 1;
					if (Game.activePotion == -1 && Profile.getItemCount(Game.potionIds[ch]) > 0)
					{
						if (Profile.canUsePotion())
						{
							Gui.playSound(11, false);
							Game.activePotion = ch;
							Game.potionArmed = true;
						}
					}
					else
					{
						Game.activePotion = -1;
						Game.potionArmed = false;
					}
				}
				return true;
			}
			break;
		case 14:
			if (done)
			{
				if (menu)
				{
					Game.flushInput();
					Gui.playSound(12, false);
					States.setMode(2);
					States.setMenuState(9);
				}
				return true;
			}
			break;
		default:
			if (done)
				return true;
			break;
		}
		return false;
	}

	/**
	 * Runs the pack-tier picker. menuSelection[11] moves over buttons 13–16 for tiers 0–3, select
	 * buys the tier through handleTier with upgradeType, and back returns to game state 0. Row 40
	 * of layout 45 is hidden while the hovered tier is unavailable.
	 */
	static boolean handleTierPick(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		boolean done = false;
		byte btn = -1;
		boolean menu = true;
		switch (Game.keyAction)
		{
		case 2:
			Game.menuSelection[11] = GameState.adjustIndex((byte)11, (byte)13, (byte)16, false, false);
			break;
		case 3:
			Game.menuSelection[11] = GameState.adjustIndex((byte)11, (byte)13, (byte)16, true, false);
			break;
		case 5:
			btn = Game.menuSelection[11];
			done = true;
			break;
		case 6:
			btn = 8;
			done = true;
			break;
		default:
			break;
		}
		// Hover and selection follow the cursor on every call: button 15 gives tier 2.
		Game.hoverTier = Game.menuSelection[11] - 13;
		Game.selectedTier = Game.hoverTier;
		if (!Game.packAvailable[Game.selectedTier])
			Gui.setVisibility(45, 40, 0);
		else
			Gui.setVisibility(45, 40, 3);
		switch (btn)
		{
		case 8:
			if (done)
			{
				if (menu)
				{
					Gui.playSound(10, false);
					States.setMode(0);
					States.setGameState(0);
				}
				return true;
			}
		case 6:
		case 13:
		case 14:
		case 15:
		case 16:
		{
			int tier = btn - 13;
			if (done)
			{
				if (menu)
				{
					// An unavailable tier plays sound 19 and buys nothing.
					if (!Game.packAvailable[tier])
						Gui.playSound(19, false);
					else
					{
						int unused = 0;
						int confirm = 1;
						Game.selectedTier = tier;
						if (confirm != 0)
						{
							Game.selectedTier = tier;
							handleTier(Game.upgradeType, Game.selectedTier, true);
						}
						else
							Game.hoverTier = tier;
					}
				}
				else
					Game.hoverTier = tier;
				return true;
			}
			if (Game.hoverTier == tier)
				Game.hoverTier = -1;
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Repaints layout 58 into the current graphics at once. offscreenDraw stays set during the
	 * draw so drawPanels keeps the dirty flags, and layer 0 is marked dirty afterwards for the
	 * normal pass.
	 */
	static void redrawScreen(short[][] el)
	{
		Game.offscreenDraw = true;
		Text.clearArea(0, 0, 0, 320, 240);
		Game.drawLayerRaw(GameLoopCanvas.currentGraphics, 58, 0, 0, el, true);
		Game.offscreenDraw = false;
		Gui.setDirty(0, true);
	}

	/**
	 * Picks the primary offer pair from category 7, using only type-13 records. Field 8 equal to 0
	 * fills offerOne and any other value fills offerTwo. Each keeps the first record whose field
	 * 23 reaches offerLevel, or the last one checked in its group if none does.
	 */
	public static void loadPrimaryOffers()
	{
		int category = 7;
		Inventory.sort(category);
		Inventory.fill(category, Game.catalog[category]);
		boolean foundFirst = false;
		boolean foundSecond = false;
		for (int i = 0; i < Game.catalog[category].length; i++)
		{
			if (Game.catalog[category][i] != null && Game.catalog[category][i].type == 13)
			{
				if (Game.catalog[category][i].getField(8) == 0)
				{
					if (!foundFirst)
					{
						Game.offerOne = Game.catalog[category][i];
						if (Game.offerOne.getField(23) >= Game.offerLevel)
							foundFirst = true;
					}
				}
				else if (!foundSecond)
				{
					Game.offerTwo = Game.catalog[category][i];
					if (Game.offerTwo.getField(23) >= Game.offerLevel)
						foundSecond = true;
				}
			}
		}
	}

	/**
	 * Draws the offer panel's labels and the two offers. Which pair is shown depends on offerType:
	 * offerOne/offerTwo for 0 and altOfferOne/altOfferTwo otherwise. Rows 18/19 show sprites,
	 * 20/21 names and 26/27 prices (field 9).
	 */
	static void drawOfferRow(Graphics g, int the_i, int col, int dx, int dy, short[] es, boolean renew)
	{
		switch (col)
		{
		case 4:
		{
			String empty = "";
			String text;
			if (Game.offerType == 0)
				text = Text.get(2128);
			else
				text = Text.get(2129);
			Game.drawElementText(g, the_i, dx, dy, es, text, renew);
			break;
		}
		case 5:
			Game.drawElementText(g, the_i, dx, dy, es, Text.get(2130), renew);
			break;
		case 6:
		{
			Game.drawElement(g, the_i, dx, dy, es, renew);
			Game.sprites[Gui.fontIndex(1)].setPalette(0);
			int noText = -1;
			int textId;
			// The button caption is text 1086 when the third choice (index 2) is selected and 1087
			// otherwise.
			if (Game.selectedIndex == 2)
				textId = 1086;
			else
				textId = 1087;
			Game.sprites[Gui.fontIndex(1)].drawString(g, Text.get(textId), es[1], es[2] + Layout.buttonTextOffset, 3);
			break;
		}
		case 17:
			Game.drawElement(g, the_i, dx, dy, es, renew);
			Game.sprites[Gui.fontIndex(0)].setPalette(0);
			Game.sprites[Gui.fontIndex(0)].drawString(g, Text.get(1085), es[1], es[2] - Layout.labelOffset, 3);
			break;
		case 18:
		{
			int sheet;
			int frame;
			int palette;
			if (Game.offerType == 0)
			{
				sheet = Game.offerOne.getField(3);
				frame = Game.offerOne.getField(4);
				palette = Game.offerOne.getField(6);
			}
			else
			{
				sheet = Game.altOfferOne.getField(3);
				frame = Game.altOfferOne.getField(4);
				palette = Game.altOfferOne.getField(6);
			}
			ClipState sprite = Game.sprites[sheet];
			sprite.setPalette(palette);
			Game.drawSpriteFit(g, sprite, frame, es[1] + dx, es[2] + dy, es[5], es[6], false, false);
			// The palette goes back to 0 after drawing because the sprite sheet is shared with
			// other draws.
			sprite.setPalette(0);
			break;
		}
		case 19:
		{
			int sheet;
			int frame;
			int palette;
			if (Game.offerType == 0)
			{
				sheet = Game.offerTwo.getField(3);
				frame = Game.offerTwo.getField(4);
				palette = Game.offerTwo.getField(6);
			}
			else
			{
				sheet = Game.altOfferTwo.getField(3);
				frame = Game.altOfferTwo.getField(4);
				palette = Game.altOfferTwo.getField(6);
			}
			ClipState sprite = Game.sprites[sheet];
			sprite.setPalette(palette);
			Game.drawSpriteFit(g, sprite, frame, es[1] + dx, es[2] + dy, es[5], es[6], false, false);
			sprite.setPalette(0);
			break;
		}
		case 20:
		{
			int noText = -1;
			int nameId;
			if (Game.offerType == 0)
				nameId = Game.offerOne.getField(2);
			else
				nameId = Game.altOfferOne.getField(2);
			Game.drawElementText(g, the_i, dx, dy, es, Text.get(nameId), renew);
			break;
		}
		case 21:
		{
			int noText = -1;
			int nameId;
			if (Game.offerType == 0)
				nameId = Game.offerTwo.getField(2);
			else
				nameId = Game.altOfferTwo.getField(2);
			Game.drawElementText(g, the_i, dx, dy, es, Text.get(nameId), renew);
			break;
		}
		case 22:
			Game.drawElementText(g, the_i, dx, dy, es, Text.get(1086), renew);
			break;
		case 26:
		{
			int zero = 0;
			int price;
			if (Game.offerType == 0)
				price = Game.offerOne.getField(9);
			else
				price = Game.altOfferOne.getField(9);
			Game.drawElementText(g, the_i, dx, dy, es, GameState.formatNumber(price), renew);
			break;
		}
		case 27:
		{
			int zero = 0;
			int price;
			if (Game.offerType == 0)
				price = Game.offerTwo.getField(9);
			else
				price = Game.altOfferTwo.getField(9);
			Game.drawElementText(g, the_i, dx, dy, es, GameState.formatNumber(price), renew);
			break;
		}
		default:
			Game.drawElement(g, the_i, dx, dy, es, renew);
			break;
		}
	}

	/**
	 * The clip may be narrowed by row 15, so it goes back to full screen after all rows are drawn.
	 */
	static void drawScrollRows(Graphics g, int the_i, int ihnd, int iacc, short[][] el)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			drawSwitchRow(g, the_i, row, ihnd, iacc, el[row]);
		GraphicsHelper.setClip(0, 0, 320, 240);
	}

	/**
	 * Both params are set to -1, which drawSubItem case 4 treats as no icon.
	 */
	static void clearSelectionIcon(short[][] el)
	{
		Gui.setParam(51, 4, 7, -1);
		Gui.setParam(51, 4, 5, -1);
	}

	static void drawSkipRows(Graphics g, int the_i, int ihnd, int iacc, short[][] el)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			drawSkip(g, the_i, row, ihnd, iacc, el[row]);
	}

	/**
	 * Maps options 0–2 to rows 0–2; anything else gives -1, which in updateTimers leads to the
	 * effect path and in setStageTimers sets spawnLevel -1 with no timers.
	 */
	static int slotIndexToRow(int slot)
	{
		switch (slot)
		{
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		}
		return -1;
	}

	/**
	 * Select always flushes input and plays sound 11. Only after stage 3 does it also leave for
	 * homeState, playing sound 11 again; before that the press is consumed and the screen stays.
	 */
	static boolean handleResetKey(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		int btn = -1;
		boolean done = false;
		boolean menu = true;

		switch (Game.keyAction)
		{
		case 5:
			btn = 8;
			done = true;
			Game.flushInput();
			Gui.playSound(11, false);
			break;
		default:
			break;
		}

		switch (btn)
		{
		case 8:
			if (done)
			{
				if (menu && Game.stage > 3)
				{
					Flow.goTo(1, Game.homeState);
					Gui.playSound(11, false);
				}
				return true;
			}
			break;
		default:
			if (done)
				return true;
			break;
		}

		return false;
	}

	/**
	 * Draws the slot list. Rows 6, 7, 8 and 11 draw one entry per slot item, row 15 narrows the
	 * clip for the rows after it, rows 16–19 appear only in touch mode, and row 13 is a scroll
	 * thumb.
	 */
	static void drawSwitchRow(Graphics g, int the_i, int col, int dx, int dy, short[] es)
	{
		switch (col)
		{
		case 6:
		case 7:
		case 8:
		case 11:
			drawLayerItems(g, the_i, col, dx, dy, es);
			break;
		case 13:
			// The thumb moves over the track left free by its own height, in proportion to
			// listScroll / listScrollRange: 80 pixels free and a quarter of the range moves it 20.
			// It then falls into default to be drawn.
			if (Game.listScrollRange != 0)
				dy += (Gui.getParam(the_i, 14, 6) - Game.getParam(es, 6)) * Game.listScroll / Game.listScrollRange;
		default:
			Gui.drawElement(g, the_i, dx, dy, es);
			break;
		case 15:
			GraphicsHelper.setClip(Game.getParam(es, 1), Game.getParam(es, 2), Game.getParam(es, 5), Game.getParam(es, 6));
			break;
		case 16:
		case 17:
		case 18:
			if (States.isTouchMode())
				drawRowsList(g, the_i, col, dx, dy, es);
			break;
		case 19:
			if (States.isTouchMode())
				Gui.drawElement(g, the_i, dx, dy, es);
			break;
		}
	}

	/**
	 * Stores the reward state and sets its rows. State 0 enables row 15 and hides the chest rows.
	 * State 1 starts opening animation 96 on row 17. State 2 loops animation 98, shows row 18 and
	 * sets rewardEnd 3000 ahead. State 3 hides row 18.
	 */
	static void setRewardState(int type)
	{
		Game.rewardState = type;
		switch (Game.rewardState)
		{
		case 0:
			Gui.setParam(46, 15, 10, 1);
			Gui.setVisibility(46, 17, 0);
			Gui.setVisibility(46, 18, 0);
			Gui.setParam(46, 20, 10, 0);
			break;
		case 1:
			Gui.setParam(46, 15, 10, 0);
			Gui.setVisibility(46, 17, 3);
			Gui.setAnimation(46, 17, 96, 1);
			Gui.setParam(46, 20, 10, 1);
			break;
		case 2:
			Game.rewardEnd = Game.timeAfter(3000L);
			Gui.setAnimation(46, 17, 98, -1);
			Gui.setVisibility(46, 18, 3);
			break;
		case 3:
			Gui.setVisibility(46, 18, 0);
			break;
		}
	}

	/**
	 * Counts transitionTimer down and moves through phases 0 → 1 → 2 → 0 when it runs out. The
	 * slide advances between fading in and fading out, so the change happens while covered. Until
	 * it runs out, alpha follows the phase.
	 */
	static void updateTransition(int teh)
	{
		Game.transitionTimer -= teh;
		if (Game.transitionTimer <= 0)
			switch (Game.transitionPhase)
			{
			case 0:
				setTransition(1);
				break;
			case 1:
				advanceSlideIndex();
				setTransition(2);
				break;
			case 2:
				setTransition(0);
				break;
			}
		else
			switch (Game.transitionPhase)
			{
			case 0:
				Game.transitionAlpha = 0;
				break;
			case 1:
				// Phase 1 fades in with elapsed time: at 625 of 1250 left, Util.scale gets 625,
				// 1250 and 255. Phase 2 uses the remaining time, so it fades out.
				Game.transitionAlpha = Util.scale(1250 - Game.transitionTimer, 1250, 255);
				break;
			case 2:
				Game.transitionAlpha = Util.scale(Game.transitionTimer, 1250, 255);
				break;
			}
	}

	/**
	 * Row 4 is not drawn; every other row is drawn through Gui.drawElement.
	 */
	static void drawSkip(Graphics g, int the_i, int col, int dx, int dy, short[] es)
	{
		switch (col)
		{
		case 4:
			break;
		default:
			Gui.drawElement(g, the_i, dx, dy, es);
			break;
		}
	}

	static void drawDefaultRows(Graphics g, int the_i, int ihnd, int iacc, short[][] el)
	{
		if (null == el)
			return;
		if (Game.needsRedraw || GameLoopCanvas.needsUpdate)
		{
			States.drawBackground(3);
			ProfilerRenderer.cacheTexture(-1275061178);
			ProfilerRenderer.drawTiledRegion(g, 0, 0, 320, 240);
		}
		for (int row = 0; row < el.length; row++)
			drawUnlockRow(g, the_i, row, ihnd, iacc, el[row]);
	}

	/**
	 * Returns false for each id listed in the switch and true for every other value, -1 included.
	 */
	public static boolean isSpecialRecord(int profile)
	{
		switch (profile)
		{
		case 115:
		case 131:
		case 156:
		case 99:
		case 151:
		case 101:
		case 155:
		case 12:
		case 142:
		case 145:
		case 97:
		case 123:
		case 144:
		case 148:
		case 120:
		case 61:
		case 157:
		case 122:
		case 102:
		case 154:
		case 132:
		case 150:
		case 143:
		case 104:
		case 68:
		case 56:
		case 159:
		case 49:
		case 158:
		case 80:
			return false;
		}
		return true;
	}

	public static void setUpgradeType(int i)
	{
		Game.upgradeType = i;
	}

	/**
	 * Draws the booster choice. Rows 4, 9 and 18 show the names of boosters 0–2. Rows 5/12/15 show
	 * a row of icons for booster stat 0. Rows 6/13/16 show one icon with "x" and 12 divided by
	 * stat 1. Rows 12/13 and 15/16 are skipped while row 11 or 20 is shown.
	 */
	static void drawRecordCounts(Graphics g, int the_i, int col, int dx, int dy, short[] es)
	{
		switch (col)
		{
		case 1:
			Gui.drawText(g, the_i, dx, dy, es, Text.get(16393));
			break;
		case 4:
		{
			int nameId = Game.lookup(12, Game.boosterIds[0]).getField(2);
			if (nameId > -1)
				Gui.drawText(g, the_i, dx, dy, es, Text.get(nameId));
			break;
		}
		case 5:
		case 12:
		case 15:
		{
			if (col == 12 && Gui.getVisibility(the_i, 11) != 0 || col == 15 && Gui.getVisibility(the_i, 20) != 0)
				break;
			int cmdQty = 0;
			for (int k = 0; k < Game.boosterIconRows.length; k++)
				if (Game.boosterIconRows[k] == col)
				{
					cmdQty = Game.boosterStats[k][0];
					break;
				}
			int cmdWidth = Game.sprites[27].frameWidth(10);
			// Stat 0 of 5 gives 1 + 4 / 2 = 3 icons, spaced 2 apart and centred; 1 or 2 gives one
			// icon, and 0 gives 1 + (-1) / 2 = 1 because integer division rounds toward zero.
			int cmdCount = 1 + (cmdQty - 1) / 2;
			int cmdStartX = dx + es[1] + es[5] / 2 - (cmdWidth * cmdCount + 2 * (cmdCount - 1)) / 2 + cmdWidth / 2;
			int cmdStartY = dy + es[2] + es[6] / 2;
			for (int k = 0; k < cmdCount; k++)
			{
				Game.sprites[27].drawFrame(g, 10, cmdStartX, cmdStartY, 0);
				cmdStartX += cmdWidth + 2;
			}
			break;
		}
		case 6:
		case 13:
		case 16:
		{
			if (col == 13 && Gui.getVisibility(the_i, 11) != 0 || col == 16 && Gui.getVisibility(the_i, 20) != 0)
				break;
			int cmdQty = 0;
			for (int k = 0; k < Game.boosterCountRows.length; k++)
				if (Game.boosterCountRows[k] == col)
				{
					cmdQty = Game.boosterStats[k][1];
					break;
				}
			// Stat 1 of 3 prints " x 4", the same 12 / stat that handleSlotAction uses for
			// livesTotal.
			int cmdRows = 12 / cmdQty;
			int cmdWidth = Game.sprites[27].frameWidth(9);
			int scaled = 5 * cmdQty / 5;
			int cmdCount = 1 > scaled ? 1 : scaled;
			int cmdStartX = dx + es[1] + es[5] / 2 - (cmdWidth * cmdCount + 2 * (cmdCount - 1)) / 2 + cmdWidth / 2;
			int cmdStartY = dy + es[2] + es[6] / 2;
			MenuRenderer.drawIconText(27, 9, " x " + cmdRows, true, cmdStartX, cmdStartY, Gui.fontIndex(0), 1, 3);
			break;
		}
		case 9:
		{
			int nameId = Game.lookup(12, Game.boosterIds[1]).getField(2);
			if (nameId > -1)
				Gui.drawText(g, the_i, dx, dy, es, Text.get(nameId));
			break;
		}
		case 10:
			if (!Game.boosterHidden[1])
			{
				Gui.drawElement(g, the_i, dx, dy, es);
			}
			break;
		case 18:
		{
			int nameId = Game.lookup(12, Game.boosterIds[2]).getField(2);
			if (nameId > -1)
				Gui.drawText(g, the_i, dx, dy, es, Text.get(nameId));
			break;
		}
		case 19:
			if (!Game.boosterHidden[2])
			{
				Gui.drawElement(g, the_i, dx, dy, es);
			}
			break;
		default:
			Gui.drawElement(g, the_i, dx, dy, es);
			break;
		}
	}

	/**
	 * Draws one line per non-null item in the current slot, rowHeight apart, with nulls leaving no
	 * gap. Row 7 shows the item's icon and row 8 its count against field 3. Row 11 uses 117 on the
	 * highlighted line and 116 otherwise; highlightRow counts from 1, since displayIndex is raised
	 * before the check.
	 */
	static void drawLayerItems(Graphics g, int the_i, int col, int dx, int dy, short[] es)
	{
		int displayIndex = 0;
		for (int i = 0; i < Game.slotItems[Game.currentSlot].length; i++)
		{
			SpriteData item = Game.slotItems[Game.currentSlot][i];
			if (item == null)
				continue;
			int offsetY = displayIndex * Game.rowHeight;
			++displayIndex;
			switch (col)
			{
			case 6:
				Gui.drawElement(g, the_i, dx, offsetY + dy, es);
				break;
			case 7:
				Game.setParam(es, 11, item.getField(5));
				Gui.drawElement(g, the_i, dx, offsetY + dy, es);
				break;
			case 8:
				Gui.drawText(g, the_i, dx, offsetY + dy, es, MenuScreenController.formatPair(Game.countOf(item), item.getField(3)));
				break;
			case 11:
				if (Game.getParam(es, 11) != 0 && displayIndex == Game.highlightRow)
					Game.setParam(es, 7, 117);
				else
					Game.setParam(es, 7, 116);
				if (States.isTouchMode())
					Gui.drawElement(g, the_i, dx, offsetY + dy, es);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the roll screen by view. Views 0 and 1 show the three roll buttons with their prices
	 * and the timer, view 1 adds the slide preview with its fade panels, and view 2 shows the
	 * resource boxes. Rows that do not return early fall to the common element draw at the end.
	 */
	static void drawStatusRows(Graphics g, int the_i, int col, int dx, int dy, short[] es, boolean renew)
	{
		switch (col)
		{
		case 2:
			if (Game.freeMode)
			{
				Gui.setVisibility(58, 2, 0);
				break;
			}
			Gui.setVisibility(58, 2, 3);
			break;
		case 3:
		{
			int txt = -1;
			switch (Game.rollView)
			{
			case 0:
				txt = 16400;
				break;
			case 1:
				txt = 16400;
				break;
			case 2:
				txt = 16411;
				break;
			}
			if (txt > -1)
				Game.drawElementText(g, the_i, dx, dy, es, Text.get(txt), renew);
			return;
		}
		case 4:
		{
			int txt = -1;
			switch (Game.rollView)
			{
			case 0:
				txt = 16401;
				break;
			case 1:
				txt = 16401;
				break;
			case 2:
				txt = 16412;
				break;
			}
			if (txt > -1)
			{
				if (Game.rollView == 2)
				{
					Game.drawElementText(g, the_i, dx, dy, es, Text.get(txt), renew);
					return;
				}
				Game.drawElementText(g, the_i, dx, dy + 7, es, Text.get(txt), renew);
			}
			return;
		}
		case 5:
		case 7:
		case 8:
			if (Game.rollView != 0)
				return;
			Game.drawElement(g, the_i, dx, dy, es, renew);
			return;
		case 9:
		case 10:
		case 11:
		{
			if (Game.rollView != 0 && Game.rollView != 1)
				return;
			// A button whose param 11 is 1 is drawn 2 pixels higher; rows 12–14 use the same shift
			// for their price labels.
			if (Game.menuSelection[16] + 9 == col) {}
			int adj = 0;
			if (Gui.getParam(58, col, 11) == 1)
				adj = -2;
			Game.drawElement(g, the_i, dx, dy + adj, es, renew);
			return;
		}
		case 12:
		{
			if (Game.rollView != 0 && Game.rollView != 1)
				return;
			int adjY = 0;
			if (Gui.getParam(58, 9, 11) == 1)
				adjY = -2;
			if (Game.timerEnabled)
			{
				if (Game.freeRoll)
				{
					Game.sprites[Gui.fontIndex(0)].setPalette(0);
					Game.sprites[Gui.fontIndex(0)].drawString(g, Text.get(16399), es[1] + es[5] / 2, es[2] + es[6] / 2, 3);
					return;
				}
				MenuRenderer.drawIconValue(Game.rollCosts[0][0], Game.rollCosts[0][1], es[1], es[2] + adjY, es[5], es[6], true, Gui.fontIndex(0), 0, 3);
			}
			return;
		}
		case 13:
		{
			if (Game.rollView != 0 && Game.rollView != 1)
				return;
			int adjY = 0;
			if (Gui.getParam(58, 10, 11) == 1)
				adjY = -2;
			if (Game.freeMode)
			{
				Game.sprites[Gui.fontIndex(0)].setPalette(0);
				Game.sprites[Gui.fontIndex(0)].drawString(g, Text.get(16399), es[1] + es[5] / 2, es[2] + es[6] / 2 + adjY, 3);
				return;
			}
			MenuRenderer.drawIconValue(Game.rollCosts[1][0], Game.rollCosts[1][1], es[1], es[2] + adjY, es[5], es[6], true, Gui.fontIndex(0), 0, 3);
			return;
		}
		case 14:
		{
			if (Game.rollView != 0 && Game.rollView != 1)
				return;
			int adjY = 0;
			if (Gui.getParam(58, 11, 11) == 1)
				adjY = -2;
			MenuRenderer.drawIconValue(Game.rollCosts[2][0], Game.rollCosts[2][1], es[1], es[2] + adjY, es[5], es[6], true, Gui.fontIndex(0), 0, 3);
			return;
		}
		case 15:
		case 16:
		case 17:
		{
			if (Game.rollView != 1)
				return;
			GraphicsHelper.setColor(15728623);
			GraphicsHelper.fillRect(es[1], es[2], es[5], es[6]);
			int avatar = -1;
			switch (col)
			{
			case 15:
				avatar = 0;
				break;
			case 16:
				avatar = 1;
				break;
			case 17:
				avatar = 2;
				break;
			}
			if (Game.slides[avatar][Game.slideIndex] != null)
				drawRecordAt(Game.slides[avatar][Game.slideIndex], es[1], es[2], es[5], es[6], false);
			return;
		}
		case 18:
		case 19:
		case 20:
		case 33:
			return;
		case 21:
		case 22:
		case 23:
			if (Game.rollView != 1)
				return;
			fillRect(es[1], es[2], es[5], es[6]);
			return;
		case 24:
		case 25:
		case 26:
			if (Game.rollView != 1)
				return;
			Game.drawElement(g, the_i, dx, dy, es, renew);
			return;
		case 27:
			if (Game.rollView != 0 && Game.rollView != 1)
				return;
			if (Game.timerEnabled)
			{
				String text = "";
				if (!Game.freeRoll)
				{
					// The time left is clamped at 0 so an expired deadline shows zero.
					int remaining = (int)(Game.timerDeadline - Unit.now());
					if (remaining < 0)
						remaining = 0;
					text = RecordStoreStrings.replaceParam(Text.get(16407), Game.formatTime(remaining, false, false, true));
				}
				Game.drawElementText(g, the_i, dx, dy, es, text, renew);
			}
			return;
		case 28:
			if (Game.menuSelection[16] == 0 && Gui.getParam(58, 9, 7) == 7)
				Gui.setVisibility(58, 28, 0);
			else
				Gui.setVisibility(58, 28, 3);
			if (Game.rollView != 2)
				Game.drawElement(g, the_i, dx, dy, es, renew);
			return;
		case 30:
			// The stat is fixed point and is rounded to the nearest whole number by adding half a
			// unit before the shift: with fixedShift 8, 640 becomes (640 + 128) >> 8 = 3.
			Game.drawElementText(g, the_i, dx, dy, es, GameState.formatNumber(Game.displayStats[1] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift), renew);
			return;
		case 35:
			Game.drawElementText(g, the_i, dx, dy, es, GameState.formatNumber(Game.displayStats[8] + (1 << Config2.fixedShift - 1) >> Config2.fixedShift), renew);
			return;
		case 41:
			if (Game.rollView != 2)
				return;
			Game.drawElementText(g, the_i, dx, dy, es, Text.get(16413), renew);
			return;
		case 42:
			if (Game.rollView != 2)
				return;
			GraphicsHelper.setColor(8077056);
			Util.drawFrame(g, es[1], es[2], es[5], es[6], !renew);
			drawResource(9, es[1], es[2], es[5], es[6], false, true);
			return;
		case 43:
			if (Game.rollView != 2)
				return;
			GraphicsHelper.setColor(8077056);
			Util.drawFrame(g, es[1], es[2], es[5], es[6], !renew);
			drawResource(6, es[1], es[2], es[5], es[6], false, true);
			return;
		case 44:
			if (Game.rollView != 2)
				return;
			Game.drawElementText(g, the_i, dx, dy, es, Text.get(16414), renew);
			return;
		case 45:
			if (Game.rollView != 2)
				return;
			GraphicsHelper.setColor(8077056);
			Util.drawFrame(g, es[1], es[2], es[5], es[6], !renew);
			Game.drawResourceBox(9, es[1], es[2], es[5], es[6], false, true, 1);
			return;
		case 46:
			if (Game.rollView != 2)
				return;
			GraphicsHelper.setColor(8077056);
			Util.drawFrame(g, es[1], es[2], es[5], es[6], !renew);
			Game.drawResourceBox(6, es[1], es[2], es[5], es[6], false, true, 1);
			return;
		case 47:
			if (Game.rollView != 2)
				return;
			Game.drawElementText(g, the_i, dx, dy, es, Text.get(16415), renew);
			return;
		case 48:
			if (Game.rollView != 2)
				return;
			GraphicsHelper.setColor(8077056);
			Util.drawFrame(g, es[1], es[2], es[5], es[6], !renew);
			Game.drawResourceBox(0, es[1], es[2], es[5], es[6], false, true, 2);
			return;
		case 49:
			if (Game.rollView != 2)
				return;
			Game.drawElementText(g, the_i, dx, dy, es, Text.get(16416), renew);
			return;
		case 50:
			if (Game.rollView != 2)
				return;
			GraphicsHelper.setColor(8077056);
			Util.drawFrame(g, es[1], es[2], es[5], es[6], !renew);
			Game.drawResourceBox(1, es[1], es[2], es[5], es[6], false, true, 1);
			return;
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
			if (Game.rollView != 2)
				return;
			Game.drawElement(g, the_i, dx, dy, es, renew);
			return;
		default:
			break;
		}
		Game.drawElement(g, the_i, dx, dy, es, renew);
	}

	/**
	 * Rows 0, 2 and 16 are the only ones drawRowElement draws during stages 0–3.
	 */
	static boolean isSpecialRow(int row)
	{
		switch (row)
		{
		case 0:
		case 2:
		case 16:
			return true;
		}
		return false;
	}

	/**
	 * Runs the booster choice before a run. menuSelection[19] steps between buttons 2 and 7 (step
	 * 5), unless menuLocked. Button 2 starts with no booster. Button 7 uses booster 1060 if owned
	 * and otherwise plays sound 19 and shows the missing-item group.
	 */
	static boolean handleSaveAction(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		boolean done = false;
		byte btn = -1;
		boolean menu = true;

		if (Game.keyAction != -1)
		{
			switch (Game.keyAction)
			{
			case 2:
				if (!Game.menuLocked)
					Game.menuSelection[19] = Game.stepSelection((byte)19, (byte)2, (byte)7, false, true, 5);
				break;
			case 3:
				if (!Game.menuLocked)
					Game.menuSelection[19] = Game.stepSelection((byte)19, (byte)2, (byte)7, true, true, 5);
				break;
			case 5:
			case 7:
				btn = Game.menuSelection[19];
				done = true;
				break;
			default:
				break;
			}
			Game.needsRedraw = true;
		}

		Util.syncSelection(the_i, (byte)19);
		switch (btn)
		{
		case 2:
			if (done)
			{
				if (menu)
				{
					Game.activeBooster = 0;
					beginRun();
				}
				Game.needsRedraw = true;
				return true;
			}
			break;
		case 7:
			if (done)
			{
				if (menu)
					if (Profile.findItem(1060) >= 0)
					{
						Game.activeBooster = 1060;
						Profile.consumeItem(1060, 1);
						beginRun();
					}
					else
					{
						Gui.playSound(19, false);
						setGroupVisible(true, 8, 10, 11, 12);
					}
				Game.needsRedraw = true;
				return true;
			}
			break;
		default:
			if (done)
				return true;
			break;
		}

		return false;
	}

	static void drawUnlockRow(Graphics g, int the_i, int col, int dx, int dy, short[] es)
	{
		switch (col)
		{
		case 14:
			// Row 14 appears only while booster 1060 is not owned, next to the group
			// handleSaveAction shows when it is missing.
			if (Profile.findItem(1060) < 0)
				Gui.drawElement(g, the_i, dx, dy, es);
			break;
		default:
			Gui.drawElement(g, the_i, dx, dy, es);
			break;
		}
	}

	/**
	 * Returns true for -1 and each id listed in the switch, false for all others.
	 */
	public static boolean isSpecialKey(int i)
	{
		switch (i)
		{
		case -1:
		case 48:
		case 86:
		case 87:
		case 88:
		case 89:
		case 90:
		case 91:
		case 94:
		case 137:
		case 139:
			return true;
		}
		return false;
	}

	static void drawPanelsAlt(Graphics g, int the_i, int cx, int cy, short[][] el)
	{
		// Draws the whole layout through Game.drawLayerRaw with last argument false; redrawScreen
		// passes true for layout 58.
		Game.drawLayerRaw(g, the_i, cx, cy, el, false);
	}

	static void updateDefaultRows(short[][] el, int teh)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			applyRowDefault(row, el[row], teh);
	}

	/**
	 * Draws the touch-mode item list with one line for each table-11 entry 1272 + j that exists,
	 * shifted by listScroll. Row 16 marks entries that sit in slot 1's first two places (value 5)
	 * against others (4). Row 17 shows the icon. Row 18 draws an add marker only while the current
	 * slot has fewer than two items and lacks this one.
	 */
	static void drawRowsList(Graphics g, int the_i, int col, int dx, int dy, short[] es)
	{
		int rel_y = 0;
		for (int j = 0; j < Game.itemCount; j++)
		{
			SpriteData Item = Game.lookup(11, 1272 + j);
			if (Item == null)
				continue;
			int y = Game.listScroll + rel_y * Game.rowHeight;
			++rel_y;
			switch (col)
			{
			case 16:
				if (Item != Game.slotItems[1][0] && Item != Game.slotItems[1][1])
					Game.setParam(es, 7, 4);
				else
					Game.setParam(es, 7, 5);
				Gui.drawElement(g, the_i, dx, y + dy, es);
				break;
			case 17:
				Game.setParam(es, 11, Item.getField(5));
				Gui.drawElement(g, the_i, dx, y + dy, es);
				break;
			case 18:
				if (Game.getParam(es, 11) != 0 && rel_y == Game.highlightRow)
					Game.setParam(es, 7, 111);
				else
					Game.setParam(es, 7, 110);
				if (Profile.itemCount(Game.currentSlot) < 2 && !Profile.hasItem(Game.currentSlot, Item))
					Gui.drawElement(g, the_i, dx, y + dy, es);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Row el[8]'s box is checked with hitPointer every call and marks layer 1 dirty when hit.
	 * Dialog type 0 also keeps layer 0 dirty.
	 */
	static void updateMenuCounts(short[][] el, int teh)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			updateMenuCountRow(row, el[row], teh);
		if (GameLoopCanvas.hitPointer(el[8][1], el[8][2], el[8][5], el[8][6]))
			Gui.setDirty(1, true);
		if (Game.needsRedraw || GameLoopCanvas.needsUpdate || Game.dialogType == 0)
			Gui.setDirty(0, true);
		if (Gui.isLayerActive(0))
			Gui.setDirty(1, true);
	}

	/**
	 * Acts on offer choice 0–2. Choice 0 is priced in stats[0]; a shortfall sets upgrade type 0
	 * and opens menu state 18. Choice 1 is priced in stats[1]; a shortfall opens the currency
	 * panel. A paid choice creates the pet and moves to game state 1. Choice 2 only opens the
	 * preview of offer one.
	 */
	static void handleBuyAction(int choiceIndex)
	{
		SpriteData choice;
		switch (choiceIndex)
		{
		case 0:
			choice = Game.offerType == 0 ? Game.offerOne : Game.altOfferOne;
			// The price is only checked here; no currency is deducted on this path.
			int priceL = choice.getField(9);
			if (Game.stats[0] < priceL)
			{
				setUpgradeType(0);
				States.setMenuState(18);
				break;
			}
			Game.currentPet = Game.createPet(choice);
			States.setGameState(1);
			States.setMode(0);
			Gui.playSound(11, false);
			break;
		case 1:
			choice = Game.offerType == 0 ? Game.offerTwo : Game.altOfferTwo;
			int pricePieces = choice.getField(9);
			if (Game.stats[1] < pricePieces)
			{
				MenuScreenController.initCurrencyPanel(1);
				break;
			}
			Game.currentPet = Game.createPet(choice);
			States.setGameState(1);
			States.setMode(0);
			Gui.playSound(11, false);
			break;
		case 2:
			Gui.playSound(12, false);
			if (Game.offerType == 0)
				Game.showPreview(true, Game.offerOne.getField(7), 0);
			else
				Game.showPreview(true, Game.altOfferOne.getField(7), 0);
			break;
		}
	}

	static void drawOverlayRows(Graphics g, int the_i, int ihnd, int iacc, short[][] el)
	{
		if (null == el)
			return;
		for (int i = 0; i < el.length; i++)
			drawTimerRows(g, the_i, i, ihnd, iacc, el[i]);
	}

	/**
	 * A canvas update takes priority: unless stayOnScreen is set it switches to menu state 9, and
	 * in every case it returns true without reading keys. Otherwise back flushes input and returns
	 * to menu 9.
	 */
	static boolean handlePauseKey(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		if (GameLoopCanvas.needsUpdate)
		{
			if (!Game.stayOnScreen)
			{
				States.setMode(2);
				States.setMenuState(9);
			}
			return true;
		}
		boolean done = false;
		boolean menu = true;
		int btn = 0;

		if (Game.keyAction != -1)
		{
			switch (Game.keyAction)
			{
			case 6:
				btn = 4;
				done = true;
				break;
			default:
				break;
			}
		}

		switch (btn)
		{
		case 4:
			if (done)
			{
				if (menu)
				{
					Game.flushInput();
					Gui.playSound(12, false);
					States.setMode(2);
					States.setMenuState(9);
				}
				return true;
			}
			break;
		default:
			if (done)
				return true;
			break;
		}

		return false;
	}

	static void updateSkipRows(short[][] el, int teh)
	{
		if (null == el)
			return;
		// Music 32 is tried once per call until it starts, before the rows update.
		if (!Game.musicStarted)
			Game.musicStarted = Gui.playMusic(32, false) != -1;
		for (int row = 0; row < el.length; row++)
			updateSkipRow(row, el[row], teh);
		if (Game.needsRedraw || GameLoopCanvas.needsUpdate)
			Gui.setDirty(0, true);
	}

	/**
	 * Row 4 shows the area's slot text when areaIndex is 0 or more, row 5 is hidden during a
	 * quest, row 18 is a fixed title, and row 19 shows the time left on the area's pending reward
	 * next to its element.
	 */
	static void drawTimerRows(Graphics g, int the_i, int col, int dx, int dy, short[] es)
	{
		switch (col)
		{
		case 4:
			if (Game.areaIndex >= 0)
			{
				Gui.drawText(g, the_i, dx, dy - Layout.titleOffset, es, Game.slotText[Game.areaIndex]);
			}
			break;
		case 5:
			if (!Game.questActive)
			{
				Gui.drawElement(g, the_i, dx, dy, es);
			}
			break;
		case 18:
			Gui.drawText(g, the_i, dx, dy - Layout.headerOffset, es, Text.get(15370));
			break;
		case 19:
			if (Profile.isRewardPending(Game.areaIndex))
			{
				String empty = "";
				String text = Game.formatTime(Profile.rewardTimeLeft(Game.areaIndex), false, false, true);
				Gui.drawElement(g, the_i, dx, dy, es);
				Game.sprites[Gui.fontIndex(0)].setPalette(0);
				Game.sprites[Gui.fontIndex(0)].drawString(g, text, es[1] + Layout.titleOffset, es[2] - Layout.timerOffset, 3);
			}
			break;
		default:
			Gui.drawElement(g, the_i, dx, dy, es);
			break;
		}
	}

	/**
	 * Row 2 draws every options entry through drawSlotPair, starting at menuTop + dy and spaced
	 * menuItemHeight + menuGap apart. Rows 3–6 are drawn only as parts of those entries.
	 */
	static void drawSpriteCases(Graphics g, int the_i, int col, int dx, int dy, short[][] es, boolean renew)
	{
		short[] e = es[col];
		switch (col)
		{
		case 2:
		{
			int vm = Game.menuTop + dy;
			for (int i = 0; i < Game.menuEntries.length; i++)
			{
				drawSlotPair(g, the_i, col, dx, vm, es, i, renew);
				vm += Game.menuItemHeight + Game.menuGap;
			}
			break;
		}
		case 3:
		case 4:
		case 5:
		case 6:
			break;
		default:
			Game.drawElement(g, the_i, dx, dy, e, renew);
			break;
		}
	}

	/**
	 * Potion rows 9 and 14 follow the submenu. A closed submenu during the tutorial also hides row
	 * 0; then each row goes through drawCounter.
	 */
	static void drawGateRows(Graphics g, int the_i, int ihnd, int iacc, short[][] el)
	{
		if (null == el)
			return;
		if (Game.submenuOpen)
		{
			Gui.setVisibility(49, 9, 3);
			Gui.setVisibility(49, 14, 3);
		}
		else
		{
			Gui.setVisibility(49, 9, 0);
			Gui.setVisibility(49, 14, 0);
			if (Game.tutorialActive)
				Gui.setVisibility(49, 0, 0);
		}
		for (int row = 0; row < el.length; row++)
			drawCounter(g, the_i, row, ihnd, iacc, el[row]);
	}

	/**
	 * Handles the confirm dialog opened by setDialogType. Key 7 (button 2) confirms and back
	 * (button 4) cancels, each acting according to dialogType and then clearing it to -1. Keys are
	 * read only while DebugConsole reports a current key.
	 */
	static boolean handleGateAction(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		boolean done = false;
		int btn = -1;
		boolean menu = true;

		if (DebugConsole.currentKey() != -1)
		{
			switch (Game.keyAction)
			{
			case 6:
				btn = 4;
				done = true;
				break;
			case 7:
				btn = 2;
				done = true;
				break;
			default:
				break;
			}
		}

		switch (btn)
		{
		case 2:
			if (done)
			{
				if (menu)
				{
					boolean flag = true;
					switch (Game.dialogType)
					{
					// Confirming type 0 opens page 3 with no sound. Type 1 resumes the round at
					// phase 4 and type 2 resumes the game. Types 3 and 6 end the MIDlet through
					// destroyApp(true).
					case 0:
						flag = false;
						Gui.openPage(3);
						break;
					case 1:
						Game.submenuOpen = false;
						States.setMode(3);
						GameLogic2.setPhase(4);
						break;
					case 2:
						Game.submenuOpen = false;
						Flow.resumeGame();
						break;
					case 3:
					case 6:
						flag = true;
						GloftOTSP.instance.destroyApp(true);
						break;
					case 4:
						// Type 4 stops all logic, resets states and settings, and reloads toward
						// menuState at step 5. audioFlags becomes 3 after the loader is set up, so
						// that value is in place when loading runs.
						GameLogic.stopAll();
						States.resetAll();
						Game.applySettings();
						Game.loadStep = 5;
						Game.nextState = Game.menuState;
						GameState.setState(GameState.LOADING);
						Game.audioFlags = 3;
						break;
					case 5:
					{
						String link = getSupportUrl();
						// Type 5 opens the support link only when the attribute is set and not
						// "0", then returns to menu 9 either way.
						if (isNonZero(link))
							DebugConsole.launchUrl(link);
						States.setMode(2);
						States.setMenuState(9);
						break;
					}
					case 8:
						Game.flushInput();
						Gui.closeScreen(24);
						Gui.closeScreen(55);
						// Type 8 closes screens 24 and 55 and switches to game state 19 with
						// returnFlag false.
						setReturnFlag(false);
						break;
					default:
						break;
					}
					if (flag)
						Gui.playSound(11, false);
					setDialogType(-1);
				}
				return true;
			}
			break;
		case 4:
			if (done)
			{
				if (menu)
				{
					boolean flag = true;
					switch (Game.dialogType)
					{
					// Cancel sends each dialog type back to where it was opened from; type 1
					// returns to the round at phase 2, and types 3, 5 and 8 return to menu 9.
					case 0:
						Gui.openPage(0);
						flag = false;
						break;
					case 1:
						Gui.playSound(10, false);
						flag = false;
						States.setMode(3);
						GameLogic2.setPhase(2);
						break;
					case 2:
						States.setMode(3);
						break;
					case 3:
					case 5:
					case 8:
						States.setMode(2);
						States.setMenuState(9);
						break;
					case 4:
						States.setMode(2);
						States.setMenuState(30);
						break;
					case 6:
						States.setMode(2);
						States.setMenuState(35);
						break;
					default:
						break;
					}
					if (flag)
					{
						Game.flushInput();
						Gui.playSound(10, false);
					}
					setDialogType(-1);
				}
				return true;
			}
			break;
		case 6:
			if (done && menu)
			{
				Gui.playSound(11, false);
				setDialogType(-1);
				Flow.resetProgress();
				GloftOTSP midlet = GloftOTSP.instance;
				GloftOTSP.game.restart();
				Audio.openMenu(37, true);
				States.setMenuState(34);
				return true;
			}
			break;
		default:
			if (done)
				return true;
			break;
		}
		return false;
	}

	/**
	 * Keeps layout 49 in step with the round. Rows 7, 8, 9 and 14 are hidden during sub-phases
	 * 3–5, and potion rows 10 and 12 pick visibility and look from the potion count and state.
	 * Every other row, and those four outside sub-phases 3–5, is hidden when Flow.isLocked reports
	 * it and otherwise shown and updated.
	 */
	static void updateGateRow(int row, short[] e, int teh)
	{
		switch (row)
		{
		case 7:
		case 8:
		case 9:
		case 14:
			if (Game.subPhase != 3 && Game.subPhase != 4 && Game.subPhase != 5)
				break;
			if (Gui.getVisibility(49, row) != 0)
				Gui.setVisibility(49, row, 0);
			return;
		case 10:
		case 12:
		{
			if (Flow.isLocked(row))
			{
				Gui.setVisibility(49, row, 0);
				return;
			}
			int ch = row == 10 ? 0 : 1;
			int initCmd = row == 10 ? 5 : 6;
			int allowedCmd = row == 10 ? 7 : 8;
			int suppressedCmd = row == 10 ? 11 : 12;
			int ts = Profile.getItemCount(Game.potionIds[ch]);
			// A potion row has visibility 2 with none owned and 3 otherwise, written only on
			// change.
			if (ts <= 0 && Gui.getVisibility(49, row) != 2)
				Gui.setVisibility(49, row, 2);
			else if (ts > 0 && Gui.getVisibility(49, row) != 3)
				Gui.setVisibility(49, row, 3);
			// The look is 7/8 for the active potion, 5/6 when it can be used now, and 11/12
			// otherwise; row 10 uses the first of each pair.
			if (Game.activePotion == ch)
			{
				if (Gui.getParam(49, row, 7) != allowedCmd)
					Gui.setParam(49, row, 7, allowedCmd);
				return;
			}
			if (ts > 0 && Profile.canUsePotion())
			{
				if (Gui.getParam(49, row, 7) != initCmd)
					Gui.setParam(49, row, 7, initCmd);
				return;
			}
			if (Gui.getParam(49, row, 7) != suppressedCmd)
				Gui.setParam(49, row, 7, suppressedCmd);
			return;
		}
		default:
			break;
		}
		if (Flow.isLocked(row))
			Gui.setVisibility(49, row, 0);
		else
		{
			Gui.setVisibility(49, row, 3);
			Gui.updateElement(-1, e, teh);
		}
	}

	static void updateSkipRow(int row, short[] e, int teh)
	{
		switch (row)
		{
		// Row 7 is not updated; every other row goes through Gui.updateElement.
		case 7:
			break;
		default:
			Gui.updateElement(-1, e, teh);
			break;
		}
	}

	static void updatePlainRows(short[][] el, int teh)
	{
		if (null == el)
			return;
		for (int row = 0; row < el.length; row++)
			updatePlainRow(row, el[row], teh);
	}

	public static boolean isHidden(int row)
	{
		// Returns false for every row, so drawItemSlot and drawDynamicRow draw every row.
		return false;
	}

	public static void setRange(int type, int pieceId)
	{
		// offerType chooses the primary (0) or secondary offer pair in initPanels, and offerLevel
		// is the minimum level the loaders look for.
		Game.offerType = type;
		Game.offerLevel = pieceId;
	}

	/**
	 * Options 0, 1 and 2 spawn every 1000, 750 and 150. The first spawn waits one full interval.
	 * Any other value leaves the timers and sets only spawnLevel, and spawnLevel 0 spawns nothing.
	 */
	static void setStageTimers(int i)
	{
		switch (i)
		{
		case 0:
			Game.spawnInterval = 1000;
			Game.spawnTimer = 1000;
			break;
		case 1:
			Game.spawnInterval = 750;
			Game.spawnTimer = 750;
			break;
		case 2:
			Game.spawnInterval = 150;
			Game.spawnTimer = 150;
			break;
		}
		Game.spawnLevel = i;
	}

	public static boolean isAllowed(int row)
	{
		// Returns false for every row.
		return false;
	}

	static void setReturnFlag(boolean toggle)
	{
		// The flag is stored before switching to game state 19 so that state can read it.
		Game.returnFlag = toggle;
		GameState.setState(19);
	}

	static void updateBannerRow(int row, short[] e, int teh)
	{
		switch (row)
		{
		default:
			Gui.updateElement(-1, e, teh);
			break;
		}
	}

	/**
	 * Opens the options entry at index i. Entry 33 goes to menu state 40, 42 sets dialog type 4
	 * and opens the confirm dialog (state 23), 71 goes to state 17, and any other value only
	 * flushes input and plays sound 12.
	 */
	static void openMenuEntry(int i)
	{
		int mapIndex = Game.menuEntries[i];

		Game.flushInput();
		Gui.playSound(12, false);

		switch (mapIndex)
		{
		case 33:
			States.setMenuState(40);
			break;
		case 42:
			setDialogType(4);
			States.setMenuState(23);
			break;
		case 71:
			States.setMenuState(17);
			break;
		default:
			break;
		}
	}

	/**
	 * Plays sound 11, starts the run in mode 3 and game state 14, and hides the missing-booster
	 * group that handleSaveAction may have shown.
	 */
	static void beginRun()
	{
		Gui.playSound(11, false);
		Flow.startRun();
		States.setMode(3);
		States.setGameState(14);
		setGroupVisible(false, 8, 10, 11, 12);
	}

	/**
	 * Back saves and goes to game state 0; DebugConsole key 19 does the same first. Button 5 would
	 * advance the pet's look through values 2157–2166, wrapping after 2166.
	 */
	static boolean handleDefaultKey(int the_i, int ihnd, int iacc, short[][] es, int i, boolean renew)
	{
		if (DebugConsole.currentKey() != -1 && DebugConsole.isKeyPressed(19))
		{
			Game.saveGame();
			States.setMode(0);
			States.setGameState(0);
			return true;
		}
		boolean done = false;
		int btn = -1;
		boolean menu = true;

		switch (Game.keyAction)
		{
		case 6:
			btn = 6;
			done = true;
			break;
		default:
			break;
		}

		int row;
		switch (btn)
		{
		case 5:
			if (done)
			{
				if (menu)
				{
					row = Game.getParam(es[btn], 11) + 1;
					if (row > 2166)
						row = 2157;
					Game.setParam(es[btn], 11, row);
					Game.currentPet.setLook(row);
				}
				return true;
			}
			break;
		case 6:
			if (done)
			{
				if (menu)
				{
					Game.saveGame();
					States.setMode(0);
					States.setGameState(0);
				}
				return true;
			}
			break;
		default:
			if (done)
				return true;
			break;
		}
		return false;
	}

	/**
	 * Row 1 shows the dialog question for dialogType: type 3 during a quest with no progress and
	 * type 8 use a fixed English string, and type 7 fills text 1109 with the name of mode 0 or 1.
	 * Rows 3, 5 and 7 are fixed labels, and an unknown type shows no question.
	 */
	static void drawMenuText(Graphics g, int the_i, int col, int dx, int dy, short[] es)
	{
		String text;
		switch (col)
		{
		case 1:
			text = null;
			switch (Game.dialogType)
			{
			case 0:
				text = Text.get(2078);
				break;
			case 1:
				text = Text.get(16397);
				break;
			case 2:
				text = Text.get(16398);
				break;
			case 3:
				if (Game.questActive && Game.questProgress == 0)
					text = "Any unfinished quest cannot be saved at this time. Are you sure?";
				else
					text = Text.get(2098);
				break;
			case 4:
				text = Text.get(2100);
				break;
			case 5:
				text = Text.get(1119);
				break;
			case 6:
				text = Text.get(1120);
				break;
			case 7:
				String mode = "";
				switch (Game.modeIndex)
				{
				case 0:
					mode = Text.get(14627);
					break;
				case 1:
					mode = Text.get(14628);
					break;
				}
				text = RecordStoreStrings.replaceParam(Text.get(1109), mode);
				break;
			case 8:
				text = "Any unfinished quest cannot be saved at this time. Are you sure?";
				break;
			}
			if (text != null)
				Gui.drawText(g, the_i, dx, dy, es, text);
			break;
		case 2:
		case 4:
		case 6:
			Gui.drawElement(g, the_i, dx, dy, es);
			break;
		case 3:
			text = Text.get(1071);
			Gui.drawText(g, the_i, dx, dy, es, text);
			break;
		case 5:
			text = Text.get(1072);
			Gui.drawText(g, the_i, dx, dy, es, text);
			break;
		case 7:
			text = Text.get(1081);
			Gui.drawText(g, the_i, dx, dy, es, text);
			break;
		default:
			Gui.drawElement(g, the_i, dx, dy, es);
			break;
		}
	}

	// the link of the menus' external entry (menu item 91): the JAD's URL-OPERATOR; none or "0": no entry
	static String externalLink()
	{
		return GameLoopCanvas.midlet.getAppProperty("URL-OPERATOR");
	}

	// opens the game's social network page (menu item 29; `extra`: the page of the extra entry 2082) from the
	// JAD's URL-SOCIAL / URL-SOCIAL-EXTRA through the platform (a browser) while the game goes on
	static void openSocial(boolean extra)
	{
		String link = GameLoopCanvas.midlet.getAppProperty(extra ? "URL-SOCIAL-EXTRA" : "URL-SOCIAL");
		// Nothing is opened when the attribute is missing (null) or set to "0".
		if (isNonZero(link))
			ByteUtil.openLink(link);
	}
}
