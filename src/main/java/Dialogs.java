// The dialogs a building's action opens when the player lacks something.
class Dialogs {
    // not enough of a currency (0 cash, 1 coins) for a cost: the screen that offers more of it
    static void showCost(int currency, int cost) {
        Game.shortageType = currency;
        MenuScreenController.initCurrencyPanel(currency);
    }

    // the stat the player lacks: the pack panel (Board.showDialog(18): menu 45) sells packs of it
    static void showShortage(int stat) {
        MenuScreen.setUpgradeType(stat);
    }
}
