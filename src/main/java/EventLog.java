// The game's statistics of the player's actions (Session.track: an event with two values).
class EventLog {
    // event id with its two values (a cash change and a coin change)
    static void logEvent(int event, int value, int value2) {
        Session.track(event, value, value2);
    }

    // a crafting used count of the item
    static void logItemUse(int itemId, int count) {
        Session.track(620, itemId, count);
    }

    // the player paid to skip a quest
    static void logQuestSkip(SpriteData quest) {
        Game.logItemEvent(632, quest);
    }

    // the player opened an area of the home town (GameLogic.markTileDirection) for cash and coins
    static void logRepair(int area, int cash, int coins) {
        Session.track(627, cash, coins);
    }
}
