// Streams the sprites the town's frame needs (GameLogic.updateGameplay) through the sprite requests
// (GameState.queueSprite ... finishSpriteRequests): the visible actors ask for the sprite sheets they draw,
// and the requests are run a step per frame.
class Resources {
    // Requests the sprite sheet of each of the first `count` actors that is not loaded yet.
    static void prepare(Actor[] actors, int count) {
        for (int i = 0; i < count; i++) {
            Actor actor = actors[i];
            if (actor != null && actor.spriteIndex >= 0 && Game.sprites[actor.spriteIndex] == null) {
                GameState.queueSprite(actor.spriteIndex, 31);
            }
        }
    }

    // Runs the pending requests, all at once (`all`) or one step; true while some are left.
    static boolean loadPending(boolean all) {
        if (GameState.getSpriteRequestCount() == 0) {
            return false;
        }
        if (all) {
            GameState.executeSpriteRequests();
            GameState.finishSpriteRequests();
            return false;
        }
        boolean more = GameState.executeSpriteStep(false);
        if (!more) {
            GameState.finishSpriteRequests();
        }
        return more;
    }

    // no sprite request is waiting
    static boolean isDone() {
        return GameState.getSpriteRequestCount() == 0;
    }
}
