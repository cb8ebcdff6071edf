// The quest screen the HUD's quest buttons open (GameLogic's screen 3, the quest panel): page 0 the
// current quest, 1 its objectives.
class QuestScreen {
    static void open(int page) {
        Game.questPage = page;
        GameLogic.openScreen(3);
    }
}
