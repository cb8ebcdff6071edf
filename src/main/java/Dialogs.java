// The dialogs a building's action opens when the player lacks something.
class Dialogs {
    // not enough of a currency (0 cash, 1 coins) for a cost: the screen that offers more of it
    static void showCost(int currency, int cost) {
        Game.shortageType = currency;
        MenuScreenController.initCurrencyPanel(currency);
    }

    // the stat the player lacks (Board.showDialog's shortage dialog tells it)
    static void showShortage(int stat) {
        Game.shortageType = stat;
    }
}
