/*
 * Draws, updates, initializes and handles keys for the game's menu screens: the shop and stats
 * list, the inventory, the area picker, the recipe list, the building status panel, the currency
 * offers, the password keypad, the credits and the main menu list. Each screen's layout arrives as
 * short[][] rows, where a row's entries 1 and 2 act as x and y and entries 5 and 6 as width and
 * height in the clip and hit arithmetic below. Screen state lives in static Game fields. Audio
 * holds per-menu element properties, where property 5 is the image and 7 the frame, and three
 * dirty layers, 0 to 2. Init routines fill Game fields and end with Audio.commitLayout. Update
 * routines raise dirty layers when Game.screenDirty or GameLoopCanvas.needsUpdate is set. Draw
 * routines repaint only what a dirty layer allows, and key handlers read Game.keyAction and move
 * on through GameLogic.changeScreen or setNextState.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreenController {
    /**
     * Marks layer 0 for repaint whenever the game or the canvas asked for a redraw; many update
     * routines below repeat this same step.
     */
    static void refreshDirtyScreen() {
        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }
    }

    /**
     * Per-element draw callback, where kind is the element's index in its layout. Element 0 is
     * painted only while layer 0 is dirty, so its caption is not redrawn every frame. Elements 1
     * and 2 are drawn as layout elements with strings 1107 and 1108 written at the row's own x,y
     * in font 0.
     */
    static void drawSoftKeyLabel(Graphics graphics, int x, int kind, int ox, int oy, short[] row, boolean flag) {
        switch (kind) {
            default:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                break;
            case 0:
                if (Audio.isLayerDirty(0)) {
                    // Stays empty when Game.currencyType is neither 0 nor 1, so the element is
                    // drawn with a blank caption.
                    String cmdStr = "";
                    switch (Game.currencyType) {
                        default:
                            break;
                        case 0:
                            cmdStr = QuestManager.getString(14627);
                            break;
                        case 1:
                            cmdStr = QuestManager.getString(14628);
                            break;
                    }
                    Game.drawElementCaption(graphics, x, ox, oy, row, cmdStr, flag);
                }
                break;
            case 1:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                // The font sprite in Game.sprites is shared by many callers, so its palette is
                // reset to 0 before each string rather than keeping whatever the last caller set.
                Game.sprites[Audio.fontSprite(0)].setPalette(0);
                Game.sprites[Audio.fontSprite(0)].drawString(graphics, QuestManager.getString(1107), row[1], row[2], 3);
                break;
            case 2:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                Game.sprites[Audio.fontSprite(0)].setPalette(0);
                Game.sprites[Audio.fontSprite(0)].drawString(graphics, QuestManager.getString(1108), row[1], row[2], 3);
                break;
        }
    }

    /**
     * Draws the visible rows of the tabbed list. Game.listTab picks one of the five entry tables,
     * and each entry's first two ints become the image and frame of element 24. Elements 23 to 26
     * make up one list row.
     */
    static void drawItemList(Graphics graphics, int x, int y, int ox, short[][] rows) {
        int[][] entries = null;

        switch (Game.listTab) {
            default:
                break;
            case 0:
                entries = Game.tab0Entries;
                break;
            case 1:
                entries = Game.tab1Entries;
                break;
            case 2:
                entries = Game.tab2Entries;
                break;
            case 3:
                entries = Game.tab3Entries;
                break;
            case 4:
                entries = Game.tab4Entries;
                break;
        }

        // Counts only the rows actually shown, so a skipped entry leaves no gap and the rows below
        // it move up by one pitch.
        int drawn = 0;
        for (int idx = 0; idx < entries.length; idx++) {
            // In tab 3, the entry whose icon is image 94 frame 10 is hidden unless
            // Game.showAllEntries is set. getActiveListSize subtracts one for tab 3 for the same
            // reason, so the scroll range matches what is drawn.
            if (Game.showAllEntries || entries != Game.tab3Entries || entries[idx][0] != 94 || entries[idx][1] != 10) {
                drawStatRowWithArray(graphics, x, drawn, y, ox, rows, 23, entries[idx]);
                // Entries whose icon image is 72 have their icon drawn 15 pixels further right
                // than the others.
                if (entries[idx][0] == 72) {
                    drawStatRowWithArray(graphics, x, drawn, y, ox + 15, rows, 24, entries[idx]);
                } else {
                    drawStatRowWithArray(graphics, x, drawn, y, ox, rows, 24, entries[idx]);
                }
                // drawStatRow receives the source index idx, not the row position, because it
                // reads the name and info arrays that run parallel to the entry table. The row
                // position still comes from drawn.
                drawStatRow(graphics, x, drawn, y, ox, rows, 25, idx);
                drawStatRow(graphics, x, drawn, y, ox, rows, 26, idx);
                drawn++;
            }
        }
    }

    /**
     * Draws every row of the layout through drawRowButton, using the row's index as its id; a null
     * layout draws nothing.
     */
    static void drawEntryList(Graphics graphics, int x, int y, int ox, short[][] rows) {
        if (null == rows) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            drawRowButton(graphics, x, i, y, ox, rows[i]);
        }
    }

    /**
     * Draws one element of the main menu screen. Elements 0 and 1 are painted only while layer 0
     * is dirty. Elements 3, 4, 5, 8 and 9 are never painted by this routine. Element 2 is the
     * template that is repeated once for each menu entry.
     */
    static void drawSlotRow(Graphics graphics, int x, int index, int ox, int oy, short[][] rows, boolean flag) {
        DebugConsole.poll();

        short[] row = rows[index];
        switch (index) {
            default:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                break;
            case 0:
            case 1:
                if (Audio.isLayerDirty(0)) {
                    Game.drawElement(graphics, x, ox, oy, row, flag);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
                break;
            case 2:
                // Entries stack downward from Game.menuListY, which initSelectionList computed to
                // center the block. For example, with menuListY 16, height 30 and gap 6, the
                // visible entries start at oy+16, oy+52 and oy+88.
                int curY = Game.menuListY + oy;

                for (int idx = 0; idx < Game.menuItems.length; idx++) {
                    // Entry 29 appears only when the social feature is on and entry 2082 only when
                    // Game.extraMenuEnabled is set. Hidden entries do not advance curY, so the
                    // rows below them close the gap.
                    if (Features.isSocialEnabled() || Game.menuItems[idx] != 29) {
                        if (Game.extraMenuEnabled || Game.menuItems[idx] != 2082) {
                            drawRowLabel(graphics, x, index, ox, curY, rows, idx, flag);
                            curY += Game.menuItemHeight + Game.menuItemGap;
                        }
                    }
                }
                break;
        }
    }

    static boolean hitTestNone(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        return false;
    }

    /**
     * Draws the inventory as a grid two cells high. parity true means the top cell (element 11)
     * and false the bottom cell (element 21), and the pair forms one column. Only items that are
     * present with a positive count take a cell. Afterwards the grid is padded with empty cells,
     * and the cell count is recorded for scrolling.
     */
    static void drawBuyList(Graphics graphics, int x, int y, int ox, short[][] rows, boolean flag) {
        // Both cell elements start with frame 78 so that the first item drawn is unframed unless
        // it sits under the cursor.
        Audio.setProperty(31, 11, 7, 78);
        Audio.setProperty(31, 21, 7, 78);

        int drawn = 0;
        boolean parity = true;

        for (int idx = 0; idx < Game.inventoryItems.length; idx++) {
            if (Game.inventoryItems[idx] != null && Game.inventoryCounts[idx] > 0) {
                // The cell whose position equals Game.cursors[3] gets frame 79 on its own element.
                // Every other cell puts both elements back to 78, so the highlight never carries
                // over to the next cell.
                if (parity && drawn == Game.cursors[3]) {
                    Audio.setProperty(31, 11, 7, 79);
                } else if (!parity && drawn == Game.cursors[3]) {
                    Audio.setProperty(31, 21, 7, 79);
                } else {
                    Audio.setProperty(31, 11, 7, 78);
                    Audio.setProperty(31, 21, 7, 78);
                }

                Game.drawInventoryCell(graphics, x, y, ox, rows, drawn, parity, Game.inventoryItems[idx], Game.inventoryCounts[idx], flag);

                drawn++;
                parity = !parity;
            }
        }

        // Empty cells are drawn with frame 80 to tell them apart from cells holding items.
        Audio.setProperty(31, 11, 7, 80);
        Audio.setProperty(31, 21, 7, 80);

        // An odd item count leaves a top cell without a partner, so the bottom half of that column
        // is filled first. One more empty column is then always added. For example, 3 items give
        // drawn 3, a bottom filler makes it 4, and the empty pair at 4 and 5 makes it 6.
        if (!parity) {
            drawItemAt(graphics, x, drawn, y, ox, rows, 21, flag);
            drawn++;
        }
        drawItemAt(graphics, x, drawn, y, ox, rows, 11, flag);
        drawItemAt(graphics, x, drawn + 1, y, ox, rows, 21, flag);

        drawn += 2;

        // Pads to at least 10 cells, which is five columns. Continuing the example, pairs at 6,7
        // and 8,9 bring drawn to 10. With 12 items the count is already 14 and no padding is
        // added.
        if (drawn < 10) {
            for (int idx = drawn; idx < 10; idx += 2) {
                drawItemAt(graphics, x, idx, y, ox, rows, 11, flag);
                drawItemAt(graphics, x, idx + 1, y, ox, rows, 21, flag);
                drawn += 2;
            }
        }

        // The scroll limit is recomputed only when the cell count changed. It is the view width
        // rows[8][5], minus the column pitch rows[16][1]-rows[11][1] times the number of columns,
        // minus 5. For example, width 200, pitch 50 and 14 cells give 200-350-5 = -155.
        if (drawn != Game.inventoryRowCount) {
            Game.inventoryRowCount = drawn;
            Game.inventoryScrollMin = rows[8][5] - (rows[16][1] - rows[11][1]) * (Game.inventoryRowCount >> 1) - 5;
        }
    }

    /**
     * Mirrors the checkbox state of menu 32 elements 22, 23 and 24 (property 11 equal to 1) onto
     * the frame of elements 10, 11 and 12: frame 80 when set, 6 otherwise. Then every row goes
     * through dispatchButtonState, with its index as the kind. A null layout returns before any of
     * this happens.
     */
    static void updateCheckboxes(short[][] rows, int index) {
        if (null == rows) {
            return;
        }

        if (Audio.getProperty(32, 22, 11) == 1) {
            Audio.setProperty(32, 10, 7, 80);
        } else {
            Audio.setProperty(32, 10, 7, 6);
        }

        if (Audio.getProperty(32, 23, 11) == 1) {
            Audio.setProperty(32, 11, 7, 80);
        } else {
            Audio.setProperty(32, 11, 7, 6);
        }
        if (Audio.getProperty(32, 24, 11) == 1) {
            Audio.setProperty(32, 12, 7, 80);
        } else {
            Audio.setProperty(32, 12, 7, 6);
        }

        for (int i = 0; i < rows.length; i++) {
            dispatchButtonState(i, rows[i], index);
        }
    }

    /**
     * Sets the image and frame of menu 35 element 2 to 87 and 1; the rows argument is not read.
     */
    static void initTitleLayout(short[][] rows) {
        Audio.setProperty(35, 2, 5, 87);
        Audio.setProperty(35, 2, 7, 1);
    }

    /**
     * Leaves the menu with sound 10. With a quest active it raises flag 3 and returns to the
     * screen GameLogic2.getPhaseValue names. Otherwise it flushes Game state, raises flag 0 and
     * goes to screen 0.
     */
    static void returnToMainMenu() {
        Audio.playSound(10, false);

        if (GameLogic2.isQuestActive()) {
            GameLogic.checkFlag(3);
            GameLogic.changeScreen(GameLogic2.getPhaseValue());
        } else {
            Game.flushState();
            GameLogic.checkFlag(0);
            GameLogic.changeScreen(0);
        }
    }

    /**
     * True only for the codes listed in the cases; every other code, negative values included,
     * gives false.
     */
    static boolean isSelectableCode(int code) {
        switch (code) {
            default:
                return false;
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
                break;
        }
        return true;
    }

    /**
     * Draws one picker card per area, alternating between two element sets. Even rows use elements
     * 6 to 11 and odd rows 18 to 23, so consecutive rows land as the top and bottom of one column.
     * Property 11 of the card's first element is 1 only for the row the pointer is currently
     * pressing.
     */
    static void drawCategoryRows(Graphics graphics, int x, int y, int ox, short[][] rows, boolean flag) {
        boolean leftSide = true;

        for (int row = 0; row < Game.areaCount; row++) {
            if (leftSide) {
                if (Game.pressedArea == row) {
                    Audio.setProperty(28, 6, 11, 1);
                } else {
                    Audio.setProperty(28, 6, 11, 0);
                }

                drawRowWithButtonsB(graphics, x, y, ox, rows, row, 6, 7, 8, 10, 11, flag);
            } else {
                if (Game.pressedArea == row) {
                    Audio.setProperty(28, 18, 11, 1);
                } else {
                    Audio.setProperty(28, 18, 11, 0);
                }
                drawRowWithButtonsB(graphics, x, y, ox, rows, row, 18, 19, 20, 22, 23, flag);
            }

            leftSide = !leftSide;
            // drawRowWithButtonsB sets frame 100 on the cursor row's card, so after every row both
            // card elements go back to frame 81. Without this, the next row would inherit the
            // cursor frame.
            Audio.setProperty(28, 6, 7, 81);
            Audio.setProperty(28, 18, 7, 81);
        }
    }

    /**
     * Draws one recipe card from elements i4 (background), i5 (icon), i6 (button), i7 (text). The
     * icon takes the recipe's image getInt(3) and frame getInt(4). The button frame is 9 only when
     * the recipe is both unlocked and affordable, and 11 otherwise.
     */
    static void drawRowWithButtons(Graphics graphics, int x, int y, int ox, short[][] rows, int index, int i4, int i5, int i6, int i7, boolean flag) {
        Audio.setProperty(27, i5, 5, Game.recipes[index].getInt(3));
        Audio.setProperty(27, i5, 7, Game.recipes[index].getInt(4));

        if (Game.isUnlocked(Game.recipes[index]) && GameLogic2.canAfford(Game.recipes[index])) {
            Audio.setProperty(27, i6, 7, 9);
        } else {
            Audio.setProperty(27, i6, 7, 11);
        }

        // A locked card uses background frame 77 when selected and 6 otherwise. It draws its icon
        // through the clipped-frame path (flag true in drawRowIndexed) and adds the unlock text
        // from drawSpriteRow. It shows no button or price.
        if (!Game.isUnlocked(Game.recipes[index])) {
            if (Game.selectedRecipe == index) {
                Audio.setProperty(27, i4, 7, 77);
            } else {
                Audio.setProperty(27, i4, 7, 6);
            }

            drawRowIndexed(graphics, x, index, y, ox, rows, i4, false, flag);
            drawRowIndexed(graphics, x, index, y, ox, rows, i5, true, flag);
            drawSpriteRow(graphics, x, index, y, ox, rows, i4, flag);
        } else {
            // An unlocked card uses background frame 5 when selected and 4 otherwise. It draws
            // icon, button and the text from drawRecipeItem.
            if (Game.selectedRecipe == index) {
                Audio.setProperty(27, i4, 7, 5);
            } else {
                Audio.setProperty(27, i4, 7, 4);
            }

            drawRowIndexed(graphics, x, index, y, ox, rows, i4, false, flag);
            drawRowIndexed(graphics, x, index, y, ox, rows, i5, false, flag);
            drawRowIndexed(graphics, x, index, y, ox, rows, i6, false, flag);
            drawRecipeItem(graphics, x, index, y, ox, rows, i7, flag);
        }
    }

    /**
     * Hit-tests each area card through handleTouchButton and stops at the first hit. index is
     * passed through as the action (1 for press, 2 for release). Even rows test element 9 and odd
     * rows element 21, matching the two-high columns.
     */
    static boolean hitTestCategoryRows(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        boolean hit = false;
        int useFirst = 1;

        for (int row = 0; row < Game.areaCount; row++) {
            // Horizontal shift of the row's column: pitch rows[15][1]-rows[9][1] times row>>1.
            // With pitch 90, rows 2 and 3 both shift 90, and Game.areaScrollX is added on top.
            int rowX = (rows[15][1] - rows[9][1]) * (row >> 1);
            if (useFirst != 0) {
                hit = handleTouchButton(x, 9, row, y + rowX + Game.areaScrollX, ox, rows, index, flag);
            } else {
                hit = handleTouchButton(x, 21, row, y + rowX + Game.areaScrollX, ox, rows, index, flag);
            }
            if (hit) {
                return true;
            }
            useFirst = (useFirst == 0) ? 1 : 0;
        }

        return hit;
    }

    static void drawBackgroundPanelSkip() {
        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }
    }

    /**
     * Opens the tabbed list on tab 0, scrolled to the top with no drag in progress. initStatBars
     * must run before scrollThumbTop is read, because it writes the thumb height into rows[21][6].
     */
    static void initPageState(short[][] rows) {
        Game.scrollPos = 0;
        Game.listTab = 0;
        Game.dragState = 0;

        initStatBars(rows);

        Game.scrollThumbTop = rows[21][2];
        // The list's visible band runs from row 18's y down by its height. drawStatRow and
        // drawStatRowWithArray clip every list row to this band.
        Game.clipTop = rows[18][2];
        Game.clipBottom = Game.clipTop + rows[18][6];

        Audio.commitLayout();
    }

    static void setPendingMessage(String s) {
        Game.pendingMessage = s;
    }

    /**
     * Draws an empty inventory cell. The third argument is the cell position, as drawBuyList
     * passes drawn there. index is the element (11 top, 21 bottom). The item passed on is null.
     */
    static void drawItemAt(Graphics graphics, int x, int y, int ox, int oy, short[][] rows, int index, boolean flag) {
        Game.drawInventoryText(graphics, x, y, ox, oy, rows, index, null, flag);
    }

    /**
     * Element 0 is painted only while layer 0 is dirty. Element 3 is drawn with string 1103 in
     * font 1. All other elements are drawn unconditionally.
     */
    static void drawStatRowDefault(Graphics graphics, int x, int id, int ox, int oy, short[] row, boolean flag) {
        switch (id) {
            default:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                break;
            case 0:
                if (Audio.isLayerDirty(0)) {
                    Game.drawElement(graphics, x, ox, oy, row, flag);
                }
                break;
            case 3:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                Game.sprites[Audio.fontSprite(1)].setPalette(0);
                Game.sprites[Audio.fontSprite(1)].drawString(graphics, QuestManager.getString(1103), row[1], row[2], 3);
                break;
        }
    }

    /**
     * Every kind is handled the same way: the row goes to Audio.updateElement with -1 as the menu
     * argument.
     */
    static void setFlagsFromCounts(int kind, short[] row, int index) {
        switch (kind) {
            default:
                Audio.updateElement(-1, row, index);
                return;
        }
    }

    /**
     * Returns how many rows the current tab shows, which initStatBars uses for the scroll range.
     * Tab 3 reports one fewer unless Game.showAllEntries is set, matching the entry drawItemList
     * hides. A tab outside 0 to 4 reports 0.
     */
    static int getActiveListSize() {
        switch (Game.listTab) {
            default:
                return 0;
            case 0:
                return Game.tab0Entries.length;
            case 1:
                return Game.tab1Entries.length;
            case 2:
                return Game.tab2Entries.length;
            case 3:
                if (Game.showAllEntries) {
                    return Game.tab3Entries.length;
                }
                return Game.tab3Entries.length - 1;
            case 4:
                return Game.tab4Entries.length;
        }
    }

    static void resetCounterAndSave() {
        // Writes 1111 into property 11 of menu 35 element 5, commits the layout and puts the
        // two-way option cursor back on its first choice.
        Audio.setProperty(35, 5, 11, 1111);
        Audio.commitLayout();
        Game.optionCursor = 0;
    }

    static void drawBackgroundPanel(Graphics graphics, int x, int y, int ox, short[][] rows) {
        Game.drawLayerRaw(graphics, x, y, ox, rows, false);
    }

    /**
     * True for 6 through 29 inclusive; false for anything else.
     */
    static boolean isSlotIndex(int index) {
        switch (index) {
            default:
                return false;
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
                break;
        }
        return true;
    }

    /**
     * Draws one area card. Here x is the menu number used for the property writes;
     * drawCategoryRows passes 28. The card under Game.cursors[14] gets frame 100 on i4, and others
     * get 81.
     */
    static void drawRowWithButtonsB(Graphics graphics, int x, int y, int ox, short[][] rows, int index, int i4, int i5, int i6, int i7, int i8, boolean flag) {
        if (index == Game.cursors[14]) {
            Audio.setProperty(x, i4, 7, 100);
        } else {
            Audio.setProperty(x, i4, 7, 81);
        }

        drawThumbnail(graphics, x, index, y, ox, rows, i4, false, flag);

        // For any row but the first, when the level before it (index-1) cannot be afforded, the
        // card shows i6 and i7 and the price/lock text from drawPriceRow instead of the icon.
        if (index > 0 && !GameLogic2.canAffordLevel(index - 1)) {
            drawThumbnail(graphics, x, index, y, ox, rows, i6, false, flag);
            drawThumbnail(graphics, x, index, y, ox, rows, i7, false, flag);
            drawPriceRow(graphics, x, index, y, ox, rows, i8, flag);
        } else {
            drawThumbnail(graphics, x, index, y, ox, rows, i4, false, flag);
            // owned is true for row 0 and for rows whose slot frame count is positive. It turns on
            // the label under i6 (see drawThumbnail).
            boolean owned = index == 0 || Game.slotFrames[index - 1] > 0;
            drawThumbnail(graphics, x, index, y, ox, rows, i6, owned, flag);

            if (index > 0) {
                int offset = 5;
                // The icon for row n comes from the table-9 record 1021+n-1. Its getInt(5) becomes
                // the frame and getInt(3) property 9. For example, row 3 reads record 1023.
                SpriteData subData = Game.lookup(9, 1021 + index - 1);
                Audio.setProperty(x, i5, 7, subData.getInt(5));
                Audio.setProperty(x, i5, 9, subData.getInt(3));
                drawThumbnail(graphics, x, index, y, ox, rows, i5, false, flag);
                // A slot with no frames yet also shows drawPriceRow's countdown.
                if (Game.slotFrames[index - 1] < 1) {
                    drawPriceRow(graphics, x, index, y, ox, rows, i8, flag);
                }
            } else {
                // Row 0 uses fixed values: frame 0 and property 9 set to 1.
                Audio.setProperty(x, i5, 7, 0);
                Audio.setProperty(x, i5, 9, 1);
                drawThumbnail(graphics, x, index, y, ox, rows, i5, false, flag);
            }
        }
    }

    /**
     * True for 10 through 25 inclusive; false for anything else.
     */
    static boolean isCategoryIndex(int index) {
        switch (index) {
            default:
                return false;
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
                break;
        }
        return true;
    }

    /**
     * Elements 0 to 2 are painted only while layer 0 is dirty. Element 3 shows
     * Game.lastPurchaseAmount, which applyPurchase sets, and also waits for layer 0. Element 4 is
     * drawn with string 1100 in font 1 on every call.
     */
    static void drawSlotWithStateLegacy(Graphics graphics, int x, int id, int ox, int oy, short[] row, boolean flag) {
        switch (id) {
            default:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                break;
            case 0:
            case 1:
            case 2:
                if (Audio.isLayerDirty(0)) {
                    Game.drawElement(graphics, x, ox, oy, row, flag);
                }
                break;
            case 3:
                if (Audio.isLayerDirty(0)) {
                    Game.drawElementWithText(graphics, x, ox, oy, row, GameState.formatNumber(Game.lastPurchaseAmount), flag);
                }
                break;
            case 4:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                Game.sprites[Audio.fontSprite(1)].setPalette(0);
                Game.sprites[Audio.fontSprite(1)].drawString(graphics, QuestManager.getString(1100), row[1], row[2], 3);
                break;
        }
    }

    /**
     * Draws one main-menu entry, and only while layer 1 is dirty. The background copies row 2's
     * image and position. Its frame is row 2's entry 7 normally and entry 13 when the entry is
     * under Game.menuCursor.
     */
    static void drawRowLabel(Graphics graphics, int x, int y, int ox, int oy, short[][] rows, int index, boolean flag) {
        if (!Audio.isLayerDirty(1)) {
            return;
        }

        short imgNo = rows[2][5];
        short fontId = rows[2][7];
        short imgFrame = rows[2][13];

        imgFrame = Game.menuCursor == index ? imgFrame : fontId;

        // Entries 29 and 2082 when the social feature is on, and 2082 when Game.extraMenuEnabled
        // is set, use row 4's image and frames instead. special also selects palette 0 for their
        // label.
        int special = ((Game.menuItems[index] == 29 || Game.menuItems[index] == 2082) && Features.isSocialEnabled()) ? 1 : 0;
        if (special != 0 || (Game.extraMenuEnabled && Game.menuItems[index] == 2082)) {
            imgNo = rows[4][5];
            fontId = rows[4][7];
            imgFrame = rows[4][13];
            imgFrame = Game.menuCursor == index ? imgFrame : fontId;
        }

        // oy already holds menuListY plus the running offset from drawSlotRow, so the entry lands
        // at row 2's y plus that offset.
        Game.sprites[imgNo].drawFrame(graphics, imgFrame, rows[2][1] + ox, rows[2][2] + oy, 0);

        int fontId2 = Audio.fontSprite(1);
        // The label uses palette 0 for the cursor entry and for special entries, and palette 1 for
        // the rest.
        int frameId = special != 0 ? 0 : 1;
        frameId = Game.menuCursor == index ? 0 : frameId;

        short fontX = rows[8][1];
        short fontY = rows[8][2];
        short fontW = rows[8][5];
        short fontH = rows[8][6];

        Game.sprites[fontId2].setPalette(frameId);
        // The label is placed at the center of row 8's box. For example, a box at (20,10) of
        // 100x30 puts it at (70,25) plus the offsets.
        Game.sprites[fontId2].drawString(graphics, QuestManager.getString(Game.menuItems[index]), fontX + (fontW / 2) + ox, fontY + (fontH / 2) + oy, 3);
    }

    /**
     * Fills the four offer price labels. With online billing they come from GameController.
     * Otherwise they are formatted from coinPrices for "Coin" and cashPrices for "Cash". Any other
     * name leaves all four entries of the new array null.
     */
    static void loadCurrencyNames(String serviceName) {
        if (Game.onlineBilling) {
            Game.priceLabels = GameController.getPriceLabels(serviceName);
        } else {
            Game.priceLabels = new String[4];
            for (int i = 0; i < 4; i++) {
                if (serviceName.compareTo("Coin") != 0) {
                    if (serviceName.compareTo("Cash") == 0) {
                        Game.priceLabels[i] = GameState.formatNumber(Game.cashPrices[i]);
                    }
                } else {
                    Game.priceLabels[i] = GameState.formatNumber(Game.coinPrices[i]);
                }
            }
        }
    }

    /**
     * Handles a pointer on one area card. The pointer must first be inside row 4's box. Outside
     * it, this row's press is dropped and nothing else is tested, so cards scrolled out of the
     * strip cannot be hit.
     */
    static boolean handleTouchButton(int x, int area, int row, int offsetX, int offsetY, short[][] rows, int action, boolean flag) {
        if (!GameLoopCanvas.hitPointer(rows[4][1], rows[4][2], rows[4][5], rows[4][6])) {
            if (Game.pressedArea == row) {
                Game.pressedArea = -1;
            }

            return false;
        }

        // The card's element is shifted by the column offset plus scroll, which
        // hitTestCategoryRows passes in as offsetX.
        boolean result = GameLoopCanvas.hitPointer(rows[area][1] + offsetX, rows[area][2] + offsetY, rows[area][5], rows[area][6]);
        if (result) {
            switch (action) {
                default:
                    break;
                // Action 1, a press, only records the row when its level (row-1) can be afforded,
                // so a locked card never becomes pressed.
                case 1:
                    if (GameLogic2.canAffordLevel(row - 1)) {
                        Game.pressedArea = row;
                    }
                    break;
                // Action 2, a release, acts only when the same row was pressed before, so dragging
                // off one card onto another does nothing. Row 0 returns to screen 0 on the home
                // map, or loads map 1 when elsewhere.
                case 2:
                    if (Game.pressedArea == row) {
                        Audio.playSound(11, false);
                        GameLogic.checkFlag(0);

                        if (row == 0) {
                            if (GameLogic.isHomeMap()) {
                                GameLogic.changeScreen(0);
                            } else {
                                QuestManager.clearAllSpriteSlots();
                                GameController.startLoading(1, Game.townStages);
                            }
                        } else {
                            // Other rows select area row-1. A different map is loaded after
                            // recording event 26, while the map already loaded just switches to
                            // screen 9.
                            Game.currentArea = -1 + row;
                            if (Game.areaMapIds[Game.currentArea] != Game.currentMap) {
                                QuestManager.clearAllSpriteSlots();
                                GameState.triggerRecordEvent(26, null, null, Game.areaMapIds[Game.currentArea]);
                                GameController.startLoading(Game.areaMapIds[Game.currentArea], Game.townStages);
                            } else {
                                GameLogic.changeScreen(9);
                            }
                        }
                    }
                    // The press is cleared after any release, whether or not it acted.
                    Game.pressedArea = -1;
                    break;
            }
        } else if (Game.pressedArea == row) {
            Game.pressedArea = -1;
        }

        return result;
    }

    /**
     * Paints the currency shop. In overlay mode menu 35's raw layout is drawn and layers 0 and 1
     * are re-marked every call, so the content repaints each frame. Otherwise the background is
     * repainted only when layer 0 is dirty, with the pause overlay drawn first when paused.
     */
    static void drawMainList(Graphics graphics, int x, int y, int ox, short[][] rows, boolean flag) {
        if (null == rows) {
            return;
        }
        if (Game.overlayMode) {
            Game.drawLayerRaw(graphics, 35, y, ox, Game.layouts[35], flag);
            Audio.setLayerDirty(0, true);
            Audio.setLayerDirty(1, true);
        } else if (!Game.overlayMode && Audio.isLayerDirty(0)) {
            if (Audio.isPaused()) {
                Pauser.drawPauseOverlay(graphics, 0);
            }
            Audio.drawScreen(graphics, 35, 0, 0);
        }

        // Rows 0 to 4 form the offer cards and are painted once as a group by drawSlotPanel,
        // triggered at row 1. Every other row goes through drawSlotStub.
        for (int j = 0; j < rows.length; j++) {
            if (isTabGroupIndex(j)) {
                if (j == 1) {
                    drawSlotPanel(graphics, x, y, ox, rows);
                }
            } else {
                drawSlotStub(graphics, x, j, y, ox, rows[j]);
            }
        }

        // Clearing layers 0 and 1 after painting means the next frame repaints only after some
        // update marks them again. Layer 2 is left as it was.
        if (!Game.overlayMode) {
            Audio.setLayerDirty(0, false);
            Audio.setLayerDirty(1, false);
        }
    }

    static void drawLegacyRow(Graphics graphics, int x, int id, int ox, int oy, short[] row, boolean flag) {
        switch (id) {
            default:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                break;
            case 0:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                break;
        }
    }

    /**
     * Starts the purchase wait with 2500, which updateTimerAndRefresh lowers by its elapsed
     * argument each call. It then sets property 11 of menu 35 element 5 to 1110 and commits.
     */
    static void initPurchaseWait(short[][] rows) {
        Game.purchaseTimeout = 2500;
        Audio.setProperty(35, 5, 11, 1110);
        Audio.commitLayout();
    }

    /**
     * Keys and pointer for the area picker. Game.cursors[14] runs from 0 to Game.lastAreaIndex,
     * and pages hold four cards each.
     */
    static boolean updateSelectionMenu(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        boolean hit = false;
        int lastItem = Game.lastAreaIndex;
        if (Game.keyAction != -1) {
            switch (Game.keyAction) {
                // Up moves back one card, but only when not already on card 0.
                case 1:
                    if (Game.cursors[14] != 0) {
                        if (Game.cursors[14] > 0) {
                            Game.cursors[14] = GameState.moveCursor((byte) 14, (byte) 0, (byte) lastItem, false, false);
                        }
                    }
                    break;
                case 2:
                    // Left pages back through moveCursorPaged with step 2, and is ignored on cards
                    // 0 and 1.
                    if (Game.cursors[14] != 0 && Game.cursors[14] != 1) {
                        Game.cursors[14] = Game.moveCursorPaged((byte) 14, (byte) 0, (byte) lastItem, false, false, 2);
                    }
                    break;
                case 3:
                    // Right pages forward unless the last page is already shown.
                    if (Game.currentPage != Game.pageCount - 1) {
                        if (Game.currentPage < Game.pageCount) {
                            Game.cursors[14] = Game.moveCursorPaged((byte) 14, (byte) 0, (byte) lastItem, true, false, 2);
                        }
                    }
                    break;
                case 4:
                    // Down moves forward one card unless already on the last one.
                    if (Game.cursors[14] != lastItem) {
                        if (Game.cursors[14] < lastItem) {
                            Game.cursors[14] = GameState.moveCursor((byte) 14, (byte) 0, (byte) lastItem, true, false);
                        }
                    }
                    break;
                case 5:
                    // Fire on a card whose level cannot be afforded only plays sound 19. Fire on
                    // the area already loaded (when away from home) does nothing.
                    if (!GameLogic2.canAffordLevel(Game.cursors[14] - 1)) {
                        Audio.playSound(19, false);
                        break;
                    }
                    if (!GameLogic.isHomeMap() && Game.currentArea == Game.cursors[14] - 1) {
                        break;
                    }
                    // Card 0 loads map 1 unless already on the home map, and clears the
                    // first-visit flag. Other cards select area cursor-1, record event 26, flush
                    // Game state and load that area's map.
                    if (Game.cursors[14] == 0) {
                        if (!GameLogic.isHomeMap()) {
                            GameController.startLoading(1, Game.townStages);
                            if (Game.firstVisit) {
                                Game.firstVisit = false;
                            }
                        }
                    } else {
                        Game.currentArea = -1 + Game.cursors[14];
                        GameState.triggerRecordEvent(26, null, null, Game.areaMapIds[Game.currentArea]);
                        Game.flushState();
                        GameController.startLoading(Game.areaMapIds[Game.currentArea], Game.townStages);
                    }
                    Audio.playSound(11, false);
                    Game.menuOpen = false;
                    break;
                // Back plays sound 10, raises flag 0 and goes to screen 0. It closes the menu only
                // when the previous state was 9, and reports the key as handled.
                case 6:
                    Audio.playSound(10, false);
                    GameLogic.checkFlag(0);
                    GameLogic.changeScreen(0);
                    if (Game.previousState == 9) {
                        Game.menuOpen = false;
                    }
                    return true;
            }
        }

        Game.screenDirty = true;

        // The page comes from the cursor and the page count from the last index, four cards per
        // page. For example, cursor 5 is page 1, and last index 9 gives 3 pages.
        Game.currentPage = (byte) (Game.cursors[14] >> 2);
        Game.pageCount = (byte) ((lastItem >> 2) + 1);

        // Page arrows use element 35 for back and 34 for forward, with state 3 shown and 0 hidden.
        // Back shows on every page but the first, and forward on every page but the last. A single
        // page hides both.
        if (Game.currentPage == 0) {
            Audio.setElementState(28, 35, 0);
            if (Game.pageCount > 1) {
                Audio.setElementState(28, 34, 3);
            } else {
                Audio.setElementState(28, 34, 0);
            }
        } else if (Game.currentPage == Game.pageCount - 1) {
            Audio.setElementState(28, 35, 3);
            Audio.setElementState(28, 34, 0);
        } else {
            Audio.setElementState(28, 35, 3);
            Audio.setElementState(28, 34, 3);
        }

        // Confirm (element 36) is enabled for card 0 only away from the home map. For other cards
        // it needs an affordable level and a target that is not the current area, unless on the
        // home map.
        if (Game.cursors[14] == 0) {
            if (GameLogic.isHomeMap()) {
                Audio.setElementState(28, 36, 0);
            } else {
                Audio.setElementState(28, 36, 3);
            }
        } else if (GameLogic2.canAffordLevel(Game.cursors[14] - 1) && (GameLogic.isHomeMap() || Game.currentArea != Game.cursors[14] - 1)) {
            Audio.setElementState(28, 36, 3);
        } else {
            Audio.setElementState(28, 36, 0);
        }

        // Pointer handling: touch area 9 is the card strip and is tested through
        // hitTestCategoryRows. Any other area goes to handleBuyKey with its own row. The first hit
        // ends the scan.
        for (int i6 = 0; i6 < Game.touchAreas.length; i6++) {
            if (Game.touchAreas[i6] == 9) {
                hit = hitTestCategoryRows(x, y, ox, rows, index, flag);
            } else {
                hit = handleBuyKey(x, Game.touchAreas[i6], y, ox, rows[Game.touchAreas[i6]], index, flag);
            }

            if (hit) {
                return true;
            }
        }

        return false;
    }

    static void setCursorIndex(int index) {
        Game.menuCursor = index;
    }

    /**
     * Keys and pointer for the password keypad (menu 39). A pointer press, drag or release over
     * row 40 marks layer 2 so the keypad repaints.
     */
    static boolean handleSpecialState(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        if (GameLoopCanvas.hitPointer(rows[40][1], rows[40][2], rows[40][5], rows[40][6])) {
            if (RenderStateHelper.pointerEvent() == 1 || RenderStateHelper.pointerEvent() == 4 || RenderStateHelper.pointerEvent() == 3 || RenderStateHelper.pointerEvent() == 2) {
                Audio.setLayerDirty(2, true);
            }
        }

        int action = 0;
        int addIndex = -1;
        boolean consume = true;

        switch (Game.keyAction) {
            case 5:
            // Fire (5 or 7) is accepted only when every digit is filled. With any empty digit the
            // method returns false at once, skipping the highlight bookkeeping below.
            case 7:
                for (int i9 = 0; i9 < Game.passwordDigits.length; i9++) {
                    if (Game.passwordDigits[i9] == -1) {
                        return false;
                    }
                }
                action = 16;
                flag = true;
                break;
            case 6:
                action = 17;
                flag = true;
                break;
            case 8:
                action = 15;
                flag = true;
                break;
            // Keys 10 to 19 enter digits 0 to 9 (keyAction-10), but only while fewer digits than
            // the array length are entered.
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
                if (Game.passwordLength < Game.passwordDigits.length) {
                    addIndex = -10 + Game.keyAction;
                }
                break;
            // Key 34 clears the code and briefly highlights element 30 in the same way a digit key
            // highlights its own key.
            case 34:
                resetSlots();

                Audio.setProperty(39, 30, 11, 1);

                // The key still highlighted is remembered so it can be switched off below. If its
                // highlight already expired, it was switched off before and is left alone.
                if (Game.highlightTimer < Config.highlightFrames) {
                    Game.previousKey = Game.highlightedKey;
                }

                Game.highlightedKey = 30;
                Game.highlightTimer = 0;
                Audio.setLayerDirty(0, true);
                break;
        }

        if (addIndex != -1) {
            // The digit goes into the next free place. The pressed key, element 20+digit, gets
            // property 11 set to 1 with its timer restarted. Filling the last place marks layer 2
            // so the confirm button can appear.
            Game.passwordDigits[Game.passwordLength] = addIndex;
            Game.passwordLength++;

            if (Game.highlightTimer < Config.highlightFrames) {
                Game.previousKey = Game.highlightedKey;
            }
            Game.highlightedKey = 20 + Game.passwordDigits[Game.passwordLength - 1];
            Game.highlightTimer = 0;

            Audio.setProperty(39, 20 + addIndex, 11, 1);

            if (Game.passwordLength == Game.passwordDigits.length) {
                Audio.setLayerDirty(2, true);
            }
        }

        if (Game.previousKey != -1) {
            Audio.setProperty(39, Game.previousKey, 11, 0);
            Game.previousKey = -1;
        }

        // The highlight lasts Config.highlightFrames calls, or ends at once when an action fires.
        // For example, with 5 frames a digit pressed on call 1 is switched off on call 5, when the
        // timer reaches 5.
        Game.highlightTimer++;

        if (Game.highlightedKey != -1) {
            if (Game.highlightTimer >= Config.highlightFrames || action != 0) {
                Audio.setProperty(39, Game.highlightedKey, 11, 0);
                Game.highlightedKey = -1;
            }
        }

        switch (action) {
            case 15:
                if (consume) {
                    if (flag) {
                        Audio.playSound(11, false);
                        GameController.startBilling();

                        showMessageForCode(37);
                        GameLogic.setNextState(34);
                    }
                    return true;
                }
                break;
            case 16:
                if (consume) {
                    if (flag) {
                        Audio.playSound(11, false);

                        // The five digits form one decimal number, most significant first. For
                        // example, digits 1,2,0,4,5 give 12045. Only places 0 to 4 are read.
                        int passWord = Game.passwordDigits[0] * 10000 + Game.passwordDigits[1] * 1000 + Game.passwordDigits[2] * 100 + Game.passwordDigits[3] * 10 + Game.passwordDigits[4];

                        // Online, the number is submitted. Offline, 0 leads to state 32 and any
                        // other value to state 37, each with its own message code.
                        if (Game.onlineBilling) {
                            GameController.submitPassword(passWord);
                        } else if (passWord == 0) {
                            showMessageForCode(40);
                            GameLogic.setNextState(32);
                        } else {
                            showMessageForCode(41);
                            GameLogic.setNextState(37);
                        }
                    }
                    return true;
                }
                break;
            case 17:
                if (consume) {
                    if (flag) {
                        Audio.playSound(10, false);
                        GameLogic.checkFlag(0);
                        GameLogic.changeScreen(0);
                    }
                    return true;
                }
                break;
            // With no action set, the key is still reported as handled, so every call that gets
            // past the digit check returns true.
            default:
                return true;
        }

        return false;
    }

    /**
     * True for the rows 0 to 4, which drawMainList draws as the offer group.
     */
    static boolean isTabGroupIndex(int index) {
        switch (index) {
            default:
                return false;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                break;
        }
        return true;
    }

    /**
     * Element 1 shows the billing mode: "http_2d" gives string 1118, "sms_2d" gives string 1106,
     * and any other mode is shown as literal text that names it. Other elements are drawn
     * unconditionally.
     */
    static void drawBillingInfo(Graphics graphics, int x, int id, int ox, int oy, short[] row, boolean flag) {
        switch (id) {
            default:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                break;
            case 1:
                String str;

                if (GameController.billingMode().compareTo("http_2d") == 0) {
                    str = QuestManager.getString(1118);
                } else if (GameController.billingMode().compareTo("sms_2d") == 0) {
                    str = QuestManager.getString(1106);
                } else {
                    str = new StringBuffer().append("Billing mode is : \"").append(GameController.billingMode()).append("\"").toString();
                }

                if (str != null) {
                    Game.drawElementWithText(graphics, x, ox, oy, row, str, flag);
                }
                break;
        }
    }

    static void resetDrawUnused() {
    }

    /**
     * Prepares the credits: string 86 with the version string filled in, wrapped to row 3's width
     * in font 0. The first entry of the wrap result is used as the line count.
     */
    static void initSubtitleState(short[][] rows) {
        Game.creditsText = QuestManager.getString(86);
        Game.creditsText = RecordStoreStrings.replaceParam(Game.creditsText, Game.versionString);

        short[] info = rows[3];

        Game.creditsLines = Game.sprites[Audio.fontSprite(0)].wrapLines(Game.creditsText, info[5], 0);

        short scale = Game.creditsLines[0];

        // Total height is one font-1 line plus its gap, plus 30, plus every body line with its
        // gap. For example, font 1 at 16+2, font 0 at 12+2 and 20 lines give 18+30+280 = 328.
        Game.creditsHeight = Game.sprites[Audio.fontSprite(1)].fontHeight() + Game.sprites[Audio.fontSprite(1)].lineGap() + 10 + 20 + ((Game.sprites[Audio.fontSprite(0)].fontHeight() + Game.sprites[Audio.fontSprite(0)].lineGap()) * scale);

        Game.scrollPaused = false;
        // The text starts 32 pixels below the screen, for example at 272 on a 240-high screen. It
        // is then pulled up by 200, less Config.creditsOffset, so it begins partly on screen: 72
        // with offset 0.
        Game.creditsStartY = GraphicsHelper.screenHeight() + 32;

        Game.creditsY = Game.creditsStartY - 200 + Config.creditsOffset;

        if (Game.creditsMode == 1) {
            Game.resetInput();
        }

        Audio.setLayerDirty(0, true);
    }

    /**
     * Keys for the tabbed list. A released key 19 leaves for state 9.
     */
    static boolean handleShopKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        if (DebugConsole.pressedKey() != -1 && DebugConsole.isKeyReleased(19)) {
            Audio.playSound(10, false);
            GameLogic.setNextState(9);

            return true;
        }

        boolean activeX = false;
        int selectState = -1;
        boolean doAction = true;

        if (Game.keyAction != -1) {
            switch (Game.keyAction) {
                case 1:
                    // Up scrolls by 5 and moves cursor 3 along with it. Reaching 0 plays the limit
                    // sound. updateRowsScroll later clamps the position to 0..scrollMax.
                    if (Game.scrollPos > 0) {
                        Game.scrollPos -= 5;
                        Game.cursors[3] = GameState.moveCursor((byte) 3, (byte) 0, Game.optionCursor, true, true);
                    }
                    if (Game.scrollPos == 0) {
                        Audio.playSound(SoundConfig.scrollLimitSound, false);
                    }
                    break;
                case 2:
                    // Left and right change the tab within 0 to 4, starting the new tab at the
                    // top. selectState becomes 6+tab, the tab's element.
                    if (Game.listTab > 0) {
                        Game.scrollPos = 0;
                        Game.listTab--;
                        Audio.playSound(11, false);
                    }
                    selectState = 6 + Game.listTab;
                    activeX = true;
                    break;
                case 3:
                    if (Game.listTab < 4) {
                        Game.listTab++;
                        Game.scrollPos = 0;
                        Audio.playSound(11, false);
                    }

                    selectState = 6 + Game.listTab;
                    activeX = true;
                    break;
                case 4:
                    // Down scrolls by 5 toward Game.scrollMax and plays the limit sound on
                    // reaching it.
                    if (Game.scrollPos < Game.scrollMax) {
                        Game.scrollPos += 5;
                        Game.cursors[3] = GameState.moveCursor((byte) 3, (byte) 0, Game.optionCursor, true, true);
                    }
                    if (Game.scrollPos == Game.scrollMax) {
                        Audio.playSound(SoundConfig.scrollLimitSound, false);
                    }
                    break;
                case 6:
                    selectState = 22;
                    activeX = true;
                    break;
            }
            Game.screenDirty = true;
        }

        switch (selectState) {
            case 4:
                if (Audio.hitElement(x, y, ox, rows[selectState], index, true)) {
                    return true;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                // On a tab change, layers 1 and 2 are marked for repaint and initStatBars
                // recomputes the thumb and scroll range for the new tab's length. Without this
                // step the old tab's range would stay in force.
                if (activeX) {
                    Audio.setLayerDirty(1, true);
                    if (doAction) {
                        int previousTab = Game.listTab;

                        Audio.setLayerDirty(2, true);
                        if (previousTab != Game.listTab) {
                            Audio.playSound(12, false);
                        }

                        initStatBars(rows);
                    }
                    return true;
                }
                break;
            case 22:
                // Back resets input, plays sound 10 and leaves for state 9.
                if (activeX) {
                    if (doAction) {
                        Game.resetInput();
                        Audio.playSound(10, false);
                        GameLogic.setNextState(9);
                    }
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Element 0 is painted only while layer 0 is dirty. Elements 1 and 3 are drawn with strings
     * 1107 and 1103 in font 1. Everything else is drawn unconditionally.
     */
    static void drawSpecialButton(Graphics graphics, int x, int id, int ox, int oy, short[] row, boolean flag) {
        switch (id) {
            default:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                break;
            case 0:
                if (Audio.isLayerDirty(0)) {
                    Game.drawElement(graphics, x, ox, oy, row, flag);
                }
                break;
            case 1:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                Game.sprites[Audio.fontSprite(1)].setPalette(0);
                Game.sprites[Audio.fontSprite(1)].drawString(graphics, QuestManager.getString(1107), row[1], row[2], 3);
                break;
            case 3:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                Game.sprites[Audio.fontSprite(1)].setPalette(0);
                Game.sprites[Audio.fontSprite(1)].drawString(graphics, QuestManager.getString(1103), row[1], row[2], 3);
                break;
        }
    }

    static void drawOverlayPanel(Graphics graphics, int x, int y, int ox, short[][] rows) {
        Game.drawLayerRaw(graphics, x, y, ox, rows, false);
    }

    /**
     * Maps a stat index to its display name for the requirement rows in drawInfoRow. Indexes 0 and
     * 2 share string 14620, 6 and 7 return fixed text, and unknown indexes give "None".
     */
    static String getMoodLabel(int moodId) {
        String moodText = "None";

        switch (moodId) {
            default:
                return moodText;
            case 0:
                return QuestManager.getString(14620);
            case 1:
                return QuestManager.getString(14621);
            case 2:
                return QuestManager.getString(14620);
            case 3:
                return QuestManager.getString(14619);
            case 4:
                return QuestManager.getString(14622);
            case 5:
                return QuestManager.getString(14618);
            case 6:
                return "Mood";
            case 7:
                return "Friend energy";
            case 8:
                return QuestManager.getString(14623);
        }
    }

    /**
     * Prepares the building status panel (menu 32) for Game.focusedObject. It fills up to three
     * requirement slots, sizes the panel, sets up the build button and the source shortcuts for
     * missing items, and shows the instant-buy controls.
     */
    static void initStatusPanel(short[][] rows) {
        SpriteData unitData = Game.focusedObject.template;

        Game.displayedItem = unitData;

        for (int i = 0; i < 3; i++) {
            Game.requiredAmounts[i] = 0;
            Game.requiredStats[i] = -1;
            Game.requiredItems[i] = null;
            // With pending input, slot i reads the template's reference i. A reference of -1
            // leaves the slot empty. Otherwise the amount is getInt(15+i), and reference 1053
            // counts as stat 4 instead of an inventory item.
            if (Game.focusedObject.hasPendingInput()) {
                int id = unitData.getRef(0 + i);
                if (id > -1) {
                    Game.requiredAmounts[i] = unitData.getInt(15 + i);
                    if (id == 1053) {
                        Game.requiredStats[i] = 4;
                    } else {
                        Game.requiredStats[i] = -1;
                    }

                    Game.requiredItems[i] = Game.lookup(12, id);
                }
            } else if (i == 0) {
                Game.requiredAmounts[i] = unitData.getInt(18);
                Game.requiredStats[i] = 4;
                Game.requiredItems[i] = Game.lookup(12, 1053);
            }

            // Source shortcuts are cleared for every slot, so loadRewardSlot below starts from
            // nothing and a slot it skips stays empty.
            Game.sourceItems[i] = null;
            Game.sourceUnits[i] = null;
        }

        // The panel shrinks with fewer requirements: one gives frame 57 with offset -70, two give
        // 58 with -35, and three give 51 with 0. drawInfoRow shifts the title by this offset.
        if (Game.requiredItems[1] == null) {
            Game.setElementValue(rows[0], 7, 57);
            Game.panelOffset = -70;
        } else if (Game.requiredItems[2] == null) {
            Game.setElementValue(rows[0], 7, 58);
            Game.panelOffset = -35;
        } else {
            Game.setElementValue(rows[0], 7, 51);
            Game.panelOffset = 0;
        }

        // Build button row 1 uses frame 0 with property 10 set to 1 when every requirement is met,
        // and frame 8 with 0 otherwise.
        if (isAllRequirementsMet()) {
            Game.setElementValue(rows[1], 7, 0);
            Game.setElementValue(rows[1], 10, 1);
        } else {
            Game.setElementValue(rows[1], 7, 8);
            Game.setElementValue(rows[1], 10, 0);
        }

        for (int i = 0; i < 3; i++) {
            loadRewardSlot(i);
            // A missing item with a known source shows shortcut elements 10+i and 22+i. With an
            // idle producing unit found, 22+i uses state 3 and frame 26 and also shows 25+i.
            // Without one it uses state 2 and frame 44 and hides 25+i.
            if (Game.sourceItems[i] != null) {
                if (Game.sourceUnits[i] != null) {
                    Audio.setElementState(32, 22 + i, 3);
                    Audio.setProperty(32, 22 + i, 7, 26);
                    Audio.setElementState(32, 25 + i, 3);
                } else {
                    Audio.setElementState(32, 22 + i, 2);
                    Audio.setProperty(32, 22 + i, 7, 44);
                    Audio.setElementState(32, 25 + i, 0);
                }

                Audio.setElementState(32, 10 + i, 3);
            } else {
                Audio.setElementState(32, 22 + i, 0);
                Audio.setElementState(32, 25 + i, 0);
                Audio.setElementState(32, 10 + i, 0);
            }
        }

        // The instant-buy elements 2 to 4 show only outside the tutorial, for a building not yet
        // built, with a positive price getInt(21), and while some requirement is unmet.
        if (!Game.tutorialActive && !Game.focusedObject.isBuilt() && Game.focusedObject.template.getInt(21) > 0 && !isAllRequirementsMet()) {
            Audio.setElementState(32, 4, 3);
            Audio.setElementState(32, 3, 3);
            Audio.setElementState(32, 2, 3);
            Audio.setElementState(32, 4, 3);
        } else {
            Audio.setElementState(32, 4, 0);
            Audio.setElementState(32, 3, 0);
            Audio.setElementState(32, 2, 0);
            Audio.setElementState(32, 4, 0);
        }

        if (Game.focusedObject != null) {
            int mx = (rows[9][1] + (rows[9][5] / 2)) - 160;
            int my = (rows[9][2] + (rows[9][6] / 2)) - 120;
        }
    }

    static void drawLayersStub(Graphics graphics, int x, int y, int ox, short[][] rows) {
        Game.drawLayerRaw(graphics, x, y, ox, rows, false);
    }

    /**
     * A yes/no dialog on menu 38. Left or right toggles between the two choices, since
     * decrementing 0 wraps to 1. Fire takes choice 1 or 2 and back takes 3. Property 11 of
     * elements 1 and 2 marks the current choice.
     */
    static boolean handleConfirmKeyOld(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        boolean activeX = false;
        int keyCode = -1;
        boolean doAction = true;
        switch (Game.keyAction) {
            default:
                break;
            case 2:
            case 3:
                if (--Game.optionCursor < 0) {
                    Game.optionCursor = 1;
                }
                break;
            case 5:
                if (Game.optionCursor == 0) {
                    keyCode = 1;
                } else {
                    keyCode = 2;
                }
                activeX = true;
                break;
            case 6:
                keyCode = 3;
                activeX = true;
                break;
        }

        if (Game.optionCursor == 0) {
            Audio.setProperty(38, 1, 11, 1);
            Audio.setProperty(38, 2, 11, 0);
        } else {
            Audio.setProperty(38, 1, 11, 0);
            Audio.setProperty(38, 2, 11, 1);
        }

        switch (keyCode) {
            default:
                break;
            // Choice 3 goes to screen 0, choice 2 opens dialog type 6 in state 23, and choice 1
            // shows message 39 and moves to state 33.
            case 3:
                if (activeX) {
                    if (doAction) {
                        GameLogic.checkFlag(0);
                        GameLogic.changeScreen(0);
                    }
                    return true;
                }
            case 2:
                if (activeX) {
                    if (doAction) {
                        MenuScreen.setDialogType(6);
                        GameLogic.setNextState(23);
                    }
                    return true;
                }
            case 1:
                if (activeX) {
                    if (doAction) {
                        showMessageForCode(39);
                        GameLogic.setNextState(33);
                    }
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Opens the recipe screen (menu 27) with nothing previewed or selected, scrolled to the start.
     * The visible strip is row 9's box.
     */
    static void initAssetList(short[][] rows) {
        Game.resetInput();
        Audio.playSound(12, false);

        Game.previewRecipe = -1;
        Game.selectedRecipe = -1;
        Game.recipeScrollX = 0;

        Game.recipeClipLeft = rows[9][1];
        Game.recipeClipRight = (Game.recipeClipLeft + rows[9][5]);

        Game.recipeClipX = rows[9][1];
        Game.recipeClipY = rows[9][2];
        Game.recipeClipW = rows[9][5];
        Game.recipeClipH = rows[9][6];

        if (Game.selectedUnit != null) {
            // When the unit was being placed or moved, it goes back to the saved position and the
            // saved coordinates are reset to -1.
            if (Game.placingUnit || Game.movingUnit) {
                Game.selectedUnit.posX = GameState.savedX;
                Game.selectedUnit.posY = GameState.savedY;
                GameState.savedX = -1;
                GameState.savedY = -1;
            }

            // Entries 1 and 2 of the frame set become the sprite and frame that drawTextRowStub
            // element 6 shows. The name comes from template getInt(2). The recipe list is
            // refreshed for this unit before the scroll range is computed.
            int[] rect = Unit.buildFrameSet(Game.selectedUnit.type, Game.selectedUnit.template);

            Game.unitSprite = rect[1];
            Game.unitFrame = rect[2];

            Game.unitNameId = Game.selectedUnit.template.getInt(2);

            QuestFlow.onUnitSelected(Game.selectedUnit);

            GameLogic2.refreshRecipes();
        }

        Game.recipeViewWidth = rows[9][5];
        // Recipes sit two per column. The scroll limit is the view width minus the column width
        // times the column count, minus 5, clamped to at most 0. For example, view 240, column 80
        // and 7 recipes (4 columns) give -85, while 3 recipes give +75 and clamp to 0.
        Game.recipeColumnWidth = rows[14][1] - rows[10][1];

        int ttlHeight = Game.recipeColumnWidth * ((Game.recipeCount + 1) >> 1);
        Game.recipeScrollMin = Game.recipeViewWidth - ttlHeight - 5;
        if (Game.recipeScrollMin > 0) {
            Game.recipeScrollMin = 0;
        }

        Audio.commitLayout();
        Game.cursors[12] = 0;
    }

    /**
     * Element 0 is painted only while layer 0 is dirty, and element 1 is drawn with string 1117 in
     * font 0.
     */
    static void drawNetworkButton(Graphics graphics, int x, int id, int ox, int oy, short[] row, boolean flag) {
        switch (id) {
            default:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                break;
            case 0:
                if (Audio.isLayerDirty(0)) {
                    Game.drawElement(graphics, x, ox, oy, row, flag);
                }
                break;
            case 1:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                Game.sprites[Audio.fontSprite(0)].setPalette(0);
                Game.sprites[Audio.fontSprite(0)].drawString(graphics, QuestManager.getString(1117), row[1], row[2], 3);
                break;
        }
    }

    /**
     * Prepares the upgrade pack screen (menu 45). Table 12 records 1255 to 1258 give the four A
     * packs and 1259 to 1262 the four B packs, each with price getInt(9), gain getInt(24) and icon
     * getInt(4).
     */
    static void initRegionState(short[][] rows) {
        int ix;

        for (ix = 0; ix < 4; ix++) {
            SpriteData itemPack = Game.lookup(12, 1255 + ix);

            Game.packAPrices[ix] = itemPack.getInt(9);
            Game.packAGains[ix] = itemPack.getInt(24);
            Game.packAIcons[ix] = itemPack.getInt(4);

            itemPack = Game.lookup(12, 1259 + ix);

            Game.packBPrices[ix] = itemPack.getInt(9);
            Game.packBGains[ix] = itemPack.getInt(24);
            Game.packBIcons[ix] = itemPack.getInt(4);
        }

        Game.selectedPack = -1;
        Game.pressedPack = -1;

        Audio.setProperty(45, 2, 5, 87);
        Audio.setProperty(45, 2, 7, 1);
        // Every pack starts available with default frames. Only upgrade types 3 and 5 check a stat
        // limit and set pack icons; other types leave both unchanged.
        Game.packAvailable = new boolean[4];
        for (ix = 0; ix < Game.packAvailable.length; ix++) {
            Game.packAvailable[ix] = true;
        }

        for (ix = 0; ix < 4; ix++) {
            Audio.setProperty(45, 13 + ix, 10, 1);
            Audio.setProperty(45, 17 + ix, 7, 9);
            Audio.setProperty(45, 9 + ix, 7, 54);

            switch (Game.upgradeType) {
                case 3:
                    Audio.setProperty(45, 21 + ix, 7, Game.packAIcons[ix]);
                    // A pack whose gain would push the stat above its limit is marked unavailable
                    // and greyed with frames 11 and 86 and state 4. For example, stat 90, limit
                    // 100 and gains 5,10,20,50 disable the last two packs. A total of exactly 100
                    // stays allowed.
                    if (Game.stats[3] + Game.packAGains[ix] > Game.statLimits[3]) {
                        Game.packAvailable[ix] = false;

                        Audio.setProperty(45, 17 + ix, 7, 11);
                        Audio.setProperty(45, 9 + ix, 7, 86);
                        Audio.setElementState(45, 13 + ix, 4);
                    }
                    break;
                case 5:
                    Audio.setProperty(45, 21 + ix, 7, Game.packBIcons[ix]);
                    if (Game.stats[5] + Game.packBGains[ix] > Game.statLimits[5]) {
                        Game.packAvailable[ix] = false;

                        Audio.setProperty(45, 17 + ix, 7, 11);
                        Audio.setProperty(45, 9 + ix, 7, 86);
                        Audio.setElementState(45, 13 + ix, 4);
                    }
                    break;
            }
        }

        Game.resetInput();
        Audio.playSound(12, false);
        Game.menuSelection[11] = 13;
    }

    /**
     * Opens the main menu list on its first entry. It picks the quest or main entry table,
     * compacts it and lays the list out around the title area.
     */
    static void initSelectionList(short[][] rows) {
        Game.cursors[1] = 0;
        Game.menuCursor = Game.cursors[1];

        Game.setRedrawAll(true);

        Game.flushState();

        if (GameLogic2.isQuestActive()) {
            Game.menuItems = Game.questMenuItems;
        } else {
            Game.menuItems = Game.mainMenuItems;
        }

        int count = 0;
        boolean append = false;

        // First pass counts the entries to keep. Negative ids are dropped, and id 91 is kept only
        // when MenuScreen.externalLink() passes isNonZero.
        for (int idx = 0; idx < Game.menuItems.length; idx++) {
            if (Game.menuItems[idx] >= 0) {
                if (Game.menuItems[idx] == 91) {
                    if (MenuScreen.isNonZero(MenuScreen.externalLink())) {
                        append = true;
                        count++;
                    }
                } else {
                    count++;
                }
            }
        }

        int[] buffer = new int[count];
        int offset = 0;
        // Second pass copies the kept entries in their order. For example, {26,-1,91,27} with no
        // link becomes {26,27}.
        for (int idx = 0; idx < Game.menuItems.length; idx++) {
            if (Game.menuItems[idx] >= 0) {
                if (Game.menuItems[idx] == 91) {
                    if (append) {
                        buffer[offset] = Game.menuItems[idx];
                        offset++;
                    }
                } else {
                    buffer[offset] = Game.menuItems[idx];
                    offset++;
                }
            }
        }

        Game.menuItems = buffer;

        int xOffset = 0;
        int yOffset = 0;

        Game.titleTop = rows[7][2];
        short titleH = rows[7][6];

        Game.titleBottom = Game.titleTop + titleH;

        short selImageNo = rows[2][5];
        short selImageIndex = rows[2][7];

        // Entry height is the frame height of row 2's image. The gap is the distance between row 2
        // and row 3 tops, minus that height.
        Game.menuItemHeight = Game.sprites[selImageNo].frameHeight(selImageIndex);
        Game.menuItemGap = (rows[3][2] - rows[2][2]) - Game.menuItemHeight - yOffset;

        // The block is n heights plus n-1 gaps, and it is centered on the title box. For example,
        // title top 40 and height 160, entry height 30, gap 6 and 4 entries give total 138 and
        // menuCenterY 120-69+15 = 66. With row 2 at y 50, menuListY is 16, so the first entry's
        // row-2 y lands on 66.
        int ttlHeight = (Game.menuItemHeight * offset) + (Game.menuItemGap * (offset - 1));
        Game.menuCenterY = (Game.titleTop + (titleH / 2)) - (ttlHeight / 2) + (Game.menuItemHeight / 2);
        Game.menuListY = (Game.menuCenterY - rows[2][2]) - xOffset;

        Audio.commitLayout();
    }

    /**
     * Updates every row as menu 24 elements, then marks layer 0 on a pending redraw. Layer 1
     * follows layer 0, so content repaints whenever the background does.
     */
    static void dispatchButtonStateAll(short[][] rows, int index) {
        if (null == rows) {
            return;
        }

        for (int i1 = 0; i1 < rows.length; i1++) {
            Audio.updateElement(24, rows[i1], index);
        }

        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }

        if (Audio.isLayerDirty(0)) {
            Audio.setLayerDirty(1, true);
        }
    }

    /**
     * Paints the password keypad (menu 39). Elements without a case are drawn only while layer 2
     * is dirty. Elements 15 and 16 carry strings 1103 and 1083.
     */
    static void drawPriceRowDefault(Graphics graphics, int x, int id, int ox, int oy, short[] row, boolean flag) {
        switch (id) {
            default:
                if (Audio.isLayerDirty(2)) {
                    Game.drawElement(graphics, x, ox, oy, row, flag);
                }
                break;
            case 15:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                Game.sprites[Audio.fontSprite(0)].setPalette(0);
                Game.sprites[Audio.fontSprite(0)].drawString(graphics, QuestManager.getString(1103), row[1], row[2], 3);
                break;
            case 16:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                Game.sprites[Audio.fontSprite(0)].setPalette(0);
                Game.sprites[Audio.fontSprite(0)].drawString(graphics, QuestManager.getString(1083), row[1], row[2], 3);
                break;
            // Elements 20 to 29 are the digit keys, labelled id-20. Element 23 shows "3", which is
            // why handleSpecialState highlights element 20+digit.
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
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                Game.sprites[Audio.fontSprite(2)].drawString(graphics, new StringBuffer().append("").append(id - 20).toString(), row[1], row[2], 3);
                break;
            case 30:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                // Element 30 also draws icon 13 at the row's position minus the camera offset.
                GameState.drawIcon(13, row[1] - Game.cameraX, row[2] - Game.cameraY);
                break;
            // Elements 32 to 36 are the five code places. An empty place (-1) shows "-", and a
            // filled one shows its digit.
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                Game.sprites[Audio.fontSprite(2)].setPalette(0);

                int val = Game.passwordDigits[id - 32];
                String txt;

                if (val == -1) {
                    txt = "-";
                } else {
                    txt = GameState.formatNumber(val);
                }
                Game.sprites[Audio.fontSprite(2)].drawString(graphics, txt, row[1], row[2], 3);
                break;
            case 42:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                break;
        }
    }

    /**
     * Prepares the currency offer cards: captions and prices per currency type, the list of offers
     * with a label, the card width, and the centered start position.
     */
    static void initCurrencyOffers(short[][] rows) {
        Game.hoveredOffer = -1;
        Game.selectedOffer = -1;

        Game.offerPrices = new int[4];

        switch (Game.currencyType) {
            case 0:
                Audio.setProperty(35, 4, 11, 1092);
                Audio.setProperty(35, 5, 11, 1096);

                // Offline, the prices shown and checked are the fixed coin or cash tables. Online,
                // the fresh four-zero array is kept.
                if (!Game.onlineBilling) {
                    Game.offerPrices = Game.coinPrices;
                }
                break;
            case 1:
                Audio.setProperty(35, 4, 11, 1095);
                Audio.setProperty(35, 5, 11, 1099);

                if (!Game.onlineBilling) {
                    Game.offerPrices = Game.cashPrices;
                }
                break;
        }

        // offerIndices collects the offer slots whose label is not blank, in slot order.
        Game.offerCount = 0;
        for (int i = 0; i < 4; i++) {
            if (GameController.isNotBlank(Game.priceLabels[i])) {
                Game.offerIndices[Game.offerCount] = i;
                Game.offerCount++;
            }
        }

        short id = Audio.getProperty(36, 0, 5);
        short fontId = Audio.getProperty(36, 0, 7);
        int h = Game.sprites[id].frameWidth(fontId);

        // The card's original frame is captured only the first time. drawSlotPanel overwrites
        // element 0's frame for every card, so reading it later would get a per-card frame.
        if (Game.offerFrame == 0) {
            Game.offerFrame = fontId;
            Game.offerPriceFrame = Audio.getProperty(36, 2, 7);
        }

        // Each card takes its frame width plus spacing, and the row of cards drops one trailing
        // spacing. For example, width 60, spacing 10 and 3 offers give 200. With row 9 at 300 wide
        // they start at 50.
        Game.offerWidth = (h + Game.offerSpacing);

        h = Game.offerCount * Game.offerWidth - Game.offerSpacing;

        Game.offerStartX = (rows[9][5] - h) / 2;

        Audio.commitLayout();
        GameController.refreshOffers();

        // With restricted billing, offers are hidden while the billing state is 9 or 11.
        if (Config2.billingRestricted) {
            Game.offersVisible = ((Game.billingState != 11) && (Game.billingState != 9));
        } else {
            Game.offersVisible = true;
        }

        Game.selectedOffer = Game.offerIndices[0];
        Game.cursors[10] = 0;
    }

    static void resetCursorStub(short[][] rows) {
        Game.optionCursor = 0;
        Audio.setProperty(35, 5, 11, 1115);
        Audio.commitLayout();
    }

    /**
     * Draws the sell panel rows. Elements 7 to 9 (the reward) are shifted right by
     * Game.timerOffsetX, which initTimerRows sets to 80 when there is no timer to show. Element 12
     * shows the timer value.
     */
    static void drawRowButton(Graphics graphics, int x, int id, int ox, int oy, short[] row) {
        switch (id) {
            default:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                break;
            case 2:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                Game.sprites[Audio.fontSprite(1)].setPalette(0);
                Game.sprites[Audio.fontSprite(1)].drawString(graphics, QuestManager.getString(1075), row[1], row[2] + Config.titleOffsetY, 3);
                break;
            case 7:
            case 8:
                Audio.drawLayoutElement(graphics, x, ox + Game.timerOffsetX, oy, row);
                break;
            case 9:
                Audio.drawElementText(graphics, x, ox + Game.timerOffsetX, oy, row, GameState.formatNumber(Game.rewardValue));
                break;
            case 12:
                Audio.drawElementText(graphics, x, ox, oy, row, GameState.formatNumber(Game.timerValue));
                break;
        }
    }

    /**
     * Runs the help screen's update with the menu number and never reports a hit.
     */
    static boolean handleAsKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        GameState.updateHelp(x, rows);
        return false;
    }

    /**
     * Recipes alternate between the top elements 10 to 13 and the bottom elements 18 to 21. The
     * column for recipe i comes from i>>1 inside the draw helpers.
     */
    static void drawRowsSimple(Graphics graphics, int x, int y, int ox, short[][] rows, boolean flag) {
        int idx = 1;
        for (int i = 0; i < Game.recipeCount; i++) {
            if (idx != 0) {
                drawRowWithButtons(graphics, x, y, ox, rows, i, 10, 11, 12, 13, flag);
            } else {
                drawRowWithButtons(graphics, x, y, ox, rows, i, 18, 19, 20, 21, flag);
            }
            idx = (idx == 0) ? 1 : 0;
        }
    }

    /**
     * Element 4 is the scrolling message box, drawn only while layer 1 is dirty. The text is
     * wrapped to the box width, clipped to the box, and drawn offset by the scroll that
     * updateAllButtonsLegacy maintains. The clip is then reset to the full 320x240 screen.
     */
    static void drawSlotsFromVariantRow(Graphics graphics, int x, int id, int ox, int oy, short[] row, boolean flag) {
        switch (id) {
            default:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                break;
            case 4:
                if (!Audio.isLayerDirty(1)) {
                    break;
                }

                short iW = row[5];
                short iH = row[6];
                short x1 = row[1];
                short y1 = row[2];

                GraphicsHelper.setClip(x1, y1, iW, iH);
                short[] metrics = Game.wrapText(Game.messageText, Audio.fontSprite(0), 0, iW);
                Game.sprites[Audio.fontSprite(0)].setPalette(0);
                Game.sprites[Audio.fontSprite(0)].drawLines(graphics, Game.messageText, metrics, x1 + Game.messageScrollX, y1 + Game.messageScrollY, 0, 999, 20);
                GraphicsHelper.setClip(0, 0, 320, 240);
                break;
        }
    }

    /**
     * Prepares the sell panel (menu 33) for Game.selectedUnit. It sets the name, reward getInt(10)
     * and an optional timer depending on the template type.
     */
    static void initTimerRows(short[][] rows) {
        SpriteData unitData = Game.selectedUnit.template;

        if (unitData != null) {
            Audio.setProperty(33, 3, 11, unitData.getInt(2));
            Game.rewardValue = unitData.getInt(10);

            DebugConsole.log(Integer.toString(unitData.type));
            switch (unitData.type) {
                // Types without a timer hide elements 10 to 12 and shift the reward right by 80.
                default:
                    Game.timerOffsetX = 80;
                    Game.timerValue = 0;

                    Audio.setElementState(33, 10, 0);
                    Audio.setElementState(33, 11, 0);
                    Audio.setElementState(33, 12, 0);
                    break;
                // Types 0 and 1 read the timer from getInt(29) with icon frames 211 and 292. Type
                // 8 reads getInt(22) with frame 292.
                case 0:
                    Game.timerOffsetX = 0;
                    Game.timerValue = unitData.getInt(29);

                    Audio.setProperty(33, 11, 7, 211);
                    Audio.setElementState(33, 10, 3);
                    Audio.setElementState(33, 11, 3);
                    Audio.setElementState(33, 12, 3);
                    break;
                case 1:
                    Game.timerOffsetX = 0;
                    Game.timerValue = unitData.getInt(29);

                    Audio.setProperty(33, 11, 7, 292);
                    Audio.setElementState(33, 10, 3);
                    Audio.setElementState(33, 11, 3);
                    Audio.setElementState(33, 12, 3);
                    break;
                case 8:
                    Game.timerOffsetX = 0;
                    Game.timerValue = unitData.getInt(22);

                    Audio.setProperty(33, 11, 7, 292);
                    Audio.setElementState(33, 10, 3);
                    Audio.setElementState(33, 11, 3);
                    Audio.setElementState(33, 12, 3);
                    break;
            }
        }

        Game.selectedUnit.setAnimation(Game.selectedUnit.idleAnimation());
        // The camera is moved so the unit appears at the center of row 6, by taking that center's
        // offset from the screen center (160,120) into fixed point. For example, row 6 at (200,60)
        // sized 80x80 gives (80,-20).
        int x = (rows[6][1] + (rows[6][5] / 2)) - 160;
        int y = (rows[6][2] + (rows[6][6] / 2)) - 120;
        Game.focusCamera(Game.selectedUnit, 500, x << Config2.fixedShift, y << Config2.fixedShift);
    }

    static void initSlotsStub() {
        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }
    }

    /**
     * Every kind is handled the same way: the row goes to Audio.updateElement as a menu 33
     * element.
     */
    static void dispatchHiddenState(int kind, short[] row, int index) {
        switch (kind) {
            default:
                Audio.updateElement(33, row, index);
                return;
        }
    }

    /**
     * Returns what the player has toward ingredient i of the selected recipe. Type 0 gives the
     * stat named by getInt(28+i). Type 1 gives the inventory count of the item referenced by
     * getRef(5+i), or 0 if not held. Any other type gives 0.
     */
    static int getSlotValue(int i) {
        int val = 0;
        SpriteData recipe = Game.recipes[Game.selectedRecipe];
        switch (recipe.getInt(25 + i)) {
            case 0:
                val = Game.stats[recipe.getInt(28 + i)];
                break;
            case 1:
                int idx = GameLogic2.indexOfItem(recipe.getRef(5 + i));
                if (idx > -1) {
                    val = Game.inventoryCounts[idx];
                }
                break;
        }

        return val;
    }

    // Help (menu 23): its text (row HELP_TEXT_ROW) is wrapped in its box and scrolls there (GameState.updateHelp
    // moves Game.scrollPos, in pixels, within 0..Game.scrollMax: how far the text runs past the box's bottom).
    static final int HELP_TEXT_ROW = 2;

    static void initHelpScroll(short[][] rows) {
        short[] row = rows[HELP_TEXT_ROW];
        ClipState font = Game.sprites[Audio.fontFor(row[7])];
        // The first entry of the wrap result is the line count, and the text string id comes from
        // entry 11 of the row. For example, 12 lines at 14 high with gap 2 in a 150-high box give
        // 192-2-150 = 40 pixels of scroll.
        int lines = Game.wrapText(RecordStoreStrings.getString(row[11]), Audio.fontFor(row[7]), 0, row[5])[0];
        Game.scrollPos = 0;
        Game.scrollMax = Math.max(0, lines * (font.fontHeight() + font.lineGap()) - font.lineGap() - row[6]);
    }

    /**
     * Paints every row except the help text normally. The text is then painted alone, clipped to
     * its box and moved up by Game.scrollPos, so the scrolled part outside the box is cut off.
     */
    static void drawHelpRows(Graphics graphics, int x, int ox, int oy, short[][] rows) {
        for (int i = 0; i < rows.length; i++) {
            if (i != HELP_TEXT_ROW) {
                Audio.paintRow(graphics, x, i, ox, oy, rows, Audio.hasFocus(x, rows[i]));
            }
        }
        short[] row = rows[HELP_TEXT_ROW];
        GraphicsHelper.setClip(ox + row[1], oy + row[2], row[5], row[6]);
        Audio.paintRow(graphics, x, HELP_TEXT_ROW, ox, oy - Game.scrollPos, rows, false);
        // This resets the clip to the canvas size reported by GraphicsHelper, not to a fixed
        // 320x240.
        GraphicsHelper.setClip(0, 0, GraphicsHelper.getWidth(), GraphicsHelper.getHeight());
    }

    /**
     * Only marks layers: a pending redraw marks layer 0, and layer 1 follows layer 0.
     */
    static void handleHelpKey(short[][] rows) {
        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }

        if (Audio.isLayerDirty(0)) {
            Audio.setLayerDirty(1, true);
        }
    }

    /**
     * Per-frame update while a purchase is pending. Online, billing state 2 flushes state and
     * moves to state 35, returning before the elements update. Restricted billing in state 9 or 11
     * moves to state 36.
     */
    static void updateTimerAndRefresh(short[][] rows, int elapsed) {
        Game.purchaseTimeout -= elapsed;

        if (Game.onlineBilling) {
            if (Game.billingState == 2) {
                Game.flushState();
                showMessageForCode(38);
                GameLogic.setNextState(35);
                return;
            }

            if (Config2.billingRestricted && (Game.billingState == 11 || Game.billingState == 9)) {
                showMessageForCode(64);
                GameLogic.setNextState(36);
            }
        }

        for (int idx = 0; idx < rows.length; idx++) {
            Audio.updateElement(37, rows[idx], elapsed);
        }

        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }
    }

    /**
     * Draws a recipe's text. The column pitch is the x distance from element id to element id+4.
     * For example, 20 to 100 gives 80, so recipe 5 (column 2) shifts 160 plus the scroll.
     */
    static void drawRecipeItem(Graphics graphics, int x, int index, int ox, int oy, short[][] rows, int id, boolean flag) {
        int offsetX = (rows[id + 4][1] - rows[id][1]) * (index >> 1);

        short width = rows[id][5];
        int targetX = rows[id][1] + offsetX + Game.recipeScrollX;

        // Skip items scrolled fully outside the visible strip.
        if (targetX < Game.recipeClipLeft) {
            if (targetX + width < Game.recipeClipLeft) {
                return;
            }
        } else if (targetX + width > Game.recipeClipRight) {
            if (targetX > Game.recipeClipRight) {
                return;
            }
        }

        GraphicsHelper.setClip(Game.recipeClipX, Game.recipeClipY, Game.recipeClipW, Game.recipeClipH);
        Game.drawElementWithText(graphics, x, ox + offsetX + Game.recipeScrollX, oy, rows[id], QuestManager.getString(1061), flag);
        GraphicsHelper.setClip(0, 0, 320, 240);
    }

    /**
     * Sets the frame of menu 35 element 1: code 36 gives 47, code 37 gives 48, and every other
     * code gives 46.
     */
    static void showMessageForCode(int code) {
        switch (code) {
            default:
                Audio.setProperty(35, 1, 7, 46);
                break;
            case 36:
                Audio.setProperty(35, 1, 7, 47);
                break;
            case 37:
                Audio.setProperty(35, 1, 7, 48);
                break;
        }
    }

    static void drawAllRowsSimple(Graphics graphics, int x, int y, int ox, short[][] rows) {
        Game.drawLayerRaw(graphics, x, y, ox, rows, false);
    }

    /**
     * Draws an area card's lock or countdown text, clipped horizontally to the strip. For example,
     * clip left 20 with a text at x 10 and 50 wide draws from 20 at width 40.
     */
    static void drawPriceRow(Graphics graphics, int x, int index, int ox, int oy, short[][] rows, int id, boolean flag) {
        int offsetX = (rows[12][1] - rows[6][1]) * (index >> 1);

        int prevX = rows[id][5];
        int targetX = rows[id][1] + offsetX + Game.areaScrollX;

        if (targetX < Game.areaClipLeft) {
            if ((targetX + prevX) < Game.areaClipLeft) {
                return;
            }
            prevX += (targetX - Game.areaClipLeft);
            targetX = Game.areaClipLeft;
        } else if ((targetX + prevX) > Game.areaClipRight) {
            if (targetX > Game.areaClipRight) {
                return;
            }
            prevX = (Game.areaClipRight - targetX);
        }

        GraphicsHelper.setClip(targetX, 0, prevX, 240);

        String zone = "";
        // A locked level shows string 15369 with index*5 filled in; row 3 shows 15. An unlocked
        // slot without frames shows the remaining time, with negative values shown as 0. Otherwise
        // the text is empty.
        if (!GameLogic2.canAffordLevel(index - 1)) {
            zone = RecordStoreStrings.replaceParam(QuestManager.getString(15369), GameState.formatNumber(index * 5));
        } else if (Game.slotFrames[index - 1] < 1) {
            zone = Game.formatTime(0L > GameLogic2.getRemainingTime(index - 1) ? 0L : GameLogic2.getRemainingTime(index - 1), false, false, true);
        }

        Game.drawElementWithText(graphics, x, ox + offsetX + Game.areaScrollX, oy, rows[id], zone, flag);
        GraphicsHelper.setClip(0, 0, 320, 240);
    }

    /**
     * True when every filled requirement slot is satisfied. Slots are checked in order, and the
     * first empty slot ends the check, so later slots are ignored. No requirements at all gives
     * true.
     */
    static boolean isAllRequirementsMet() {
        boolean fullAB = true;

        for (int i = 0; i < 3; i++) {
            if (Game.requiredStats[i] != -1 || Game.requiredItems[i] != null) {
                if (Game.requiredStats[i] == -1) {
                    int idx = Game.inventoryIndexOf(Game.requiredItems[i]);
                    // An item requirement fails when the item is not held or its count is below
                    // the amount. A stat requirement fails when the stat is below the amount.
                    if (idx < 0 || Game.inventoryCounts[idx] < Game.requiredAmounts[i]) {
                        fullAB = false;
                        break;
                    }
                } else if (Game.stats[Game.requiredStats[i]] < Game.requiredAmounts[i]) {
                    fullAB = false;
                    break;
                }
            } else {
                break;
            }
        }

        return fullAB;
    }

    /**
     * Draws an item icon in the inventory strip. The column pitch is from itemX to element id+5,
     * and the horizontal clip is narrowed to the strip's visible part. Icons entirely outside it
     * are skipped.
     */
    static void drawClippedLabel(Graphics graphics, int x, int index, int ox, int oy, short[][] rows, int id, SpriteData item, int itemX, int itemY, int width, int height) {
        int offsetX = (rows[id + 5][1] - itemX) * (index >> 1);
        int clipW = width;
        int clipX = itemX + offsetX + Game.inventoryScrollX;
        if (clipX < Game.inventoryClipLeft) {
            if (clipX + clipW < Game.inventoryClipLeft) {
                return;
            }
            clipW += clipX - Game.inventoryClipLeft;
            clipX = Game.inventoryClipLeft;
        } else if (clipX + clipW > Game.inventoryClipRight) {
            if (clipX > Game.inventoryClipRight) {
                return;
            }
            clipW = Game.inventoryClipRight - clipX;
        }

        GraphicsHelper.setClip(clipX, 0, clipW, 240);
        drawBeItem(item, itemX + offsetX + Game.inventoryScrollX + ox, itemY + oy, width, height, false, false);
        GraphicsHelper.setClip(0, 0, 320, 240);
    }

    static void drawBeItem(SpriteData item, int x, int y, int width, int height, boolean paramB, boolean paramB2) {
        Game.drawItemIcon(item, x, y, width, height, paramB, paramB2, true);
    }

    /**
     * Empties the code: length 0 and every place -1. Place markers 3 to 7 are then set so only the
     * next place to fill, element 3 here, is shown.
     */
    static void resetSlots() {
        Game.passwordLength = 0;

        for (int i = 0; i < Game.passwordDigits.length; i++) {
            Game.passwordDigits[i] = -1;
        }

        for (int i = 0; i < 5; i++) {
            if (i == Game.passwordLength) {
                Audio.setElementState(39, 3 + i, 3);
            } else {
                Audio.setElementState(39, 3 + i, 0);
            }
        }
    }

    /**
     * Paints the building status panel rows (menu 32).
     */
    static void drawInfoRow(Graphics graphics, int x, int id, int ox, int oy, short[] row) {
        switch (id) {
            default:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                break;
            case 1: {
                // The title moves up by Game.panelOffset, which initStatusPanel sets from the
                // number of requirements. Its text is string 2134 once built and 2136 before.
                int shiftedY = oy + Game.panelOffset;

                Audio.drawLayoutElement(graphics, x, ox, shiftedY, row);
                if (Game.focusedObject.isBuilt()) {
                    Game.sprites[Audio.fontSprite(1)].drawString(graphics, QuestManager.getString(2134), row[1], row[2] + shiftedY + Config.labelOffsetY, 3);
                    break;
                }
                Game.sprites[Audio.fontSprite(1)].drawString(graphics, QuestManager.getString(2136), row[1], row[2] + shiftedY + Config.labelOffsetY, 3);
                break;
            }
            case 2:
                Audio.drawLayoutElement(graphics, x, ox, oy, row);
                break;
            case 3:
                Audio.drawElementText(graphics, x, ox, oy, row, QuestManager.getString(2059));
                break;
            case 4:
                // The price is drawn only while instant-buy element 4 is visible.
                if (Audio.stateOf(32, id) == 0) {
                    break;
                }

                Game.drawCurrencyAmount(1, Game.focusedObject.template.getInt(21), row[1], row[2] + oy + (row[6] / 2), true, Audio.fontSprite(1), 0, 3);
                break;
            case 5: {
                int d = Game.displayedItem.getInt(2);

                String cmdStr;
                if (Game.focusedObject.isBuilt()) {
                    // The item name fills string 2132 once built or 2135 before.
                    cmdStr = RecordStoreStrings.replaceParam(QuestManager.getString(2132), QuestManager.getString(d));
                    Audio.drawElementText(graphics, x, ox, oy, row, cmdStr);
                } else {
                    cmdStr = RecordStoreStrings.replaceParam(QuestManager.getString(2135), QuestManager.getString(d));
                }

                Audio.drawElementText(graphics, x, ox, oy, row, cmdStr);
                break;
            }
            // Elements 13 to 15 name requirement slots 0 to 2: the item's name, or for a stat
            // requirement the label from getMoodLabel. Empty slots draw nothing.
            case 13:
            case 14:
            case 15: {
                int idx = id - 13;

                if (Game.requiredStats[idx] == -1 && Game.requiredItems[idx] == null) {
                    break;
                }

                if (Game.requiredStats[idx] == -1) {
                    Audio.drawElementText(graphics, x, ox, oy, row, QuestManager.getString(Game.requiredItems[idx].getInt(2)));
                    break;
                }
                Audio.drawElementText(graphics, x, ox, oy, row, getMoodLabel(Game.requiredStats[idx]));
                break;
            }
            // Elements 16 to 18 show progress as have/need, with "have" capped at "need". For
            // example, need 5 with 8 held shows 5 against 5, and an item not held shows 0.
            case 16:
            case 17:
            case 18: {
                int idx = id - 16;
                if (Game.requiredStats[idx] == -1 && Game.requiredItems[idx] == null) {
                    break;
                }

                int amt = 0;

                if (Game.requiredStats[idx] == -1) {
                    int beIndex = Game.inventoryIndexOf(Game.requiredItems[idx]);
                    if (beIndex > -1) {
                        amt = Game.requiredAmounts[idx] < Game.inventoryCounts[beIndex] ? Game.requiredAmounts[idx] : Game.inventoryCounts[beIndex];
                    }
                } else {
                    amt = Game.requiredAmounts[idx] < Game.stats[Game.requiredStats[idx]] ? Game.requiredAmounts[idx] : Game.stats[Game.requiredStats[idx]];
                }

                Audio.drawElementText(graphics, x, ox, oy, row, formatPair(amt, Game.requiredAmounts[idx]));
                break;
            }
            // Elements 19 to 21 draw the requirement icon, fitted into the row's box. Items use
            // their own image and frame, and stats use sprite 10 with the stat's icon frame.
            case 19:
            case 20:
            case 21: {
                int idx = id - 19;

                if (Game.requiredStats[idx] == -1 && Game.requiredItems[idx] == null) {
                    break;
                }
                int imgNo;
                int frame;
                if (Game.requiredStats[idx] == -1) {
                    imgNo = Game.requiredItems[idx].getInt(3);
                    frame = Game.requiredItems[idx].getInt(4);
                } else {
                    imgNo = 10;
                    frame = MenuRenderer.iconFrameFor(Game.requiredStats[idx], true);
                }
                Game.sprites[imgNo].frameWidth(frame);
                GameState.drawIconFit(graphics, imgNo, frame, row[1] + ox, row[2] + oy, row[5], row[6], true);
                break;
            }
        }
    }

    /**
     * Only area 3 reacts. When hit, it leaves for screen 0, with sound and flag only when flag is
     * set, and reports the hit. Other areas report no hit.
     */
    static boolean handleBuyKey(int x, int area, int ox, int oy, short[] row, int index, boolean flag) {
        switch (area) {
            default:
                break;
            case 3:
                if (Audio.hitElement(x, ox, oy, row, index, true)) {
                    if (flag) {
                        Audio.playSound(10, false);
                        GameLogic.checkFlag(0);
                        GameLogic.changeScreen(0);
                    }

                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * True for 23 through 30 inclusive; false for anything else.
     */
    static boolean isPendingMenuIndex(int index) {
        switch (index) {
            default:
                return false;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                break;
        }
        return true;
    }

    static boolean handleCounterKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        if (Game.keyAction == 6) {
            Audio.playSound(10, false);
            GameLogic.setNextState(31);
            return true;
        }
        return false;
    }

    /**
     * Draws the unlock text under a locked recipe card. A recipe whose image is not loaded shows a
     * fixed notice. Otherwise string 1055 is filled with the recipe's getInt(11).
     */
    static void drawSpriteRow(Graphics graphics, int x, int index, int ox, int oy, short[][] rows, int id, boolean flag) {
        SpriteData beItem = Game.recipes[index];
        String actionStr;

        if ((beItem.getInt(3) > -1) && (Game.sprites[beItem.getInt(3)] == null)) {
            actionStr = "Sprite is not loaded...";
        } else {
            actionStr = RecordStoreStrings.replaceParam(QuestManager.getString(1055), GameState.formatNumber(beItem.getInt(11)));
        }

        // Same column pitch and edge culling as drawRecipeItem, using the frame width of the
        // element's image.
        int offsetX = (rows[id + 4][1] - rows[id][1]) * (index >> 1);

        int width = Game.sprites[rows[id][5]].frameWidth(rows[id][7]);

        int targetX = rows[id][1] + offsetX + Game.recipeScrollX;

        // Skip items scrolled fully outside the visible strip.
        if (targetX < Game.recipeClipLeft) {
            if ((targetX + width) < Game.recipeClipLeft) {
                return;
            }
        } else if ((targetX + width) > Game.recipeClipRight) {
            if (targetX > Game.recipeClipRight) {
                return;
            }
        }

        GraphicsHelper.setClip(Game.recipeClipX, Game.recipeClipY, Game.recipeClipW, Game.recipeClipH);

        int fontHeight = Game.sprites[rows[id][5]].frameHeight(rows[id][7]);

        short[] metrics = Game.wrapText(actionStr, Audio.fontSprite(0), 0, width);
        // The text is wrapped to the icon width and placed 5 pixels above the icon's vertical
        // middle. Sprite 82 frame 33 is drawn 15 right of and 20 above the row's position.
        Game.sprites[Audio.fontSprite(0)].drawLines(graphics, actionStr, metrics, rows[id][1] + ox + offsetX + Game.recipeScrollX, ((rows[id][2] + (fontHeight >> 1)) - 5) + oy, 0, 999, 33);

        Game.sprites[82].drawFrame(graphics, 33, rows[id][1] + ox + offsetX + Game.recipeScrollX + 15, rows[id][2] + oy - 20, 0);
        GraphicsHelper.setClip(0, 0, 320, 240);
    }

    /**
     * Opens the currency panel for type q (0 coins, 1 cash). When the billing state is 2 or 8, the
     * type already selected is used and q is ignored. Any type besides 0 and 1 returns without
     * changes.
     */
    static void initCurrencyPanel(int q) {
        boolean fromShop = Game.billingState == 2 || Game.billingState == 8;
        if (fromShop) {
            q = Game.currencyType;
        }

        if (q != 0 && q != 1) {
            return;
        }

        Game.currencyName = q == 0 ? "Coin" : "Cash";
        loadCurrencyNames(Game.currencyName);

        int msg;
        int ctrl;
        // Online from the shop, it shows message 39 and goes to state 33. In every other case it
        // shows message 36 and goes to state 31.
        if (Game.onlineBilling) {
            if (fromShop) {
                msg = 39;
                ctrl = 33;
            } else {
                msg = 36;
                ctrl = 31;
            }
        } else {
            msg = 36;
            ctrl = 31;
        }

        setCurrencyType(q);

        if (msg > -1) {
            showMessageForCode(msg);
        }

        Game.setRedrawAll(true);
        GameLogic.setNextState(ctrl);
        GameLogic.checkFlag(2);
    }

    /**
     * Paints the recipe screen's fixed rows (menu 27). Element 6 draws the selected unit's frame
     * inside a clip that spans the row's height from x 5.
     */
    static void drawTextRowStub(Graphics graphics, int x, int id, int ox, int oy, short[] row, boolean flag) {
        switch (id) {
            default:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                break;
            case 6:
                GraphicsHelper.setClip(5, row[2], 320, row[6]);
                Game.sprites[Game.unitSprite].drawFrame(graphics, Game.unitFrame, row[1] + 45, (row[2] + (row[6] / 2)) - 20, 0);

                GraphicsHelper.setClip(0, 0, 320, 240);
                break;
            case 7:
                Audio.drawElementText(graphics, x, ox, oy, row, QuestManager.getString(Game.unitNameId));
                break;
            case 26:
            case 27:
            case 28:
            case 29:
                // Elements 26 to 29 are drawn only while layer 2 is dirty. Element 34, the
                // no-selection hint (string 1062), is drawn only while nothing is selected.
                if (Audio.isLayerDirty(2)) {
                    Game.drawElement(graphics, x, ox, oy, row, flag);
                }
                break;
            case 34:
                if (Game.selectedRecipe == -1) {
                    Audio.drawElementText(graphics, x, ox, oy, row, QuestManager.getString(1062));
                }
                break;
            case 35:
            case 37:
            case 39:
                // Elements 35 to 44 show the selected recipe and wait for layer 1 and a selection.
                // Element 36 shows its name, and element 38 its duration, getInt(22) minutes times
                // 60000 milliseconds.
                if (Audio.isLayerDirty(1) && Game.selectedRecipe > -1) {
                    Game.drawElement(graphics, x, ox, oy, row, flag);
                }
                break;
            case 36:
                if (Audio.isLayerDirty(1) && Game.selectedRecipe > -1) {
                    Game.drawElementWithText(graphics, x, ox, oy, row, QuestManager.getString(Game.recipes[Game.selectedRecipe].getInt(2)), flag);
                }
                break;
            case 38:
                if (Audio.isLayerDirty(1) && Game.selectedRecipe > -1) {
                    Audio.drawElementText(graphics, x, ox, oy, row, Game.formatTime(Game.recipes[Game.selectedRecipe].getInt(22) * 60000, false, false, true));
                }
                break;
            case 40:
                if (Audio.isLayerDirty(1) && Game.selectedRecipe > -1) {
                    Game.drawElementWithText(graphics, x, ox, oy, row, QuestManager.getString(1063), flag);
                }
                break;
            case 41:
            case 42: {
                if (!Audio.isLayerDirty(1) || Game.selectedRecipe <= -1) {
                    break;
                }

                // Elements 41 and 42 show ingredient icons 0 and 1. A stat ingredient (type 0)
                // uses sprite 10 with the stat's frame, and an item uses its record's image and
                // frame. The element's properties are set before drawing, and a negative frame
                // draws nothing.
                int idx = id - 41;
                int action = Game.recipes[Game.selectedRecipe].getInt(25 + idx);
                if (action == -1) {
                    break;
                }

                int imgNo;
                int ii;
                if (action == 0) {
                    int id2 = Game.recipes[Game.selectedRecipe].getInt(28 + idx);

                    imgNo = 10;
                    ii = MenuRenderer.iconFrameFor(id2, true);
                } else {
                    SpriteData beInfo = Game.lookup(12, Game.recipes[Game.selectedRecipe].getRef(5 + idx));

                    imgNo = beInfo.getInt(3);
                    ii = beInfo.getInt(4);
                }

                if (ii > -1) {
                    Audio.setProperty(27, id, 5, imgNo);
                    Audio.setProperty(27, id, 7, ii);

                    Game.drawElement(graphics, x, ox, oy, row, flag);
                }
                break;
            }
            case 43:
            case 44: {
                if (!Audio.isLayerDirty(1) || Game.selectedRecipe <= -1) {
                    break;
                }

                // Elements 43 and 44 show ingredient counts as have/need, with "have" capped at
                // "need". For example, need 3 with 1 held shows 1 against 3. A need of 0 or less
                // draws nothing.
                int idx = id - 43;
                if (Game.recipes[Game.selectedRecipe].getInt(25 + idx) == -1) {
                    break;
                }

                int slotVal = Game.recipes[Game.selectedRecipe].getInt(31 + idx);
                if (slotVal > 0) {
                    int slotMaxVal = getSlotValue(idx) < slotVal ? getSlotValue(idx) : slotVal;

                    if (slotMaxVal < slotVal) {
                        Audio.setProperty(27, id, 8, 1);
                    } else {
                        Audio.setProperty(27, id, 8, 1);
                    }

                    Audio.drawElementText(graphics, x, ox, oy, row, formatPair(slotMaxVal, slotVal));
                }
                break;
            }
        }
    }

    static void initSoundStub(short[][] rows) {
        Audio.setProperty(35, 5, 11, 17415);
        Audio.commitLayout();
    }

    static boolean handleNoOpKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        return false;
    }

    /**
     * Per-frame credits scroll. The scroller advances 3 each frame, and pointer input is swallowed
     * whenever the canvas was updated.
     */
    static void updateHeaderFlags(int frames) {
        Game.creditsScroller.update(3);

        if (GameLoopCanvas.needsUpdate) {
            GameLoopCanvas.pointerAction = 0;
            RenderStateHelper.clearPointer();
        }

        int dx = 0;
        int dy = -2;

        // Text normally rises 2 pixels a frame. Keys 1 or 8 move the scroller back 6 and make it
        // rise 4. Keys 2 or 14 move it forward 6 and make it sink 2.
        if (DebugConsole.isKeyDown(1) || DebugConsole.isKeyDown(8)) {
            Game.creditsScroller.update(-6);
            dy <<= 1;
        } else if (DebugConsole.isKeyDown(2) || DebugConsole.isKeyDown(14)) {
            Game.creditsScroller.update(6);
            dy = -dy;
        }

        Game.creditsY += dy;

        // The credits restart once the text has gone further up than its height plus a screen, or
        // moved below its start. For example, start 272, height 328 and screen 240 restart below
        // -296.
        if (Game.creditsStartY - Game.creditsY > Game.creditsHeight + GraphicsHelper.screenHeight() || Game.creditsY > Game.creditsStartY) {
            Game.creditsY = Game.creditsStartY;
        }
    }

    /**
     * Inventory update: the strip scrolls by whole pages of two steps. For example, step 60 on
     * page 2 gives -240. A pending redraw marks layer 0, and layer 1 follows layer 0.
     */
    static void updateScrollX(short[][] rows, int dummy) {
        if (GameLoopCanvas.needsUpdate) {
            Game.inventoryTouchIndex = 0;
        }

        short areaX = rows[8][1];
        short areaY = rows[8][2];
        short areaW = rows[8][5];
        short areaH = rows[8][6];

        Game.inventoryScrollX = -(2 * Game.inventoryPageStep * Game.currentPage);

        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }

        if (Audio.isLayerDirty(0)) {
            Audio.setLayerDirty(1, true);
        }
    }

    /**
     * Recipe strip counterpart of updateScrollX. It scrolls two recipePageStep per page, and a
     * repainted background also marks layer 2.
     */
    static void updateScrollY(short[][] rows, int dummy) {
        short areaX = rows[9][1];
        short areaY = rows[9][2];
        short areaW = rows[9][5];
        short areaH = rows[9][6];

        Game.recipeScrollX = -(2 * Game.recipePageStep * Game.currentPage);

        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }

        if (Audio.isLayerDirty(0)) {
            Audio.setLayerDirty(1, true);
            Audio.setLayerDirty(2, true);
        }
    }

    /**
     * Keys for a billing choice screen. A released key 19 or back goes to screen 0, and fire
     * starts billing with message 37 and state 34.
     */
    static boolean handleEnterKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        if (DebugConsole.pressedKey() != -1 && DebugConsole.isKeyReleased(19)) {
            GameLogic.checkFlag(0);
            GameLogic.changeScreen(0);
            return true;
        }

        boolean activeX = false;
        int activeY = 0;
        boolean doAction = true;

        switch (Game.keyAction) {
            case 5:
                activeY = 3;
                activeX = true;
                break;
            case 6:
                activeY = 1;
                activeX = true;
                break;
        }

        // With no key, activeY stays 0 and row 0 is hit-tested as a pointer target.
        switch (activeY) {
            default:
                if (Audio.hitElement(x, y, ox, rows[activeY], index, true)) {
                    return true;
                }
                break;
            case 1:
                if (activeX) {
                    if (doAction) {
                        GameLogic.checkFlag(0);
                        GameLogic.changeScreen(0);
                    }
                    return true;
                }
                break;
            case 3:
                if (activeX) {
                    if (doAction) {
                        Audio.playSound(11, false);
                        GameController.startBilling();

                        showMessageForCode(37);
                        GameLogic.setNextState(34);
                    }
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Draws the currency shop rows outside the offer group. Elements 5 and 6 appear only with
     * online billing and visible offers. Elements 12 and 15 show stats 0 and 1.
     */
    static void drawSlotStub(Graphics paramGraphics, int x, int id, int ox, int oy, short[] row) {
        switch (id) {
            default:
                Audio.drawLayoutElement(paramGraphics, x, ox, oy, row);
                return;
            case 5:
            case 6:
                if (Config2.billingRestricted && !Game.offersVisible) {
                    return;
                }

                if (Game.onlineBilling) {
                    Audio.drawLayoutElement(paramGraphics, x, ox, oy, row);
                }
                return;
            case 12:
                Audio.drawElementText(paramGraphics, x, ox, oy, row, GameState.formatNumber(Game.stats[0]));
                return;
            case 15:
                Audio.drawElementText(paramGraphics, x, ox, oy, row, GameState.formatNumber(Game.stats[1]));
                return;
            case 9:
                // While restricted billing hides the offers, element 9 shows string 17452 wrapped
                // to the row width less 100 and centered in the row.
                if (Config2.billingRestricted && !Game.offersVisible) {
                    short x1 = row[1];
                    short y1 = row[2];
                    short w1 = row[5];
                    short h1 = row[6];

                    int textWidth = w1 - 100;
                    String cmdStr = QuestManager.getString(17452);
                    short[] metrics = Game.wrapText(cmdStr, Audio.fontSprite(0), 0, textWidth);

                    Game.sprites[Audio.fontSprite(0)].setPalette(0);
                    Game.sprites[Audio.fontSprite(0)].drawLines(paramGraphics, cmdStr, metrics, x1 + (w1 / 2), y1 + (h1 / 2), 0, 999, 3);
                }
                return;
        }
    }

    /**
     * The keypad's confirm element 18 shows only when no code place is empty. A pending redraw
     * marks layer 0, which marks layers 1 and 2.
     */
    static void updateSlotVisibility(short[][] rows) {
        boolean hide = false;

        for (int i = 0; i < Game.passwordDigits.length; i++) {
            if (Game.passwordDigits[i] == -1) {
                hide = true;
                break;
            }
        }

        if (hide) {
            Audio.setElementState(39, 18, 0);
        } else {
            Audio.setElementState(39, 18, 3);
        }

        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }

        if (Audio.isLayerDirty(0)) {
            Audio.setLayerDirty(1, true);
            Audio.setLayerDirty(2, true);
        }
    }

    /**
     * Only row 3 holds the credits. Its scroller is set up once from the wrapped text, then
     * painted every call. Every row, row 3 included, is then drawn as a plain element.
     */
    static void drawCreditsRow(Graphics graphics, int x, int id, int ox, int oy, short[] row, boolean flag) {
        switch (id) {
            default:
                break;
            case 3:
                Game.creditsLines = Game.sprites[Audio.fontSprite(0)].wrapLines(Game.creditsText, row[5], 0);

                Game.sprites[Audio.fontSprite(0)].setPalette(1);

                // The set-up flag is cleared after init, and handleDeleteKey sets it again when
                // the credits are left through key 19, so the next visit starts fresh.
                if (Game.creditsNeedsSetup) {
                    Game.creditsScroller.init(Game.creditsText, row[1], row[2], 20, row[5], row[6], Game.sprites[Audio.fontSprite(0)], true, true);

                    Game.creditsNeedsSetup = false;
                }

                Game.creditsScroller.paint(graphics);
                break;
        }

        Game.drawElement(graphics, x, ox, oy, row, flag);
    }

    static boolean handleBackKeyStub(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        GameState.handleBack();
        return false;
    }

    /**
     * Buys offer i. Online, it asks GameController for package i+1 in the selected currency and
     * waits in state 34. Offline, it notes price and payment for applyPurchase and goes to state
     * 32.
     */
    static void setCurrencyMode(int i) {
        Game.selectedOffer = i;

        if (Game.onlineBilling) {
            GameController.buyPackage(1 + i, Game.currencyType == 1 ? "Cash" : "Coin");

            if (Game.currencyType == 0) {
                Game.packagePrice = Game.coinOfferAmounts[i];
                Audio.playSound(14, false);
            } else {
                Game.packagePrice = Game.cashOfferAmounts[i];
                Audio.playSound(14, false);
            }

            if (Game.showBillingMode) {
                setPendingMessage(GameController.billingMode());
            }
            Game.flushState();
            showMessageForCode(37);
            GameLogic.setNextState(34);
        } else {
            int price = 0;
            int plusCash = 0;

            switch (Game.currencyType) {
                default:
                    break;
                case 0:
                    // Offline, coins (type 0) are paid with currency 1 at coinPrices[i] and cash
                    // with currency 0 at cashPrices[i]. applyPurchase deducts paymentAmount from
                    // paymentCurrency.
                    Game.packagePrice = Game.coinOfferAmounts[i];
                    Game.paymentCurrency = 1;
                    Game.paymentAmount = Game.coinPrices[i];
                    Audio.playSound(14, false);
                    break;
                case 1:
                    Game.packagePrice = Game.cashOfferAmounts[i];
                    Game.paymentCurrency = 0;
                    Game.paymentAmount = Game.cashPrices[i];
                    Audio.playSound(14, false);
                    break;
            }

            Game.flushState();
            showMessageForCode(40);
            GameLogic.setNextState(32);
        }
    }

    static boolean handleHelpMenuKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        GameState.handleHelp();
        return false;
    }

    /**
     * Keys for the building status panel. Back closes it, except in the tutorial when state 11 is
     * 32 and state 5 is 27 together. Instant buy (7) needs element 2 visible, and build (5) needs
     * every requirement met.
     */
    static boolean handleStoreKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        boolean activeX = false;
        int keyCode = -1;
        boolean momentum = true;

        GameState.handleStoreInput(x);

        if (Game.keyAction == 6) {
            keyCode = 6;
            if (Game.tutorialActive) {
                if (Game.tutorialState[11] != 32 || Game.tutorialState[5] != 27) {
                    activeX = true;
                }
            } else {
                activeX = true;
            }
        } else if (Game.keyAction == 7) {
            keyCode = 2;
            if (Audio.stateOf(32, 2) != 0) {
                activeX = true;
            }
        } else if (Game.keyAction == 5) {
            keyCode = 1;
            if (isAllRequirementsMet()) {
                activeX = true;
            }
        }

        switch (keyCode) {
            default:
                break;
            case 1:
                if (activeX) {
                    // Build plans item action 2 on the focused object and closes with sound.
                    if (momentum) {
                        QuestFlow.trackAction(x, keyCode);
                        Game.player.planItemAction(Game.focusedObject, 2);
                        closeMenu(true);
                    }

                    return true;
                }
                break;
            case 2:
                if (activeX) {
                    if (momentum) {
                        // Instant buy costs getInt(21) of stat 1. When that is more than the
                        // player has, the panel closes silently and the cash panel opens.
                        // Otherwise item action 3 is planned.
                        if (Game.focusedObject.template.getInt(21) > Game.stats[1]) {
                            closeMenu(false);
                            initCurrencyPanel(1);
                        } else {
                            QuestFlow.trackAction(x, keyCode);

                            Game.player.planItemAction(Game.focusedObject, 3);
                            closeMenu(true);
                        }
                    }
                    return true;
                }
                break;
            case 6:
                if (activeX) {
                    if (momentum) {
                        closeMenu(true);
                    }
                    return true;
                }
                break;
            case 22:
            case 23:
            case 24:
                if (Audio.hitElement(x, y, ox, rows[keyCode], index, true)) {
                    if (momentum) {
                        GameLogic.changeScreen(0);

                        Audio.playSound(11, false);
                        int slot = keyCode - 22;
                        if (Game.requiredStats[slot] == -1) {
                            Game.selectedUnit = Game.sourceUnits[slot];

                            GameLogic.checkFlag(2);
                            GameLogic.setNextState(12);

                            selectRecipe(Game.requiredItems[slot]);
                        }
                    }
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Prepares the area picker strip (menu 28): nothing pressed, no scroll, clip from row 4's box,
     * and half the frame height of row 8's image.
     */
    static void initHudLayout(short[][] rows) {
        Game.pressedArea = -1;
        Game.areaScrollX = 0;

        Game.areaClipLeft = rows[4][1];
        Game.areaClipRight = (Game.areaClipLeft + rows[4][5]);

        int ttlHeight = Game.sprites[rows[8][5]].frameHeight(rows[8][7]);
        Game.areaHalfHeight = ttlHeight >> 1;

        // The scroll limit is the strip width minus the column pitch times areaCount>>1, minus 10,
        // clamped to at most 0. For example, width 280, pitch 90 and 9 areas (4 columns) give -90.
        ttlHeight = rows[4][5] - (rows[12][1] - rows[6][1]) * (Game.areaCount >> 1);

        Game.areaScrollMin = ttlHeight - 10;
        if (Game.areaScrollMin > 0) {
            Game.areaScrollMin = 0;
        }

        Audio.commitLayout();

        // Pauses 50 ms after committing the layout, and any exception from the sleep is ignored.
        try {
            Thread.sleep(50);
        } catch (Exception e) {
        }

        Game.setRedrawAll(true);
        Game.cursors[14] = 0;
    }

    /**
     * Draws a list row's name (element 25) or info (element 26) from the current tab's parallel
     * arrays at position entry.
     */
    static void drawStatRow(Graphics graphics, int x, int index, int ox, int oy, short[][] rows, int id, int entry) {
        int[] nameList = null;
        int[] infoList = null;

        switch (Game.listTab) {
            default:
                break;
            case 0:
                nameList = Game.tab0Names;
                infoList = Game.tab0Infos;
                break;
            case 1:
                nameList = Game.tab1Names;
                infoList = Game.tab1Infos;
                break;
            case 2:
                nameList = Game.tab2Names;
                infoList = Game.tab2Infos;
                break;
            case 3:
                nameList = Game.tab3Names;
                infoList = Game.tab3Infos;
                break;
            case 4:
                nameList = Game.tab4Names;
                infoList = Game.tab4Infos;
                break;
        }

        int szText;
        // Offline, the tab 3 entry named 13382 is shown with strings 13384 and 13385 instead.
        boolean caBuilding = !Game.onlineBilling && Game.listTab == 3 && nameList[entry] == 13382;

        if (id == 25) {
            szText = caBuilding ? 13384 : nameList[entry];
        } else {
            szText = caBuilding ? 13385 : infoList[entry];
        }

        // Rows stack at the pitch between elements 23 and 27, shifted by the scroll's
        // contentOffset and clipped to the list band. For example, pitch 30 and row 4 with offset
        // -45 land at 75.
        int offsetY = (rows[27][2] - rows[23][2]) * index;

        GraphicsHelper.setClip(0, Game.clipTop, 320, Game.clipBottom - Game.clipTop);

        Audio.drawElementText(graphics, x, ox, oy + offsetY + Game.contentOffset, rows[id], QuestManager.getString(szText));
        GraphicsHelper.setClip(0, 0, 320, 240);
    }

    static void drawAllRowsB(Graphics graphics, int x, int y, int ox, short[][] rows) {
        if (null == rows) {
            return;
        }

        for (int i = 0; i < rows.length; i++) {
            noOpDraw(graphics, x, i, y, ox, rows[i]);
        }
    }

    /**
     * Selects the recipe that is the same object as itemData. Its image and frame go into preview
     * element 35, and the strip scrolls toward its column. When no recipe matches, nothing
     * changes.
     */
    static void selectRecipe(SpriteData itemData) {
        int i = 0;
        while (i < Game.recipeCount) {
            if (Game.recipes[i] != itemData) {
                i++;
                continue;
            }

            Game.selectedRecipe = i;
            Audio.setProperty(27, 35, 5, Game.recipes[i].getInt(3));
            Audio.setProperty(27, 35, 7, Game.recipes[i].getInt(4));

            // The scroll becomes the view width minus the column's start, clamped between
            // recipeScrollMin and 0. For example, width 240 and column width 80: recipe 7 (column
            // 3) gives 0, and recipe 9 (column 4) gives -80.
            int offsetX = Game.recipeColumnWidth * (i >> 1);
            Game.recipeScrollX = Game.recipeViewWidth - offsetX;

            if (Game.recipeScrollX < Game.recipeScrollMin) {
                Game.recipeScrollX = Game.recipeScrollMin;
            } else if (Game.recipeScrollX > 0) {
                Game.recipeScrollX = 0;
            }
            break;
        }
    }

    /**
     * Returns to screen 0. Sound plays only when asked and when the sound level is above 1: sound
     * 11 for fire keys 5 and 7, and 10 otherwise.
     */
    static void closeMenu(boolean playSound) {
        if (Game.selectedUnit != null) {
        }

        GameLogic.changeScreen(0);

        if ((playSound) && (Config2.soundLevel > 1)) {
            if ((Game.keyAction != 7) && (Game.keyAction != 5)) {
                Audio.playSound(10, false);
            } else {
                Audio.playSound(11, false);
            }
        }
    }

    static void initFooterStub(short[][] rows) {
        Audio.setProperty(35, 5, 11, 1112);
        Audio.commitLayout();

        Game.selectedMessage = -1;
    }

    /**
     * Paints the offer cards left to right from Game.offerStartX, one Game.offerWidth apart.
     * Offers without a label take no space. Nothing is drawn unless layer 1 is dirty, or while
     * restricted billing hides the offers.
     */
    static void drawSlotPanel(Graphics graphics, int x, int ox, int oy, short[][] rows) {
        if (!Audio.isLayerDirty(1)) {
            return;
        }

        if (Config2.billingRestricted && !Game.offersVisible) {
            return;
        }

        int xOffset = Game.offerStartX;
        int yOffset = 0;

        for (int i = 0; i < 4; i++) {
            if (GameController.isNotBlank(Game.priceLabels[i])) {
                int paymentFlag = 10;
                int expInfo = 9;
                switch (Game.currencyType) {
                    case 0:
                        Audio.setProperty(36, 3, 7, Game.coinOfferIcons[i]);
                        break;
                    case 1:
                        Audio.setProperty(36, 3, 7, Game.cashOfferIcons[i]);
                        if (!Game.onlineBilling) {
                            paymentFlag = 10;
                            expInfo = 9;
                        }
                        break;
                }

                // Affordability is checked in the paying currency, 1-currencyType. The selected
                // card uses frame 55, an affordable card 54 and an unaffordable card 86. Element 2
                // uses frame 9 or 11 to match.
                if (GameController.canAfford(Game.offerPrices[i], 1 - Game.currencyType)) {
                    if (Game.selectedOffer == i) {
                        Audio.setProperty(36, 0, 7, 55);
                    } else {
                        Audio.setProperty(36, 0, 7, 54);
                    }
                    Audio.setProperty(36, 2, 7, expInfo);
                } else {
                    if (Game.selectedOffer == i) {
                        Audio.setProperty(36, 0, 7, 55);
                    } else {
                        Audio.setProperty(36, 0, 7, 86);
                    }
                    Audio.setProperty(36, 2, 7, 11);
                }

                Audio.drawLayoutElement(graphics, x, ox + xOffset, oy + yOffset, rows[0]);
                Audio.drawLayoutElement(graphics, x, ox + xOffset, oy + yOffset, rows[2]);
                Audio.drawLayoutElement(graphics, x, ox + xOffset, oy + yOffset, rows[3]);

                Audio.fontSprite(rows[4][7]);
                short fontIndex = rows[4][8];

                // The amount shown on the card is the coin or cash offer amount in both billing
                // modes.
                if (Game.onlineBilling) {
                    switch (Game.currencyType) {
                        default:
                            break;
                        case 0:
                            Audio.drawElementText(graphics, x, ox + xOffset, oy + yOffset, rows[4], GameState.formatNumber(Game.coinOfferAmounts[i]));
                            break;
                        case 1:
                            Audio.drawElementText(graphics, x, ox + xOffset, oy + yOffset, rows[4], GameState.formatNumber(Game.cashOfferAmounts[i]));
                            break;
                    }
                } else {
                    switch (Game.currencyType) {
                        default:
                            break;
                        case 0:
                            Audio.drawElementText(graphics, x, ox + xOffset, oy + yOffset, rows[4], GameState.formatNumber(Game.coinOfferAmounts[i]));
                            break;
                        case 1:
                            Audio.drawElementText(graphics, x, ox + xOffset, oy + yOffset, rows[4], GameState.formatNumber(Game.cashOfferAmounts[i]));
                            break;
                    }
                }

                int labelY = Config.offerLabelY;
                int imgNo2 = Audio.fontSprite(1);
                short fontIndex2 = rows[2][8];

                Game.sprites[imgNo2].setPalette(fontIndex2);

                // Online, the price label text is used as given. Offline, the price is drawn as an
                // amount of the paying currency, so coin offers show a currency-1 price and cash
                // offers a currency-0 price.
                if (Game.onlineBilling) {
                    Game.sprites[imgNo2].drawString(graphics, Game.priceLabels[i], rows[2][1] + xOffset, rows[2][2] + labelY + yOffset + Config.offerLabelPadding, 3);
                } else {
                    int xxPos = rows[2][1] + xOffset + ox;
                    int yyPos = rows[2][2] + yOffset + oy;
                    switch (Game.currencyType) {
                        default:
                            break;
                        case 0:
                            Game.drawCurrencyAmount(1, Game.coinPrices[i], xxPos, yyPos - Config.priceOffsetY, false, imgNo2, fontIndex2, 3);
                            break;
                        case 1:
                            Game.drawCurrencyAmount(0, Game.cashPrices[i], xxPos, yyPos - Config.priceOffsetY, false, imgNo2, fontIndex2, 3);
                            break;
                    }
                }
                xOffset += Game.offerWidth;
            }
        }
    }

    static void refreshFlagsStub() {
        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }
    }

    /**
     * Keys for the sell panel. A released key 19 or back opens the main screen with sound. Key 7
     * sells the selected unit.
     */
    static boolean handleDismissKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        if (DebugConsole.pressedKey() != -1 && DebugConsole.isKeyReleased(19)) {
            openMainScreen(true);
            return true;
        }

        boolean activeX = false;
        int activeY = -1;
        boolean doAction = true;

        switch (Game.keyAction) {
            case 6:
                activeY = 4;
                activeX = true;
                break;
            case 7:
                activeY = 2;
                activeX = true;
                break;
        }

        // Drag flags are cleared on every call, whatever key arrived.
        Game.dragStarted = false;
        Game.dragMoved = false;

        switch (activeY) {
            default:
                break;
            case 2:
                if (activeX) {
                    // Selling plays sound 14, ticks the unit with 17, logs event 616, and adds
                    // Game.rewardValue coins with a floating amount at the unit. A message stays
                    // for 1000 ms after now.
                    if (doAction) {
                        Audio.playSound(14, false);
                        Game.selectedUnit.onTick(17);

                        Game.logItemEvent(616, Game.selectedUnit.template);
                        QuestFlow.trackPurchase(0, Game.rewardValue);
                        // the building's price (menu 33's) is paid in coins
                        QuestFlow.addResource(0, Game.rewardValue);

                        int color = Actor.iconFor(0, true);
                        Actor.createEffect(Game.selectedUnit.posX, Game.selectedUnit.posY, color, Game.rewardValue, Audio.fontSprite(0), 0, 3, 0, -30, 3);
                        Game.messageExpireTime = GameState.getTimestamp() + 1000L;
                        Game.messageShown = true;

                        if (Game.selectedUnit.isWorking()) {
                            Game.selectedUnit.stopWork();
                        }

                        // Units are released before destruction when of type 2, which also
                        // detaches the partner, or when in groups 175 or 167 or an overlay group.
                        // Type 2 units are destroyed without keeping their record. The selection
                        // is cleared and the main screen opens silently, since sound 14 already
                        // played.
                        if (Game.selectedUnit.template.type == 2) {
                            QuestManager.releaseUnit(Game.selectedUnit);

                            Game.selectedUnit.partner.setPairState(0);
                            Game.selectedUnit.setPartner(null);
                        } else if (Game.selectedUnit.template.matchesGroup(175)) {
                            QuestManager.releaseUnit(Game.selectedUnit);
                        } else if (Game.selectedUnit.template.matchesGroup(167)) {
                            QuestManager.releaseUnit(Game.selectedUnit);
                        } else if (Game.selectedUnit.template.matchesAnyGroup(Unit.overlayCodes)) {
                            QuestManager.releaseUnit(Game.selectedUnit);
                        }

                        boolean keepRecord = Game.selectedUnit.template.type != 2;
                        Game.selectedUnit.destroy(true, keepRecord);

                        Game.selectedUnit = null;

                        openMainScreen(false);
                    }
                    return true;
                }
                break;
            case 4:
                if (activeX) {
                    if (doAction) {
                        openMainScreen(true);
                    }
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Completes a purchase. Offline, it deducts the payment and records the sale; online,
     * GameLogic2 books it. The result then shows on menu 40 with frame 2 and text 1102 for coins,
     * or 17 and 1101 for cash.
     */
    static void applyPurchase(short[][] rows) {
        QuestFlow.trackPurchase(Game.currencyType, Game.packagePrice);

        if (!Game.onlineBilling) {
            Game.addCurrency(Game.paymentCurrency, -Game.paymentAmount, false);
            Game.recordOfflinePurchase(Game.currencyType, Game.selectedOffer, Game.paymentAmount, Game.packagePrice);
        } else {
            GameLogic2.purchaseOnline(Game.currencyType, Game.selectedOffer, Game.packagePrice);
        }

        Game.lastPurchaseCurrency = Game.currencyType;
        Game.lastPurchaseAmount = Game.packagePrice;

        Audio.setProperty(35, 5, 11, 1114);

        switch (Game.currencyType) {
            default:
                break;
            case 0:
                Audio.setProperty(40, 2, 7, 2);
                Audio.setProperty(40, 0, 11, 1102);
                break;
            case 1:
                Audio.setProperty(40, 2, 7, 17);
                Audio.setProperty(40, 0, 11, 1101);
                break;
        }

        GameController.setBillingDialog(true, false);
        Game.flushState();
        Audio.commitLayout();
    }

    static void setCurrencyType(int i) {
        Game.currencyType = i;
    }

    /**
     * Looks up where a missing item comes from. It returns true only when an idle producing unit
     * is found. An empty slot or an item already held in full returns false and leaves the slot's
     * source empty.
     */
    static boolean loadRewardSlot(int i) {
        if (Game.requiredItems[i] == null) {
            return false;
        }

        int idx = Game.inventoryIndexOf(Game.requiredItems[i]);
        if (idx > -1 && Game.inventoryCounts[idx] >= Game.requiredAmounts[i]) {
            return false;
        }

        // The item's getRef(4) names a table-8 record, and -1 means there is no source.
        int dataID = Game.requiredItems[i].getRef(4);
        if (dataID != -1) {
            Game.sourceItems[i] = Game.lookup(8, dataID);
        } else {
            Game.sourceItems[i] = null;
        }

        if (Game.sourceItems[i] != null) {
            Game.sourceUnits[i] = findSubscriptionOf(Game.sourceItems[i]);

            if (Game.sourceUnits[i] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Row 1 is the build button. Its frame and property 10 are refreshed from isAllRequirementsMet
     * before updating, so it enables as soon as the last requirement is met. Other rows just
     * update as menu 32 elements.
     */
    static void dispatchButtonState(int kind, short[] row, int index) {
        switch (kind) {
            default:
                Audio.updateElement(32, row, index);
                break;
            case 1:
                if (isAllRequirementsMet()) {
                    Game.setElementValue(row, 7, 0);
                    Game.setElementValue(row, 10, 1);
                } else {
                    Game.setElementValue(row, 7, 8);
                    Game.setElementValue(row, 10, 0);
                }

                Audio.updateElement(32, row, index);
                break;
        }
    }

    /**
     * Draws every row through drawInfoRow with the row's index as id; a null layout draws nothing.
     */
    static void drawAllButtons(Graphics graphics, int x, int y, int ox, short[][] rows) {
        if (null == rows) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            drawInfoRow(graphics, x, i, y, ox, rows[i]);
        }
    }

    /**
     * Fire closes the billing dialog with (false,true) and buys Game.selectedOffer. Back closes it
     * with (true,false) and goes to screen 0. Other keys report no hit.
     */
    static boolean handleQuitKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        switch (Game.keyAction) {
            case 5:
                GameController.setBillingDialog(false, true);
                setCurrencyMode(Game.selectedOffer);
                return true;
            case 6:
                GameController.setBillingDialog(true, false);
                GameLogic.checkFlag(0);
                GameLogic.changeScreen(0);
                return true;
            default:
                return false;
        }
    }

    /**
     * Area picker update: a canvas update drops any press. The strip scrolls by 180 minus
     * Config.areaPageMargin per page; with margin 20, page 2 gives -320.
     */
    static void updateSelectionFlags(short[][] rows, int dummy) {
        if (GameLoopCanvas.needsUpdate) {
            Game.pressedArea = -1;
        }

        short areaX = rows[4][1];
        short areaY = rows[4][2];
        short areaW = rows[4][5];
        short areaH = rows[4][6];

        Game.areaScrollX = -(Game.currentPage * (180 - Config.areaPageMargin));

        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }
        if (Audio.isLayerDirty(0)) {
            Audio.setLayerDirty(1, true);
        }
    }

    /**
     * Element 2 is drawn with string 99 in font 2, moved left by Config.buttonTextOffset, while
     * layer 0 is dirty. Elements 30 to 33 wait for layer 1.
     */
    static void drawSwitchCaseRow(Graphics paramGraphics, int x, int id, int ox, int oy, short[] row, boolean flag) {
        switch (id) {
            default:
                Game.drawElement(paramGraphics, x, ox, oy, row, flag);
                break;
            case 2:
                if (Audio.isLayerDirty(0)) {
                    Game.drawElement(paramGraphics, x, ox, oy, row, flag);
                    Game.sprites[Audio.fontSprite(2)].drawString(paramGraphics, QuestManager.getString(99), row[1] - Config.buttonTextOffset, row[2], 3);
                }
                break;
            case 30:
            case 31:
            case 32:
            case 33:
                if (Audio.isLayerDirty(1)) {
                    Game.drawElement(paramGraphics, x, ox, oy, row, flag);
                }
                break;
        }
    }

    /**
     * Keys for the main menu list. Up and down move Game.cursors[1] through moveCursor and step
     * once more past a hidden entry (2082 without the extra menu, 29 without social).
     * Game.menuCursor follows.
     */
    static boolean handleSelectBackKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        int startY = ox + Game.menuListY;
        boolean activeX = false;
        int activeY = 2;

        if (Game.keyAction != -1) {
            switch (Game.keyAction) {
                case 1:
                    Game.cursors[1] = GameState.moveCursor((byte) 1, (byte) 0, (byte) (Game.menuItems.length - 1), false, true);
                    if (!Game.extraMenuEnabled && Game.menuItems[Game.cursors[1]] == 2082) {
                        Game.cursors[1]--;
                    }
                    if (Game.menuItems[Game.cursors[1]] == 29 && !Features.isSocialEnabled()) {
                        Game.cursors[1]--;
                    }

                    Game.menuCursor = Game.cursors[1];
                    break;
                case 4:
                    Game.cursors[1] = GameState.moveCursor((byte) 1, (byte) 0, (byte) (Game.menuItems.length - 1), true, true);
                    if (Game.menuItems[Game.cursors[1]] == 29 && !Features.isSocialEnabled()) {
                        Game.cursors[1]++;
                    }
                    if (!Game.extraMenuEnabled && Game.menuItems[Game.cursors[1]] == 2082) {
                        Game.cursors[1]++;
                    }

                    Game.menuCursor = Game.cursors[1];
                    break;
                // Fire marks layer 1 and runs the entry. The highlight is kept only when the
                // cursor is on entry 0, and is otherwise set to -1.
                case 5:
                    Audio.setLayerDirty(1, true);
                    dispatchListAction(Game.cursors[1]);

                    if (Game.menuCursor == 0) {
                        setCursorIndex(0);
                        break;
                    }
                    setCursorIndex(-1);
                    break;
                case 6:
                    returnToMainMenu();
                    break;
                default:
                    break;
            }

            Game.screenDirty = true;
        }

        switch (activeY) {
            case 2:
                int itemY = startY;
                for (int i5 = 0; i5 < Game.menuItems.length; i5++) {
                    if (Features.isSocialEnabled() || Game.menuItems[i5] != 29) {
                        itemY += Game.menuItemHeight + Game.menuItemGap;
                    }
                }
                break;
            case 3:
                break;
            case 6:
                if (activeX) {
                    Audio.setLayerDirty(1, true);
                    if (flag) {
                        returnToMainMenu();
                    }
                    return true;
                }
                break;
            default:
                if (activeX) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Per-frame scroll of the tabbed list. The arrows move by the elapsed value over 8, so 80
     * moves 10. A drag puts the thumb under the pointer, less the thumb's top and the grab offset.
     */
    static void updateRowsScroll(short[][] rows, int dummy) {
        boolean needsSync = false;

        if (Game.scrollDirection == 1) {
            Game.scrollPos -= dummy >> 3;
            needsSync = true;
        } else if (Game.scrollDirection == 2) {
            Game.scrollPos += dummy >> 3;
            needsSync = true;
        } else if (Game.dragState == 1) {
            Game.scrollPos = (RenderStateHelper.pointerY() - Game.scrollThumbTop - Game.dragOffset);
            needsSync = true;
        }

        if (needsSync) {
            Audio.setLayerDirty(2, true);
        }

        // The position is kept within 0..scrollMax, the thumb's travel that initStatBars sets.
        if (Game.scrollPos > Game.scrollMax) {
            Game.scrollPos = Game.scrollMax;
        } else if (Game.scrollPos < 0) {
            Game.scrollPos = 0;
        }

        // Thumb travel becomes content offset through scrollRatio, a factor with 7 fraction bits.
        // For example, ratio 384 (3.0) and position 10 give -30.
        Game.contentOffset = (-Game.scrollPos * Game.scrollRatio) >> 7;

        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }

        if (Audio.isLayerDirty(0)) {
            Audio.setLayerDirty(1, true);
            Audio.setLayerDirty(2, true);
        }
    }

    /**
     * Per-frame update of the scrolling message box (menu 61). A canvas update resets the screen
     * but keeps both scroll offsets.
     */
    static void updateAllButtonsLegacy(short[][] rows, int dummy) {
        if (null == rows) {
            return;
        }

        if (Game.messageScrollable) {
            if (GameLoopCanvas.needsUpdate) {
                GameLoopCanvas.pointerAction = 0;
                RenderStateHelper.clearPointer();

                int savedX = Game.messageScrollX;
                int savedY = Game.messageScrollY;

                Audio.resetScreen(61);

                Game.messageScrollX = savedX;
                Game.messageScrollY = savedY;
            }

            int stepX = 0;
            int stepY = 0;

            // Keys 8 or 1 move the text 10 down and keys 14 or 2 move it 10 up. Without either,
            // scrolling is marked paused.
            if (!DebugConsole.isKeyDown(8) && !DebugConsole.isKeyDown(1)) {
                if (!DebugConsole.isKeyDown(14) && !DebugConsole.isKeyDown(2)) {
                    Game.scrollPaused = true;
                } else {
                    stepY = -10;
                }
            } else {
                stepY = 10;
            }

            if (stepY != 0 || stepX != 0) {
                Audio.setLayerDirty(1, true);
            }

            Game.messageScrollX += stepX;
            if (Game.messageScrollX < -Game.messageMaxScrollX) {
                Game.messageScrollX = -Game.messageMaxScrollX;
            } else if (Game.messageScrollX > 0) {
                Game.messageScrollX = 0;
            }

            Game.messageScrollY += stepY;

            // Vertical scroll stays within messageTop-messageMaxScrollY .. messageTop, and
            // horizontal within -messageMaxScrollX .. 0.
            if (Game.messageScrollY < Game.messageTop - Game.messageMaxScrollY) {
                Game.messageScrollY = Game.messageTop - Game.messageMaxScrollY;
            } else if (Game.messageScrollY > Game.messageTop) {
                Game.messageScrollY = Game.messageTop;
            }

            // Arrow 7 shows unless at the top and arrow 8 unless at the bottom. For example, top
            // 0, range 120 and Y -50 show both.
            int upState = Game.messageScrollY != Game.messageTop ? 3 : 0;
            int downState = Game.messageScrollY != Game.messageTop - Game.messageMaxScrollY ? 3 : 0;
            Game.scrollArrowsShown = upState == 3 || downState == 3;
            Audio.setElementState(61, 7, upState);
            Audio.setElementState(61, 8, downState);

            int leftState = Game.messageScrollX != 0 ? 3 : 0;
            int rightState = Game.messageScrollX != -Game.messageMaxScrollX ? 3 : 0;
        }

        for (int i = 0; i < rows.length; i++) {
            setFlagsFromCounts(i, rows[i], dummy);
        }

        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }

        if (Audio.isLayerDirty(0)) {
            Audio.setLayerDirty(1, true);
        }
    }

    /**
     * Switches to screen 2 after setting camera mode 0 and adding flag 1024; sound 10 plays only
     * when asked.
     */
    static void openMainScreen(boolean playSound) {
        GameLogic.setCameraMode(0);
        GameLogic.addFlags(1024);
        GameLogic.changeScreen(2);

        if (playSound)
        {
            Audio.playSound(10, false);
        }
    }

    /**
     * Passes every row to dispatchHiddenState, which updates it as a menu 33 element; a null
     * layout does nothing.
     */
    static void drawAllSlots(short[][] rows, int index) {
        if (null == rows) {
            return;
        }

        for (int i = 0; i < rows.length; i++) {
            dispatchHiddenState(i, rows[i], index);
        }
    }

    /**
     * Runs the main-menu entry at list position index by its id. Ids 26, 27 and 34 switch state.
     * 29 and 2082 open the social menu, and 2085 opens dialog 3.
     */
    static void dispatchListAction(int index) {
        int id = Game.menuItems[index];
        switch (id) {
            case 26:
                GameLogic.setNextState(11);
                break;
            case 27:
                GameLogic.setNextState(30);
                break;
            case 29:
                Game.resetInput();
                Audio.openMenu(24, true);
                MenuScreen.openSocial(false);
                break;
            case 34:
                GameLogic.setNextState(8);
                break;
            // Entry 91 plays sound 12, waits one second and opens the external link. It skips the
            // closing reset and sound below because its sound has already played.
            case 91:
                Audio.playSound(12, false);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                ByteUtil.openLink(MenuScreen.externalLink());
                break;
            case 2082:
                Audio.setLayerDirty(1, true);
                MenuScreen.openSocial(true);
                break;
            case 2085:
                MenuScreen.setDialogType(3);
                GameLogic.checkFlag(2);
                GameLogic.setNextState(23);
                break;
            default:
                break;
        }

        if (id != 91) {
            Game.resetInput();
            Audio.playSound(12, false);
        }
    }

    static void flushDirtyFlagsC() {
        if (Game.screenDirty || GameLoopCanvas.needsUpdate) {
            Audio.setLayerDirty(0, true);
        }
    }

    /**
     * Leaving the credits: a released key 19 resets input, plays sound 10, goes to state 9 and
     * resets the scroller for next time. Back goes to state 9 without resetting the scroller.
     */
    static boolean handleDeleteKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        if (DebugConsole.pressedKey() != -1 && DebugConsole.isKeyReleased(19)) {
            Game.resetInput();

            Audio.playSound(10, false);
            GameLogic.setNextState(9);

            Game.creditsScroller.reset();
            Game.creditsNeedsSetup = true;

            return true;
        }

        switch (Game.keyAction) {
            default:
                return false;
            case 6:
                boolean activeFlag = true;
                GameLogic.setNextState(9);
                return true;
        }
    }

    /**
     * Prepares the inventory strip (menu 31) with nothing touched, no scroll and no drag. The clip
     * comes from row 8's box.
     */
    static void initHudLayoutB(short[][] rows) {
        Game.inventoryTouchIndex = -1;
        Game.inventoryLastIndex = -1;
        Game.inventoryRowCount = 10;

        Game.inventoryScrollX = 0;

        Game.inventoryClipLeft = rows[8][1];
        Game.inventoryClipRight = (Game.inventoryClipLeft + rows[8][5]);

        Game.inventoryTop = rows[2][2];
        Game.inventoryHeight = rows[2][6];

        // The scroll limit is first computed for 10 cells (5 columns) and clamped to at most 0.
        // For example, width 200 and pitch 50 give -55. drawBuyList recomputes it once the real
        // cell count differs.
        Game.inventoryScrollMin = rows[8][5] - (rows[16][1] - rows[11][1]) * (Game.inventoryRowCount >> 1) - 5;
        if (Game.inventoryScrollMin > 0) {
            Game.inventoryScrollMin = 0;
        }

        Game.inventoryDragging = false;
        Game.inventoryDragOffset = 0;

        Audio.commitLayout();
        Game.cursors[3] = 0;

        Game.inventoryLastIndex = 0;
        Game.inventoryTouchIndex = 0;
    }

    // The inventory's keys (menu 31): its goods stand two to a column as drawBuyList draws them, the one under
    // Game.cursors[3] framed: up and down go to the other of its column, left and right a column over; fire asks
    // to sell the one under the cursor (state 20: the sale's confirmation, menu 30, which sells
    // Game.inventoryItems[Game.sellIndex]); back closes the inventory.
    static boolean handleInventoryKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        // picked becomes the inventory index of the cell under Game.cursors[3], counting only
        // present items with a positive count, as drawBuyList does. count ends as the number of
        // such cells.
        int count = 0;
        int picked = -1;
        for (int idx = 0; idx < Game.inventoryItems.length; idx++) {
            if (Game.inventoryItems[idx] != null && Game.inventoryCounts[idx] > 0 && count++ == Game.cursors[3]) {
                picked = idx;
            }
        }
        int step = 0;
        switch (Game.keyAction) {
            case 1:
            case 4:
                // Up and down switch within the column: an even cell steps +1 and an odd cell -1.
                // Cell 4 goes to 5 and back.
                step = (Game.cursors[3] & 1) == 0 ? 1 : -1;
                break;
            case 2:
                step = -2;
                break;
            case 3:
                step = 2;
                break;
            case 5:
                // Fire only asks to sell when a real item is under the cursor, but it reports the
                // key as handled either way.
                if (picked >= 0) {
                    Game.sellIndex = picked;
                    GameLogic.setNextState(20);
                }
                return true;
            case 6:
                Audio.playSound(10, false);
                GameLogic.checkFlag(0);
                return true;
            default:
                return false;
        }
        // A move that would leave 0..count-1 is ignored. For example, with 5 items, down on cell 4
        // would reach 5 and stays.
        if (Game.cursors[3] + step >= 0 && Game.cursors[3] + step < count) {
            Game.cursors[3] += step;
            Audio.setAllDirty();
        }
        return true;
    }

    /**
     * Sets the tab highlights and the scrollbar for the current tab. The active tab element uses
     * frame 79 and the others 85.
     */
    static void initStatBars(short[][] rows) {
        Game.contentOffset = 0;
        Game.dragOffset = 0;

        for (int i = 0; i < 5; i++) {
            if (Game.listTab == i) {
                Audio.setProperty(26, 6 + i, 7, 79);
            } else {
                Audio.setProperty(26, 6 + i, 7, 85);
            }
        }

        short viewH = rows[18][6];
        // overflow is how far the list runs past the view: the row pitch times the row count, less
        // the view height. For example, pitch 30, 10 rows and view 150 give 150.
        int overflow = (rows[27][2] - rows[23][2]) * getActiveListSize() - viewH + 0;

        // The thumb takes the view's share of the track: track times view over content. In the
        // example, a 140 track gives 140*150/300 = 70. It is written back into row 21's height so
        // the drawn thumb matches.
        Game.thumbHeight = rows[20][6] * viewH / (viewH + overflow);
        rows[21][6] = (short) Game.thumbHeight;

        int track = rows[20][6] - Game.thumbHeight;
        Game.scrollRatio = (overflow << Config2.fixedShift) / track << 7 + (1 << Config2.fixedShift - 1) >> Config2.fixedShift;

        // The scroll position is measured in thumb travel, the track minus the thumb, so 70 in the
        // example.
        Game.scrollMax = track;
    }

    /**
     * Draws an area card element centered on its x. Its horizontal clip is narrowed to the visible
     * part of the strip, and it is skipped when wholly outside.
     */
    static void drawThumbnail(Graphics graphics, int x, int index, int ox, int oy, short[][] rows, int id, boolean flag, boolean flag2) {
        int xOffsetAll = (rows[12][1] - rows[6][1]) * (index >> 1);
        int prevX = Game.sprites[rows[id][5]].frameWidth(rows[id][7]);
        int thumbX = rows[id][1] + xOffsetAll - (prevX >> 1) + Game.areaScrollX;
        if (thumbX < Game.areaClipLeft) {
            if (thumbX + prevX < Game.areaClipLeft) {
                return;
            }

            prevX += thumbX - Game.areaClipLeft;
            thumbX = Game.areaClipLeft;
        } else if (thumbX + prevX > Game.areaClipRight) {
            if (thumbX > Game.areaClipRight) {
                return;
            }

            prevX = Game.areaClipRight - thumbX;
        }

        GraphicsHelper.setClip(thumbX, 0, prevX, 240);
        Game.drawElement(graphics, x, ox + xOffsetAll + Game.areaScrollX, oy, rows[id], flag2);

        // When flag is set, a label is drawn above the element: string 15368 for row 0, or
        // Game.slotText for the others, raised by Config.areaLabelOffset.
        if (flag) {
            String txt;

            if (index == 0) {
                txt = QuestManager.getString(15368);
            } else {
                txt = Game.slotText[index - 1];
            }

            Game.sprites[Audio.fontSprite(1)].drawString(graphics, txt, rows[id][1] + ox + xOffsetAll + Game.areaScrollX, rows[id][2] + oy - Config.areaLabelOffset, 3);
        }

        GraphicsHelper.setClip(0, 0, 320, 240);
    }

    /**
     * Draws one list element at its row, clipped to the list band. Element 24 first takes the
     * entry's image and frame.
     */
    static void drawStatRowWithArray(Graphics graphics, int x, int index, int ox, int oy, short[][] rows, int id, int[] icon) {
        if (id == 24) {
            Audio.setProperty(26, id, 5, icon[0]);
            Audio.setProperty(26, id, 7, icon[1]);
        }

        int offsetY = (rows[27][2] - rows[23][2]) * index;

        GraphicsHelper.setClip(0, Game.clipTop, 320, Game.clipBottom - Game.clipTop);

        Audio.drawLayoutElement(graphics, x, ox, oy + offsetY + Game.contentOffset, rows[id]);
        GraphicsHelper.setClip(0, 0, 320, 240);
    }

    /**
     * Formats two numbers into string 1070 as its two parameters, for the have/need counters.
     */
    static String formatPair(int current, int maximum) {
        String[] args = new String[2];
        args[0] = GameState.formatNumber(current);
        args[1] = GameState.formatNumber(maximum);

        return GameLoopCanvas.formatArgs(QuestManager.getString(1070), args);
    }

    /**
     * Draws an inventory text at its column, with the pitch from element id to id+5. The clip is
     * narrowed to the strip and the text is skipped when wholly outside.
     */
    static void drawTextRow(Graphics graphics, int x, int index, int ox, int oy, short[][] rows, int id, String szItemName) {
        int xOffsetAll = (rows[id + 5][1] - rows[id][1]) * (index >> 1);
        int prevX = rows[id][5];
        int thumbX = rows[id][1] + xOffsetAll + Game.inventoryScrollX;

        if (thumbX < Game.inventoryClipLeft) {
            if (thumbX + prevX < Game.inventoryClipLeft) {
                return;
            }

            prevX += thumbX - Game.inventoryClipLeft;
            thumbX = Game.inventoryClipLeft;
        } else if (thumbX + prevX > Game.inventoryClipRight) {
            if (thumbX > Game.inventoryClipRight) {
                return;
            }

            prevX = Game.inventoryClipRight - thumbX;
        }

        GraphicsHelper.setClip(thumbX, 0, prevX, 240);
        Audio.drawElementText(graphics, x, ox + xOffsetAll + Game.inventoryScrollX, oy, rows[id], szItemName);
        GraphicsHelper.setClip(0, 0, 320, 240);
    }

    static void drawListLayout(Graphics graphics, int x, int ox, int oy, short[][] rows) {
        Game.drawLayerRaw(graphics, x, ox, oy, rows, false);
    }

    /**
     * Elements 5 and 16 fill their boxes. Elements 6 to 15 are drawn only while layer 1 is dirty.
     * Element 21, the scroll thumb, is drawn moved down by Game.scrollPos.
     */
    static void drawSwitchCase(Graphics graphics, int x, int id, int ox, int oy, short[] row, boolean flag) {
        switch (id) {
            default:
                Game.drawElement(graphics, x, ox, oy, row, flag);
                return;
            case 5:
            case 16:
                GameLoopCanvas.fillRectClipped(graphics, row[1], row[2], row[5], row[6]);
                return;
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
                if (!Audio.isLayerDirty(1)) {
                    return;
                }
                Game.drawElement(graphics, x, ox, oy, row, flag);
                return;
            case 21:
                Audio.drawScrollThumb(graphics, x, ox, oy + Game.scrollPos, row);
                return;
        }
    }

    /**
     * A two-choice dialog on menu x. Left or right toggles the choice. Fire on choice 0 shows
     * message 39 and goes to state 33, and on choice 1 starts billing and goes to state 34. Back
     * goes to screen 0.
     */
    static boolean handleSwitchActionFlag(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        switch (Game.keyAction) {
            default:
                break;
            case 2:
            case 3:
                if (--Game.optionCursor < 0) {
                    Game.optionCursor = 1;
                }
                break;
            case 5:
                if (Game.optionCursor == 0) {
                    showMessageForCode(39);
                    GameLogic.setNextState(33);
                } else {
                    GameController.startBilling();

                    showMessageForCode(37);
                    GameLogic.setNextState(34);
                }
                return true;
            case 6:
                GameLogic.checkFlag(0);
                GameLogic.changeScreen(0);
                return true;
        }

        // The current choice is marked with property 11 on element 1 or element 3.
        if (Game.optionCursor == 0) {
            Audio.setProperty(x, 1, 11, 1);
            Audio.setProperty(x, 3, 11, 0);
        } else {
            Audio.setProperty(x, 1, 11, 0);
            Audio.setProperty(x, 3, 11, 1);
        }

        return false;
    }

    /**
     * Returns the first unit for this template that is not null, is active and is in state 0;
     * otherwise null, which a null template also gives.
     */
    static Unit findSubscriptionOf(SpriteData paramBeInfo) {
        if (paramBeInfo != null) {
            Unit[] netUnits = QuestFlow.unitsOf(paramBeInfo);

            for (int idx = 0; idx < netUnits.length; idx++) {
                if ((netUnits[idx] != null) && (GameState.isActive(netUnits[idx])) && (netUnits[idx].state == 0)) {
                    return netUnits[idx];
                }
            }
        }
        return null;
    }

    /**
     * Opens the password keypad with element 16 set to frame 8 and property 10 at 0, and an empty
     * code. The currency captions go on menu 39, and also on menu 35 when the billing state is 2
     * or 8.
     */
    static void initPasswordScreen(short[][] rows) {
        Audio.setProperty(39, 16, 7, 8);
        Game.setElementValue(rows[16], 10, 0);
        resetSlots();
        Audio.setProperty(39, 38, 5, 87);
        Audio.setProperty(39, 38, 7, 1);

        switch (Game.currencyType) {
            default:
                break;
            case 0:
                Audio.setProperty(39, 37, 11, 1092);
                if ((Game.billingState == 2) || (Game.billingState == 8)) {
                    Audio.setProperty(35, 4, 11, 1092);
                }
                break;
            case 1:
                Audio.setProperty(39, 37, 11, 1095);
                if ((Game.billingState == 2) || (Game.billingState == 8)) {
                    Audio.setProperty(35, 4, 11, 1095);
                }
                break;
        }

        Audio.commitLayout();
        Game.optionCursor = 0;
    }

    static void noOpDraw(Graphics graphics, int x, int id, int ox, int oy, short[] row) {
    }

    /**
     * Fire clears the next state to -1, raises flag 0 and goes to screen 0 with sound 10. Other
     * keys report no hit.
     */
    static boolean handleBackKey(int x, int y, int ox, short[][] rows, int index, boolean flag) {
        boolean activeX = false;
        int activeY = -1;
        boolean doAction = true;

        switch (Game.keyAction) {
            case 5:
                activeY = 4;
                activeX = true;
                break;
            default:
                break;
        }

        switch (activeY) {
            case 4:
                if (activeX) {
                    if (doAction) {
                        Audio.playSound(10, false);
                        GameLogic.setNextState(-1);
                        GameLogic.checkFlag(0);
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

    static void drawStoreLayout(Graphics graphics, int x, int ox, int oy, short[][] rows) {
        Game.drawLayerRaw(graphics, x, ox, oy, rows, false);
    }

    /**
     * Draws a recipe card element centered on its x at column row>>1 of the recipe strip, and
     * skips it when wholly outside. With flag set, the frame is drawn through drawFrameClipped at
     * the visible width prevX; otherwise it is drawn as a plain element.
     */
    static void drawRowIndexed(Graphics graphics, int x, int row, int ox, int oy, short[][] rows, int id, boolean flag, boolean flag2) {
        int xOffsetAll = (rows[id + 4][1] - rows[id][1]) * (row >> 1);

        int width = Game.sprites[rows[id][5]].frameWidth(rows[id][7]);
        int prevX = width;
        int x1 = rows[id][1] + xOffsetAll - (prevX >> 1) + Game.recipeScrollX;
        if (x1 < Game.recipeClipLeft) {
            if (x1 + prevX < Game.recipeClipLeft) {
                return;
            }
            prevX += x1 - Game.recipeClipLeft;
        } else if (x1 + prevX > Game.recipeClipRight) {
            if (x1 > Game.recipeClipRight) {
                return;
            }
            prevX = Game.recipeClipRight - x1;
        }

        GraphicsHelper.setClip(Game.recipeClipX, Game.recipeClipY, Game.recipeClipW, Game.recipeClipH);
        if (flag) {
            ClipState cs = Game.sprites[rows[id][5]];
            int imgHeight = Game.sprites[rows[id][5]].frameHeight(rows[id][7]);

            Game.drawFrameClipped(graphics, cs, rows[id][7], rows[id][1] - (width >> 1) + ox + xOffsetAll + Game.recipeScrollX, rows[id][2] - (imgHeight >> 1) + oy, prevX, imgHeight, false, true);
        } else {
            Game.drawElement(graphics, x, ox + xOffsetAll + Game.recipeScrollX, oy, rows[id], flag2);
        }
        GraphicsHelper.setClip(0, 0, 320, 240);
    }

}
