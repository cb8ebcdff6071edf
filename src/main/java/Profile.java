// The player's profile in the minigame menus (MenuScreen): the items chosen for a slot (Game.slotItems), the
// boosters and potions owned (the inventory, by item id), the areas opened and each area's timed reward.
class Profile {
    // when each area's reward is ready (System.currentTimeMillis), 0 when none is running
    static long[] rewardEnds;
    // pack "/13" entry 14 row 6 (QuestFlow.readConstants): each area's reward wait in minutes
    static int[] rewardMinutes;

    // puts the record in the first free place of slot `slot`
    static void addItem(int slot, SpriteData item) {
        SpriteData[] items = Game.slotItems[slot];
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = item;
                return;
            }
        }
    }

    // takes place i of slot `slot`; the places after it move up
    static void removeItem(int slot, int i) {
        SpriteData[] items = Game.slotItems[slot];
        for (int k = i; k < items.length - 1; k++) {
            items[k] = items[k + 1];
        }
        items[items.length - 1] = null;
    }

    static int itemCount(int slot) {
        int count = 0;
        SpriteData[] items = Game.slotItems[slot];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                count++;
            }
        }
        return count;
    }

    static boolean hasItem(int slot, SpriteData item) {
        SpriteData[] items = Game.slotItems[slot];
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return true;
            }
        }
        return false;
    }

    // the choice is complete: the next press on the list closes it (MenuScreen, Game.lockFlags[1])
    static void onSlotsFull() {
        Game.lockFlags[1] = true;
    }

    // items by id (table 12): count owned, inventory cell (-1: none), use up
    static int getItemCount(int id) {
        return Game.countOwned(12, id);
    }

    static int findItem(int id) {
        return Game.inventoryIndexOf(Game.lookup(12, id));
    }

    static boolean consumeItem(int id, int amount) {
        return Game.removeItem(Game.lookup(12, id), amount);
    }

    // a potion can be drunk while none is working
    static boolean canUsePotion() {
        return Game.activePotion == -1 && !Game.potionArmed;
    }

    // the area is open from its level on (GameLogic2.canAffordLevel: 5 levels an area, as the area menu tells)
    static boolean isAreaUnlocked(int area) {
        return GameLogic2.canAffordLevel(area);
    }

    // the area's reward: started and not yet ready
    static boolean isRewardPending(int area) {
        return rewardTimeLeft(area) > 0;
    }

    // milliseconds until the area's reward is ready (0: none running, or ready)
    static long rewardTimeLeft(int area) {
        if (rewardEnds == null || rewardEnds[area] == 0L) {
            return 0L;
        }
        long left = rewardEnds[area] - System.currentTimeMillis();
        return left > 0L ? left : 0L;
    }

    static void startReward(int area) {
        if (rewardEnds == null) {
            rewardEnds = new long[Game.areaCount];
            rewardMinutes = QuestFlow.readConstants()[6];
        }
        rewardEnds[area] = System.currentTimeMillis() + rewardMinutes[area] * 60000L;
    }

    // the free roll's game starts: minigame `mode` at level `option` (GameLogic2.beginTransition)
    static void startGame(int mode, int option) {
        GameLogic2.beginTransition(mode, option);
    }

    // a bought pack of a balance (slot: the balance, tier: the pack) paid `price` in cash: the purchase note
    static void logPurchase(int slot, int tier, int price) {
        Game.lastPurchaseCurrency = slot;
        Game.lastPurchaseAmount = price;
    }
}
