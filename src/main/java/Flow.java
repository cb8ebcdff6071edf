// The flow of the menu screens' game (MenuScreen): travelling, the roll screen's slides and free roll, the
// rounds and runs of a level, its bar, the tutorial and the player's progress.
class Flow {
    // Loads map `map` (from a running minigame through its unloading: Game.reloadStages); when it is loaded
    // the game goes on in top-level state `state` (GameState.PLAY).
    static void goTo(int map, int state) {
        GameController.startLoading(map, SubGame.isActive() ? Game.reloadStages : Game.townStages);
        Game.nextState = state;
    }

    // the free roll's wait (Game.timerDeadline, GameController.resetTimer) is over
    static boolean isFreeRollAvailable() {
        return Game.timerDeadline <= GameState.getTimestamp();
    }

    // the roll screen shows view `view` (Game.rollView: 0, 1, 2)
    static void setRollMode(int view) {
        Game.rollView = view;
    }

    static void setAutoMode(boolean on) {
        Game.autoMode = on;
    }

    // A round of the board game starts from its set-up panel: its timers start over (its board was set up when
    // it loaded: GameLogic2.startMinigame; setting it up again went back to the start phase and the panel)
    static void startRound() {
        GameLogic2.resetRoundState();
    }

    // A run starts with all its lives.
    static void startRun() {
        Game.livesLeft = Game.livesTotal;
        Game.levelStarted = true;
        Game.tickCount = 0;
    }

    // The level goes back to its start: all lives, an empty bar.
    static void restoreLevel() {
        Game.livesLeft = Game.livesTotal;
        Game.barLevel = 0;
        Game.stage = 0;
    }

    // The pause menu closes: GameLogic goes back to the state it was in.
    static void resumeGame() {
        Game.changeState(Game.previousState >= 0 ? Game.previousState : 0, null);
    }

    // The player's progress starts over (the game is then loaded again: Game.restart).
    static void resetProgress() {
        Game.levelId = 0;
        Game.playerLevel = 0;
        Game.stats = new int[8];
        Game.tutorialState = new int[18];
        Game.tutorialStep = 0;
        Game.currentMap = 0;
    }

    // the level has a bar (its record)
    static boolean isBarVisible() {
        return Game.levelData != null;
    }

    static boolean isLocked(int i) {
        return Game.lockFlags[i];
    }
}
