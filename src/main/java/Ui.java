// The town view's input and camera aids (GameLogic): the pointer on the map, which keys scroll the map
// and whether it may scroll there, the scroll arrows at the edges of the view, the camera's shake, and
// the angle math of the following camera.
class Ui {
    // how long the scroll arrows stay after the map last scrolled that way
    static final int ARROW_MS = 300;

    // edges showing an arrow (GameLogic.updateKeyScroll: 1 left, 2 up, 4 right, 8 down) and time left
    static int arrows;
    static int arrowTime;

    // the camera offset is the shake's only
    static void beginFrame() {
        Game.cameraOffsetX = 0;
        Game.cameraOffsetY = 0;
    }

    // the pointer's gesture on the map (the keys are read by Game.readInput): taps and drags reach the
    // actors on screen and, where none is, the map's entities (the town's monster, the board game's pieces:
    // GameController.handleTouch's kind 7)
    static Actor[] touchable;

    static void pollInput() {
        if (Config2.touchEnabled && Game.visibleObjects != null) {
            int entities = Game.entities == null ? 0 : Game.entities.length;
            int count = entities + Game.visibleObjects.length;
            if (touchable == null || touchable.length != count) {
                touchable = new Actor[count];
            }
            if (entities > 0) {
                System.arraycopy(Game.entities, 0, touchable, 0, entities);
            }
            System.arraycopy(Game.visibleObjects, 0, touchable, entities, Game.visibleObjects.length);
            GameController.handleTouch(touchable, count);
        }
    }

    // keys that scroll the map: the 4-way keys, the digits around 5 and the keypad's diagonals
    static boolean isScrollKey(int key) {
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
                return true;
            default:
                return false;
        }
    }

    // the map scrolls on the play screens while no menu has the keys
    static boolean isScrollAllowed() {
        return Game.state == 0 && !Game.menuOpen && (Game.screen == 0 || Game.screen == 9 || Game.screen == 8);
    }

    // the camera is on its way to a target or held in place
    static boolean isBlocked() {
        return GameLogic.hasFlag(4) || GameLogic.hasFlag(8);
    }

    // the camera has room left that way (0 left, 1 up, 2 right, 3 down) inside Game.cameraBounds
    static boolean canScroll(int direction) {
        int[] bounds = Game.cameraBounds;
        if (bounds == null) {
            return true;
        }
        switch (direction) {
            case 0:
                return Game.cameraX > bounds[0];
            case 1:
                return Game.cameraY > bounds[1];
            case 2:
                return Game.cameraX + Game.viewWidth < bounds[0] + bounds[2];
            default:
                return Game.cameraY + Game.viewHeight < bounds[1] + bounds[3];
        }
    }

    // the camera works once the world has bounds and the player is on the map
    static boolean isCameraEnabled() {
        return Game.cameraBounds != null && Game.player != null;
    }

    static void clearArrows() {
        arrows = 0;
        arrowTime = 0;
    }

    static void showArrows(int edges) {
        arrows = edges;
        arrowTime = ARROW_MS;
    }

    // after the camera moved: a finished glide ends, the arrows fade out, the shake moves the view
    static void update() {
        GameLogic.endGlide();
        if (arrowTime > 0) {
            arrowTime -= GameLoopCanvas.frameMs;
            if (arrowTime <= 0) {
                clearArrows();
            }
        }
        if (QuestFlow.shakeLeft > 0) {
            QuestFlow.shakeLeft -= GameLoopCanvas.frameMs;
            if (QuestFlow.shakeLeft > 0) {
                int phase = QuestFlow.shakeLeft / QuestFlow.shakePeriod;
                int sign = (phase & 1) == 0 ? 1 : -1;
                Game.cameraOffsetX = sign * QuestFlow.shakeX * QuestFlow.shakeLeft / QuestFlow.shakeTime;
                Game.cameraOffsetY = -sign * QuestFlow.shakeY * QuestFlow.shakeLeft / QuestFlow.shakeTime;
                Game.cameraMoving = true;
            }
        }
    }

    // in a friend's town: how many walkers are there to visit
    static void updateVisit() {
        int count = 0;
        for (int i = 0; i < Game.entities.length; i++) {
            if (Stage.mobileAt(i) != null) {
                count++;
            }
        }
        Game.visitorCount = count;
    }

    // over the world: the scroll arrows at the edges of the view, then the fade
    static void drawOverlay() {
        javax.microedition.lcdui.Graphics g = GameLoopCanvas.currentGraphics;
        int w = GameLoopCanvas.screenWidth;
        int h = GameLoopCanvas.screenHeight;
        if (arrows != 0 && (arrowTime & 64) == 0) {
            g.setColor(0xFFFFFF);
            int s = 8;
            if ((arrows & 1) != 0) {
                GameLoopCanvas.fillTriangleClipped(g, 2, h >> 1, 2 + s, (h >> 1) - s, 2 + s, (h >> 1) + s);
            }
            if ((arrows & 2) != 0) {
                GameLoopCanvas.fillTriangleClipped(g, w >> 1, 2, (w >> 1) - s, 2 + s, (w >> 1) + s, 2 + s);
            }
            if ((arrows & 4) != 0) {
                GameLoopCanvas.fillTriangleClipped(g, w - 3, h >> 1, w - 3 - s, (h >> 1) - s, w - 3 - s, (h >> 1) + s);
            }
            if ((arrows & 8) != 0) {
                GameLoopCanvas.fillTriangleClipped(g, w >> 1, h - 3, (w >> 1) - s, h - 3 - s, (w >> 1) + s, h - 3 - s);
            }
        }
        int alpha = QuestFlow.fadeAlpha();
        if (alpha > 0) {
            int[] row = new int[w];
            int argb = alpha << 24;
            for (int i = 0; i < w; i++) {
                row[i] = argb;
            }
            for (int y = 0; y < h; y++) {
                g.drawRGB(row, 0, w, 0, y, w, 1, true);
            }
        }
    }

    // the angle (Config2.angleBits units) from the first point toward the second
    static int angleBetween(int fromX, int fromY, int toX, int toY) {
        return MathResourceUtil.lookupAngle(toX - fromX, toY - fromY);
    }

    // the fixed-point vector of that length and angle
    static int[] vectorFromAngle(int length, int angle) {
        return new int[] {
                MathResourceUtil.fixedMultiply(length, DebugConsole.fixedCosOf(angle)),
                MathResourceUtil.fixedMultiply(length, DebugConsole.fixedSinOf(angle))};
    }

    // the town's input and camera aids start over (GameLogic.resetGame)
    static void reset() {
        clearArrows();
        Game.keyScrolling = false;
        Game.scrollArrows = 0;
        QuestFlow.shakeLeft = 0;
    }
}
