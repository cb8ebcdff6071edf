import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The building catalog (menu 7), from the tables of the shipped pack "/13" and the layouts of "/7", set up as the
 * loader does (QuestFlow.initTables, GameController.loadDataTables, QuestFlow.initStats and loadTables).
 */
public class StoreTest {
    @BeforeClass
    public static void device() throws Exception {
        // Menu 7's layout is read while pack "/7" is open; the sheet is released afterwards.
        Emulator.game();
        GameController.loadSpriteSheet("/7");
        Audio.requestMenu(7);
        GameController.releaseSpriteSheet();
    }

    @Test
    public void theCatalogListsTheRecordsOfItsTabCheapestFirst() {
        QuestFlow.initTables();
        GameController.loadDataTables();
        QuestFlow.initStats();
        QuestFlow.loadTables();
        for (int pos = 0; pos < Game.catalogTabOrder.length; pos++) {
            // the town opens the catalog on a tab (Game.openCatalogPage: menu 7, initCatalogPanel)
            Game.openCatalogPage(pos, true);
            int tab = Game.catalogTab;
            assertEquals(Game.catalogTabOrder[pos], tab);
            // Each tab position's property holds 32.
            assertEquals(32, Audio.getProperty(7, 3 + pos, 7));
            SpriteData[] records = QuestFlow.getTemplates(QuestFlow.STORE_TABLES[tab]);
            assertTrue(records.length > 0);
            assertEquals(records.length, Game.catalogCounts[tab]);
            assertEquals(records.length - 1, Game.catalogMaxIndex);
            int last = Integer.MIN_VALUE;
            for (int i = 0; i < records.length; i++) {
                SpriteData cell = QuestFlow.catalogItem(tab, i);
                assertSame(Game.lookup(QuestFlow.STORE_TABLES[tab], cell.group), cell);
                // Non-decreasing: equal prices may sit next to each other.
                assertTrue(Unit.basePrice(cell) >= last);
                last = Unit.basePrice(cell);
            }
            // the spare cell the grid reads two by two
            assertNull(Game.catalog[tab][records.length]);
        }
        // a locked tab shows its locked icon, an unlocked one its own
        int locked = -1;
        // Only the first 8 tabs are scanned. locked stays -1 when all are unlocked, and the check
        // below is skipped.
        for (int tab = 0; tab < 8 && locked < 0; tab++) {
            if (!QuestFlow.isTabUnlocked(Game.catalogUnlocks, tab)) {
                locked = tab;
            }
        }
        Game.openCatalogPage(0, true);
        if (locked >= 0) {
            // A locked tab's icon is 40 plus its position.
            assertEquals(40 + QuestFlow.tabPosition(locked), Audio.getProperty(7, 11 + QuestFlow.tabPosition(locked), 7));
        }
    }
}
