// The town's events (GameLogic's frame, Unit's event buildings): the town event a building starts
// (Game.eventActive), the effects that play over the town (Game.effects), the message an event opens,
// and the town timers that run with each frame of play.
class Events {
    // the effects sheet's animation a building's event bursts with (spawnAt)
    static final int BURST_ANIM = 0;

    // the frame's count and length, for the actors that read them (Game.tickCount, Game.frameTicks)
    static void beginFrame() {
        Game.tickCount++;
        Game.frameTicks = GameLoopCanvas.frameMs;
    }

    // the effects over the town play on; those whose animation ended leave their slot
    static void update(int delta) {
        for (int i = 0; i < Game.maxEffects; i++) {
            Effect effect = Game.effects[i];
            if (effect != null) {
                effect.update(delta);
                if (effect.animation.isFinished()) {
                    GameLogic.removeEffect(i);
                }
            }
        }
        QuestFlow.updateFade(delta);
        GameLogic.openWaitingScreen();
    }

    static void draw() {
        for (int i = 0; i < Game.maxEffects; i++) {
            if (Game.effects[i] != null) {
                Game.effects[i].draw();
            }
        }
    }

    // effects of this kind playing now
    static int count(int kind) {
        int n = 0;
        for (int i = 0; i < Game.maxEffects; i++) {
            if (Game.effects[i] != null && Game.effects[i].kind == kind) {
                n++;
            }
        }
        return n;
    }

    // a building's event bursts once at its position (once the effects sheet is loaded); the town
    // waits for it (isBusy)
    static void spawnAt(int x, int y) {
        if (Game.effectSprite == null) {
            return;
        }
        Effect effect = new Effect(x, y, Game.effectSprite, BURST_ANIM, 0, 1);
        effect.blocking = true;
        GameLogic.addEffect(effect);
    }

    // the town event a building started runs (Unit shows its building "away" while it does)
    static void setActive(boolean active) {
        Game.eventActive = active;
    }

    static boolean isRunning() {
        return Game.eventActive;
    }

    // an event's message (a visit's information in the tutorial)
    static void open(int kind, String text) {
        Game.setMessage(kind, text);
    }

    // a scripted effect plays that the town's input waits for
    static boolean isBusy() {
        for (int i = 0; i < Game.maxEffects; i++) {
            if (Game.effects[i] != null && Game.effects[i].blocking) {
                return true;
            }
        }
        return false;
    }

    // nothing scripted plays and the camera is not on its way to a target
    static boolean isIdle() {
        return !isBusy() && !GameLogic.hasFlag(4) && !QuestFlow.isBusy();
    }

    // how far below its pivot the middle of the actor's current frame is (the camera follows that point)
    static int heightOffset(Actor actor) {
        int[] rect = new int[4];
        actor.computeBounds(false, rect);
        return rect[1] + (rect[3] >> 1);
    }

    // the town's random events come round while no minigame runs
    static void updateTimers(int delta) {
        if (!SubGame.isActive()) {
            GameLogic2.accumulateTime(delta);
        }
    }

    // in the story mode the camera stays on an area while it is being revealed (GameLogic.drawCards)
    static void updateSpecial(int delta) {
        if (Game.revealTile >= 0) {
            GameLogic.setCameraTarget((GameLogic.tileCenterScreenX(Game.revealTile) << Config2.fixedShift)
                    - (Game.viewWidth >> 1), (GameLogic.tileCenterScreenY(Game.revealTile) << Config2.fixedShift)
                    - (Game.viewHeight >> 1), true);
        }
    }

    // after the world moved: the rewards queued during the frame (GameLogic2.giveRewards) are handed out
    static void updateLate(int delta) {
        GameLogic2.flushQueuedUnits();
    }
}
