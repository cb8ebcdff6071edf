/*
 * Tests the town's world on a 12 by 12 tile grid, working straight on the shared static state of
 * Game, Unit, GameLogic and QuestManager. The class setup starts the emulator, seeds the random
 * numbers, runs loading stages and requests four sprite sheets. Before each test, town() resets
 * that state, builds the collision map and writes a building template into table 0 through
 * table(), which encodes rows as pack bytes and reads them back. Helpers turn tile columns and
 * rows into screen positions and back, so tests place actors and check them in tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The town's world: building placement, walking heroes, quests, timed builds and monsters. */
public class WorldTest {
    /**
     * Width and height of the grid in tiles, given to both buildCollisionMap and fillMapBits.
     */
    static final int SIZE = 12;

    @BeforeClass
    public static void device() throws Exception {
        Emulator.start();
        // A fixed seed makes every run draw the same random numbers.
        DebugConsole.seedRandom(8);
        // the loading stages of the math tables, the system and the gameplay menus
        for (int stage : new int[] {207, 104, 210, 310}) GameController.loadStage(stage);
        // Sheet 20 is the test building's, 83 the sheet given to the player and heroes, and 94 is
        // passed to fillMapBits; executeSpriteRequests then carries out what this loop requested.
        for (int id : new int[] {20, 83, 94, 107}) GameState.drawSpriteAt(id, 1, 0x08);
        GameState.executeSpriteRequests();
    }

    // A table of pack "/13" as GameController.readTemplateEntry reads it; a row: id, then fields, then links.
    static SpriteData[] table(int table, int fields, int links, int[][] rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Packs.le(out, rows.length, 4);
        for (int[] row : rows) {
            Packs.le(out, 1, 2);
            out.write('r');
            // A short row is padded: a missing field gets 0 and a missing link gets -1, so the
            // house row of 36 values (id and 35 fields) gets all 4 links as -1.
            for (int i = 0; i < 1 + fields + links; i++) Packs.le(out, i < row.length ? row[i] : i > fields ? -1 : 0, 4);
        }
        // Registering the parsed records under their table number is what lets Unit.createAt find
        // template 4 in table 0 or 167 in table 5.
        SpriteData[] records = Game.readTable(out.toByteArray(), rows.length, table, fields, links);
        QuestFlow.setTable(table, records);
        return records;
    }

    // A town of SIZE x SIZE tiles as loading stage 309 sets it up; tiles from column or row 10 on lie
    // outside the map's bounds.
    @Before
    public void town() {
        Game.currentMap = 1;
        Game.gameMode = -1;
        Game.touchLocked = false;
        Game.tileWidth = 36;
        Game.tileHeight = 18;
        Game.originX = Game.boundsX1 = Game.boundsX2 = 216;
        Game.originY = Game.boundsY1 = 0;
        Game.boundsY2 = GameLogic.tileToScreenY(10, 10);
        // Ids, units, selection, effects and paths are static, so each is cleared here or it would
        // leak from the previous test.
        Actor.resetIdCounter();
        Unit.resetAll();
        Unit.resetTemplates();
        GameLogic.resetSelection();
        GameLogic.resetEffects();
        GameLogic.resetPaths();
        GameLogic.resetMap();
        // its tiles lie in the home town's area 0, open here as a saved game's opened areas are
        Game.setTileUnlocked(0, true);
        QuestManager.resetSlotQueue();
        QuestManager.initTileTables();
        // The collision grid marks tiles outside the bounds with bit 4, which the moved-building
        // test checks at (10, 3) against (9, 9).
        QuestManager.buildCollisionMap(SIZE, SIZE, 0, null);
        GameLogic.initPaths();
        // Fresh arrays start every stat at zero; the first three stats are capped at 999, the rest
        // at 99.
        Game.stats = new int[9];
        Game.statLimits = new int[] {999, 999, 999, 99, 99, 99, 99, 99, 99};
        Game.statusValues = new int[2];
        Game.bonusValues = new int[3];
        Game.inventoryItems = new SpriteData[8];
        Game.inventoryCounts = new int[8];
        QuestFlow.initTables();
        // a building of 2 x 2 tiles (f12/f13), sheet 20 frame 0 (f3/f4, no animation f5), 3 build minutes (f25), price 5 cash (f21); a delivery costs
        // 4 (f26) of balance 3 (f25), the next takes 5 minutes (f28)
        int[] house = new int[36];
        // Index 0 holds the id 4 that build() passes to Unit.createAt, so field n sits at index 1
        // + n.
        house[0] = 4;
        house[1 + 3] = 20;
        house[1 + 5] = -1;
        house[1 + 12] = house[1 + 13] = 2;
        house[1 + 14] = 1;
        house[1 + 21] = 5;
        house[1 + 25] = 3;
        house[1 + 26] = 4;
        house[1 + 28] = 5;
        table(0, 35, 4, new int[][] {house});
        // The player stands at tile (0, 9) with the same sprite values as a hero but type 0.
        Game.player = new MobileEntity(Actor.nextId(), 0, GameLogic.tileToScreenX(0, 9), GameLogic.tileToScreenY(0, 9), new int[] {83, -1, 1, 0, -1, 0});
    }

