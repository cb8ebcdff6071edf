/*
 * Static routines that drive the game's menu panels. A panel usually has an init routine that sets
 * row states and properties through Audio, an update pass and a paint pass that walk its short[][]
 * rows and switch on the row index, and a key handler. Each row is a short array whose slots 1, 2,
 * 5 and 6 hold left, top, width and height, as handleGridKey's hit test shows. Key handlers first
 * turn Game.keyAction into a selected row plus a handled flag, then act on that row; returning
 * true means the input was consumed. Nearly all state lives in static fields of Game, GameState
 * and QuestFlow, which init routines fill before paint and key code reads them.
 */
import javax.microedition.lcdui.Graphics;

public class MenuRenderer {
    /**
     * Updates the object info panel's rows only while the focused object's actionCode() is -2. Any
     * other focus, including none, closes the game view with a sound through closeGameView(true),
     * which also sets Game.focusedObject to null. A null rows array returns before that check, so
     * nothing is closed in that case.
     */
    static void updateAllRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        if (Game.focusedObject != null && Game.focusedObject.actionCode() == -2) {
            for (int row = 0; row < rows.length; row++) {
                updateObjectInfoRow(row, rows[row], tick);
            }
            return;
        }
        closeGameView(true);
    }

    static void emptyHook() {}

    /**
     * Paints the selected-item panel in row order through paintSelectedRow, which draws the name,
     * sprite and count for rows 8, 9 and 12 and the plain element for every other row. A null rows
     * array draws nothing.
     */
    static void paintSelectedRows(Graphics g, int panel, int offsetX, int offsetY, short[][] rows) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            paintSelectedRow(g, panel, row, offsetX, offsetY, rows[row]);
        }
    }

    /**
     * Leaves an object menu: camera mode 0, the camera sent to the focused object with argument
     * 300 and zero offsets, flag 1024 added, then screen 0. Unlike closeGameView it keeps
     * Game.focusedObject and plays no sound, so callers such as handleCollectKey play their own
     * sound afterwards.
     */
    static void closeObjectMenu() {
        GameLogic.setCameraMode(0);
        Game.focusCamera(Game.focusedObject, 300, 0, 0);
        GameLogic.addFlags(1024);
        GameLogic.changeScreen(0);
    }

    /**
     * Paints the main menu tab rows after setting blink values on panel rows 0 and 11. Every path
     * that does not blink writes 0 to row 0's property 11, so a value left from an earlier
     * blinking frame never stays on the screen.
     */
    static void paintPanelRows(Graphics g, int panel, int offsetX, int offsetY, short[][] rows) {
        if (null == rows) {
            return;
        }
        if (Game.tutorialMode) {
            // The blink runs only at this tutorial step (tutorialState[16] is 0 and
            // tutorialState[11] is 8). Which value is written depends on bit 0x400 of the
            // millisecond clock, so each value holds for 1024 ms.
            if (Game.tutorialState[16] == 0 && Game.tutorialState[11] == 8) {
                if (Game.mainMenuState == 0) {
                    if (Game.tutorialMode && Game.levelId == 35) {
                        // toggles about once per second to make the hint blink
                        if ((System.currentTimeMillis() & 0x400L) != 0L) {
                            Audio.setProperty(panel, 0, 9, -1);
                        } else {
                            Audio.setProperty(panel, 0, 9, 1);
                        }
                    }
                    // While the menu is in state 0, row 0's property 11 alternates between 1 and 0
                    // on the same clock bit. In menu state 5 the blink moves to row 11 instead,
                    // and row 0 keeps whatever value it had.
                    if ((System.currentTimeMillis() & 0x400L) != 0L) {
                        Audio.setProperty(panel, 0, 11, 1);
                    } else {
                        Audio.setProperty(panel, 0, 11, 0);
                    }
                } else if (Game.mainMenuState == 5) {
                    if ((System.currentTimeMillis() & 0x400L) != 0L) {
                        Audio.setProperty(panel, 11, 11, 1);
                    } else {
                        Audio.setProperty(panel, 11, 11, 0);
                    }
                }
            } else {
                // Outside the blinking step, level 38 pins row 0's property 9 at -1. That is one
                // of the two values that level 35 alternates between.
                if (Game.tutorialMode && Game.levelId == 38) {
                    Audio.setProperty(panel, 0, 9, -1);
                }
                Audio.setProperty(panel, 0, 11, 0);
            }
        } else {
            Audio.setProperty(panel, 0, 11, 0);
        }
        for (int row = 0; row < rows.length; row++) {
            paintTabRow(g, panel, row, offsetX, offsetY, rows[row]);
        }
    }

    /**
     * Paints one row of the quest panel (13) for the current quest. The quest record is
     * GameState.questRecords[currentQuest]: slot 0 holds the quest id, slots 9 to 11 hold up to
     * three reward ids, slots 3 and up hold per-slot values, and slot 36 holds how many reward
     * slots are used.
     */
    static void paintQuestRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect, boolean focused) {
        SpriteData quest = Game.lookup(10, GameState.questRecords[GameState.currentQuest][0]);
        switch (row) {
            case 1:
                // The framed backdrop is drawn only while no reward preview is open. When a
                // preview is open, row 45 covers the whole screen instead.
                if (!Game.rewardPreviewShown) {
                    ProfilerRenderer.cacheTexture(-1275061178);
                    Game.drawBackdrop(g, 0, 0, 320, 240, rect[1], rect[2], rect[5], rect[6], focused);
                }
                break;
            case 15:
            case 16:
            case 17:
                // Rows 15 to 17 map to progress index 0 to 2 (row 16 gives 1). The text is drawn
                // only when bit value 2 of the row's slot 15 is set.
                if ((rect[15] & 2) != 0) {
                    Audio.drawLabel(g, panel, offsetX, offsetY, rect, QuestManager.getProgressText(row - 15));
                }
                break;
            case 18:
            case 19:
            case 20:
                // Marks the reward column chosen by menuSelection[6]: the chosen one of rows 18 to
                // 20 gets property 7 set to 81 and the other two get 6. A selection outside 0..2
                // leaves the values unchanged. This block runs for each of the three rows, so it
                // is repeated three times per frame with the same result.
                if (Game.menuSelection[6] == 0) {
                    Audio.setProperty(13, 18, 7, 81);
                    Audio.setProperty(13, 19, 7, 6);
                    Audio.setProperty(13, 20, 7, 6);
                } else if (Game.menuSelection[6] == 1) {
                    Audio.setProperty(13, 18, 7, 6);
                    Audio.setProperty(13, 19, 7, 81);
                    Audio.setProperty(13, 20, 7, 6);
                } else if (Game.menuSelection[6] == 2) {
                    Audio.setProperty(13, 18, 7, 6);
                    Audio.setProperty(13, 19, 7, 6);
                    Audio.setProperty(13, 20, 7, 81);
                }
                Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                break;
            case 21:
            case 22:
            case 23:
                // A reward icon is drawn only when the row's state is neither 0 nor 1.
                // initQuestPanel sets state 0 for slots past the quest's slot count, so those rows
                // stay empty. Row 22 maps to reward slot 1, which is record slot 10.
                if (Audio.stateOf(13, row) != 0 && Audio.stateOf(13, row) != 1) {
                    drawRewardIcon(Game.lookup(11, GameState.questRecords[GameState.currentQuest][9 + (row - 21)]), rect);
                }
                break;
            case 37:
                drawLineItems(quest, rect[1], rect[2], rect[5], rect[6]);
                break;
            case 41:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(1074));
                break;
            case 42:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, GameState.getLocalizedString(QuestManager.getQuestFieldByIndex(GameState.currentQuest, 7)));
                break;
            case 45:
                // This case has no break and falls into case 46. With the preview open, row 45
                // first tiles the full 320 by 240 screen, then draws catalog panel 7's row 43 with
                // its state set to 3, sets that state back to 0, and finally draws its own element
                // just as row 46 does.
                if (Game.rewardPreviewShown) {
                    ProfilerRenderer.cacheTexture(-1275061178);
                    ProfilerRenderer.drawTiledRegion(g, 0, 0, 320, 240);
                    Audio.setState(7, 43, 3);
                    Game.drawElement(g, 7, 0, 0, Game.layouts[7][43], focused);
                    Audio.setState(7, 43, 0);
                }
            case 46:
                if (Game.rewardPreviewShown) {
                    Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                }
                break;
            default:
                Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                break;
        }
    }

    /**
     * Clears the highlighted cell and the drag state on the first frame, before the rows update.
     * The layers are then shown as a cascade: layer 0 when the layout is dirty or on the first
     * frame, layer 1 once layer 0 is visible, and layers 2 and 3 once layer 1 is visible. Later
     * calls keep the whole chain showing.
     */
    static void updateCatalogRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        if (GameLoopCanvas.firstFrame) {
            Game.highlightedCell = -1;
            Game.dragState = 0;
        }
        if (GameLoopCanvas.firstFrame) {}
        int changed = 0;
        for (int row = 0; row < rows.length; row++) {
            updateCatalogRow(row, rows[row], tick);
        }
        if (Game.layoutDirty || GameLoopCanvas.firstFrame || changed != 0) {
            Audio.showLayer(0, true);
        }
        if (Audio.isLayerVisible(0)) {
            Audio.showLayer(1, true);
        }
        if (Audio.isLayerVisible(1)) {
            Audio.showLayer(2, true);
            Audio.showLayer(3, true);
        }
    }

    /**
     * Prepares quest panel 13 for the current quest before it is painted. Each of the three reward
     * slots either gets all its rows set to state 0 or gets a label, state 3 and perhaps an
     * upgrade flag. The method then records the slot button frames, sets the quest icon and the
     * skip rows, refreshes slot labels, and resets the selection to slot 0 with no preview open.
     */
    static void initQuestPanel(short[][] rows) {
        // A new array is made on each init, so upgrade flags from a previous quest never carry
        // over. handleQuestKey indexes this array with menuSelection[6], which is reset to 0
        // further down.
        Game.slotUpgradeFlags = new byte[3];
        Game.slotUpgradeFlags[0] = 0;
        Game.slotUpgradeFlags[1] = 0;
        Game.slotUpgradeFlags[2] = 0;
        int questId = GameState.questRecords[GameState.currentQuest][0];
        // In these rows, slot 11 holds a text id: rows 7 and 8 take quest fields 13 and 15.
        rows[7][11] = (short) QuestManager.getQuestField(questId, 13);
        rows[8][11] = (short) QuestManager.getQuestField(questId, 15);
        Game.slotButtonFrame = -1;
        Game.slotButtonAltFrame = -1;
        for (int slot = 0; slot < 3; slot++) {
            // Slots at or past the record's count in slot 36 get all eight rows set to state 0.
            // For example, a count of 2 leaves slot 2's rows 11, 14, 17, 20, 23, 26, 29 and 32 at
            // state 0.
            if (slot >= GameState.questRecords[GameState.currentQuest][36]) {
                Audio.setState(13, 9 + slot, 0);
                Audio.setState(13, 12 + slot, 0);
                Audio.setState(13, 15 + slot, 0);
                Audio.setState(13, 18 + slot, 0);
                Audio.setState(13, 21 + slot, 0);
                Audio.setState(13, 30 + slot, 0);
                Audio.setState(13, 24 + slot, 0);
                Audio.setState(13, 27 + slot, 0);
            } else {
                SpriteData reward = Game.lookup(11, GameState.questRecords[GameState.currentQuest][9 + slot]);
                // The reward's field 5 becomes the label text of row 12 plus the slot. Field 6 is
                // its preview frame, and a value of -1 or lower puts the preview button (row 30
                // plus the slot) in state 0.
                rows[12 + slot][11] = (short) reward.get(5);
                int previewFrame = reward.get(6);
                Audio.setState(13, 9 + slot, 3);
                Audio.setState(13, 12 + slot, 3);
                Audio.setState(13, 15 + slot, 3);
                Audio.setState(13, 18 + slot, 3);
                Audio.setState(13, 21 + slot, 3);
                Audio.setProperty(13, 30 + slot, 11, 0);
                if (previewFrame > -1) {
                    Audio.setState(13, 30 + slot, 3);
                } else {
                    Audio.setState(13, 30 + slot, 0);
                }
                // A slot can be upgraded only when the reward type in field 2 is 11, 7 or 95, the
                // game is online, and the current quest id is not 214. Only then is
                // slotUpgradeFlags set, which handleQuestKey checks when fire is pressed.
                if (QuestManager.getCurrentQuestId() != 214 && QuestFlow.isOnline() && (reward.get(2) == 11 || reward.get(2) == 7 || reward.get(2) == 95)) {
                    Audio.setProperty(13, 18 + slot, 7, 6);
                    Audio.setState(13, 24 + slot, 3);
                    Audio.setState(13, 27 + slot, 3);
                    Game.slotUpgradeFlags[slot] = 1;
                } else {
                    Audio.setProperty(13, 18 + slot, 7, 27);
                    Audio.setState(13, 24 + slot, 0);
                    Audio.setState(13, 27 + slot, 0);
                }
                // Whichever branch ran, rows 24 and 27 plus the slot end in state 0 here.
                // handleQuestKey later sets state 3 only on the selected slot's row 24 plus n, and
                // only when that slot's upgrade flag is set.
                Audio.setState(13, 24 + slot, 0);
                Audio.setState(13, 27 + slot, 0);
            }
            // Only the first pass captures the button frames, because both values start at -1
            // above. refreshQuestSlots later writes slotButtonFrame back to every used slot's row
            // 30 plus n.
            if (Game.slotButtonFrame == -1) {
                Game.slotButtonFrame = Audio.getProperty(13, 30 + slot, 7);
                Game.slotButtonAltFrame = Audio.getProperty(13, 30 + slot, 13);
            }
        }
        // The quest's icon is read from group 9. Its field 4 goes into slot 5 of row 5, with slot
        // 7 set to 1. A missing icon leaves row 5 as it was.
        SpriteData icon = Game.lookup(9, QuestManager.getQuestValue(questId, 0));
        if (icon != null) {
            rows[5][5] = (short) icon.get(4);
            rows[5][7] = 1;
        }
        // Quest field 7 is the amount of resource 1 that handleQuestKey's skip action (row 39)
        // deducts. Rows 39 to 42 are put in state 3 only when that amount is positive.
        if (QuestManager.getQuestFieldByIndex(GameState.currentQuest, 7) > 0) {
            Audio.setState(13, 40, 3);
            Audio.setState(13, 41, 3);
            Audio.setState(13, 42, 3);
            Audio.setState(13, 39, 3);
            Audio.setProperty(13, 39, 10, 1);
            Audio.setProperty(13, 39, 7, 19);
        } else {
            Audio.setState(13, 40, 0);
            Audio.setState(13, 41, 0);
            Audio.setState(13, 42, 0);
            Audio.setState(13, 39, 0);
        }
        // refreshQuestSlots needs the slotButtonFrame value captured in the loop above, so it must
        // run after that loop.
        refreshQuestSlots();
        Audio.setState(13, 33, 3);
        Game.menuSelection[6] = 0;
        Game.rewardPreviewShown = false;
        // At two tutorial steps the preview buttons (rows 30 to 32) are set to state 0. At step 24
        // the start button, row 33, is also set to 0, and handleQuestKey refuses start at that
        // step as well.
        if (Game.tutorialMode) {
            if (Game.tutorialState[16] == 33 && Game.tutorialState[11] == 13) {
                Audio.setState(13, 30, 0);
                Audio.setState(13, 31, 0);
                Audio.setState(13, 32, 0);
            } else if (Game.tutorialState[16] == 24 && Game.tutorialState[11] == 13) {
                Audio.setState(13, 30, 0);
                Audio.setState(13, 31, 0);
                Audio.setState(13, 32, 0);
                Audio.setState(13, 33, 0);
            }
        }
    }

    /**
     * Draws one line, centred half a text line below y: the large icon (sheet 82) for the resource
     * in field 22 and text 1036 filled in with the amount from field 23. It uses font 0 with
     * palette 1.
     */
    static void drawGoldLine(SpriteData item, int x, int y, int width, int height) {
        int iconIndex = item.get(22);
        int amount = item.get(23);
        int lineHeight = GameState.computeSlotOffset(1, Audio.fontFor(0));
        int textX = x;
        int textY = y + lineHeight / 2;
        Game.sprites[Audio.fontFor(0)].setPalette(1);
        Game.drawIconLabel(82, iconFrameFor(iconIndex, false), RecordStoreStrings.getLocalizedString(QuestManager.getLocalizedText(1036), GameState.getLocalizedString(amount)), false, textX, textY, Audio.fontFor(0), 1, 6, true);
    }

    /**
     * Stores the item shown by the selected-item panel and looks up its owner in group 8 by the id
     * at getAt(4). A negative id sets the owner to null. selectedItemObject is updated only when
     * an owner is found, so after a negative id or a null item it keeps its old value;
     * initSelectedPanel checks the owner before it reads the object.
     */
    public static void setSelectedRecord(SpriteData item) {
        Game.selectedItem = item;
        if (item != null) {
            if (item.getAt(4) >= 0) {
                Game.selectedItemOwner = Game.lookup(8, item.getAt(4));
                Game.selectedItemObject = MenuScreenController.findSubscriptionOf(Game.selectedItemOwner);
            } else {
                Game.selectedItemOwner = null;
            }
        }
    }

    /**
     * Paints the reward summary panel for Game.rewardQuestId, which initRewardPanel sets. Row 12
     * counts the quest's positive amounts: field 8, field 10, and field 11 only when bonus
     * currency is on. It then draws one column per amount, in that order, each step being a third
     * of the row width to the right of the previous one.
     */
    static void paintRewardRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect, boolean focused) {
        SpriteData quest = Game.lookup(10, Game.rewardQuestId);
        switch (row) {
            case 12:
                {
                    if (quest == null) {
                        break;
                    }
                    // count sets the starting x so that the group of columns is centred, and step
                    // moves each later column right. A null quest leaves row 12 blank.
                    int count = 0;
                    if (quest.get(8) > 0) {
                        count++;
                    }
                    if (quest.get(10) > 0) {
                        count++;
                    }
                    if (Game.bonusCurrencyEnabled && quest.get(11) > 0) {
                        count++;
                    }
                    short width = rect[5];
                    int step = rect[5] / 3;
                    int columnX = rect[1] + rect[6] / 2 - step * count / 2;
                    int drawn = 0;
                    if (quest.get(8) > 0) {
                        drawResourceColumn(0, quest.get(8), columnX, rect[2], rect[5], rect[6], Audio.fontFor(0), 0);
                        columnX += step;
                    }
                    if (quest.get(10) > 0) {
                        drawResourceColumn(2, quest.get(10), columnX, rect[2], rect[5], rect[6], Audio.fontFor(0), 0);
                        columnX += step;
                    }
                    if (Game.bonusCurrencyEnabled && quest.get(11) > 0) {
                        drawResourceColumn(5, quest.get(11), columnX, rect[2], rect[5], rect[6], Audio.fontFor(0), 0);
                        int nextX = columnX + step;
                    }
                    break;
                }
            case 14:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(1081));
                break;
            default:
                Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                break;
        }
    }

    /**
     * A thin wrapper that always passes false as the last argument of Game.drawIconLabel.
     * drawGoldLine calls drawIconLabel directly and passes true there instead.
     */
    static int drawIconText(int sheet, int frame, String text, boolean centered, int x, int y, int font, int palette, int anchor) {
        return Game.drawIconLabel(sheet, frame, text, centered, x, y, font, palette, anchor, false);
    }

    /**
     * Shows text 1035 when field 22 is 0, and otherwise text 1054 filled in with that amount. The
     * text is wrapped to the given width and drawn at (x, y) on the current graphics with palette
     * 1.
     */
    static void drawRecordTitle(SpriteData item, int x, int y, int width, int height) {
        int amount = item.get(22);
        String empty = "";
        String text;
        if (amount == 0) {
            text = QuestManager.getLocalizedText(1035);
        } else {
            text = RecordStoreStrings.getLocalizedString(QuestManager.getLocalizedText(1054), GameState.getLocalizedString(amount));
        }
        int textX = x;
        int textY = y;
        short[] lines = Game.wrapText(text, Audio.fontFor(0), 1, width);
        Game.sprites[Audio.fontFor(0)].setPalette(1);
        Game.sprites[Audio.fontFor(0)].drawWrapped(GameLoopCanvas.currentGraphics, text, lines, textX, textY, 0, 999, 20);
    }

    /**
     * Sets up panel 22, the panel for recipes with one ingredient. Rows 11 and 12 get state 0, and
     * row 29 takes the active site's sprite and colour. Row 29 gets state 3 only when the site has
     * a template. drawRecordTitleRows, called at the end, dereferences Game.activeSite, so this
     * panel has to be opened with a site set.
     */
    static void initShopPanel(short[][] rows) {
        Audio.setState(22, 12, 0);
        Audio.setState(22, 11, 0);
        Audio.setProperty(22, 10, 7, 27);
        if (Game.activeSite != null) {
            Audio.setProperty(22, 29, 5, Game.activeSite.spriteIndex);
            Audio.setProperty(22, 29, 9, Game.activeSite.colorIndex);
            if (Game.activeSite.template != null) {
                // Property 9 is written again after setAnimation, so the site's colour index is
                // the last value written to it.
                Audio.setAnimation(22, 29, Game.activeSite.template.get(7), -1);
                Audio.setProperty(22, 29, 9, Game.activeSite.colorIndex);
                Audio.setState(22, 29, 3);
            }
        }
        if (Game.tutorialMode) {
            // In the tutorial, rows 27 and 9 get state 0. handleShopKey also refuses action 10
            // (row 9) in the tutorial, and refuses action 6 (row 27) at tutorial step 22.
            Audio.setState(22, 27, 0);
            Audio.setState(22, 9, 0);
        }
        drawRecordTitleRows(22, rows);
    }

    /**
     * Row 17, the coin repair button, is enabled (property 7 set to 0, property 10 set to 1) only
     * when four things hold: the selected tile is not blocked, status value 0 reaches
     * repairStatNeeded, stats[0] covers repairCoinCost, and stats[8] covers repairWoodCost.
     * Otherwise property 7 becomes 8 and property 10 becomes 0, and handleRepairKey refuses the
     * coin repair while property 7 is 8.
     */
    static void updateRepairRow(int row, short[] rect, int tick) {
        switch (row) {
            case 17:
                if (!GameLogic.isCellBlocked(Game.selectedTile) && Game.statusValues[0] >= Game.repairStatNeeded && Game.stats[0] >= Game.repairCoinCost && Game.stats[8] >= Game.repairWoodCost) {
                    Game.setRowValue(rect, 7, 0);
                    Game.setRowValue(rect, 10, 1);
                    break;
                }
                Game.setRowValue(rect, 7, 8);
                Game.setRowValue(rect, 10, 0);
                break;
            default:
                Audio.updateRow(29, rect, tick);
                break;
        }
    }

    /**
     * Draws four stacked lines, each spaced one line height plus Game.lineSpacing below the last:
     * a yield range, the yield amount, a cost, and a duration. The range runs from field 29 to
     * field 29 plus three times field 30. For example, 10 and 4 fill text 1034 with "10" and "22".
     * Field 28 is in minutes, so 5 becomes 300000 ms for formatTime.
     */
    static void drawProductionInfo(SpriteData item, int x, int y, int width, int height) {
        int yieldIcon = item.get(25);
        int yieldAmount = item.get(26);
        int costIcon = item.get(22);
        int costAmount = item.get(23);
        int minYield = item.get(29);
        int maxYield = minYield + item.get(30) * 3;
        String duration = Game.formatTime(item.get(28) * 60000, false, false, true);
        int lineHeight = GameState.computeSlotOffset(1, Audio.fontFor(0));
        int textX = x;
        int lineY = y + lineHeight / 2;
        Game.sprites[Audio.fontFor(0)].setPalette(1);
        Game.sprites[82].drawFrame(GameLoopCanvas.currentGraphics, 72, textX + Game.sprites[82].frameWidth(72) / 2, lineY, 0);
        String[] range = {GameState.getLocalizedString(minYield), GameState.getLocalizedString(maxYield)};
        String rangeText = GameLoopCanvas.formatArgs(QuestManager.getLocalizedText(1034), range);
        Game.sprites[Audio.fontFor(0)].drawString(GameLoopCanvas.currentGraphics, rangeText, textX + 25, lineY, 6);
        int secondY = lineY + (lineHeight + Game.lineSpacing);
        // The Config offsets lift the second and third icons and the duration line by fixed
        // amounts. Each line's base spacing is unchanged.
        Game.sprites[82].drawFrame(GameLoopCanvas.currentGraphics, 75, textX + Game.sprites[82].frameWidth(75) / 2, secondY - Config.timeIconOffset, 0);
        Game.drawResourceAmount(yieldIcon, yieldAmount, textX + 25, secondY - Config.timeIconOffset, false, Audio.fontFor(0), 1, 6);
        int thirdY = secondY + (lineHeight + Game.lineSpacing);
        Game.sprites[82].drawFrame(GameLoopCanvas.currentGraphics, 74, textX + Game.sprites[82].frameWidth(74) / 2, thirdY - Config.costIconOffset, 0);
        Game.drawResourceAmount(costIcon, costAmount, textX + 25, thirdY - Config.costIconOffset, false, Audio.fontFor(0), 1, 6);
        drawIconText(82, 20, duration, true, textX, thirdY + (lineHeight + Game.lineSpacing) - Config.durationOffset, Audio.fontFor(0), 1, 6);
    }

    /**
     * The switch has only a default branch, so this code always runs. It copies the name id (field
     * 2) of the item at sellIndex to panel 30's row 2 and the item's price (field 10) to
     * Game.sellPrice. An empty inventory slot leaves the previous price in place. sellOffsetY is
     * reset to 0 because paintSellRows adds it to every row's y.
     */
    static void prepareSellDialog() {
        switch (Game.sellIndex) {
            default:
                {
                    SpriteData item = Game.inventoryItems[Game.sellIndex];
                    if (item != null) {
                        Audio.setProperty(30, 2, 11, item.get(2));
                        Game.sellPrice = item.get(10);
                    }
                    Game.sellOffsetY = 0;
                    Audio.playSound(12, false);
                    return;
                }
        }
    }

    /**
     * Draws text 1037 wrapped to the given width at (x, y) with palette 1. The item and the height
     * are not read.
     */
    static void drawHintLine(SpriteData item, int x, int y, int width, int height) {
        String text = QuestManager.getLocalizedText(1037);
        int textX = x;
        int textY = y;
        short[] lines = Game.wrapText(text, Audio.fontFor(0), 1, width);
        Game.sprites[Audio.fontFor(0)].setPalette(1);
        Game.sprites[Audio.fontFor(0)].drawWrapped(GameLoopCanvas.currentGraphics, text, lines, textX, textY, 0, 999, 20);
    }

    /**
     * Paints the repair panel. The have/need pairs clamp the "have" value to the need, so 7 coins
     * against a cost of 5 gives formatPair(5, 5), while 3 coins gives formatPair(3, 5). Row 21
     * shows repairCashCost as a plain number.
     */
    static void paintRepairRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect) {
        switch (row) {
            case 3:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(2121));
                break;
            case 7:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, RecordStoreStrings.getLocalizedString(QuestManager.getLocalizedText(2122), GameState.getLocalizedString(Game.repairStatNeeded)));
                break;
            case 8:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, MenuScreenController.formatPair(Game.repairStatNeeded < Game.statusValues[0] ? Game.repairStatNeeded : Game.statusValues[0], Game.repairStatNeeded));
                break;
            case 11:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, RecordStoreStrings.getLocalizedString(QuestManager.getLocalizedText(2123), GameState.getLocalizedString(Game.repairCoinCost)));
                break;
            case 12:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, MenuScreenController.formatPair(Game.repairCoinCost < Game.stats[0] ? Game.repairCoinCost : Game.stats[0], Game.repairCoinCost));
                break;
            case 15:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, RecordStoreStrings.getLocalizedString(QuestManager.getLocalizedText(2124), GameState.getLocalizedString(Game.repairWoodCost)));
                break;
            case 16:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, MenuScreenController.formatPair(Game.repairWoodCost < Game.stats[8] ? Game.repairWoodCost : Game.stats[8], Game.repairWoodCost));
                break;
            case 20:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, null);
                break;
            case 21:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, GameState.getLocalizedString(Game.repairCashCost));
                break;
            default:
                Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                break;
        }
    }

    /**
     * Paints the expansion notice panel row by row. Its two text rows hold literal strings; every
     * other row draws the default element.
     */
    static void paintExpansionRows(Graphics g, int panel, int offsetX, int offsetY, short[][] rows) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            paintExpansionRow(g, panel, row, offsetX, offsetY, rows[row]);
        }
    }

    /**
     * Sets up panel 20, the panel for recipes with two ingredients. Rows 11, 13, 20 and 21 get
     * state 0, both ingredient frames (rows 10 and 19) get property 7 set to 27, and row 39 takes
     * the site's sprite. menuSelection[17] is reset to 0 at the end, so the first ingredient
     * starts selected. drawRecordTitleRows dereferences Game.activeSite, so a site must be set.
     */
    static void initRecordPanel(short[][] rows) {
        Audio.setState(20, 13, 0);
        Audio.setState(20, 11, 0);
        Audio.setProperty(20, 10, 7, 27);
        Audio.setState(20, 21, 0);
        Audio.setState(20, 20, 0);
        Audio.setProperty(20, 19, 7, 27);
        if (Game.activeSite != null) {
            Audio.setState(20, 39, 3);
            Audio.setProperty(20, 39, 5, Game.activeSite.spriteIndex);
            Audio.setProperty(20, 39, 9, Game.activeSite.colorIndex);
            if (Game.activeSite.template != null) {
                Audio.setAnimation(20, 39, Game.activeSite.template.get(7), -1);
            }
        }
        drawRecordTitleRows(20, rows);
        Game.menuSelection[17] = 0;
    }

    /**
     * Paints the level-up panel. Unlike the other paint routines it receives the whole rows array,
     * because row 7 lays out its reward boxes using the geometry of rows 14 and 15 and paints row
     * 14 again through recursion.
     */
    static void paintLevelUpRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[][] rows, boolean focused) {
        short[] rect = rows[row];
        switch (row) {
            case 4:
                {
                    String title = RecordStoreStrings.getLocalizedString(QuestManager.getLocalizedText(3072), GameState.getLocalizedString(Game.playerLevel));
                    Game.drawRowText(g, panel, offsetX, offsetY, rows[row], title, focused);
                    break;
                }
            // With no level rewards the subtitle is text 1089; otherwise it is text 3073.
            case 6:
                if (Game.levelRewardCount == 0) {
                    Game.drawRowText(g, panel, offsetX, offsetY, rows[row], QuestManager.getLocalizedText(1089), focused);
                    break;
                }
                Game.drawRowText(g, panel, offsetX, offsetY, rows[row], QuestManager.getLocalizedText(3073), focused);
                break;
            case 7:
                {
                    short left = rect[1];
                    short top = rect[2];
                    short width = rect[5];
                    short height = rect[6];
                    short itemLeft = rows[15][1];
                    short itemTop = rows[15][2];
                    short itemWidth = rows[15][5];
                    short itemHeight = rows[15][6];
                    int spare = 0;
                    int startOffset;
                    // centre the reward boxes around the row
                    if (Game.levelRewardCount % 2 == 0) {
                        startOffset = -(itemWidth * (Game.levelRewardCount / 2)) - Game.levelRewardSpacing / 2;
                    } else {
                        startOffset = -((itemWidth + Game.levelRewardSpacing) * (Game.levelRewardCount / 2)) - itemWidth / 2;
                    }
                    int itemX = offsetX + startOffset;
                    // With no rewards, row 14 is painted at the panel origin (the recursive call
                    // lands in the default branch). Then the coin icon (sheet 10, frame 1) is
                    // drawn at row 14's x, with levelBonusCoins written 30 pixels below it.
                    // initLevelUpPanel has already credited those coins.
                    if (Game.levelRewardCount == 0) {
                        paintLevelUpRow(g, panel, 14, 0, 0, rows, focused);
                        int frame = 1;
                        int sheet = 10;
                        Game.sprites[sheet].frameWidth(frame);
                        int frameHeight = Game.sprites[sheet].frameHeight(frame);
                        short coinX = rows[14][1];
                        int coinY = itemTop + (frameHeight >> 1);
                        Game.sprites[sheet].drawFrame(Game.screenGraphics, frame, coinX, coinY, 0);
                        Game.sprites[Audio.fontFor(1)].drawString(Game.screenGraphics, GameState.getLocalizedString(Game.levelBonusCoins), coinX, coinY + 30, 3);
                        break;
                    }
                    for (int i = 0; i < Game.levelRewardCount; i++) {
                        // Each box first paints row 14 shifted to the box's centre, then draws the
                        // reward item in a box the size of row 15. The box sits at row 14's left
                        // plus itemX, and itemX then advances by one box width plus the spacing.
                        paintLevelUpRow(g, panel, 14, itemX + itemWidth / 2, 0, rows, focused);
                        Game.drawItemBox(Game.levelRewardItems[i], rows[14][1] + itemX, itemTop, itemWidth, itemHeight, false);
                        itemX += Game.levelRewardSpacing + itemWidth;
                    }
                    break;
                }
            case 9:
                Game.drawRowText(g, panel, offsetX, offsetY, rows[row], QuestManager.getLocalizedText(1081), focused);
                break;
            default:
                Game.drawElement(g, panel, offsetX, offsetY, rows[row], focused);
                break;
        }
    }

    /**
     * Handles keys for the visit menu on panel 9, which is driven by Game.visitMenuState. In state
     * 0 a fire press starts the opening (state 1), and updateVisitRow moves 1 to 2 when row 2's
     * animation finishes. In state 2 a fire press starts closing (state 3), and updateVisitRow
     * moves 3 back to 0 the same way.
     */
    static boolean handleMenuKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        // Key 19 from DebugConsole, pressed while the list is open (state 2), starts closing it
        // before any other check runs.
        if (DebugConsole.currentKey() != -1 && DebugConsole.isKeyPressed(19) && Game.visitMenuState == 2) {
            Game.setVisitMenuState(3);
            return true;
        }
        int handled = 0;
        // The input is left unconsumed (false) when menu input is not ready, when feature 17 is
        // locked, or when an object is focused. In those cases other handlers can still act on it.
        if (!GameState.isMenuInputReady()) {
            return false;
        }
        if (Game.lockedFeatures[17]) {
            return false;
        }
        int allowed = 1;
        if (Game.focusedObject != null) {
            return false;
        }
        byte action = -1;
        // The selectable entries run from 5 up to 5 + groupCount - 1. For example, 4 groups give a
        // lastEntry of 8. With no groups, lastEntry stays 5.
        int lastEntry = 5;
        if (GameState.groupCount > 0) {
            lastEntry = 5 + GameState.groupCount - 1;
        }
        if (Game.visitMenuActive && Game.keyAction != -1) {
            switch (Game.keyAction) {
                case 1:
                    // Action 1 moves menuSelection[5] with adjustIndex(..., true, true) within
                    // 5..lastEntry. With more than three groups only three entries (rows 5 to 7)
                    // are shown. At entry 7, action 1 advances friendScrollOffset instead, capped
                    // at groupCount - 3. Row 3 gets state 3 while the offset is above 0, and row 4
                    // gets state 3 while the offset is below the cap. Example: 5 groups and offset
                    // 1 give offset 2 and row 4 in state 0.
                    if (Game.visitMenuState == 2 && GameState.groupCount != 1) {
                        if (GameState.groupCount > 3) {
                            if (Game.menuSelection[5] == 7) {
                                Game.friendScrollOffset = Game.friendScrollOffset + 1 < GameState.groupCount - 3 ? Game.friendScrollOffset + 1 : GameState.groupCount - 3;
                                if (Game.friendScrollOffset > 0) {
                                    Audio.setState(9, 3, 3);
                                } else {
                                    Audio.setState(9, 3, 0);
                                }
                                if (Game.friendScrollOffset < GameState.groupCount - 3) {
                                    Audio.setState(9, 4, 3);
                                    break;
                                }
                                Audio.setState(9, 4, 0);
                                break;
                            }
                            Game.menuSelection[5] = GameState.adjustIndex((byte) 5, (byte) 5, (byte) lastEntry, true, true);
                            break;
                        }
                        Game.menuSelection[5] = GameState.adjustIndex((byte) 5, (byte) 5, (byte) lastEntry, true, true);
                    }
                    break;
                case 4:
                    // Action 4 mirrors action 1: at the first visible entry (5) it steps
                    // friendScrollOffset back without going below 0, and otherwise it moves the
                    // selection the other way.
                    if (Game.visitMenuState == 2 && GameState.groupCount != 1) {
                        if (GameState.groupCount > 3) {
                            if (Game.menuSelection[5] == 5) {
                                Game.friendScrollOffset = 0 > Game.friendScrollOffset - 1 ? 0 : Game.friendScrollOffset - 1;
                                if (Game.friendScrollOffset > 0) {
                                    Audio.setState(9, 3, 3);
                                } else {
                                    Audio.setState(9, 3, 0);
                                }
                                if (Game.friendScrollOffset < GameState.groupCount - 3) {
                                    Audio.setState(9, 4, 3);
                                }
                                break;
                            }
                            Game.menuSelection[5] = GameState.adjustIndex((byte) 5, (byte) 5, (byte) lastEntry, false, true);
                            break;
                        }
                        Game.menuSelection[5] = GameState.adjustIndex((byte) 5, (byte) 5, (byte) lastEntry, false, true);
                    }
                    break;
                case 5:
                    // Fire takes the selected entry as the action, but it counts as handled only
                    // in state 2. The menu's active and returning flags are cleared either way.
                    action = Game.menuSelection[5];
                    Game.clearInput();
                    handled = Game.visitMenuState == 2 ? 1 : 0;
                    Game.visitMenuReturning = false;
                    Game.visitMenuActive = false;
                    break;
                case 32:
                    // Action 32 acts as action 0 and moves the selection back to the first entry.
                    action = 0;
                    handled = 1;
                    Game.menuSelection[5] = 5;
                    break;
                default:
                    break;
            }
        }
        // On every call, pressed or not, the selected one of the three visible entry rows gets
        // property 7 set to 336 and the others get 168. For example, menuSelection[5] = 6 selects
        // row 6.
        for (int i = 0; i < 3; i++) {
            if (Game.menuSelection[5] - 5 == i) {
                Audio.setProperty(9, 5 + i, 7, 336);
            } else {
                Audio.setProperty(9, 5 + i, 7, 168);
            }
        }
        if (GameState.groupCount <= 0) {
            Game.visitMenuActive = false;
        }
        switch (action) {
            case 0:
                switch (Game.visitMenuState) {
                    case 0:
                        if (handled != 0) {
                            if (allowed != 0) {
                                // With no groups to list, fire in state 0 sends the camera to a
                                // neighbour instead of opening the list. The search starts just
                                // after the last visited neighbour and wraps around Game.entities.
                                // For example, with 10 entities and a last handle of 8 it tries 9,
                                // 0, 1 and so on. Entities without an overlay, or that fail
                                // isCurrentKey, are skipped and set neighbourSkipped.
                                if (GameState.groupCount <= 0) {
                                    int step = 0;
                                    // look for the next neighbour after the one visited last
                                    while (step < Game.entities.length) {
                                        int index = Game.visitedNeighbour == null ? step : (Game.visitedNeighbour.handle + step + 1) % Game.entities.length;
                                        MobileEntity neighbour = Stage.mobileAt(index);
                                        if (neighbour == null || neighbour.overlayDef == null || !QuestFlow.isCurrentKey(neighbour)) {
                                            Game.neighbourSkipped = true;
                                            step++;
                                            continue;
                                        }
                                        Audio.playSound(9, false);
                                        Game.visitedNeighbour = neighbour;
                                        GameLogic.addFlags(1024);
                                        DebugConsole.setTargetIndex(600);
                                        Game.visitMenuActive = false;
                                        GameLogic.focusOn(Game.visitedNeighbour, 500);
                                        break;
                                    }
                                    // This runs whether or not a neighbour was found, and the key
                                    // counts as consumed in both cases.
                                    QuestFlow.onTouch(panel, action);
                                    if (panel == 9 && action == 0) {
                                        Audio.playSound(9, false);
                                    }
                                    return true;
                                }
                                // With groups present, fire opens the list (state 1).
                                // switchMode(true) then starts closing the main menu unless it is
                                // already in state 0 or 3.
                                Audio.playSound(9, false);
                                Game.setVisitMenuState(1);
                                switchMode(true);
                            }
                            return true;
                        }
                        return false;
                    case 2:
                        if (handled != 0) {
                            if (allowed != 0) {
                                Game.clearInput();
                                Audio.playSound(8, false);
                                Game.setVisitMenuState(3);
                            }
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            // Entries 5 to 7 select the quest in slot friendScrollOffset + entry - 5. For example,
            // offset 2 and entry 6 give slot 3.
            case 5:
            case 6:
            case 7:
                if (handled != 0) {
                    if (allowed != 0) {
                        Audio.playSound(12, false);
                        QuestManager.selectQuest(QuestManager.getQuestSlotId(Game.friendScrollOffset + action - 5));
                    }
                    return true;
                }
                break;
            default:
                if (handled != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Paints the message panel row by row. Rows 1 and 3 show the strings that initMessage
     * prepared.
     */
    static void paintMessageRows(Graphics g, int panel, int offsetX, int offsetY, short[][] rows) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            paintMessageRow(g, panel, row, offsetX, offsetY, rows[row]);
        }
    }

    /**
     * Paints the repair panel row by row through paintRepairRow.
     */
    static void paintRepairRows(Graphics g, int panel, int offsetX, int offsetY, short[][] rows) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            paintRepairRow(g, panel, row, offsetX, offsetY, rows[row]);
        }
    }

    /**
     * Sets Game.activeSite to null only when siteCleared is set, then clears the flag.
     * handleRecordKey's cancel action sets both of these at once.
     */
    static void clearPendingRecord(short[][] rows) {
        if (Game.siteCleared) {
            Game.activeSite = null;
            Game.siteCleared = false;
        }
    }

    /**
     * The only selectable row is 13. Fire (action 5) sets target index 600 and then runs
     * confirmAndClose, which starts the current quest.
     */
    static boolean handleCloseKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        int selected = 13;
        int handled = Game.keyAction == 5 ? 1 : 0;
        int allowed = 1;
        switch (selected) {
            case 13:
                if (handled != 0) {
                    if (allowed != 0) {
                        DebugConsole.setTargetIndex(600);
                        confirmAndClose();
                    }
                    return true;
                }
                break;
            default:
                if (handled != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Draws nothing despite its name: it sets up the action buttons for the active site's recipe.
     * When the recipe matches the currency group, the first ingredient is topped up to the needed
     * amount (need 5 and own 2 grants 3). The craft button is then enabled only if every valid
     * ingredient is held in its needed amount, from field 7 for the first and field 9 for the
     * second.
     */
    static void drawRecordTitleRows(int panel, short[][] rows) {
        SpriteData recipe = Game.activeSite.targetRecord();
        Game.clearInput();
        if (recipe.matchesGroup(Game.currencyGroup)) {
            SpriteData ingredient = Game.lookup(12, recipe.getAt(0));
            int needed = recipe.get(7);
            int owned = Game.countOf(ingredient);
            if (owned < needed) {
                Game.grantItem(ingredient, needed - owned);
            }
        }
        int affordable = 1;
        int firstId = recipe.getAt(0);
        int secondId = recipe.getAt(1);
        if (SpriteData.isValidId(firstId)) {
            SpriteData ingredient = Game.lookup(12, recipe.getAt(0));
            int needed = recipe.get(7);
            if (Game.countOf(ingredient) < needed) {
                affordable = 0;
            }
        }
        if (SpriteData.isValidId(secondId)) {
            SpriteData ingredient = Game.lookup(12, recipe.getAt(1));
            int needed = recipe.get(9);
            if (Game.countOf(ingredient) < needed) {
                affordable = 0;
            }
        }
        // Panel 20 keeps the craft button in row 32 and panel 22 keeps it in row 22. Property 7
        // set to 8 marks the button disabled, and handleRecordKey and handleShopKey both refuse
        // fire while it holds 8.
        int buttonRow = panel == 20 ? 32 : 22;
        if (affordable != 0) {
            Audio.setProperty(panel, buttonRow, 7, 0);
            Audio.setState(panel, buttonRow, 3);
        } else {
            Audio.setProperty(panel, buttonRow, 7, 8);
            Audio.setState(panel, buttonRow, 2);
        }
        // Field 13 is the speed-up cost in resource 1. When it is 0, the speed-up row and its
        // label row get state 0, and the key handlers then refuse the speed-up because the row's
        // state is 0.
        Game.speedUpCost = recipe.get(13);
        int speedUpRow = panel == 20 ? 34 : 24;
        int speedUpLabelRow = panel == 20 ? 35 : 25;
        if (Game.speedUpCost == 0) {
            Audio.setState(panel, speedUpRow, 0);
            Audio.setState(panel, speedUpLabelRow, 0);
        } else {
            Audio.setProperty(panel, speedUpRow, 7, 19);
            Audio.setState(panel, speedUpRow, 3);
            Audio.setState(panel, speedUpLabelRow, 2);
        }
        // refreshCostRows resets both panels' cost labels to show ingredient text. siteCleared is
        // cleared because a site is now active.
        refreshCostRows();
        Game.siteCleared = false;
    }

    /**
     * Every row of panel 16 uses the generic Audio.updateRow.
     */
    static void updateStatsRow(int row, short[] rect, int tick) {
        switch (row) {
            default:
                Audio.updateRow(16, rect, tick);
                return;
        }
    }

    /**
     * Switches an ingredient's cost label between the recipe's text (field 6 for column 0, field 8
     * for column 1) and text 12299, depending on which one the label holds now. With recipe text,
     * the icon row gets state 3 and the label width ends at the icon's left. With 12299, the icon
     * gets state 0 and the label reaches the icon's right edge. Example: label x 100, icon x 150
     * and width 20 give widths 50 and 70.
     */
    static void toggleCostDisplay(int column, int panel, int trigger, int labelRow, int iconRow) {
        SpriteData recipe = Game.activeSite.targetRecord();
        int text = -1;
        switch (column) {
            case 0:
                text = recipe.get(6);
                break;
            case 1:
                text = recipe.get(8);
                break;
            default:
                break;
        }
        if (Audio.getProperty(panel, labelRow, 11) == 12299) {
            Game.showingTime = false;
            Audio.setProperty(panel, labelRow, 11, text);
            Audio.setState(panel, iconRow, 3);
            Audio.setProperty(panel, labelRow, 5, Audio.getProperty(panel, iconRow, 1) - Audio.getProperty(panel, labelRow, 1));
        } else {
            // Game.showingTime records the 12299 mode. While it is set, paintCraftRow skips the
            // have/need text over the label.
            Game.showingTime = true;
            Audio.setProperty(panel, labelRow, 11, 12299);
            Audio.setState(panel, iconRow, 0);
            Audio.setProperty(panel, labelRow, 5, Audio.getProperty(panel, iconRow, 1) + Audio.getProperty(panel, iconRow, 5) - Audio.getProperty(panel, labelRow, 1));
        }
    }

    /**
     * Sets a catalog cell's frame: 5 when the cell is the selected index, 6 when its item is
     * locked, and 4 otherwise. Selection takes priority over locking.
     */
    static void setSlotFrame(int tab, int selectedIndex, int index, int frameRow) {
        SpriteData item = QuestFlow.catalogItem(tab, index);
        if (selectedIndex == index) {
            Audio.setProperty(7, frameRow, 7, 5);
        } else if (!Game.isUnlocked(item)) {
            Audio.setProperty(7, frameRow, 7, 6);
        } else {
            Audio.setProperty(7, frameRow, 7, 4);
        }
    }

    /**
     * Fills the status panel: rows 5 and 6 take quest fields 13 and 14 as text ids, and row 3
     * takes the quest icon with slot 7 set to 0. Animations are reset at the end.
     */
    static void initStatusPanel(short[][] rows) {
        int questId = GameState.questRecords[GameState.currentQuest][0];
        rows[5][11] = (short) QuestManager.getQuestField(questId, 13);
        rows[6][11] = (short) QuestManager.getQuestField(questId, 14);
        SpriteData icon = Game.lookup(9, QuestManager.getQuestValue(questId, 0));
        if (icon != null) {
            rows[3][5] = (short) icon.get(4);
            rows[3][7] = 0;
        }
        Audio.resetAnimations();
    }

    /**
     * Leaves the selected-item view. The camera goes back to the focused object, offset upward by
     * its height converted to fixed point with Config2.fixedShift. Flag 1024 is added only when an
     * object is focused. The screen changes to 0 and sound 10 plays in every case.
     */
    static void closeAndFocusObject() {
        GameLogic.setCameraMode(0);
        if (Game.focusedObject != null) {
            Game.focusCamera(Game.focusedObject, 300, 0, -(QuestFlow.heightOf(Game.focusedObject) << Config2.fixedShift));
            GameLogic.addFlags(1024);
        }
        GameLogic.changeScreen(0);
        Audio.playSound(10, false);
    }

    /**
     * Paints one main menu tab. Rows 2 to 8 draw only in menu state 2, and rows 11 to 13 only in
     * state 5; otherwise they draw nothing. A row that cannot be used is drawn with
     * drawDisabledIcon and its state is set to 4, while a usable row is drawn normally with state
     * 3. Any other row always draws the default element.
     */
    static void paintTabRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect) {
        switch (row) {
            case 2:
                if (Game.mainMenuState == 2) {
                    // Row 2 needs a game outside the tutorial and player level 5 or higher, the
                    // same test that handleMainMenuKey applies before opening screen 13.
                    if (!Game.tutorialMode && Game.playerLevel >= 5) {
                        Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                        Audio.setState(8, 2, 3);
                        break;
                    }
                    drawDisabledIcon(g, panel, offsetX, offsetY, rect);
                    Audio.setState(8, row, 4);
                }
                break;
            case 3:
            case 4:
                if (Game.mainMenuState == 2) {
                    if (Game.tutorialMode) {
                        drawDisabledIcon(g, panel, offsetX, offsetY, rect);
                        Audio.setState(8, row, 4);
                        break;
                    }
                    Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                    Audio.setState(8, row, 3);
                }
                break;
            case 5:
                if (Game.mainMenuState == 2) {
                    // Rows 5 and 11 (the store) are drawn as disabled when offline. Their state is
                    // left as it was, so handleMainMenuKey's own online check is what refuses the
                    // store.
                    if (!QuestFlow.isOnline()) {
                        drawDisabledIcon(g, panel, offsetX, offsetY, rect);
                        break;
                    }
                    Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                }
                break;
            case 6:
            case 7:
                if (Game.mainMenuState == 2) {
                    if (Game.tutorialMode) {
                        drawDisabledIcon(g, panel, offsetX, offsetY, rect);
                        Audio.setState(8, row, 4);
                        break;
                    }
                    Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                    Audio.setState(8, row, 3);
                }
                break;
            case 8:
                if (Game.mainMenuState == 2) {
                    Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                    Audio.setState(8, row, 3);
                }
                break;
            case 11:
                if (Game.mainMenuState == 5) {
                    if (!QuestFlow.isOnline()) {
                        drawDisabledIcon(g, panel, offsetX, offsetY, rect);
                        break;
                    }
                    Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                }
                break;
            case 12:
            case 13:
                if (Game.mainMenuState == 5) {
                    if (Game.tutorialMode) {
                        drawDisabledIcon(g, panel, offsetX, offsetY, rect);
                        Audio.setState(8, row, 4);
                        break;
                    }
                    Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                    Audio.setState(8, row, 3);
                }
                break;
            default:
                Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                break;
        }
    }

    /**
     * Sets up the selected-item panel (68). With an owner, row 10 either offers the owner's object
     * (state 3, frame 26) or shows a disabled look (state 2, frame 44), and row 7 gets state 3.
     * Without an owner, rows 7, 10 and 11 get state 0.
     */
    static void initSelectedPanel(short[][] rows) {
        if (Game.selectedItemOwner != null) {
            if (Game.selectedItemObject != null) {
                Audio.setState(68, 10, 3);
                Audio.setProperty(68, 10, 7, 26);
                Audio.setState(68, 11, 3);
            } else {
                Audio.setState(68, 10, 2);
                Audio.setProperty(68, 10, 7, 44);
                Audio.setState(68, 11, 0);
            }
            Audio.setState(68, 7, 3);
        } else {
            Audio.setState(68, 10, 0);
            Audio.setState(68, 11, 0);
            Audio.setState(68, 7, 0);
        }
        if (Game.focusedObject != null) {
            // Converts row 6's centre into an offset from the middle of the 320 by 240 screen.
            // Example: left 100 and width 80 give 100 + 40 - 160 = -20. The offset is shifted into
            // fixed point before being passed to focusCamera.
            int centerX = rows[6][1] + rows[6][5] / 2 - 160;
            int centerY = rows[6][2] + rows[6][6] / 2 - 120;
            Game.focusCamera(Game.focusedObject, 500, centerX << Config2.fixedShift, centerY << Config2.fixedShift);
        }
    }

    /**
     * Fills the object info panel from Game.focusedObject, which must be non-null. The template
     * type decides which rows get visibility 3 or 0, and which icons and numbers rows 12, 13, 22
     * and 24 show through Game.infoDuration, infoIncome and infoCapacity. Afterwards the upgrade
     * rows follow the upgrade cost, and the camera centres the object in row 3.
     */
    static void initObjectInfoPanel(short[][] rows) {
        Game.upgradeCost = 0;
        // Slot 5 of row 12 set to 10 makes paintObjectInfoRow draw row 12 as a plain element. Any
        // other value is used there as a sprite sheet index, with slot 7 as the frame.
        Game.setRowValue(rows[12], 5, 10);
        SpriteData definition = Game.focusedObject.template;
        switch (definition.type) {
            case 0:
                {
                    for (int i = 0; i < rows.length; i++) {
                        Game.setRowVisibility(rows[i], 3);
                    }
                    Game.setRowVisibility(rows[20], 3);
                    // Row 20's animation is 46 minus the object's stock. For example, a stock of 3
                    // plays animation 43.
                    Audio.setAnimation(Game.objectInfoPanel, 20, 46 - Game.focusedObject.getStock(), -1);
                    Game.setRowValue(rows[21], 7, 211);
                    // Row 23 takes the small icon frame of the resource in field 25, and row 12
                    // the icon for field 22. iconFrameFor returns -1 for a resource it does not
                    // map.
                    int yieldFrame = iconFrameFor(definition.get(25), true);
                    Game.setRowValue(rows[23], 7, yieldFrame);
                    int costFrame = iconFrameFor(definition.get(22), true);
                    Game.setRowValue(rows[12], 7, costFrame);
                    // Type 0 computes all three numbers through costWith on field pairs. Type 1
                    // below takes its income directly from field 29.
                    Game.infoIncome = Game.focusedObject.costWith(29, 30);
                    Game.infoCapacity = Game.focusedObject.costWith(26, 27);
                    Game.infoDuration = Game.focusedObject.costWith(23, 24);
                    break;
                }
            case 1:
                {
                    // Type 1 gives every row visibility 3 except row 20, which type 0 animates.
                    for (int i = 0; i < rows.length; i++) {
                        switch (i) {
                            case 20:
                                Game.setRowVisibility(rows[i], 0);
                                break;
                            default:
                                Game.setRowVisibility(rows[i], 3);
                                break;
                        }
                    }
                    if (Game.tutorialMode) {
                        Audio.setState(15, 4, 0);
                    }
                    Game.setRowValue(rows[21], 7, 292);
                    int yieldFrame = iconFrameFor(definition.get(26), true);
                    Game.setRowValue(rows[23], 7, yieldFrame);
                    int costFrame = iconFrameFor(definition.get(22), true);
                    Game.setRowValue(rows[12], 7, costFrame);
                    Game.infoIncome = definition.get(29);
                    Game.infoCapacity = Game.focusedObject.costWith(27, 28);
                    Game.infoDuration = Game.focusedObject.costWith(23, 24);
                    break;
                }
            case 2:
            case 4:
                {
                    // Types 2 and 4 give rows 15 to 25 visibility 0. They keep only the cost icon
                    // in row 12 and the duration, read from field 23.
                    for (int i = 0; i < rows.length; i++) {
                        switch (i) {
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
                                Game.setRowVisibility(rows[i], 0);
                                break;
                            default:
                                Game.setRowVisibility(rows[i], 3);
                                break;
                        }
                    }
                    int index = -1;
                    int costFrame;
                    if (definition.type == 2) {
                        costFrame = iconFrameFor(definition.get(22), true);
                        Game.infoDuration = definition.get(23);
                    } else {
                        costFrame = iconFrameFor(definition.get(22), true);
                        Game.infoDuration = definition.get(23);
                    }
                    Game.setRowValue(rows[12], 7, costFrame);
                    break;
                }
            case 3:
                // Type 3 also gives rows 6, 7 and 12 to 25 visibility 0 and sets no info numbers,
                // so rows 13, 22 and 24 are not visible to show stale values.
                for (int i = 0; i < rows.length; i++) {
                    switch (i) {
                        case 6:
                        case 7:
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
                            Game.setRowVisibility(rows[i], 0);
                            break;
                        default:
                            Game.setRowVisibility(rows[i], 3);
                            break;
                    }
                }
                break;
            case 8:
                {
                    for (int i = 0; i < rows.length; i++) {
                        switch (i) {
                            case 13:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 23:
                            case 24:
                            case 25:
                                Game.setRowVisibility(rows[i], 0);
                                break;
                            default:
                                Game.setRowVisibility(rows[i], 3);
                                break;
                        }
                    }
                    Game.setRowValue(rows[21], 7, 292);
                    // Type 8 draws row 12 as the upgrade definition's sprite (sheet from field 3,
                    // frame from field 4). If that sheet happens to be 10, paintObjectInfoRow
                    // falls back to drawing the plain element.
                    SpriteData upgrade = Game.focusedObject.getUpgradeDef();
                    int sheet = upgrade.get(3);
                    Game.setRowValue(rows[12], 5, sheet);
                    int frame = upgrade.get(4);
                    Game.setRowValue(rows[12], 7, frame);
                    Game.infoIncome = definition.get(22);
                    break;
                }
            default:
                break;
        }
        // Rows 8 to 11 carry the upgrade action and its price. They get visibility 3 only for a
        // positive cost, and handleObjectInfoKey's upgrade reads this same Game.upgradeCost.
        Game.upgradeCost = Game.focusedObject.getUpgradeCost();
        int visibility = 3;
        if (Game.upgradeCost <= 0) {
            visibility = 0;
        }
        Game.setRowVisibility(rows[9], visibility);
        Game.setRowVisibility(rows[11], visibility);
        Game.setRowVisibility(rows[8], visibility);
        Game.setRowVisibility(rows[10], visibility);
        Game.setRowValue(rows[5], 11, definition.get(2));
        int centerX = rows[3][1] + rows[3][5] / 2 - 160;
        int centerY = rows[3][2] + rows[3][6] / 2 - 120;
        Game.focusCamera(Game.focusedObject, 500, centerX << Config2.fixedShift, centerY << Config2.fixedShift);
        // keepInfoPanel suppresses the opening sound for one init only, because it is cleared
        // right afterwards.
        if (!Game.keepInfoPanel) {
            Audio.playSound(25, false);
        }
        Game.keepInfoPanel = false;
    }

    /**
     * Draws a catalog item's icon in the given row's box, moved by the grid offsets.
     */
    static void drawSlotItem(int tab, int index, int row, short[][] rows, int offsetX, int offsetY, boolean focused) {
        Game.drawCatalogIcon(tab, index, rows[row][1] + offsetX, rows[row][2] + offsetY, rows[row][5], rows[row][6], focused);
    }

    /**
     * Draws three lines, each one line height plus lineSpacing apart: the yield from fields 26 and
     * 27, the cost from fields 22 and 23, and the duration from field 25 in minutes (for example,
     * 2 becomes 120000 ms).
     */
    static void drawHarvestInfo(SpriteData item, int x, int y, int width, int height) {
        int yieldIcon = item.get(26);
        int yieldAmount = item.get(27);
        int costIcon = item.get(22);
        int costAmount = item.get(23);
        String duration = Game.formatTime(item.get(25) * 60000, false, false, true);
        int lineHeight = GameState.computeSlotOffset(1, Audio.fontFor(0));
        int textX = x;
        int lineY = y + lineHeight / 2;
        Game.sprites[Audio.fontFor(0)].setPalette(1);
        Game.sprites[82].drawFrame(GameLoopCanvas.currentGraphics, 75, textX + Game.sprites[82].frameWidth(75) / 2, lineY, 0);
        Game.drawResourceAmount(yieldIcon, yieldAmount, textX + 25, lineY, false, Audio.fontFor(0), 1, 6);
        int secondY = lineY + (lineHeight + Game.lineSpacing);
        Game.sprites[82].drawFrame(GameLoopCanvas.currentGraphics, 74, textX + Game.sprites[82].frameWidth(74) / 2, secondY, 0);
        Game.drawResourceAmount(costIcon, costAmount, textX + 25, secondY, false, Audio.fontFor(0), 1, 6);
        int thirdY = secondY + (lineHeight + Game.lineSpacing);
        drawIconText(82, 20, duration, true, textX, thirdY, Audio.fontFor(0), 1, 6);
        int nextY = thirdY + (lineHeight + Game.lineSpacing);
    }

    /**
     * Row 1 shows Game.messageTitle and row 3 shows Game.messageBody, both set by initMessage.
     * Every other row draws the default element.
     */
    static void paintMessageRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect) {
        switch (row) {
            case 1:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, Game.messageTitle);
                break;
            case 3:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, Game.messageBody);
                break;
            default:
                Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                break;
        }
    }

    /**
     * Runs once per frame on the visit panel.
     */
    static void updateVisitRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        // Pulls the scroll offset back when the group count has shrunk. Example: offset 3 with 5
        // groups becomes 2, and with 2 groups it becomes max(0, -1), which is 0. An offset that is
        // already 0 is left alone.
        if (Game.friendScrollOffset > 0) {
            Game.friendScrollOffset = Game.friendScrollOffset < GameState.groupCount - 3 ? Game.friendScrollOffset : Math.max(0, GameState.groupCount - 3);
        }
        for (int row = 0; row < rows.length; row++) {
            updateVisitRow(row, rows[row], tick);
        }
    }

    /**
     * The only selectable row is 10. Fire reports the touch, plays sound 11 and collects the
     * active recipe's rewards, which also returns to screen 0.
     */
    static boolean handleCompleteKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        int selected = 10;
        int handled = Game.keyAction == 5 ? 1 : 0;
        int allowed = 1;
        switch (selected) {
            case 10:
                if (handled != 0) {
                    if (allowed != 0) {
                        QuestFlow.onTouch(panel, selected);
                        Audio.playSound(11, false);
                        collectRecordRewards();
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
     * Closes message panel 17. Only fire selects row 2, because handled starts at 1 but the action
     * depends on selected. After closing, the menus hidden behind the message are restored unless
     * the message type is 6 or worldSubMode is 0: layer 46 on screen 9, otherwise layers 8 and 9.
     */
    static boolean handleSellCloseKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        int spare = 0;
        int selected = -1;
        int allowed = 1;
        int handled = 1;
        switch (Game.keyAction) {
            case 5:
                {
                    Audio.playSound(11, false);
                    selected = 2;
                    Game.messagePending = false;
                    break;
                }
            default:
                break;
        }
        switch (selected) {
            case 2:
                if (handled != 0) {
                    if (allowed != 0) {
                        Audio.closePanel(17);
                        Audio.hideLayer(3, false);
                        if (Game.messageType != 6 && Game.worldSubMode != 0) {
                            if (Game.screen == 9) {
                                Audio.hideLayer(46, false);
                            } else {
                                Audio.hideLayer(8, false);
                                Audio.hideLayer(9, false);
                            }
                            // When the message came from main menu entry 3 (menuSelection[0] is
                            // 3), the screen moves to 2, except on screen 9. Entry 6 always moves
                            // to screen 3. Both cases close panels 3, 8 and 9.
                            if (Game.menuSelection[0] == 3) {
                                if (Game.screen != 9) {
                                    GameLogic.changeScreen(2);
                                    Audio.closePanel(3);
                                    Audio.closePanel(8);
                                    Audio.closePanel(9);
                                }
                            } else if (Game.menuSelection[0] == 6) {
                                GameLogic.changeScreen(3);
                                Audio.closePanel(3);
                                Audio.closePanel(8);
                                Audio.closePanel(9);
                            }
                        }
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        // Without a key action, touches are tried on rows 5 and 6. A touch on row 6 closes panel
        // 17 without the layer restoring done above.
        if (Audio.handleRowTouch(panel, x, y, rows[5], touchState, true)) {
            return true;
        }
        if (Audio.handleRowTouch(panel, x, y, rows[6], touchState, true) && allowed != 0) {
            Audio.closePanel(17);
            return true;
        }
        return false;
    }

    /**
     * Paints the collect panel 19 rows shifted up by Config.statusPanelOffset. Outside the
     * tutorial, row 7's property 11 is forced to 0 so it does not blink.
     */
    static void paintObjectStatusRows(Graphics g, int panel, int offsetX, int offsetY, short[][] rows) {
        if (null == rows) {
            return;
        }
        if (!Game.tutorialMode) {
            Audio.setProperty(panel, 7, 11, 0);
        }
        for (int row = 0; row < rows.length; row++) {
            paintObjectStatusRow(g, panel, row, offsetX, offsetY - Config.statusPanelOffset, rows[row]);
        }
    }

    /**
     * Rows 3 and 6 draw literal English text rather than localized ids.
     */
    static void paintExpansionRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect) {
        switch (row) {
            case 3:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, "Expansion");
                break;
            case 6:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, "This area is too far from town to explore.");
                break;
            default:
                Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                break;
        }
    }

    /**
     * Runs once per frame on main menu panel 8. updateMainMenuRow drives the open and close state
     * machine from rows 0 and 1.
     */
    static void updateMainMenuRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            updateMainMenuRow(row, rows[row], tick);
        }
    }

    /**
     * Draws every row through Game.drawLayerRaw with no per-row switch. In the tutorial, row 7's
     * property 11 blinks on clock bit 0x400 (1024 ms per value); otherwise it stays 0.
     */
    static void paintRowsOffsetMenu(Graphics g, int panel, int offsetX, int offsetY, short[][] rows, boolean focused) {
        if (null == rows) {
            return;
        }
        if (Game.tutorialMode) {
            if ((System.currentTimeMillis() & 0x400L) != 0L) {
                Audio.setProperty(panel, 7, 11, 1);
            } else {
                Audio.setProperty(panel, 7, 11, 0);
            }
        } else {
            Audio.setProperty(panel, 7, 11, 0);
        }
        Game.drawLayerRaw(g, panel, offsetX, offsetY, rows, focused);
    }

    /**
     * Fire selects row 8 and forces confirm to true, so the caller's confirm value is ignored. The
     * handler plays sound 11 and goes to screen 0, setting the return screen to 0 first.
     */
    static boolean handleAcknowledgeKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        int handled = 0;
        int selected = 0;
        switch (Game.keyAction) {
            case 5:
                Game.clearInput();
                selected = 8;
                handled = 1;
                confirm = true;
                break;
            default:
                break;
        }
        switch (selected) {
            case 8:
                if (handled != 0) {
                    if (confirm) {
                        Audio.playSound(11, false);
                        GameLogic.setReturnScreen(0);
                        GameLogic.changeScreen(0);
                    }
                    return true;
                }
                break;
            default:
                if (handled != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Switches the catalog to the given tab and passes true to setCatalogTab.
     */
    static void selectTab(int tab) {
        Game.setCatalogTab(tab, true);
    }

    /**
     * Paints recipe panel 20, which has two ingredients. menuSelection[17] picks the active
     * ingredient (0 or 1). Each pair of rows below sets state 1 on the inactive side and state 3
     * on the active side, every frame.
     */
    static void paintCraftRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect, boolean focused) {
        switch (row) {
            case 1:
                ProfilerRenderer.cacheTexture(-1275061178);
                Game.drawBackdrop(g, 0, 0, 320, 240, rect[1], rect[2], rect[5], rect[6], focused);
                break;
            case 5:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(Game.activeSite.targetRecord().get(1)), focused);
                }
                break;
            case 7:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(Game.activeSite.targetRecord().get(2)), focused);
                }
                break;
            case 10:
            case 19:
                // Rows 10 and 19 force panel 20 row 10's property 7 to 6 before drawing,
                // overriding the 27 that initRecordPanel set.
                Audio.setProperty(20, 10, 7, 6);
                Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                break;
            case 12:
                ScreenFx.dimArea(rect[1], rect[2], rect[5], rect[6]);
                break;
            case 14:
            case 22:
                if (Game.menuSelection[17] == 0) {
                    Audio.setState(20, 22, 1);
                    Audio.setState(20, 14, 3);
                } else if (Game.menuSelection[17] == 1) {
                    Audio.setState(20, 14, 1);
                    Audio.setState(20, 22, 3);
                }
                Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                break;
            case 15:
            case 23:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    int spare = 0;
                    int needed;
                    // The need comes from field 7 for ingredient 0 and field 9 for ingredient 1. A
                    // missing ingredient gives 0 owned and 0 needed. The pair is not drawn while
                    // toggleCostDisplay has the label in its 12299 mode.
                    if (Game.menuSelection[17] == 0) {
                        Audio.setState(20, 23, 1);
                        Audio.setState(20, 15, 3);
                        needed = Game.activeSite.targetRecord().get(7);
                    } else {
                        Audio.setState(20, 15, 1);
                        Audio.setState(20, 23, 3);
                        needed = Game.activeSite.targetRecord().get(9);
                    }
                    SpriteData ingredient = Game.lookup(12, Game.activeSite.targetRecord().getAt(Game.menuSelection[17] == 0 ? 0 : 1));
                    int owned = 0;
                    if (ingredient != null) {
                        owned = Game.countOf(ingredient);
                    } else {
                        needed = 0;
                    }
                    if (!Game.showingTime) {
                        Game.drawRowText(g, panel, offsetX, offsetY, rect, MenuScreenController.formatPair(owned, needed), focused);
                    }
                }
                break;
            case 16:
            case 25:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    int centerX = rect[1] + rect[5] / 2;
                    int centerY = rect[2] + rect[6] / 2;
                    Object icon = null;
                    if (Game.menuSelection[17] == 0) {
                        SpriteData ingredient = Game.lookup(12, Game.activeSite.targetRecord().getAt(0));
                        if (ingredient.get(3) > -1 && ingredient.get(4) > -1) {
                            Game.sprites[ingredient.get(3)].drawFrame(g, ingredient.get(4), centerX, centerY, 0);
                        }
                    }
                    if (Game.menuSelection[17] == 1) {
                        SpriteData ingredient = Game.lookup(12, Game.activeSite.targetRecord().getAt(1));
                        if (ingredient.get(3) > -1 && ingredient.get(4) > -1) {
                            Game.sprites[ingredient.get(3)].drawFrame(g, ingredient.get(4), centerX, centerY, 0);
                        }
                    }
                }
                break;
            case 24:
                ScreenFx.dimArea(0, 0, 320, 240);
                break;
            case 27:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    // The remaining time is the site's timer minus now, clamped at 0, so a
                    // finished timer shows zero rather than a negative time.
                    long remaining = Game.activeSite.timer - GameState.getTimestamp();
                    Game.drawRowText(g, panel, offsetX, offsetY, rect, Game.formatTime(0L > remaining ? 0L : remaining, false, false, true), focused);
                }
                break;
            case 28:
                Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(1088), focused);
                break;
            case 30:
                Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(1089), focused);
                break;
            case 31:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    drawRewardLine(Game.activeSite.targetRecord(), rect[1], rect[2], rect[5], rect[6]);
                }
                break;
            case 33:
                Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(1080), focused);
                break;
            case 36:
                // Row 36 shows the speed-up cost with the large resource 1 icon, and only when the
                // cost is positive. drawRecordTitleRows sets a zero cost's rows to state 0.
                if (Game.speedUpCost > 0) {
                    drawIconValue(1, Game.speedUpCost, rect[1], rect[2], rect[5], rect[6], false, Audio.fontFor(0), 0, 6);
                }
                break;
            case 40:
            case 41:
                // Rows 40 and 41 give the active ingredient's tab state 1 and the other tab state
                // 3, which is the reverse of the pairs above.
                if (Game.menuSelection[17] == 0) {
                    Audio.setState(20, 40, 1);
                    Audio.setState(20, 41, 3);
                } else if (Game.menuSelection[17] == 1) {
                    Audio.setState(20, 40, 3);
                    Audio.setState(20, 41, 1);
                }
                Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                break;
            default:
                Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                break;
        }
    }

    /**
     * Every row of shop panel 22 uses the generic Audio.updateRow.
     */
    static void updateShopRow(int row, short[] rect, int tick) {
        switch (row) {
            default:
                Audio.updateRow(22, rect, tick);
                return;
        }
    }

    /**
     * Updates the sell panel's rows, then shows layers 0 and 1 on every call.
     */
    static void updateSellRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            updateSellRow(row, rows[row], tick);
        }
        Audio.showLayer(0, true);
        Audio.showLayer(1, true);
    }

    static void paintBuildingGrid(Graphics g, int panel, int offsetX, int offsetY, short[][] rows) {
        // The column width is the x distance between the first cells of the first two columns
        // (rows 22 and 30). Items 0 and 1 draw at offset 0, items 2 and 3 one step right, items 4
        // and 5 two steps right.
        int columnStep = rows[30][1] - rows[22][1];
        int columnOffset = 0;
        // items are laid out two per column
        for (int index = 0; index < Game.catalogCounts[Game.catalogTab]; index += 2) {
            if (Game.catalog[Game.catalogTab][index] != null) {
                paintBuildingCell(g, panel, index, offsetX + columnOffset, offsetY, rows, true);
            }
            if (Game.catalog[Game.catalogTab][index + 1] != null) {
                paintBuildingCell(g, panel, index + 1, offsetX + columnOffset, offsetY, rows, true);
            }
            columnOffset += columnStep;
        }
    }

    /**
     * Key handling for repair panel 29. Key 19 from DebugConsole leaves the panel at once and
     * refocuses the camera on the player.
     */
    static boolean handleRepairKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        if (DebugConsole.currentKey() != -1 && DebugConsole.isKeyPressed(19)) {
            Audio.playSound(10, false);
            GameLogic.changeScreen(0);
            GameLogic.addFlags(1024);
            GameLogic.focusOn(Game.player, 500);
            DebugConsole.clearKeys();
            return true;
        }
        int handled = 0;
        byte selected = Game.menuSelection[4];
        switch (Game.keyAction) {
            // Actions 1 and 4 cycle menuSelection[4] through optionLabels with wrap-around. With 3
            // labels, action 1 from 0 gives 2, and action 4 from 2 gives 0.
            case 1:
                if (Game.menuSelection[4] <= 0) {
                    Game.menuSelection[4] = (byte) (Game.optionLabels.length - 1);
                    break;
                }
                Game.menuSelection[4]--;
                break;
            case 4:
                if (Game.menuSelection[4] >= Game.optionLabels.length - 1) {
                    Game.menuSelection[4] = 0;
                    break;
                }
                Game.menuSelection[4]++;
                break;
            case 5:
                // The coin repair counts as handled only while row 17's property 7 is not 8, which
                // is updateRepairRow's disabled mark.
                if (Audio.getProperty(29, 17, 7) != 8) {
                    handled = 1;
                }
                confirm = true;
                selected = 17;
                break;
            case 6:
                handled = 1;
                confirm = true;
                selected = 4;
                break;
            case 7:
                handled = 1;
                confirm = true;
                selected = 18;
                break;
            default:
                break;
        }
        switch (selected) {
            case 4:
                if (handled != 0) {
                    if (confirm) {
                        Audio.playSound(10, false);
                        GameLogic.changeScreen(0);
                        GameLogic.addFlags(1024);
                        GameLogic.focusOn(Game.player, 500);
                    }
                    return true;
                }
                break;
            case 17:
                if (handled != 0) {
                    if (confirm) {
                        Audio.playSound(11, false);
                        // The coin repair deducts the coin and wood costs (resources 0 and 8),
                        // marks the tile, raises event 65, saves, logs the repair, and returns to
                        // screen 0. It trusts row 17's state and does not test the balances again.
                        QuestFlow.addResource(0, -Game.repairCoinCost);
                        QuestFlow.addResource(8, -Game.repairWoodCost);
                        GameLogic.markTileDirection(Game.selectedTile);
                        QuestManager.triggerEvent(65, null, null);
                        Game.saveGame();
                        EventLog.logRepair(Game.selectedTile, 0, Game.repairCoinCost);
                        EventLog.logEvent(627, 0, -Game.repairCoinCost);
                        GameLogic.changeScreen(0);
                        GameLogic.setCameraMode(0);
                    }
                    return true;
                }
                break;
            case 18:
                if (handled != 0) {
                    if (confirm) {
                        // The cash repair compares resource 1 with repairCashCost. When it is
                        // short, the currency panel for resource 1 opens and the screen does not
                        // change. Camera mode 0 is set on both paths.
                        int cashCost = Game.repairCashCost;
                        if (QuestFlow.getResource(1) < cashCost) {
                            Audio.playSound(12, false);
                            MenuScreenController.initCurrencyPanel(1);
                        } else {
                            Audio.playSound(11, false);
                            QuestFlow.addResource(1, -cashCost);
                            GameLogic.markTileDirection(Game.selectedTile);
                            QuestManager.triggerEvent(65, null, null);
                            Game.saveGame();
                            EventLog.logRepair(Game.selectedTile, cashCost, 0);
                            EventLog.logEvent(627, -cashCost, 0);
                            GameLogic.changeScreen(0);
                        }
                        GameLogic.setCameraMode(0);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        // Touches on rows 0 and 1 are tried last. Row 1 closes the panel only when confirm is
        // true.
        if (Audio.handleRowTouch(panel, x, y, rows[0], touchState, true)) {
            return true;
        }
        if (Audio.handleRowTouch(panel, x, y, rows[1], touchState, true) && confirm) {
            GameLogic.setCameraMode(0);
            GameLogic.changeScreen(0);
            return true;
        }
        return false;
    }

    /**
     * Draws a cost line from fields 22 and 23, then a duration line from field 24 in minutes, one
     * line height plus lineSpacing lower.
     */
    static void drawDurationRow(SpriteData item, int x, int y, int width, int height) {
        int costIcon = item.get(22);
        int costAmount = item.get(23);
        String duration = Game.formatTime(item.get(24) * 60000, false, false, true);
        int lineHeight = GameState.computeSlotOffset(1, Audio.fontFor(0));
        int textX = x;
        int lineY = y + lineHeight / 2;
        Game.sprites[Audio.fontFor(0)].setPalette(1);
        Game.sprites[82].drawFrame(GameLoopCanvas.currentGraphics, 74, textX + Game.sprites[82].frameWidth(74) / 2, lineY, 0);
        Game.drawResourceAmount(costIcon, costAmount, textX + 25, lineY, false, Audio.fontFor(0), 1, 6);
        int secondY = lineY + (lineHeight + Game.lineSpacing);
        drawIconText(82, 20, duration, true, textX, secondY, Audio.fontFor(0), 1, 6);
        int nextY = secondY + (lineHeight + Game.lineSpacing);
    }

    /**
     * Only on screen 0 or 9, and only while worldSubMode is -1. There, key 19 from DebugConsole
     * (outside the tutorial) or action 6 cancels the player's current action and route and clears
     * all sprite slots.
     */
    static boolean handleStepKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        if (Game.screen != 0 && Game.screen != 9 || Game.worldSubMode != -1) {
            return false;
        }
        if (DebugConsole.currentKey() != -1 && !Game.tutorialMode && DebugConsole.isKeyPressed(19)) {
            Audio.playSound(10, false);
            Game.player.cancelAction();
            Game.player.stopRoute();
            QuestManager.clearAllSpriteSlots();
            return true;
        }
        int handled = 0;
        int selected = -1;
        if (Game.keyAction == 6) {
            selected = 0;
            handled = 1;
            confirm = true;
        }
        switch (selected) {
            case 0:
                if (handled != 0 && confirm) {
                    Audio.playSound(10, false);
                    Game.player.cancelAction();
                    Game.player.stopRoute();
                    QuestManager.clearAllSpriteSlots();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws the cell's price preview in the given row's box, moved by the grid offsets.
     */
    static void drawSlotCost(int tab, int index, int row, short[][] rows, int offsetX, int offsetY) {
        drawCatalogEntry(tab, index, rows[row][1] + offsetX, rows[row][2] + offsetY, rows[row][5], rows[row][6]);
    }

    /**
     * Mode 0 or 1 chooses which detail drawItemDetail shows; catalog rows 58 and 59 use one each.
     * A null catalog slot draws nothing.
     */
    static void drawCatalogItem(int tab, int index, int mode, int x, int y, int width, int height) {
        SpriteData item = Game.catalog[tab][index];
        if (item != null) {
            Game.drawItemDetail(item, mode, x, y, width, height);
        }
    }

    /**
     * Resets every cost label on both recipe panels to ingredient-text mode. Panel 22's label 13
     * gets field 6, and panel 20's labels 14 and 22 get fields 6 and 8. Each icon row gets state
     * 3, and each label width stops at its icon's left, matching the first branch of
     * toggleCostDisplay.
     */
    static void refreshCostRows() {
        SpriteData recipe = Game.activeSite.targetRecord();
        Audio.setProperty(22, 9, 7, 15);
        Audio.setProperty(22, 13, 11, recipe.get(6));
        Audio.setState(22, 14, 3);
        Audio.setProperty(22, 13, 5, Audio.getProperty(22, 14, 1) - Audio.getProperty(22, 13, 1));
        Audio.setProperty(20, 9, 7, 15);
        Audio.setProperty(20, 14, 11, recipe.get(6));
        Audio.setState(20, 15, 3);
        Audio.setProperty(20, 14, 5, Audio.getProperty(20, 15, 1) - Audio.getProperty(20, 14, 1));
        Audio.setProperty(20, 18, 7, 15);
        Audio.setProperty(20, 22, 11, recipe.get(8));
        Audio.setState(20, 23, 3);
        Audio.setProperty(20, 22, 5, Audio.getProperty(20, 23, 1) - Audio.getProperty(20, 22, 1));
    }

    /**
     * Per-frame logic for the visit panel. In state 2, row 0 switches between animation frames 12
     * and 13 (plus visitFrameOffset(3)) according to its slot 11. The list starts closing (state
     * 3) as soon as no groups remain.
     */
    static void updateVisitRow(int row, short[] rect, int tick) {
        switch (row) {
            case 0:
                if (Game.visitMenuState == 2) {
                    if (GameState.groupCount <= 0) {
                        Game.setVisitMenuState(3);
                    } else if (rect[11] == 1 && Audio.animationOf(9, 2) != 13 + Game.visitFrameOffset(3)) {
                        Audio.setAnimation(9, 2, 13 + Game.visitFrameOffset(3), -1);
                    } else if (rect[11] == 0 && Audio.animationOf(9, 2) != 12 + Game.visitFrameOffset(3)) {
                        Audio.setAnimation(9, 2, 12 + Game.visitFrameOffset(3), -1);
                    }
                } else if (Game.visitMenuState == 0) {
                    // In the tutorial, with no groups and row 0 on frame 6, the entities are
                    // scanned from the last visited neighbour itself (no +1 here) for one whose
                    // overlay group is 214. When one is found, row 0's property 7 is set to -1.
                    if (GameState.groupCount == 0 && Game.tutorialMode) {
                        for (int step = 0; step < Game.entities.length && Game.rowFrame(rect) == 6; step++) {
                            int index = Game.visitedNeighbour == null ? step : (Game.visitedNeighbour.handle + step) % Game.entities.length;
                            MobileEntity neighbour = Stage.mobileAt(index);
                            if (neighbour != null && neighbour.overlayDef != null && neighbour.overlayDef.group == 214) {
                                Game.setPanelRowValue(9, rect, 7, -1);
                            }
                        }
                    } else {
                        Game.setPanelRowValue(9, rect, 6, -1);
                    }
                }
                Audio.updateRow(9, rect, tick);
                break;
            // Row 2 is the animated row that moves the state machine on: 1 becomes 2 and 3 becomes
            // 0 when its animation finishes. While open it stays on frame 12 plus the offset.
            // Returning to 0 with the returning flag set plays sound 8 once.
            case 2:
                Audio.updateRow(9, rect, tick);
                if (Game.visitMenuState == 1) {
                    if (Audio.isAnimationDone(9, row)) {
                        Game.visitMenuReturning = true;
                        Game.setVisitMenuState(2);
                    }
                    break;
                }
                if (Game.visitMenuState == 2) {
                    Audio.setAnimation(9, 2, 12 + Game.visitFrameOffset(3), -1);
                    break;
                }
                if (Game.visitMenuState == 3) {
                    if (Audio.isAnimationDone(9, row)) {
                        Game.setVisitMenuState(0);
                        Audio.playSound(8, false);
                    }
                    break;
                }
                if (Game.visitMenuState == 0 && Game.visitMenuReturning) {
                    Audio.playSound(8, false);
                    Game.visitMenuReturning = false;
                }
                break;
            default:
                Audio.updateRow(9, rect, tick);
                break;
        }
    }

    /**
     * Key 19 from DebugConsole, or action 6, returns to screen 0. Every other input is left
     * unconsumed.
     */
    static boolean handleUseKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        if (DebugConsole.currentKey() != -1 && DebugConsole.isKeyPressed(19)) {
            GameLogic.changeScreen(0);
            return true;
        }
        int handled = 0;
        int selected = -1;
        int allowed = 1;
        switch (Game.keyAction) {
            case 6:
                selected = 4;
                handled = 1;
                break;
            default:
                break;
        }
        switch (selected) {
            case 4:
                if (handled != 0) {
                    if (allowed != 0) {
                        GameLogic.changeScreen(0);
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
     * Runs once per frame on the repair panel. updateRepairRow enables or disables the coin repair
     * button each time.
     */
    static void updateRepairRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            updateRepairRow(row, rows[row], tick);
        }
    }

    /**
     * Key handling for recipe panel 20. Action 7 selects speed-up (row 34) and action 6 cancel
     * (row 38). Actions 1 and 4 switch the active ingredient between 0 and 1 without wrapping.
     * Action 10 toggles the cost label of the active ingredient. Fire crafts through row 32.
     */
    static boolean handleRecordKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        int handled = 0;
        int selected = 0;
        if (Game.keyAction == 7) {
            selected = 34;
            if (Audio.stateOf(20, 34) != 0) {
                handled = 1;
            }
        } else if (Game.keyAction == 6) {
            selected = 38;
            handled = 1;
        } else if (Game.keyAction == 1) {
            if (Game.menuSelection[17] == 1) {
                Game.menuSelection[17]--;
            }
        } else if (Game.keyAction == 4) {
            if (Game.menuSelection[17] == 0) {
                Game.menuSelection[17]++;
            }
        } else if (Game.keyAction == 10) {
            // The row is 9 for ingredient 0 and 18 for ingredient 1 (menuSelection[17] × 9 + 9).
            // These are the two cases that call toggleCostDisplay.
            selected = Game.menuSelection[17] * 9 + 9;
            handled = 1;
        } else if (Game.keyAction == 5) {
            selected = 32;
            // Fire is refused while row 32's property 7 is 8, the mark drawRecordTitleRows sets
            // when an ingredient is short.
            if (Audio.getProperty(20, 32, 7) != 8) {
                handled = 1;
            }
        }
        int allowed = 1;
        switch (selected) {
            case 9:
                if (handled != 0) {
                    if (allowed != 0) {
                        Audio.playSound(25, false);
                        toggleCostDisplay(0, panel, selected, 14, 15);
                    }
                    return true;
                }
                break;
            case 18:
                if (handled != 0) {
                    if (allowed != 0) {
                        Audio.playSound(25, false);
                        toggleCostDisplay(1, panel, selected, 22, 23);
                    }
                    return true;
                }
                break;
            case 32:
                if (handled != 0) {
                    if (allowed != 0) {
                        refreshCostRows();
                        QuestFlow.onTouch(panel, selected);
                        Audio.playSound(11, false);
                        Game.saveGame();
                        GameLogic.openScreen(7);
                    }
                    return true;
                }
                break;
            case 34:
                if (handled != 0) {
                    if (allowed != 0) {
                        // paidWithCash is set before the balance check. collectRecordRewards reads
                        // it to skip logging ingredient use and then clears it.
                        Game.paidWithCash = true;
                        refreshCostRows();
                        QuestFlow.onTouch(panel, selected);
                        Audio.playSound(11, false);
                        if (QuestFlow.getResource(1) < Game.speedUpCost) {
                            MenuScreenController.initCurrencyPanel(1);
                        } else {
                            QuestFlow.addResource(1, -Game.speedUpCost);
                            Game.saveGame();
                            GameLogic.openScreen(7);
                        }
                    }
                    return true;
                }
                break;
            case 38:
                if (handled != 0) {
                    if (allowed != 0) {
                        refreshCostRows();
                        Audio.playSound(10, false);
                        // Cancel sets siteCleared along with a null site, so clearPendingRecord
                        // finds nothing more to drop. It then saves and returns to screen 0.
                        Game.activeSite = null;
                        Game.siteCleared = true;
                        Game.saveGame();
                        GameLogic.setReturnScreen(0);
                        GameLogic.changeScreen(0);
                    }
                    return true;
                }
                break;
            default:
                if (handled != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Paints the object info panel rows. paintObjectInfoRow reads the Game.info fields that
     * initObjectInfoPanel filled in.
     */
    static void paintObjectInfoRows(Graphics g, int panel, int offsetX, int offsetY, short[][] rows) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            paintObjectInfoRow(g, panel, row, offsetX, offsetY, rows[row]);
        }
    }

    /**
     * Key handling for collect panel 19. Fire uses row 7 only when its property 10 is 1, which
     * initCollectPanel sets when enough items are held. Actions 6 and 7 (close and buy) are
     * refused in the tutorial.
     */
    static boolean handleCollectKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        int handled = 0;
        int selected = -1;
        int allowed = 1;
        switch (Game.keyAction) {
            case 5:
                selected = 7;
                if (Audio.getProperty(19, 7, 10) == 1) {
                    handled = 1;
                }
                break;
            case 6:
                selected = 9;
                if (!Game.tutorialMode) {
                    handled = 1;
                }
                break;
            case 7:
                selected = 10;
                if (!Game.tutorialMode) {
                    handled = 1;
                }
                break;
            default:
                break;
        }
        switch (selected) {
            case 5:
                if (handled != 0) {
                    if (allowed != 0) {
                        GameLogic.changeScreen(0);
                        GameLogic.addFlags(1024);
                        Audio.playSound(12, false);
                        Game.focusedObject = Game.collectObject;
                        Game.focusCamera(Game.focusedObject, 300, 0, 0);
                        GameLogic.setReturnScreen(2);
                        GameLogic.openScreen(12);
                        MenuScreenController.selectRecipe(Game.collectItem);
                    }
                    return true;
                }
                break;
            case 7:
                if (handled != 0) {
                    if (allowed != 0) {
                        // Row 7 plans item action 2 on the focused object. The object menu closes,
                        // keeping the focus, before the confirm sound plays.
                        Game.player.planItemAction(Game.focusedObject, 2);
                        QuestFlow.onTouch(panel, selected);
                        closeObjectMenu();
                        Audio.playSound(11, false);
                    }
                    return true;
                }
                break;
            case 9:
                if (handled != 0) {
                    if (allowed != 0) {
                        closeObjectMenu();
                        Audio.playSound(10, false);
                    }
                    return true;
                }
                break;
            case 10:
                if (handled != 0) {
                    if (allowed != 0) {
                        // Row 10 needs at least 1 of resource 1. When short, the currency panel
                        // opens; otherwise item action 3 is planned. The menu closes in both
                        // cases.
                        if (QuestFlow.getResource(1) < 1) {
                            MenuScreenController.initCurrencyPanel(1);
                            closeObjectMenu();
                        } else {
                            Game.player.planItemAction(Game.focusedObject, 3);
                            QuestFlow.onTouch(panel, selected);
                            closeObjectMenu();
                        }
                        Audio.playSound(11, false);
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
     * Sends the visit menu straight to state 0 with no closing animation.
     */
    static void resetMenuMode() {
        Game.setVisitMenuState(0);
    }

    /**
     * Paints the selected item's name (row 8), its sprite fitted in the box (row 9), and a count
     * pair (row 12). Each needs Game.selectedItem to be non-null.
     */
    static void paintSelectedRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect) {
        switch (row) {
            case 8:
                if (Game.selectedItem != null) {
                    Audio.drawLabel(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(Game.selectedItem.get(2)));
                }
                break;
            case 9:
                if (Game.selectedItem != null) {
                    int sheet = Game.selectedItem.get(3);
                    int frame = Game.selectedItem.get(4);
                    Game.sprites[sheet].frameWidth(frame);
                    GameState.drawSpriteInBox(g, sheet, frame, rect[1] + offsetX, rect[2] + offsetY, rect[5], rect[6], true);
                }
                break;
            case 12:
                if (Game.selectedItem != null) {
                    // The owned count is capped at 1 against a need of 1, so any count of 1 or
                    // more shows formatPair(1, 1) and none shows formatPair(0, 1).
                    Audio.drawLabel(g, panel, offsetX, offsetY, rect, MenuScreenController.formatPair(Game.countOf(Game.selectedItem) < 1 ? Game.countOf(Game.selectedItem) : 1, 1));
                }
                break;
            default:
                Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                break;
        }
    }

    /**
     * Sets up catalog panel 7. For each of the 8 tabs, placed at QuestFlow.tabPosition: the
     * current tab's button gets frame 32 and the others 31. An unlocked tab gets icon 22 plus its
     * position and state 3, and a locked one gets icon 40 plus its position and state 2.
     */
    static void initCatalogPanel(short[][] rows) {
        Game.setCatalogTab(QuestFlow.tabPosition(Game.catalogTab), false);
        for (int tab = 0; tab < 8; tab++) {
            if (Game.catalogTab == tab) {
                Audio.setProperty(7, 3 + QuestFlow.tabPosition(tab), 7, 32);
            } else {
                Audio.setProperty(7, 3 + QuestFlow.tabPosition(tab), 7, 31);
            }
            if (QuestFlow.isTabUnlocked(Game.catalogUnlocks, tab)) {
                Audio.setProperty(7, 11 + QuestFlow.tabPosition(tab), 7, 22 + QuestFlow.tabPosition(tab));
                Audio.setState(7, 3 + QuestFlow.tabPosition(tab), 3);
            } else {
                Audio.setProperty(7, 11 + QuestFlow.tabPosition(tab), 7, 40 + QuestFlow.tabPosition(tab));
                Audio.setState(7, 3 + QuestFlow.tabPosition(tab), 2);
            }
        }
        // Rows 22, 26, 30 and 34, the first cell row of each grid column, start on frame 4, the
        // normal cell frame that setSlotFrame uses.
        for (int i = 0; i < 4; i++) {
            Audio.setProperty(7, 22 + i * 4, 7, 4);
        }
        // Clears the drag, highlight, scroll and detail view so that a reopened catalog starts
        // fresh.
        Game.dragState = 0;
        Game.highlightedCell = -1;
        Audio.resetScroll();
        Game.catalogDetailOpen = false;
        Audio.setState(7, 43, 0);
        Game.catalogTabIndex = 0;
        // catalogTabIndex becomes the position of the current tab in catalogTabOrder. It stays 0
        // when the tab is not listed.
        for (int i = 0; i < Game.catalogTabOrder.length; i++) {
            if (Game.catalogTab == Game.catalogTabOrder[i]) {
                Game.catalogTabIndex = i;
                break;
            }
        }
        if (Game.catalogShowBadge) {
            Audio.setProperty(7, 49, 18, 3);
        } else {
            Audio.setProperty(7, 49, 18, 0);
        }
    }

    /**
     * Touch and key handling for single catalog rows.
     */
    static boolean handleCatalogRow(int panel, int row, int x, int y, short[] rect, int touchState, boolean confirm) {
        switch (row) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                if (0 != 0) {
                    if (confirm) {
                        selectTab(row - 3);
                        QuestFlow.onTouch(panel, row);
                    }
                    return true;
                }
                break;
            case 21:
                {
                    short left = rect[1];
                    short top = rect[2];
                    short width = rect[5];
                    short height = rect[6];
                    // Row 21 tracks vertical drags. A press (touch state 1) records the start y.
                    // Moves (state 3) inside the row on a touch device can start a drag, which
                    // calls adjustIndex on menuSelection[3] once and then shows layer 3 on each
                    // move. State 0 ends the drag.
                    if (touchState == 1) {
                        Game.dragStartY = RenderStateHelper.pointerY();
                    } else if (touchState == 3 && QuestFlow.isTouchDevice() && GameLoopCanvas.hitPointer(left, top, width, height)) {
                        // start dragging once the pointer moved at least 10 pixels
                        if (Game.dragState == 0 && (Game.dragStartY - RenderStateHelper.pointerY() < 0 ? -(Game.dragStartY - RenderStateHelper.pointerY()) : Game.dragStartY - RenderStateHelper.pointerY()) >= 10) {
                            Game.menuSelection[3] = GameState.adjustIndex((byte) 3, (byte) 0, Game.catalogMaxIndex, true, true);
                            Game.dragState = 1;
                        }
                        if (Game.dragState == 1) {
                            int delta = TouchInput.getPrevY() - RenderStateHelper.pointerY();
                            Audio.showLayer(3, true);
                        }
                    }
                    if (touchState == 0 && Game.dragState == 1) {
                        Game.dragState = 0;
                    }
                    break;
                }
            case 22:
            case 26:
                break;
            case 48:
                // Row 48 closes the catalog on action 6 or a hit. Sound 10 plays only in entry
                // mode 2, or when panel 36 is not open on layer 0.
                if (Game.keyAction == 6 || Audio.hitElement(panel, x, y, rect, touchState, false)) {
                    if (confirm) {
                        Game.clearInput();
                        resetCatalogState();
                        if (Game.catalogEntryMode == 2 || !Audio.isPanelOpen(0, 36)) {
                            Audio.playSound(10, false);
                        }
                        GameLogic.changeScreen(0);
                        GameLogic.setReturnScreen(0);
                    }
                    return true;
                }
                break;
            case 49:
                if (0 != 0) {
                    if (confirm) {
                        Audio.playSound(12, false);
                        GameLogic.openScreen(27);
                    }
                    return true;
                }
                break;
            default:
                if (0 != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Maps a resource index to an icon frame: small icons are on sheet 10 and large ones on sheet
     * 82, the sheets measureIconValue and drawIconValue pick. For example, resource 2 gives 6
     * small and 16 large. The small set has no resource 6 and the large set no resource 8; any
     * unmapped resource returns -1, and callers then draw nothing.
     */
    static int iconFrameFor(int resource, boolean small) {
        if (small) {
            switch (resource) {
                case 0:
                    return 0;
                case 1:
                    return 15;
                case 2:
                    return 6;
                case 3:
                    return 9;
                case 4:
                    return 3;
                case 5:
                    return 18;
                case 8:
                    return 21;
                default:
                    break;
            }
        } else {
            switch (resource) {
                case 0:
                    return 11;
                case 1:
                    return 10;
                case 2:
                    return 16;
                case 3:
                    return 15;
                case 4:
                    return 12;
                case 5:
                    return 13;
                case 6:
                    return 14;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Key handling for quest panel 13. Actions 1 and 4 move the reward slot menuSelection[6]
     * within 0..slotCount-1 without wrapping, and never while a preview is open. At tutorial step
     * (11 = 13, 16 = 24) the key is taken but the selection does not move.
     */
    static boolean handleQuestKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        SpriteData quest = Game.lookup(10, QuestManager.getCurrentQuestId());
        int selected = -1;
        int handled = 0;
        int allowed = 1;
        int slotCount = GameState.questRecords[GameState.currentQuest][36];
        switch (Game.keyAction) {
            case 1:
                if (!Game.rewardPreviewShown && Game.menuSelection[6] != 0) {
                    if (Game.tutorialMode) {
                        if (Game.tutorialState[11] != 13 || Game.tutorialState[16] != 24) {
                            Game.menuSelection[6]--;
                        }
                    } else {
                        Game.menuSelection[6]--;
                    }
                    Game.menuSelection[3] = GameState.adjustIndex((byte) 3, (byte) 0, Game.catalogMaxIndex, true, true);
                }
                break;
            case 4:
                if (!Game.rewardPreviewShown && Game.menuSelection[6] != slotCount - 1) {
                    if (Game.tutorialMode) {
                        if (Game.tutorialState[11] != 13 || Game.tutorialState[16] != 24) {
                            Game.menuSelection[6]++;
                        }
                    } else {
                        Game.menuSelection[6]++;
                    }
                    Game.menuSelection[3] = GameState.adjustIndex((byte) 3, (byte) 0, Game.catalogMaxIndex, true, true);
                }
                break;
            case 5:
                if (!Game.rewardPreviewShown) {
                    Game.lookup(11, GameState.questRecords[GameState.currentQuest][9 + Game.menuSelection[6]]);
                    // Fire on a slot flagged as upgradable acts at once: it opens the store for
                    // the target of quest field getAt(3 + slot) (slot 1 reads getAt(4)). Because
                    // handled stays 0, the switch below does nothing more for it.
                    if (Game.slotUpgradeFlags[Game.menuSelection[6]] != 0) {
                        selected = Game.menuSelection[6] + 24;
                        QuestFlow.onTouch(panel, selected);
                        startQuest(resolveRewardTarget(Game.lookup(11, quest.getAt(3 + selected - 24))));
                        refreshQuestSlots();
                        break;
                    }
                    // Otherwise fire means "start the quest" (row 33). It is refused at that
                    // tutorial step and on level 60.
                    selected = 33;
                    if (Game.tutorialMode) {
                        if (Game.tutorialState[11] == 13 && Game.tutorialState[16] == 24 || Game.levelId == 60) {
                            break;
                        }
                        handled = 1;
                        break;
                    }
                    handled = 1;
                    break;
                }
                // With a preview open, fire closes it through that slot's preview button (row 30
                // plus the slot), but only when the button's state is not 0.
                selected = Game.menuSelection[6] + 30;
                if (Audio.stateOf(13, selected) != 0) {
                    Game.rewardPreviewShown = !Game.rewardPreviewShown;
                }
                handled = 1;
                break;
            case 6:
                if (!Game.rewardPreviewShown) {
                    selected = 33;
                    if (Game.tutorialMode) {
                        if (Game.tutorialState[11] == 13 && Game.tutorialState[16] == 24 || Game.levelId == 60) {
                            break;
                        }
                        handled = 1;
                        break;
                    }
                    handled = 1;
                }
                break;
            case 7:
                // Action 7 means "skip with resource 1" (row 39) and needs a positive skip cost
                // (quest field 7). The sound plays before the checks, so it plays even when the
                // skip is refused.
                selected = 39;
                if (!Game.rewardPreviewShown) {
                    Audio.playSound(11, false);
                    if (Game.tutorialMode) {
                        if (Game.tutorialState[11] == 13 && Game.tutorialState[5] == 27 || Game.tutorialState[11] == 13 && Game.tutorialState[16] == 24
                                || QuestManager.getQuestFieldByIndex(GameState.currentQuest, 7) <= 0) {
                            break;
                        }
                        handled = 1;
                        break;
                    }
                    if (QuestManager.getQuestFieldByIndex(GameState.currentQuest, 7) > 0) {
                        handled = 1;
                    }
                }
                break;
            case 10:
                selected = Game.menuSelection[6] + 30;
                if (!Game.rewardPreviewShown && Audio.stateOf(13, selected) != 0) {
                    Game.rewardPreviewShown = !Game.rewardPreviewShown;
                }
                handled = 1;
                break;
            default:
                break;
        }
        // Rows 24 to 26 get state 0 on every call; then only the selected slot's row gets state 3
        // again, and only if that slot is flagged as upgradable.
        Audio.setState(13, 24, 0);
        Audio.setState(13, 25, 0);
        Audio.setState(13, 26, 0);
        if (Game.slotUpgradeFlags[Game.menuSelection[6]] != 0) {
            Audio.setState(13, 24 + Game.menuSelection[6], 3);
        }
        switch (selected) {
            case 24:
            case 25:
            case 26:
                if (handled != 0) {
                    if (allowed != 0) {
                        QuestFlow.onTouch(panel, selected);
                        startQuest(resolveRewardTarget(Game.lookup(11, quest.getAt(3 + selected - 24))));
                        refreshQuestSlots();
                    }
                    return true;
                }
                break;
            case 30:
            case 31:
            case 32:
                if (handled != 0) {
                    if (allowed != 0) {
                        Audio.playSound(25, false);
                        // toggleRewardPreview reads rewardPreviewShown after it has already been
                        // flipped above, so it shows or clears the preview to match the new value.
                        toggleRewardPreview(selected - 30);
                    }
                    return true;
                }
                break;
            case 33:
                if (handled != 0) {
                    if (allowed != 0) {
                        QuestManager.startCurrentQuest(false);
                        QuestFlow.onTouch(panel, selected);
                        refreshQuestSlots();
                        Audio.playSound(10, false);
                    }
                    return true;
                }
                break;
            case 39:
                if (handled != 0) {
                    if (allowed != 0) {
                        // The skip cost is read again here. When the balance is short, the
                        // currency panel opens and the quest stays unfinished; the slot labels are
                        // refreshed either way.
                        if (QuestFlow.getResource(1) < QuestManager.getQuestFieldByIndex(GameState.currentQuest, 7)) {
                            MenuScreenController.initCurrencyPanel(1);
                        } else {
                            QuestFlow.addResource(1, -QuestManager.getQuestFieldByIndex(GameState.currentQuest, 7));
                            EventLog.logQuestSkip(quest);
                            Game.logItemEvent(632, quest);
                            QuestManager.finishCurrentQuest();
                        }
                        refreshQuestSlots();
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
     * Paints one visit panel row. Row 1 shows the group count only while the menu is in state 0
     * and there are groups.
     */
    static void paintVisitRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect) {
        switch (row) {
            case 1:
                if (Game.visitMenuState == 0 && GameState.groupCount > 0) {
                    Audio.drawLabel(g, panel, offsetX, offsetY, rect, new StringBuffer().append("").append(GameState.groupCount).toString());
                }
                break;
            case 5:
            case 6:
            case 7:
                // Rows 5 to 7 fall into case 2's drawing, but only when they are visible and their
                // entry has a reward slot still open (firstOpenSlot of 0 or more).
                if (Game.rowVisibility(rect) == 0 || firstOpenSlot(row - 5) < 0) {
                    break;
                }
            case 2:
                // On tutorial levels 27 and 42, row 0's property 9 blinks between -1 and 1 on
                // clock bit 0x400. On levels 28 and 43 it is pinned at -1.
                if (Game.tutorialMode && Game.levelId == 27 || Game.tutorialMode && Game.levelId == 42) {
                    if ((System.currentTimeMillis() & 0x400L) != 0L) {
                        Audio.setProperty(9, 0, 9, -1);
                    } else {
                        Audio.setProperty(9, 0, 9, 1);
                    }
                } else if (Game.tutorialMode && Game.levelId == 28 || Game.tutorialMode && Game.levelId == 43) {
                    Audio.setProperty(9, 0, 9, -1);
                }
                Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                break;
            case 8:
            case 9:
            case 10:
                {
                    if (Game.rowVisibility(rect) == 0) {
                        break;
                    }
                    // Rows 8 to 10 show the reward icon of their entry's first open slot, taken
                    // from the entry's quest record at slot 9 plus that slot.
                    int entry = row - 8;
                    int slot = firstOpenSlot(entry);
                    if (slot > -1) {
                        drawRewardIcon(Game.lookup(11, GameState.questRecords[QuestManager.getQuestSlotId(Game.friendScrollOffset + entry)][9 + slot]), rect);
                    }
                    break;
                }
            default:
                Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                break;
        }
    }

    /**
     * Row 1 sets font 1's palette to 0 after drawing, so later text in that font uses palette 0.
     * Row 8 shows the sell price that prepareSellDialog stored.
     */
    static void paintSellRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect) {
        switch (row) {
            case 1:
                Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                Game.sprites[Audio.fontFor(1)].setPalette(0);
                break;
            case 8:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, GameState.getLocalizedString(Game.sellPrice));
                break;
            default:
                Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                break;
        }
    }

    /**
     * Paints one object info row. Row 0 draws nothing.
     */
    static void paintObjectInfoRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect) {
        switch (row) {
            case 0:
                break;
            case 7:
                if (Game.focusedObject != null) {
                    long readyAt = Game.focusedObject.timer;
                    // while paused the ready time is shifted by the paused duration
                    if (Game.statusValues[1] < 0 && Game.focusedObject.pauseStart != 0L) {
                        // Example: a timer at 50 s with a pause that began 20 s ago gives a ready
                        // time of 70 s; read 30 s before the original timer, that shows 50 s left.
                        readyAt += GameState.getTimestamp() - Game.focusedObject.pauseStart;
                    }
                    String empty = "";
                    Audio.drawLabel(g, panel, offsetX, offsetY, rect, Game.formatTime(readyAt - GameState.getTimestamp(), false, false, true));
                }
                break;
            case 8:
                // Row 8, the upgrade action, blinks property 11 on clock bit 0x400 in the
                // tutorial. Like rows 9 and 11, it is drawn shifted right by
                // Config.infoPanelOffset.
                if (Game.tutorialMode) {
                    if ((System.currentTimeMillis() & 0x400L) != 0L) {
                        Audio.setProperty(panel, 8, 11, 1);
                    } else {
                        Audio.setProperty(panel, 8, 11, 0);
                    }
                } else {
                    Audio.setProperty(panel, 8, 11, 0);
                }
                Audio.drawDefault(g, panel, offsetX + Config.infoPanelOffset, offsetY, rect);
                break;
            case 9:
                Audio.drawLabel(g, panel, offsetX + Config.infoPanelOffset, offsetY, rect, QuestManager.getLocalizedText(1074));
                break;
            case 11:
                if (Game.upgradeCost > 0) {
                    Audio.drawLabel(g, panel, offsetX + Config.infoPanelOffset, offsetY, rect, GameState.getLocalizedString(Game.upgradeCost));
                }
                break;
            case 12:
                {
                    // When slot 5 holds 10, initObjectInfoPanel's marker, the row is a plain
                    // element. Otherwise the sprite (sheet from slot 5, frame from slot 7) is
                    // fitted into a 40 by 40 box centred on the row's x and y.
                    if (rect[5] == 10) {
                        Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                        break;
                    }
                    ClipState sheet = Game.sprites[rect[5]];
                    int left = rect[1] - 20 + offsetX;
                    int top = rect[2] - 20 + offsetY;
                    Game.drawSpriteFit(g, sheet, rect[7], left, top, 40, 40, false);
                    break;
                }
            case 13:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, GameState.getLocalizedString(Game.infoDuration));
                break;
            case 22:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, GameState.getLocalizedString(Game.infoIncome));
                break;
            case 24:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, GameState.getLocalizedString(Game.infoCapacity));
                break;
            default:
                Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                break;
        }
    }

    /**
     * Draws an item's amounts centred in the box: field 8 with resource 0, field 10 with resource
     * 2, and field 11 with resource 5 when bonus currency is on. Each loop pass takes the first
     * amount not yet handled in that order, so the two passes cover at most two amounts.
     */
    static void drawLineItems(SpriteData item, int x, int y, int width, int height) {
        int spare = 0;
        int totalWidth = 0;
        int count = 0;
        int coinsMeasured = 0;
        int cashMeasured = 0;
        int bonusMeasured = 0;
        for (int pass = 0; pass < 2; pass++) {
            if (item.get(8) > 0 && coinsMeasured == 0) {
                count++;
                totalWidth += measureIconValue(0, item.get(8), true, Audio.fontFor(0), 0);
                coinsMeasured = 1;
            } else if (item.get(10) > 0 && cashMeasured == 0) {
                count++;
                totalWidth += measureIconValue(2, item.get(10), true, Audio.fontFor(0), 0);
                cashMeasured = 1;
            } else if (Game.bonusCurrencyEnabled && item.get(11) > 0 && bonusMeasured == 0) {
                count++;
                totalWidth += measureIconValue(5, item.get(11), true, Audio.fontFor(0), 0);
                bonusMeasured = 1;
            }
        }
        // A gap of 10 is added to the width only when two amounts are present. Example: widths 40
        // and 30 give 80, so drawing starts 40 left of the box centre. The drawing loop adds each
        // drawn width plus 10.
        if (count > 1) {
            totalWidth += 10;
        }
        int drawX = x + width / 2 - totalWidth / 2;
        int drawY = y + height / 2;
        int coinsDrawn = 0;
        int cashDrawn = 0;
        int bonusDrawn = 0;
        for (int pass = 0; pass < 2; pass++) {
            if (item.get(8) > 0 && coinsDrawn == 0) {
                drawX += Game.drawResourceAmount(0, item.get(8), drawX, drawY, true, Audio.fontFor(0), 0, 6);
                drawX += 10;
                coinsDrawn = 1;
            } else if (item.get(10) > 0 && cashDrawn == 0) {
                drawX += Game.drawResourceAmount(2, item.get(10), drawX, drawY, true, Audio.fontFor(0), 0, 6);
                drawX += 10;
                cashDrawn = 1;
            } else if (Game.bonusCurrencyEnabled && item.get(11) > 0 && bonusDrawn == 0) {
                drawX += Game.drawResourceAmount(5, item.get(11), drawX, drawY, true, Audio.fontFor(0), 0, 6);
                drawX += 10;
                bonusDrawn = 1;
            }
        }
    }

    /**
     * Key handling for selected-item panel 68. Key 19 from DebugConsole (outside the tutorial) or
     * action 6 closes it. Action 7 switches to the owner's object (screen 12 with the item's
     * recipe), and only when initSelectedPanel found that object.
     */
    static boolean handleSelectedKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        if (DebugConsole.currentKey() != -1 && !Game.tutorialMode && DebugConsole.isKeyPressed(19)) {
            closeAndFocusObject();
            return true;
        }
        int handled = 0;
        int selected = -1;
        int allowed = 1;
        switch (Game.keyAction) {
            case 6:
                selected = 3;
                handled = 1;
                break;
            case 7:
                selected = 10;
                if (Game.selectedItemObject != null) {
                    handled = 1;
                }
                break;
            default:
                break;
        }
        switch (selected) {
            case 3:
                if (handled != 0) {
                    if (allowed != 0) {
                        closeAndFocusObject();
                    }
                    return true;
                }
                break;
            case 10:
                if (handled != 0) {
                    if (allowed != 0) {
                        GameLogic.changeScreen(0);
                        GameLogic.addFlags(1024);
                        Audio.playSound(11, false);
                        Game.focusedObject = Game.selectedItemObject;
                        Game.focusCamera(Game.focusedObject, 300, 0, 0);
                        GameLogic.setReturnScreen(2);
                        GameLogic.openScreen(12);
                        MenuScreenController.selectRecipe(Game.selectedItem);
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
     * Returns the width an icon plus amount would take: frame width + 5 + text width. For example,
     * frame 16 and text 24 give 45. It returns 0 when the resource has no icon.
     */
    static int measureIconValue(int resource, int amount, boolean small, int font, int palette) {
        int frame = iconFrameFor(resource, small);
        if (frame < 0) {
            return 0;
        }
        return measureIconText(small ? 10 : 82, frame, GameState.getLocalizedString(amount), font, palette);
    }

    /**
     * Starts closing the main menu (state 3) unless it is already closed (0) or closing (3). The
     * animate flag goes to setMainMenuState.
     */
    public static void switchMode(boolean animate) {
        if (Game.mainMenuState != 0 && Game.mainMenuState != 3) {
            Game.setMainMenuState(3, animate);
        }
    }

    /**
     * Plays sound 11, reports touch 13 on panel 14, starts the current quest and sets return
     * screen 0. It does not change the screen itself.
     */
    static void confirmAndClose() {
        Audio.playSound(11, false);
        QuestFlow.onTouch(14, 13);
        QuestManager.startCurrentQuest(false);
        GameLogic.setReturnScreen(0);
    }

    /**
     * Starts closing the visit menu (state 3) unless it is already in state 0 or 3, so calling it
     * twice is harmless.
     */
    public static void closeMenuMode() {
        if (Game.visitMenuState != 0 && Game.visitMenuState != 3) {
            Game.setVisitMenuState(3);
        }
    }

    /**
     * Every row of selected-item panel 68 uses the generic Audio.updateRow.
     */
    static void updateSelectedRow(int row, short[] rect, int tick) {
        switch (row) {
            default:
                Audio.updateRow(68, rect, tick);
                return;
        }
    }

    /**
     * Draws wrapped text 1038 only for items in group 168; any other item draws nothing.
     */
    static void drawSpecialNote(SpriteData item, int x, int y, int width, int height) {
        if (item.matchesGroup(168)) {
            String text = QuestManager.getLocalizedText(1038);
            int textX = x;
            int textY = y;
            short[] lines = Game.wrapText(text, Audio.fontFor(0), 1, width);
            Game.sprites[Audio.fontFor(0)].setPalette(1);
            Game.sprites[Audio.fontFor(0)].drawWrapped(GameLoopCanvas.currentGraphics, text, lines, textX, textY, 0, 999, 20);
        }
    }

    /**
     * Pays out the active recipe. Ingredient use is logged only when it was not paid with resource
     * 1. Then fields 14, 15 and 17 are credited to resources 0, 1 and 5, the last only with bonus
     * currency on. Event 53 is raised and the screen returns to 0.
     */
    static void collectRecordRewards() {
        SpriteData recipe = Game.activeSite.targetRecord();
        if (SpriteData.isValidId(recipe.getAt(0)) && !Game.paidWithCash) {
            EventLog.logItemUse(recipe.getAt(0), recipe.get(7));
        }
        if (SpriteData.isValidId(recipe.getAt(1)) && !Game.paidWithCash) {
            EventLog.logItemUse(recipe.getAt(1), recipe.get(9));
        }
        // The flag is cleared after the logging, so each speed-up affects only this one payout.
        Game.paidWithCash = false;
        int coins = recipe.get(14);
        int cash = recipe.get(15);
        int bonus = recipe.get(17);
        if (coins > 0) {
            QuestFlow.addResource(0, coins);
        }
        if (cash > 0) {
            QuestFlow.addResource(1, cash);
        }
        if (Game.bonusCurrencyEnabled && bonus > 0) {
            QuestFlow.addResource(5, bonus);
        }
        QuestManager.triggerEvent(53, recipe, null);
        Game.logItemEvent(620, recipe);
        GameLogic.setReturnScreen(0);
        GameLogic.changeScreen(0);
    }

    /**
     * Delegates to QuestFlow.resetCatalog.
     */
    public static void resetCatalogState() {
        QuestFlow.resetCatalog();
    }

    /**
     * Draws a catalog item's preview; an empty catalog slot draws nothing.
     */
    static void drawCatalogEntry(int tab, int index, int x, int y, int width, int height) {
        SpriteData item = QuestFlow.catalogItem(tab, index);
        if (item != null) {
            Game.drawItemPreview(item, x, y, width, height);
        }
    }

    /**
     * Runs once per frame on recipe panel 20. Every row goes through the generic updateRow.
     */
    static void updateRecordRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            updateRecordRow(row, rows[row], tick);
        }
    }

    /**
     * Updates object info rows. Rows 15 and 16 are only ever turned off at max level and back on
     * otherwise, so rows that initObjectInfoPanel gave visibility 0 stay hidden.
     */
    static void updateObjectInfoRow(int row, short[] rect, int tick) {
        switch (row) {
            case 15:
            case 16:
                if (Game.rowVisibility(rect) != 0) {
                    if (GameState.isMaxLevel(Game.focusedObject.template)) {
                        if (row == 15) {
                            Game.setRowVisibility(rect, 0);
                            break;
                        }
                        Game.setRowVisibility(rect, 0);
                        break;
                    }
                    Game.setRowVisibility(rect, 3);
                }
                break;
            case 17:
            case 18:
            case 19:
                if (Game.rowVisibility(rect) != 0) {
                    // Rows 17 to 19 act as upgrade pips: row 17 is lit from level 1, row 18 from
                    // level 2, row 19 from level 3. A lit pip gets frame 268 and property 9 set to
                    // -1, an unlit one frame 269 and 1. For example, level 2 lights rows 17 and 18
                    // only.
                    if (row - 17 + 1 <= Game.focusedObject.getUpgradeLevel()) {
                        Audio.setProperty(15, row, 9, -1);
                        Game.setRowValue(rect, 7, 268);
                        break;
                    }
                    Audio.setProperty(15, row, 9, 1);
                    Game.setRowValue(rect, 7, 269);
                }
                break;
            default:
                // Other rows use Game.objectInfoPanel as the panel id, while the pips above write
                // to panel 15 directly.
                Audio.updateRow(Game.objectInfoPanel, rect, tick);
                break;
        }
    }

    static void updateMessageRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            updateMessageRow(row, rows[row], tick);
        }
    }

    static void updateCatalogRow(int row, short[] rect, int tick) {
        switch (row) {
            default:
                Audio.updateRow(7, rect, tick);
                return;
        }
    }

    /**
     * Shows or clears the preview of the reward in the given slot to match rewardPreviewShown. Row
     * 46's property 11 takes the preview frame and row 45 gets state 3, or property 11 becomes -1
     * and row 45 gets state 0.
     */
    static void toggleRewardPreview(int slot) {
        SpriteData reward = Game.lookup(11, GameState.questRecords[GameState.currentQuest][9 + slot]);
        reward.get(5);
        int previewFrame = reward.get(6);
        if (Game.rewardPreviewShown) {
            Audio.setProperty(13, 46, 11, previewFrame);
            Audio.setState(13, 45, 3);
        } else {
            Audio.setProperty(13, 46, 11, -1);
            Audio.setState(13, 45, 0);
        }
    }

    /**
     * Sets up reward panel 14. The quest id is stored in Game.rewardQuestId, and paintRewardRow
     * looks the quest up from it.
     */
    static void initRewardPanel(short[][] rows) {
        Game.rewardQuestId = GameState.questRecords[GameState.currentQuest][0];
        SpriteData icon = Game.lookup(9, QuestManager.getQuestValue(Game.rewardQuestId, 0));
        if (icon != null) {
            // The icon row's frame is Config.questIconFrameBase, with the icon's field 4 in slot
            // 5.
            rows[2][5] = (short) icon.get(4);
            rows[2][7] = (short) (0 + Config.questIconFrameBase);
        }
        rows[5][11] = (short) QuestManager.getQuestField(Game.rewardQuestId, 13);
        rows[7][11] = (short) QuestManager.getQuestField(Game.rewardQuestId, 16);
        Audio.getElement(14, 8).reset();
        Audio.getElement(14, 9).reset();
        Audio.getElement(14, 10).reset();
        Audio.getElement(14, 11).reset();
        // In catalog entry modes 1 and 3, animations are also reset and layer 2 is marked clean.
        if (Game.catalogEntryMode == 3 || Game.catalogEntryMode == 1) {
            Audio.resetAnimations();
            Audio.setLayerDirty(2, false);
        }
    }

    static void updateSellRow(int row, short[] rect, int tick) {
        switch (row) {
            default:
                Audio.updateRow(30, rect, tick);
                return;
        }
    }

    static void secondEmptyHook() {}

    static void updateMessageRow(int row, short[] rect, int tick) {
        switch (row) {
            default:
                Audio.updateRow(17, rect, tick);
                return;
        }
    }

    /**
     * Field 7 gives the kind of reward target. Kind 0 looks up getAt(0) in the group named by
     * field 8; kind 1 fetches the item whose id is field 8. A negative field 8, or any other kind,
     * gives null, and callers then skip it.
     */
    static SpriteData resolveRewardTarget(SpriteData reward) {
        SpriteData target = null;
        if (reward.get(7) == 0) {
            int group = reward.get(8);
            target = group > -1 ? Game.lookup(group, reward.getAt(0)) : null;
        } else if (reward.get(7) == 1) {
            int itemId = reward.get(8);
            target = itemId > -1 ? QuestFlow.itemById(itemId) : null;
        }
        return target;
    }

    /**
     * Recipes with two valid ingredient ids use panel 20 (two ingredient rows). Any other recipe,
     * including one with no ingredients, uses panel 22.
     */
    static int rewardPanelFor(SpriteData recipe) {
        int ingredients = 0;
        int firstId = recipe.getAt(0);
        int secondId = recipe.getAt(1);
        if (SpriteData.isValidId(firstId)) {
            ingredients++;
        }
        if (SpriteData.isValidId(secondId)) {
            ingredients++;
        }
        if (ingredients == 2) {
            return 20;
        }
        return 22;
    }

    /**
     * Sets up collect panel 19 from the focused object, which must be non-null. The amount comes
     * from template field 20, and the item from pendingItemIds[pendingItemIndex].
     */
    static void initCollectPanel(short[][] rows) {
        Game.collectOwner = null;
        Game.collectObject = null;
        Game.collectAmount = Game.focusedObject.template.get(20);
        Game.collectItem = Game.lookup(12, Game.pendingItemIds[Game.pendingItemIndex]);
        // In the tutorial the items are granted before the count check below, so row 7 is always
        // enabled there, while the buy row 10 is disabled (property 7 set to 8, property 10 set to
        // 0).
        if (Game.tutorialMode) {
            Game.grantItem(Game.collectItem, Game.collectAmount);
            Game.setRowValue(rows[10], 7, 8);
            Game.setRowValue(rows[10], 10, 0);
            Game.setRowValue(rows[10], 11, 0);
        } else {
            Game.setRowValue(rows[10], 7, 12);
            Game.setRowValue(rows[10], 10, 1);
            Game.setRowValue(rows[10], 11, 0);
        }
        int inventoryIndex = Game.inventoryIndexOf(Game.collectItem);
        // Row 7 is enabled (property 10 set to 1) only when the inventory holds at least the
        // amount. handleCollectKey reads that property.
        if (inventoryIndex >= 0 && Game.inventoryCounts[inventoryIndex] >= Game.collectAmount) {
            Game.setRowValue(rows[7], 7, 0);
            Game.setRowValue(rows[7], 10, 1);
            Game.setRowValue(rows[7], 11, 0);
        } else {
            Game.setRowValue(rows[7], 7, 8);
            Game.setRowValue(rows[7], 10, 0);
            Game.setRowValue(rows[7], 11, 0);
        }
        SpriteData[] owners = QuestFlow.itemsOfGroup(8);
        // The owner is the first group 8 item matching the collect item's getAt(4). Its object is
        // the first unit in state 0; the search stops at the first null entry.
        for (int i = 0; i < owners.length; i++) {
            if (owners[i].matchesGroup(Game.collectItem.getAt(4))) {
                Game.collectOwner = owners[i];
                break;
            }
        }
        if (Game.collectOwner != null) {
            Unit[] objects = QuestFlow.unitsOf(Game.collectOwner);
            for (int i = 0; i < objects.length && objects[i] != null; i++) {
                if (objects[i].state == 0) {
                    Game.collectObject = objects[i];
                    break;
                }
            }
            // Rows 5 and 6 get state 3 only when such an object exists and the items are short.
            // When no owner is found, these rows keep their previous state.
            if (Game.collectObject != null && (inventoryIndex < 0 || Game.inventoryCounts[inventoryIndex] < Game.collectAmount)) {
                Audio.setState(19, 5, 3);
                Audio.setState(19, 6, 3);
                Audio.setProperty(19, 4, 7, 6);
                Game.setRowValue(rows[5], 10, 1);
            } else {
                Audio.setState(19, 5, 0);
                Audio.setState(19, 6, 0);
                Audio.setProperty(19, 4, 7, 27);
                Game.setRowValue(rows[5], 10, 0);
            }
        }
        if (Game.focusedObject != null) {
            int centerX = rows[14][1] + rows[14][5] / 2 - 160;
            int centerY = rows[14][2] + rows[14][6] / 2 - 120;
            Game.focusCamera(Game.focusedObject, 500, centerX << Config2.fixedShift, centerY << Config2.fixedShift);
        }
    }

    /**
     * Caches panel 10 row 0's base x on first use, which is detected by a 0 value. When the menu
     * is collapsed the row goes back to the base; otherwise it moves by menuSlideOffset.
     */
    static void adjustMenuOffset() {
        if (Game.menuBaseX == 0) {
            Game.menuBaseX = Audio.getProperty(10, 0, 1);
        }
        if (GameLogic.isMenuCollapsed()) {
            Audio.setProperty(10, 0, 1, Game.menuBaseX);
        } else {
            Audio.setProperty(10, 0, 1, Game.menuBaseX + Game.menuSlideOffset);
        }
    }

    /**
     * The only selectable row is 7. Fire stores the quest's page position, sets the quest to state
     * 2, logs event 829 and checks quest completion.
     */
    static boolean handleQuestStartKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        int selected = 7;
        int handled = Game.keyAction == 5 ? 1 : 0;
        int allowed = 1;
        switch (selected) {
            case 7:
                if (handled != 0) {
                    if (allowed != 0) {
                        Audio.playSound(11, false);
                        int questId = QuestManager.getCurrentQuestId();
                        GameState.storeQuestPosition(Game.questPage, GameState.currentQuest);
                        QuestManager.setQuestState(questId, 2);
                        EventLog.logEvent(829, 0, 0);
                        QuestManager.checkQuestCompletion(0);
                        QuestFlow.onTouch(panel, selected);
                    }
                    return true;
                }
                break;
            default:
                if (handled != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Every sell row is drawn shifted down by Game.sellOffsetY, which prepareSellDialog resets to
     * 0.
     */
    static void paintSellRows(Graphics g, int panel, int offsetX, int offsetY, short[][] rows) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            paintSellRow(g, panel, row, offsetX, offsetY + Game.sellOffsetY, rows[row]);
        }
    }

    /**
     * Returns the first reward slot whose value in record slot 3 plus the slot is below 5, for the
     * quest at list position friendScrollOffset + entry. For example, values 5 and 2 return slot
     * 1. It returns -1 when all slots are done or the id is negative.
     */
    static int firstOpenSlot(int entry) {
        int questId = QuestManager.getQuestSlotId(Game.friendScrollOffset + entry);
        if (questId >= 0) {
            for (int slot = 0; slot < GameState.questRecords[questId][36]; slot++) {
                if (GameState.questRecords[questId][3 + slot] < 5) {
                    return slot;
                }
            }
        }
        return -1;
    }

    static int visitFrameBase() {
        return Game.visitFrameOffset(1);
    }

    /**
     * Key handling for main menu panel 8, driven by Game.mainMenuState. From 0 a fire press opens
     * the menu toward 5 (through 4). Fire in 2 closes through 3, and fire in 5 closes through 6.
     * updateMainMenuRow finishes each move when row 1's animation ends.
     */
    static boolean handleMainMenuKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        int handled = 0;
        if (!GameState.isMainMenuReady()) {
            return false;
        }
        byte action = -1;
        int allowed = 1;
        if (Game.mainMenuActive && Game.keyAction != -1) {
            switch (Game.keyAction) {
                case 1:
                    // In state 2 the entries are 2 to 8; in state 5 they are 11 to 14. The scroll
                    // hints are set at the ends of the range before moving.
                    if (Game.mainMenuState == 2) {
                        if (Game.menuSelection[0] == 2) {
                            Game.scrollUpHint = false;
                            Game.scrollDownHint = true;
                        } else if (Game.menuSelection[0] == 8) {
                            Game.scrollUpHint = true;
                            Game.scrollDownHint = false;
                        }
                        Game.menuSelection[0] = Game.moveSelection((byte) 0, (byte) 2, (byte) 8, false, true, false, 1, true, rows);
                        break;
                    }
                    // At tutorial step (17 = 11, 11 = 8), state 5 ignores movement. Action 1 at
                    // entry 11 switches to state 7, which updateMainMenuRow returns to state 2.
                    if (Game.mainMenuState == 5 && (!Game.tutorialMode || Game.tutorialState[17] != 11 || Game.tutorialState[11] != 8)) {
                        if (Game.menuSelection[0] == 11) {
                            Game.setMainMenuState(7, false);
                            Audio.playSound(9, false);
                            break;
                        }
                        Game.menuSelection[0] = Game.moveSelection((byte) 0, (byte) 11, (byte) 14, false, true, false, 1, true, rows);
                    }
                    break;
                case 4:
                    if (Game.mainMenuState == 2) {
                        if (Game.menuSelection[0] == 6) {
                            Game.scrollUpHint = true;
                            Game.scrollDownHint = false;
                        } else if (Game.menuSelection[0] == 5) {
                            Game.scrollUpHint = false;
                            Game.scrollDownHint = true;
                        }
                        Game.menuSelection[0] = Game.moveSelection((byte) 0, (byte) 2, (byte) 8, true, true, false, 1, true, rows);
                        break;
                    }
                    if (Game.mainMenuState == 5 && (!Game.tutorialMode || Game.tutorialState[17] != 11 || Game.tutorialState[11] != 8)) {
                        Game.menuSelection[0] = Game.moveSelection((byte) 0, (byte) 11, (byte) 14, true, true, false, 1, true, rows);
                    }
                    break;
                case 5:
                    action = Game.menuSelection[0];
                    // Fire counts as handled only in states 2 and 5. It also clears the active and
                    // returning flags, so further keys are ignored until the menu is active again.
                    handled = Game.mainMenuState != 2 && Game.mainMenuState != 5 ? 0 : 1;
                    Game.mainMenuReturning = false;
                    Game.mainMenuActive = false;
                    break;
                case 6:
                    action = 0;
                    // Action 6 acts as action 0 (open or close). It resets the selection to entry
                    // 5 at that tutorial step, or to 8 otherwise.
                    if (Game.tutorialMode && Game.tutorialState[11] == 8) {
                        Game.menuSelection[0] = 5;
                        Game.scrollDownHint = false;
                        Game.scrollUpHint = true;
                    } else {
                        Game.menuSelection[0] = 8;
                        Game.scrollDownHint = true;
                        Game.scrollUpHint = false;
                    }
                    handled = 1;
                    break;
                default:
                    break;
            }
        }
        GameState.refreshSelection(panel, (byte) 0);
        switch (action) {
            case 0:
                switch (Game.mainMenuState) {
                    case 0:
                        if (handled != 0) {
                            if (allowed != 0) {
                                // Opening from state 0 also closes the visit menu, so the two
                                // menus are never open together.
                                Game.setMainMenuState(4, true);
                                Audio.playSound(9, false);
                                QuestFlow.onTouch(panel, action);
                                closeMenuMode();
                            }
                            return true;
                        }
                        return false;
                    case 2:
                        if (handled != 0) {
                            if (allowed != 0) {
                                Audio.playSound(8, false);
                                Game.setMainMenuState(3, true);
                            }
                            return true;
                        }
                        return false;
                    case 5:
                        if (handled != 0) {
                            if (allowed != 0) {
                                Audio.playSound(9, false);
                                Game.setMainMenuState(6, false);
                            }
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            case 2:
                if (handled != 0) {
                    // Entry 2 consumes the key but opens screen 13 only outside the tutorial and
                    // from level 5, the same condition paintTabRow uses for row 2.
                    if (allowed != 0 && !Game.tutorialMode && Game.playerLevel >= 5) {
                        Game.clearInput();
                        Audio.playSound(12, false);
                        GameLogic.setReturnScreen(2);
                        GameLogic.openScreen(13);
                    }
                    return true;
                }
                break;
            case 3:
                if (handled != 0) {
                    // Entry 3 shows message type 7 (texts 2147 and 2102) and closes panels 3, 8
                    // and 9. handleSellCloseKey reopens them and moves to screen 2 because
                    // menuSelection[0] is 3. In the tutorial the entry goes straight to screen 2.
                    if (allowed != 0 && !Game.tutorialMode) {
                        Game.messageType = 7;
                        Audio.closePanel(3);
                        Audio.closePanel(8);
                        Audio.closePanel(9);
                        Game.messageShown = true;
                        Game.messagePending = true;
                        Audio.playSound(12, false);
                    } else {
                        GameLogic.changeScreen(2);
                    }
                    return true;
                }
                break;
            case 4:
                if (handled != 0) {
                    if (allowed != 0 && !Game.tutorialMode) {
                        Game.clearInput();
                        Audio.playSound(12, false);
                        GameLogic.setReturnScreen(2);
                        GameLogic.openScreen(14);
                    }
                    return true;
                }
                break;
            case 5:
            case 11:
                if (handled != 0) {
                    // The store opens only when online. It first sleeps 700 ms on the calling
                    // thread, which stops this frame for that long.
                    if (allowed != 0 && QuestFlow.isOnline()) {
                        Game.clearInput();
                        Audio.playSound(12, false);
                        try {
                            Thread.sleep(700L);
                        } catch (Exception e) {}
                        QuestFlow.onTouch(panel, action);
                        Game.openStore(true, 0, QuestFlow.storeTab());
                    }
                    return true;
                }
                break;
            case 6:
            case 12:
                // Entries 6 and 12 open the currency panel for resource 1, and 7 and 13 the one
                // for resource 0. Both pairs break instead of returning true, so the method
                // reports false after acting.
                if (handled != 0 && allowed != 0) {
                    Game.clearInput();
                    Audio.playSound(12, false);
                    MenuScreenController.initCurrencyPanel(1);
                }
                break;
            case 7:
            case 13:
                if (handled != 0 && allowed != 0) {
                    Game.clearInput();
                    Audio.playSound(12, false);
                    MenuScreenController.initCurrencyPanel(0);
                }
                break;
            case 8:
            case 14:
                if (handled != 0) {
                    if (allowed != 0) {
                        Audio.playSound(12, false);
                        GameLogic.setReturnScreen(2);
                        GameLogic.openScreen(9);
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
     * Returns 0 for a negative sheet, a missing sheet or a negative frame. Otherwise it measures
     * the text in the font and returns frame width + 5 + text width, using the width that
     * ClipState.lastWidth() holds after measure.
     */
    static int measureIconText(int sheet, int frame, String text, int font, int palette) {
        if (sheet < 0) {
            return 0;
        }
        if (Game.sprites[sheet] == null) {
            return 0;
        }
        if (frame < 0) {
            return 0;
        }
        Game.sprites[font].measure(text);
        int textWidth = ClipState.lastWidth();
        return Game.sprites[sheet].frameWidth(frame) + 5 + textWidth;
    }

    /**
     * Picks the message panel's title and body for Game.messageType. Types 2 and 6 share texts
     * 2139 and 2140, and types 8 to 10 use literal English strings. An unknown type keeps the
     * previous strings.
     */
    static void initMessage() {
        switch (Game.messageType) {
            case 0:
                Game.messageTitle = QuestManager.getLocalizedText(15364);
                Game.messageBody = QuestManager.getLocalizedText(15365);
                break;
            case 1:
                Game.messageTitle = QuestManager.getLocalizedText(2137);
                Game.messageBody = QuestManager.getLocalizedText(2138);
                break;
            case 2:
                Game.messageTitle = QuestManager.getLocalizedText(2139);
                Game.messageBody = QuestManager.getLocalizedText(2140);
                break;
            case 3:
                Game.messageTitle = QuestManager.getLocalizedText(2141);
                Game.messageBody = QuestManager.getLocalizedText(2142);
                break;
            case 4:
                Game.messageTitle = QuestManager.getLocalizedText(2143);
                Game.messageBody = QuestManager.getLocalizedText(2144);
                break;
            case 5:
                Game.messageTitle = QuestManager.getLocalizedText(15366);
                Game.messageBody = QuestManager.getLocalizedText(15367);
                break;
            case 6:
                Game.messageTitle = QuestManager.getLocalizedText(2139);
                Game.messageBody = QuestManager.getLocalizedText(2140);
                break;
            case 7:
                Game.messageTitle = QuestManager.getLocalizedText(2147);
                Game.messageBody = QuestManager.getLocalizedText(2102);
                break;
            case 8:
                Game.messageTitle = "SELL ITEM";
                Game.messageBody = "Press 5 to choose the item you'd like to sell.";
                break;
            case 9:
                Game.messageTitle = "UNSELLABLE ITEM";
                Game.messageBody = "You cannot sell this item. Please press 5 to continue.";
                break;
            case 10:
                Game.messageTitle = "INVALID ITEM";
                Game.messageBody = "You cannot sell a character. Please press 5 to continue.";
                break;
            default:
                break;
        }
        // Type 6 plays sound 25 and all others play 12. messageShown is cleared, and panel 17's
        // row 2 gets state 0.
        if (Game.messageType == 6) {
            Audio.playSound(25, false);
        } else {
            Audio.playSound(12, false);
        }
        Game.messageShown = false;
        Audio.setState(17, 2, 0);
    }

    /**
     * Draws an icon plus an amount and returns their combined width, or 0 when the resource has no
     * icon. Anchor bit 1 centres horizontally and bit 8 aligns right; bit 2 centres vertically.
     * Callers pass 6, which gives the left edge and y + height/2. Example: width 100, total 45,
     * anchor 1 moves drawX right by 27.
     */
    static int drawIconValue(int resource, int amount, int x, int y, int width, int height, boolean small, int font, int palette, int anchor) {
        int frame = iconFrameFor(resource, small);
        if (frame < 0) {
            return 0;
        }
        int sheet = small ? 10 : 82;
        String text = GameState.getLocalizedString(amount);
        Game.sprites[Audio.fontFor(0)].measure(text);
        int textWidth = ClipState.lastWidth();
        int iconWidth = Game.sprites[sheet].frameWidth(frame);
        int totalWidth = iconWidth + 5 + textWidth;
        int drawX = x;
        int drawY = y;
        if ((anchor & 1) != 0) {
            drawX += (width - totalWidth) / 2;
        } else if ((anchor & 8) != 0) {
            drawX += width - totalWidth;
        }
        if ((anchor & 2) != 0) {
            drawY += height / 2;
        } else if ((anchor & 0x20) == 0 && (anchor & 0x20) != 0) {
            drawY += height;
        }
        Game.sprites[sheet].drawFrame(GameLoopCanvas.currentGraphics, frame, drawX + iconWidth / 2, drawY, 0);
        int textX = drawX + (iconWidth + 5);
        Game.sprites[font].setPalette(palette);
        Game.sprites[font].drawString(GameLoopCanvas.currentGraphics, text, textX, drawY, 6);
        return totalWidth;
    }

    /**
     * Dispatches catalog input. It returns false at once while feature 17 is locked. Row 21's drag
     * handling always runs first and its result is ignored. Grid rows are passed to handleGridKey
     * only through row 22, with x shifted by catalogRowOffset.
     */
    static boolean handleCatalogKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        if (Game.lockedFeatures[17]) {
            return false;
        }
        GameState.refreshTouchRows(panel, rows);
        handleCatalogRow(panel, 21, x, y, rows[21], touchState, confirm);
        for (int i = 0; i < Game.catalogRows.length; i++) {
            boolean hit = false;
            if (isGridRow(Game.catalogRows[i])) {
                if (Game.catalogRows[i] == 22) {
                    hit = handleGridKey(panel, x + Game.catalogRowOffset, y, rows, touchState, confirm);
                }
            } else {
                hit = handleCatalogRow(panel, Game.catalogRows[i], x, y, rows[Game.catalogRows[i]], touchState, confirm);
            }
            // A hit ends the loop only when confirm is set; without confirm every listed row is
            // still checked.
            if (hit && confirm) {
                return true;
            }
        }
        return false;
    }

    static boolean handleGridKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        int columnStep = rows[30][1] - rows[22][1];
        int columnOffset = 0;
        int index = 0;
        // the cells stand two to a column (paintBuildingGrid): left and right move the cursor (the selected
        // cell, Game.catalogSelection) a column, up and down to the other cell of it, fire picks it; a press
        // on a cell highlights it and a release on it picks it
        int picked = -1;
        // Actions 1 and 4 flip the low bit, switching between the two cells of a column (4 and 5).
        // Action 2 moves back a column (minus 2), action 3 forward (plus 2), and fire picks the
        // current cell. With no selection, moves start at cell 0.
        switch (Game.keyAction) {
            case 1:
            case 4:
                index = Game.catalogSelection < 0 ? 0 : Game.catalogSelection ^ 1;
                break;
            case 2:
                index = Game.catalogSelection - 2;
                break;
            case 3:
                index = Game.catalogSelection < 0 ? 0 : Game.catalogSelection + 2;
                break;
            case 5:
                picked = Game.catalogSelection;
                index = -1;
                break;
            default:
                index = -1;
                break;
        }
        // Out-of-range targets are ignored. Example: with 5 items, selection 4 and action 3 would
        // give 6, so the selection stays at 4.
        if (index >= 0 && index < Game.catalogCounts[Game.catalogTab]) {
            Game.catalogSelection = index;
            Audio.setAllDirty();
        }
        for (index = 0; index < Game.catalogCounts[Game.catalogTab]; index++) {
            // Even indexes test row 22's box and odd ones row 26's, with columnOffset moving right
            // one step after each odd index, the same layout paintBuildingGrid draws.
            short[] cell = rows[index % 2 == 0 ? 22 : 26];
            if (x >= cell[1] + columnOffset && x < cell[1] + columnOffset + cell[5] && y >= cell[2] && y < cell[2] + cell[6]) {
                if (touchState == 2) {
                    picked = index;
                } else if (touchState != 0) {
                    Game.highlightedCell = index;
                }
            }
            if (index % 2 == 1) {
                columnOffset += columnStep;
            }
        }
        // Without a pick, or without confirm, movement and fire keys (1 to 5) are still reported
        // as consumed.
        if (picked < 0 || !confirm) {
            return Game.keyAction >= 1 && Game.keyAction <= 5;
        }
        // the building is bought (its price [9] in the currency [8]) into the inventory and placed (its placing
        // uses it up: MobileEntity's building action); too little money opens the currency panel
        SpriteData item = QuestFlow.catalogItem(Game.catalogTab, picked);
        if (!Game.isUnlocked(item)) {
            Audio.playSound(10, false);
            return true;
        }
        // addResource returns false when the currency in field 8 cannot cover the price in field
        // 9. The currency panel for that same resource then opens.
        if (!QuestFlow.addResource(item.get(8), -item.get(9))) {
            MenuScreenController.initCurrencyPanel(item.get(8));
            return true;
        }
        Audio.playSound(11, false);
        Game.grantItem(item, 1);
        Game.logPurchase(item, item.get(9));
        QuestFlow.trackPurchase(item);
        // the catalog closes at once (the town's menus come back before placing hides them)
        GameLogic.setReturnScreen(0);
        GameLogic.setNextState(-1);
        GameLogic.enterScreen();
        // The new unit is created at the player's position with the bought item. beginPlacement
        // then takes fields 13 and 12 of the item.
        Game.focusedObject = Unit.create(Actor.nextId(), Game.player.posX, Game.player.posY, item, -1, true);
        Game.beginPlacement(false, item.get(13), item.get(12));
        return true;
    }

    /**
     * Closes an object view completely: camera mode 0, flag 1024, screen 0, and the focused object
     * cleared. The sound is optional so that callers such as the upgrade path can play their own.
     */
    static void closeGameView(boolean playSound) {
        GameLogic.setCameraMode(0);
        GameLogic.addFlags(1024);
        GameLogic.changeScreen(0);
        Game.focusedObject = null;
        if (playSound) {
            Audio.playSound(10, false);
        }
    }

    /**
     * Paints one building cell. Even indexes use rows 22 to 25 and odd ones rows 26 to 29, the two
     * cells of a grid column.
     */
    static void paintBuildingCell(Graphics g, int panel, int index, int offsetX, int offsetY, short[][] rows, boolean compact) {
        SpriteData item = QuestFlow.catalogItem(Game.catalogTab, index);
        int frameRow;
        int iconRow;
        int costFrameRow;
        int costRow;
        if (index % 2 == 0) {
            frameRow = 22;
            iconRow = 23;
            costFrameRow = 24;
            costRow = 25;
        } else {
            frameRow = 26;
            iconRow = 27;
            costFrameRow = 28;
            costRow = 29;
        }
        int highlighted = Game.highlightedCell == index ? 1 : 0;
        // The price frame is 34 for items priced in resource 1 and 9 for others. A highlighted
        // cell gets one more, 35 or 10.
        if (item.get(8) == 1) {
            Audio.setProperty(7, costFrameRow, 7, highlighted != 0 ? 35 : 34);
        } else {
            Audio.setProperty(7, costFrameRow, 7, highlighted != 0 ? 10 : 9);
        }
        setSlotFrame(Game.catalogTab, Game.catalogSelection, index, frameRow);
        paintCatalogRow(g, panel, frameRow, offsetX, offsetY, rows[frameRow], false);
        drawSlotItem(Game.catalogTab, index, iconRow, rows, offsetX, offsetY, compact);
        // The price is drawn unless the grid is compact and the item is locked, so a locked item
        // in the grid, which paintBuildingGrid always draws compact, shows no price. A negative
        // offsetX also skips the price.
        int locked = !Game.isUnlocked(item) ? 1 : 0;
        if (!compact || locked == 0) {
            if (offsetX < 0) {
                return;
            }
            paintCatalogRow(g, panel, costFrameRow, offsetX, offsetY, rows[costFrameRow], false);
            drawSlotCost(Game.catalogTab, index, costRow, rows, offsetX, offsetY);
        }
    }

    /**
     * Draws an icon from sheet 105 above its amount, with a 10 pixel gap, centred in the box.
     * Example: icon 20 and text 12 high give 42 in total, so the top is y + height/2 - 21.
     * Resources that resourceIconFor does not map draw nothing.
     */
    static void drawResourceColumn(int resource, int amount, int x, int y, int width, int height, int font, int palette) {
        int frame = resourceIconFor(resource);
        if (frame < 0) {
            return;
        }
        int sheet = 105;
        String text = GameState.getLocalizedString(amount);
        Game.sprites[Audio.fontFor(0)].measure(text);
        int textHeight = RecordTable.getCapacity();
        int iconHeight = Game.sprites[sheet].frameHeight(frame);
        int totalHeight = iconHeight + 10 + textHeight;
        int centerX = x + width / 2;
        int top = y + height / 2 - totalHeight / 2;
        Game.sprites[sheet].drawFrame(GameLoopCanvas.currentGraphics, frame, centerX, top + iconHeight / 2, 0);
        int textY = top + (iconHeight + 10);
        Game.sprites[font].setPalette(palette);
        Game.sprites[font].drawString(GameLoopCanvas.currentGraphics, text, centerX, textY, 17);
    }

    /**
     * Every row of panel 20 uses the generic Audio.updateRow.
     */
    static void updateRecordRow(int row, short[] rect, int tick) {
        switch (row) {
            default:
                Audio.updateRow(20, rect, tick);
                return;
        }
    }

    /**
     * Every row of collect panel 19 uses the generic Audio.updateRow.
     */
    static void updateCollectRow(int row, short[] rect, int tick) {
        switch (row) {
            default:
                Audio.updateRow(19, rect, tick);
                return;
        }
    }

    /**
     * Level bonus coins are the player's level × 500, so level 7 gives 3500. The reward count is
     * capped at 3. The coins are credited only when there are no item rewards, which matches
     * paintLevelUpRow showing them only then.
     */
    static void initLevelUpPanel(short[][] rows) {
        Game.levelBonusCoins = Game.playerLevel * 500;
        int rewardCount = QuestFlow.rewardCountForLevel(Game.playerLevel);
        Game.levelRewardCount = rewardCount < 3 ? rewardCount : 3;
        if (Game.levelRewardCount == 0) {
            QuestFlow.addResource(0, Game.levelBonusCoins);
        }
        // Rows 10 to 13 of panel 11 each get a fixed sprite sheet in property 5 and a looping
        // animation.
        Audio.setProperty(11, 10, 5, 83);
        Audio.setAnimation(11, 10, 84, -1);
        Audio.setProperty(11, 11, 5, 126);
        Audio.setAnimation(11, 11, 16, -1);
        Audio.setProperty(11, 12, 5, 128);
        Audio.setAnimation(11, 12, 18, -1);
        Audio.setProperty(11, 13, 5, 108);
        Audio.setAnimation(11, 13, 17, -1);
        Game.clearInput();
        Audio.setLayerDirty(1, false);
        Game.applyTutorialMode(Game.tutorialMode);
        TutorialHints.refresh();
    }

    /**
     * Delegates to Game.openCatalogPage, passing true.
     */
    static void openCatalogPage(int page) {
        Game.openCatalogPage(page, true);
    }

    /**
     * Paints one row of shop panel 22. Most rows return after their own drawing. Rows 22 and 24
     * break out of the switch to reach the plain element drawing at the end.
     */
    static void paintShopDetailRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect, boolean focused) {
        switch (row) {
            case 1:
                ProfilerRenderer.cacheTexture(-1275061178);
                Game.drawBackdrop(g, 0, 0, 320, 240, rect[1], rect[2], rect[5], rect[6], focused);
                return;
            case 5:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(Game.activeSite.targetRecord().get(1)), focused);
                }
                return;
            case 7:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(Game.activeSite.targetRecord().get(2)), focused);
                }
                return;
            case 14:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    // Shows the single ingredient's have/need pair with "have" clamped to the need
                    // (5 held against 3 shows 3 and 3). A missing ingredient gives 0 and 0.
                    int needed = Game.activeSite.targetRecord().get(7);
                    SpriteData ingredient = Game.lookup(12, Game.activeSite.targetRecord().getAt(0));
                    int owned = 0;
                    if (ingredient != null) {
                        owned = Game.countOf(ingredient);
                    } else {
                        needed = 0;
                    }
                    Game.drawRowText(g, panel, offsetX, offsetY, rect, MenuScreenController.formatPair(owned < needed ? owned : needed, needed), focused);
                }
                return;
            case 15:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    int centerX = rect[1] + rect[5] / 2;
                    int centerY = rect[2] + rect[6] / 2;
                    SpriteData ingredient = Game.lookup(12, Game.activeSite.targetRecord().getAt(0));
                    if (ingredient.get(3) > -1 && ingredient.get(4) > -1) {
                        Game.sprites[ingredient.get(3)].drawFrame(g, ingredient.get(4), centerX, centerY, 0);
                        return;
                    }
                }
                return;
            case 17:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    // In the tutorial the remaining time is shown as "--". Otherwise it is the
                    // site's timer minus now, clamped at 0.
                    String remainingText = "--";
                    if (!Game.tutorialMode) {
                        long remaining = Game.activeSite.timer - GameState.getTimestamp();
                        remainingText = Game.formatTime(0L > remaining ? 0L : remaining, false, false, true);
                    }
                    Game.drawRowText(g, panel, offsetX, offsetY, rect, remainingText, focused);
                }
                return;
            case 18:
                Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(1088), focused);
                return;
            case 20:
                Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(1089), focused);
                return;
            case 21:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    drawRewardLine(Game.activeSite.targetRecord(), rect[1], rect[2], rect[5], rect[6]);
                }
                return;
            case 22:
                // In the tutorial, row 22 draws an arrow with frame 5 or 19, alternating on clock
                // bit 0x400, before its element is drawn.
                if (Game.tutorialMode) {
                    if ((System.currentTimeMillis() & 0x400L) != 0L) {
                        GameState.drawArrow(5, Game.arrowShopX, Game.arrowY);
                        break;
                    }
                    GameState.drawArrow(19, Game.arrowShopX, Game.arrowY);
                }
                break;
            case 23:
                Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(1080), focused);
                return;
            case 24:
                break;
            case 26:
                if (Game.speedUpCost > 0) {
                    drawIconValue(1, Game.speedUpCost, rect[1], rect[2], rect[5], rect[6], false, Audio.fontFor(0), 0, 6);
                }
                return;
            case 27:
                // A tutorial highlight for row 27 is drawn in place of its element when
                // drawTutorialHighlight returns true.
                if (!Audio.drawTutorialHighlight(2, panel, rect)) {
                    Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                }
                return;
            default:
                Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                return;
        }
        Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
    }

    /**
     * Returns column × (count / 2), plus column again for an odd count, minus row 21's property 5,
     * plus 20. For example, with 7 items, column 1 gives 3 + 1, before the row 21 term.
     */
    static int rowOffset(int tab, int column) {
        return column * (Game.catalogCounts[tab] / 2) + (Game.catalogCounts[tab] % 2 == 1 ? column : 0) - Audio.getProperty(7, 21, 5) + 20;
    }

    /**
     * Paints one catalog row. The labelled block lets row 47 jump straight to the last check, so
     * it draws only outside the tutorial. Rows 49 to 51 break from the switch instead, skip
     * drawing while the detail view is open, and otherwise reach the same check.
     */
    static void paintCatalogRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect, boolean focused) {
        detailCheck: {
            switch (row) {
                case 0:
                    // Row 0 draws its element, then in the tutorial covers the whole 320 by 240
                    // screen with a solid fill.
                    Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                    if (Game.tutorialMode) {
                        ScreenFx.setColor(-1275061178);
                        GameLoopCanvas.fillRectClipped(g, 0, 0, 320, 240);
                    }
                    return;
                case 1:
                    ProfilerRenderer.cacheTexture(-1275061178);
                    Game.drawBackdrop(g, 0, 0, 320, 240, rect[1], rect[2], rect[5], rect[6], focused);
                    return;
                case 2:
                case 21:
                    ScreenFx.dimArea(rect[1], rect[2], rect[5], rect[6]);
                    return;
                case 3:
                case 4:
                case 5:
                case 6:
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
                    // Rows 3 to 18, the tab buttons and icons, draw only while layer 1 is visible,
                    // shifted by catalogScrollX.
                    if (Audio.isLayerVisible(1)) {
                        Game.drawElement(g, panel, offsetX + Game.catalogScrollX, offsetY, rect, focused);
                    }
                    return;
                case 19:
                case 38:
                    ScreenFx.dimArea(0, 0, 320, 240);
                    return;
                case 20:
                    if (Audio.isLayerVisible(1)) {
                        Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                    }
                    return;
                case 39:
                case 40:
                case 41:
                case 42:
                    if (Audio.isLayerVisible(3)) {
                        Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                    }
                    return;
                case 47:
                    break detailCheck;
                case 49:
                    // Row 49's badge (property 18) is set to 0 while details are open, and to 3
                    // when catalogShowBadge is set and details are closed.
                    if (Game.catalogDetailOpen) {
                        Audio.setProperty(7, 49, 18, 0);
                        break;
                    }
                    if (Game.catalogShowBadge) {
                        Audio.setProperty(7, 49, 18, 3);
                    }
                    break;
                case 50:
                case 51:
                    break;
                case 54:
                    // Rows 54 to 59 form the detail view. They draw only while details are open
                    // and layer 2 is visible, and rows 56 to 59 also need a selected cell.
                    if (Game.catalogDetailOpen && Audio.isLayerVisible(2)) {
                        ProfilerRenderer.cacheTexture(-1275061178);
                        ProfilerRenderer.drawTiledRegion(g, 0, 0, 320, 240);
                        ScreenFx.setColor(16777158);
                        Audio.setState(7, 43, 3);
                        Audio.setState(7, 48, 3);
                        Game.drawElement(g, panel, 0, 0, Game.layouts[7][43], focused);
                        Game.drawElement(g, panel, 0, 0, Game.layouts[7][48], focused);
                        Audio.setState(7, 43, 0);
                        Audio.setState(7, 48, 0);
                        Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                    }
                    return;
                case 55:
                    if (Game.catalogDetailOpen && Audio.isLayerVisible(2)) {
                        if (Game.catalogSelection > -1) {
                            Game.drawCatalogIcon(Game.catalogTab, Game.catalogSelection, rect[1] + offsetX, rect[2] + offsetY, rect[5], rect[6], false);
                            return;
                        }
                        // With no cell selected, row 55 shows the current tab's title, wrapped to
                        // the row width and centred. An empty title draws nothing.
                        String title = QuestManager.getLocalizedText(Game.catalogTabTitles[Game.catalogTab]);
                        if (title != null && title.compareTo("") != 0) {
                            short[] lines = Game.wrapText(title, Audio.fontFor(0), 0, rect[5]);
                            Game.sprites[Audio.fontFor(0)].drawWrapped(g, title, lines, rect[1] + (rect[5] >> 1), rect[2] + (rect[6] >> 1), 0, 999, 3);
                            return;
                        }
                    }
                    return;
                case 56:
                    if (Game.catalogDetailOpen && Audio.isLayerVisible(2) && Game.catalogSelection > -1) {
                        Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                    }
                    return;
                case 57:
                    if (Game.catalogDetailOpen && Audio.isLayerVisible(2) && Game.catalogSelection > -1) {
                        int nameText = Game.catalog[Game.catalogTab][Game.catalogSelection].get(2);
                        if (nameText > -1) {
                            Audio.drawLabel(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(nameText));
                            return;
                        }
                    }
                    return;
                case 58:
                    if (Game.catalogDetailOpen && Audio.isLayerVisible(2) && Game.catalogSelection > -1) {
                        drawCatalogItem(Game.catalogTab, Game.catalogSelection, 0, rect[1] + offsetX, rect[2] + offsetY, rect[5], rect[6]);
                    }
                    return;
                case 59:
                    if (Game.catalogDetailOpen && Audio.isLayerVisible(2) && Game.catalogSelection > -1) {
                        drawCatalogItem(Game.catalogTab, Game.catalogSelection, 1, rect[1] + offsetX, rect[2] + offsetY, rect[5], rect[6]);
                    }
                    return;
                default:
                    Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                    return;
            }
            if (Game.catalogDetailOpen) {
                return;
            }
        }
        if (!Game.tutorialMode) {
            Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
        }
    }

    /**
     * Paints the visit panel rows through paintVisitRow.
     */
    static void paintVisitRows(Graphics g, int panel, int offsetX, int offsetY, short[][] rows) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            paintVisitRow(g, panel, row, offsetX, offsetY, rows[row]);
        }
    }

    /**
     * Every row of shop panel 22 uses the generic Audio.updateRow.
     */
    static void updateShopRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            updateShopRow(row, rows[row], tick);
        }
    }

    /**
     * Key handling for the sell confirmation. Fire sells one of the item at sellIndex: group 1053
     * takes 1 from resource 4, group 1062 adds 1 to resource 5, and any other item is removed from
     * the inventory. Then sellPrice is added to resource 0. Action 6 cancels.
     */
    static boolean handleSellKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        int handled = 0;
        int selected = -1;
        int allowed = 1;
        switch (Game.keyAction) {
            case 5:
                selected = 1;
                handled = 1;
                break;
            case 6:
                selected = 3;
                handled = 1;
                break;
            default:
                break;
        }
        switch (selected) {
            case 1:
                if (handled != 0) {
                    if (allowed != 0) {
                        SpriteData item = Game.inventoryItems[Game.sellIndex];
                        int count = Game.inventoryCounts[Game.sellIndex];
                        Audio.playSound(11, false);
                        if (item.matchesGroup(1053)) {
                            QuestFlow.addResource(4, -1);
                        } else if (item.matchesGroup(1062)) {
                            QuestFlow.addResource(5, 1);
                        } else {
                            Game.removeItem(item, 1);
                        }
                        QuestFlow.addResource(0, Game.sellPrice);
                        Game.logItemEvent(616, item);
                        QuestManager.triggerEvent(17, item, null);
                        // Both paths return to screen 14 and set rows 6 and 3 of panel 31 to state
                        // 3.
                        GameLogic.openScreen(14);
                        Audio.setState(31, 6, 3);
                        Audio.setState(31, 3, 3);
                    }
                    return true;
                }
                break;
            case 3:
                if (handled != 0) {
                    if (allowed != 0) {
                        Audio.playSound(10, false);
                        GameLogic.openScreen(14);
                        Audio.setState(31, 6, 3);
                        Audio.setState(31, 3, 3);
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
     * Same layout as drawLineItems, for a recipe's payout: field 14 with resource 0, field 16 with
     * resource 2, and field 17 with resource 5. Each loop pass takes the first amount not yet
     * handled, so at most two are measured and drawn.
     */
    static void drawRewardLine(SpriteData recipe, int x, int y, int width, int height) {
        int spare = 0;
        int totalWidth = 0;
        int count = 0;
        int coinsMeasured = 0;
        int cashMeasured = 0;
        int bonusMeasured = 0;
        for (int pass = 0; pass < 2; pass++) {
            if (recipe.get(14) > 0 && coinsMeasured == 0) {
                count++;
                totalWidth += measureIconValue(0, recipe.get(14), true, Audio.fontFor(0), 0);
                coinsMeasured = 1;
            } else if (recipe.get(16) > 0 && cashMeasured == 0) {
                count++;
                totalWidth += measureIconValue(2, recipe.get(16), true, Audio.fontFor(0), 0);
                cashMeasured = 1;
            } else if (Game.bonusCurrencyEnabled && recipe.get(17) > 0 && bonusMeasured == 0) {
                count++;
                totalWidth += measureIconValue(5, recipe.get(17), true, Audio.fontFor(0), 0);
                bonusMeasured = 1;
            }
        }
        if (count > 1) {
            totalWidth += 10;
        }
        int drawX = x + width / 2 - totalWidth / 2;
        int drawY = y + height / 2;
        int coinsDrawn = 0;
        int cashDrawn = 0;
        int bonusDrawn = 0;
        for (int pass = 0; pass < 2; pass++) {
            if (recipe.get(14) > 0 && coinsDrawn == 0) {
                drawX += Game.drawResourceAmount(0, recipe.get(14), drawX, drawY, true, Audio.fontFor(0), 0, 6);
                drawX += 10;
                coinsDrawn = 1;
            } else if (recipe.get(16) > 0 && cashDrawn == 0) {
                drawX += Game.drawResourceAmount(2, recipe.get(16), drawX, drawY, true, Audio.fontFor(0), 0, 6);
                drawX += 10;
                cashDrawn = 1;
            } else if (Game.bonusCurrencyEnabled && recipe.get(17) > 0 && bonusDrawn == 0) {
                drawX += Game.drawResourceAmount(5, recipe.get(17), drawX, drawY, true, Audio.fontFor(0), 0, 6);
                drawX += 10;
                bonusDrawn = 1;
            }
        }
    }

    /**
     * Paints the rows that show the active site's recipe. Rows 4 and 6 use its text fields 3 and
     * 4, and row 13 its payout line.
     */
    static void paintCollectRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect, boolean focused) {
        switch (row) {
            case 1:
                ProfilerRenderer.cacheTexture(-1275061178);
                Game.drawBackdrop(g, 0, 0, 320, 240, rect[1], rect[2], rect[5], rect[6], focused);
                break;
            case 4:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(Game.activeSite.targetRecord().get(3)), focused);
                }
                break;
            case 6:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(Game.activeSite.targetRecord().get(4)), focused);
                }
                break;
            case 10:
                // In the tutorial, row 10 draws a blinking arrow (frames 5 and 19 on clock bit
                // 0x400) before its element.
                if (Game.tutorialMode) {
                    if ((System.currentTimeMillis() & 0x400L) != 0L) {
                        GameState.drawArrow(5, Game.arrowCollectX, Game.arrowY);
                    } else {
                        GameState.drawArrow(19, Game.arrowCollectX, Game.arrowY);
                    }
                }
                Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                break;
            case 11:
                Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(1081), focused);
                break;
            case 12:
                Game.drawRowText(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(1089), focused);
                break;
            case 13:
                if (Game.activeSite != null && Game.activeSite.targetRecord() != null) {
                    drawRewardLine(Game.activeSite.targetRecord(), rect[1], rect[2], rect[5], rect[6]);
                }
                break;
            default:
                Game.drawElement(g, panel, offsetX, offsetY, rect, focused);
                break;
        }
    }

    /**
     * Paints one collect panel row. Cases that break fall through to the default drawing at the
     * end, and cases that return draw only their own content.
     */
    static void paintObjectStatusRow(Graphics g, int panel, int row, int offsetX, int offsetY, short[] rect) {
        switch (row) {
            case 1:
                {
                    int nameText = Game.focusedObject.template.get(2);
                    Audio.drawLabel(g, panel, offsetX, offsetY, rect, RecordStoreStrings.getLocalizedString(QuestManager.getLocalizedText(2133), QuestManager.getLocalizedText(nameText)));
                    return;
                }
            case 2:
                {
                    String remainingText = "--";
                    // The remaining time shows "--" unless the object is producing; no clamp is
                    // applied here.
                    if (GameState.isProducing(Game.focusedObject)) {
                        remainingText = Game.formatTime(Game.focusedObject.timer - GameState.getTimestamp(), false, false, true);
                    }
                    Audio.drawLabel(g, panel, offsetX, offsetY, rect, remainingText);
                    return;
                }
            case 7:
                Audio.drawDefault(g, panel, offsetX, offsetY, rect);
                Game.sprites[Audio.fontFor(1)].drawString(g, QuestManager.getLocalizedText(1079), rect[1], rect[2], 3);
                return;
            case 8:
                {
                    int inventoryIndex = Game.inventoryIndexOf(Game.collectItem);
                    int owned;
                    // "Have" is clamped to collectAmount. An item not in the inventory counts as
                    // 0.
                    if (inventoryIndex > -1) {
                        owned = Game.collectAmount < Game.inventoryCounts[inventoryIndex] ? Game.collectAmount : Game.inventoryCounts[inventoryIndex];
                    } else {
                        owned = 0;
                    }
                    Audio.drawLabel(g, panel, offsetX, offsetY, rect, MenuScreenController.formatPair(owned, Game.collectAmount));
                    return;
                }
            case 9:
                // Row 9 gets state 0 in the tutorial and state 3 otherwise, every frame.
                // handleCollectKey refuses action 6 in the tutorial as well.
                if (Game.tutorialMode) {
                    Audio.setState(19, 9, 0);
                    break;
                }
                Audio.setState(19, 9, 3);
                break;
            case 11:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(1077));
                return;
            case 13:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, "1");
                return;
            case 15:
                {
                    int sheet = Game.collectItem.get(3);
                    int frame = Game.collectItem.get(4);
                    int frameWidth = Game.sprites[sheet].frameWidth(frame);
                    int centerX = rect[1] + offsetX + frameWidth / 2;
                    int centerY = rect[2] + rect[6] / 2;
                    GameState.drawSpriteInBox(g, sheet, frame, rect[1], rect[2], rect[5], rect[6], false);
                    return;
                }
            case 16:
                Audio.drawLabel(g, panel, offsetX, offsetY, rect, QuestManager.getLocalizedText(Game.collectItem.get(2)));
                return;
            default:
                break;
        }
        Audio.drawDefault(g, panel, offsetX, offsetY, rect);
    }

    /**
     * Row 7's frame follows row 10's property 11: 80 when it is 1, and 6 otherwise.
     */
    static void updateSelectedRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        if (Audio.getProperty(68, 10, 11) == 1) {
            Audio.setProperty(68, 7, 7, 80);
        } else {
            Audio.setProperty(68, 7, 7, 6);
        }
        for (int row = 0; row < rows.length; row++) {
            updateSelectedRow(row, rows[row], tick);
        }
    }

    /**
     * Key handling for object info panel 15. Key 19 from DebugConsole (outside the tutorial)
     * closes the view. Action 6 closes except in the tutorial, where some steps instead set row 4
     * to state 0. Action 7 upgrades. Action 8 opens screen 28 only outside the tutorial, while row
     * 16 is not in state 0 and feature 67 is unlocked.
     */
    static boolean handleObjectInfoKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        if (DebugConsole.currentKey() != -1 && !Game.tutorialMode && DebugConsole.isKeyPressed(19)) {
            closeGameView(true);
            DebugConsole.clearKeys();
            return true;
        }
        int handled = 0;
        int selected = -1;
        int allowed = 1;
        GameState.updateTouch(panel);
        switch (Game.keyAction) {
            case 6:
                selected = 4;
                if (Game.tutorialMode) {
                    if (Game.tutorialState[11] != 8 && Game.tutorialState[16] != 15 && Game.tutorialState[16] != 20) {
                        Audio.setState(15, 4, 0);
                    }
                    break;
                }
                handled = 1;
                break;
            case 7:
                selected = 8;
                handled = 1;
                break;
            case 8:
                selected = 16;
                if (!Game.tutorialMode && Audio.stateOf(15, 16) != 0 && !Game.lockedFeatures[67]) {
                    handled = 1;
                }
                break;
            default:
                break;
        }
        switch (selected) {
            case 4:
                if (handled != 0) {
                    if (allowed != 0) {
                        closeGameView(true);
                    }
                    return true;
                }
                break;
            case 8:
                if (handled != 0) {
                    if (allowed != 0 && Game.focusedObject != null) {
                        // When resource 1 is short of upgradeCost, the currency panel opens
                        // instead. The view closes quietly and sound 11 plays in both cases.
                        if (QuestFlow.getResource(1) < Game.upgradeCost) {
                            MenuScreenController.initCurrencyPanel(1);
                        } else {
                            QuestFlow.onTouch(panel, selected);
                            Game.focusedObject.upgrade(true);
                            if (QuestFlow.isSynced()) {}
                        }
                        closeGameView(false);
                        Audio.playSound(11, false);
                    }
                    return true;
                }
                break;
            case 15:
            case 16:
                if (handled != 0) {
                    if (allowed != 0 && Game.focusedObject != null) {
                        Audio.playSound(12, false);
                        GameLogic.setReturnScreen(2);
                        GameLogic.openScreen(28);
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
     * Shows a bonus line for an item. Production items use resource 3, storage items resource 4
     * and decor items resource 5, with the amount from field 24. Name ids 14527 and 14525 also
     * draw wrapped texts 1040 and 1039 at the top of the box.
     */
    static void drawBonusInfo(SpriteData item, int x, int y, int width, int height) {
        int resource = -1;
        int amount = item.get(24);
        int nameText = item.get(2);
        if (QuestFlow.isProductionType(item.group)) {
            resource = 3;
        } else if (QuestFlow.isStorageType(item.group)) {
            resource = 4;
        } else if (QuestFlow.isDecorType(item.group)) {
            resource = 5;
        }
        if (nameText == 14527) {
            String text = QuestManager.getLocalizedText(1040);
            short[] lines = Game.wrapText(text, Audio.fontFor(0), 1, width);
            Game.sprites[Audio.fontFor(0)].setPalette(1);
            Game.sprites[Audio.fontFor(0)].drawWrapped(GameLoopCanvas.currentGraphics, text, lines, x, y, 0, 999, 20);
        }
        if (nameText == 14525) {
            String text = QuestManager.getLocalizedText(1039);
            short[] lines = Game.wrapText(text, Audio.fontFor(0), 1, width);
            Game.sprites[Audio.fontFor(0)].setPalette(1);
            Game.sprites[Audio.fontFor(0)].drawWrapped(GameLoopCanvas.currentGraphics, text, lines, x, y, 0, 999, 20);
        }
        int lineHeight = GameState.computeSlotOffset(1, Audio.fontFor(0));
        int textX = x;
        int lineY = y + lineHeight / 2;
        // The bonus line is drawn only for a known type and a positive amount.
        if (resource > -1 && amount > 0) {
            Game.drawResourceAmount(resource, amount, textX, lineY, false, Audio.fontFor(0), 1, 6);
            int nextY = lineY + (lineHeight + Game.lineSpacing);
        }
    }

    /**
     * Runs for each used slot: writes the captured button frame to row 30 plus the slot, the
     * reward's field 5 as row 12 plus the slot's label, and sets row 15 plus the slot to state 3.
     * The label width is always row 15's x minus row 12's x, measured on slot 0's rows.
     */
    static void refreshQuestSlots() {
        for (int slot = 0; slot < GameState.questRecords[GameState.currentQuest][36]; slot++) {
            int labelText = Game.lookup(11, GameState.questRecords[GameState.currentQuest][9 + slot]).get(5);
            Audio.setProperty(13, 30 + slot, 7, Game.slotButtonFrame);
            Audio.setProperty(13, 12 + slot, 11, labelText);
            Audio.setProperty(13, 12 + slot, 5, Audio.getProperty(13, 15, 1) - Audio.getProperty(13, 12, 1));
            Audio.setState(13, 15 + slot, 3);
        }
    }

    /**
     * Opens the store with the target's field 7 as the store argument, after clearing the sprite
     * slots, and records the purchase. A null target does nothing.
     */
    static void startQuest(SpriteData target) {
        if (target != null) {
            QuestManager.clearAllSpriteSlots();
            Game.openStore(true, target.get(7), QuestFlow.storeTab());
            QuestFlow.trackPurchase(target);
            Audio.playSound(12, false);
        }
    }

    /**
     * Every row of repair panel 29 uses the generic Audio.updateRow.
     */
    static void updateRepairInfoRow(int row, short[] rect, int tick) {
        switch (row) {
            default:
                Audio.updateRow(29, rect, tick);
                return;
        }
    }

    /**
     * Sets up panel 21: row 10's property 11 is cleared, and row 7 shows the active site's
     * template sprite (field 4, frame 0). Row 7 gets state 3 only when a site is set.
     */
    static void initCollectDonePanel(short[][] rows) {
        Audio.setProperty(21, 10, 11, 0);
        if (Game.activeSite != null) {
            Audio.setState(21, 7, 3);
            if (Game.activeSite.template != null) {
                Audio.setProperty(21, 7, 5, Game.activeSite.template.get(4));
                Audio.setProperty(21, 7, 7, 0);
            }
        }
    }

    /**
     * Runs once per frame on repair panel 29.
     */
    static void updateRepairInfoRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            updateRepairInfoRow(row, rows[row], tick);
        }
    }

    /**
     * Runs once per frame on stats panel 16.
     */
    static void updateStatsRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        for (int row = 0; row < rows.length; row++) {
            updateStatsRow(row, rows[row], tick);
        }
    }

    /**
     * In state 2, row 0 plays animation 4 when its slot 11 is 1 and animation 3 when it is 0. It
     * switches only when the other animation is playing, so the current one is not restarted.
     */
    static void updateMainMenuRow(int row, short[] rect, int tick) {
        switch (row) {
            case 0:
                if (Game.mainMenuState == 2) {
                    if (rect[11] == 1 && Audio.animationOf(8, 1) != 4) {
                        Audio.setAnimation(8, 1, 4, -1);
                        break;
                    }
                    if (rect[11] == 0 && Audio.animationOf(8, 1) != 3) {
                        Audio.setAnimation(8, 1, 3, -1);
                    }
                }
                break;
            // Row 1 is the animated row that finishes each menu move once its animation ends: 1
            // becomes 2, 3 becomes 0 with sound 8, 4 becomes 5, 6 becomes 0, and 7 becomes 2.
            // Returning to 0 with the returning flag set plays sound 8 once.
            case 1:
                Audio.updateRow(8, rect, tick);
                if (Game.mainMenuState == 1) {
                    if (Audio.isAnimationDone(8, row)) {
                        Game.setMainMenuState(2, false);
                    }
                    break;
                }
                if (Game.mainMenuState == 3) {
                    if (Audio.isAnimationDone(8, row)) {
                        Audio.playSound(8, false);
                        Game.setMainMenuState(0, false);
                    }
                    break;
                }
                if (Game.mainMenuState == 4) {
                    if (Audio.isAnimationDone(8, row)) {
                        Game.mainMenuReturning = true;
                        Game.setMainMenuState(5, false);
                    }
                    break;
                }
                if (Game.mainMenuState == 6) {
                    if (Audio.isAnimationDone(8, row)) {
                        Game.setMainMenuState(0, false);
                    }
                    break;
                }
                if (Game.mainMenuState == 7) {
                    if (Audio.isAnimationDone(8, row)) {
                        Game.setMainMenuState(2, false);
                    }
                    break;
                }
                if (Game.mainMenuState == 0 && Game.mainMenuReturning) {
                    Audio.playSound(8, false);
                    Game.mainMenuReturning = false;
                }
                break;
            default:
                Audio.updateRow(8, rect, tick);
                break;
        }
    }

    /**
     * Row 4's frame follows row 5's property 11: 80 when it is 1, and 6 otherwise. The rows update
     * only while the focused object is not busy and its state is not 2; otherwise the object menu
     * closes.
     */
    static void updateCollectRows(short[][] rows, int tick) {
        if (null == rows) {
            return;
        }
        if (Audio.getProperty(19, 5, 11) == 1) {
            Audio.setProperty(19, 4, 7, 80);
        } else {
            Audio.setProperty(19, 4, 7, 6);
        }
        if (!Game.focusedObject.isBusy() && (Game.focusedObject.state != 2 || Game.focusedObject.state != 2)) {
            for (int row = 0; row < rows.length; row++) {
                updateCollectRow(row, rows[row], tick);
            }
            return;
        }
        closeObjectMenu();
    }

    /**
     * Draws the row's sprite (sheet from slot 5, frame from slot 7) centred on the row's x and y
     * with drawSpriteScaled. The last argument is true, unlike the other sprite draws here.
     */
    static void drawDisabledIcon(Graphics g, int panel, int offsetX, int offsetY, short[] rect) {
        ClipState sheet = Game.sprites[rect[5]];
        int frameWidth = Game.sprites[rect[5]].frameWidth(rect[7]);
        int frameHeight = Game.sprites[rect[5]].frameHeight(rect[7]);
        int left = rect[1] - (frameWidth >> 1) + offsetX;
        int top = rect[2] - (frameHeight >> 1) + offsetY;
        Game.drawSpriteScaled(g, sheet, rect[7], left, top, frameWidth, frameHeight, false, true);
    }

    /**
     * Key handling for shop panel 22, the single-ingredient counterpart of handleRecordKey. Action
     * 7 speeds up (row 24, needs a state other than 0). Action 6 cancels (row 27, refused at
     * tutorial step 22). Action 10 toggles the cost label (row 9, refused in the tutorial). Fire
     * crafts through row 22 unless its property 7 is 8.
     */
    static boolean handleShopKey(int panel, int x, int y, short[][] rows, int touchState, boolean confirm) {
        int handled = 0;
        int selected = 0;
        if (Game.keyAction == 7) {
            selected = 24;
            if (Audio.stateOf(22, 24) != 0) {
                handled = 1;
            }
        } else if (Game.keyAction == 6) {
            selected = 27;
            if (Game.tutorialMode) {
                if (Game.tutorialState[11] != 22) {
                    handled = 1;
                }
            } else {
                handled = 1;
            }
        } else if (Game.keyAction == 10) {
            selected = 9;
            if (Game.tutorialMode) {
                handled = 0;
            } else {
                handled = 1;
            }
        } else if (Game.keyAction == 5) {
            selected = 22;
            if (Audio.getProperty(22, 22, 7) != 8) {
                handled = 1;
            }
        }
        int allowed = 1;
        switch (selected) {
            case 9:
                if (handled != 0) {
                    if (allowed != 0) {
                        Audio.playSound(25, false);
                        toggleCostDisplay(0, panel, selected, 13, 14);
                    }
                    return true;
                }
                break;
            case 22:
                if (handled != 0) {
                    if (allowed != 0) {
                        refreshCostRows();
                        QuestFlow.onTouch(panel, selected);
                        // The tutorial plays sound 34 for crafting instead of 11.
                        if (Game.tutorialMode) {
                            Audio.playSound(34, false);
                        } else {
                            Audio.playSound(11, false);
                        }
                        Game.saveGame();
                        GameLogic.openScreen(7);
                    }
                    return true;
                }
                break;
            case 24:
                if (handled != 0) {
                    if (allowed != 0) {
                        Game.paidWithCash = true;
                        refreshCostRows();
                        QuestFlow.onTouch(panel, selected);
                        Audio.playSound(11, false);
                        if (QuestFlow.getResource(1) < Game.speedUpCost) {
                            MenuScreenController.initCurrencyPanel(1);
                        } else {
                            QuestFlow.addResource(1, -Game.speedUpCost);
                            GameLogic.openScreen(7);
                        }
                    }
                    return true;
                }
                break;
            case 27:
                if (handled != 0) {
                    if (allowed != 0) {
                        refreshCostRows();
                        Audio.playSound(10, false);
                        Game.activeSite = null;
                        Game.saveGame();
                        GameLogic.setReturnScreen(0);
                        GameLogic.changeScreen(0);
                    }
                    return true;
                }
                break;
            default:
                if (handled != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Removes the recipe from the active site and drops the site. The game is saved only when
     * QuestFlow reports it is synced.
     */
    static void discardRecord(short[][] rows) {
        Game.activeSite.setRecipe(null);
        if (QuestFlow.isSynced()) {
            Game.saveGame();
        }
        Game.activeSite = null;
    }

    static void drawRewardIcon(SpriteData reward, short[] rect) {
        if (reward != null) {
            SpriteData target = resolveRewardTarget(reward);
            int sheet = -1;
            int frame = -1;
            // The reward type in field 2 picks a fixed sprite, or replaces the target with a fixed
            // lookup for types 26, 93, 91 and 94. Small resource types reuse iconFrameFor's small
            // set on sheet 10.
            switch (reward.get(2)) {
                case 19:
                    sheet = 85;
                    frame = 7;
                    break;
                case 20:
                    sheet = 85;
                    frame = 19;
                    break;
                case 26:
                case 93:
                    target = Game.lookup(5, 171);
                    break;
                case 34:
                case 48:
                case 78:
                    sheet = 10;
                    frame = iconFrameFor(3, true);
                    break;
                case 35:
                case 49:
                case 79:
                    sheet = 10;
                    frame = iconFrameFor(4, true);
                    break;
                case 36:
                case 50:
                case 80:
                    sheet = 10;
                    frame = iconFrameFor(0, true);
                    break;
                case 37:
                case 51:
                    sheet = 10;
                    frame = iconFrameFor(1, true);
                    break;
                case 38:
                    sheet = 94;
                    frame = 211;
                    break;
                case 53:
                    sheet = 72;
                    frame = 99;
                    break;
                case 64:
                case 76:
                    sheet = 56;
                    frame = 0;
                    break;
                case 65:
                case 66:
                    sheet = 82;
                    frame = 94;
                    break;
                case 70:
                    sheet = 10;
                    frame = 21;
                    break;
                case 89:
                    sheet = 46;
                    frame = 1;
                    break;
                case 90:
                    sheet = 46;
                    frame = 2;
                    break;
                case 91:
                    target = Game.lookup(5, 181);
                    break;
                case 94:
                    target = Game.lookup(0, 4);
                    break;
                default:
                    break;
            }
            // A target takes priority over a sprite. A type with no target and no sprite frame
            // draws nothing.
            if (target != null) {
                MenuScreenController.drawBeItem(target, rect[1], rect[2], rect[5], rect[6], false, false);
            } else if (frame > -1) {
                GameState.drawSpriteInBox(GameLoopCanvas.currentGraphics, sheet, frame, rect[1], rect[2], rect[5], rect[6], false);
            }
        }
    }

    /**
     * Each line is drawn only when its value is positive, so with no cost the duration moves up
     * into the first line. Duration is field 25 in minutes (3 gives 180000 ms).
     */
    static void drawCostAndTime(SpriteData item, int x, int y, int width, int height) {
        int costIcon = item.get(22);
        int costAmount = item.get(23);
        int minutes = item.get(25);
        int lineHeight = GameState.computeSlotOffset(1, Audio.fontFor(0));
        int textX = x;
        int lineY = y + lineHeight / 2;
        Game.sprites[Audio.fontFor(0)].setPalette(1);
        if (costAmount > 0) {
            Game.sprites[82].drawFrame(GameLoopCanvas.currentGraphics, 74, textX + Game.sprites[82].frameWidth(74) / 2, lineY, 0);
            Game.drawResourceAmount(costIcon, costAmount, textX + 25, lineY, false, Audio.fontFor(0), 1, 6);
            lineY += lineHeight + Game.lineSpacing;
        }
        if (item.get(25) > 0) {
            drawIconText(82, 20, Game.formatTime(minutes * 60000, false, false, true), true, textX, lineY, Audio.fontFor(0), 1, 6);
            int nextY = lineY + (lineHeight + Game.lineSpacing);
        }
    }

    /**
     * Maps a resource index to a frame on sheet 105 for drawResourceColumn. Resources 3, 4, 6 and
     * any other value give -1, and such columns are not drawn.
     */
    static int resourceIconFor(int resource) {
        switch (resource) {
            case 0:
                return 18;
            case 1:
                return 20;
            case 2:
                return 17;
            case 3:
                return -1;
            case 4:
                return -1;
            case 5:
                return 19;
            case 6:
                return -1;
            default:
                return -1;
        }
    }

    /**
     * Rows 22 to 37 make up the building grid. handleCatalogKey sends only row 22 to handleGridKey
     * and skips the rest, so the grid is handled once per call.
     */
    static boolean isGridRow(int row) {
        switch (row) {
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                return true;
            default:
                return false;
        }
    }
}
