// The minigame that runs on its own map between town visits (GameLogic2's board game, GameController's
// combat and drop games: Game.activeMinigame, Game.gameMode 0..2), as the town's frame sees it.
class SubGame {
    // a minigame is loaded and running (GameController.loadStage 406 sets it, 452 clears it)
    static boolean isActive() {
        return Game.activeMinigame >= 0;
    }

    // every frame, also while a menu is open: the areas' charges refill with time
    static void update(int delta) {
        if (Game.nextReady != null) {
            GameLogic2.updateCooldowns(delta);
        }
    }

    // the running minigame's rules, in play only
    static void updateActive(int delta) {
        GameLogic2.updateCurrentMode(delta);
    }

    // the town's tips in the story mode: once the last one has gone, the next shows after a while
    static void updateHints(int delta) {
        if (Game.hintsDisabled || Game.hintVisible || Game.tipIds == null || Game.tipIds.length == 0) {
            return;
        }
        Game.hintTimer = GameState.advanceTimer(Game.hintTimer, delta);
        if (Game.hintTimer >= HINT_PAUSE_MS) {
            QuestFlow.showTip(DebugConsole.randomInRange(0, Game.tipIds.length));
        }
    }

    // time between two tips
    static final int HINT_PAUSE_MS = 30000;
}
