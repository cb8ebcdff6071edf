// The player's belongings as the menus ask for them: balances by index (Game.stats, see QuestFlow), items by id
// (Game.inventoryItems / inventoryCounts, see Game.grantItem) and the store's lists (QuestFlow.storeLists).
class Inventory {
    // what the player has of a balance
    static int getAmount(int stat) {
        return QuestFlow.getResource(stat);
    }

    // adds to (or pays from) a balance; a payment larger than the balance is refused
    static boolean add(int stat, int delta) {
        return QuestFlow.addResource(stat, delta);
    }

    // how many the player has of the item with this id; -1 when the inventory holds none
    static int countItem(int id) {
        int index = Game.inventoryIndexOf(QuestFlow.itemById(id));
        return index < 0 ? -1 : Game.inventoryCounts[index];
    }

    // gives `amount` of the item with this id; flags: QuestFlow.MARKED etc. set on the item's record
    static void addItem(int id, int amount, int flags) {
        SpriteData item = QuestFlow.itemById(id);
        Game.grantItem(item, amount);
        Game.markItem(item, flags);
    }

    // orders a store tab's list: cheapest first (Unit.basePrice), then by id
    static void sort(int tab) {
        SpriteData[] list = QuestFlow.storeLists[tab];
        for (int i = 1; i < list.length; i++) {
            SpriteData record = list[i];
            int j = i - 1;
            while (j >= 0 && isAfter(list[j], record)) {
                list[j + 1] = list[j];
                j--;
            }
            list[j + 1] = record;
        }
    }

    static boolean isAfter(SpriteData a, SpriteData b) {
        int priceA = Unit.basePrice(a);
        int priceB = Unit.basePrice(b);
        return priceA > priceB || priceA == priceB && a.group > b.group;
    }

    // copies a store tab's list into `cells` (the rest of the cells are emptied)
    static void fill(int tab, SpriteData[] cells) {
        SpriteData[] list = QuestFlow.storeLists[tab];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = i < list.length ? list[i] : null;
        }
    }

    // the belongings are kept: the game is saved
    static void commit() {
        Game.saveGame();
    }
}
