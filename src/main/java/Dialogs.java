// The dialogs a building's action opens when the player lacks something.
class Dialogs {
    // the stat the player lacks: the pack panel (Board.showDialog(18): menu 45) sells packs of it
    static void showShortage(int stat) {
        MenuScreen.setUpgradeType(stat);
    }
}