    /**
     * Creates a building from template 4 of table 0 with the given state, its screen position
     * taken from the tile.
     */
    static Unit build(int col, int row, int state, boolean held) {
        return Unit.createAt(Actor.nextId(), GameLogic.tileToScreenX(col, row), GameLogic.tileToScreenY(col, row), 0, 4, state, held);
    }

    static void moveTo(Actor a, int col, int row) {
        a.setPosition(GameLogic.tileToScreenX(col, row), GameLogic.tileToScreenY(col, row));
    }

    @Test
    public void aBuildingTakesFreeTilesAndIsRefusedOnTakenOnes() {
        // The 2 x 2 house at (2, 2) covers columns and rows 2 and 3, so (3, 3) carries bit 2 and
        // (4, 3) does not.
        Unit house = build(2, 2, -1, false);
        assertTrue(QuestManager.hasCollisionFlag(3, 3, 2));
        assertFalse(QuestManager.hasCollisionFlag(4, 3, 2));
        // At (3, 3) the second building overlaps the first, so placing is refused; at (5, 2) it
        // covers free columns 5 and 6.
        Unit held = build(3, 3, -1, true);
        assertFalse(Town.canPlace(held));
        assertEquals(4, held.overlayIndex(true));
        moveTo(held, 5, 2);
        assertTrue(Town.canPlace(held));
        assertEquals(2, held.overlayIndex(true));
    }

    static MobileEntity hero(int col, int row) {
        return new MobileEntity(Actor.nextId(), 1, GameLogic.tileToScreenX(col, row), GameLogic.tileToScreenY(col, row), new int[] {83, -1, 1, 0, -1, 0});
    }

    /**
     * Inverse of tileToScreenX and tileToScreenY, so a tile's own screen position maps back to the
     * same column and row.
     */
    static int col(Actor a) {
        return GameLogic.screenToTileCol(a.posX, a.posY);
    }

    static int row(Actor a) {
        return GameLogic.screenToRow(a.posX, a.posY);
    }

    @Test
    public void aHeroWalksTheFoundPathToItsTargetAndActsOnIt() {
        // buildings (bit 2) down column 4 but for its last open row, 9
        Town.placeTiles(4, 0, 1, 9, 2);
        // Column 4 is built from row 0 through 8, so the hero at (1, 1) must pass the house at (6,
        // 2) through row 9.
        Unit house = build(6, 2, -1, false);
        MobileEntity hero = hero(1, 1);
        hero.planItemAction(house, 0);
        int[] action = house.owner;
        assertEquals(9, action[1]);
        hero.queueAction(action);
        // the shortest way (A*, corners of buildings not cut): 15 steps through the gap
        assertEquals(16, GameState.assets[hero.routeId].length);
        boolean gap = false;
        // At most 400 ticks of 50 ms; each tick the hero must stand on neither a built (2) nor an
        // outer (4) tile, and gap records reaching (4, 9).
        for (int i = 0; i < 400 && hero.hasQueuedAction(); i++) {
            hero.tick(50);
            assertFalse(QuestManager.hasCollisionFlag(col(hero), row(hero), 2 | 4));
            gap |= col(hero) == 4 && row(hero) == 9;
        }
        assertTrue(gap);
        assertFalse(hero.hasQueuedAction());
        assertEquals(action[2], col(hero));
        assertEquals(action[3], row(hero));
        // The hero's final tile has a built tile within the 3 x 3 square around it, and the
        // house's state becomes 0.
        assertTrue(Game.isAreaBlocked(action[2] - 1, action[3] - 1, 3, 3, 2));
        assertSame(hero, Town.ownerOf(action));
        assertEquals(0, house.state);
    }

