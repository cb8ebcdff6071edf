/*
 * Checks table parsing, record lookup, purchases, stat caps, item counts, levels and quest rewards
 * against data built in memory. The table helper writes rows in the layout Game.readTable parses,
 * and load turns sparse {row, column, value} triples into a table installed with
 * QuestFlow.setTable. Tests share static game state: the @Before method rebuilds tables 0 and 12,
 * the constants and the stats, and swaps in fresh layouts and this class's Game, which the @After
 * method puts back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data tables, records, balances and the inventory, set up as loader stage 311 does (QuestFlow.initTables, the
 * tables read by Game.readTable, QuestFlow.initStats) from tables and constants built here.
 */
public class DataTest {
    static final int COINS = 0, CASH = 1, EXP = 2, ENERGY = 3, WOOD = 8;

    @BeforeClass
    public static void device() throws Exception {
        Emulator.start();
    }

    /** A table as "/13" holds it: u32 row count, rows of u16 name length, name, i32 id, fields, links. */
    static byte[] table(String[] names, int[] ids, int[][] fields, int[][] links) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The row count comes first in four bytes; read takes it back with ByteUtil.readIntAt at
        // offset 0.
        Packs.le(out, ids.length, 4);
        for (int r = 0; r < ids.length; r++) {
            // A char count, equal to the byte count because ISO-8859-1 writes one byte per char.
            Packs.le(out, names[r].length(), 2);
            out.write(names[r].getBytes("ISO-8859-1"));
            Packs.le(out, ids[r], 4);
            // Fields and then links follow with no count or separator, so the reader must be given
            // both counts; a 2-char name with 34 fields and 8 links takes 2 + 2 + 4 + 136 + 32 =
            // 176 bytes.
            for (int v : fields[r]) Packs.le(out, v, 4);
            for (int v : links[r]) Packs.le(out, v, 4);
        }
        return out.toByteArray();
    }

    static SpriteData[] read(byte[] data, int table, int fields, int links) {
        return Game.readTable(data, ByteUtil.readIntAt(data, 0), table, fields, links);
    }

    /** Loads table `table`: zero fields and -1 links but for set's {row, column, value} (columns past the fields are links). */
    static void load(int table, int fields, int links, int[] ids, int... set) throws Exception {
        int[][] f = new int[ids.length][fields];
        int[][] l = new int[ids.length][links];
        String[] names = new String[ids.length];
        for (int r = 0; r < ids.length; r++) {
            java.util.Arrays.fill(l[r], -1);
            names[r] = "r" + ids[r];
        }
        // A column below fields is a field index, and any other column is a link index offset by
        // fields; in load(10, 17, 7, {214}, 0, 20, 1272) column 20 becomes link 20 - 17 = 3.
        for (int k = 0; k < set.length; k += 3) {
            if (set[k + 1] < fields) f[set[k]][set[k + 1]] = set[k + 2];
            else l[set[k]][set[k + 1] - fields] = set[k + 2];
        }
        QuestFlow.setTable(table, read(table(names, ids, f, l), table, fields, links));
    }

    static Game game;
    short[][][] layouts;
    Game running;

    @Before
    public void newGame() throws Exception {
        QuestFlow.initTables();
        // units (store tab 0): 4 and 5
        load(0, 35, 4, new int[] {4, 5});
        // items: 1048 spends 15 wood when used (slot kind f25 0, stat f28, amount f31); recipe 1060 takes 2 of
        // 1049; energy packs 1255..1258 and 1259..1262: price f9, gain f24, icon f4
        int[] set = new int[12 + 9 * 8];
        System.arraycopy(new int[] {0, 28, WOOD, 0, 31, 15, 3, 7, 2, 3, 34, 1049}, 0, set, 0, 12);
        for (int p = 0, k = 12; p < 8; p++, k += 9) {
            // Pack p sits in row 4 + p (id 1255 + p) with price 2 + p and gain 10 * (p + 1); for p
            // = 1 that is item 1256 at 3 cash for 20 energy, the pack the energy test buys.
            System.arraycopy(new int[] {4 + p, 9, 2 + p, 4 + p, 24, 10 * (p + 1), 4 + p, 4, 40 + p}, 0, set, k, 9);
        }
        load(12, 34, 8, new int[] {1048, 1049, 1053, 1060, 1255, 1256, 1257, 1258, 1259, 1260, 1261, 1262}, set);
        // The tests bear out three rows: row 0 is the experience per level (349 reaches 300 at
        // index 2, so level 3), row 1 the starting stats (500 coins, 10 cash, 20 energy, 40 wood),
        // row 2 the caps (50 for energy, -1 where a stat grows freely).
        QuestFlow.constants = new int[][] {{0, 100, 300, 600, 1000, 1500}, {500, 10, 0, 20, 20, 20, 0, 0, 40},
            {-1, -1, -1, 50, 50, 50, -1, -1, -1}, {20, 20, 20}, {0, 1, 2, 3, 4, 5, 6, 7}, new int[8], new int[8],
            {1048}, {}, {5}, {1049}};
        // The starting stats the tests assert match row 1 of the constants, so this call comes
        // after they are assigned.
        QuestFlow.initStats();
        QuestFlow.loadTables();
        layouts = Game.layouts;
        Game.layouts = new short[72][][];
        if (game == null) game = new Game(null, null);
        running = GloftOTSP.game;
        GloftOTSP.game = game;
        Session.start("GloftOTSP");
        Game.onlineBilling = true;
    }

    @After
    public void restore() {
        Game.layouts = layouts;
        GloftOTSP.game = running;
        QuestFlow.constants = null;
        Session.stop();
        billing.OperatorStore.clearPaid();
    }

    @Test
    public void aTableIsReadIntoRecordsWithTheirFieldsLinksAndIds() throws Exception {
        // A 300-char name with a non-ASCII letter checks that the two-byte length prefix holds
        // past 255, and the empty second name checks a zero length.
        StringBuilder longName = new StringBuilder("B\u00e4r");
        while (longName.length() < 300) longName.append('x');
        int[][] fields = new int[2][34];
        for (int i = 0; i < 34; i++) {
            fields[0][i] = 1000 + i;
            fields[1][i] = -7 * i;
        }
        int[][] links = {{1301, -1, -1, -1, -1, -1, -1, 77}, {1300, 5, -1, -1, -1, -1, -1, -1}};
        SpriteData[] records = read(table(new String[] {longName.toString(), ""}, new int[] {1300, 1301}, fields, links), 12, 34, 8);
        assertEquals(2, records.length);
        for (int r = 0; r < 2; r++) {
            assertEquals(12, records[r].type);
            assertTrue(records[r].hasTag(1300 + r));
            assertFalse(records[r].hasTag(1301 - r));
            for (int i = 0; i < 34; i++) assertEquals(fields[r][i], records[r].getField(i));
            for (int k = 0; k < 8; k++) assertEquals(links[r][k], records[r].getRef(k));
        }
        QuestFlow.setTable(12, records);
        // Link 0 of row 0 holds 1301, so Game.lookup(12, 1301) must return the very object in
        // records[1].
        assertSame(records[1], Game.lookup(12, records[0].getRef(0)));
    }

    @Test
    public void theLoaderFillsEachTableFromItsEntryOfPack13() {
        QuestFlow.initTables();
        GameController.loadDataTables();
        int[] tables = {0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
        for (int t : tables) {
            SpriteData[] records = QuestFlow.getTemplates(t);
            assertTrue("table " + t, records.length > 0);
            for (SpriteData record : records) {
                assertEquals(t, record.type);
                assertEquals(SpriteData.headerSizeOf(t) + SpriteData.dataSizeOf(t), record.data.length);
            }
        }
        assertEquals(9, QuestFlow.itemById(995).type);
        assertEquals(11, QuestFlow.itemById(Game.lookup(10, 214).getRef(3)).type);
    }

    @Test
    public void missingIdsAndEmptyTablesFindNothing() {
        assertNull(Game.lookup(12, 4242));
        assertNull(Game.lookup(12, 4));
        assertNull(Game.lookup(6, 4));
        assertEquals(0, QuestFlow.itemById(4).type);
        assertNull(QuestFlow.itemById(4242));
        // An id never held counts as -1, not 0; adding a count for an id with no record stores
        // nothing, so the next checks see 0 owned and a refused consume.
        assertEquals(-1, Inventory.countItem(4242));
        Inventory.addItem(4242, 3, QuestFlow.MARKED);
        assertEquals(0, Game.countOwned(12, 4242));
        assertFalse(Profile.consumeItem(4242, 1));
    }

    @Test
    public void coinPackagesAreCreditedOnlyWhenPaid() {
        Game.layouts[35] = new short[6][20];
        Game.layouts[40] = new short[3][20];
        Game.currencyType = COINS;
        Game.packagePrice = 1000;
        // online (the game's billing): the operator charges the offer
        Game.selectedOffer = 1;
        // Offer 1 is registered under this name; until the operator marks it paid, applying the
        // purchase leaves coins at their starting 500, and once paid it adds the 1000 package
        // price.
        Session.register(1, "DataTestCoin2");
        MenuScreenController.applyPurchase(Game.layouts[35]);
        assertEquals(500, Game.stats[COINS]);
        billing.OperatorStore.markPaid("DataTestCoin2");
        MenuScreenController.applyPurchase(Game.layouts[35]);
        assertEquals(1500, Game.stats[COINS]);
        // offline: paid in cash, refused when the cash is short
        Game.onlineBilling = false;
        Game.paymentCurrency = CASH;
        Game.paymentAmount = 11;
        MenuScreenController.applyPurchase(Game.layouts[35]);
        assertEquals(10, Game.stats[CASH]);
        assertEquals(1500, Game.stats[COINS]);
        Game.paymentAmount = 4;
        MenuScreenController.applyPurchase(Game.layouts[35]);
        assertEquals(6, Game.stats[CASH]);
        assertEquals(2500, Game.stats[COINS]);
    }

    @Test
    public void energyPacksAreSoldForCashWhenTheyFitUnderTheCap() throws Exception {
        for (int m = 0; m < 72; m++) {
            Game.layouts[m] = new short[64][24];
            Audio.animations[m] = new Pauser[64];
        }
        // the rules of pack 13 (loader stage 311): the quest map's panel, back after the purchase, shows its area
        GameLogic2.loadRules();
        load(9, 9, 0, new int[] {995});
        MenuScreen.setUpgradeType(ENERGY);
        MenuScreenController.initRegionState(Game.layouts[45]);
        // energy 20 of 50: the pack of 40 would pass the cap
        assertTrue(Game.packAvailable[2]);
        assertFalse(Game.packAvailable[3]);
        assertEquals(43, Game.layouts[45][24][7]);
        // the player picks pack 1 (3 cash for 20 energy)
        Game.keyAction = 5;
        Game.menuSelection[11] = 14;
        assertTrue(MenuScreen.handleTierPick(45, 0, 0, Game.layouts[45], 0, false));
        assertEquals(7, Game.stats[CASH]);
        assertEquals(40, Game.stats[ENERGY]);
        Game.stats[CASH] = 2;
        MenuScreen.handleTierPick(45, 0, 0, Game.layouts[45], 0, false);
        assertEquals(2, Game.stats[CASH]);
        assertEquals(40, Game.stats[ENERGY]);
    }

    @Test
    public void itemsAreGrantedCountedAndTakenButNotBelowWhatIsHeld() {
        SpriteData item = Game.lookup(12, 1049);
        Game.grantItem(item, 3);
        Game.grantItem(item, 1);
        assertEquals(4, Game.countOf(item));
        assertEquals(4, Inventory.countItem(1049));
        // Taking more than is held fails and leaves the count alone; taking all of it removes the
        // entry, so the count reads -1 again.
        assertFalse(Game.removeItem(item, 5));
        assertEquals(4, Game.countOf(item));
        assertTrue(Game.removeItem(item, 4));
        assertEquals(-1, Inventory.countItem(1049));
        assertFalse(QuestFlow.useItem(item));
        Inventory.addItem(1053, 2, QuestFlow.MARKED);
        assertEquals(2, Profile.getItemCount(1053));
        assertEquals(QuestFlow.MARKED, Game.lookup(12, 1053).flags & QuestFlow.MARKED);
        // a recipe needs its ingredients (link 0, f7 of them)
        SpriteData recipe = Game.lookup(12, 1060);
        Game.grantItem(item, 1);
        // The recipe needs 2 of item 1049 (f7 = 2): one held is not enough, two are.
        assertFalse(GameLogic2.canAfford(recipe));
        Game.grantItem(item, 1);
        assertTrue(GameLogic2.canAfford(recipe));
    }

    @Test
    public void anItemUsedOnAUnitSpendsItsStatWhenThereIsEnough() {
        SpriteData item = Game.lookup(12, 1048);
        Game.grantItem(item, 2);
        // With 40 wood and a cost of 15 the use leaves 25 and one item; at 10 wood, under 15, wood
        // stays 10 while the item count still drops from 1 to 0.
        GameLogic2.assignUnitToTarget(null, item);
        assertEquals(25, Game.stats[WOOD]);
        assertEquals(1, Game.countOf(item));
        Game.stats[WOOD] = 10;
        GameLogic2.assignUnitToTarget(null, item);
        assertEquals(10, Game.stats[WOOD]);
        assertEquals(0, Game.countOf(item));
    }

    @Test
    public void balancesKeepWithinZeroAndTheirCaps() {
        // Energy stops at its cap: 20 + 100 gives 50, the -70 drop then stops at 0, and wood has
        // no cap, so 40 + 1000 = 1040.
        assertTrue(Inventory.add(ENERGY, 100));
        assertEquals(50, Game.stats[ENERGY]);
        Actor drop = new Actor();
        drop.params = new int[] {ENERGY, -70};
        assertTrue(drop.grantItem());
        assertEquals(0, Game.stats[ENERGY]);
        drop.params = new int[] {WOOD, 1000};
        drop.grantItem();
        assertEquals(1040, Game.stats[WOOD]);
        drop.params = new int[] {9, 1};
        assertFalse(drop.grantItem());
    }

    @Test
    public void experienceRaisesTheLevelAtEachThresholdUnlockingItsRecordsAndAreas() {
        assertEquals(1, Game.playerLevel);
        assertTrue(Game.isUnlocked(Game.lookup(12, 1048)));
        assertFalse(Game.isUnlocked(Game.lookup(0, 5)));
        assertEquals(0, Game.catalogUnlocks);
        QuestFlow.addResource(EXP, 99);
        assertEquals(1, Game.playerLevel);
        // 99 stays under 100, so level 1; 99 + 250 = 349 passes 100 and 300, so level 3; the 651
        // drop makes 1000 for level 5, and past 1500 the level stops at 6.
        QuestFlow.addResource(EXP, 250);
        assertEquals(3, Game.playerLevel);
        assertTrue(Game.isUnlocked(Game.lookup(0, 5)));
        assertTrue(Game.isUnlocked(Game.lookup(12, 1049)));
        assertTrue(QuestFlow.isTabUnlocked(Game.catalogUnlocks, 0));
        // the first area opens at level 5, the next at 10
        assertFalse(GameLogic2.canAffordLevel(0));
        Actor drop = new Actor();
        drop.params = new int[] {EXP, 651};
        drop.grantItem();
        assertEquals(5, Game.playerLevel);
        assertTrue(GameLogic2.canAffordLevel(0));
        assertFalse(GameLogic2.canAffordLevel(1));
        QuestFlow.addResource(EXP, 100000);
        assertEquals(6, Game.playerLevel);
    }

    @Test
    public void aStartedQuestHandsOutTheItemsItsObjectivesNeed() throws Exception {
        // quest 214: objectives 1272 (gives 3 of item 1049), none, and 4242 (no such record)
        load(10, 17, 7, new int[] {214}, 0, 20, 1272, 0, 22, 4242);
        // Quest 214's links 3 and 5 (columns 20 and 22 less 17 fields) name 1272 and 4242; record
        // 1272 has f8 = 3 and link 0 (column 9 less 9) = 1049, so 3 of item 1049 are expected.
        load(11, 9, 1, new int[] {1272}, 0, 2, 88, 0, 8, 3, 0, 9, 1049);
        QuestManager.grantQuestRewards(214);
        assertEquals(3, Inventory.countItem(1049));
        assertEquals(QuestFlow.MARKED, Game.lookup(12, 1049).flags & QuestFlow.MARKED);
    }
}
