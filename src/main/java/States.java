// The game's states as the menu screens (MenuScreen) set them: GameLogic's state, the "mode" (0 the town,
// 2 the menus, 3 a level run: Game.changeState), the town's screen (GameLogic.changeScreen) and the menu the
// menus state shows (GameLogic.setNextState: Game.nextMenu, opened by GameLogic.enterScreen).
class States {
    static void setMode(int mode) {
        Game.changeState(mode, null);
    }

    static void setGameState(int screen) {
        GameLogic.changeScreen(screen);
    }

    static void setMenuState(int menu) {
        GameLogic.setNextState(menu);
    }

    // the town behind a menu is drawn again: its ground, its actors and its tiles, as GameLogic.drawWorld draws
    // them before the menus (which would draw this menu again)
    static void drawBackground(int layer) {
        GameLogic.drawSprites(Game.flatSprites, Game.flatCount, Actor.bitmask(0), true);
        GameLogic.drawSprites(Game.sortedSprites, Game.sortedCount, Actor.bitmask(1), true);
        Pauser.draw(GameLoopCanvas.currentGraphics, 0);
    }

    // the screens are driven by the pointer
    static boolean isTouchMode() {
        return Config2.touchEnabled;
    }

    // Before the game is loaded again from scratch (a new language): GameLogic's state, its menus and the
    // town's menus start over, no key is pending.
    static void resetAll() {
        Game.state = -1;
        Game.pendingState = -1;
        Game.previousState = -1;
        Game.nextMenu = -1;
        Game.currentMenu = -1;
        Game.mainMenuState = 0;
        Game.visitMenuState = 0;
        Game.loaded = false;
        Game.flushInput();
    }
}