    @Test
    public void aPlacedBuildingDrawsItsFrameAtItsPlaceOnTheGroundLayer() {
        Unit house = build(2, 2, 0, false);
        // Releasing layer 0 first drops any layer an earlier test left, then an 80 x 80 layer is
        // scrolled so the house sits 40 pixels in.
        Pauser.release(0);
        Pauser.createLayer(0, 1, 1, 80, 80, 0);
        Pauser.scrollTo(0, house.posX - 40, house.posY - 40);
        Pauser.refresh(0);
        house.render(true);
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(80, 80);
        Pauser.draw(screen.getGraphics(), 0);
        int[] rgb = new int[1];
        // Pixel (45, 45) must show colour 1 of sheet 20's first palette; alpha is masked out on
        // both sides.
        screen.getRGB(rgb, 0, 1, 45, 45, 1, 1);
        assertEquals(Game.sprites[20].palettes[0][1] & 0xffffff, rgb[0] & 0xffffff);
    }

    @Test
    public void aTimedBuildFinishesWhenItsTimeHasPassed() {
        Unit house = build(2, 2, 13000, false);
        assertTrue(house.isBusy());
        // A 100 ms tick is far short of the 3 build minutes, so the state stays 13000.
        Actor.tickEach(Game.objects, 100);
        assertEquals(13000, house.state);
        // Pushing the timer back by a whole build duration lets the next tick finish the build,
        // leaving state 2.
        house.timer -= GameState.buildDuration(house.template);
        Actor.tickEach(Game.objects, 100);
        assertFalse(house.isBusy());
        assertEquals(2, house.state);
    }

    // Quests 214..219 (table 10, 17 fields, 7 links): 214 has no conditions (type 9), pays 50 coins (f8) and
    // 10 experience (f10), its objective (link 3) is 1272; the others wait for quest 214 (condition type 0,
    // link 1). Objective 1272 (table 11): two events of type 15 (f2, f3) on a record of table 0 (trigger f7
    // 0, category f8).
    static void quests() {
        int[][] rows = new int[6][];
        for (int i = 0; i < 6; i++) {
            rows[i] = new int[] {214 + i, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 214, -1, -1, -1, -1, -1};
        }
        rows[0][1 + 3] = rows[0][1 + 5] = 9;
        rows[0][1 + 8] = 50;
        rows[0][1 + 10] = 10;
        // Clearing link 1 stops quest 214 from waiting on itself, so only 215 to 219 wait.
        rows[0][1 + 17 + 1] = -1;
        rows[0][1 + 17 + 3] = 1272;
        table(10, 17, 7, rows);
        table(11, 9, 1, new int[][] {{1272, 0, 0, 15, 2, 0, 0, 0, 0, 0, -1}});
        GameState.initState = 0;
        QuestManager.initQuestSystem();
        QuestManager.checkQuestCompletion(0);
    }

    @Test
    public void aQuestObjectiveCompletesOnItsEventAndPaysItsReward() {
        // One level threshold of 1000, well above the 10 experience this quest pays.
        Game.levelThresholds = new int[] {1000};
        quests();
        int slot = QuestManager.findQuestSlot(214);
        assertEquals(0, QuestManager.getQuestState(215));
        assertEquals(1, GameState.groupCount);
        assertEquals(slot, GameState.currentQuest);
        QuestManager.startCurrentQuest(false);
        assertEquals(4, GameState.questRecords[slot][1]);
        Unit house = build(2, 2, -1, false);
        // Event 14 does not match the objective's type 15, so its count stays 0; the second
        // type-15 event reaches the objective's two and moves the quest from record state 4 to 5.
        Game.post(14, house);
        assertEquals(0, GameState.questRecords[slot][6]);
        Game.post(15, house);
        assertEquals(1, GameState.questRecords[slot][6]);
        Game.post(15, house);
        assertEquals(5, GameState.questRecords[slot][1]);
        Game.questPage = 0;
        GameLoopCanvas.frameMs = 50;
        // Runs at most 100 quest updates of 50 ms until the reward page 4 opens; the reward is
        // only paid by the following startCurrentQuest.
        for (int i = 0; i < 100 && Game.questPage != 4; i++) QuestManager.updateQuests();
        assertEquals(4, Game.questPage);
        assertEquals(0, Game.stats[0]);
        QuestManager.startCurrentQuest(false);
        assertEquals(50, Game.stats[0]);
        assertEquals(10, Game.stats[2]);
        assertEquals(2, QuestManager.getQuestState(214));
        assertEquals(1, QuestManager.getQuestState(215));
    }

