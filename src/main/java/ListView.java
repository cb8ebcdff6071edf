// A list of rows whose cursor two keys move (GameLogic.drawHud's lists of the minigame panel): the
// previous / next key step the cursor round the rows, fire picks the row under it.
class ListView {
    int count;
    int prevKey;
    int nextKey;
    int cursor;
    // the picked row, -1 none yet
    int selected = -1;

    // `count` rows; the keys are DebugConsole key indices (up 1, down 2, left 3, right 4)
    ListView(int count, int prevKey, int nextKey) {
        this.count = count;
        this.prevKey = prevKey;
        this.nextKey = nextKey;
    }

    void update() {
        if (count <= 0) {
            return;
        }
        if (DebugConsole.isKeyPressed(prevKey)) {
            cursor = (cursor + count - 1) % count;
        } else if (DebugConsole.isKeyPressed(nextKey)) {
            cursor = (cursor + 1) % count;
        } else if (DebugConsole.isKeyPressed(5)) {
            selected = cursor;
        }
    }

    int getSelected() {
        return selected;
    }
}
