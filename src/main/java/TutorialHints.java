// The tutorial's hint: a panel that changed the tutorial's step shows the hint again from its start.
class TutorialHints {
    static void refresh() {
        Game.hintTimer = 0;
        Game.hintVisible = Game.tutorialMode;
    }
}