    @Test
    public void thePlayersOrderIsRefusedWhenTheCostIsShortAndPaysItOtherwise() {
        Unit house = build(5, 2, -1, false);
        // With 3 of stat 3 and a cost of 4 the order is refused: no action is set and menu 18
        // opens for stat 3.
        Game.stats[3] = 3;
        Game.nextMenu = -2;
        house.interact();
        assertNull(house.owner);
        assertEquals(18, Game.nextMenu);
        assertEquals(3, Game.upgradeType);
        Game.stats[3] = 8;
        house.interact();
        int[] action = house.owner;
        assertNotNull(action);
        // the play frames (GameLogic.runFrame: the action queue and the ticks)
        for (int i = 0; i < 400; i++) {
            QuestManager.clearVisibleSprites();
            Actor.tickEach(Game.objects, 50);
            Actor.tickEach(Game.entities, 50);
        }
        assertEquals(action[2], col(Game.player));
        assertEquals(4, Game.stats[3]);
        assertEquals(0, house.state);
    }

    @Test
    public void aMovedBuildingKeepsToTheMapAndTakesItsNewTiles() {
        assertTrue(QuestManager.hasCollisionFlag(10, 3, 4));
        assertFalse(QuestManager.hasCollisionFlag(9, 9, 4));
        build(5, 5, -1, false);
        Unit house = build(2, 2, -1, false);
        Game.focusedObject = house;
        // Taking the house up lifts it from its tiles, so (2, 2) loses bit 2 while the house at
        // (5, 5) keeps its own.
        Game.beginPlacement(true, 2, 2);
        assertSame(house, Game.selectedUnit);
        assertFalse(QuestManager.hasCollisionFlag(2, 2, 2));
        // Each spot reaches past the map: at (9, 8) column 10, at (8, 11) rows 11 and 12, at (-1,
        // 3) column -1; each tick marks the house as outside (4) and not placeable (2).
        for (int[] at : new int[][] {{9, 8}, {8, 11}, {-1, 3}}) {
            moveTo(house, at[0], at[1]);
            house.tick(50);
            assertTrue(house.hasFlag3(4) && !house.hasFlag3(2));
        }
        moveTo(house, 8, 8);
        house.tick(50);
        assertTrue(house.hasFlag3(2));
        // Dropping the house writes it onto (8..9, 8..9) and clears its old tiles.
        QuestManager.repaintPlayer(false, false);
        assertTrue(QuestManager.hasCollisionFlag(9, 9, 2));
        assertFalse(QuestManager.hasCollisionFlag(3, 3, 2));
        assertTrue(QuestManager.hasCollisionFlag(5, 5, 2));
    }

    @Test
    public void theNextFenceOfAChainIsRefusedOnTheOneJustPlaced() {
        // fence 167 (table 5, 23 fields): one tile
        int[] fence = new int[28];
        fence[0] = 167;
        fence[1 + 12] = fence[1 + 13] = 1;
        table(5, 23, 4, new int[][] {fence});
        Game.selectedUnit = Unit.createAt(Actor.nextId(), GameLogic.tileToScreenX(3, 3), GameLogic.tileToScreenY(3, 3), 5, 167, -1, false);
        // A fence has a next piece of the same template, which starts out on the tile the first
        // one just took.
        assertTrue(Game.selectedUnit.hasNext());
        Unit next = Game.spawnUnit(Game.selectedUnit.template);
        assertTrue(QuestManager.hasCollisionFlag(3, 3, 1));
        assertFalse(Town.canPlace(next));
        moveTo(next, 4, 3);
        assertTrue(Town.canPlace(next));
    }

    static boolean path(int fromCol, int fromRow, int toCol, int toRow) {
        // Asks for a path across the SIZE x SIZE flags grid from one tile to another.
        return QuestManager.fillMapBits(SIZE, SIZE, GameState.tileFlags, fromCol, fromRow, toCol, toRow, -1, -1, 3, 94);
    }

    @Test
    public void noPathLeadsToAWalledInABuiltOrAnOuterTile() {
        // tile (8, 2) walled in by buildings
        Town.placeTiles(7, 1, 3, 3, 2);
        Town.liftTiles(8, 2, 1, 1, 2);
        assertFalse(path(1, 1, 8, 2));
        assertFalse(path(1, 1, 7, 2));
        // Row 10 lies outside the bounds, row SIZE beyond the grid and column -1 before it; all
        // are refused.
        assertFalse(path(1, 1, 1, 10));
        assertFalse(path(1, 1, 1, SIZE));
        assertFalse(path(1, 1, -1, 1));
        // A path from a tile to itself is found with a single node.
        assertTrue(path(1, 1, 1, 1));
        assertEquals(1, GameState.tileMap.getNodeCount());
    }
}
